package neo.xredsys.auth;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Collects IOObjectPermission. {@link neo.xredsys.auth.ContentTypePermission}
 * doesn't use this class but instead implements a specialized PermissionCollection.
 * @see java.security.PermissionCollection
 * @see java.security.Permission
 */
public class IOObjectPermissionCollection extends PermissionCollection {

	/** Map with permissions by numeric path; negative keys hold global permissions. */
	protected Map<Integer, ECEPermission> mPermissions = new HashMap<Integer, ECEPermission>();

	/** Log4j instance, restored after deserialization. */
	protected transient Logger mLogger = Logger.getLogger(getClass());

	/** {@inheritDoc} */
	@Override
	public void add(Permission p) {
		// The read-only check runs before the type check, so a read-only collection rejects
		// everything with SecurityException.
		if (isReadOnly()) {
			throw new SecurityException("Can't add to read only collection.");
		}

		if (p instanceof IOObjectPermission == false) {
			throw new IllegalArgumentException("Adding permission of wrong type: " + p.getClass().getName());
		}

		IOObjectPermission ecePermission = (IOObjectPermission) p;

		if (this.mLogger.isDebugEnabled()) {
			this.mLogger.debug("Adding permission: " + p.toString());
		}

		// One entry per path. A duplicate path merges actions into a new permission rather than
		// adding a second entry.
		Integer key = ecePermission.mPath;
		if (this.mPermissions.containsKey(key)) {
			ECEPermission old = this.mPermissions.get(key);
			ECEPermission merged = old.merge(ecePermission);
			this.mPermissions.put(key, merged);
		}
		else {
			this.mPermissions.put(key, ecePermission);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Enumeration<Permission> elements() {
		// One element per path, holding the merged actions.
		return new IteratorEnumeration(this.mPermissions.values().iterator());
	}

	/** {@inheritDoc} */
	@Override
	public final boolean implies(final Permission pPermission) {
		boolean implies = isAllowedWith(pPermission);

		if (this.mLogger.isDebugEnabled()) {
			this.mLogger.debug(this + (implies ? " implies " : " does not imply ") + pPermission);
		}

		return implies;
	}

	/** Auxiliary method for determining requested permission. */
	protected boolean isAllowedWith(Permission pPermission) {
		if (pPermission instanceof IOObjectPermission == false) {
			return false;
		}

		IOObjectPermission ecePermission = (IOObjectPermission) pPermission;


		// The global entry is checked before the entry for the exact id.
		if (impliesPublicationPermission(ecePermission)) {
			return true;
		}

		Integer path = ecePermission.mPath;

		// Only the exact path key is consulted. There is no wildcard scan.
		ECEPermission permission = this.mPermissions.get(path);
		if (permission != null) {
			return permission.implies(ecePermission);
		}

		return false;
	}

	protected final boolean impliesPublicationPermission(IOObjectPermission pPermission) {
		// The global key is the negated path, so a request for id 12 consults the entry stored
		// under -12. For path 0 the global key and the direct key coincide.
		Integer globalKey = -pPermission.mPath;
		if (this.mPermissions.containsKey(globalKey)) {
			ECEPermission global = this.mPermissions.get(globalKey);
			if (this.mLogger.isDebugEnabled()) {
				this.mLogger.debug("User has global permission: " + global.toString());
			}

			// A global entry that does not imply the request falls through to the direct lookup.
			if (global.implies(pPermission)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return new ToStringBuilder(this).append(this.mPermissions).toString();
	}

	/**
	 * Restores the logger after deserialization.
	 * @return This object
	 * @throws ObjectStreamException if something gets wrong
	 */
	private Object readResolve() throws ObjectStreamException {
		this.mLogger = Logger.getLogger(getClass());
		return this;
	}

	/**
	 * Restores the logger after deserialization, also for subclasses.
	 * @param pIn stream to read from
	 * @throws IOException on read errors
	 * @throws ClassNotFoundException if a class cannot be found
	 */
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
		pIn.defaultReadObject();
		this.mLogger = Logger.getLogger(getClass());
	}

}
