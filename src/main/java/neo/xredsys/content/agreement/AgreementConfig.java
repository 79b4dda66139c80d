/*
 * Collects the names a partner wants copied from an incoming request (cookies, headers, request
 * parameters, request attributes and session attributes) and a flag asking for authentication.
 * Each name set is a HashSet, so adding a name twice keeps one entry.
 */
package neo.xredsys.content.agreement;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AgreementConfig {

  /**
   * Cookie names are the only set handed out as an unmodifiable view, so callers add cookie names
   * only through addCookieName.
   */
  private Set mCookies = new HashSet();

  private Set mHeaders = new HashSet();

  private Set mRequestParameterNames = new HashSet();

  private Set mRequestAttributeNames = new HashSet();

  private Set mSessionAttributeNames = new HashSet();

  private boolean mAuthenticate;

  public AgreementConfig() {
    /* default constructor */
  }

  /**
   * Copies only the cookie names (as an unmodifiable view) and the
   * authentication flag of the given configuration.
   */
  public AgreementConfig(AgreementConfig agreementConfig) {
    // The copy wraps the original's set instead of copying it, so names later added to the
    // original appear here, while addCookieName on the copy throws UnsupportedOperationException;
    // the other sets start empty.
    mCookies = Collections.unmodifiableSet(agreementConfig.mCookies);
    mAuthenticate = agreementConfig.mAuthenticate;
  }

  public void addCookieName(String cookieName) {
    mCookies.add(cookieName);
  }

  public Set getCookieNames() {
    return Collections.unmodifiableSet(mCookies);
  }

  public void setAuthentication(boolean pAuthenticate) {
    mAuthenticate = pAuthenticate;
  }

  public boolean getAuthentication() {
    return mAuthenticate;
  }

  /**
   * Unlike getCookieNames, this returns the live set, so a caller's changes alter this
   * configuration; the other name getters below behave the same.
   */
  public Set getHeaderNames() {
    return mHeaders;
  }

  public void addHeaderName(String header) {
    mHeaders.add(header);
  }

  public Set getRequestParameterNames() {
    return mRequestParameterNames;
  }

  public void addRequestParameterName(String parameter) {
    mRequestParameterNames.add(parameter);
  }

  public Set getRequestAttributeNames() {
    return mRequestAttributeNames;
  }

  public void addRequestAttributeName(String attribute) {
    mRequestAttributeNames.add(attribute);
  }

  public Set getSessionAttributeNames() {
    return mSessionAttributeNames;
  }

  public void addSessionAttributeName(String attribute) {
    mSessionAttributeNames.add(attribute);
  }
}
