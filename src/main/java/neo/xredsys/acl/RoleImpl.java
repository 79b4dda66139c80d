package neo.xredsys.acl;

import java.security.Permissions;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A role as the ACLManager and the RoleDAO hand it out: its id in the Role
 * table, its name and type, and the permissions the RoleManager gave it for a
 * path. Two roles are equal when id, name and type are equal; the permissions
 * take no part, so a role holds its place in a RoleCollection whatever domain
 * its permissions were built for.
 */
public class RoleImpl implements Role {

    private final int mId;
    private final String mName;
    private final String mType;
    private final IterablePermissions mPermissions;

    /**
     * @param pId          the role's id, 0 when it has none in the database
     * @param pName        the role's name
     * @param pType        the role's type, for example {@link Role#ROLE_TYPE_SECTION}
     * @param pPermissions the role's permissions; kept, not copied
     */
    public RoleImpl(int pId, String pName, String pType, Permissions pPermissions) {
        mId = pId;
        mName = pName;
        mType = pType;
        mPermissions = new IterablePermissions(pPermissions);
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    /**
     * @return the permissions given at construction, wrapped for iteration
     */
    public IterablePermissions getPermissions() {
        return mPermissions;
    }

    public boolean equals(Object pObject) {
        if (this == pObject) {
            return true;
        }
        if (!(pObject instanceof RoleImpl)) {
            return false;
        }
        RoleImpl other = (RoleImpl) pObject;
        return new EqualsBuilder()
                .append(mId, other.getId())
                .append(mName, other.getName())
                .append(mType, other.getType())
                .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(mId)
                .append(mName)
                .append(mType)
                .toHashCode();
    }

    public String toString() {
        return new ToStringBuilder(this)
                .append("Id", mId)
                .append("Name", mName)
                .append("Type", mType)
                .toString();
    }
}
