/*
 * Permission on a single user, named by the user's id, whose permission collection type is
 * UserPermissionCollection.
 */
package neo.xredsys.auth;

import java.security.PermissionCollection;

import neo.xredsys.api.User;

/**
 * A permission on a user in the API.
 */
public class UserPermission extends IOObjectPermission {

    private UserPermission(UserPermission pPermission,String pPath) {
        super(pPermission,pPath);
    }

    public UserPermission(String path,String action) {
        super(path,action);        
    }

    public UserPermission(User pUser, String pActions) {
        super(String.valueOf(pUser.getId()), pActions);
    }
    
    public PermissionCollection newPermissionCollection() {
        return new UserPermissionCollection();
    }

    public ECEPermission newInstance(String pPath) {
        // A null path keeps this permission's own name, so newInstance(null) gives a copy for the
        // same user.
        return new UserPermission(this,pPath == null ? getName() : pPath);
    }
}
