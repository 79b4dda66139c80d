package com.drasatia.service.webcache.oracle;

import com.drasatia.service.webcache.InvalidationObjectImpl;

import neo.util.StringUtil;

/**
 * Defines the basics for an Oracle Web Cache object to be invalidated.
 * 
 */
public class OracleInvalidationObject extends InvalidationObjectImpl {
  private String mUriPrefix;
  private String mUriExpression;
  private static final String OBJECT_HEADER = "<OBJECT>";
  private static final String OBJECT_FOOTER = "</OBJECT>";

  public OracleInvalidationObject(String pUrl) {
    super(pUrl);
  }

  /**
   * No URL is set here. A non-empty prefix makes toString() write an advanced selector.
   */
  public OracleInvalidationObject(String pUriPrefix, String pUriExpression) {
    super(null);
    mUriPrefix = pUriPrefix;
    mUriExpression = pUriExpression;
  }

  public String getUriPrefix() {
    return mUriPrefix;
  }

  public void setUriPrefix(String pPrefix) {
    mUriPrefix = pPrefix;
  }

  public String getUriExpression() {
    return mUriExpression;
  }

  public void setUriExpression(String pExpression) {
    mUriExpression = pExpression;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(OBJECT_HEADER);

    // basic selector
    if (StringUtil.isEmpty(mUriPrefix)) {
      buffer.append("<BASICSELECTOR URI=\"");
      buffer.append(getURL());
      buffer.append("\"/>");
      buffer.append("<ACTION REMOVALTTL=\"0\"/>");

      // advanced selector
    } else {
      buffer.append("<ADVANCEDSELECTOR URIPREFIX=\"");
      buffer.append(mUriPrefix);
      buffer.append("\"");

      // URIEXP is left out only when the expression is null. An empty string is still written.
      if (mUriExpression != null) {
        buffer.append(" URIEXP=\"");
        buffer.append(mUriExpression);
        buffer.append("\"");
      }

      buffer.append("/>");
      buffer.append("<ACTION REMOVALTTL=\"0\"/>");
    }

    buffer.append(OBJECT_FOOTER);
    return buffer.toString();
  }

}
