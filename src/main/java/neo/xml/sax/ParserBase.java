/*
 * Supplies the handler-registration half of the SAX1 Parser interface for subclasses. Each setter
 * stores its handler in a protected field that the subclass's parse methods read, and parse itself
 * is left abstract.
 */
package neo.xml.sax;

import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;


public abstract class ParserBase
  implements Parser
{
  protected EntityResolver mEntityResolver;
  protected DTDHandler mDtdHandler;
  protected ContentHandler mContentHandler;
  protected DocumentHandler mDocumentHandler;
  protected ErrorHandler mErrorHandler;

  /**
   * Every locale request fails with SAXException, even for the default locale.
   */
  public void setLocale(Locale pLocale)
    throws SAXException
  {
    throw(new SAXException("Parser does not support locales"));
  }

  public void setEntityResolver(EntityResolver pResolver)
  {
    mEntityResolver = pResolver;
  }

  public void setDTDHandler(DTDHandler pHandler)
  {
    mDtdHandler = pHandler;
  }

  /**
   * Not declared by the Parser interface, so callers need a ParserBase reference to use it.
   */
  public void setContentHandler(ContentHandler pHandler)
  {
    mContentHandler = pHandler;
  }

  public void setDocumentHandler(DocumentHandler pHandler)
  {
    mDocumentHandler = pHandler;
  }

  public void setErrorHandler(ErrorHandler pHandler)
  {
    mErrorHandler = pHandler;
  }
}
