/*
 * Named relation type group, filled only through the package-private add method, which accepts
 * duplicates and null.
 */
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.List;

public class RelationTypeGroupImpl implements RelationTypeGroup{
	private String mName;
	private List mRelationTypes;

	
	public RelationTypeGroupImpl(String pName) {
		this.mName = pName;
		this.mRelationTypes = new ArrayList();
	}
	
	public RelationType[] getRelationTypes() {
		// Returns a new array on each call, in insertion order.
		return (RelationType[])mRelationTypes.toArray(new RelationType[mRelationTypes.size()]);
	}

	public String getName() {
		return mName;
	}
	
	void addRelationType(RelationType pType){
		mRelationTypes.add(pType);
	}

}
