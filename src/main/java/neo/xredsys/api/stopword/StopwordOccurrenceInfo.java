package neo.xredsys.api.stopword;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *	Represents information on stopword(s) occurrence. Can be used to trace for stopwords 
 *	in the given source string and get detail information on which stopword occurred at
 *	which index position.
 */
public class StopwordOccurrenceInfo {
    private String mSourceStr;
    /**
     * Maps each lower-cased stopword to a List of Integer start offsets within the source text.
     */
    private final Map mOccurareceMap = new HashMap();
    
    /**
     * Trace for stopword(s) in the given source string.
     * 
     * @param pSourceStr source text to trace
     * @param pWordSet set of stopwords to be traced
     * @param pWordPattern by default "\\w+"
     */
    public StopwordOccurrenceInfo(String pSourceStr, Set pWordSet, Pattern pWordPattern) {
		mSourceStr = pSourceStr;
		
		// A null source is never scanned, so isStopwordFound() returns false. When the source is
		// non-null, pWordSet must be non-null and contain only Strings.
		if(pSourceStr != null) {
			/*
			 *	The stopwords are sorted case-insensitively and read back in lower case,
			 *	so every matched word can be looked up with a binary search.
			 */
			List stopwords = new ArrayList(pWordSet) {
					public Object get(int index) {
						return ((String)super.get(index)).toLowerCase();
					}
				};
			Collections.sort(stopwords, String.CASE_INSENSITIVE_ORDER);
			Matcher wordMatcher =
				pWordPattern.matcher(mSourceStr);
    	
			while (wordMatcher.find()) {
				String word = wordMatcher.group();
				// Example: with stopwords {"The"} and source "THE cat", "THE" matches at offset 0
				// and is recorded under "the".
				int stopwordIndex = Collections.binarySearch(stopwords, word.toLowerCase());
				if(stopwordIndex >= 0) {
					int indexOfWord = wordMatcher.start();
					// Keys are the lower-cased stopwords, so callers of getStopwordOccurrences
					// must look up in lower case.
					addStopwordOccurrence((String)stopwords.get(stopwordIndex), indexOfWord);
				}
			}
		}			
    }
    
	private void addStopwordOccurrence(String pStopword, int pIndex) {
    	List occurrenceList = (List)mOccurareceMap.get(pStopword);
    	if(occurrenceList == null) {
    		occurrenceList = new ArrayList();
    		mOccurareceMap.put(pStopword, occurrenceList);
    	}
        
    	Integer index = new Integer(pIndex);
    	// Offsets stay in ascending order because the matcher scans left to right. Each offset is
    	// kept only once.
    	if(!occurrenceList.contains(index)) {
    		occurrenceList.add(index);
    	}
    }

    /**
     * @return source text being traced
     */
    public String getSourceStr() {
    	return mSourceStr;
    }
	
    /**
     * @return iterator over java.lang.String objects representing stopword occurred in <code>source str</code>, 
     * or empty iterator if no stopword occurred
     */
    public Iterator getOccurredStopwordIterator() {
    	return mOccurareceMap.keySet().iterator();
    }
	
    /**
     * @return list of java.lang.Integer objects representing index of the specified stopword 
     * in source string
     *  
     * @param pStopword stopword
     */
    public List getStopwordOccurrences(String pStopword) {
		// Returns null for a stopword that did not occur, or one that is not given in lower case.
		return (List)mOccurareceMap.get(pStopword);
    }
	
    /**
     * @return true if any stopword is found, false otherwise
     */
    public boolean isStopwordFound() {
	    return !mOccurareceMap.isEmpty();
    }
}
