/*
 * Exposes JAXP factory class names as bean properties that read and write system properties, so a
 * setter changes which implementation later newInstance() calls choose for the whole JVM.
 */
package neo.util.xml;

public class ConfigureParsers
{
    public void setTransformerFactory(String pTransformer)
    {
        // The value is not checked here, and a null argument makes System.setProperty throw.
        System.setProperty("javax.xml.transform.TransformerFactory",
                           pTransformer);
    }

    public String getTransformerFactory()
    {
        return System.getProperty("javax.xml.transform.TransformerFactory");
    }

    public void setSaxParserFactory(String pParser)
    {
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                           pParser);
    }

    public String getSaxParserFactory()
    {
        return System.getProperty("javax.xml.parsers.SAXParserFactory");
    }

    public void setDocumentBuilderFactory(String pParser)
    {
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                           pParser);
    }

    public String getDocumentBuilderFactory()
    {
        return System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
    }
}
