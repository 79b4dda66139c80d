package com.drasatia.service.webcache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A Squid (Debian's package) on this machine at the port, in front of the site at the origin port
 * as its accelerator and taking PURGE from this machine, as a web cache serves a publication
 * whose URL is at that port.
 */
class SquidCache {

    private final File mFolder;

    private final Process mProcess;

    SquidCache(int pPort, int pOriginPort) throws Exception {
        mFolder = Files.createTempDirectory("squid").toFile();
        // squid writes as its own user
        mFolder.setWritable(true, false);
        mFolder.setExecutable(true, false);
        File configuration = new File(mFolder, "squid.conf");
        FileWriter writer = new FileWriter(configuration);
        writer.write("http_port 127.0.0.1:" + pPort + " accel vhost\n"
            + "cache_peer 127.0.0.1 parent " + pOriginPort + " 0 no-query originserver name=site\n"
            + "acl PURGE method PURGE\nhttp_access allow PURGE localhost\nhttp_access allow localhost\n"
            + "http_access deny all\ncache_mem 8 MB\ncache_dir null " + mFolder + "\n"
            + "pid_filename " + mFolder + "/squid.pid\ncache_log " + mFolder + "/cache.log\naccess_log none\n"
            + "coredump_dir " + mFolder + "\nshutdown_lifetime 0 seconds\n");
        writer.close();
        mProcess = new ProcessBuilder("squid", "-N", "-f", configuration.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(mFolder, "squid.out")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket("127.0.0.1", pPort).close();
                return;
            } catch (IOException notYet) {
                if (!mProcess.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("squid did not start: "
                        + FileUtils.readFileToString(new File(mFolder, "squid.out"), "UTF-8"));
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Gets the page of the site's URL through the cache, and answers whether the cache had it.
     */
    boolean hit(String pUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
        IOUtils.toByteArray(connection.getInputStream());
        String cache = connection.getHeaderField("X-Cache");
        connection.disconnect();
        return cache != null && cache.startsWith("HIT");
    }

    void stop() throws Exception {
        mProcess.destroy();
        mProcess.waitFor();
        FileUtils.deleteQuietly(mFolder);
    }
}
