package neo.xredsys.api.stopword;

import java.util.Map;

/**
 *	Exception for indicating stopword(s) were encountered.
 */
public class StopwordFoundException extends RuntimeException {
    
	/**
	 *	Map that contains a mapping between source text and StopwordOccurrenceInfo object
	 */
    private Map mStopwordOccurrenceMap = null;
    
    /**
     * Constructs a new StopwordFoundException with specified stopword occurrence information.
     * 
     * @param pStopwordOccurrenceMap stopword occurrence map
     */
    public StopwordFoundException(Map pStopwordOccurrenceMap) {
    	// The map is stored as passed, not copied. It may be null; no constructor checks it.
    	super();
    	mStopwordOccurrenceMap = pStopwordOccurrenceMap;
    }
    
    /**
     * Constructs a new StopwordFoundException with specified detail message and specified
     * stopword occurrence information.
     * 
     * @param pMsg detail message
     * @param pStopwordOccurrenceMap stopword occurrence map
     */
    public StopwordFoundException(String pMsg, Map pStopwordOccurrenceMap) {
    	super(pMsg);
    	mStopwordOccurrenceMap = pStopwordOccurrenceMap;
    }
    
    /**
     * Constructs a new StopwordFoundException with the specified detail message, cause and specified
     * stopword occurrence information.
     * 
     * @param pMsg detail message
     * @param pThrowable throwable
     * @param pStopwordOccurrenceMap stopword occurrence map
     */
    public StopwordFoundException(String pMsg, Throwable pThrowable, Map pStopwordOccurrenceMap) {
    	super(pMsg, pThrowable);
    	mStopwordOccurrenceMap = pStopwordOccurrenceMap;
    }
    
    /**
     * Constructs a new StopwordFoundException with specified cause and specified stopword occurrence information
     * 
     * @param pThrowable throwable
     * @param pStopwordOccurrenceMap stopword occurrence map
     */
    public StopwordFoundException(Throwable pThrowable, Map pStopwordOccurrenceMap) {
    	super(pThrowable);
    	mStopwordOccurrenceMap = pStopwordOccurrenceMap;
    }
    
    /**
     * @return map captured or traced stopword occurrence information
     */
    public Map getStopwordOccurrenceInfo() {
    	// Returns the same map given to the constructor. StopwordManagerImpl puts one entry in it,
    	// keyed by the source text, holding that text's StopwordOccurrenceInfo.
    	return mStopwordOccurrenceMap;
    }
}
