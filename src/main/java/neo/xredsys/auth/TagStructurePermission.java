package neo.xredsys.auth;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Iterator;

import neo.xredsys.api.APIUtil;
import neo.xredsys.api.Person;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A permission on a structure tag.
 *
 * The permission implies another one when it holds all of its actions
 * and both refer to the same path.
 */
public class TagStructurePermission extends ECEPermission {

    private final String mPath;

    private TagStructurePermission(TagStructurePermission pPermission, String pPath) {
        super(pPermission, pPath);
        mPath = pPath;
    }

    public TagStructurePermission(String pPath, String pAction) {
        super(pPath, pAction);
        mPath = pPath;
    }

    public ECEPermission newInstance(String pPath) {
        return new TagStructurePermission(this, (pPath != null) ? pPath : getName());
    }

    /**
     * Only another TagStructurePermission can be implied, and only if every one of its actions is
     * held here.
     */
    protected boolean isAllowedWith(Permission pPermission) {
        if(pPermission instanceof TagStructurePermission) {
            TagStructurePermission permission = (TagStructurePermission) pPermission;
            Iterator i = permission.mActions.iterator();
            while(i.hasNext()) {
                if(!mActions.contains(i.next())) {
                    return false;
                }
            }
            // If we are checking against the 'null' path (negative id of user), then only allow
            // this to match against the specific user
            if(mPath.startsWith("-")) {
                Person user = APIUtil.getCurrentUser();
                // A negative path matches only the current user whose owner publication id,
                // negated, equals it. For example, "-12" matches owner publication 12. The
                // requested path is not compared, and with no current user this denies.
                return (user != null && mPath.equals(String.valueOf(-user.getOwnerPublicationId())));
            } else {
                // Otherwise, check for permission
                return permission.getPath().equals(getPath());
            }
        }
        return false;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Null means no type-specific collection.
     */
    public PermissionCollection newPermissionCollection() {
        return null;
    }

    /**
     * Equality and hash code use only the path. The cast requires pOther to be a
     * TagStructurePermission.
     */
    protected void build(EqualsBuilder pBuilder, ECEPermission pOther) {
        pBuilder.append(mPath, ((TagStructurePermission) pOther).mPath);
    }

    protected void build(HashCodeBuilder pBuilder) {
        pBuilder.append(mPath);
    }
}
