package neo.xredsys.auth;

import java.security.PermissionCollection;

/**
 * Class for handling permissions on groups. (Adding or removing a user)
 */
public class GroupPermission extends IOObjectPermission {


	/**
	 * Constructs a ECE permission with the specified actions called "name".
	 * @param pName name
	 * @param pAction action
	 */
	public GroupPermission(String pName, String pAction) {
		super(pName, pAction);
	}

	/**
	 * Constructor.
	 * @param pPermission base permission
	 * @param pName name
	 */
	private GroupPermission(GroupPermission pPermission, String pName) {
		// Used by newInstance and therefore by merge, which keep the actions and change only the
		// name.
		super(pPermission, pName);
	}

	/** {@inheritDoc} */
	@Override
	public ECEPermission newInstance(String pName) {
		// A null name keeps the current id.
		return new GroupPermission(this, pName == null ? getName() : pName);
	}

	/** {@inheritDoc} */
	@Override
	public PermissionCollection newPermissionCollection() {
		// Group permissions are collected per numeric id, with merging and global lookup.
		return new IOObjectPermissionCollection();
	}
}
