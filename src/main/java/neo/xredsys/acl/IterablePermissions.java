/*
 * Wraps a java.security.Permissions so it can be iterated with for-each and compared by content.
 * Every add writes straight into the wrapped object, so changes are visible to whoever supplied
 * it.
 */
package neo.xredsys.acl;

import java.security.Permission;
import java.security.Permissions;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 *
 * Utility class for using iterators on Permissions
 *
 */
public class IterablePermissions implements Iterable<Permission> {

    private Permissions mPermissions;

    public IterablePermissions() {
        this(new Permissions());
    }

    public IterablePermissions(Permissions pPermissions) {
        mPermissions = pPermissions;
    }

    public Permissions getPermissions() {
        return mPermissions;
    }

    public void add(Permission pPermission) {
        mPermissions.add(pPermission);
    }

    public void addAll(Iterable<Permission> pPermissions) {
        for (Permission permission : pPermissions) {
            mPermissions.add(permission);
        }
    }

    public void addAll(Permissions pPermissions) {
        // Wraps the argument so its elements can be copied one at a time through the Iterable
        // overload.
        addAll(new IterablePermissions(pPermissions));
    }

    public boolean implies(Permission pPermission) {
        return mPermissions.implies(pPermission);
    }

    public Iterator<Permission> iterator() {
        // Collections.list copies the elements into a new list, so adding permissions during
        // iteration does not disturb the loop.
        return Collections.list(mPermissions.elements()).iterator();
    }

    /**
     * Two sets are equal when each permission in one equals some permission in the other, checked
     * in both directions with nested loops, so the cost grows with the product of the two sizes.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IterablePermissions that = (IterablePermissions) o;

        for (Permission permission : this) {
            boolean found = false;
            for (Permission thatPermission : that) {
                if (permission.equals(thatPermission)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }

        for (Permission thatPermission : that) {
            boolean found = false;
            for (Permission permission : this) {
                if (thatPermission.equals(permission)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }

        return true;
    }

    public int hashCode() {
        // Hashes the elements as a set, matching equals, so instances holding the same permissions
        // produce the same hash.
        return (mPermissions != null ? new HashSet<Permission>(Collections.list(mPermissions.elements())).hashCode() : 0);
    }

    public String toString() {
        return mPermissions.toString();
    }
}
