/*
 * Opens a local file named by a file URI; both timeout arguments are ignored.
 */
package com.drasatia.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class FileStreamFactory implements StreamFactory {
    public InputStream createStream(final URI pURI, final int pConnectionTimeout, final int pReadTimeout) throws IOException {
        // new File(URI) throws IllegalArgumentException for a non-file or non-absolute URI.
        return new FileInputStream(new File(pURI));
    }
}
