package neo.xredsys.api.stopword;

import java.util.Set;

import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Publication;

/**
 * Contains methods for manipulating stopword data and querying with stopword occurrences.
 * 
 */
public interface StopwordManager {

	/**
	 * @param pPublicationId
	 * @return set of stopwords for a publication
	 */
    public Set getStopwords(int pPublicationId);
    
	/**
	 * Add stopwords to the existing set of stopwords.
     * 
	 * @param pWordSet set of stopwords (String objects) to add
	 * @param pPublicationId
	 * @throws IllegalOperationException
	 */
    public void addStopwords(Set pWordSet, int pPublicationId) throws IllegalOperationException;
    
	/**
	 * @param pWordSet set of stopwords (String objects) to delete
	 * @param pPublicationId
	 * @throws IllegalOperationException
	 */
    public void deleteStopwords(Set pWordSet, int pPublicationId) throws IllegalOperationException;
    
    /**
	 * Collect stop word occurrence information 
	 * 
     * @param pSrc text to trace for stopwords 
     * @param pPublicationId
     * @return StopwordOccurrenceInfo object containing source text and stop word occurrence information
     */
    public StopwordOccurrenceInfo getStopwordOccurrences(String pSrc, int pPublicationId);
    
    /**
	 * Collect stop word occurrence information 
	 * 
     * @param pSrc text to trace for stopwords 
     * @param pPublication
     * @return StopwordOccurrenceInfo object containing source text and stop word occurrence information
     */
    public StopwordOccurrenceInfo getStopwordOccurrences(String pSrc, Publication pPublication);

    /**
	 * Validate for stopword occurrences.
	 * 
     * @param pSrc text to trace for stopwords 
     * @param pPublicationId
     * @throws StopwordFoundException thrown when stopword(s) are validated
     */
    public void validateStopwordOccurrences(String pSrc, int pPublicationId) throws StopwordFoundException;
    
    /**
	 * Validate for stopword occurrences.
	 * 
     * @param pSrc text to trace for stopwords 
     * @param pPublication
     * @throws StopwordFoundException thrown when stopword(s) are validated
     */
    public void validateStopwordOccurrences(String pSrc, Publication pPublication) throws StopwordFoundException;
    
    /**
     * Return set of stopwords of the given publication.
     * 
	 * @param pPublication
	 * @return set of stop words
	 */
	public Set getStopwords(Publication pPublication);
	
	/**
	 * Persist the stop words to drasatia/stop-words resource of the publication.
	 * 
	 * @param pPublication
	 * @param pStopwordSet
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 */
	public void setStopwords(Publication pPublication, Set pStopwordSet) throws PersistentStoreException, IllegalOperationException;

	/**
	 * Getter for character encoding used when stop word list is saved
	 * @return the current stop word encoding 
	 */
	public String getStopWordEncoding();
	
	/**
	 * Set the character encoding used when stop word list is saved.
	 * @param pStopWordEncoding a valid text encoding 
	 */
	public void setStopWordEncoding(String pStopWordEncoding);
}
