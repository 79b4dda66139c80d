package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SMS gateway that the SMS notifier calls; it is not the real gateway and sends
 * nothing. It takes <code>GET /sms/send?phone=N&amp;msg=T</code> (ISO-8859-1 URL encoding) on its
 * port of this machine, keeps each message as "N: T", and answers that it queued it; a request
 * without a phone number or a message is refused with 400.
 */
public class SmsGateway {

    private final HttpServer mServer;

    private final List<String> mMessages = new CopyOnWriteArrayList<String>();

    /**
     * Starts the gateway on the port of this machine.
     */
    public SmsGateway(int pPort) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
        mServer.createContext("/sms/send", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String phone = null;
                String message = null;
                String query = pExchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    int equals = pair.indexOf('=');
                    String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1");
                    if (pair.startsWith("phone=")) {
                        phone = value;
                    } else if (pair.startsWith("msg=")) {
                        message = value;
                    }
                }
                boolean valid = phone != null && phone.length() > 0 && message != null;
                if (valid) {
                    mMessages.add(phone + ": " + message);
                }
                byte[] body = (valid ? "OK 1 message queued" : "ERROR phone and msg are required").getBytes("ISO-8859-1");
                pExchange.sendResponseHeaders(valid ? 200 : 400, body.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    /**
     * Answers the messages taken so far, each as "phone: text".
     */
    public List<String> getMessages() {
        return mMessages;
    }

    public void stop() {
        mServer.stop(0);
    }
}
