package com.drasatia.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements processing of a binary. The raw data and the mime-type of the
 * binary is stored as a member variable, so it can be retrieved later on.
 *
 */

public abstract class BinaryProcessor {
    protected final byte[] mData;
    protected final String mMimeType;

    /**
     * Creates a processor for a binary of the specified mime-type. The raw data
     * of the binary is streamed to a byte array, to avoid I/O operations on the
     * file system.
     *
     * @param pMimeType the mimetype requested by the client, <code>null</code>
     *            if not specified.
     * @param pMaxFileSize the max file size of a stored file.
     * @param pFileSize the file size of the stored file, <code>-1</code> if
     *            unspecified.
     * @param pStream the raw data of the binary.
     * @throws IOException if the binary is too large or can't be read.
     */

    public BinaryProcessor(final String pMimeType, final long pMaxFileSize, final long pFileSize,
                           final InputStream pStream) throws IOException {
        // A declared size over the limit is rejected before any byte is read. -1 skips this check.
        if (pFileSize != -1 && pFileSize > pMaxFileSize) {
            throw new IOException("Unable to process binary: filesize too large");
        }

        final ByteArrayOutputStream theOutStream = new ByteArrayOutputStream();
        int theByte = -1;
        int theCounter = 0;
        // Counting while reading also limits streams whose size was unknown or declared wrongly.
        // With a limit of 1000, 1000 bytes pass and the 1001st throws. The stream is not closed
        // here.
        while ((theByte = pStream.read()) != -1) {
            theCounter++;
            if (theCounter > pMaxFileSize) {
                throw new IOException("Unable to process binary: filesize too large");
            }
            theOutStream.write(theByte);
        }

        mMimeType = pMimeType;
        // The whole binary is held in memory for the processor's lifetime.
        mData = theOutStream.toByteArray();
    }

    /**
     * Implementation should return the raw data of the binary once processing
     * has been applied.
     *
     * @return the raw data of the binary.
     * @throws IOException if unable to read any data.
     */

    public abstract InputStream render() throws IOException;

    /**
     * @return the raw data of the stored binary.
     */

    public byte[] getData() {
        return mData;
    }
}
