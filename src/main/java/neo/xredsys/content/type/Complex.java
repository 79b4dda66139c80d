package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

/**
 * Model a complex structure.
 * 
 *
 */
public interface Complex extends Type, CanContainModules {

	/**
	 * Get all child fields.
	 * 
	 * @return The child fields.
	 */
	public Field[] getFields();

	/**
	 * Get field
	 * 
	 * @param pName
	 *            The name of the field to get.
	 * @return The field if there is a match, or null otherwise.
	 */
	public Field getField(String pName);

	/**
	 * Get a string representation of this complex object
	 * 
	 * @return String a string representation this complex object
	 */
	public String toString();

}
