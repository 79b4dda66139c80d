package neo.xredsys.api;

/**
	A representation of an item in the cache.
	@see neo.xredsys.api.DoubleLinkedListElement
	@see neo.xredsys.api.IOObject
*/
public class CacheElement extends DoubleLinkedListElement {

    /**
     * These fields are package-visible, so code in this package may read or change them without
     * the setters. Times are milliseconds as returned by System.currentTimeMillis().
     */
    IOObject object;
    long insertedTime, lastUsedTime;

    /**
    	Creates a CacheElement instance with the specified object,
    	the next and previous elements will be set to null.
    	The inserted and last used times will be set to
    	the current time.
    	@param object The IOObject to store in the CacheElement
    */
    public CacheElement(IOObject object) {
	this(object, null, null);
    }

    /**
    	Creates a CacheElement instance with the specified object.
    	@param object The IOObject to store in the CacheElement.
    	@param p The previous element.
    	@param n The next element.
    	The inserted and last used times will be set to
    	the current time.
    	@see neo.xredsys.api.IOObject
    */
    public CacheElement(IOObject object, DoubleLinkedListElement p, DoubleLinkedListElement n) {
	super(p, n);
	this.object = object;
	// Both times start equal, so until a setter changes one of them, lastUsedTime equals
	// insertedTime.
	lastUsedTime = insertedTime = System.currentTimeMillis();
    }

    /**
    	Returns the IOObject stored in this CacheElement.
    	@return The IOObject stored with this CacheElement.
    	@see neo.xredsys.api.IOObject
    */
    public IOObject getObject() {
	return object;
    }

    /**
    	Sets the object stored by this CacheElement instance.
    	@param object The IOObject to store in the CacheElement
    	@see neo.xredsys.api.IOObject
    */
    public void setObject(IOObject object) {
	// No null check is made; a null object is stored as is and later returned by getObject.
	this.object = object;
    }

    /**
    	Returns the time the object was inserted into the cache.
    	@return the value of the inserted time.
    	@see neo.xredsys.api.IOObject
    */
    public long getInsertedTime() {
	return insertedTime;
    }

    /**
    	Set the time the object was inserted into the cache.
    	@param time the new time as returned from System.currentTimeMillis() 
    	@see neo.xredsys.api.IOObject
    	@see java.lang.System#currentTimeMillis()
    */
    public void setInsertedTime(long time) {
	// Neither setter checks its value against the other time, so keeping the two in order is up to
	// the caller.
	insertedTime = time;
    }

    /**
    	Returns the last time the object was used.
    	@return the value of the last used time.
    	@see neo.xredsys.api.IOObject
    	@see #getInsertedTime()
    */
    public long getLastUsedTime() {
	return lastUsedTime;
    }

    /**
    	Set the time the object was last used.
    	@param time the new time as returned from System.currentTimeMillis() 
    	@see neo.xredsys.api.IOObject
    	@see #setInsertedTime(long)
    	@see java.lang.System#currentTimeMillis()
    */
    public void setLastUsedTime(long time) {
	lastUsedTime = time;
    }
}
