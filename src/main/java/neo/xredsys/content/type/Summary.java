package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

import java.util.List;

/**
 * Define the summary component. The summary is like a field, but its fields are the
 * fields to show in the summary in the UI.
 * The summary may have relation types too.
 * 
 */
public interface Summary extends CanContainModules, FieldDefinition {
	/** Identifies this summary within the containing type definition. */
	public String getName();

	/** Returns a description of the summary. */
	public String getDescription();

	/** Returns the description in a locale specific manner. */
	public String getDescription(String pLocale);

	/** Returns the presentation label for this summary. */
	public String getLabel();

	/** Returns the summary label in a locale specific manner. */
	public String getLabel(String pLocale);

	/** The field definitions associated with this summary. */
	public List<Field> getFields();

	/** The relation types defined in this summary */
	List<RelationType> getRelationTypes();

	/** The relation type with specified name defined in this summary */
	RelationType getRelationType(String pName);
}
