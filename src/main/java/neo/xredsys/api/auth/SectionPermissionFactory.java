/*
 * Builds SectionPermission objects and caches them by section id, then by action, so repeated
 * checks reuse one instance. Creating a section that has no stored id is checked against its
 * parent instead.
 */
package neo.xredsys.api.auth;

import gnu.trove.THashMap;
import gnu.trove.TIntObjectHashMap;

import java.security.Permission;

import neo.xredsys.api.Section;
import neo.xredsys.auth.SectionPermission;

public class SectionPermissionFactory
    extends AbstractPermissionFactory<Section>
{
    private final TIntObjectHashMap<THashMap<Object,SectionPermission>> mSectionPermissions =
        new TIntObjectHashMap<THashMap<Object,SectionPermission>>();

    public SectionPermissionFactory()
    {
    }

    public Permission createPermission(Section pSection, String pAction)
    {
        // A section without a stored id is checked for "create" against its parent.
        if ("create".equals(pAction) && pSection.getId() < 0)
        {
            // For example, a new section with id -1 and parent 12 yields SectionPermission("12",
            // "create").
            return getSectionPermission(pSection.getParent().getId(), pAction);
        }
        return getSectionPermission(pSection.getId(), pAction);
    }

    private synchronized SectionPermission getSectionPermission(int pSectionId, String pAction)
    {
        THashMap<Object,SectionPermission> map = mSectionPermissions.get(pSectionId);

        // On the first request for this section id, the map and the permission are created
        // together and returned at once.
        if (map == null)
        {
            // Lock on the map since we are making additions to it.
            synchronized (mSectionPermissions)
            {
                map = new THashMap<Object, SectionPermission>();
                mSectionPermissions.put(pSectionId, map);

                SectionPermission p = createSectionPermission(pSectionId, pAction);
                map.put(pAction, p);
                return p;
            }
        }

    SectionPermission p = map.get(pAction);

        // A known section with a new action adds one entry to that section's map.
        if (p == null)
        {
            p = createSectionPermission(pSectionId, pAction);
            map.put(pAction, p);
        }
        return p;
    }
    private SectionPermission createSectionPermission(
            int pSectionId, String pAction)
    {
        return new SectionPermission(toString(pSectionId), pAction);
    }
}
