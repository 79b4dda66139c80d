package neo.xredsys.auth;

import java.security.Permission;
import java.security.PermissionCollection;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base class for permissions handling non-publication
 * objects followed by an object-id and action.
 */
public abstract class IOObjectPermission extends ECEPermission {


	/** Numeric path. */
	protected int mPath = -1;

	/**
	 * Constructor for inheritance from IOObjectPermission derivates only.
	 * @param pPermission permission to clone
	 * @param pName name
	 */
	protected IOObjectPermission(IOObjectPermission pPermission, String pName) {
		super(pPermission, pName);

		if (pName == null) {
			this.mPath = pPermission.mPath;
		}
		else {
			// The name must be a decimal int, otherwise NumberFormatException is thrown.
			this.mPath = Integer.parseInt(pName);
		}

	}

	/**
	 * Constructs a Permission with the specified name.
	 * @param pPath path
	 * @param pAction action
	 */
	public IOObjectPermission(String pPath, String pAction) {
		super(pPath, pAction);
		// The name must be a decimal int. The default of -1 only stays when a subclass sets the
		// path itself.
		this.mPath = Integer.parseInt(pPath);
	}

	protected void setPath(int pPath) {
		this.mPath = pPath;
	}

	/** {@inheritDoc} */
	@Override
	protected void build(EqualsBuilder pBuilder, ECEPermission pOther) {
		pBuilder.append(this.mPath, ((IOObjectPermission) pOther).mPath);
	}

	/** {@inheritDoc} */
	@Override
	protected void build(HashCodeBuilder pBuilder) {
		pBuilder.append(this.mPath);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAllowedWith(Permission pPermission) {
		if (pPermission instanceof IOObjectPermission == false) {
			return false;
		}

		IOObjectPermission p = (IOObjectPermission) pPermission;
		// Only a positive path is bound to one class and one id. A path of 0 or less matches any
		// IOObjectPermission type and id on actions alone. GroupPermission("-5","read") implies
		// PersonPermission("7","read").
		if (this.mPath > 0) {
			if (getClass() != p.getClass()) {
				return false;
			}
			if (this.mPath != p.mPath) {
				return false;
			}
		}

		// Every requested action must be held.
		for (String action : p.mActions) {
			if (this.mActions.contains(action) == false) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public abstract PermissionCollection newPermissionCollection();
	
	/**
	 * Returns the numeric path (object id).
	 * @return id
	 */
	public int getPath() {
		return this.mPath;
	}
}
