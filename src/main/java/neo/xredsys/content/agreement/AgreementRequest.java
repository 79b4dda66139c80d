package neo.xredsys.content.agreement;

import neo.xredsys.api.Section;

/**
 * This is the interface for the representation of agreement data.
 * 
 * An instance of this interface represents the information fetched from the
 * service request, and is passed to the agreement partner for further
 * processing.
 */
public interface AgreementRequest {

  public String getUserName();

  public void setUserName(String pUserName);

  public String getCredentials();

  public void setCredentials(String pCredentials);

  public String getCookie(String name);

  public void addCookie(String name, String value);

  public String getRequestParameter(String name);

  public void addRequestParameter(String name, String value);

  public Object getRequestAttribute(String name);

  public void addRequestAttribute(String name, Object value);

  public Object getSessionAttribute(String name);

  public void addSessionAttribute(String name, Object value);

  public String getHeader(String name);

  public void addHeader(String name, String value);

  public void setAgreementText(String pAgreementText);

  public String getAgreementText();

  public void setSection(Section pSection);

  public Section getSection();

  public void setUrl(String pUrl);

  public String getUrl();
}
