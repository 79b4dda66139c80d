package com.drasatia.storage.binary;

import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for factories that build processors for mime types matched by a regular expression. Fields
 * are set either by injection or by the two-argument constructor.
 */
public abstract class BinaryProcessorFactory
{
    @Inject
    protected String mMimeTypePattern;
    
    @Inject
    protected long mMaxFileSize;
    
    @Inject
    protected StreamReader mStreamReader;
    
    /**
     * Constructor
     */
    public BinaryProcessorFactory()
    {
        super();
    }
    
    /**
     * Constructor
     *
     * @param  pMaxFileSize   The maximum allowed file size
     * @param  pStreamReader  The stream reader to use
     */
    public BinaryProcessorFactory(long pMaxFileSize,
                                  StreamReader pStreamReader)
    {
        super();
        mMaxFileSize = pMaxFileSize;
        mStreamReader = pStreamReader;
    }
    
    /**
     * Get whether or not the processor supports the specified mime type
     *
     * @param  pMimeType  The mime type in question
     *
     * @return Boolean
     */
    public boolean supports(String pMimeType)
    {
        // The whole mime type must match, because String.matches anchors at both ends. For
        // example, "image/.*" accepts "image/png" but not "x-image/png". An unknown (null) mime
        // type matches no pattern.
        return pMimeType != null && pMimeType.matches(mMimeTypePattern);
    }
    
    /**
     * Create a new binary processor
     *
     * @param  pMimeType  The mime type of the stream
     * @param  pStream    The stream to read from
     *
     * @throws IOException if an i/o error occurs
     */
    public abstract BinaryProcessor create(String pMimeType,
                                           InputStream pStream)
                                                               throws IOException;
    
} // end class definition
