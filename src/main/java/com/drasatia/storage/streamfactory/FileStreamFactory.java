/*
 * Opens a local file named by a file URI as the content stream; the caller's headers are ignored
 * and an empty header list is returned.
 */
package com.drasatia.storage.streamfactory;

import com.drasatia.common.util.Pair;
import com.drasatia.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class FileStreamFactory extends StreamFactoryService {

    @Override
    public Pair<InputStream, List<Storage.Header>> createStream(URI pURI,
                                                                List<Storage.Header> pHeaders) throws IOException {
        // new File(URI) needs an absolute file: URI and throws IllegalArgumentException otherwise;
        // a missing file surfaces as FileNotFoundException.
        return Pair.of(new FileInputStream(new File(pURI)),
                       Collections.<Storage.Header>emptyList());
    }
}
