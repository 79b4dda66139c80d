/*
 * Checks a content types document in two stages when the service flag is on. First comes the
 * inherited RELAX NG schema check, then a ContentTypeParser pass that must produce at least one
 * type. The buffered stream from the schema check feeds the parser and, after a reset, goes back
 * to the caller, so the caller reads the same bytes. When the flag is off, the input is returned
 * untouched.
 */
package neo.util.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import neo.xredsys.content.type.ContentTypeParser;

/**
 * Validates the content types file. It does this by first validating
 * the schema (which is the default
 * AbstractRelaxNGValidator-behavior), then if this is valid, it runs the 
 * content type parser parseContentTypes().
 */
public class ContentTypesValidator
    extends AbstractRelaxNGValidator
{
    private boolean mUseTeaserParser;
    private boolean mEnableSameNameForFieldAndRelationType = false;
    
    public InputStream doValidate(String pResourceName,
                                  InputStream pInputStream)
        throws ValidationException
    {
        if (mServiceEnabled) {
            try {
                ByteArrayInputStream schemaStream = validateSchema(pInputStream);
                ContentTypeParser parser = new ContentTypeParser(schemaStream, -1);
                parser.enableSameNameForFieldAndRelationType(mEnableSameNameForFieldAndRelationType);
                // The flag picks the parse method, and the result of either one must pass the same
                // non-empty check below.
                if (mUseTeaserParser) {
                    parser.parseTeaserTypes();
                } else {
                    parser.parseContentTypes();
                }

                if (parser.getContentTypes().size() == 0) {
                    throw new ValidationException(
                        String.format(
                            "%s could not be parsed correctly",
                            pResourceName));
                }

                // The mark of a ByteArrayInputStream starts at position zero, so reset undoes the
                // parser's reads and the caller gets the document from its first byte.
                schemaStream.reset();
                return schemaStream;
            } catch (Exception anyException) {
                throw new ValidationException(
                    String.format(
                        "%s could not be validated: %s",
                        pResourceName,
                        anyException.getMessage()),
                    anyException);
            }
        } else {
            return pInputStream;
        }
    }

    public boolean isUseTeaserParser()
    {
        return mUseTeaserParser;
    }

    public void setUseTeaserParser(boolean pUseTeaserParser)
    {
        mUseTeaserParser = pUseTeaserParser;
    }

    public void setEnableSameNameForFieldAndRelationType(boolean pEnableSameNameForFieldAndRelationType) {
        this.mEnableSameNameForFieldAndRelationType = pEnableSameNameForFieldAndRelationType;
    }

    public boolean getEnableSameNameForFieldAndRelationType() {
        return this.mEnableSameNameForFieldAndRelationType;
    }
}
