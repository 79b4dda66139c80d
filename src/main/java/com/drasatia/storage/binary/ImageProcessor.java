/*
 * Validates the upload through the reader, then on render decodes the first image and, if its
 * pixel count exceeds the limit, reads it subsampled by the smallest whole factor that brings it
 * under the limit. The result is written in the reader's format to a temporary file, and the
 * returned stream deletes that file on close.
 */
package com.drasatia.storage.binary;

import com.drasatia.common.util.BinaryUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Binary processor that subsamples images exceeding the maximum image size
 */
class ImageProcessor extends BinaryProcessor
{

    /**
     * Largest allowed pixel count, width times height; 0 turns subsampling off.
     */
    private final long mMaxImageSize;

    /**
     * @see com.drasatia.storage.binary.BinaryProcessor#BinaryProcessor(java.lang.String, java.io.InputStream, long, StreamReader)
     */
    public ImageProcessor(String pMimeType,
                          InputStream pStream,
                          long pMaxFileSize,
                          StreamReader pReader,
                          long pMaxImageSize) throws IOException
    {
        super(pMimeType, pStream, pMaxFileSize, pReader);
        mMaxImageSize = pMaxImageSize;
    }
    
    /**
     * @see com.drasatia.storage.binary.BinaryProcessor#render()
     */
    @Override
    public InputStream render() throws IOException
    {
        ImageInputStream imageStream = ImageIO.createImageInputStream(mStream);
        ImageReader reader = null;
        try
        {
            reader = BinaryUtil.getImageReader(imageStream, mMimeType);
            reader.setInput(imageStream);
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            ImageReadParam param = null;
            
            // The product is taken as long so that large dimensions cannot overflow int before the
            // comparison.
            if (mMaxImageSize != 0 && ((long)width*height) > mMaxImageSize)
            {
                int subsampleFactor = 2;
                // Example: with a limit of 1,000,000 and a 4000 by 3000 image (12,000,000 pixels),
                // factor 2 gives 2000 by 1500 = 3,000,000, factor 3 gives 1333 by 1000 =
                // 1,333,000, and factor 4 gives 1000 by 750 = 750,000, so 4 is chosen.
                while (((long)(width/subsampleFactor)*(height/subsampleFactor)) > mMaxImageSize)
                {
                    subsampleFactor++;
                }
                param = new ImageReadParam();
                param.setSourceSubsampling(subsampleFactor, subsampleFactor, 0, 0);
            }
            // A null param reads the image at full size.
            BufferedImage image = reader.read(0, param);
            final File tmpFile = File.createTempFile("processed_", null);
            ImageIO.write(image, reader.getFormatName(), tmpFile);
            // The caller owns the returned stream and must close it to remove the temporary file.
            return new FileInputStream(tmpFile)
            {
                @Override
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        tmpFile.delete();
                    }
                }
            };
        }
        finally
        {
            if (reader != null)
            {
                reader.dispose();
            }
            // The image input stream can be closed here because the result no longer depends on
            // it; the decoded image is already in the temporary file.
            if (imageStream != null)
            {
                imageStream.close();
            }
        }
    }
    
} // end class definition
