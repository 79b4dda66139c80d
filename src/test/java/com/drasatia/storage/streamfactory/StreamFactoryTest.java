/*
 * Imports binaries by URI rather than by stream. An in-process HTTP server counts full answers and
 * 304 answers. The counts show that a second import of an unchanged page is a conditional request
 * that yields the first binary's URI, and that a 404 fails the import. A second test imports a
 * file: URI and a jar: entry of a zip built in a temporary folder.
 */
package com.drasatia.storage.streamfactory;

import static com.drasatia.storage.StorageTestSupport.named;
import static com.drasatia.storage.StorageTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.drasatia.storage.Storage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import neo.nursery.TestEngine;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Binaries imported from an external URI through the stream factory of its scheme.
 */
public class StreamFactoryTest {

    /**
     * A new folder is made for each test and removed afterwards by the rule.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void anUnchangedPageIsFetchedOnceAndReused() throws Exception {
        final AtomicInteger fetched = new AtomicInteger();
        final AtomicInteger notModified = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress; backlog 0 leaves
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.txt", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                // answers as a web server does for the entity tag "v1"
                if ("\"v1\"".equals(pExchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    notModified.incrementAndGet();
                    // -1 sends the 304 with no body.
                    pExchange.sendResponseHeaders(304, -1);
                } else {
                    fetched.incrementAndGet();
                    byte[] body = "page text".getBytes("UTF-8");
                    pExchange.getResponseHeaders().add("ETag", "\"v1\"");
                    pExchange.getResponseHeaders().add("Content-Type", "text/plain");
                    pExchange.sendResponseHeaders(200, body.length);
                    pExchange.getResponseBody().write(body);
                }
                // Closing the exchange ends the response in both branches.
                pExchange.close();
            }
        });
        server.start();
        try {
            Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");
            URI page = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/page.txt");

            URI first = storage.create(page, named("page.txt"));
            assertEquals("page text", read(storage, first));
            // The second create sends the ETag from the first answer and gets 304. It must then
            // return the same URI instead of storing a copy.
            assertEquals(first, storage.create(page, named("page.txt")));
            assertEquals(1, fetched.get());
            // One fetch and one 304, so the second create did ask the server.
            assertEquals(1, notModified.get());

            try {
                // No context serves /missing, so the server answers 404.
                storage.create(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/missing"),
                    named("missing.txt"));
                fail("a missing page is stored");
            } catch (IOException expected) {
            }
        } finally {
            // Stops at once, with no wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void filesAndUnmappedSchemesAreImported() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");

        File file = mFolder.newFile("local.txt");
        FileUtils.writeStringToFile(file, "local text", "UTF-8");
        assertEquals("local text", read(storage, storage.create(file.toURI(), named("local.txt"))));

        // jar: has no factory of its own and is read through a URL connection
        File zip = mFolder.newFile("archive.zip");
        OutputStream out = new FileOutputStream(zip);
        ZipOutputStream zipped = new ZipOutputStream(out);
        zipped.putNextEntry(new ZipEntry("inside.txt"));
        zipped.write("zipped text".getBytes("UTF-8"));
        // Closing finishes the zip's central directory and closes the file stream.
        zipped.close();
        // The form jar:<zip URI>!/<entry> names one entry inside the archive.
        URI entry = URI.create("jar:" + zip.toURI() + "!/inside.txt");
        assertEquals("zipped text", read(storage, storage.create(entry, named("inside.txt"))));
    }
}
