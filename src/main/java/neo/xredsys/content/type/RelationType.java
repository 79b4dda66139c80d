package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

/**
 * The name identifies the relation type. Label and description are display text, given either for
 * the current locale or for a given language.
 */
public interface RelationType extends CanContainModules {
	/** The name of the type (not the label). */
	public String getName();

	/**
	 * Get the label of the type.
	 * 
	 * @return The label of this Type for the current locale.
	 */
	public String getLabel();

	/**
	 * Get the description of this Type.
	 * 
	 * @return The description of this Type for the current locale.
	 */
	public String getDescription();

	/**
	 * Get the Type's label using pLanguage as locale.
	 * 
	 * @param pLanguage
	 *            the language to use.
	 * @return the Type's label for given locale.
	 */
	public String getLabel(String pLanguage);

	/**
	 * Get the Type's description using pLanguage as locale.
	 * 
	 * @param pLanguage
	 *            the language to use.
	 * @return the Type's description for given locale.
	 */
	public String getDescription(String pLanguage);
}
