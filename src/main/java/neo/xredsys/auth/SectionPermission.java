package neo.xredsys.auth;

import java.security.PermissionCollection;

/**
 * Permission class for manipulating sections.
 */
public class SectionPermission extends IOObjectPermission {

    private SectionPermission(final SectionPermission pPermission,
                           final String pPath) {
        super(pPermission, pPath);
    }

    /**
     * Create a new instance of the instances ECEPermission.
     *
     * @param path Path of the permission.
     * @param action Actions to set.
     */
    public SectionPermission(final String path, final String action) {
        super(path, action);
    }

    /**
     * Create a new instance of an SectionPermission.  This method call will not
     * copy any permission bits from the permission already held by the
     * instance.
     *
     * @param pPath String with path and filename.
     *
     * @return Reference to the new object.
     */
    public ECEPermission newInstance(final String pPath) {
        // A null path keeps this permission's own name, so the copy points at the same path
        // instead of having none.
        return new SectionPermission(this, (pPath == null ? getName() : pPath));
    }

    /**
     * Method to get a permission collection for this kind of permission.
     *
     * @return A PermissionCollection
     */
    public PermissionCollection newPermissionCollection() {
        // The section collection adds global-key grants and inheritance through protection
        // domains.
        return new SectionPermissionCollection();
    }
}
