package neo.util.stream;

import java.io.InputStream;

/**
 * Checks the content of a named resource before it is stored.
 */
public interface StreamValidator
{
    /**
     * Validates the stream of a resource.
     *
     * @param pResourceName the name of the resource, without its namespace, e.g.
     *        "/drasatia/content-type"
     * @param pInputStream the content of the resource
     * @return the stream to store in place of the given one; it holds the whole content, also
     *         when the given stream was read to check it
     * @throws ValidationException if the content is not valid for the resource; the message
     *         names the fault
     */
    InputStream validate(String pResourceName, InputStream pInputStream)
        throws ValidationException;
}
