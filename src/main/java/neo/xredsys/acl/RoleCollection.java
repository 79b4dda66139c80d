/*
 * Holds a set of roles backed by a HashSet, so roles that are equal to each other collapse into
 * one entry. Only classes in this package can add or remove roles. Public callers can read the
 * roles through an iterator and a collection view, and both reject modification.
 */
package neo.xredsys.acl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RoleCollection
    implements Iterable<Role> {
  
  private Set<Role> mRoles;
  
  public RoleCollection() {
    mRoles = new HashSet<Role>();
  }

  public RoleCollection(Collection<Role> pRoles) {
    mRoles = new HashSet<Role>();
    addAll(pRoles);
  }
  
  void add(Role pRole) { mRoles.add(pRole); }

  void addAll(Collection<Role> pRoles) { mRoles.addAll(pRoles); }
  
  boolean remove(Role pRole) { return mRoles.remove(pRole); }

  boolean remove(Collection<Role> pRoles) { return mRoles.removeAll(pRoles); }
  
  public boolean contains(Role pRole) { return mRoles.contains(pRole); }
  
  /**
   * Matches by role name rather than by Role equality, so it scans every role in turn; a null
   * pRoleName never matches.
   */
  public boolean contains(String pRoleName) {
    for (Role r : this) {
      if (r.getName().equals(pRoleName)) return true;
    }
    return false;
  }

  /**
   * The iterator comes from an unmodifiable view, so calling remove() on it throws
   * UnsupportedOperationException instead of changing mRoles.
   */
  public Iterator<Role> iterator() { return Collections.unmodifiableSet(mRoles).iterator(); }

  public boolean isEmpty() { return mRoles.isEmpty(); }
  
  public Collection<Role> toCollection() { return Collections.unmodifiableCollection(mRoles); }

  /**
   * Two objects are equal only when both are exactly RoleCollection, not a subclass, and hold
   * equal role sets; hashCode uses the same set, so the two methods stay consistent.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RoleCollection that = (RoleCollection) o;

    if (mRoles != null ? !mRoles.equals(that.mRoles) : that.mRoles != null) return false;

    return true;
  }

  public int hashCode() {
    return (mRoles != null ? mRoles.hashCode() : 0);
  }
  
}
