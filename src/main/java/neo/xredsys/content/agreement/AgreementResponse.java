/*
 * Contract a partner writes its decision into: one outcome with its target (redirect, local
 * redirect, forward, status, error or basic-authentication realm), plus named cookies, headers,
 * and request and session attributes, each readable by name and listable as a set of names.
 */
package neo.xredsys.content.agreement;

import java.util.Set;

public interface AgreementResponse {

  void setRedirect(String analyseUrl);

  String getRedirect();

  void setLocalRedirect(String analyseUri);

  String getLocalRedirect();

  void setStatus(int code);

  int getStatus();

  void setError(int code);

  int getError();

  void setForward(String uri);

  String getForward();

  void setBasicAuthenticationRealm(String realm);

  String getBasicAuthenticationRealm();

  void addCookie(String cookieName, String cookieValue);

  Set getCookieNames();

  String getCookie(String cookieName);

  void setHeader(String headerName, String headerValue);

  Set getHeaderNames();

  String getHeader(String headerName);

  void setRequestAttribute(String attributeName, Object attribute);

  Set getRequestAttributeNames();

  Object getRequestAttribute(String attributeName);

  void setSessionAttribute(String attributeName, Object attribute);

  Set getSessionAttributeNames();

  Object getSessionAttribute(String attributeName);
}
