package neo.xredsys.api;

import com.drasatia.common.util.URIUtil;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * class ExternalID
 * ExternalId is a String encoded descriptor for linking sourceids from remote services with drasatia items
 */
public class ExternalId {
    
    String source;
    String sourceId;
    private static final String EXTERNAL = "external";
    
    public ExternalId(String pSource, String pSourceId) {
        this.source = pSource;
        this.sourceId = pSourceId;
    }
        
    public static ExternalId valueOf(URI uri) {
        return valueOf(uri.toString());
    }
    
    public static ExternalId valueOf(String uri) {
        if(!uri.startsWith(EXTERNAL)){
           throw new IllegalArgumentException("URI: "+uri+" is not recognized as a valid external-id");
        }
        String[] splitted = uri.split("/", -1);
        String sourceid = URIUtil.decode(splitted[splitted.length-1]);
        String source = URIUtil.decode(splitted[splitted.length-2]);
        return new ExternalId(source, sourceid);
    }        
    
    public static boolean isValidExternalLink(URI pSummaryURI) {
        return isValidExternalLink(pSummaryURI.toString());
        
    }
    
    public static boolean isValidExternalLink(String pSummaryURI) {
        try {
            ExternalId.valueOf(pSummaryURI);
            return true;
        } catch(Exception e) {
            return false;
        }
    }


    
    public URI toURI() {
        try {
         return new URI(String.format("%s://%s/%s", EXTERNAL, encode(source), encode(sourceId)));
        } catch (URISyntaxException e) {
            throw new RuntimeException(String.format("Could not create external id from source=%s and sourceid=%s", source, sourceId),e);
        }
    }

    
    public String getSource() {
        return source;
    }

    public String getSourceId() {
        return sourceId;
    }
    
    public String toString() {
        return toURI().toASCIIString();
    }
    
    
    /**
     * URI-encodes the string and additionally encodes "/" and "#".
     * A null string is encoded as an empty string.
     */ 
    public static String encode(String pStringToEncode) {
        pStringToEncode = (pStringToEncode != null) ? URIUtil.encode(pStringToEncode) : ""; 
        // Because these replacements run after URIUtil.encode, no raw "/" or "#" is left, so a
        // source id such as "x/y" stays one path segment and valueOf's split still finds source
        // and id as the last two pieces.
        pStringToEncode = pStringToEncode.replace("/", "%2F");
        pStringToEncode = pStringToEncode.replace("#", "%23");
        return pStringToEncode;
    }    
}
