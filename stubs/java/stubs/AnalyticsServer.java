package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the analytics server, reached through the HTTP proxy setting of the analytics
 * reporters; it is not the real service. It takes every request on its port of this machine,
 * keeps its request line (the tracked page or event is in the query), and answers with the
 * one-pixel GIF that the tracker expects.
 */
public class AnalyticsServer {

    private final ServerSocket mSocket;

    private final BlockingQueue<String> mRequests = new LinkedBlockingQueue<String>();

    /**
     * Starts the server on the port of this machine.
     */
    public AnalyticsServer(int pPort) throws IOException {
        mSocket = new ServerSocket(pPort, 50, InetAddress.getByName("localhost"));
        Thread thread = new Thread("analytics-server") {
            @Override
            public void run() {
                try {
                    while (true) {
                        answer(mSocket.accept());
                    }
                } catch (IOException stopped) {
                    // the server socket is closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(Socket pSocket) throws IOException {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), "US-ASCII"));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // the headers carry nothing that is tracked
            }
            OutputStream out = pSocket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: 6\r\n"
                + "Connection: close\r\n\r\nGIF89a").getBytes("US-ASCII"));
            out.flush();
            mRequests.add(requestLine);
        } finally {
            pSocket.close();
        }
    }

    /**
     * Answers the request line of the next request, waiting up to the given seconds, or null.
     */
    public String nextRequest(int pSeconds) throws InterruptedException {
        return mRequests.poll(pSeconds, TimeUnit.SECONDS);
    }

    /**
     * Forgets the requests that came so far.
     */
    public void clear() {
        mRequests.clear();
    }

    public void stop() throws IOException {
        mSocket.close();
    }
}
