package com.drasatia.storage.metadata;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drasatia.common.io.ChainableIOException;
import com.drasatia.storage.metadata.spi.MetadataSpi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Abstract metadata extractor, which is used as a base class for extractors
 * that read metadata from JPEG
 */
public abstract class AbstractJpegMetadataExtractor extends
        AbstractMetadataBase implements StreamMetadataExtractor
{

    /**
     * @see com.drasatia.storage.metadata.AbstractMetadataBase#AbstractMetadataBase(MetadataSpi)
     */
    public AbstractJpegMetadataExtractor(MetadataSpi pProvider)
    {
        super(pProvider);
    }

    /**
     * Get the metadata directory corresponding to extractor type for the
     * specified stream
     *
     * @param  pStream  The input stream to process
     *
     * @return The directory found in the stream, or null if none is found
     *
     * @throws JpegProcessingException if an error occurs
     */
    protected abstract Directory getDirectory(InputStream pStream)
                                                       throws JpegProcessingException;

    /**
     * Add metadata from the specified directory object to the specified map
     *
     * @param  pDirectory  The directory to process
     * @param  pMetadata   The metadata map to add the read metadata to
     */
    protected abstract void addMetadata(Directory pDirectory,
                                          Map<String,List<Object>> pMetadata);

    /**
     * @see com.drasatia.storage.metadata.StreamMetadataExtractor#extract(java.io.InputStream, java.util.Map)
     */
    public void extract(final InputStream pStream,
                        Map<String, List<Object>> pMetadata) throws IOException
    {
        // Subclasses find their directory and copy its tags. This method shields the caller's
        // stream and converts library errors.
        try
        {
            // The wrapper ignores close(), so the library cannot close pStream. The caller keeps
            // ownership of the stream and decides when to close it.
            Directory directory = getDirectory(new FilterInputStream(pStream)
            {
                @Override
                public void close() throws IOException
                {
                    // don't allow the close method access to the stream
                }
            });
            addMetadata(directory, pMetadata);
        }
        catch (JpegProcessingException e)
        {
            // JpegProcessingException is wrapped so callers only have to handle IOException.
            throw new ChainableIOException(e);
        }
    }

} // end class definition
