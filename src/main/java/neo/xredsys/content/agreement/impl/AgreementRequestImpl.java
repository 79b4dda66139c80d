/*
 * Holds the values fetched for one agreement check in plain fields and five name-keyed maps, for a
 * partner's service method to read and change. Scalar properties are stored and returned as given,
 * with no checks. Each map is created on the first add call for it, so a getter returns null both
 * before any add and for a name never added.
 */
package neo.xredsys.content.agreement.impl;

import java.util.HashMap;
import java.util.Map;

import neo.xredsys.api.Section;
import neo.xredsys.content.agreement.AgreementRequest;

/**
 * Implementation of
 * <code>AgreementRequest</code> with mutator methods for all properties.
 */
public class AgreementRequestImpl implements AgreementRequest {

  private String mUserName;

  private String mCredentials;

  private String mAgreementText;

  private String mUrl;

  /**
   * Cookies, request parameters and headers only receive String values through their add methods,
   * which is what lets their getters cast to String.
   */
  private Map mCookies;

  private Map mRequestParameters;

  private Map mRequestAttributes;

  private Map mSessionAttributes;

  private Map mHeaders;

  private Section mSection;

  @Override
  public String getUserName() {
    return mUserName;
  }

  @Override
  public void setUserName(String pUserName) {
    mUserName = pUserName;
  }

  @Override
  public String getCredentials() {
    return mCredentials;
  }

  @Override
  public void setCredentials(String pCredentials) {
    mCredentials = pCredentials;
  }

  @Override
  public String getCookie(String name) {
    // A null map means nothing was added yet; HashMap also answers null for an unknown name, so a
    // caller sees the two cases alike.
    return mCookies != null ? (String) mCookies.get(name) : null;
  }

  @Override
  public void addCookie(String name, String value) {
    if (mCookies == null)
      mCookies = new HashMap();
    // Adding a name twice keeps the later value: addCookie("id", "1") then addCookie("id", "2")
    // makes getCookie("id") return "2".
    mCookies.put(name, value);
  }

  @Override
  public String getRequestParameter(String name) {
    return mRequestParameters != null ? (String) mRequestParameters.get(name) : null;
  }

  @Override
  public Object getRequestAttribute(String name) {
    return mRequestAttributes != null ? mRequestAttributes.get(name) : null;
  }

  @Override
  public Object getSessionAttribute(String name) {
    return mSessionAttributes != null ? mSessionAttributes.get(name) : null;
  }

  @Override
  public void addRequestParameter(String name, String value) {
    if (mRequestParameters == null)
      mRequestParameters = new HashMap();
    mRequestParameters.put(name, value);
  }

  @Override
  public void addRequestAttribute(String name, Object value) {
    if (mRequestAttributes == null)
      mRequestAttributes = new HashMap();
    mRequestAttributes.put(name, value);
  }

  @Override
  public void addSessionAttribute(String name, Object value) {
    if (mSessionAttributes == null)
      mSessionAttributes = new HashMap();
    mSessionAttributes.put(name, value);
  }

  @Override
  public void addHeader(String name, String value) {
    if (mHeaders == null)
      mHeaders = new HashMap();
    mHeaders.put(name, value);
  }

  @Override
  public String getHeader(String name) {
    return (String) (mHeaders != null ? mHeaders.get(name) : null);
  }

  @Override
  public void setAgreementText(String pText) {
    mAgreementText = pText;
  }

  @Override
  public String getAgreementText() {
    return mAgreementText;
  }

  @Override
  public void setSection(Section pSection) {
    mSection = pSection;
  }

  @Override
  public Section getSection() {
    return mSection;
  }

  @Override
  public void setUrl(String pUrl) {
    mUrl = pUrl;
  }

  @Override
  public String getUrl() {
    return mUrl;
  }
}
