package neo.xredsys.api;

import java.util.Map;

/**
	Interface to manage objects and relationships between objects.
	The cache handles two different concepts within the IO, objects and 
	relationships between objects. We store whole objects, but we also
	store the existence of relationships between objects.
	@see neo.xredsys.api.IOObject
*/
public interface CacheManager extends IOEventListener {

	/**
		Cache an IO Object. 
		@param object The object to cache
		@see neo.xredsys.api.IOObject
	*/
	public void cacheObject(IOObject object);

	/**
		Cache several IO Objects. 
		@param objects An array of IO Objects to cache
		@see neo.xredsys.api.IOObject
	*/
	public void cacheObjects(IOObject[] objects);

	/**
		Cache a relationship between objects.
		@param fromKey The object at the start of the relationship
		@param relationType The type of relationship.
		@param toKey The object at the end of the relationship.
		@param attributes The attributes to assign to the relationship. 
	*/
	public void cacheRelationship(IOHashKey fromKey, String relationType, IOHashKey toKey, Map attributes);

	/**
		Cache several relationships between objects.
		@param fromKey The object at the start of the relationship
		@param relationType The type of relationship.
		@param toKeys The objects at the end of the relationships.
		@param attributeSets The attributes to assign to the relationships. 
	*/
	public void cacheRelationship(IOHashKey fromKey, String relationType, IOHashKey[] toKeys, Map[] attributeSets);

	/**
		Get the object identified by the key.
		@param key The key that identifies the object
		@return An IO Object or null.
		@see neo.xredsys.api.IOObject
	*/
	public IOObject getObject(IOHashKey key);

	/**
		Get the objects identified by the keys.
		@param keys An array of keys that identifies the objects.
		@return An array of IO Objects.
		@see neo.xredsys.api.IOObject
	*/
	public IOObject[] getObjects(IOHashKey[] keys);

	/**
		Get the IOHashKey of the object that a relation identified 
		by the pair of a key and a relationship type points to.
		@param fromKey the starting point of the relationship.
		@param relationType The type of relationship.
		@return IOHashKey of the object that the relation points to.
	*/
	public IOHashKey getRelationship(IOHashKey fromKey, String relationType);

	/**
		Get all the IOHashKeys of the objects that a relation identified 
		by the pair of the key and a relationship type points to.
		@param fromKey the starting point of the relationship.
		@param relationType The type of relationship.
		@return IOHashKeys of the objects that the relation points to.
	*/
	public IOHashKey[] getRelationships(IOHashKey fromKey,String relationType);

	/**
		Get the attribute set of the relation identified by the pair 
		of a key and a relationship type.
		@param fromKey the starting point of the relationship.
		@param relationType The type of relationship.
		@return Map holding the attributes of the relation.
	*/
	public Map getAttributeSet(IOHashKey fromKey,String relationType);

	/**
		Get all the attribute sets of the relations identified by the pair 
		of a key and a relationship type.
		@param fromKey the starting point of the relationship.
		@param relationType The type of relationship.
		@return Map array holding the attributes of the relations.
	*/
	public Map[] getAttributeSets(IOHashKey fromKey,String relationType); 
	
	/**
		Drop an object identified by the key.
		@return true If the object was dropped.
		@see neo.xredsys.api.IOObject
	*/
	public boolean dropObject(IOHashKey key);

	/**
		Drop all the objects identified by the keys.
		@return The number of objects dropped.
		@see #dropObject(IOHashKey)
		@see neo.xredsys.api.IOObject
	*/
	public int dropObjects(IOHashKey[] keys);

	/**
		Drop the relation identified by a key and a relationship type. 
		@param fromKey the starting point of the relationship.
		@param relationType The type of relationship.
		@return true if a relation existed, otherwise false
	*/
	public boolean dropRelationship(IOHashKey fromKey,String relationType);

	/**
		Drop n of the LRU (Least Recently Used) objects.
		@param n the number of objects to drop.
		@see #dropLRUObjects()
		@see #getObject(IOHashKey)
		@see neo.xredsys.api.IOObject
	*/
	public void dropLRUObjects(int n);

	/**
		Drop LRU (Least Recently Used) objects from the cache.
		@see #dropLRUObjects(int)
		@see neo.xredsys.api.IOObject
	*/
	public void dropLRUObjects();

}
