package neo.xredsys.content.type;

import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

public class SummaryImpl extends AbstractTypeComponent implements Summary {
	private List<Field> mFields = new ArrayList<Field>();
	private List<RelationType> mRelationTypes = new ArrayList<RelationType>();

	/**
	 * Every summary has the same name, so it cannot be told apart by name.
	 */
	public SummaryImpl() {
		// name is always the same
		super("summary");
	}

	/**
	 * Add field (copy) to this summary and add the summary-editor-style module
	 * @param pField
	 *            the field to add to this summary.
	 */
	public void addField(Field pField) {
		Validate.notNull(pField, "You may not add a null field");
		// The field is copied so that adding the editor-style module leaves the caller's field
		// unchanged. A Field that is not a FieldImpl throws ClassCastException.
		FieldImpl field = ((FieldImpl) pField).copy();
		addSummaryEditorStyle(field);
		mFields.add(field);
	}

	/** Adds a list of field definitions to this summary. */
	public void addFields(List<Field> pFields) {
		// The whole list is checked before any field is added, so a rejected list adds nothing.
		Validate.notEmpty(pFields, "You may not add null or empty list of fields");
		Validate.noNullElements(pFields, "You may not add a list of fields that contains null elements");
		for (Field field : pFields)
			addField(field);
	}

	/** Returns a list of field definitions defined in this summary. */
	public List<Field> getFields() {
		return Collections.unmodifiableList(mFields);
	}

	public Field getField(String pName) {
		for (Field field : mFields) {
			// Matching ignores case and the first match wins. A null name matches nothing.
			if (field.getName().equalsIgnoreCase(pName))
				return field;
		}
		return null;
	}

	/**
	 * 
	 * Add relation type (copy) to this summary sets the summary-editor-style module
	 * @param pRelationType the relation type to add to this summary.
	 */
	public void addRelationType(RelationType pRelationType) {
		Validate.notNull(pRelationType, "RelationType may not be null");
		// A new RelationTypeImpl is built from the name and modules only. Any other state of the
		// given type is not carried over.
		RelationTypeImpl relationType = new RelationTypeImpl(pRelationType.getName());
		relationType.getModulesSupport().addModules(pRelationType.getModules());
		addSummaryEditorStyle(relationType);
		mRelationTypes.add(relationType);
	}

	/**
	 * Retrieve relation types in this summary
	 * @return list of all {@link RelationType}s in this summary
	 */
	public List<RelationType> getRelationTypes() {
		return Collections.unmodifiableList(this.mRelationTypes);
	}

	/**
	 * Retrieve relation type by name in this summary
	 * @param pName name of the relation to retrieve
	 * @return {@link RelationType} by name or null if not defined
	 */
	public RelationType getRelationType(String pName) {
		if (pName != null) {
			for (RelationType relationType : mRelationTypes) {
				// Unlike getField, this match is case-sensitive.
				if (relationType.getName().equals(pName))
					return relationType;
			}
		}
		return null;
	}

	private void addSummaryEditorStyle(AbstractTypeComponent pTypeComponent) {
		CanContainModulesSupport modulesSupport = pTypeComponent.getModulesSupport();
		// Only added when absent, so an editor-style module already on the component is kept.
		if (modulesSupport.getModule(Module.UI_MODULE_NAMESPACE, "editor-style") == null)
			modulesSupport.addModule(
					new ModuleImpl(Module.UI_MODULE_NAMESPACE, "editor-style", "summary", null, null));
	}
}
