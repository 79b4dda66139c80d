package neo.xredsys.content.search;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * A search result contains a number of {@link SearchHit}s. Before starting
 * iteration of these hits, the result needs to be populated through
 * {@link #setSearchHits(Collection)}. There is no need to populate
 * the hits if this result was fetched through
 * {@link SearchEngine#search(Expression)}.
 * 
 * 
 */
public abstract class SearchResult extends AbstractList<SearchHit> 
		implements Serializable {

	/**
	 * Writes go only through registerMetaInfo. Subclasses and callers see the read-only view
	 * mMetaInfoHolder.
	 */
	private final Map<String, Object> mModifiableMetaInfoHolder = new HashMap<String, Object>();

	/**
	 * Unmodifiable view of {@link #mModifiableMetaInfoHolder}.
	 */
	protected final Map<String, Object> mMetaInfoHolder = Collections.unmodifiableMap(mModifiableMetaInfoHolder);
	
	/**
	 * Only setSearchHits writes here. Everything else reads through the read-only view
	 * mSearchHits.
	 */
	private final List<SearchHit> mModifiableSearchHits = new ArrayList<SearchHit>();
	
	/**
	 * Unmodifiable view of {@link #mModifiableSearchHits}.
	 */
	protected final List<SearchHit> mSearchHits = Collections.unmodifiableList(mModifiableSearchHits);
	
	/**
	 * Creates a new search result that must be populated using
	 * {@link #setSearchHits(Collection)}.
	 */
	protected SearchResult() {
	}

    /**
     * Register meta info to this search result. Will override any
     * previous registered meta info with same key.
     *
     * @param pMetaName Name of the meta name. Used when query the meta info.
     * @param pMetaElement The meta element itself.
     */
	protected final void registerMetaInfo(String pMetaName, Object pMetaElement) {
		mModifiableMetaInfoHolder.put(pMetaName, pMetaElement);
	}

	/**
	 * Register a map of meta info to this result. Equivalent to
	 * calling {@link #registerMetaInfo(String, Object)} with each
	 * of the elements of the map. Will override any overlapping meta 
	 * info.
	 *
	 * @param pMetaInfo A map with name/value pairs to register.
	 */
	protected final void registerMetaInfo(Map<String, Object> pMetaInfo) {
        Validate.notNull(pMetaInfo, "Meta info may not be null");
		mModifiableMetaInfoHolder.putAll(pMetaInfo);
	}

	/**
	 * Returns the meta info pointed to by the given name.
	 * 
	 * @param pMetaName Name of the meta element to get.
	 * @return The meta element or null if not found.
	 */
	public Object getMetaInfo(String pMetaName) {
		return mMetaInfoHolder.get(pMetaName);
	}

    /**
     * Returns the names of all registered meta info elements.
     *
     * @return Names of all registered meta info elements.
     */
	public String[] getMetaNames() {
		// The array is a snapshot, and its order follows the HashMap rather than registration
		// order.
		return mMetaInfoHolder.keySet().toArray(new String[mMetaInfoHolder.size()]);
	}

    /**
     * Returns a set of meta info keys.
     *
     * @return A set of keys
     */
	public Set<String> getMetaKeys() {
		// This is a live read-only view, so later registerMetaInfo calls show through.
		return mMetaInfoHolder.keySet();
	}
	
	/**
	 * Sets the search hits in this result. The collection will be copied into
	 * this result instance, overriding any previous search hits.
	 * 
	 * @param pSearchHits A collection of search hits, which may not be 
	 * <code>null</code>.
	 * @throws IllegalArgumentException If <code>pSearchHits</code> is 
	 * <code>null</code>. 
	 */
	protected final void setSearchHits(Collection<? extends SearchHit> pSearchHits) {
        // The null check comes before clear, so a rejected null argument leaves the existing hits
        // intact.
        Validate.notNull(pSearchHits, "SearchHits may not be null");
		mModifiableSearchHits.clear();
		mModifiableSearchHits.addAll(pSearchHits);
	}

	/**
	 * Get the internal collection of search hits.
	 * 
	 * @return A collection of search hits.
	 */
	public Collection<SearchHit> getSearchHits() {
		// This is a live read-only view, so a later setSearchHits changes what it shows.
		return mSearchHits;
	}

	/**
	 * {@inheritDoc}
	 */
	public SearchHit get(int pIndex) {
		// get and size back this AbstractList, so the result reads as a List. Mutators inherited
		// from AbstractList throw UnsupportedOperationException.
		return mSearchHits.get(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int size() {
		return mSearchHits.size();
	}

	/**
	 * Create a string representation of this result. Contains the class
	 * name and the search hits.
	 * 
	 * {@inheritDoc}
	 */
	public String toString() {
		// This uses the list's toString, so each hit prints only its docId.
		return String.format("%s%s", getClass().getSimpleName(), mSearchHits);
	}
}
