/*
 * Keeps an ordered list of processor factories and picks the first whose supports accepts a mime
 * type; create delegates to that factory. If patterns overlap, the earlier factory wins.
 */
package com.drasatia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BinaryConfiguration {
    private List<BinaryProcessorFactory> binarySettings = new ArrayList<BinaryProcessorFactory>();

    /**
     * Returns null when no factory matches; the stream is not read in that case.
     */
    public BinaryProcessor create(final String pMimeType, final long pFileSize, final InputStream pStream) throws IOException {
        BinaryProcessor theBinary = null;

        final BinaryProcessorFactory theBinarySettings = getFactory(pMimeType);
        if (theBinarySettings != null) {
            theBinary = theBinarySettings.create(pMimeType, pFileSize, pStream);
        }

        return theBinary;
    }

    /**
     * Linear scan in list order; the mime type goes unchanged to each factory's supports.
     */
    public BinaryProcessorFactory getFactory(final String pMimeType) {
        BinaryProcessorFactory theBinarySettings = null;

        for (BinaryProcessorFactory theBinaryCreator : binarySettings) {
            if (theBinaryCreator.supports(pMimeType)) {
                theBinarySettings = theBinaryCreator;
                break;
            }
        }

        return theBinarySettings;
    }

    public void addBinarySetting(final BinaryProcessorFactory pProcessorFactory) {
        binarySettings.add(pProcessorFactory);
    }

    public List<BinaryProcessorFactory> getBinarySettings() {
        // Read-only view backed by the live list, so later changes show through it.
        return Collections.unmodifiableList(binarySettings);
    }

    /**
     * Replaces the contents in place; null leaves the list empty.
     */
    public void setBinarySettings(final List<BinaryProcessorFactory> pBinarySettings) {
        binarySettings.clear();
        if (pBinarySettings != null)
            binarySettings.addAll(pBinarySettings);
    }

}
