package neo.xredsys.auth;

import java.security.PermissionCollection;

/**
 * Class for handling permissions on persons.
 */
public class PersonPermission extends IOObjectPermission {

	/**
	 * Constructor.
	 * @param pPermission base permission
	 * @param pPath path of the target object
	 */
	private PersonPermission(PersonPermission pPermission, String pPath) {
		super(pPermission, pPath);
	}

	public PersonPermission(String pPath, String pAction) {
		super(pPath, pAction);
	}

	@Override
	public ECEPermission newInstance(String pPath) {
		// A null path keeps this permission's own id.
		return new PersonPermission(this, pPath == null ? getName() : pPath);
	}

	@Override
	public PermissionCollection newPermissionCollection() {
		// This collection also grants read access through export relations.
		return new PersonPermissionCollection();
	}
}
