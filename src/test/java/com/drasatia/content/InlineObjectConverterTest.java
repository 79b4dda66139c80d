/*
 * Each test starts the engine, hands a small XML fragment and an ExternalInlineObjectConverter to
 * InlineObjectConverter.translate, and compares the whole result as one string. The converter's
 * flag picks the direction: false turns internal references external, true turns them back. Both
 * tests share TRANSLATOR, which holds no state.
 */
package com.drasatia.content;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import neo.nursery.TestEngine;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;

import org.junit.Test;

/**
 * Inline links and images of a field's XML are rewritten between internal and external URIs,
 * with the HTML entities resolved through the program's XML converter.
 */
public class InlineObjectConverterTest {

    /**
     * Knows articles 1 to 50: pages at www.example.org, binaries at media.example.org.
     */
    private static final URIHashKeyTranslator TRANSLATOR = new URIHashKeyTranslator() {
        public URI toExternal(IOHashKey pHashKey, boolean pBinary) {
            // Ids above 50 have no external form, so article 99 in the first test cannot be
            // translated.
            if (pHashKey.getObjectId() > 50) {
                return null;
            }
            return URI.create((pBinary ? "http://media.example.org/binary/" : "http://www.example.org/article/")
                    + pHashKey.getObjectId());
        }

        public IOHashKey toInternal(URI pURI, boolean pBinary) {
            String prefix = pBinary ? "http://media.example.org/binary/" : "http://www.example.org/article/";
            if (!pURI.toString().startsWith(prefix)) {
                return null;
            }
            return new IOHashKey(IOAtom.ObjectType.article, Integer.parseInt(pURI.toString().substring(prefix.length())));
        }
    };

    @Test
    public void internalReferencesBecomeExternalAndUntranslatableOnesAreDropped() throws Exception {
        TestEngine.start();
        String xml = "<p>See&nbsp;<a href=\"internal:/article/42\" title=\"t\">this</a>"
                + "<img src=\" internal:/article/42\"/>, <a href=\"internal:/article/99\">gone</a>"
                + "<img src=\"internal:/article/99\"/> <a href=\"http://other.example/x\">kept</a><a>no href</a></p>";

        String external = InlineObjectConverter.translate(xml, new ExternalInlineObjectConverter(TRANSLATOR, false));

        // The entity becomes U+00A0, and the src with a leading space still translates. The link
        // and image to 99 go with their text, which leaves two spaces after the comma. The anchor
        // without href is removed whole.
        assertEquals("<p>See\u00a0<a href=\"http://www.example.org/article/42\" title=\"t\">this</a>"
                + "<img src=\"http://media.example.org/binary/42\" />,  <a href=\"http://other.example/x\">kept</a></p>",
            external);
    }

    @Test
    public void externalReferencesThatTheTranslatorKnowsBecomeInternal() throws Exception {
        TestEngine.start();
        String xml = "<a href=\"http://www.example.org/article/7\">seven</a><img src=\"http://media.example.org/binary/8\"/>"
                + "<a href=\"http://other.example/x\">other</a>";

        String internal = InlineObjectConverter.translate(xml, new ExternalInlineObjectConverter(TRANSLATOR, true));

        // Unlike the other direction, a URI the translator does not know is kept as it is.
        assertEquals("<a href=\"internal:/article/7\">seven</a><img src=\"internal:/article/8\" />"
                + "<a href=\"http://other.example/x\">other</a>", internal);
    }
}
