package neo.xredsys.content.search;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.Validate;

/**
 * A search hit is one document found matching some {@link Expression} using a
 * {@link SearchEngine}.
 * 
 */
public class SearchHit implements Serializable {

    /**
     * Field lookups ignore case, so "docid" also finds DOC_ID. Incoming keys that differ only in
     * case overwrite each other.
     */
    private final Map<String, Object> mHitFields =
                    new CaseInsensitiveMap();

    public static final String DOC_ID = "docId";

    public SearchHit() {
    }

	public SearchHit(Map<String, Object> pHitFields) {
		Validate.notNull(pHitFields, "hit fields may not be null");
		mHitFields.putAll(pHitFields);
	}
	
	public int getObjectId() {
		try {
			// A missing or non-numeric docId makes parseInt throw NumberFormatException, which
			// yields -1. A non-String value throws ClassCastException, which is not caught.
			return Integer.parseInt((String) getField(DOC_ID));
		} catch (NumberFormatException nfe) {
			// ignore
		}
		return -1;
	}

	public Object getField(String pFieldName) {
		return mHitFields.get(pFieldName);
	}
	
	public Set<String> listFields() {
		return Collections.unmodifiableSet(mHitFields.keySet());
	}
	
	/**
	 * Creates a string representation of this search hit. Currently not including
	 * any other fields than {@link #DOC_ID}.
	 * 
	 * {@inheritDoc}
	 */
	public String toString() {
		return String.format("%s{docId=%s}", getClass().getSimpleName(), 
				getField(DOC_ID));
	}
}
