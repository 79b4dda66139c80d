/*
 * Logs SAX parser problems in template definitions, with line number and system ID, under the same
 * log category as TemplateDefContentHandler, and then stops the parse: every callback, warnings
 * included, throws a new SAXException. The thrown exception carries only a fixed message and does
 * not have the original as its cause, so the details are found only in the log.
 */
package neo.xredsys.content.layout;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class TemplateDefErrorHandler implements ErrorHandler {

  private static final Category XMLLOGGER = Category.getInstance(TemplateDefContentHandler.class.getName());

  @Override
  public void warning(SAXParseException exception) throws SAXException {
    // The warning text is built only when WARN is enabled, but the exception is thrown either way.
    if (XMLLOGGER.isEnabledFor(Priority.WARN)) {
      XMLLOGGER.warn(new StringBuilder().append("Parsing Warning\n")
          .append(" Line: ")
          .append(exception.getLineNumber())
          .append("\n")
          .append(" URI: ")
          .append(exception.getSystemId())
          .append("\n")
          .append(" Message: ")
          .append(exception.getMessage())
          .toString());
    }
    throw new SAXException("Warning encountered");
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    // The parse exception is passed as the throwable, so its stack trace is logged after the
    // message, which ends with Stack Trace.
    XMLLOGGER.error(new StringBuilder().append("Parsing Error\n")
        .append(" Line: ")
        .append(exception.getLineNumber())
        .append("\n")
        .append(" URI: ")
        .append(exception.getSystemId())
        .append("\n")
        .append(" Stack Trace: ")
        .toString(),
        exception);
    throw new SAXException("Error encountered");

  }

  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    XMLLOGGER.error(new StringBuilder().append("Parsing Fatal Error\n")
        .append(" Line: ")
        .append(exception.getLineNumber())
        .append("\n")
        .append(" URI: ")
        .append(exception.getSystemId())
        .append("\n")
        .append(" Stack Trace: ")
        .toString(),
        exception);
    XMLLOGGER.debug(exception);
    throw new SAXException("Fatal Error encountered");
  }
}
