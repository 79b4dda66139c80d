package com.drasatia.common.util.xom;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.NodeFactory;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.Text;

import org.xml.sax.XMLReader;

/**
 * Helpers for XOM documents.
 */
public final class XOMUtilities {

    private XOMUtilities() {
    }

    /**
     * Parses XML text, without validation.
     *
     * @param pXML the XML text of a whole document
     * @return the document
     * @throws ParsingException if the text is not well-formed XML
     * @throws IOException if the text can not be read
     */
    public static Document build(final String pXML) throws ParsingException, IOException {
        return build(new StringReader(pXML));
    }

    /**
     * Parses XML, without validation.
     *
     * @param pReader the XML of a whole document
     * @return the document
     * @throws ParsingException if the XML is not well-formed
     * @throws IOException if the XML can not be read
     */
    public static Document build(final Reader pReader) throws ParsingException, IOException {
        return new Builder().build(pReader);
    }

    /**
     * Parses XML, without validation, making its nodes with <code>pFactory</code>.
     *
     * @param pFactory the node factory, <code>null</code> for XOM's own
     * @param pReader the XML of a whole document
     * @return the document
     * @throws ParsingException if the XML is not well-formed
     * @throws IOException if the XML can not be read
     */
    public static Document build(final NodeFactory pFactory, final Reader pReader) throws ParsingException,
                                                                                      IOException {
        return new Builder(pFactory != null ? pFactory : new NodeFactory()).build(pReader);
    }

    /**
     * Parses XML, without validation, with the given SAX parser (and so with its entity resolver
     * and features), making its nodes with <code>pFactory</code>.
     *
     * @param pParser the SAX parser
     * @param pFactory the node factory, <code>null</code> for XOM's own
     * @param pReader the XML of a whole document
     * @return the document
     * @throws ParsingException if the XML is not well-formed
     * @throws IOException if the XML can not be read
     */
    public static Document build(final XMLReader pParser, final NodeFactory pFactory, final Reader pReader)
                                                                           throws ParsingException, IOException {
        return new Builder(pParser, false, pFactory != null ? pFactory : new NodeFactory()).build(pReader);
    }

    /**
     * @param pElements the elements, for example the child elements of an element
     * @return the elements for a for-each loop; the iterator does not remove
     */
    public static Iterable<Element> iterable(final Elements pElements) {
        return new Iterable<Element>() {
            public Iterator<Element> iterator() {
                return new Iterator<Element>() {
                    private int mIndex = 0;

                    public boolean hasNext() {
                        return pElements != null && mIndex < pElements.size();
                    }

                    public Element next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        return pElements.get(mIndex++);
                    }

                    public void remove() {
                        throw new UnsupportedOperationException("Elements can not be removed here");
                    }
                };
            }
        };
    }

    /**
     * @param pNodes the nodes, for example the result of an XPath query
     * @return the nodes for a for-each loop; the iterator does not remove
     */
    public static Iterable<Node> iterable(final Nodes pNodes) {
        return new Iterable<Node>() {
            public Iterator<Node> iterator() {
                return new Iterator<Node>() {
                    private int mIndex = 0;

                    public boolean hasNext() {
                        return pNodes != null && mIndex < pNodes.size();
                    }

                    public Node next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        return pNodes.get(mIndex++);
                    }

                    public void remove() {
                        throw new UnsupportedOperationException("Nodes can not be removed here");
                    }
                };
            }
        };
    }

    /**
     * @return a node factory that types every attribute named <code>id</code> (in no namespace)
     *         as an ID, so that XPointers and XIncludes find elements by it
     */
    public static NodeFactory createIDAttributeNodeFactory() {
        return new NodeFactory() {
            @Override
            public Nodes makeAttribute(final String pName, final String pURI, final String pValue,
                                       final Attribute.Type pType) {
                if ("id".equals(pName) && (pURI == null || pURI.length() == 0)) {
                    return super.makeAttribute(pName, pURI, pValue, Attribute.Type.ID);
                }
                return super.makeAttribute(pName, pURI, pValue, pType);
            }
        };
    }

    /**
     * @return a node factory that trims the whitespace around every text node and leaves out the
     *         text nodes that hold only whitespace
     */
    public static NodeFactory createTrimWhitespaceNodeFactory() {
        return new NodeFactory() {
            @Override
            public Nodes makeText(final String pData) {
                String trimmed = pData.trim();
                if (trimmed.length() == 0) {
                    return new Nodes();
                }
                return new Nodes(new Text(trimmed));
            }
        };
    }
}
