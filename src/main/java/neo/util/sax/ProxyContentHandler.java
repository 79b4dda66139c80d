package neo.util.sax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A content handler that passes the events of a document to the handler registered for the
 * document's type. The document type is the value of the <code>version</code> attribute of the
 * root element, e.g. <code>&lt;templateDef version="2"&gt;</code>; a document without one goes to
 * the default handler.
 * <p>
 * The events that come before the root element (the locator, the start of the document and
 * the prefix mappings of the root element) are held back until the root element names the
 * document type, and then passed on in their order; processing instructions before the root
 * element are dropped. A document whose type has no handler, or a document without a type when
 * there is no default handler, fails with a SAXException.
 */
public class ProxyContentHandler
    implements ContentHandler
{
    private static final Logger mLogger = Logger.getLogger(ProxyContentHandler.class);

    private static final String DOCUMENT_TYPE_ATTRIBUTE = "version";

    private final Map<String, ContentHandler> mContentHandlers = new HashMap<String, ContentHandler>();
    private ContentHandler mDefaultHandler;

    /** The handler of the current document; null until its root element is seen. */
    private ContentHandler mHandler;
    private Locator mLocator;
    private boolean mDocumentStarted;
    private final List<String[]> mPrefixMappings = new ArrayList<String[]>();

    /**
     * Registers the handler for a document type.
     *
     * @param pDocumentType the value of the root element's version attribute
     * @param pHandler the handler that gets the events of such documents
     * @param pDefault true if the handler also gets the documents without a document type
     */
    public void setContentHandler(String pDocumentType, ContentHandler pHandler, boolean pDefault)
    {
        mContentHandlers.put(pDocumentType, pHandler);
        if (pDefault) {
            mDefaultHandler = pHandler;
        }
    }

    public void setDocumentLocator(Locator pLocator)
    {
        mLocator = pLocator;
    }

    public void startDocument()
        throws SAXException
    {
        mHandler = null;
        mDocumentStarted = true;
        mPrefixMappings.clear();
    }

    public void endDocument()
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.endDocument();
        }
        mHandler = null;
        mDocumentStarted = false;
    }

    public void startPrefixMapping(String pPrefix, String pUri)
        throws SAXException
    {
        if (mHandler == null) {
            mPrefixMappings.add(new String[] {pPrefix, pUri});
        } else {
            mHandler.startPrefixMapping(pPrefix, pUri);
        }
    }

    public void endPrefixMapping(String pPrefix)
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.endPrefixMapping(pPrefix);
        }
    }

    public void startElement(String pNamespaceURI, String pLocalName, String pRawName, Attributes pAttributes)
        throws SAXException
    {
        if (mHandler == null) {
            selectHandler(pAttributes.getValue(DOCUMENT_TYPE_ATTRIBUTE));
        }
        mHandler.startElement(pNamespaceURI, pLocalName, pRawName, pAttributes);
    }

    /**
     * Picks the handler for the document type and passes it the events held back so far.
     */
    private void selectHandler(String pDocumentType)
        throws SAXException
    {
        ContentHandler handler = pDocumentType == null ? mDefaultHandler : mContentHandlers.get(pDocumentType);
        if (handler == null) {
            throw new SAXException("No content handler for document type '" + pDocumentType + "'");
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Document type '" + pDocumentType + "' goes to " + handler);
        }
        mHandler = handler;
        if (mLocator != null) {
            handler.setDocumentLocator(mLocator);
        }
        if (mDocumentStarted) {
            handler.startDocument();
        }
        for (String[] mapping : mPrefixMappings) {
            handler.startPrefixMapping(mapping[0], mapping[1]);
        }
        mPrefixMappings.clear();
    }

    public void endElement(String pNamespaceURI, String pLocalName, String pRawName)
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.endElement(pNamespaceURI, pLocalName, pRawName);
        }
    }

    public void characters(char[] pCh, int pStart, int pLength)
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.characters(pCh, pStart, pLength);
        }
    }

    public void ignorableWhitespace(char[] pCh, int pStart, int pLength)
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.ignorableWhitespace(pCh, pStart, pLength);
        }
    }

    public void processingInstruction(String pTarget, String pData)
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.processingInstruction(pTarget, pData);
        }
    }

    public void skippedEntity(String pName)
        throws SAXException
    {
        if (mHandler != null) {
            mHandler.skippedEntity(pName);
        }
    }
}
