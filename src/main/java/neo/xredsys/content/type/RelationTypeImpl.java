/*
 * Relation type defined only by its name, handed to the shared component base.
 */
package neo.xredsys.content.type;

import java.io.Serializable;

public class RelationTypeImpl extends AbstractTypeComponent implements RelationType, Serializable{

	public RelationTypeImpl(String pName) {
		super(pName);
	}
}
