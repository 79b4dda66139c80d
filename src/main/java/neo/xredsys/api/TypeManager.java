package neo.xredsys.api;

/**
 * Lookup of built-in and custom types per category, with variants limited to one publication. Type
 * equality is category plus id, so a returned Type matches any other with the same pair.
 */
public interface TypeManager
{
	/**
	 * Creates a custom Type.
	 * 
	 * @param pCategory
	 * @param pName
	 */
	void createType(Type.Category pCategory, String pName) throws PersistentStoreException;
	
	
	/**
	 * Get all types in a category.
	 * 
	 * @param pCategory
	 * @return custom and built-in types in a category
	 * @throws PersistentStoreException
	 */
	Type[] getTypes(Type.Category pCategory) throws PersistentStoreException;
	
	
	/**
	 * Gets a type.
	 * Checks for built-in and custom types.
	 * 
	 * @param pType
	 * @return Type
	 * @throws PersistentStoreException
	 */
	public Type getType(Type pType) throws PersistentStoreException;
	
	
	/**
	 * Gets a Type by id.
	 * Checks for built-in and custom types.
	 * 
	 * @param pId
	 * @return Type
	 * @throws PersistentStoreException
	 */
	Type getType(Type.Category pCategory, int pId) throws PersistentStoreException;
	
	
	/**
	 * Gets a type by copy name
	 * Checks for built-in and custom types.
	 * 
	 * @param pCategory
	 * @param pName
	 * @return Type
	 * @throws PersistentStoreException
	 */
	Type getType(Type.Category pCategory, String pName) throws PersistentStoreException;
	
	
	/**
	 * Gets all types for a Category that are available for the given publication
	 * 
	 * @param pPublication
	 * @param pCategory
	 * @return types for a category available to the given publication
	 * @throws PersistentStoreException
	 */
	Type[] getTypes(Publication pPublication, Type.Category pCategory) throws PersistentStoreException;
	
	
	/**
	 * Get the Type that is available for the given publication
	 * 
	 * @param pPublication
	 * @param pType
	 * @return type available to the given publication
	 * @throws PersistentStoreException
	 */
	Type getType(Publication pPublication, Type pType) throws PersistentStoreException;
	
	
	/**
	 * Get the Type that is available for the given publication selected by type id.
	 * 
	 * @param pPublication
	 * @param pCategory
	 * @param pId
	 * @return type available to the given publication
	 * @throws PersistentStoreException
	 */
	Type getType(Publication pPublication, Type.Category pCategory, int pId) throws PersistentStoreException;
	
	
	/**
	 * Get the Type that is available for the given publication selected by type name.
	 * 
	 * @param pPublication
	 * @param pCategory
	 * @param pName
	 * @return type available to the given publication
	 * @throws PersistentStoreException
	 */
	Type getType(Publication pPublication, Type.Category pCategory, String pName) throws PersistentStoreException;
	
	
	/**
	 * Tells the type manager to wipe out all its caches.
	 * This is only necessary when types in tables have been modified directly, without
	 * using the TypeManager interface.
	 * 
	 * @param pCategory category to reset.  If null, all cached data will be erased.
	 */
	void resetType(Type.Category pCategory);
}
