package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Stand-in for the invalidation port of Oracle Web Cache, a commercial web cache; it caches
 * nothing. It takes <code>POST /x-oracle-cache-invalidate</code> on its port of this machine from
 * its administrator (HTTP basic authentication), reads the URIs of the INVALIDATION document's
 * BASICSELECTOR elements and the prefixes of its ADVANCEDSELECTOR elements, keeps them as
 * invalidated and answers 200. Other credentials get 401 with a Basic challenge, and their
 * documents are kept as refused; a document that is not an INVALIDATION gets 400.
 */
public class OracleWebCache {

    private final HttpServer mServer;

    private final List<String> mInvalidated = new CopyOnWriteArrayList<String>();

    private final List<String> mRefused = new CopyOnWriteArrayList<String>();

    /**
     * Starts the invalidation port on the port of this machine, for the administrator.
     */
    public OracleWebCache(int pPort, String pUser, String pPassword) throws IOException {
        final String credentials = "Basic " + Base64.encodeBase64String((pUser + ":" + pPassword).getBytes("UTF-8"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        mServer.createContext("/x-oracle-cache-invalidate", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String body = IOUtils.toString(pExchange.getRequestBody(), "UTF-8");
                if (!"POST".equals(pExchange.getRequestMethod())) {
                    pExchange.sendResponseHeaders(405, -1);
                } else if (!credentials.equals(pExchange.getRequestHeaders().getFirst("Authorization"))) {
                    if (pExchange.getRequestHeaders().containsKey("Authorization")) {
                        mRefused.add(body);
                    }
                    pExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"invalidation\"");
                    pExchange.sendResponseHeaders(401, -1);
                } else {
                    List<String> uris = uris(body);
                    if (uris == null) {
                        pExchange.sendResponseHeaders(400, -1);
                    } else {
                        mInvalidated.addAll(uris);
                        byte[] result = ("<?xml version=\"1.0\"?><INVALIDATIONRESULT VERSION=\"WCS-1.1\" COUNT=\""
                            + uris.size() + "\"/>").getBytes("UTF-8");
                        pExchange.sendResponseHeaders(200, result.length);
                        OutputStream out = pExchange.getResponseBody();
                        out.write(result);
                        out.close();
                    }
                }
                pExchange.close();
            }
        });
        mServer.start();
    }

    /**
     * Answers the URIs and URI prefixes of the document, or null if it is not an INVALIDATION.
     */
    private static List<String> uris(String pDocument) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String pPublicId, String pSystemId) {
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
            Document document = builder.parse(new InputSource(new StringReader(pDocument)));
            if (!"INVALIDATION".equals(document.getDocumentElement().getTagName())) {
                return null;
            }
            List<String> uris = new ArrayList<String>();
            NodeList basic = document.getElementsByTagName("BASICSELECTOR");
            for (int i = 0; i < basic.getLength(); i++) {
                uris.add(((Element) basic.item(i)).getAttribute("URI"));
            }
            NodeList advanced = document.getElementsByTagName("ADVANCEDSELECTOR");
            for (int i = 0; i < advanced.getLength(); i++) {
                uris.add(((Element) advanced.item(i)).getAttribute("URIPREFIX"));
            }
            return uris;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Answers the URIs and URI prefixes invalidated so far.
     */
    public List<String> getInvalidated() {
        return mInvalidated;
    }

    /**
     * Answers the documents that came with wrong credentials.
     */
    public List<String> getRefused() {
        return mRefused;
    }

    public void stop() {
        mServer.stop(0);
    }
}
