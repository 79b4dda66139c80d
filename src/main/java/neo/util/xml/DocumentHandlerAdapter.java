package neo.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * So you like old stuff like <tt>DocumentHandler</tt>, but you are also
 * keen on namespaces and flexible handling of such. This is a handler
 * that will allow you to use whatever parser you like but which really
 * is only ready to handle non-namespace parsers.
 * <p>
 * <tt>DocumentHandlerAdapter</tt>'s
 * main jobs is to translate the namespaced parser into a non-namespaced one.
 * <p>
 * Just hook up the DocumentHandler you liked and want to use, and we'll
 * send you the messages you expect but can't handle yourself. If this
 * means you'll break, well, at least you didn't lose it by yourself.
 */


public class DocumentHandlerAdapter implements ContentHandler {
    /**
     * Every forwarded event goes to this handler. A null handler fails with NullPointerException
     * on the first event.
     */
    DocumentHandler mHandler = null;

    public DocumentHandlerAdapter(DocumentHandler pHandler) {
        mHandler = pHandler;
    }

    public void setDocumentLocator(Locator pLocator){
        mHandler.setDocumentLocator(pLocator);
    }

    public void startDocument()
        throws SAXException {
        mHandler.startDocument();
    }

    public void endDocument()
        throws SAXException {
        mHandler.endDocument();
    }

    /**
     * Dropped, because DocumentHandler has no callback for prefix mappings.
     */
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException {
        // Ignore namespaces: the attribute list part is ignored too
    }

    public void endPrefixMapping(String prefix)
        throws SAXException {
        // Ignored
    }
    /**
     * Elements and attributes reach the handler under qualified names, e.g. "xs:element". URIs and
     * local names are discarded. The parser must report qualified names, or the handler receives
     * empty ones.
     */
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes)
        throws SAXException {
        // Rebuild the attribute list as a non-namespace list
        AttributeListImpl attr = new AttributeListImpl();
        // Attribute order is preserved.
        for (int i = 0; i < attributes.getLength() ; i++)
            attr.addAttribute(attributes.getQName(i),
                              attributes.getType(i),
                              attributes.getValue(i));
        mHandler.startElement(qName, attr);
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        mHandler.endElement(qName);
    }

    public void characters(char ch[], int start, int length)
        throws SAXException {
        mHandler.characters(ch, start, length);
    }

    public void ignorableWhitespace(char ch[], int start, int length)
        throws SAXException {
        mHandler.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data)
        throws SAXException {
        mHandler.processingInstruction(target, data);
    }

    /**
     * Dropped, because DocumentHandler has no callback for skipped entities.
     */
    public void skippedEntity(String name)
        throws SAXException {    }
}
