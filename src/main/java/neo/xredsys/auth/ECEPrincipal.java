package neo.xredsys.auth;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import neo.xredsys.acl.ACLManager;
import neo.xredsys.acl.Role;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Member;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.User;

import org.apache.commons.lang.Validate;

/**
 * An ECEPrincipal class implements any object that can
 * be granted Permission and rights by association.
 */
public class ECEPrincipal implements Principal, Serializable {

	/**
	 * The name is kept because it is the key for reloading the user after deserialization.
	 */
	private final String mName;
	/**
	 * The user is not serialized. readResolve reloads it by name.
	 */
	private transient User mUser;
	/**
	 * This stays null unless resolvePermissions ran, which only the three-argument constructor
	 * does.
	 */
	private Permissions mPermissions;

	/**
	 * JAAS Principal representation for a user.
	 * @param pUser user, must not be null
	 * @throws LoginException
	 */
	public ECEPrincipal(User pUser) throws LoginException {
		Validate.notNull(pUser, "User may not be null");
		this.mName = pUser.getUserName();
		this.mUser = pUser;
	}

	/**
	 * JAAS Principal representation for a user.
	 * @param pUser user
	 * @param pRoleManager role manager
	 * @param pACLManager acl manager
	 * @throws LoginException
	 */
	public ECEPrincipal(User pUser, RoleManager pRoleManager, ACLManager pACLManager) throws LoginException {
		// Permissions are resolved eagerly, so the role and ACL lookups run when the principal is
		// constructed.
		this(pUser);

		resolvePermissions(pRoleManager, pACLManager);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this.mName;
	}

	/**
	 * The user is never null:
	 * @return user
	 */
	public User getUser() {
		return this.mUser;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// This reads the user id, so it needs a loaded user.
		return getClass().getSimpleName() + ":  " + this.mName + "(id=" + this.mUser.getId()+ ")";
	}

	Permissions getPermissions() {
		return this.mPermissions;
	}

	/**
	 * Build the permissions.
	 * @param pRoleManager role manager
	 * @param pACLManager acl manager
	 * @throws LoginException
	 */
	protected void resolvePermissions(RoleManager pRoleManager, ACLManager pACLManager) throws LoginException {
		// Each call starts from a new set and replaces any earlier result.
		this.mPermissions = new Permissions();

		// Basic user permission
		this.mPermissions.add(new UserPermission(getUser(), "read,write"));
		this.mPermissions.add(new ProfilePermission(getUser(), "read,write"));

		// The "all" lookup is passed the same set and runs for every principal, whatever roles the
		// user has.
		pRoleManager.getPermissions("all", this.mPermissions);

		resolvePermissionsForMember(this.mPermissions, getUser(), pACLManager);
	}

	/**
	 * Adds the permissions on all roles.
	 * @param pPermissions result set
	 * @param pMember user
	 * @param pACLManager acl manager
	 * @throws LoginException
	 */
	protected void resolvePermissionsForMember(Permissions pPermissions, Member pMember, ACLManager pACLManager) throws LoginException {
		// Roles from every protection domain are flattened into one set. The domain key is not
		// used.
		Map<ProtectionDomain, List<Role>> roles = pACLManager.getRoles(pMember);
		for (Map.Entry<ProtectionDomain, List<Role>> entry : roles.entrySet()) {
			for (Role role : entry.getValue()) {
				for (Permission perm : role.getPermissions()) {
					pPermissions.add(transform(perm));
				}
			}
		}
	}

	/**
	 * Transform a permission.
	 * @param pPermission permission to transform
	 * @return transformed permission
	 */
	protected Permission transform(Permission pPermission) {
		// Identity by default. Subclasses can rewrite each role permission before it is added.
		return pPermission;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object pObject) {
		if (pObject == null) {
			return false;
		}
		if (this == pObject) {
			return true;
		}
		if (pObject instanceof ECEPrincipal == false) {
			return false;
		}

		ECEPrincipal principal = (ECEPrincipal) pObject;
		// Identity is the user id only. Name and permissions are ignored, matching hashCode below.
		if (this.mUser.getId() == principal.mUser.getId()) {
			return true;
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		return this.mUser.getId();
	}

	/**
	 * Reloads the user after deserialization.
	 * @return this
	 * @throws ObjectStreamException if something gets wrong
	 */
	private Object readResolve() throws ObjectStreamException {
		// Only the user is reloaded. The serialized permissions are kept as they were and not
		// recomputed.
		this.mUser = IOAPI.getAPI().getObjectLoader().getUser(this.mName);
		return this;
	}
}
