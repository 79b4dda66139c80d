package neo.xredsys.api;

import neo.xredsys.URIProtectionDomain;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Protection domain scoped to one object, identified by its IOHashKey, together with the ID of the
 * publication hosting that object.
 */
public class IOHashKeyProtectionDomain extends URIProtectionDomain {
	private final IOHashKey mKey;
	private final int mPublicationId;

	/**
	 * @param pKey
	 *            that points to the object for which this
	 *            {@link ProtectionDomain} implementation represents.
	 * @param pPublicationId
	 *            the ID of the publication that hosts the actual object.
	 */
	public IOHashKeyProtectionDomain(IOHashKey pKey, int pPublicationId) {
		// pKey must not be null. Its URI and object type name become the domain's identity in the
		// superclass.
		super(pKey.toURI(),
				pKey.getObjectTypeAsObjectType().getObjectTypeName());
		mKey = pKey;
		mPublicationId = pPublicationId;
	}

	/**
	 * Creates a {@link ProtectionDomain} with the given ID.
	 * 
	 * @param pId
	 *            the ID of this {@link ProtectionDomain}.
	 * @param pKey
	 *            that points to the object for which this
	 *            {@link ProtectionDomain} implementation represents.
	 * @param pPublicationId
	 *            the ID of the publication that hosts the actual object.
	 */
	public IOHashKeyProtectionDomain(int pId, IOHashKey pKey, int pPublicationId) {
		super(pId, pKey.toURI(),
				pKey.getObjectTypeAsObjectType().getObjectTypeName());
		mKey = pKey;
		mPublicationId = pPublicationId;
	}

	/**
	 * Constructs this instance from the string representation of this
	 * {@link ProtectionDomain} object.
	 * 
	 * @param pEncodedDomain
	 *            e.g. <code>Section:58</code>.
	 * @param pPublicationId
	 *            the ID of the publication that hosts the actual object.
	 */
	public IOHashKeyProtectionDomain(String pEncodedDomain, int pPublicationId) {
		// The string is parsed into a key first. For example, "Section:58" yields type "Section"
		// and object ID 58.
		this(extractHashKey(pEncodedDomain), pPublicationId);
	}

	/**
	 * Returns the ID of the object this {@link ProtectionDomain} scopes to.
	 */
	public int getObjectId() {
		return mKey.getObjectId();
	}

	/**
	 * Returns the ID of the publication into which the actual object belongs
	 * to.
	 */
	@Override
	public int getPublicationId() {
		return mPublicationId;
	}

	/**
	 * Returns a String representation of this instance in the format
	 * <code>Section:58</code>.
	 */
	public String toString() {
		// Produces the same "Type:id" shape that the String constructor accepts.
		return getType() + ":" + getObjectId();
	}

	/**
	 * Extracts an {@link IOHashKey} instance from an encoded
	 * {@link ProtectionDomain} String.
	 * 
	 * @param pEncodedDomain
	 *            e.g. <code>Section:58</code>.
	 * 
	 * @return a respective {@link IOHashKey} instance.
	 * 
	 * @exception IllegalArgumentException
	 *                if <code>pEncodedDomain</code> can't be parsed.
	 */
	private static IOHashKey extractHashKey(String pEncodedDomain) {
		final String[] parts = pEncodedDomain.split(":");
		// Exactly one colon is required. "Section", "a:b:c" and "Section:" (split drops the
		// trailing empty part) all fail with IllegalArgumentException.
		Validate.isTrue(parts.length == 2);

		final IOAtom.ObjectType type = IOAtom.ObjectType
				.toObjectType(parts[0]);

		// NumberUtils.toInt returns 0 for a non-numeric part, so "Section:x" gives object ID 0
		// rather than an exception.
		return new IOHashKey(type, NumberUtils.toInt(parts[1]));

	}
}
