package neo.xredsys.auth;

import java.security.Permission;

import neo.xredsys.PublicationRelation;
import neo.xredsys.content.PublicationManager;

public class PersonPermissionCollection extends IOObjectPermissionCollection {

	/** {@inheritDoc} */
	@Override
	protected boolean isAllowedWith(Permission pPermission) {
		if (pPermission instanceof IOObjectPermission == false) {
			return false;
		}

		IOObjectPermission tmp = (IOObjectPermission) pPermission;

		if (impliesPublicationPermission(tmp)) {
			return true;
		}

		// target-id 
		Integer path = tmp.mPath;
		ECEPermission p = this.mPermissions.get(path);
		if (p != null) {
			return p.implies(tmp);
		}

		// Read access is also granted by a permission on the source of an export relation.
		if ("read".equals(tmp.getActions())) {
			try {
				PublicationManager pm = PublicationManager.getPublicationManager();
				PublicationRelation[] pr = pm.getExported(tmp.mPath);

				for (int i = 0; i < pr.length; ++i) {
					// Any entry under a source id grants read here, whatever that entry's actions
					// or class.
					if (this.mPermissions.containsKey(pr[i].getSourceID())) {
						return true;
					}
				}
			}
			catch (Exception e) {
			}
		}
		return super.isAllowedWith(pPermission);
	}
}
