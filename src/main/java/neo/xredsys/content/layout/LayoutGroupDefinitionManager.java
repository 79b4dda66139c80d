package neo.xredsys.content.layout;

import com.drasatia.domain.index.GroupDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides <code>GroupDescriptor</code> instances describing the layout
 * groups of a given publication.
 */
public interface LayoutGroupDefinitionManager {

	/**
	 * Load (at least) the LayoutGroupDescriptors that are actually used by
	 * the specified publication.
	 * 
	 * @param publicationId
	 *            the unique ID of the publication that the caller requests
	 *            LayoutGroupDescriptors for.
	 * 
	 * @return a collection (Map) with keys being the names of the
	 *         LayoutGroups for the specified publication and values being
	 *         their descriptors.
	 */
	public Map<String, GroupDescriptor> getLayoutGroupDescriptors(
			int publicationId);

	/**
	 * Load (at least) the LayoutGroupDescriptors for the specified locales.
	 * It is up to the caller to determine the set of appropriate locales.
	 * 
	 * @param publicationId
	 *            the ID of the publication to consider.
	 * @param locales
	 *            the set of locales to consider.
	 * 
	 * @return a collection (Map) with keys being the names of the
	 *         LayoutGroups for the specified publication and values being
	 *         their descriptors.
	 */
	public Map<String, GroupDescriptor> getLayoutGroupDescriptors(
			int publicationId, List<Locale> locales);

}
