/*
 * Holds one entry for an Oracle Web Cache invalidation request and renders it through toString()
 * as an <OBJECT> element. An entry built from a URL gives a basic selector for that exact URI. One
 * built from a URI prefix and an optional expression gives an advanced selector. Both kinds carry
 * REMOVALTTL 0.
 */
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
   * Passes a null URL, so toString() picks the advanced selector only while the prefix is
   * non-empty.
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
      buffer.append(escapeAttribute(getURL()));
      buffer.append("\"/>");
      buffer.append("<ACTION REMOVALTTL=\"0\"/>");

      // advanced selector
    } else {
      buffer.append("<ADVANCEDSELECTOR URIPREFIX=\"");
      buffer.append(escapeAttribute(mUriPrefix));
      buffer.append("\"");

      // URIEXP is left out when no expression is set, which leaves a selector on the prefix alone.
      if (mUriExpression != null) {
        buffer.append(" URIEXP=\"");
        buffer.append(escapeAttribute(mUriExpression));
        buffer.append("\"");
      }

      buffer.append("/>");
      buffer.append("<ACTION REMOVALTTL=\"0\"/>");
    }

    buffer.append(OBJECT_FOOTER);
    return buffer.toString();
  }

  /**
   * Replaces the five XML special characters with entities so that values cannot break the
   * attribute quoting; a&b"c becomes a&amp;b&quot;c, and null is returned unchanged.
   */
  private static String escapeAttribute(String pValue) {
    if (pValue == null) {
      return null;
    }
    StringBuffer out = new StringBuffer(pValue.length());
    for (int i = 0; i < pValue.length(); i++) {
      char c = pValue.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

}
