/*
 * A named group holding an array of relation types.
 */
package neo.xredsys.content.type;

public interface RelationTypeGroup {
	public RelationType[] getRelationTypes();
	public String getName();
}
