/*
 * Renders an image binary, subsampling it when its pixel count is above mMaxImageSize. The bytes
 * were already buffered by the BinaryProcessor constructor; render reads them with the reader that
 * BinaryUtil.getImageReader picks for the mime type. Scaled images are re-encoded in the reader's
 * format; otherwise the original bytes come back unchanged.
 */
package com.drasatia.storage;

import com.drasatia.common.util.BinaryUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageProcessor extends BinaryProcessor {
    private final long mMaxImageSize;

    public ImageProcessor(final String pMimeType, final long pMaxFileSize, final long pMaxImageSize, final long pFileSize,
                          final InputStream pStream) throws IOException {
        super(pMimeType, pMaxFileSize, pFileSize, pStream);

        // Pixel limit (width times height), separate from the byte limit that the superclass
        // checks.
        mMaxImageSize = pMaxImageSize;
    }

    public InputStream render() throws IOException {
        byte[] theImageData = getData();

        final ImageInputStream theImageInputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(theImageData));
        ImageReader theImageReader = null;
        try {
            theImageReader = BinaryUtil.getImageReader(theImageInputStream, mMimeType);
            theImageReader.setInput(theImageInputStream);

            final int theWidth = theImageReader.getWidth(0);
            final int theHeight = theImageReader.getHeight(0);

            // The long cast keeps width times height from overflowing int.
            if ((long) theWidth * theHeight > mMaxImageSize) {
                int theScale = 2;
                // Finds the smallest step of 2 or more where (w/n)*(h/n) fits, using integer
                // division. Example: 4000x3000 with a limit of 3,000,000 stops at n=2, since
                // 2000*1500 is not above the limit.
                for (; (long) (theWidth / theScale) * (theHeight / theScale) > mMaxImageSize; theScale++) {}

                final ImageReadParam theImageReadParams = new ImageReadParam();
                theImageReadParams.setSourceSubsampling(theScale, theScale, 0, 0);

                final ByteArrayOutputStream theByteStream = new ByteArrayOutputStream();
                ImageIO.write(theImageReader.readAsRenderedImage(0, theImageReadParams), theImageReader.getFormatName(), theByteStream);
                theImageData = theByteStream.toByteArray();
            }
        } finally {
            if (theImageReader != null) {
                theImageReader.dispose();
            }
            if (theImageInputStream != null) {
                theImageInputStream.close();
            }
        }

        return new ByteArrayInputStream(theImageData);
    }
}
