/*
 * Collects ContentTypePermission entries in a map keyed by content type and publication, merging
 * the actions of entries that share a key. The implies method looks up the type-specific entry
 * first and falls back to the publication-wide one.
 */
package neo.xredsys.auth;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.lang.Validate;

/**
 * Collection of publications and content type permissions .
 * @see Permission
 * @see PermissionCollection
 */
public final class ContentTypeCollectionPermission extends PermissionCollection {

	/**
	 * The key is "type:publicationId" when a permission has a content type, otherwise the
	 * publication id alone; e.g. a name parsed to publication 5 and type story is stored under
	 * "story:5".
	 */
	private final Map<String, ContentTypePermission> mPermissions = new HashMap<String, ContentTypePermission>();

	/** {@inheritDoc} */
	@Override
	public void add(Permission pPermission) {
		Validate.isTrue(pPermission instanceof ContentTypePermission, "Only ContentTypePermission is allowed");
		if (isReadOnly()) {
			throw new SecurityException("Can't add to read only collection.");
		}

		ContentTypePermission permission = (ContentTypePermission) pPermission;

		String path = getContentTypePath(permission);
		if (path == null) {
			path = permission.publicationId();
		}

		// A second permission for the same key replaces the stored one with a copy whose actions
		// are the union of both.
		ContentTypePermission existingPermission = mPermissions.get(path);
		if (existingPermission != null) {
			existingPermission = (ContentTypePermission) existingPermission.merge(permission);
			mPermissions.put(path, existingPermission);
		}
		else {
			mPermissions.put(path, permission);
		}
	}

	private String getContentTypePath(ContentTypePermission pPermission) {
		return pPermission.contentType() == null ? null : (pPermission.contentType() + ":" + pPermission.publicationId());
	}

	/** {@inheritDoc} */
	@Override
	public boolean implies(Permission pPermission) {
		if (pPermission instanceof ContentTypePermission) {
			ContentTypePermission permission = (ContentTypePermission) pPermission;

			// Without a content type the key is null and this lookup misses, so only the
			// publication-wide entry is consulted; a type-specific miss also falls back to it.
			ContentTypePermission existingPermission = mPermissions.get(getContentTypePath(permission));
			if (existingPermission == null) {
				existingPermission = mPermissions.get(permission.publicationId());
			}
			if (existingPermission != null) {
				return existingPermission.implies(permission);
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Enumeration<Permission> elements() {
		return new IteratorEnumeration(mPermissions.values().iterator());
	}
}
