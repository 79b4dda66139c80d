/*
 * Validates XML streams against a RELAX NG schema read from the classpath, using one validation
 * driver per instance. The constructor sets up ID/IDREF checking, an entity resolver and an error
 * handler that turns errors into exceptions. setSchemaResource loads the schema into that driver,
 * and validateSchema then checks each stream against it. validateSchema buffers the whole input so
 * it can be read once for validation and again by the caller.
 */
package neo.util.stream;

import com.drasatia.common.util.xml.MetaInfEntityResolver;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.auto.AutoSchemaReader;
import com.thaiopensource.validate.prop.rng.RngProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class AbstractRelaxNGValidator
    extends AbstractStreamValidator
{
    protected final Logger mLogger = Logger.getLogger(getClass());
    private final ValidationDriver mDriver;

    protected AbstractRelaxNGValidator()
    {
        PropertyMapBuilder map = new PropertyMapBuilder();
        // Errors and fatal errors are rethrown, so validation stops at the first one and the
        // exception reaches validateSchema's catch block. Warnings are only logged.
        ErrorHandler errorHandler = new ErrorHandler() {
            public void fatalError(SAXParseException e)
                throws SAXException {
                throw e;
            }

            public void warning(SAXParseException exception) throws SAXException {
                mLogger.warn(exception.getMessage(), exception);
            }

            public void error(SAXParseException e)
                throws SAXException {
                throw e;
            }
        };

        RngProperty.CHECK_ID_IDREF.add(map);
        map.put(ValidateProperty.ENTITY_RESOLVER, new MetaInfEntityResolver());
        map.put(ValidateProperty.ERROR_HANDLER, errorHandler);
                
        mDriver = new ValidationDriver(map.toPropertyMap(),
                                       new AutoSchemaReader());
    }

    /**
     * Run some validation on the inputstream, and if it looks valid,
     * return a clone of it.
     */
    protected ByteArrayInputStream validateSchema(InputStream pInputStream)
        throws ValidationException
    {
        try {
            // The whole stream is read into memory: validation consumes one stream over these
            // bytes, and a fresh one over the same bytes goes back to the caller.
            byte[] bytes = IOUtils.toByteArray(pInputStream);
            InputStream inputStream = new ByteArrayInputStream(bytes);

            // will throw a SAXParseException if it's invalid, which is
            // an exception
            mDriver.validate(new InputSource(inputStream));

            return new ByteArrayInputStream(bytes);
        } catch (Exception anyException) {
            String lineHint = "";
            if (anyException instanceof SAXParseException) {
                SAXParseException saxParseException = (SAXParseException) anyException;
                lineHint =
                    "At line " + saxParseException.getLineNumber() + " , column " +
                    saxParseException.getColumnNumber() + ": ";
            }

            lineHint += anyException.getMessage();
            
            throw new ValidationException(lineHint);
        } finally {
            // The caller's stream is closed on success and on failure. The returned stream is a
            // separate one.
            IOUtils.closeQuietly(pInputStream);
        }
    }

    public void setSchemaResource(String pSchemaResource)
    {
        // Validate.notEmpty rejects both null and "" with IllegalArgumentException, which is
        // thrown before the try block.
        Validate.notEmpty(pSchemaResource, "Schema resource may not be null");

        // Load the schema from the classpath into the validation driver
        try {
            // A name without a leading "/" is resolved relative to the package of the runtime
            // subclass.
            InputStream stream =
                getClass().getResourceAsStream(pSchemaResource);

            if (stream == null) {
                throw new IllegalStateException("Could not find " + pSchemaResource);
            }

            InputSource source = new InputSource(stream);

            if (! mDriver.loadSchema(source)) {
                throw new IllegalStateException("Could not load " + pSchemaResource);
            }
        } catch (Exception anyException) {
            // This also catches the two IllegalStateExceptions above and wraps them again, so the
            // specific reason is kept in the cause.
            throw new IllegalStateException("Unable to parse " + pSchemaResource, anyException);
        }
    }
}
