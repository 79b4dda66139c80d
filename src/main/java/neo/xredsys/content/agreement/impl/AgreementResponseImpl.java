/*
 * Stores a partner's decision as a one-character result code plus a single target string, and
 * keeps cookies, headers, and request and session attributes in maps created up front. Each
 * outcome setter overwrites both code and target, and each outcome getter returns the target only
 * when the code matches its own, else null or 0.
 */
package neo.xredsys.content.agreement.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import neo.xredsys.content.agreement.AgreementResponse;

/**
 * Implementation of
 * <code>AgreementResponse</code>. Only the last result set (redirect, forward,
 * local redirect, status, error or authentication realm) is kept.
 */
public class AgreementResponseImpl implements AgreementResponse {

  /**
   * Codes are R redirect, F forward, L local redirect, S status, E error and A realm; the initial
   * blank matches none, so every outcome getter starts at null or 0.
   */
  private char mResult = ' ';

  private String mTarget;

  private Map mRequestAttributes = new HashMap();

  private Map mRequestParameters = new HashMap();

  private Map mSessionAttributes = new HashMap();

  private Map mCookies = new HashMap();

  private Map mHeaders = new HashMap();

  @Override
  public void setRedirect(String URL) {
    mResult = 'R';
    mTarget = URL;
  }

  @Override
  public void setForward(String URI) {
    mResult = 'F';
    mTarget = URI;
  }

  @Override
  public void setLocalRedirect(String URI) {
    mResult = 'L';
    mTarget = URI;
  }

  @Override
  public void setStatus(int code) {
    mResult = 'S';
    // Status and error codes are kept as decimal text and parsed back, so setStatus(404) stores
    // "404" and getStatus returns 404.
    mTarget = String.valueOf(code);
  }

  @Override
  public void setError(int code) {
    mResult = 'E';
    mTarget = String.valueOf(code);
  }

  @Override
  public void setBasicAuthenticationRealm(String realm) {
    mResult = 'A';
    mTarget = realm;
  }

  @Override
  public String getRedirect() {
    return mResult == 'R' ? mTarget : null;
  }

  @Override
  public String getForward() {
    return mResult == 'F' ? mTarget : null;
  }

  @Override
  public String getLocalRedirect() {
    return mResult == 'L' ? mTarget : null;
  }

  @Override
  public int getStatus() {
    // After setRedirect("/x") this returns 0 while getRedirect returns "/x"; a status of 0 looks
    // the same as no status.
    return mResult == 'S' ? Integer.parseInt(mTarget) : 0;
  }

  @Override
  public int getError() {
    return mResult == 'E' ? Integer.parseInt(mTarget) : 0;
  }

  @Override
  public String getBasicAuthenticationRealm() {
    return mResult == 'A' ? mTarget : null;
  }

  @Override
  public void addCookie(String name, String value) {
    mCookies.put(name, value);
  }

  @Override
  public String getCookie(String name) {
    return (String) mCookies.get(name);
  }

  @Override
  public Set getCookieNames() {
    // Returns the map's live key set, so removing a name from it also drops that cookie; the other
    // name getters behave the same.
    return mCookies.keySet();
  }

  @Override
  public void setHeader(String name, String value) {
    mHeaders.put(name, value);
  }

  @Override
  public String getHeader(String name) {
    return (String) mHeaders.get(name);
  }

  @Override
  public Set getHeaderNames() {
    return mHeaders.keySet();
  }

  @Override
  public void setRequestAttribute(String name, Object object) {
    mRequestAttributes.put(name, object);
  }

  @Override
  public Set getRequestAttributeNames() {
    return mRequestAttributes.keySet();
  }

  @Override
  public Object getRequestAttribute(String name) {
    return mRequestAttributes.get(name);
  }

  @Override
  public void setSessionAttribute(String name, Object object) {
    mSessionAttributes.put(name, object);
  }

  @Override
  public Set getSessionAttributeNames() {
    return mSessionAttributes.keySet();
  }

  @Override
  public Object getSessionAttribute(String name) {
    return mSessionAttributes.get(name);
  }
}
