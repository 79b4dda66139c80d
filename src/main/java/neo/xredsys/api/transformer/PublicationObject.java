/*
 * Holds a publication ID and locale list fixed at construction, plus an untyped data value that
 * callers may set or replace at any time; the locale list is kept as passed.
 */
package neo.xredsys.api.transformer;

import java.util.List;
import java.util.Locale;

public class PublicationObject {
	private final int mPublicationID;
	private final List<Locale> mLocales;
	private Object mData = null;

	public PublicationObject(int pPublicationID, List<Locale> pLocales) {
		mPublicationID = pPublicationID;
		mLocales = pLocales;
	}
	
	public int getPublicationID() {
		return mPublicationID;
	}
	
	public List<Locale> getLocales() {
		return mLocales;
	}
	
	public void setData(Object pData) {
		this.mData = pData;
	}
	
	public Object getData() {
		return mData;
	}
}
