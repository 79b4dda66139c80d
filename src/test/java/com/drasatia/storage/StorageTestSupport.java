package com.drasatia.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentTypeParser;

import org.apache.commons.io.IOUtils;

/**
 * What the storage, metadata and binary index tests share: headers, reading a stored binary
 * back, and an article of a content type with a binary link field, image size fields and the
 * default metadata field.
 */
public final class StorageTestSupport {

    /** A content type as a publication declares it in its content-type resource. */
    private static final String CONTENT_TYPES =
        "<types xmlns='http://xmlns.drasatia.com/2008/content-type' xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
        + "<content-type name='picture'><ui:title-field>TITLE</ui:title-field><panel name='main'>"
        + "<field name='TITLE' type='basic' mime-type='text/plain'/>"
        + "<field name='BINARY' type='link'><relation>com.drasatia.edit-media</relation></field>"
        + "<field name='WIDTH' type='basic' mime-type='text/plain'>"
        + "<parameter name='com.drasatia.metadata-width' value='true'/></field>"
        + "<field name='HEIGHT' type='basic' mime-type='text/plain'>"
        + "<parameter name='com.drasatia.metadata-height' value='true'/></field>"
        + "<field name='COM.DRASATIA.DEFAULTMETADATA' type='complex'><complex>"
        + "<field name='KEY' type='basic' mime-type='text/plain'/>"
        + "<field name='VALUE' type='basic' mime-type='text/plain'/>"
        + "</complex></field>"
        + "</panel></content-type></types>";

    private StorageTestSupport() {
    }

    public static InputStream stream(String pText) throws Exception {
        return new ByteArrayInputStream(pText.getBytes("UTF-8"));
    }

    public static List<Storage.Header> named(String pFileName) {
        List<Storage.Header> headers = new ArrayList<Storage.Header>();
        headers.add(new Storage.Header(Storage.FILE_NAME, pFileName));
        return headers;
    }

    public static String read(Storage pStorage, URI pURI) throws Exception {
        InputStream in = pStorage.get(pURI, null).getData();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * @return the headers of the stored binary by key
     */
    public static Map<String, Object> headers(Storage pStorage, URI pURI) throws Exception {
        Map<String, Object> headers = new HashMap<String, Object>();
        for (Storage.Header header : pStorage.getHeaders(pURI)) {
            headers.put(header.getKey(), header.getValue());
        }
        return headers;
    }

    /**
     * The content type "picture" parsed from its XML.
     */
    public static ArticleType pictureType() throws Exception {
        ContentTypeParser parser = new ContentTypeParser(new ByteArrayInputStream(CONTENT_TYPES.getBytes("UTF-8")), 1);
        parser.parseContentTypes();
        return parser.getContentTypes().get("picture");
    }

    /**
     * An article transaction of the type whose field values are those of the map: it answers
     * getArticleType, getFieldValue, setFieldValue and getId, and keeps what is set in the map.
     * Articles of publications that the test database holds wait on the access control work.
     */
    public static ArticleTransaction article(final ArticleType pType, final Map<String, Object> pFields) {
        return (ArticleTransaction) Proxy.newProxyInstance(StorageTestSupport.class.getClassLoader(),
            new Class<?>[] {ArticleTransaction.class}, new InvocationHandler() {
                public Object invoke(Object pProxy, Method pMethod, Object[] pArguments) {
                    String name = pMethod.getName();
                    if (name.equals("getArticleType")) {
                        return pType;
                    } else if (name.equals("getFieldValue")) {
                        return pFields.get(pArguments[0]);
                    } else if (name.equals("setFieldValue")) {
                        pFields.put((String) pArguments[0], pArguments[1]);
                        return null;
                    } else if (name.equals("getId")) {
                        return 1;
                    } else if (name.equals("toString")) {
                        return "article " + pFields;
                    }
                    throw new UnsupportedOperationException(name);
                }
            });
    }

    public static Map<String, Object> fields(String pName, Object pValue) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put(pName, pValue);
        return fields;
    }
}
