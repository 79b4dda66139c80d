package neo.util.stream;

import java.io.InputStream;

/**
 * Validates the image version file. It does this by first validating
 * the schema (which is the default AbstractRelaxNGValidator
 * behavior).
 */
public class ImageVersionsValidator
    extends AbstractRelaxNGValidator
{
    /**
     * Schema check only. With the service disabled, the stream is returned unread and unclosed.
     */
    public InputStream doValidate(String pResourceName,
                                  InputStream pInputStream)
        throws ValidationException
    {
        if (mServiceEnabled) {
            return validateSchema(pInputStream);
        } else {
            return pInputStream;
        }
    }
}
