package neo.xredsys.auth;

import java.security.PermissionCollection;

/**
 * Permission class for manipulating publications.
 */
public class PublicationPermission extends IOObjectPermission {

    private PublicationPermission(final PublicationPermission pPermission,
                           final String pPath) {
        super(pPermission, pPath);
    }

    /**
     * Create a new instance of the instances ECEPermission.
     *
     * @param path Path of the permission.
     * @param action Actions to set.
     */
    public PublicationPermission(final String path, final String action) {
        super(path, action);
    }

    /**
     * Create a new instance of an ECEPermission.  This method call will not
     * copy any permission bits from the permission already held by the
     * instance.
     *
     * @param pPath Path of the permission.
     * @return reference to the new permission object.
     */
    public ECEPermission newInstance(final String pPath) {
        // A null path keeps this permission's own name, so the copy points at the same path
        // instead of having none.
        return new PublicationPermission(this,
                                     (pPath == null ? getName() : pPath));
    }

    /**
     * Method to get a permission collection for this kind of permission.
     */
    public PermissionCollection newPermissionCollection() {
        // Uses the plain object collection, so the section inheritance through protection domains
        // does not apply to publications.
        return new IOObjectPermissionCollection();
    }
}
