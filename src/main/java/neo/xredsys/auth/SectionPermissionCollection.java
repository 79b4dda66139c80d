package neo.xredsys.auth;

import java.security.Permission;

import neo.xredsys.Section;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.content.SectionManager;

/**
 * Permission collection for section based permissions, where a section
 * without its own permission inherits the one of its protection domain.
 *
 */
public class SectionPermissionCollection
    extends IOObjectPermissionCollection {

  /**
   * Checks if the input permission is implied by this permission
   *
   * @param pPermission the permission to check
   *
   * @return true if the permission is granted, false otherwise
   */
  protected boolean isAllowedWith(Permission pPermission) {
    // Other permission types are never granted by this collection.
    if (!(pPermission instanceof IOObjectPermission)) {
      return false;
    }

    IOObjectPermission ecePermission = (IOObjectPermission)pPermission;
    Integer path = ecePermission.mPath;
    SectionManager sm = SectionManager.getSectionManager();

    // Negative keys are publication-wide (global) keys.
    if (path.intValue() < 0) {
      return impliesGlobalPermission(ecePermission, path);
    }

    ECEPermission permission;
    Section section;

    try {
      section = sm.getSection(ecePermission.mPath);

      // The global key is the negated publication id; publication 5 gives key -5. A global grant
      // is accepted before any section-specific lookup.
      Integer globalKey = -section.getPublicationID();

      if (impliesGlobalPermission(ecePermission, globalKey)) {
        return true;
      }

      // The section's own permission is used first. Only when it is missing is the permission of
      // the protection domain's object used.
      permission = mPermissions.get(path);
      if (permission == null) {
        IOHashKeyProtectionDomain domain =
          (IOHashKeyProtectionDomain)section.getProtectionDomain();

        // Fall back to the permission held for the protection domain's object.
        permission = mPermissions.get(domain.getObjectId());

        // When inheriting, section is switched to the domain's section, so the path set below is
        // that section's id.
        if (domain.getObjectId() != section.getSectionID()) {
          section = sm.getSection(domain.getObjectId());
        }
      }

      if (permission == null) {
        return false;
      }

      // The request is pointed at the section whose permission is used, so implies compares the
      // same path.
      ecePermission.setPath(section.getSectionID());
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("Permissions inherited from Section "
                      + section.getSectionName() + "(" +
                      section.getSectionID() + ").");
      }
    } catch (Exception e) {
      // Any lookup failure denies the permission.
      return false;
    }

    boolean grant = permission.implies(ecePermission);
    // The original path is restored, so the caller's permission object is left as it was passed
    // in.
    ecePermission.setPath(path);

    return grant;
  }

    /**
     * Checks whether the permission stored under the given global key
     * implies the given permission.
     */
    private boolean impliesGlobalPermission(IOObjectPermission ecePermission,
                                            Integer globalKey) {
    ECEPermission global;
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Global key is " + globalKey);
    }

    if (mPermissions.containsKey(globalKey)) {
      global = mPermissions.get(globalKey);
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("User has global permission: " +
                      global.toString());
      }

      if (global.implies(ecePermission)) {
        return true;
      }
    }

      return false;
    }
}
