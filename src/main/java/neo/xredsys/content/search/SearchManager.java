package neo.xredsys.content.search;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Central coordinator for all search engines. Add search engines 
 * to the list and use them through the SearchManager. The search 
 * engines are identified by a name parameter
 * 
 * A given system may have several engines.
 * 
 * 
 */
public class SearchManager {

   /**
    * The instance is created eagerly, and the private constructor keeps it the only one.
    */
   private static final SearchManager INSTANCE = new SearchManager();

   private final Logger mLogger = Logger.getLogger(getClass());
	private Map<String, SearchEngine> mSearchEngines = new HashMap<String, SearchEngine>();
	public static String DEFAULT = "defaultSearchEngine";

   /**
    * @return The manager instance
    */
   public static SearchManager getInstance()
   {
      return INSTANCE;
   }

   private SearchManager()
   {
   }


	/**
	 * Does nothing.
	 */
	public void doStartService() {
	}

	/**
	 * Gets the search engine with the given name.
	 * 
	 * @param pName The search engine name
	 * @return The search engine with the given name or the default search
	 *         engine if a search engine with given name could not be found.
	 */
	public SearchEngine getSearchEngine(String pName) {		
		// An unknown name falls back to the default engine. A default must be registered first,
		// because the warning below calls getName on the fallback.
		SearchEngine engine = mSearchEngines.get(pName);
		if (engine == null) {
			engine = getDefaultSearchEngine();
			mLogger.warn("Could not find search engine with name '" + pName
					+ "'! Will use default search engine: '" + engine.getName()
					+ "'");
		}
		return engine;
	}

	/**
	 * Gets the default search engine.
	 * 
	 * @return the default engine
	 */
	public SearchEngine getDefaultSearchEngine() {
		return mSearchEngines.get(DEFAULT);
	}

	/**
	 * Sets the default search engine.
	 * 
	 * @param pEngine
	 *            the default engine
	 */
	public void setDefaultSearchEngine(SearchEngine pEngine) {
		// The engine ends up stored twice: under DEFAULT, and through addSearchEngine under its
		// own name. Calling this again replaces only the DEFAULT entry.
		mSearchEngines.put(DEFAULT, pEngine);
		addSearchEngine("", pEngine);
	}
	
	/**
	 * Gets a listing of the names of all the search engines
	 * registered in this search manager.
	 * 
	 * @return A collection of strings with names of search engines
	 */
	public Collection<String> getSearchEngineNames() {
		// This is a live view that includes the DEFAULT key.
		return Collections.unmodifiableSet(mSearchEngines.keySet());
	}

	/**
	 * Registers each of the given search engines
	 * 
	 * @param pEngines
	 */
	public void setSearchEngine(SearchEngine[] pEngines) {
		if(pEngines == null) {
			mLogger.warn("pEngines was null. No search engines were set.");
			return;
		}
		
		for(int i = 0; i < pEngines.length; i++) {
			// The index passed as the name is ignored. Each engine is keyed by getName(), and
			// engines with duplicate names are skipped with a warning.
			addSearchEngine(""+i, pEngines[i]);
		}
	}
	
	/**
	 * Get the engine list
	 * 
	 * @return A list of search engines
	 */
	public SearchEngine[] getSearchEngine() {
		// The default engine can appear twice in this array, once under DEFAULT and once under its
		// own name.
		return mSearchEngines.values().toArray(new SearchEngine[mSearchEngines.size()]);
	}
	
	/**
	 * Register a new engine under the engine's own name.
	 * 
	 * @param pName 
	 * @param pEngine 
	 */
	public void addSearchEngine(String pName, SearchEngine pEngine) {
		mLogger.info("Registering a search engine");
		
		if(pEngine == null) {
			mLogger.warn("Search engine was null. Rolling back.");
			return;
		}
		
		// pName is not used. The key always comes from the engine itself.
		String name = pEngine.getName();		
		
		if(name == null) {
			mLogger.warn("Search engine did not have any name. Rolling back.");
			return;
		}
		
		// The first registration wins, and a later engine with the same name is rejected rather
		// than replacing it.
		if(mSearchEngines.get(name) != null) {
			mLogger.warn("Unable to register search engine: " +
					"A search engine with name " + name + " already exists.");
			return;
		}
		
		mSearchEngines.put(name, pEngine);
		if(mLogger.isInfoEnabled())
			mLogger.info("Registered new search engine named '" + name + "'.");
	}
}
