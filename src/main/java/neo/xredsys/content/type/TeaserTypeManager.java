package neo.xredsys.content.type;

import com.drasatia.domain.index.TeaserDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Supplies teaser descriptors keyed by string for a requested count, optionally for a list of
 * locales.
 */
public interface TeaserTypeManager {
	/**
	 * Get the teaser descriptors for the given count.
	 */
	public Map<String, TeaserDescriptor> getTeaserDescriptors(int pCount);

	/**
	 * Get the teaser descriptors for the given count and locales.
	 * 
	 * @param pCount
	 *            how many teasers to look for.
	 * @param pLocales
	 *            the locales to use.
	 * @return the teaser descriptors.
	 */
	public Map<String, TeaserDescriptor> getTeaserDescriptors(int pCount, List<Locale> pLocales);

}
