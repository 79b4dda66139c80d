/*
 * Exercises the default Storage component end to end. create returns a relative URI, and the data
 * and derived headers are read back. update replaces the data while keeping the earlier headers,
 * and delete removes both the binary and its BinaryInfo row. A third test pushes images through
 * the upload processors: an oversized PNG is stored subsampled and a truncated JPEG is refused.
 */
package com.drasatia.storage;

import static com.drasatia.storage.StorageTestSupport.headers;
import static com.drasatia.storage.StorageTestSupport.named;
import static com.drasatia.storage.StorageTestSupport.read;
import static com.drasatia.storage.StorageTestSupport.stream;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import neo.nursery.TestEngine;
import neo.xredsys.dao.BinaryDAO;

import org.junit.Test;

/**
 * Binaries in the program's file storage: stored with their metadata in BinaryInfo, read,
 * updated and deleted; and the binary processors that run on the way in.
 */
public class VFSStorageTest {

    @Test
    public void aBinaryIsStoredReadUpdatedAndDeleted() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");
        BinaryDAO binaryDAO = TestEngine.lookup("/neo/io/dao/BinaryDAO");

        URI uri = storage.create(stream("first text"), named("notes.txt"));
        assertFalse(uri.isAbsolute());
        // The path is four all-digit directories, then the file name, with an optional underscore
        // and number before the extension.
        assertTrue(uri.toString(), uri.getPath().matches("\\d+/\\d+/\\d+/\\d+/notes(_\\d+)?\\.txt"));
        assertEquals("first text", read(storage, uri));
        Map<String, Object> headers = headers(storage, uri);
        assertEquals(singletonList("notes.txt"), headers.get(Storage.FILE_NAME));
        assertEquals(singletonList("text/plain"), headers.get(Storage.MIME_TYPE));
        // "first text" is 10 bytes in UTF-8.
        assertEquals(singletonList(10L), headers.get(Storage.CONTENT_LENGTH));
        // The BinaryInfo row's metadata text carries the file name.
        assertTrue(binaryDAO.getBinaryByURI(uri.toString()).getMetadata().contains("notes.txt"));

        // Only a mime type header is passed, so the file name checked below must come from the
        // earlier headers.
        storage.update(uri, stream("second"), Collections.singletonList(new Storage.Header(Storage.MIME_TYPE, "text/plain")));
        assertEquals("second", read(storage, uri));
        headers = headers(storage, uri);
        assertEquals("the old headers are kept", singletonList("notes.txt"), headers.get(Storage.FILE_NAME));
        // The length follows the new data: "second" is 6 bytes.
        assertEquals(singletonList(6L), headers.get(Storage.CONTENT_LENGTH));

        storage.delete(uri, null);
        assertFalse(storage.exists(uri));
        assertNull(binaryDAO.getBinaryByURI(uri.toString()));
        // Reading a deleted binary must throw IOException.
        try {
            storage.get(uri, null);
            fail("a deleted binary is found");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aBinaryWithoutHeadersIsStoredUnderAGeneratedName() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");

        URI uri = storage.create(stream("no name"), Collections.<Storage.Header>emptyList());
        // With no file name header, the generated name ends in .bin.
        assertTrue(uri.toString(), uri.getPath().endsWith(".bin"));
        assertEquals("no name", read(storage, uri));
    }

    @Test
    public void largeImagesAreSubsampledAndBrokenImagesRefused() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");

        // the test layer limits images to 10000 pixels: 200x100 is read at every second pixel
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 200 × 100 = 20,000 pixels, twice the limit; reading every second pixel in each direction
        // gives 100 × 50 = 5,000.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        URI uri = storage.create(new ByteArrayInputStream(png.toByteArray()), named("wide.png"));
        BufferedImage stored = ImageIO.read(storage.get(uri, null).getData());
        assertEquals(100, stored.getWidth());
        assertEquals(50, stored.getHeight());
        // The width header holds the stored width, 100, as an Integer, where the content length is
        // a Long.
        assertEquals(singletonList(100), headers(storage, uri).get("width"));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        try {
            // Only the first 40 bytes of the JPEG are passed, so the upload is a cut-off image.
            storage.create(new ByteArrayInputStream(jpeg.toByteArray(), 0, 40), named("broken.jpg"));
            fail("a broken image is stored");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unsupported image file"));
        }
    }
}
