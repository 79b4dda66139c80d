/*
 * Reads the EXIF directory from a JPEG stream with the metadata-extractor library. It adds the
 * name and string value of each tag to the metadata map, except for a fixed set of tag types. The
 * base class supplies the stream wrapper that stops the library from closing the stream, and it
 * turns library errors into IOExceptions.
 */
package com.drasatia.storage.metadata;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * EXIF metadata extractor implementation
 */
class EXIFMetadataExtractor extends AbstractJpegMetadataExtractor
{

    /**
     * Default constructor (no provider)
     */
    public EXIFMetadataExtractor()
    {
        // The cast selects the package-private constructor; null leaves the extractor without a
        // provider, so toString reports it as not provider-based.
        this((EXIFMetadataExtractorSpi) null);
    }

    /**
     * @see com.drasatia.storage.metadata.AbstractMetadataBase#AbstractMetadataBase(com.drasatia.storage.metadata.spi.MetadataSpi)
     */
    EXIFMetadataExtractor(EXIFMetadataExtractorSpi pProvider)
    {
        super(pProvider);
    }
    
    /**
     * @see com.drasatia.storage.metadata.AbstractJpegMetadataExtractor#addMetadata(com.drew.metadata.Directory, java.util.Map)
     */
    protected void addMetadata(Directory pDirectory,
                               Map<String, List<Object>> pMetadata)
    {
        // Tags are appended through add, so a tag name seen twice keeps both values in its list.
        if (pDirectory.getTagCount() > 0)
        {
            Iterator<Tag> iterator = pDirectory.getTagIterator();
            while (iterator.hasNext())
            {
                Tag tag = iterator.next();
                switch (tag.getTagType())
                {
                    // These tag types are never copied into the map; every other type is.
                    case 256:
                    case 257:
                    case 513:
                    case 514:
                    case 61441:
                         // skip these tags
                        break;
                    default:
                        add(pMetadata,
                            tag.getTagName(),
                            pDirectory.getString(tag.getTagType()));
                }
            }
        }
    }

    /**
     * @see com.drasatia.storage.metadata.AbstractJpegMetadataExtractor#getDirectory(java.io.InputStream)
     */
    protected Directory getDirectory(InputStream pStream) throws JpegProcessingException
    {
        // The library parses the stream, and the EXIF directory is taken from the result by its
        // class.
        Metadata metadata = new ExifReader(pStream).extract();
        return metadata.getDirectory(ExifDirectory.class);
    }

} // end class definition
