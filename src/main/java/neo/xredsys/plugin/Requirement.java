/*
 * Holds the common state of a plugin requirement: a name, label and failure message read from an
 * XML element's attributes, a body text, a failure reason filled in by validation, and a validity
 * flag. Subclasses implement validate against the plugin manager and may override the
 * per-publication check, which by default returns the stored flag.
 */
package neo.xredsys.plugin;

import neo.xredsys.api.Publication;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

/**
 * The base class for all requirement implementations.
 */
public abstract class Requirement
{
  /**
   * The logger is created per instance from getClass, so output is categorised under the concrete
   * subclass name.
   */
  protected final Category LOGGER = Category.getInstance( getClass() );
  private String mName;
  private String mLabel;
  private String mErrorMessage;
  private String mBodyText;
  private String mReasonForFailure;
  private boolean mValid;

  public String getName()
  {
    return mName;
  }

  protected void setName( final String pName )
  {
    mName = pName;
  }

  public String getLabel()
  {
    return mLabel;
  }

  protected void setLabel( final String pLabel )
  {
    mLabel = pLabel;
  }

  public String getErrorMessage()
  {
    return mErrorMessage;
  }

  protected void setErrorMessage( final String pErrorMessage )
  {
    mErrorMessage = pErrorMessage;
  }

  public String getBodyText()
  {
    return mBodyText;
  }

  protected void setBodyText( final String pBodyText )
  {
    mBodyText = pBodyText;
  }

  public String getReasonForFailure()
  {
    return mReasonForFailure;
  }

  protected void setReasonForFailure( final String pReasonForFailure )
  {
    mReasonForFailure = pReasonForFailure;
  }

  /**
   * An attribute missing from the element leaves the corresponding field null; the body text is
   * not set here.
   */
  public void acceptAttributes( final Attributes pAtts )
  {
    mName = pAtts.getValue( "name" );
    mLabel = pAtts.getValue( "label" );
    mErrorMessage = pAtts.getValue( "failure" );
  }

  public boolean isBodyOfTagUsed()
  {
    return false;
  }

  public abstract boolean validate( PluginManager pManager );

  public boolean isValid()
  {
    return mValid;
  }

  protected void setValid( final boolean pValid )
  {
    mValid = pValid;
  }

  /**
   * Returns the flag set through setValid, not the result of validate, so it stays false until a
   * subclass calls setValid(true).
   */
  public boolean isValidForPublication( final PluginManager pManager,
                                        final Publication pPublication )
  {
    return isValid();
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append( getClass().getName() + ": " + getName() );

    return buffer.toString();
  }
}
