package neo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for byte streams. I/O errors are thrown as {@link NestedException}.
 */
public final class StreamUtil
{
    private StreamUtil()
    {
        // not for instantiation
    }

    /**
     * Makes a stream that reads the given bytes.
     *
     * @param pData the bytes, may be null
     * @return a stream over the bytes, or null when there are none
     */
    public static InputStream makeByteInputStream(byte[] pData)
    {
        return pData == null ? null : new ByteArrayInputStream(pData);
    }

    /**
     * Makes a stream that collects what is written to it in memory.
     *
     * @return an empty byte output stream
     */
    public static ByteArrayOutputStream makeByteOutputStream()
    {
        return new ByteArrayOutputStream();
    }

    /**
     * Reads a stream to its end and closes it.
     *
     * @param pInput the stream to read
     * @return all bytes of the stream
     * @throws NestedException if reading fails
     */
    public static byte[] readBinary(InputStream pInput)
    {
        try (InputStream input = pInput)
        {
            return IOUtils.toByteArray(input);
        }
        catch (IOException e)
        {
            throw new NestedException("Could not read the stream: " + e.getMessage(), e);
        }
    }

    /**
     * Copies a stream to its end into another stream. Neither stream is closed.
     *
     * @param pInput the stream to read
     * @param pOutput the stream to write to
     * @throws NestedException if reading or writing fails
     */
    public static void writeBinary(InputStream pInput, OutputStream pOutput)
    {
        try
        {
            IOUtils.copy(pInput, pOutput);
            pOutput.flush();
        }
        catch (IOException e)
        {
            throw new NestedException("Could not copy the stream: " + e.getMessage(), e);
        }
    }
}
