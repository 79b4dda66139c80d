/*
 * Stores each publication's stopwords as one comma-separated text resource and checks text against
 * them. Calls that take a publication id go through the ObjectLoader to a Publication. Reading
 * decodes that resource with the configured encoding and splits it on commas. Adding and deleting
 * read the current set, change a copy and write the whole list back while the publication is
 * locked. Occurrence queries hand the loaded set and the shared word pattern to
 * StopwordOccurrenceInfo, and validation throws when that result reports a match. The object
 * loader and encoding have no defaults here and are used without null checks, so both are expected
 * to be set before use.
 */
package neo.xredsys.api.stopword;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import neo.util.StringUtil;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Publication;
import neo.xredsys.api.PublicationTransaction;

import org.apache.log4j.Logger;

/**
 * Implementation of StopwordManager.  Words are matched with a regular expression,
 * of which the default is \w+.
 */
public class StopwordManagerImpl implements StopwordManager {

    /**
     * Resource path inside each publication that holds the stored list; reads and writes both use
     * it.
     */
    private static final String STOP_WORD_URI = "/drasatia/stop-words";
    
    /**
     * Matches runs of letters, digits and underscores, so "stop-word" is scanned as two words,
     * "stop" and "word".
     */
    private static final String DEFAULT_WORD_PATTERN = "\\w+";
    
    private ObjectLoader mObjectLoader;
    
    /**
     * Every occurrence lookup shares this one compiled pattern; replacing it through
     * setWordPattern affects only later lookups.
     */
    private Pattern mWordPattern = Pattern.compile(DEFAULT_WORD_PATTERN);

    /**
     * Left null until setStopWordEncoding is called; getStopwords uses it to decode and
     * setStopwords uses it to encode.
     */
    private String mStopWordEncoding;

	protected Logger mLogger = Logger.getLogger(getClass());
        
    /**
     * @return ObjectLoader object used to look up publications
     */
    public ObjectLoader getObjectLoader() {
    	return mObjectLoader;
    }
    
    /**
     * Sets ObjectLoader object used to look up publications.
     * 
     * @param pObjectLoader object loader
     */
    public void setObjectLoader(ObjectLoader pObjectLoader) {
    	mObjectLoader = pObjectLoader;
    }
    
    /**
     * @return regular expression used to match words in a source string
     */
    public String getWordPattern() {
    	return mWordPattern.pattern();
    }
    
    /**
     * Sets the regular expression to match words in a source string.  Use with care.
     *
     * @param pWordPattern word pattern
     */
    public void setWordPattern(String pWordPattern) {
    	// An invalid expression makes Pattern.compile throw PatternSyntaxException before the
    	// assignment, so the previous pattern stays in place.
    	mWordPattern = Pattern.compile(pWordPattern);
    }
    
	public Set getStopwords(int pPublicationId) {
		return getStopwords(mObjectLoader.getPublicationById(pPublicationId));
	}
    
	/**
	 * Read-modify-write: the stored set is copied into a new HashSet because getStopwords may
	 * return an unmodifiable set, and then the whole union is written back. Duplicates collapse,
	 * so stored {a, b} plus {b, c} is saved as a, b, c.
	 */
	public void addStopwords(Set pWordSet, int pPublicationId) throws IllegalOperationException {
		Publication publication = mObjectLoader.getPublicationById(pPublicationId);
		Set oldWordSet = getStopwords(publication);
		Set newWordSet = new HashSet();
		if(oldWordSet != null) {
			newWordSet.addAll(oldWordSet);
		}
		newWordSet.addAll(pWordSet);
		setStopwords(publication, newWordSet);
	}
       
    /**
     * Uses the same copy-then-write steps as addStopwords. removeAll ignores words that are not
     * stored, and removing every word still rewrites the resource.
     */
    public void deleteStopwords(Set pWordSet, int pPublicationId) throws IllegalOperationException {
		Publication publication = mObjectLoader.getPublicationById(pPublicationId);
		Set oldWordSet = getStopwords(publication);
		Set newStopwordSet = new HashSet();
		if(oldWordSet != null) {
			newStopwordSet.addAll(oldWordSet);
		}
		newStopwordSet.removeAll(pWordSet);
		setStopwords(publication, newStopwordSet);
    }
    
	/**
	 * Binds the loaded set to the shared word pattern; the scan itself runs in the
	 * StopwordOccurrenceInfo constructor.
	 */
	private StopwordOccurrenceInfo getStopwordOccurrences(String pSrc, Set pWordSet) {
    	return new StopwordOccurrenceInfo(pSrc, pWordSet, mWordPattern);
    }

    public StopwordOccurrenceInfo getStopwordOccurrences(String pSrc, int pPublicationId) {
    	Publication publication = mObjectLoader.getPublicationById(pPublicationId);
		return getStopwordOccurrences(pSrc, publication);
    }
    
    public StopwordOccurrenceInfo getStopwordOccurrences(String pSrc, Publication pPublication) {
		Set stopwordSet = getStopwords(pPublication);
		return getStopwordOccurrences(pSrc, stopwordSet);
    }

    public void validateStopwordOccurrences(String pSrc, int pPublicationId) throws StopwordFoundException {
    	Publication publication = mObjectLoader.getPublicationById(pPublicationId);
    	validateStopwordOccurrences(pSrc, publication);
    }
    
    /**
     * The single result is put in a map keyed by the source text, which is the map shape
     * StopwordFoundException carries. Returning normally means no stopword matched.
     */
    public void validateStopwordOccurrences(String pSrc, Publication pPublication) throws StopwordFoundException {
    	StopwordOccurrenceInfo wordOccurrenceInfo = getStopwordOccurrences(pSrc, pPublication);
    	if(wordOccurrenceInfo.isStopwordFound()) {
    		Map map = new HashMap();
    		map.put(pSrc, wordOccurrenceInfo);
    		throw new StopwordFoundException("Stopwords were found in source string", map);
    	}
    }
    
	public Set getStopwords(Publication pPublication) {
    	// A missing resource is read as "no stopwords yet", so an empty set is returned instead of
    	// null.
    	InputStream wordInputStream = pPublication.getResourceAsStream(STOP_WORD_URI);
    	if(wordInputStream == null) {
    		return new HashSet();
    	}

    	int BUFF_LENGTH = 512;
    	byte[] buffer = new byte[BUFF_LENGTH];
    	String stopWordText;
    	try {
    		// decode only once all bytes are read, so multi-byte characters are not split
    		ByteArrayOutputStream stopWordBytes = new ByteArrayOutputStream();
    		int bytesRead;
    		while((bytesRead = wordInputStream.read(buffer)) != -1) {
    			stopWordBytes.write(buffer, 0, bytesRead);
    		}
    		wordInputStream.close();
    		// Decodes with the configured encoding name. An unknown name throws
    		// UnsupportedEncodingException, which is an IOException and so reaches the catch
    		// below.
    		stopWordText = new String(stopWordBytes.toByteArray(), getStopWordEncoding());
    	}
    	catch(IOException ioEx) {
    		throw new PersistentStoreException("unable to retrieve stop word list", ioEx);
    	}
        
    	// The comma-split pieces go into a HashSet, so repeated words collapse. The set is
    	// returned unmodifiable, which is why the callers that edit it copy it first.
    	Collection stopWordCol = StringUtil.parseStringCollection(stopWordText, ",");
    	return Collections.unmodifiableSet(new HashSet(stopWordCol));
    }
        
	public void setStopwords(Publication pPublication, Set pStopwordSet) throws PersistentStoreException, IllegalOperationException {
    	PublicationTransaction pTransaction = null;
    	try {
    		// The transaction returned by lock is released in the finally block even when encoding
    		// or writing fails. If lock itself throws, the transaction stays null and nothing is
    		// released.
    		pTransaction = (PublicationTransaction)pPublication.lock();
    		Object[] wordArray = pStopwordSet.toArray();
    		String stopWords = 
    			StringUtil.convertArrayToString(wordArray, ",");
    		byte[] stopWordData;
			try {
				stopWordData = stopWords.getBytes(getStopWordEncoding());
			} 
			catch (UnsupportedEncodingException e) {
	    		// Logged and then wrapped, so a caller sees the same PersistentStoreException type
	    		// for an unknown encoding name that getStopwords raises for read failures.
	    		mLogger.error( "Cannot store stop-words in specified encoding: " + getStopWordEncoding(), e );	    		    
				throw new PersistentStoreException( "Cannot store stop-words in specified encoding: " + getStopWordEncoding(), e );	    		    
				
			}
    		OutputStream wordOutputStream = pTransaction.getResourceOutputStream(STOP_WORD_URI);
    		try {
    			wordOutputStream.write(stopWordData);
    			wordOutputStream.close();
    		}
    		catch (IOException ioEx) {
    			throw new PersistentStoreException("Unable to save stopwords", ioEx);
    		}
    		// update runs only after the bytes are fully written and the stream is closed; a write
    		// failure throws first and skips it.
    		pTransaction.update();
    	}
    	finally {
    		if (pTransaction != null) {
    			pTransaction.release();
    		}
    	}
    }

	public String getStopWordEncoding() {
		return mStopWordEncoding;
	}
	
	public void setStopWordEncoding(String pStopWordEncoding) {
		mStopWordEncoding = pStopWordEncoding;
	}
}
