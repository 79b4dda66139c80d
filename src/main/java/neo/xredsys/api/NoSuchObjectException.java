/*
 * Unchecked exception signalling a missing object, which can carry the object's type and id. A
 * type of -1 marks that none were given, and getMessage then leaves them out.
 */
package neo.xredsys.api;

import org.apache.commons.lang.StringUtils;

/**
 * An exception that indicates that a target object was not found.
 *
 */

public class NoSuchObjectException extends RuntimeException {

	private final int object_type;

	private final int object_id;

	public NoSuchObjectException(String message, int type, int id) {
		super(message);
		object_type = type;
		object_id = id;
	}

	public NoSuchObjectException(String message) {
		super(message);
		object_type = -1;
		object_id = -1;
	}

	public NoSuchObjectException() {
		this((String) null);
	}

	public NoSuchObjectException(String pMessage, final Exception pRootCause) {
		super(pMessage, pRootCause);
	    object_type = -1;
	    object_id = -1;
	}

    public NoSuchObjectException(final IOHashKey pDidNotExist, final Exception pRootCause) {
        // The message is built from the key's capitalized type name and its object id.
        this(StringUtils.capitalize(pDidNotExist.getObjectTypeAsObjectType().getObjectTypeName()) +
            " with id='" + pDidNotExist.getObjectId() + "' does not exist");
        // The cause is attached afterwards because the delegated constructor takes only a message.
        this.initCause(pRootCause);
    }

	public java.lang.String getMessage() {
		// For example, the message "gone" with type 5 and id 12 yields "gone (type=5;id=12)".
		if (object_type == -1) {
			return super.getMessage();
		} else {
			return super.getMessage()
					+ " (type=" + object_type + ";id=" + object_id + ")";
		}
	}

	public int getObjectId() {
		return this.object_id;
	}

	public int getObjectType() {
		return this.object_type;
	}

}
