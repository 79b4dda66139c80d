package com.drasatia.common.util.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helpers for parsing XML.
 */
public final class ParserUtilities {

    /**
     * Fails on every error, recoverable or not, and ignores warnings.
     */
    private static final ErrorHandler STRICT = new ErrorHandler() {
        public void warning(final SAXParseException pException) {
        }

        public void error(final SAXParseException pException) throws SAXException {
            throw pException;
        }

        public void fatalError(final SAXParseException pException) throws SAXException {
            throw pException;
        }
    };

    private ParserUtilities() {
    }

    /**
     * Parses a document, namespace aware and without validation, into a DOM. Entities and DTDs
     * are resolved with <code>pResolver</code>.
     *
     * @param pResolver the entity resolver, may be <code>null</code>
     * @param pSource the document
     * @return the document
     * @throws SAXException if the document is not well-formed, or on any other parse error
     * @throws IOException if the document or an entity can not be read
     */
    public static Document parse(final EntityResolver pResolver, final InputSource pSource) throws SAXException,
                                                                                              IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException("No XML parser to be had", e);
        }
        if (pResolver != null) {
            builder.setEntityResolver(pResolver);
        }
        builder.setErrorHandler(STRICT);
        return builder.parse(pSource);
    }
}
