package neo.xredsys.content;

import com.drasatia.common.util.xml.MetaInfEntityResolver;
import com.drasatia.common.xml.sax.LoggingErrorHandler;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;
import neo.util.StringUtil;
import neo.util.xml.ClasspathEntityResolver;
import neo.xredsys.Publication;
import neo.xredsys.api.IOAPI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.log4j.Priority;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XML Converter, which parses xml documents with SAX or DOM.
 *
 * This class keeps pools of SAX parsers and DOM document builders.
 */
public class XMLConverter extends AbstractNurseryService {

  /** Encoding for the system. */
  public static String DEFAULT_ENCODING = null;

  private static final String DEFAULT_SAXPARSER = "org.apache.xerces.parsers.SAXParser";

  /** The doctype for this system. */
  private static String DEFAULT_DOCTYPE = null;

  /** Number of idle parsers kept in each pool. */
  private int mQueueSize = 5;

  /** Maximum number of idle parsers kept in each pool, injected. */
  @Inject
  private int mMaxQueueSize;

  /** Statistics */
  private AtomicLong mNumberOfCreatedDomParsers = new AtomicLong();
  private AtomicLong mNumberOfCreatedSaxParsers = new AtomicLong();

  /** Pool of DOM document builders that can be used for parsing. */
  private StackObjectPool mDOMParserPool;

  /** Pool of SAX parsers that can be used for parsing. */
  private StackObjectPool mSAXParserPool;

  private static DefaultHandler mDefaultHandler = new DefaultHandler();
  private static LoggingErrorHandler mLoggingHandler = new LoggingErrorHandler();

  /** Entity resolver used by the Drasatia CMS. */
  private EntityResolver mDrasatiaEntityResolver;

  /**
   * Default constructor.
   */
  public XMLConverter() {
  }

  /**
   * The current instance of the <code>XMLConverter</code>.
   *
   * @return The current instance of the <code>XMLConverter</code>.
   */
  public static synchronized XMLConverter getInstance() {
    return (XMLConverter) GlobalBus.lookupSafe("/neo/io/content/XMLConverter");
  }

  /**
   * Answers the entity resolver used by Drasatia.
   *
   * @return the entity resolver used by Drasatia.
   */
  public EntityResolver getEntityResolver() {
    return mDrasatiaEntityResolver;
  }
  
  void setEntityResolver(EntityResolver drasatiaEntityResolver) {
    mDrasatiaEntityResolver = drasatiaEntityResolver;
  }

  /** @return the size of the queue for created XML parsers */
  public int getQueueSize() {
    return mQueueSize;
  }

  public void setQueueSize(int pQueueSize) {
    mQueueSize = pQueueSize;
  }

  protected void startService() throws Exception {
    // Checked only when assertions are enabled, and a non-positive size otherwise reaches the pool
    // constructor.
    assert mQueueSize > 0 : "Queue size must be larger than 0";
    // Look for encoding system properties.
    String encoding = System.getProperty("encoding");
    // A missing or blank "encoding" system property falls back to ISO-8859-1.
    if(StringUtils.isBlank(encoding)) {
      encoding = "ISO-8859-1";
    }
    DEFAULT_ENCODING = encoding;
    DEFAULT_DOCTYPE = "PUBLIC \"-//Drasatia//Global HTML entities 1.0//EN\" \"file:///entities.dtd\"";

    // Runs before the pools exist, so every parser or builder made later gets a non-null resolver
    // unless one was injected through setEntityResolver.
    if (mDrasatiaEntityResolver == null) {
      mDrasatiaEntityResolver = new MetaInfEntityResolver();
    }
    
    mDOMParserPool = createPool(new PoolableDomParserFactory());
    mSAXParserPool = createPool(new PoolableSaxParserFactory());
    // Each start replaces both pools and restarts the creation counters from zero.
    mNumberOfCreatedDomParsers.set(0);
    mNumberOfCreatedSaxParsers.set(0);
  }

  /**
   * Idle capacity is the larger of the injected maximum and mQueueSize, and the initial stack size
   * is mQueueSize. For example, queue size 5 with an injected maximum of 0 keeps up to 5 idle
   * parsers, and a maximum of 20 keeps up to 20. Borrowing from an empty stack creates a new
   * parser, so the number of active parsers is not bounded here.
   */
  private StackObjectPool createPool(BasePoolableObjectFactory objectFactory) {
    return new StackObjectPool(objectFactory,
        mMaxQueueSize > mQueueSize ? mMaxQueueSize : mQueueSize, mQueueSize);
  }

  protected void stopService() throws Exception {
    // Nothing to stop.
  }

  /**
   * Create a SAXParser to use for the convertion.
   */
  private XMLReader createXMLReader() {
    XMLReader xmlReader = null;
    try {
      xmlReader = XMLReaderFactory.createXMLReader();
    } catch (SAXException e) {
      // Ignore - look for Xerces parser
    }

    // Fall back to the Xerces parser.
    if (xmlReader == null) {
      // Used when the default lookup throws. If both lookups fail, this method returns null.
      try {
        xmlReader = XMLReaderFactory.createXMLReader(DEFAULT_SAXPARSER);
      }
      catch (SAXException e) {
        mLogger.error("No SAX parsers found.", e);
      }
    }

    if (xmlReader != null) {
      // Use the Drasatia entity resolver, wrapped by a classpath entity resolver
      xmlReader.setEntityResolver(mDrasatiaEntityResolver);
      // The first call must come first: the wrapper is built around whatever getEntityResolver
      // returns, which is the Drasatia resolver just set.
      xmlReader.setEntityResolver(new ClasspathEntityResolver(xmlReader.getEntityResolver()));

      // Make the xml parser stop after a fatal error.
      try {
        // This is a Xerces feature name, and other parsers may reject it with a SAXException that
        // is logged below.
        xmlReader.setFeature("http://apache.org/xml/features/continue-after-fatal-error",
                             false);
      }
      catch (SAXException e) {
        mLogger.info("Problem while setting SAX parser features. Some features have been ignored: " + e.toString());
        mLogger.debug("Exception details", e);
      }

      // Do not include external general or parameter entities.
      try {
        // These are set in their own try block so a parser that rejects the Xerces-only feature
        // above still gets them. If the general-entity feature throws, the parameter-entity line
        // is skipped.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (SAXException e) {
        mLogger.info("Problem while setting SAX parser features. Some features have been ignored: " + e.toString());
        mLogger.debug("Exception details", e);
      }
    }

    return xmlReader;
  }

  /**
   * Normalizes the given string. The normalized string is safe
   * for use in XML files.
   */
  protected String normalize(String s) {
    StringBuffer str = new StringBuffer();
    // A null string gives an empty result.
    int len = (s != null) ? s.length() : 0;
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '<': {
          str.append("&lt;");
          break;
        }
        case '>': {
          str.append("&gt;");
          break;
        }
        case '&': {
          str.append("&amp;");
          break;
        }
        case '"': {
          str.append("&quot;");
          break;
        }
        default: {
          str.append(ch);
        }
      }
    }
    return (str.toString());
  }

  // SAX parser pool

  public void parseSAX(String pUrl, ContentHandler pHandler) throws IOException, SAXException {
    parseSAX(pUrl, pHandler, mLoggingHandler);
  }

  public void parseSAX(String pUrl, ContentHandler pHandler, ErrorHandler pError)
          throws IOException, SAXException {
    // pUrl is a system id that the parser opens itself.
    InputSource source = new InputSource(pUrl);
    parseSAX(source, pHandler, pError);
  }

  public void parseSAX(Reader pInput, ContentHandler pHandler) throws IOException, SAXException {
    parseSAX(pInput, pHandler, mLoggingHandler);
  }

  public void parseSAX(Reader pInput, ContentHandler pHandler, ErrorHandler pError)
          throws IOException, SAXException {
    InputSource source = new InputSource(pInput);
    parseSAX(source, pHandler, pError);
  }

  public void parseSAX(InputStream pInput, ContentHandler pHandler) throws IOException, SAXException {
    parseSAX(pInput, pHandler, mLoggingHandler);
  }

  public void parseSAX(InputStream pInput, ContentHandler pHandler, ErrorHandler pError)
          throws IOException, SAXException {
    InputSource source = new InputSource(pInput);
    parseSAX(source, pHandler, pError);
  }

  public void parseSAX(InputSource pSource, ContentHandler pHandler) throws IOException, SAXException {
    parseSAX(pSource, pHandler, mLoggingHandler);
  }

  public void parseSAX(InputSource pSource, ContentHandler pHandler, ErrorHandler pError)
      throws IOException, SAXException {
    parseSAX(pSource, pHandler, pError, null);
  }
  
  public void parseSAX(InputSource pSource, ContentHandler pHandler, ErrorHandler pError, LexicalHandler pLexical)
      throws IOException, SAXException {
    if(pSource == null) {
      return;
    }
    XMLReader parser = null;
    try {
      parser = checkOutXMLReader();
      if(parser == null) {
        throw new SAXException("No XML reader available");
      }
      parser.setContentHandler(pHandler);
      if(pError != null) {
        parser.setErrorHandler(pError);
      }

      // Set lexical handler for preservation of entities
      if(pLexical != null) {
        // Probing with getProperty first means a parser without lexical support fails here and is
        // logged at info. The parse still runs, just without lexical events.
        try {
          parser.getProperty("http://xml.org/sax/properties/lexical-handler");
          parser.setProperty("http://xml.org/sax/properties/lexical-handler", pLexical);
        } catch (Exception e) {
          mLogger.info("Property http://xml.org/sax/properties/lexical-handler not supported by xml parser. " + e);
          if(mLogger.isDebugEnabled()) {
            mLogger.debug("", e);
          }
        }
      }

      // Parse it
      parser.parse(pSource);
    }
    finally {
      // Runs even when parse throws, so the reader always goes back to the pool. A null reader is
      // ignored.
      checkInXMLReader(parser);
    }
  }

  /**
   * Check out an XMLReader from the pool or create a new one.
   *
   * @return An XMLReader or null if failing.
   */
  public XMLReader checkOutXMLReader() {
    try {
      return ((XMLReader) borrowObjectFromPool(mSAXParserPool));
    } catch (SAXException e) {
      mLogger.error("Could not borrow object from pool", e);
      return null;
    }
  }

  /**
   * Return an XMLReader (if not null) to the pool.
   *
   * @param pReader Reader to return to the pool.
   */
  public void checkInXMLReader(XMLReader pReader) {
    if(pReader != null) {
      try {
        // Handlers are reset before pooling so an idle reader keeps no reference to the last
        // caller's handlers. If any reset step fails, a fresh reader is pooled in its place. A
        // replacement is not counted in mNumberOfCreatedSaxParsers.
        pReader.setContentHandler(mDefaultHandler);
        pReader.setErrorHandler(mDefaultHandler);

        try {
          // Remove the lexical handler
          pReader.setProperty("http://xml.org/sax/properties/lexical-handler", null);
        }
        catch (SAXNotSupportedException saxe) {
          // Ignore - property was not supported
        }
      } catch (Exception e) {
        if(mLogger.isEnabledFor(Priority.WARN)) {
          mLogger.warn("Error while checking in xml reader. New reader created. Error: " + e);
        }
        if(mLogger.isDebugEnabled()) {
          mLogger.debug("", e);
        }
        // This can be null if no SAX parser is found, and returnObjectToPool skips null.
        pReader = createXMLReader();
      }

      returnObjectToPool(mSAXParserPool, pReader);
    }
  }


  // DOM Parser pool

  public Document parse(String pXml) throws IOException, SAXException {
    if(StringUtil.isEmpty(pXml)) {
      return null;
    }
    // The InputSource(String) constructor takes a system id, so pXml is read as a URI to fetch,
    // not as XML content. An empty string returns null without parsing.
    InputSource source = new InputSource(pXml);
    return parse(source);
  }

  public Document parse(Reader pStream) throws IOException, SAXException {
    if(pStream == null) {
      return null;
    }
    InputSource source = new InputSource(pStream);
    return parse(source);
  }

  public Document parse(InputStream pStream) throws IOException, SAXException {
    if(pStream == null) {
      return null;
    }
    InputSource source = new InputSource(pStream);
    return parse(source);
  }

  public Document parse(InputSource pSource) throws IOException, SAXException {
    if(pSource == null) {
      return null;
    }

    DocumentBuilder builder = null;
    try {
      builder = (DocumentBuilder)borrowObjectFromPool(mDOMParserPool);
      builder.setErrorHandler(mLoggingHandler);
      return builder.parse(pSource);
    } finally {
      if(builder != null) {
        // Resets the error handler before pooling so the next borrower starts with the default
        // handler.
        builder.setErrorHandler(mDefaultHandler);
        returnObjectToPool(mDOMParserPool, builder);
      }
    }
  }


  /**
   * Add the correct doctype to the text.
   *
   * @param pText Text to add doctype to
   * @param pPublication Publication object with information of doctype
   * @return String with doctype.
   */
  public String addDocType(String pText, Publication pPublication) {
    if(pPublication == null) {
      // The cast selects the API overload, so a null publication gets the default doctype.
      return addDocType(pText, (neo.xredsys.api.Publication) null);
    }

    // Loads the API publication by id so the doctype feature can be read from it.
    return addDocType(pText,
      IOAPI.getAPI().getObjectLoader().getPublication(pPublication.getPublicationID()));
  }

  /**
   * Add the correct doctype to the text.
   *
   * @param pText Text to add doctype to
   * @param pPublication API Publication object with information of doctype
   * @return String with doctype.
   */
  public String addDocType(String pText, neo.xredsys.api.Publication pPublication) {
    String doctype = null;

    // Figure out the doctype from the publication info
    if(pPublication != null) {
      doctype = pPublication.getFeature("article.stylesheet.doctype");
    }
    if (doctype == null) {
      doctype = DEFAULT_DOCTYPE;
    }

    String input = pText;
    StringBuffer buffer = new StringBuffer(1000);

    // Add doctype if not already exists
    if (!"".equals(doctype) && input.indexOf("<!DOCTYPE") < 0) {
      if(mLogger.isDebugEnabled()) {
        mLogger.debug("Using doctype:  " + doctype);
      }
      // Root name is the text after the first '<', cut at the first space or '>'. For "<html
      // lang=\"en\">", lt=0, sp=5 and gt=15, so gt becomes 5 and the root is "html". The result
      // starts with "<!DOCTYPE html PUBLIC ...>".
      int lt = input.indexOf("<");
      int gt = input.indexOf(">", lt);
      if(lt < 0 || gt < 0)
        return input;
      int sp = input.indexOf(" ", lt);
      if(sp > 0)
        gt = Math.min(gt, sp);
      String root = input.substring(lt + 1, gt); // could be html for instance
      buffer.append("<!DOCTYPE ");
      buffer.append(root);
      buffer.append(" ");
      buffer.append(doctype);
      buffer.append(">");
      buffer.append(input);
      input = buffer.toString();
    }
    return input;
  }

  /**
   * Returns the xml string with the version and encoding added to the
   * first line.
   *
   * @param pText xml string
   * @param pPublication Publication to get encoding from.
   * @return String with version and encoding
   */
  public String addVersionAndEncoding(String pText, neo.xredsys.api.Publication pPublication) {
    // pPublication must not be null. The declaration is always prepended with that publication's
    // encoding.
    String encoding = pPublication.getEncoding();
    StringBuffer buffer = new StringBuffer(1000);
    buffer.append("<?xml version=\"1.0\" encoding=\"");
    buffer.append(encoding);
    buffer.append("\"?>");
    buffer.append(pText);
    return buffer.toString();
  }


  /**
   * Parses pXML, sending the SAX events to pHandler.
   */
  void convertImpl(InputSource pXML, ContentHandler pHandler) throws IOException, SAXException {
    XMLReader parser = null;
    try {
      parser = (XMLReader)borrowObjectFromPool(mSAXParserPool);
      parser.setErrorHandler(mLoggingHandler);
      parser.setContentHandler(pHandler);
      parser.setEntityResolver(new ClasspathEntityResolver(mDrasatiaEntityResolver));
      parser.parse(pXML);
    } finally {
      returnObjectToPool(mSAXParserPool, parser);
    }
  }

  /**
   * Any pool failure, including a factory that cannot create a parser, is rethrown as SAXException
   * so callers handle only the parse exception types.
   */
  Object borrowObjectFromPool(StackObjectPool pPool) throws SAXException {
    try {
      return pPool.borrowObject();
    } catch (Exception e) {
      throw new SAXException("Exception occured when loading object from pool", e);
    }
  }

  /**
   * Failures are logged and not thrown, so a return inside a finally block never hides the
   * exception from the parse.
   */
  void returnObjectToPool(StackObjectPool pPool, Object pObject) {
    if(pObject != null) {
      try {
        pPool.returnObject(pObject);
      } catch (Exception e) {
        mLogger.error("Could not return object to pool", e);
      }
    }
  }

  /**
   * Parses pXML, sending the SAX events to pHandler.
   * Neither argument may be null.
   */
  public void convert(InputSource pXML, ContentHandler pHandler) throws IOException, SAXException {
    if (pXML == null) {
      throw new IllegalArgumentException("xml == null");
    }
    if (pHandler == null) {
      throw new IllegalArgumentException("xsl == null");
    }
    convertImpl(pXML, pHandler);
  }


  class PoolableSaxParserFactory extends BasePoolableObjectFactory {

    public PoolableSaxParserFactory() {
    }

    /**
     * Counts every creation attempt, even when createXMLReader returns null.
     */
    public Object makeObject() throws Exception {
      mNumberOfCreatedSaxParsers.incrementAndGet();
      return createXMLReader();
    }

  }

  class PoolableDomParserFactory extends BasePoolableObjectFactory {
    DocumentBuilderFactory domFactory = null;

    PoolableDomParserFactory() {
     // Create DocumentBuilderFactory
      try {
        domFactory = DocumentBuilderFactory.newInstance();
        // Keep entity references instead of expanding them.
        domFactory.setExpandEntityReferences(false);
        domFactory.setXIncludeAware(false);
        try {
          domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
          mLogger.info("Problem while setting DOM parser features. Some features have been ignored: " + e.toString());
          mLogger.debug("Exception details", e);
        }
      } catch (FactoryConfigurationError e) {
        // If no factory is obtained, domFactory stays null and the failure shows up only when a
        // builder is first borrowed.
        mLogger.error("Unable to obtain DocumentBuilderFactory.", e);
      }
    }

    public Object makeObject() throws Exception {
      DocumentBuilder builder = domFactory.newDocumentBuilder();
      builder.setEntityResolver(mDrasatiaEntityResolver);
      mNumberOfCreatedDomParsers.incrementAndGet();
      return builder;
    }

  }

  /**
   * Get statistics data about the XMLConverter.
   *
   * @return Statistics data.
   */
  public String getStatistics() {
    StringBuilder buffer = new StringBuilder();
    // Valid only after startService, because the pools are created there.
    buffer.append("SAX:  idle="+mSAXParserPool.getNumIdle() +" active="+mSAXParserPool.getNumActive() + " created="+mNumberOfCreatedSaxParsers.get());
    buffer.append(" DOM:  idle="+mDOMParserPool.getNumIdle() +" active="+mDOMParserPool.getNumActive() + " created="+mNumberOfCreatedDomParsers.get());
    return buffer.toString();
  }

} // XMLConverter
