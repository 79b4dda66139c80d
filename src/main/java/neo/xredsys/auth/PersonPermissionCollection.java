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
					// An entry under a source id grants read here only if it is of the same class
					// and carries the read action.
					ECEPermission sp = this.mPermissions.get(pr[i].getSourceID());
					if (sp != null && tmp.getClass().isInstance(sp) && hasReadAction(sp)) {
						return true;
					}
				}
			}
			catch (Exception e) {
			}
		}
		return super.isAllowedWith(pPermission);
	}

	private static boolean hasReadAction(Permission pPermission) {
		String actions = pPermission.getActions();
		if (actions == null) {
			return false;
		}
		for (String a : actions.split(",")) {
			if ("read".equals(a.trim())) {
				return true;
			}
		}
		return false;
	}
}
