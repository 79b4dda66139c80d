/*
 * Finds the first ImageIO reader that recognises the stream and records the image's format name,
 * width and height in the metadata map. These replace any earlier values under those keys. When no
 * reader recognises the data, the map is left as it was. The reader and the image input stream are
 * released on every path.
 */
package com.drasatia.storage.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang.Validate;

/**
 * Image width/height metadata extractor implementation
 */
class ImageIOMetadataExtractor extends AbstractMetadataBase implements
        StreamMetadataExtractor
{

    /**
     * Default constructor (public accessible through no-arg constructor without
     * a known provider
     */
    public ImageIOMetadataExtractor()
    {
        /* don't give away the reference to the provider */
        this((ImageIOMetadataExtractorSpi) null);
    }

    /**
     * @see com.drasatia.storage.metadata.AbstractMetadataBase#AbstractMetadataBase(com.drasatia.storage.metadata.spi.MetadataSpi)
     */
    ImageIOMetadataExtractor(ImageIOMetadataExtractorSpi pProvider)
    {
        super(pProvider);
    }
    
    /**
     * @see com.drasatia.storage.metadata.StreamMetadataExtractor#extract(java.io.InputStream, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public void extract(InputStream pStream,
                        Map<String, List<Object>> pMetadata) throws IOException
    {
        // Fails at once with an IllegalArgumentException on a null stream.
        Validate.notNull(pStream, "Input stream may not be null");
        ImageInputStream imageStream = ImageIO.createImageInputStream(pStream);
        try
        {
        Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(imageStream);
        
        // Only the first matching reader is used; any others are ignored.
        if (imageReaders.hasNext())
        {
            ImageReader imageReader = imageReaders.next();
            try
            {
            imageReader.setInput(imageStream);
            // Only the image at the lowest index the reader allows is measured, so a file holding
            // several images records the size of that one image.
            int index = imageReader.getMinIndex();
            // replace is used rather than add, so running this after another extractor leaves a
            // single value for each of these keys.
            replace(pMetadata, FORMAT, imageReader.getFormatName());
            replace(pMetadata, WIDTH, imageReader.getWidth(index));
            replace(pMetadata, HEIGHT, imageReader.getHeight(index));
            }
            finally
            {
                imageReader.dispose();
            }
        }
        }
        finally
        {
            if (imageStream != null)
            {
                imageStream.close();
            }
        }
    }

} // end class definition
