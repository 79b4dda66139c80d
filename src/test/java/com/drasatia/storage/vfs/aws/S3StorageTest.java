/*
 * Starts an S3Proxy over a jclouds in-memory blob store and points the S3Storage component at it
 * through system properties. A stored binary must land in the bucket under its URI path and read
 * back with its length header. After delete it must be gone from both the storage and the bucket.
 */
package com.drasatia.storage.vfs.aws;

import static com.drasatia.storage.StorageTestSupport.headers;
import static com.drasatia.storage.StorageTestSupport.named;
import static com.drasatia.storage.StorageTestSupport.read;
import static com.drasatia.storage.StorageTestSupport.stream;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import com.drasatia.storage.Storage;

import neo.nursery.TestEngine;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Test;

/**
 * The program's S3 storage against an S3 server on this machine (an in-memory S3Proxy).
 */
public class S3StorageTest {

    private static final String BUCKET = "drasatia-test";

    @Test
    public void aBinaryIsStoredReadAndDeletedInABucket() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
            .build(BlobStoreContext.class);
        BlobStore blobStore = context.getBlobStore();
        // The bucket must exist before the storage writes into it.
        blobStore.createContainerInLocation(null, BUCKET);
        // Port 0 picks a free port; the access/secret pair here is the one handed to the storage
        // below.
        S3Proxy s3 = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
        s3.start();
        try {
            // getPort is read only once the proxy reports STARTED.
            while (!"STARTED".equals(s3.getState())) {
                Thread.sleep(10);
            }
            System.setProperty("drasatia.s3.endpoint", "http://127.0.0.1:" + s3.getPort());
            System.setProperty("drasatia.s3.bucket", BUCKET);
            System.setProperty("drasatia.s3.accessKey", "access");
            System.setProperty("drasatia.s3.secretKey", "secret");
            // All four properties are set before this lookup.
            Storage storage = TestEngine.lookup("/com/drasatia/storage/S3Storage");

            URI uri = storage.create(stream("kept in a bucket"), named("report.txt"));
            assertTrue(blobStore.blobExists(BUCKET, uri.getPath()));
            assertEquals("kept in a bucket", read(storage, uri));
            // "kept in a bucket" is 16 bytes.
            assertEquals(singletonList(16L), headers(storage, uri).get(Storage.CONTENT_LENGTH));

            storage.delete(uri, null);
            assertFalse(storage.exists(uri));
            assertFalse(blobStore.blobExists(BUCKET, uri.getPath()));
        } finally {
            // The properties are cleared so that nothing later finds the stopped proxy's address.
            for (String setting : new String[] {"endpoint", "bucket", "accessKey", "secretKey"}) {
                System.clearProperty("drasatia.s3." + setting);
            }
            s3.stop();
            context.close();
        }
    }
}
