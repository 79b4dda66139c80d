package neo.xredsys.api;

import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;

/** This represents an object IO event in the system.
 * All object events in the system originate from the core api
 * and are distributed to their listeners via the event manager.<BR><BR>
 */

public class IOEvent extends EventObject {

    /** twintower internal type constant: object creation. */
    public final static int OBJECT_CREATED = 1;
    /** twintower internal type constant: object deletion. */
    public final static int OBJECT_DELETED = 2;
    /** twintower internal type constant: object modification (e.g. through an update). */
    public final static int OBJECT_MODIFIED = 3;
    /** twintower internal type constant: object state change (e.g. modification date alone). */
    public final static int OBJECT_STATE_CHANGED = 4;

    /** twintower internal type constant: object added to pool/catalog/section. */
    public final static int OBJECT_ADDED_TO = 101;
    /** twintower internal type constant: object relation broken. */
    public final static int OBJECT_REMOVED_FROM = 102;
    /** twintower internal type constant: object relation modified. */
    public final static int OBJECT_RELATION_CHANGED = 103;


    /**
     * The lock types are legal only for single-object events; the array constructors reject them
     * with IllegalArgumentException.
     */
    public final static int OBJECT_LOCKED = 201;
    /** twintower internal type constant: an object in the cabinet has been unlocked */
    public final static int OBJECT_UNLOCKED = 202;
    /** twintower internal type constant: an object in the cabinet has been broken */
    public final static int OBJECT_LOCK_BROKEN = 203;
    /** twintower internal type constant: an object in the cabinet has been taken */
    public final static int OBJECT_LOCK_TAKEN = 204;

    /** Legal types for an object IOEvent */
    public static final int[] LEGAL_TYPES_OBJECT = { OBJECT_CREATED,
                                                     OBJECT_DELETED,
	                                                 OBJECT_MODIFIED,
                                                     OBJECT_STATE_CHANGED,
        OBJECT_LOCKED,  OBJECT_UNLOCKED, OBJECT_LOCK_BROKEN, OBJECT_LOCK_TAKEN };

    /** Legal types for an array of objects IOEvent */
    public static final int[] LEGAL_TYPES_OBJECT_ARRAY = { OBJECT_CREATED,
                                                           OBJECT_DELETED,
                                                           OBJECT_MODIFIED,
                                                           OBJECT_STATE_CHANGED };

    /** Legal types for a relational IOEvent */
    public static final int[] LEGAL_TYPES_RELATION = { OBJECT_ADDED_TO,
                                                       OBJECT_REMOVED_FROM,
                                                       OBJECT_RELATION_CHANGED };

    /** Legal types for an array of relational objects IOEvent */
    public static final int[] LEGAL_TYPES_RELATION_ARRAY = { OBJECT_ADDED_TO,
                                                             OBJECT_REMOVED_FROM };


    /** Local Origin */
    public static final int ORIGIN_LOCAL = 0;

    /** Remote Origin */
    public static final int ORIGIN_REMOTE = 1;


    int type;
	private boolean isMultiple = false;
    IOHashKey objectKey;
    IOHashKey[] objectKeys;
    IOHashKey relationKey;
    int[] legalTypes;
    int origin = ORIGIN_LOCAL;

    /**
     * Per-event attributes; never null after construction, since setParameter(HashMap) is
     * package-private and the copy constructor always builds a new map.
     */
    private HashMap parameter = new HashMap();

	/**
	 * Construct a single object event.
	 *
	 * @param source The object that originated the event
	 * @param type The type of IO event this refers to
	 * @param objectKey the hash key for the object
     * @param origin The origin (local/remote) of this iO event
	 */
	public IOEvent( Object source, int type, IOHashKey objectKey, int origin ) throws IllegalArgumentException {
		super( source );
		// Checks the key before the type, so a null key and an illegal type together report the
		// null key.
		if( objectKey == null ) throw new IllegalArgumentException( "null object in IOEvent" );
		// legalTypes must be set before setType, because isLegalType returns false while
		// legalTypes is null and every type would then be rejected.
		this.legalTypes = LEGAL_TYPES_OBJECT;
		setType( type );
		this.objectKey = objectKey;
        // Single events also fill objectKeys, so getObjects, getObjectIds and getObjectTypes work
        // uniformly, returning one element.
        this.objectKeys = new IOHashKey[]{objectKey};
        this.origin = origin;
	}

	/**
	 * Construct a multiple-object event.
	 *
	 * @param source The object that originated the event
	 * @param type The type of IO event this refers to
     * @param objectKeys the objects the event is associated with
     * @param origin The origin (local/remote) of this iO event
	 */
	public IOEvent( Object source, int type, IOHashKey[] objectKeys, int origin )
		throws IllegalArgumentException
	{
		super( source );
        this.isMultiple = true;
        // Rejects a null or empty array; null elements inside it are not checked here, and
        // toString or getObjectTypes would throw on them.
        if( objectKeys == null || objectKeys.length == 0 ) {
            throw new IllegalArgumentException( "null array or zero length array in IOEvent" );
        }
        this.legalTypes = LEGAL_TYPES_OBJECT_ARRAY;
        setType( type );
        // The caller's array is stored, not copied, so later changes to it show through this
        // event.
        this.objectKeys = objectKeys;
        if( objectKeys != null && objectKeys.length > 0 ) {
            // The first key doubles as the single object key, so getObjectKey never returns null
            // for multiple events.
            this.objectKey = objectKeys[0];
        }
        this.origin = origin;
    }

    /**
     * Construct a single object relation event.
     *
     * @param source the object that originated the event
     * @param type the type of IO event this refers to
     * @param objectKey first object
     * @param relationKey the hash key of the related object
     * @param origin The origin (local/remote) of this iO event
     */
    public IOEvent( Object source, int type, IOHashKey objectKey, IOHashKey relationKey, int origin )
            throws IllegalArgumentException {
        super( source );
        // Both keys are required; a non-null relationKey is what makes isRelationEvent true.
        if( objectKey == null || relationKey == null ) {
            throw new IllegalArgumentException( "null object in IOEvent" );
        }
        this.legalTypes = LEGAL_TYPES_RELATION;
        setType( type );
        this.objectKey = objectKey;
        this.objectKeys = new IOHashKey[]{objectKey};
        this.relationKey = relationKey;
        this.origin = origin;
    }

    /**
     * Construct a multiple-object relational event.
     *
     * @param source the object that originated the event
     * @param type the type of IO event this refers to
     * @param objectKeys the related objects that the event is associated with
     * @param relationKey the key of the related Object
     * @param origin The origin (local/remote) of this iO event
     */
    public IOEvent( Object source, int type, IOHashKey[] objectKeys, IOHashKey relationKey, int origin )
            throws IllegalArgumentException {
        super( source );
        this.isMultiple = true;
        if( objectKeys == null || objectKeys.length == 0 ) {
            throw new IllegalArgumentException( "null array or zero length array in IOEvent" );
        }
        if( relationKey == null ) {
            throw new IllegalArgumentException( "null array or zero length array in IOEvent" );
        }
        // OBJECT_RELATION_CHANGED is legal for a single relation event but not for the array form.
        this.legalTypes = LEGAL_TYPES_RELATION_ARRAY;
        setType( type );
        this.objectKeys = objectKeys;
        if( objectKeys != null && objectKeys.length > 0 ) {
            this.objectKey = objectKeys[0];
        }
        this.relationKey = relationKey;
        this.origin = origin;
    }

    /**
     * The four short constructors below all default to ORIGIN_LOCAL.
     */
    public IOEvent( Object source, int type, IOHashKey objectKey ) throws IllegalArgumentException {
        this( source, type, objectKey, ORIGIN_LOCAL );
    }

    public IOEvent( Object source, int type, IOHashKey[] objectKeys )
            throws IllegalArgumentException {
        this( source, type, objectKeys, ORIGIN_LOCAL );
    }

    public IOEvent( Object source, int type, IOHashKey objectKey, IOHashKey relationKey )
            throws IllegalArgumentException {
        this( source, type, objectKey, relationKey, ORIGIN_LOCAL );
    }

    public IOEvent( Object source, int type, IOHashKey[] objectKeys, IOHashKey relationKey )
            throws IllegalArgumentException {
        this( source, type, objectKeys, relationKey, ORIGIN_LOCAL );
    }


    /**
     * Copy constructor; the parameter map is copied.
     *
     * @param pEvent the event to copy
     */
    public IOEvent(final IOEvent pEvent) {
        // The copy shares the key arrays and parameter values with the original; only the map
        // itself is new, so new parameters set on the copy do not show in the original. The type
        // is not re-checked.
        super( pEvent.getSource() );

        this.type = pEvent.type;
        this.isMultiple = pEvent.isMultiple;
        this.objectKey = pEvent.objectKey;
        this.objectKeys = pEvent.objectKeys;
        this.relationKey = pEvent.relationKey;
        this.legalTypes = pEvent.legalTypes;
        this.origin = pEvent.origin;
        this.parameter = new HashMap( pEvent.parameter );
    }


    /**
     * @param pSource the new source of this event
     */
    public void setSource(final Object pSource) {
        // Replaces the protected source field inherited from EventObject; getSource returns the
        // new value afterwards.
        source = pSource;
    }


    /** Set the type of IO event this refers to.
     * @param type The type int representing the type of IO event.
     */
    private void setType( int type ) throws IllegalArgumentException {
        // Throws IllegalArgumentException for any type not in this event's legalTypes, e.g. 201 on
        // an array event.
        if( !isLegalType( type ) ) throw new IllegalArgumentException(
            "Illegal type in IOEvent: " + type );
        this.type = type;
    }


    /** Gets the type of IO event this refers to.
     * @return an int representing the type of IO event.
     */
    public int getType() {
        return type;
    }

    /** Check validity of  IO event type for this class
     * @return true if the type is one of the legal types.
     */
    private boolean isLegalType( int type ) {
        if( legalTypes == null ) return false;
        for( int i =  0; i < legalTypes.length; ++i ) {
            if( legalTypes[ i ] == type ) return true;
        }
        return false;
    }


    /**
     * Returns the origin (local/remote) of this iO event.
     *
     * @return the origin of this iO event
     */
    public int getOrigin() {
        return origin;
    }

    private void setOrigin(int o) {
        origin = o;
    }


    /**
	 * Returns whether the event is a multiple-object event.
	 *
	 * @return true if the event is a multiple-object event
	 */
	public boolean isMultiple()
	{
		return isMultiple;
	}

    public boolean isRelationEvent() {
        return relationKey != null;
    }

	/**
	 * Returns whether this is a multiple relation event
	 *
	 * @return true if it is a multiple relation event.
	 */
	public boolean isRelationMultiple()
	{
		// A multiple relation event therefore has only objectKeys and relationKey, with objectKey
		// equal to objectKeys[0].
		return this.isMultiple() && this.isRelationEvent();
	}

    /**
     * Returns the hashkey of the object the event is associated with.
     *
     * @return the hash key
     */
    public IOHashKey getObjectKey(){
        return objectKey;
    }

    /**
     * Returns the hashkeys of the objects the event is associated with.
     *
     * @return an array of hashkeys
     */
    public IOHashKey[] getObjectKeys() {
        return objectKeys;
    }

    /**
     * Returns the hash key of the related object(s)
     *
     * @return the hashkey of the relation
     */
    public IOHashKey getRelationObjectKey() {
        return relationKey;
    }

	/**
	 * Returns the object the event is associated with.
	 *
	 * @return the object
     * @exception SQLException if an error occurs during object retrieval
     * @exception NoSuchObjectException if the object has been deleted or otherwise gone
	 */
	public IOObject getObject()
		throws SQLException, NoSuchObjectException {
		if( objectKey == null ) return null;
		// Loads through the global API on every call; nothing is cached on the event, so the
		// result reflects the object's current state, not its state when the event was raised.
		return IOAPI.getAPI().getObjectLoader().getObject( objectKey );
	}

    /**
     * Returns the objects the event is associated with.
     *
     * @return an array of IO Objects
     * @exception SQLException if an error occurs during object retrieval
     */
    public IOObject[] getObjects()
            throws SQLException, NoSuchObjectException
    {
        if( objectKeys == null ) {
            return null;
        }
        // Keys are loaded one by one; the first failure throws and no partial array is returned.
        IOObject[] ret = new IOObject[ objectKeys.length ];
        for( int i = 0; i < objectKeys.length; ++i ) {
            ret[i] = IOAPI.getAPI().getObjectLoader().getObject( objectKeys[i] );
        }
        return ret;
    }

    /**
     * Returns the related IO Object
     *
     * @return the IO object
     * @exception SQLException if an error occurs during object retrieval
     * @exception NoSuchObjectException if object has been deleted
     */
    public IOObject getRelationObject()
            throws SQLException, NoSuchObjectException
    {
        if( relationKey == null ) {
            return null;
        }
        return IOAPI.getAPI().getObjectLoader().getObject( relationKey );
    }

    /**
     * Returns the object type of the object the event is associated with
     *
     * @return the objectType
     */
    protected int[] getObjectTypes() {
        // Returns an empty array rather than null, unlike getObjects.
        if( objectKeys == null ) {
            return new int[ 0 ];
        }
        int[] result = new int[ objectKeys.length ];
        for( int i = 0; i < result.length; ++i ) {
            result[ i ] = objectKeys[ i ].getObjectType();
        }
        return result;
    }

    /**
     * Returns the object id
     *
     * @return the objectId
     */
    protected int[] getObjectIds() {
        if( objectKeys == null ) {
            return new int[ 0 ];
        }
        int[] result = new int[ objectKeys.length ];
        for( int i = 0; i < result.length; ++i ) {
            result[ i ] = objectKeys[ i ].getObjectId();
        }
        return result;
    }

	/**
	 * Returns a string with some of this instance's internals information.
	 *
	 **/
	public String toString() {
		// Example for a single object event: "neo.xredsys.api.IOEvent: Single object event of type
		// 3: (type=1 ,id=42 ,pubId=-1) attr: {}". Keys in the multiple forms are appended with no
		// separator between them.
		StringBuffer sb = new StringBuffer( getClass().getName() );
		sb.append( ": " );
		if( isRelationEvent() ) {
			if( isRelationMultiple() ) {
				sb.append( "Multiple relation event of type " ).append( getType() );
				sb.append( ": " );
				sb.append( getRelationObjectKey().toString() );
				sb.append( " -> [" );
				IOHashKey[] keys = getObjectKeys();
				for( int i = 0; i < keys.length; ++i ) sb.append( keys[ i ].toString() );
				sb.append( "]" );
			} else {
				sb.append( "Single relation event of type " ).append( getType() );
				sb.append( ": " );
				sb.append( getObjectKey().toString() );
				sb.append( " -> " );
				sb.append( getRelationObjectKey() );
			}
		} else if( isMultiple() ) {
			sb.append( "Multiple object event of type " ).append( getType() );
			sb.append( ": [" );
			IOHashKey[] keys = getObjectKeys();
			for( int i = 0; i < keys.length; ++i ) sb.append( keys[ i ].toString() );
			sb.append( "]" );
		} else {
			sb.append( "Single object event of type " ).append( getType() );
			sb.append( ": " );
			sb.append( getObjectKey().toString() );
		}
        sb.append(" attr: " + parameter);

		return sb.toString();
	}

    /**
     * map-based parameter
     */
    HashMap getParameter(){
        // Returns the live map; changes made by the caller affect this event.
        return this.parameter;
    }

    /**
     * map-based parameter
     */
    void setParameter(HashMap pParameter){
        // Stores the given map itself, not a copy, so it is then shared with the caller.
        if (this.parameter != pParameter){
            this.parameter = pParameter;
        }
    }

    /**
     * map-based  parameter
     */
    public Object getParameter(Object pName){
        return getParameter().get(pName);
    }

    /**
     * map-based  parameter
     */
    public void setParameter(Object pName, Object pValue){
        getParameter().put(pName, pValue);
    }

}
