package neo.xredsys.api.util;

import com.drasatia.common.util.tree.AbstractTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.util.cache.Cache;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.RelationLoader;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;

import org.apache.commons.lang.StringUtils;

/**
 * A tree accessor that enables developers to fetch and use the publication
 * section-tree.  Use this instead of traversing the result from
 * {@link neo.xredsys.api.Publication#getSections() Publication.getSections()}.
 */
public class SectionTree extends AbstractTree<Section> {

    private final Publication pub;
    private final boolean ignoreStatus;
    private final Type PUBLISHED, HIDDEN;
    /**
     * Children are stored per parent on first request and never refreshed, so the tree shows
     * sections as they were when first visited.
     */
    private final Map<Section, List<Section>> subSections = new HashMap<Section,List<Section>>();

    private final ObjectLoader objectLoader;
    private final Cache<IOHashKey, IOObject> objectCache;
    private final RelationLoader relationLoader;


    /**
     * Default constructor; most often you want to use this.
     */
    public SectionTree(final Publication pub) {
        this(pub, false);
    }

    /**
     * Creates a SectionTree accessor.
     *
     * @param pIgnoreStatus If this parameter is true, sections are not
     * discarded for being unpublished.  Hidden sections and the "ece_system"
     * and "ece_incoming" sections are always discarded.
     */
    public SectionTree(final Publication pPublication, final boolean pIgnoreStatus) {

        this(pPublication, pIgnoreStatus, IOAPI.getAPI().getObjectLoader(), IOAPI.getAPI()
                .getRelationLoader(), (Cache<IOHashKey, IOObject>) GlobalBus
                .lookupSafe("/io/api/ObjectCache"));
    }

    /**
     * Creates a SectionTree accessor.
     *
     * @param pIgnoreStatus If this parameter is true, sections are not
     * discarded for being unpublished.  Hidden sections and the "ece_system"
     * and "ece_incoming" sections are always discarded.
     */
    public SectionTree(final Publication pPublication, final boolean pIgnoreStatus,
            final ObjectLoader pObjectLoader, final RelationLoader pRelationLoader,
            final Cache<IOHashKey, IOObject> pObjectCache) {

        this.pub = pPublication;
        this.ignoreStatus = pIgnoreStatus;
        // The state and type are resolved once per tree.
        this.PUBLISHED = IOAPI.getAPI().getTypeManager().getType(Type.SectionStateType, "published");
        this.HIDDEN = IOAPI.getAPI().getTypeManager().getType(Type.SectionType, "hidden");

        objectLoader = pObjectLoader;
        relationLoader = pRelationLoader;
        objectCache = pObjectCache;
    }

    public Section getRoot() {
        return getSection(relationLoader.getRootSectionId(pub));
    }

    public Section getParentOf(final Section s) {
        return getSection(s.getParentId());
    }

    public Section getChildOf(final Section parent, final int index) {
        // The index counts only visible children, matching getChildCount. An index out of range
        // throws IndexOutOfBoundsException.
        return getSubSections(parent).get(index);
    }

    public int getChildCount(final Section parent) {
        return getSubSectionCount(parent);
    }

    private List<Section> getSubSections(final Section parent) {
        List<Section> list = this.subSections.get(parent);
        if (list != null) {
            return list;
        }

        // find the child sections as seen from the relation loader
        final IOHashKey[] sections = this.relationLoader.getSubSectionKeys(parent.getId(), parent
                .getOwnerPublicationId());
        list = new ArrayList<Section>();

        // for each of the child sections, determine if we're OK with them
        // being included or not.
        for (int i = 0; i < sections.length; i++) {

            // resolve the section (if possible)
            final Section section = getSection(sections[i].getObjectId());
            // A filtered section is never listed, so its whole subtree cannot be reached from the
            // root.
            if (isHidden(section)) {
                continue;
            }
            list.add(section);
        }

        this.subSections.put(parent, list);
        return list;
    }

    private int getSubSectionCount(final Section parent) {
        return getSubSections(parent).size();
    }

    private boolean isHidden(final Section s) {

        // ignore non-active sections
        if (this.ignoreStatus == false) {
            // With ignoreStatus, only this check is skipped. The system names and the hidden type
            // still exclude a section.
            if (!(s.getState() == this.PUBLISHED.getId())) {
                return true;
            }
        }

        // ignore certain system (internal) sections
        if (!StringUtils.isBlank(s.getUniqueName()) && s.getUniqueName().equals("ece_system")) {
            return true;
        }
        if (!StringUtils.isBlank(s.getUniqueName()) && s.getUniqueName().equals("ece_incoming")) {
            return true;
        }

        // ignore hidden sections
        if (s.getType().equals(this.HIDDEN)) {
            return true;
        }
        return false;
    }

    Section getSection(final int pSectionId) {
        Section section = null;
        // Ids of zero or less give null, so getParentOf returns null for a section whose parent id
        // is zero or less.
        if (pSectionId > 0) {
            // The shared object cache is read first; the loader is used only on a miss.
            section = (Section) this.objectCache.getObject(new IOHashKey(IOAtom.OBJECTTYPE_SECTION, pSectionId, IOAtom.ID_INVALID));
            if (section == null) {
                section = this.objectLoader.getSection(pSectionId);
            }
        }
        return section;
    }
}
