/*
 * Gives the generic fetcher a way to get sections by id, loading each one through the global
 * object loader.
 */
package neo.xredsys.api.fetcher;

import neo.util.collection.AbstractFetcher;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Section;

public class SectionFetcher extends AbstractFetcher<Section> {

	public Section getImpl(int id) {
		return IOAPI.getAPI().getObjectLoader().getSection(id);
	}

}
