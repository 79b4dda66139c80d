/*
 * Checks that a stream parses as a JSONMap and returns a new stream of the map's string form, so
 * the caller receives the JSON as written out again, not the original bytes.
 */
package neo.util.stream;

import com.drasatia.common.util.JSONMap;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * This validator turns the content into JSONMap, and back.
 */
public class JSONStreamValidator
    extends AbstractStreamValidator
{
    public InputStream doValidate(String pResourceName,
                                  InputStream pInputStream)
        throws ValidationException
    {
        try {
            JSONMap node = new JSONMap(IOUtils.toString(pInputStream));
            return IOUtils.toInputStream(node.toString());
        } catch (IOException ioException) {
            // A read failure is logged and gives null rather than a ValidationException.
            mLogger.warn(ioException.getMessage(), ioException);
            return null;
        } finally {
            IOUtils.closeQuietly(pInputStream);
        }
    }
}
