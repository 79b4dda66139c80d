package com.drasatia.common.xml.sax;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that logs warnings and recoverable errors, so that parsing goes on, and
 * throws fatal errors on, so that it stops.
 */
public class LoggingErrorHandler implements ErrorHandler {

    private final Logger mLogger = Logger.getLogger(getClass());

    public void warning(final SAXParseException pException) throws SAXException {
        mLogger.warn(describe(pException));
    }

    public void error(final SAXParseException pException) throws SAXException {
        mLogger.error(describe(pException));
    }

    public void fatalError(final SAXParseException pException) throws SAXException {
        mLogger.error(describe(pException));
        throw pException;
    }

    /**
     * @return the message with where in the document it was found
     */
    private static String describe(final SAXParseException pException) {
        StringBuilder text = new StringBuilder();
        String id = pException.getSystemId() != null ? pException.getSystemId() : pException.getPublicId();
        if (id != null) {
            text.append(id).append(' ');
        }
        text.append("line ").append(pException.getLineNumber());
        text.append(", column ").append(pException.getColumnNumber());
        text.append(": ").append(pException.getMessage());
        return text.toString();
    }
}
