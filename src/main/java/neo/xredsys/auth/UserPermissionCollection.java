package neo.xredsys.auth;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;

/**
 * A permission collection you can use to hold permissions for users.
 */
public class UserPermissionCollection extends IOObjectPermissionCollection {

    /**
     * Anything other than an IOObjectPermission is never implied.
     */
    protected boolean isAllowedWith(Permission pPermission) {
        if(!(pPermission instanceof IOObjectPermission)) {
            return false;
        }
        final IOObjectPermission requested = (IOObjectPermission) pPermission;
        // first check if the user has the needed 'publication' permission
        if(impliesPublicationPermission(requested)) {
            return true;
        } else {
            final Integer path = requested.mPath;
            ECEPermission userP = mPermissions.get(path);
            if(userP != null) {
                return userP.implies(requested);
            } else {
                // No permission for the path itself; fall back to the permission held
                // for the first publication of the object, and check against that.
                Integer newPath = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Publication[] pubs =  IOAPI.getAPI().getObjectLoader().getPublications(path.intValue());
                        if(pubs != null && pubs.length > 0) {
                            return pubs[0].getId();
                        }
                        return null;
                    }
                });                                
                if(newPath != null) {
                    userP = mPermissions.get(newPath);
                    // The path of the caller's permission object is switched to the
                    // publication for the check and restored afterwards.
                    if(userP != null) {
                        requested.mPath = newPath;
                        try {
                            return userP.implies(requested);
                        } finally {
                            requested.mPath = path;
                        }
                    }
                }
            }
        }
        return false;
    }
}
