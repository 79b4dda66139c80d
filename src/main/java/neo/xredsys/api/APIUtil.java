/*
 * Static helpers for the API layer. They find the user attached to the current access-control
 * context and work out which sections of a publication a user may reach from their role map. They
 * also compare two arrays of article relations and sort them into added, modified and removed, and
 * they do small article and publish-state checks. Section resolution passes each candidate to an
 * optional SectionVisitor, which can reject a section and with it the whole subtree below it.
 */
package neo.xredsys.api;

import com.drasatia.domain.Link;

import java.security.AccessController;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import neo.xredsys.acl.Role;
import neo.xredsys.auth.ECEPrincipal;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;

public class APIUtil {

    private static final String PROTECTIONDOMAIN_SECTION = "section";
    private static final String PROTECTIONDOMAIN_PUBLICATION = "publication";

    /**
     * Returns null when no Subject is bound to the current AccessControlContext, or when the
     * Subject carries no ECEPrincipal.
     */
    public static Person getCurrentUser() {
        Subject s = Subject.getSubject(AccessController.getContext());
        return s == null ? null : getUser(s);
    }

    public static User getUser(Subject pSubject) {
        // The first ECEPrincipal in the principal set's iteration order wins; principals of other
        // types are skipped.
        for (Iterator i = pSubject.getPrincipals().iterator(); i.hasNext();) {
            Principal p = (Principal)i.next();
            if (p instanceof ECEPrincipal) return ((ECEPrincipal)p).getUser();
        }
        return null;
    }

    public static List<Section> resolveUserSectionsForPublication(User pUser,
                                                                  Publication pPublication,
                                                                  SectionVisitor pVisitor) {
        // Only domains whose publication id equals pPublication's id count. A publication-type
        // domain grants the whole publication if any of its roles has type section or publication.
        // A section-type domain is added once for each of its section-typed roles, so a domain
        // with two such roles is listed, and its sections collected, twice.
        Map<ProtectionDomain, List<Role>> userRoles = pUser.getRoles();
        List<ProtectionDomain> sectionDomains = new ArrayList<ProtectionDomain>();
        boolean hasPublicationRole = false;
        for (Map.Entry<ProtectionDomain, List<Role>> entry : userRoles.entrySet()) {
            if (entry.getKey().getPublicationId() == pPublication.getId()) {
                if (PROTECTIONDOMAIN_PUBLICATION.equals(entry.getKey().getType())) {
                    for (Role r : entry.getValue()) {
                        if (PROTECTIONDOMAIN_SECTION.equals(r.getType()) ||
                            PROTECTIONDOMAIN_PUBLICATION.equals(r.getType())) {
                            hasPublicationRole = true;
                            break;
                        }
                    }
                } else if (PROTECTIONDOMAIN_SECTION.equals(entry.getKey().getType())) {
                        for (Role r : entry.getValue()) {
                            if (PROTECTIONDOMAIN_SECTION.equals(r.getType())) sectionDomains.add(entry.getKey());
                        }
                }
            }
        }
        List<Section> userSections = new ArrayList<Section>();
        // A publication-wide role takes precedence over section domains. The root and, through
        // includeAll, every descendant are collected, unless the visitor rejects the root, which
        // leaves the result empty.
        if (hasPublicationRole) {
            // add root section
            if (pVisitor == null || pVisitor.visit(pPublication.getRootSection())) {
                userSections.add(pPublication.getRootSection());
                //get all subchannels;
                userSections.addAll(traverseSections(pPublication.getRootSection(),true, pVisitor));
            }
        } else {
            // Each section domain's context string is turned into an IOHashKey and loaded as a
            // Section. Descendants are then followed only through subsections that inherit access.
            ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
            //add user's sections and subsections
            for (ProtectionDomain d : sectionDomains) {
                Section s = (Section)ol.getObject(IOHashKey.valueOf(d.getContext()));
                if (pVisitor == null || pVisitor.visit(s)) {
                    userSections.add(s);
                    userSections.addAll(traverseSections(s, false, pVisitor));
                }
            }
        }
        return userSections;
    }

    /**
     * Depth-first and pre-order: each accepted section is followed at once by its own accepted
     * descendants, and parent itself is never included. With includeAll false, a subsection that
     * does not inherit access is skipped along with its subtree. A visitor returning false also
     * prunes that subtree. Example: root A has children B, which inherits, and C, which does not,
     * and B has child D; the call gives [B, D].
     */
    public static List<Section> traverseSections(Section parent, boolean includeAll,
                                                 SectionVisitor pVisitor) {
        List<Section> list = new ArrayList<Section>();
        Section[] subs = parent.getSubSections();
        if(subs != null && subs.length > 0) {
            for(Section section : subs) {
                 if(includeAll || section.getInheritAccess()) {
                     if (pVisitor == null || pVisitor.visit(section)) {
                         list.add(section);
                         list.addAll(traverseSections(section, includeAll, pVisitor));
                     }
                 }
            }
        }
        return list;
    }

    /**
     * Follows access inheritance only, with no visitor.
     */
    public static List<Section> traverseSections(Section parent) {
        return traverseSections(parent, false, null);
    }

    /**
     * Old and new relations are paired when both their left and right ends are equal, comparing
     * every old relation with every new one. A pair counts as modified when its priority differs,
     * and as a removal plus an addition when its type ids differ. Old relations with no partner
     * are removed, and new relations with no partner are added.
     */
    static Map diffRelations(IORelation[] oldRels, IORelation[] newRels) {
        String state;
        boolean oldReverse, newReverse;

        List<IORelation> modified = new ArrayList<IORelation>();
        List<IORelation> removed = new ArrayList<IORelation>();
        List<IORelation> added = new ArrayList<IORelation>();

        //Calculate dirty (modified, added, removed) relations
        for(IORelation oldRel : oldRels) {
            // Each old relation starts as removed; any new relation with the same ends changes the
            // state, and here "modified" only means "matched".
            state = APIUtil.ARTICLERELATIONS_REMOVED;
            oldReverse = oldRel.getAttribute("reverse") != null &&
                         ((Boolean)oldRel.getAttribute("reverse")).booleanValue();
            for(IORelation newRel : newRels) {
                if(oldRel.getLeft().equals(newRel.getLeft()) &&
                   oldRel.getRight().equals(newRel.getRight())) {
                    state = APIUtil.ARTICLERELATIONS_MODIFIED;
                    newReverse = newRel.getAttribute("reverse") != null &&
                                 ((Boolean)newRel.getAttribute("reverse")).booleanValue();

                    // A missing priority counts as -1. Example: old absent and new 0 gives -1
                    // against 0, so the new relation is listed as modified; if both are absent, -1
                    // equals -1 and nothing is listed.
                    int oldPri = oldRel.getAttribute("priority") != null ?
                                 ((Integer)oldRel.getAttribute("priority")).intValue() : -1;
                    int newPri = newRel.getAttribute("priority") != null ?
                                 ((Integer)newRel.getAttribute("priority")).intValue() : -1;

                    if(oldPri != newPri) {
                        modified.add(newRel);
                    }

                    Type t1 = (Type)oldRel.getAttribute("type");
                    Type t2 = (Type)newRel.getAttribute("type");

                    // Every matched pair must carry a type, and a missing one aborts the whole
                    // comparison with IllegalArgumentException.
                    if(t1 == null || t2 == null) {
                        throw new IllegalArgumentException("Attribute \"type\" " +
                            "is not set: " + oldRel + ", " + newRel);
                    }

                    if(t1.getId() != t2.getId()) {
                        removed.add(oldRel);
                        added.add(newRel);
                        // A type change is reported only as a removal plus an addition, so an
                        // entry just put in modified for a priority change is taken out again.
                        modified.remove(newRel);
                    }

                    //Catch change in reverse
                    if(oldReverse != newReverse) {
                        IORelation reverse = new IORelation(oldRel.getCategory(),
                                                            oldRel.getRight(),
                                                            oldRel.getLeft(),
                                                            oldRel.getAttributes());
                        if(oldRel.getAttribute("reverse") != null && oldReverse) {
                            removed.add(reverse);
                        } else {
                            added.add(reverse);
                        }
                    }
                }
            }

            // An unmatched reverse relation also drops its mirror, so it produces two removed
            // entries.
            if(state.equals(APIUtil.ARTICLERELATIONS_REMOVED)) {
                removed.add(oldRel);
                //If relation is in "inverted order" (symmetric) create two relations
                if(oldRel.getAttribute("reverse") != null && oldReverse) {
                    IORelation reverse = new IORelation(oldRel.getCategory(),
                                                        oldRel.getRight(),
                                                        oldRel.getLeft(),
                                                        oldRel.getAttributes());
                    removed.add(reverse);
                }
            }
        }

        // Calculate added
        // This is ugly. Replace with double hash map

        for(IORelation newRel : newRels) {
            // This second pass finds new relations that have no old relation with the same ends.
            // The empty string only marks a match, because modifications were already handled in
            // the first pass.
            state = APIUtil.ARTICLERELATIONS_ADDED;
            for(IORelation oldRel : oldRels) {
                if(oldRel.getLeft().equals(newRel.getLeft()) &&
                   oldRel.getRight().equals(newRel.getRight()))
                {
                    state = "";
                    break;
                }
            }
            if(state.equals(APIUtil.ARTICLERELATIONS_ADDED)) {
                added.add(newRel);
            }
        }

        // All three keys are put unconditionally, so a category with nothing in it maps to an
        // empty array.
        Map<String, IORelation[]> diff = new HashMap<String, IORelation[]>();

        diff.put(APIUtil.ARTICLERELATIONS_ADDED,
                 added.toArray(new IORelation[added.size()]));
        diff.put(APIUtil.ARTICLERELATIONS_MODIFIED,
                 modified.toArray(new IORelation[modified.size()]));
        diff.put(APIUtil.ARTICLERELATIONS_REMOVED,
                 removed.toArray(new IORelation[removed.size()]));

        return diff;
    }

    /**
     * Returns the value of the article type's binary field cast to Link, or null when the type has
     * no binary field; a value that is not a Link makes the cast throw ClassCastException.
     */
    public static Link determineIfImageType(Article pArticle) {
        ArticleType articleType = pArticle.getArticleType();
        Field found = articleType.getBinaryField();

        if (found != null) {
            return (Link)pArticle.getFieldValue(found.getName());
        }
        return null;
    }

    public static ArticleType getArticleType(IOHashKey pKey) {
        // object type 1 denotes an article
        if(pKey.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
            IOAPI api = IOAPI.getAPI();
            ObjectLoader ol = api.getObjectLoader();
            Article article = ol.getArticle(pKey.getObjectId());
            return article.getArticleType();
        } else return null;
    }

    /**
     * pState must be non-null, and only the exact, case-sensitive "published" can be live. A null
     * pNow means the current time, and a null date bound counts as open. Example: activated 09:00,
     * expiring 17:00, now 17:00 is live, because an equal time passes both checks.
     */
    public static boolean isLive(Date pActivatedDate, Date pExpireDate,
                                 String pState, Date pNow) {
        if (pNow == null) pNow = new Timestamp(System.currentTimeMillis());
        if (pState.equals("published")) {
            return (pActivatedDate == null || !pActivatedDate.after(pNow)) &&
                   (pExpireDate == null || !pExpireDate.before(pNow));
        }
        return false;
    }

    /**
     * These strings are the keys of the map diffRelations returns, and they also serve as its
     * internal state markers.
     */
    static final String ARTICLERELATIONS_REMOVED = "removed";
    static final String ARTICLERELATIONS_MODIFIED = "modified";
    static final String ARTICLERELATIONS_ADDED = "added";

    /**
     * Returning false excludes the section and stops the walk from going into its subsections.
     */
    public interface SectionVisitor {
        public boolean visit(Section s);
    }

}
