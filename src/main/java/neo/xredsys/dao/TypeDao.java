/*
 * Translates between type names and their numeric ids in both directions, and reports whether
 * either is known.
 */
package neo.xredsys.dao;

import java.util.Map;

public abstract interface TypeDao {
	public abstract int getType(String paramString) throws IllegalArgumentException;

	public abstract Map<String, Integer> getTypes();

	public abstract boolean hasType(int paramInt);

	public abstract boolean hasType(String paramString);

	public abstract String getType(int paramInt);
}
