package neo.xredsys.content.search;

/**
 * An implementation of this interface can be set as new search engine.
 * Use {@link SearchManager} for registering new engines for use.
 * 
 * 
 */
public interface SearchEngine {

	/**
	 * The name identifying the search engine.
	 * 
	 * @return A text string.
	 */
	public String getName();
		
	/**
	 * Runs a search for the given expression.
	 * 
	 * @param expr The search criteria.
	 * @return A search result containing a number of {@link SearchHit hits}.
	 */
	public SearchResult search(Expression expr);	
}
