package neo.xredsys.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import neo.xredsys.content.XMLConverter;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class knows how to read a XML configuration for a StringPairMapping instance.
 */
public class StringPairMappingXmlReader
{
    /** Logging engine. */
    protected static final Category LOGGER = Category .getInstance( StringPairMappingXmlReader.class );

    /**
     * Reads mapping information from a xml stream and store it into a given StringPairMapping.
     * The xml source document is as follows.  The document root, version number, mapping key names,
     * and item names area irrelevant to the current implementation and could be changed.
            &lt;?xml version="1.0"?&gt;
                &lt;mapping version="0.1"&gt;
                    &lt;primary id="template/xredsys" &gt;
                        &lt;secondary name="template"&gt;my/template&lt;/secondary&gt;
                    &lt;/primary&gt;
                    &lt;primary id="template/default-sans-serif" &gt;
                        &lt;secondary name="template"&gt;another/template&lt;/secondary&gt;
                    &lt;/primary&gt;
                    &lt;primary id="template/default" &gt;
                        &lt;secondary name="template"&gt;xredsys/template&lt;/secondary&gt;
                    &lt;/primary&gt;
                    &lt;primary id="template/xredsys-image" &gt;
                        &lt;secondary name="template"&gt;xredsys/image&lt;/secondary&gt;
                    &lt;/primary&gt;
                    &lt;primary id="template/default-image" &gt;
                        &lt;secondary name="format"&gt;xredsys/image&lt;/secondary&gt;
                    &lt;/primary&gt;
                    &lt;primary id="template/default-sans-serif-image" &gt;
                        &lt;secondary name="format"&gt;xredsys/default-sans-serif/image&lt;/secondary&gt;
                    &lt;/primary&gt;
                &lt;/mapping&gt;
     *
     * @param pMapping  The mapping to load.  The mapping will be configured but the allow updates flag will be set to
     * false on the mapping upopn return.
     * @param pSource   The source XML stream.
     */
    public static void readMapping( StringPairMapping pMapping, InputSource pSource )
    {
        // Enable updating for the duration.
        pMapping.setAllowUpdates( true );
        try
        {
            // The Handler writes into pMapping as it parses. Entries read before a parse failure
            // stay in the mapping.
            XMLConverter.getInstance().parseSAX(pSource, new Handler( pMapping ));
        }
        catch ( SAXException e )
        {
            // Parse and read errors are only logged, never rethrown. The mapping is still locked
            // afterwards, possibly holding partial content.
            LOGGER.warn( "Unable to parse mapping information in stream '" + pSource + "': " + e.getMessage() );
            LOGGER.debug( "Stack trace: ", e );
        }
        catch ( IOException e )
        {
            LOGGER.warn( "Unable to read mapping information from stream '" + pSource + "': " + e.getMessage() );
            LOGGER.debug( "Stack trace: ", e );
        } // catch: something bad got thrown.
        // Make the mapping read-only again.
        pMapping.setAllowUpdates( false  );
    } // readMapping

    /**
     * Wrapper class for parsing mapping data.
     */
    public static class Handler extends DefaultHandler
    {
        /** Mapping being loaded. */
        private final StringPairMapping mMapping;

        /** Map being updated. */
        private Map mCurrentSecondaryMap;

        /** Temporarily intern secondary keys to facilitate in memory referencing. */
        private Map mSecondaryKeys = new HashMap();

        /** Current primary key. */
        private String mPrimaryKey;

        /** Current secondary key. */
        private String mSecondaryKey;

        /** Key value accumulator. */
        private StringBuffer mBuffer=null;

        /**
         * Creates a wrapper instance to process data mapping xml.
         *
         * @param  pMapping The mapping to update.
         */
        public Handler( StringPairMapping pMapping )
        {
            mMapping = pMapping;
        } // Handler

        public void startElement( String pNameSpace, String pLocalName, String pQName, Attributes atts)
            throws SAXException
        {
            // Elements are matched by qualified name only, so a namespace prefix prevents a match.
            // Each primary element starts a fresh secondary map. A secondary or inherit element
            // outside any primary would hit a null map.
            if( "primary".equals( pQName ) )
            {
                mCurrentSecondaryMap = new HashMap();
                mPrimaryKey = atts.getValue( "id" );
            } // if: primary key referece.
            else
            if( "secondary".equals( pQName ) )
            {
                mBuffer = new StringBuffer();
                // Equal secondary names are interned, so every primary shares one String instance
                // per name.
                if ( ! mSecondaryKeys.containsKey( atts.getValue( "name" ) ) )
                {
                    mSecondaryKeys.put( atts.getValue( "name" ), atts.getValue( "name" ) );
                } // if: first sighting.
                mSecondaryKey = (String) mSecondaryKeys.get( atts.getValue( "name" ) );
            } // if: secondary key element.
            else
            if( "inherit".equals( pQName ) )
            {
                // This works only while updates are allowed, which readMapping ensures. A
                // referenced primary must be closed earlier in the document, because it is only
                // added at its end tag.
                Map parentMap = mMapping.getSecondaryKeyMap( atts.getValue( "ref" ));
                if ( parentMap != null )
                {
                    // The parent's entries are copied at this point. Secondary elements that
                    // follow the inherit element override inherited values. Secondary elements
                    // that precede it are overwritten by them.
                    mCurrentSecondaryMap.putAll( parentMap );
                } // if: parent exists.
                else
                {
                    LOGGER.error( "Primary key " + mPrimaryKey
                                    + "contained invalid 'inherit' attribute: primary id='"
                                    + atts.getValue( "ref" ) + "' does not exist" );
                } // else: no parent.
            } // if: inherit key element.
        } // startElement


        /**
         * SAX may deliver one text node in several chunks, so the text is accumulated. Text
         * outside a secondary element is ignored because the buffer is null there.
         */
        public void characters( char[] ch, int start, int length)
            throws SAXException
        {
            // Accumulate the secondary entry value.
            if (mBuffer != null )
            {
                mBuffer.append(ch, start, length );
            } // if: buffer defined
        } // characters

        public void endElement( String pNameSpace, String pLocalName, String pQName)
            throws SAXException
        {
            if( "primary".equals( pQName ) )
            {
                // A repeated primary id replaces the earlier map for that id.
                mMapping.addPrimaryMapping( mPrimaryKey, mCurrentSecondaryMap );
            } // if: primary element
            else
            if( "secondary".equals( pQName ) )
            {
                // The raw text is stored untrimmed, so surrounding whitespace in the XML becomes
                // part of the value.
                mCurrentSecondaryMap.put( mSecondaryKey, mBuffer.toString() );
                mBuffer = null;
            } // if: secondary element
        } // endElement
    } // Handler
} // StringPairMappingXmlReader
