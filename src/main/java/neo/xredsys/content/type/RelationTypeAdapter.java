/*
 * Exposes a field as a relation type: name and description come from the field, and each label
 * appends the panel's label in parentheses.
 */
package neo.xredsys.content.type;

import java.io.Serializable;

public class RelationTypeAdapter extends AbstractTypeComponent implements RelationType, Serializable{
	private Field mField;
	private Panel mPanel;

	public RelationTypeAdapter(Field pField, Panel pPanel) {
		super(pField.getName());
		this.mField = pField;
		this.mPanel = pPanel;
	}

	public String getName() {
		return mField.getName();
	}

	public String getLabel() {
		// Field label "Image" with panel label "Media" gives "Image(Media)", with no space.
		return mField.getLabel() + "(" + mPanel.getLabel() + ")";
	}

	public String getDescription() {
		return mField.getDescription();
	}

	public String getLabel(String pLocale) {
		return mField.getLabel(pLocale) + "(" + mPanel.getLabel(pLocale) + ")";
	}

	public String getDescription(String pLocale) {
		return mField.getDescription(pLocale);
	}
}
