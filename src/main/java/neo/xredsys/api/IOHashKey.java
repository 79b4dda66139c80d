package neo.xredsys.api;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.Validate;

/**
 * This class represents the key which is used to access this instance within the IO API.
 * An IO object is uniquely identified by its object type (as defined in request) and
 * its object ID. Please note that equality and comparison of hash keys are solely based
 * on their IDs and do not use the associated object reference.<p>
 * User access evaluation is a mandatory part of creating (restricted) IOObjects. To this
 * end associating a publication ID is mandatory. <code>ID_INVALID</code> will be used
 * if the actual or necessary publication ID is not known.
 */

public class IOHashKey implements Serializable {

    /**
     * Used by toURI, valueOf and isInternalURI alike; changing it makes previously created URIs
     * unparseable by valueOf.
     */
    static final String SCHEME = "internal";
    private final IOAtom.ObjectType mObjectType;
    private final int mObjectId;
    private final int mPublicationId;

    /**
     * Constructs a hash key for an {@link IOObject} with the specified type, ID, and publication
     * ID.
     *
     * @param pObjectType type of the object
     * @param pObjectId object ID
     * @param pPubId publication ID
     */
    public IOHashKey( final int pObjectType,
                      final int pObjectId,
                      final int pPubId) {
        // Maps the int through toObjectType, so an unmapped ID is lost: new IOHashKey(7,
        // 5).getObjectType() returns 11.
        this(IOAtom.ObjectType.toObjectType(pObjectType), pObjectId, pPubId);
    }

    /**
     * Constructs a hash key for an {@link IOObject} with the specified type and ID; the
     * publication ID is {@link IOAtom#ID_INVALID}.
     *
     * @param pObjectType type of the object
     * @param pObjectId object ID
     */
    public IOHashKey( final int pObjectType,
                      final int pObjectId) {
        // Keys built without a publication ID are never valid by isValid.
        this(pObjectType, pObjectId, IOAtom.ID_INVALID);
    }

    /**
     * Constructs a hash key for an {@link IOObject} with the specified type and ID.
     *
     * @param pObjectType type of the object
     * @param pObjectId object ID
     */
    public IOHashKey( final IOAtom.ObjectType pObjectType,
                      final int pObjectId) {
        this(pObjectType, pObjectId, IOAtom.ID_INVALID);
    }

    /**
     * Constructs a hash key for an {@link IOObject} with the specified type and ID.
     *
     * @param pObjectType type of the object
     * @param pObjectId object ID
     */
    public IOHashKey( final String pObjectType,
                      final int pObjectId) {
     // Expects the type's name as in getObjectTypeName, e.g. "usergroup"; any other string gives
     // an unknown type.
     this(IOAtom.ObjectType.toObjectType(pObjectType), pObjectId, IOAtom.ID_INVALID);
    }

    /**
     * Constructs a hash key for an {@link IOObject} with the specified type, ID and publication ID.
     *
     * @param pObjectType type of the object
     * @param pObjectId object ID
     * @param pubId publication ID
     */
    public IOHashKey( final IOAtom.ObjectType pObjectType,
                      final int pObjectId, final int pubId) {
        // No checks are made here; pObjectType must not be null, or hashCode, getObjectType and
        // toString throw NullPointerException.
        mObjectType = pObjectType;
        mObjectId   = pObjectId;
        mPublicationId = pubId;

    }

    public boolean isValid()
    {
        // Requires all three parts; a key from valueOf or the two-argument constructors is
        // therefore never valid.
        return mObjectType != IOAtom.ObjectType.unknown
                && mObjectId != IOAtom.ID_INVALID
                && mPublicationId !=IOAtom.ID_INVALID;
    }


    /**
     * Returns whether this object is equal to the specified object for the purpose of
     * collections and lookups. The only way this condition is true is that the specified
     * object is of the same class and has the same object type and object ID; the
     * publication ID is not compared.
     *
     * @param o other object
     *
     * @return <code>true</code> if <code>o</code> is an <code>IOHashKey</code> of the same class
     *         as this object and has the same object type and ID as this
     *
     * @see #hashCode()
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match: a subclass instance never equals an IOHashKey, even with the same
        // type and ID.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final IOHashKey ioHashKey = (IOHashKey) o;

        // The publication ID is deliberately ignored: (1, 42, 5) equals (1, 42, 7), so such keys
        // collide in maps and sets.
        if (mObjectId != ioHashKey.mObjectId) {
            return false;
        }
        if (mObjectType != ioHashKey.mObjectType) {
            return false;
        }

        return true;
    }

    /**
     * Returns a hashcode to be used by collections.
     *
     * @return a hash code value for this object
     *
     * @see #equals(Object)
     */
    public int hashCode() {
        int result;
        // Matches equals by leaving the publication ID out; e.g. type 1 and ID 42 give 31 * 1 + 42
        // = 73.
        result = mObjectType.getObjectTypeId();
        result = 31 * result + mObjectId;
        return result;
    }

    public IOAtom.ObjectType getObjectTypeAsObjectType() {
        return mObjectType;
    }


    /**
     * Returns the type id of the object this hash key represents, as specified in
     * <code>IOAtom</code>. Types that are not known yield {@link IOAtom#OBJECTTYPE_UNKNOWN}.
     *
     * @return type of the object represented by this hash key
     * @see IOAtom
     */
    public int getObjectType() {
        return mObjectType.getObjectTypeId();
    }


    /**
     * Returns a copy of this hash key with the specified object type.
     *
     * @param pObjectType type of the object represented by the new hash key
     *
     * @return a modified copy of this hash key with the type added or changed
     * @see IOAtom
     */
    public IOHashKey setObjectType( final int pObjectType) {
        // Keys are immutable, so the result must be used; an unmapped type ID becomes unknown in
        // the copy.
        return new IOHashKey(pObjectType,mObjectId,mPublicationId);
    }

    /**
     * Returns  the ID of the object this hash key represents. The ID is a non-zero integer that
     * is unique for this type of object. The method will return {@link IOAtom#ID_INVALID} for any
     * object with an as of yet unset or unknown ID.
     *
     * @return ID of the object represented by this hash key
     */
    public int getObjectId() {
        return mObjectId;
    }

    /**
     * Sets the ID for the object represented by this hash key. The ID is a non-zero integer that
     * is unique for this type of object.
     *
     * @param pObjectId ID of the object represented by this hash key
     * @return a modified copy of this hash key with the object ID added or changed
     */
    public IOHashKey setObjectId( final int pObjectId) {
        // Goes through the int constructor, which maps the type ID back to the same enum constant.
        return new IOHashKey(mObjectType.getObjectTypeId(),
                pObjectId,mPublicationId);
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public IOHashKey setPublicationId( final int pPublicationId) {
        return new IOHashKey(mObjectType.getObjectTypeId(),
                mObjectId,pPublicationId);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Format example: "(type=1 ,id=42 ,pubId=-1)".
        sb.append("(type=").append(getObjectType());
        sb.append(" ,id=").append(getObjectId());
        sb.append(" ,pubId=").append(getPublicationId());
        sb.append(")");
        return sb.toString();
    }

    /**
     * @return an internal URI representing this IOHashKey Object, may
     * be used for use as a global reference.
     */
    public final URI toURI() {
        // The publication ID is not part of the URI; valueOf yields a key that is equal to this
        // one but carries ID_INVALID.
        return createURI(this.getObjectType(),this.getObjectId());
    }

    /**
     * Creates a global URI for an IO object.
     * @param pType the object type
     * @param pId the object id
     * @return URI corresponding to the params
     */
    public static URI createURI(final int pType, final int pId) {
        final IOAtom.ObjectType ot = IOAtom.ObjectType.toObjectType(pType);
        return createURI(ot,pId);
    }

    /**
     * Creates a global URI for an IO object.
     * @param pObjectType the object type
     * @param pObjectId the object id
     * @return URI corresponding to the params
     */
    public static URI createURI(final IOAtom.ObjectType pObjectType, final int pObjectId) {
        // An unknown type is refused because valueOf rejects it, so such a URI could never be read
        // back.
        if(pObjectType == IOAtom.ObjectType.unknown) {
            throw new IllegalArgumentException("Unknown object type: " + pObjectType);
        }
        try {
           // With no host this gives an opaque-free form such as "internal:/article/42".
           return new URI(SCHEME,null,"/" + pObjectType.getObjectTypeName() + "/" + pObjectId,null);
        }
        catch (URISyntaxException ex) {
            // Rethrown unchecked so that callers need not handle URISyntaxException.
            throw new RuntimeException("Unable to construct URI for " + pObjectType.getObjectTypeName() + " " + pObjectId,ex);
        }
    }

    /**
     * @param pURI a URI
     * @return {@code true} if the specified URI uses the scheme handled by this hash key
     */
    public static boolean isInternalURI( final URI pURI) {
     return pURI != null && SCHEME.equals(pURI.getScheme());
    }


    /**
     * Creates a new IOHashKey instance given the global URI that was created using
     *  {@link #toURI()}.
     *
     * @param pURI a URI
     * @return corresponding IO hash key
     * @throws IllegalArgumentException if the specified URI is {@code null} or unparseable
     */
    public static IOHashKey valueOf( final URI pURI) {
        // Every Validate failure throws IllegalArgumentException, as documented.
        Validate.notNull(pURI);
        Validate.isTrue(SCHEME.equals(pURI.getScheme()), "IOHashKey only supports the " + SCHEME + " scheme: " + pURI);
        Validate.isTrue(pURI.getHost() == null, "IOHashKey does not support hostname in URIs: " + pURI);
        Validate.notNull(pURI.getPath(), "IOHashKey must have a path: " + pURI);
        final int s1 = pURI.getPath().indexOf('/');
        Validate.isTrue(s1 == 0, "Path must start with '/': " + pURI);
        // For "/article/42", s1 = 0 and s2 = 8, giving type name "article" and ID text "42".
        final int s2 = pURI.getPath().indexOf('/', s1+1);
        Validate.isTrue(s2 > 0, "Path does not contain object ID: " + pURI);
        final String typeName = pURI.getPath().substring(s1+1, s2);
        final IOAtom.ObjectType type = IOAtom.ObjectType.toObjectType(typeName);
        Validate.isTrue(type != IOAtom.ObjectType.unknown, "Unknown type " + typeName + ": " + pURI);
        // Takes the rest of the path as the ID; non-numeric text, an empty ID or extra segments
        // such as "/article/42/x" make parseInt throw NumberFormatException. A negative ID such as
        // "-1" is accepted.
        final int objectId = Integer.parseInt(pURI.getPath().substring(s2+1));
        // The publication ID is not carried in the URI, so the returned key has ID_INVALID.
        return new IOHashKey(type.getObjectTypeId(),objectId);
    }
}
