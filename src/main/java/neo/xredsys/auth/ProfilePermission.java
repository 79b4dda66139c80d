package neo.xredsys.auth;

import java.security.Permission;
import java.security.PermissionCollection;

import neo.xredsys.api.User;

/**
 * Permission class for manipulating user profiles.
 */
public class ProfilePermission extends IOObjectPermission {

    private ProfilePermission(final ProfilePermission pPermission,
                              final String pPath) {
        super(pPermission, pPath);
    }

    /**
     * Create a new instance of the instances ECEPermission.
     *
     * @param path Path of the permission.
     * @param action Actions to set.
     */
    public ProfilePermission(final String path, final String action) {
        super(path, action);
    }

  /**
   * Create a permission with actions on itself.
   *
   * @param pUser User.
   * @param pActions Actions set.
   */
  public ProfilePermission(final User pUser, final String pActions) {
      // The user's numeric id, turned into a string, becomes the permission path, so the
      // permission targets that user's own profile.
      super(String.valueOf(pUser.getId()), pActions);
  }

    /**
     * Create a new instance of an ECEPermission.  This method call will not
     * copy any permission bits from the permission already held by the
     * instance.
     *
     * @param pPath String with path and filename.
     * @return reference to the new permission object.
     */
    public ECEPermission newInstance(final String pPath) {
        // A null path keeps this permission's own name, so the copy points at the same path
        // instead of having none.
        return new ProfilePermission(this, (pPath == null ? getName() : pPath));
    }

    /**
     * Always returns true.
     */
    protected boolean isAllowedWith(Permission pPermission) {
        // Overrides the inherited check so that every permission passes it for profiles.
        return true;
    }

    /**
     * Method to get a permission collection for this kind of permission.
     */
    public PermissionCollection newPermissionCollection() {
        // Profile permissions are collected in a user collection, not in an object or section one.
        return new UserPermissionCollection();
    }
}
