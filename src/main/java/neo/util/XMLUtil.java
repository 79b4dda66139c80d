package neo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nu.xom.Builder;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Static helpers for XML text.
 */
public final class XMLUtil
{
    private XMLUtil()
    {
        // not for instantiation
    }

    /**
     * Returns the text of an XML value without its markup: "&lt;p&gt;Hello &lt;b&gt;world&lt;/b&gt;&lt;/p&gt;"
     * gives "Hello world". The value may be a fragment of several elements and text; a value that
     * starts with an XML declaration is read as a whole document.
     *
     * @param pXml the XML value
     * @return the text of all text nodes, in document order
     * @throws IllegalArgumentException if the value is not well-formed XML
     */
    public static String getTextValue(String pXml)
    {
        String trimmed = pXml.trim();
        String xml = trimmed.startsWith("<?xml") ? trimmed : "<text>" + pXml + "</text>";
        try
        {
            return new Builder().build(new StringReader(xml)).getValue();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the characters that XML 1.0 does not allow: the control characters other than tab,
     * line feed and carriage return, unpaired surrogates, U+FFFE and U+FFFF.
     *
     * @param pText the text, may be null
     * @return the text with only allowed characters, or null for null
     */
    public static String stripInvalidXmlCharacters(String pText)
    {
        if (pText == null)
        {
            return null;
        }
        StringBuilder result = null;
        int i = 0;
        while (i < pText.length())
        {
            int c = pText.codePointAt(i);
            int length = Character.charCount(c);
            boolean valid = c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
            if (!valid && result == null)
            {
                result = new StringBuilder(pText.length());
                result.append(pText, 0, i);
            }
            else if (valid && result != null)
            {
                result.appendCodePoint(c);
            }
            i += length;
        }
        return result == null ? pText : result.toString();
    }

    /**
     * Transforms an XML stream with an XSL style sheet. Both streams are read to their end and
     * closed.
     *
     * @param pXml the XML to transform
     * @param pXsl the style sheet
     * @param pEntityResolver resolves the entities of the XML; null for the parser's own
     * @return a stream of the result
     * @throws NestedException if the XML or the style sheet can not be read or applied
     */
    public static InputStream transform(InputStream pXml, InputStream pXsl, EntityResolver pEntityResolver)
    {
        try
        {
            if (pXsl == null)
            {
                throw new IOException("no style sheet");
            }
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            if (pEntityResolver != null)
            {
                reader.setEntityResolver(pEntityResolver);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(pXsl));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            transformer.transform(new SAXSource(reader, new InputSource(pXml)), new StreamResult(output));
            return new ByteArrayInputStream(output.toByteArray());
        }
        catch (Exception e)
        {
            throw new NestedException("Could not transform the XML: " + e.getMessage(), e);
        }
        finally
        {
            closeQuietly(pXml);
            closeQuietly(pXsl);
        }
    }

    private static void closeQuietly(InputStream pStream)
    {
        if (pStream != null)
        {
            try
            {
                pStream.close();
            }
            catch (IOException e)
            {
                // already read to its end
            }
        }
    }
}
