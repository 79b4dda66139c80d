/*
 * Reads the IPTC directory from a JPEG stream with the metadata-extractor library and copies into
 * the metadata map, keyed by tag name, only the tags whose type is on a fixed allow list. The base
 * class's extract calls getDirectory with a stream whose close does nothing, then calls
 * addMetadata. It wraps library errors in an IOException.
 */
package com.drasatia.storage.metadata;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.iptc.IptcReader;
import com.drasatia.storage.metadata.spi.MetadataSpi;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IPTC metadata extractor implementation
 */
class IPTCMetadataExtractor extends AbstractJpegMetadataExtractor
{

    /**
     * Public no-argument constructor; the null provider makes toString report that there is no
     * provider.
     */
    public IPTCMetadataExtractor()
    {
        // The cast selects the MetadataSpi constructor.
        this((MetadataSpi) null);
    }

    /**
     * @see com.drasatia.storage.metadata.AbstractMetadataBase#AbstractMetadataBase(com.drasatia.storage.metadata.spi.MetadataSpi)
     */
    IPTCMetadataExtractor(MetadataSpi pProvider)
    {
        super(pProvider);
    }

    /**
     * @see com.drasatia.storage.metadata.AbstractJpegMetadataExtractor#addMetadata(com.drew.metadata.Directory, java.util.Map)
     */
    protected void addMetadata(Directory pDirectory,
                               Map<String, List<Object>> pMetadata)
    {
        // A directory without tags adds nothing to the map.
        if (pDirectory.getTagCount() > 0)
        {
            Iterator<Tag> iterator = pDirectory.getTagIterator();
            while (iterator.hasNext())
            {
                Tag tag = iterator.next();
                // The EXIF extractor drops a few tag types and keeps the rest, but this one keeps
                // only the listed types, so any tag type missing from the switch is dropped even
                // if the library reads it.
                if (isKnownTag(tag))
                {
                    // add appends, so repeated tags with the same name all land in one list under
                    // that name.
                    add(pMetadata,
                        tag.getTagName(),
                        pDirectory.getString(tag.getTagType()));
                }
            }
        }
    }
    
    /**
     * Get whether or not the specified tag in within the lis of known tags
     *
     * @param  pTag  The tag in question
     *
     * @return Boolean
     */
    private boolean isKnownTag(Tag pTag)
    {
        // To copy a further tag type into the map, add its number as another case here; each case
        // falls through to return true.
        switch (pTag.getTagType())
        {
            case 512:
            case 515:
            case 516:
            case 517:
            case 519:
            case 520:
            case 522:
            case 524:
            case 527:
            case 532:
            case 534:
            case 537:
            case 538:
            case 539:
            case 542:
            case 547:
            case 549:
            case 550:
            case 552:
            case 554:
            case 557:
            case 559:
            case 562:
            case 567:
            case 572:
            case 577:
            case 582:
            case 587:
            case 592:
            case 597:
            case 602:
            case 604:
            case 607:
            case 612:
            case 613:
            case 615:
            case 617:
            case 622:
            case 627:
            case 628:
            case 630:
            case 632:
            case 634:
            case 642:
            case 643:
            case 647:
                return true;
            
            // Any other tag type is left out of the map.
            default:
                return false;
            
        }
    }

    /**
     * @see com.drasatia.storage.metadata.AbstractJpegMetadataExtractor#getDirectory(java.io.InputStream)
     */
    protected Directory getDirectory(InputStream pStream) throws JpegProcessingException
    {
        // The library reader parses the stream, and the IPTC directory is taken from the result by
        // its class.
        Metadata metadata = new IptcReader(pStream).extract();
        return metadata.getDirectory(IptcDirectory.class);
    }

} // end class definition
