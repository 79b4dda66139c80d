package neo.xredsys.auth;

import java.security.PermissionCollection;

/**
 * Permission class for manipulating pools.
 */
public class PoolPermission extends IOObjectPermission {

    private PoolPermission(final PoolPermission pPermission,
                           final String pPath) {
        super(pPermission, pPath);
    }

    /**
     * Create a new instance of the instances ECEPermission.
     *
     * @param path Path of the permission.
     * @param action Actions to set.
     */
    public PoolPermission(final String path, final String action) {
        super(path, action);
    }

    /**
     * Create a new instance of a PoolPermission.  This method call will not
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
        return new PoolPermission(this, (pPath == null ? getName() : pPath));
    }

    /**
     * Method to get a permission collection for this kind of permission.
     *
     * @return A PermissionCollection
     */
    public PermissionCollection newPermissionCollection() {
        // Pools use the section collection, so pool checks follow the same global-key and
        // protection-domain inheritance rules as sections.
        return new SectionPermissionCollection();
    }
}
