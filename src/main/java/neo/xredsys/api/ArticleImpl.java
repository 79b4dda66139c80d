/*
 * Presents a stored article record of type neo.xredsys.content.article.Article as an API Article,
 * exposing its fields, dates, state, URLs, sections, pools, persons and related content. Most
 * getters read from the wrapped record. setIOArticle installs that record and derives the home
 * section id, type and state from it; checkLoaded and refresh reload it by id when it is missing.
 * Several caches on the instance are filled lazily: section lists, per-publication home section
 * maps, content summaries, parsed field values, stripped texts and the last log entry. Relations
 * are fetched through the API's relation and object loaders, many inside
 * AccessController.doPrivileged. Content summaries come from a serialized XML element when one
 * exists, otherwise from relations, and are filtered so that links to objects that no longer load
 * are dropped.
 */
package neo.xredsys.api;

import com.drasatia.classification.Tag;
import com.drasatia.classification.TagRelation;
import com.drasatia.classification.TaggingRegistry;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import neo.nursery.GlobalBus;
import neo.util.Reflector;
import neo.util.URLKit;
import neo.util.xml.TidyUtil;
import neo.xredsys.PoolEntry;
import neo.xredsys.api.transformer.ElementContentSummaryListTransformer;
import neo.xredsys.api.transformer.PublicationObject;
import neo.xredsys.api.transformer.TransformerFactory;
import neo.xredsys.api.util.CacheList;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.Field;

import nu.xom.Element;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Category;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

// Article to section relations are loaded lazily.
public class ArticleImpl extends IOObjectImpl implements Article {

    /**
     * This element name (and basically any element starting with {@code com.drasatia}
     * is reserved for internal use, so it should work just fine.
     * 
     */
    protected static final String INLINE_CONTENT_SUMMARIES_ELEMENT_NAME = "com.drasatia.internal.inlineSummary";
    /**
     * Name of the element whose text holds the serialized content summaries as XML;
     * deserializeContentSummaries reads it and uses each direct child element's local name as the
     * relation type.
     */
    protected static final String CONTENT_SUMMARIES_ELEMENT_NAME = "com.drasatia.summaries";

    /**
     * Created per instance with getClass(), so a subclass logs under its own category rather than
     * under this class.
     */
    public final Category LOGGER = Category.getInstance(getClass());
    
    /**
     * The stored record that nearly every getter reads from; it is null until setIOArticle
     * installs one, and checkLoaded reloads it through refresh when it is missing.
     */
    protected neo.xredsys.content.article.Article ioArticle;

    /**
     * Maps a publication id to the section that getDefaultLocalHomeSection chose for it, or to -1
     * when that search found none; setIOArticle clears it whenever a stored record is installed.
     */
    protected TIntIntHashMap mHomeSectionMap = new TIntIntHashMap();
    /**
     * Both section lists stay null until the first getSections call fills them together in
     * filterSections; the non-virtual list is a subset of the list that includes virtual sections.
     */
    protected CacheList mSectionsNonVirtual = null;
    protected CacheList mSectionsWithVirtual = null;
    
    /**
     * Relation type to summaries, keyed without regard to case, so "part-of" and "PART-OF" find
     * the same list; loadContentSummaries fills it once and refresh empties it.
     */
    final Map<String, List<ContentSummary>> mContentSummaries = new CaseInsensitiveMap(); 
    /**
     * Guards the one-time load in loadContentSummaries; it is raised only after the map has been
     * filled, and refresh lowers it again.
     */
    private AtomicBoolean mContentSummariesLoaded = new AtomicBoolean(false);

    protected Type type;

    protected Type state;

    /**
     * State as read from the record when it was installed, held apart from state so that
     * getOriginalState and getState can both answer.
     */
    private Type mOriginalState;

    /**
     * Set from the record's home section in setIOArticle; it keeps its previous value, 0 for a new
     * instance, when the record has no home section or the lookup fails.
     */
    protected int homeSectionId;

    /**
     * Per-field cache for getStrippedElementText; it is cleared when a stored record is installed,
     * so stripped text follows the reloaded content.
     */
    protected Map<String, String> strippedTextMap = new HashMap<String, String>();

    /**
     * Latest log entry fetched by getLastEditedBy, kept so later calls skip the loader query.
     */
    private ArticleLog mLastLogEntry = null;

    /**
     * Local home section ids copied from the record; getLocalHomeSection finds the publication of
     * each one by loading its section.
     */
    private Set<Integer> mLocalHomeSectionIds = new HashSet<Integer>();

    /**
     * Publication id to local home section id, filled lazily by getLocalHomeSection as it loads
     * sections from mLocalHomeSectionIds.
     */
    private TIntIntHashMap mLocalHomeSectionMap = new TIntIntHashMap();

    /**
     * Parsed field values keyed by lower-cased field name and loaded by ArticleFieldEntryCreator;
     * the builder sets no size or expiry limit, so entries stay for the life of this object.
     */
    protected LoadingCache<String, FieldValue> mFieldCache = 
        CacheBuilder.newBuilder().build(new ArticleFieldEntryCreator());

    public ArticleImpl(neo.xredsys.content.article.Article value) {
        // A null record gets the invalid id, and setIOArticle then leaves type and state null.
        super(null == value ? IOAtom.ID_INVALID : value.getArticleID());
        setIOArticle(value);
    }

    public ArticleImpl(Article article) {
        // When the source is another ArticleImpl, its record reference is reused; for any other
        // implementation ioArticle stays null and checkLoaded fetches the record by id on first
        // use.
        super(article);
        if (article instanceof ArticleImpl) {
            setIOArticle(((ArticleImpl)article).getIOArticle());
        }
    }

    public ArticleImpl() {
        // Builds an empty record with article id -1 for an article that has not been stored yet.
        neo.xredsys.content.article.Article a = new neo.xredsys.content.article.Article();
        a.setArticleID(-1);
        setIOArticle(a);
    }

    /**
     * Cached result of getDefaultContentType; null means it has not been looked up yet or the last
     * lookup failed.
     */
    Type defaultContentType = null;

    public Type getDefaultContentType() {
        // A failed lookup leaves the field null, so the next call asks the type manager again
        // instead of caching the failure.
        if (null == defaultContentType) {
            try {
                defaultContentType = getAPI().getTypeManager().getType(Type.ArticleContentType, "xml");
            } catch (PersistentStoreException e) {
                defaultContentType = null;
            }
        }

        return defaultContentType;
    }

    IOAPI getAPI() {    return IOAPI.getAPI(); }

    protected neo.xredsys.content.article.Article getIOArticle() {
        return ioArticle;
    }

    protected void setIOArticle(neo.xredsys.content.article.Article a) {
        ioArticle = a;
        // Only a stored article with a valid id has its home section, type, local home sections
        // and state resolved, and only then are the caches that depend on the record reset.
        if (null != a && getId() != IOAtom.ID_INVALID) {
            try {
                // The home section id is assigned before the type lookup because
                // getOwnerPublicationId may derive the publication from getHomeSection, which
                // reads homeSectionId.
                if (a.getHomeSection() != null) {
                    homeSectionId = a.getHomeSection().getId();
                }
            } catch (SQLException dbe) {
            	LOGGER.error("error when creating a new article.", dbe);
            }

            try {
                // The type is looked up within the owner publication when one is known, otherwise
                // globally; on a store error a bare Type carrying only the numeric id keeps the
                // article usable.
                if (getOwnerPublicationId() > 0) {
                    type = getAPI().getTypeManager().getType(
                            getAPI().getObjectLoader().getPublicationById(getOwnerPublicationId()),
                            Type.ArticleType, a.getArticleType());
                } else {
                    type = getAPI().getTypeManager().getType(Type.ArticleType, a.getArticleType());
                }
            } catch (PersistentStoreException e) {
                type = new Type(Type.ArticleType, a.getArticleType(), null);
            }   

            // Clearing the three maps drops results computed for the previous record; the local
            // home section map is rebuilt lazily from the new id set.
            mLocalHomeSectionIds.clear();
            mLocalHomeSectionMap.clear();
            mHomeSectionMap.clear();
            for (Integer localHomeSectionId : a.getLocalHomeSectionIds()) {
                mLocalHomeSectionIds.add(localHomeSectionId);
            }

            try {
                // state and mOriginalState come from separate lookups of the same stored value; on
                // a store error both fall back to bare Types.
                state = getAPI().getTypeManager().getType(Type.ArticleStateType, a.getArticleState());
                mOriginalState = getAPI().getTypeManager().getType(Type.ArticleStateType, a.getArticleState());
            } catch (PersistentStoreException e) {
                state = new Type(Type.ArticleStateType, a.getArticleState(), null);
                mOriginalState = new Type(Type.ArticleStateType, a.getArticleState(), null);
            }   

            strippedTextMap.clear();

        } else if (null != a && a.getArticleType() >= 0) {
            // An unsaved record with a non-negative article type still gets a bare Type, so
            // getType works before the article is stored; it has no state yet.
            type = new Type(Type.ArticleType, a.getArticleType(), null);
            state = null;
            mOriginalState = null;

        } else {
            // A null record, or an unsaved record without a type, leaves nothing to resolve.
            type = null;
            state = null;
            mOriginalState = null;
        }
    }

    public IOTransaction getTransactionObjectImpl() {
        // Each call returns a new transaction object that wraps this article.
        return new ArticleTransactionImpl(this);
    }

    public boolean isStillValid() {
        try {
            // Checks the record's UUID through the article manager; an SQL error surfaces as
            // PersistentStoreException rather than as a false result.
            return ArticleManager.getArticleManager().validateUUID(ioArticle);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    public void refresh() throws PersistentStoreException, NoSuchObjectException {
        // The summaries are dropped and marked unloaded before the reload, so the next read
        // rebuilds them from the new record; an invalid id installs null instead of querying the
        // store.
        if (isValid()) {
            mContentSummaries.clear();
            mContentSummariesLoaded.set(false);
            setIOArticle(IOUtil.getIOArticle(getId()));

        } else {
            setIOArticle(null);
        }
    }

    protected void checkLoaded() throws PersistentStoreException, NoSuchObjectException {
        // The record is reloaded only when it is absent; a record that is present is not checked
        // for staleness here.
        if (null == getIOArticle()) {
            refresh();
        }

        // After a refresh, a valid id with no record means the article no longer exists; an
        // invalid id passes without an exception.
        if (null == getIOArticle() && isValid()) {
            throw new NoSuchObjectException("The article does not exist.");
        }
    }

    /**
     * Generate a checksum of this article from its UUID, last modification time and sections.
     * This method does not return any specifics of what may or may not have changed.
     */
    public String getChecksum() {
        // The fixed seeds keep the value stable across calls. The UUID, the modification time and
        // each non-virtual section id in getSections order feed the hash, so adding, removing or
        // reordering sections changes the hex string.
        HashCodeBuilder builder = new HashCodeBuilder(31, 37);

        builder = builder.append(getIOArticle().getUUID());
        builder = builder.append(getLastModified());
        for (Section section : getSections()) {
            builder = builder.append(section.getId());
        }

        return Integer.toHexString(builder.toHashCode());
    }

    public int getOwnerPublicationId() {
        // The publication is derived from the home section only while the stored value is the
        // invalid id; once set, later calls skip the section lookup. Without a home section it
        // stays invalid and the lookup repeats on the next call.
        if (super.getOwnerPublicationId() == IOAtom.ID_INVALID) { // avoid re-search...
            Section home = getHomeSection();
            if (null != home) {
                setOwnerPublicationId(home.getOwnerPublicationId());
            }
        }

        return super.getOwnerPublicationId();
    }

    public Section getLocalHomeSection(int pPublicationId) {
        // A publication already mapped by an earlier scan is answered without scanning again.
        if (mLocalHomeSectionMap.containsKey(pPublicationId)) {
            int sectionId = mLocalHomeSectionMap.get(pPublicationId);
            Section localHomeSection = getAPI().getObjectLoader().getSection(sectionId);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Local home section of article  " + getId() + " is " + localHomeSection.getId() 
                        + " for the publication " + pPublicationId);
            }
            return localHomeSection;
        }

        // Each unmapped local home section is loaded and recorded under its own publication, so a
        // scan for one publication also fills entries for others it passes. For example, if
        // section 10 of publication 1 is visited before section 20 of publication 2, asking for
        // publication 2 maps 1 to 10, then 2 to 20, and returns 20; a later call for publication 1
        // is answered from the map.
        for (Integer sectionId : mLocalHomeSectionIds) {
            // A section that is already a value in the map was handled by an earlier scan and is
            // skipped.
            if (mLocalHomeSectionMap.containsValue(sectionId)) {
                continue;
            }

            Section section = getAPI().getObjectLoader().getSection(sectionId);
            mLocalHomeSectionMap.put(section.getOwnerPublicationId(), sectionId);
            if (section.getOwnerPublicationId() == pPublicationId) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Local home section of article  " + getId() + " is " + section.getId() 
                            + " for the publication " + pPublicationId);
                }

                return section;
            }

        }

        // try to find a default home section
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("No local home section of article  " + getId() + " found for the publication " + pPublicationId);
            LOGGER.debug("Looking for default local home section of article  " + getId() + " for the publication "
                    + pPublicationId);
        }
        // With no local home section in the publication, the choice falls to
        // getDefaultLocalHomeSection, which may return null.
        Section defaultLocalHomeSection = getDefaultLocalHomeSection(pPublicationId);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Default local home section of article  " + getId() + " is " + 
                    (defaultLocalHomeSection == null ? "not available" : (defaultLocalHomeSection.getName() + " for the publication " + pPublicationId)));
        }
        return defaultLocalHomeSection;
    }

    /**
     * Find the home section of an article in the specified publication. If the home section is not
     * in the publication, a published non-frontpage section in the publication is used, then a
     * virtual section in the publication, and finally a frontpage section in the publication.
     * 
     * @param pPublicationId the publication to look in
     * @return the default section.
     */
    private Section getDefaultLocalHomeSection(int pPublicationId) {
        // Starting at -1 lets the catch block tell the cached "nothing found" marker apart from an
        // id that failed to load.
        int id = -1;
        try {
            // The cached id is tried first. When the loader throws NoSuchObjectException for it,
            // the catch block searches again, except when the cached value is -1, stored by an
            // earlier search that found nothing, in which case null is returned at once.
            id = mHomeSectionMap.get(pPublicationId);
            return getAPI().getObjectLoader().getSection(id);

        } catch (NoSuchObjectException e) { // section not found in specified
            // publication
            if (id == -1) { // we asked for no default
                return null;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not find specified section in publication " + pPublicationId + " in article " 
                        + getId() + ". Will update map.");
            }
            Section section = getHomeSection();
            // The scan over the article's sections runs only when the home section is missing or
            // lies in another publication.
            if (section == null || section.getOwnerPublicationId() != pPublicationId) {
                Section[] sections = getSections();
                TIntArrayList virtualSource = new TIntArrayList();

                // A home section that is a virtual source goes first in the list, so its virtual
                // sections are checked before those of the other sections.
                if (section != null && section.isVirtualSource()) {
                    virtualSource.add(section.getId());
                }

                Type frontpageType = getAPI().getTypeManager().getType(Type.SectionType, "frontpage");

                Section frontPage = null;
                // One pass over the non-virtual sections collects virtual sources from every
                // publication and returns the first published non-frontpage section in the
                // requested publication. A published frontpage there is remembered, with the last
                // one seen winning, and unpublished sections are ignored.
                for (int i = 0; i < sections.length; i++) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found section " + sections[i].getName() + "(" + sections[i].getId() + ").");
                    }
                    if (sections[i].isVirtualSource()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("  is virtual source.");
                        }
                        virtualSource.add(sections[i].getId());
                    }
                    if (sections[i].getOwnerPublicationId() == pPublicationId) {
                        if (sections[i].getState() == getAPI().getTypeManager().getType(Type.SectionStateType, 
                                "published").getId()) {
                            if (sections[i].getType().getId() != frontpageType.getId()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Section " + sections[i].getName() + "(" + sections[i].getId() 
                                            + ") is in wanted publication. Will be used as local "
                                            + "homeSection to article " + getId() + ".");
                                }
                                mHomeSectionMap.put(pPublicationId, sections[i].getId());
                                return sections[i];
                            }
                            frontPage = sections[i];
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Skipping section, it was frontpage in this publication.");
                            }

                        }
                    }
                }

                // Second choice is the first virtual section, from any collected source, that
                // belongs to the requested publication; the state of these virtual sections is not
                // checked.
                for (int i = 0; i < virtualSource.size(); i++) {
                    Section[] virtualSections = getAPI().getObjectLoader().getVirtualSections(virtualSource.get(i));
                    for (int j = 0; j < virtualSections.length; j++) {
                        if (virtualSections[j].getOwnerPublicationId() == pPublicationId) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Found virtual section " + virtualSections[j].getName() + "(" 
                                        + virtualSections[j].getId() + ").");
                            }
                            mHomeSectionMap.put(pPublicationId, virtualSections[j].getId());
                            return virtualSections[j];
                        }
                    }
                }

                // The last choice is a frontpage, and only published ones were remembered.
                if (frontPage != null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Only added to frontpage in this publication, will be used as homeSection to " 
                                + "article " + getId() + ". ");
                    }
                    mHomeSectionMap.put(pPublicationId, frontPage.getId());
                    return frontPage;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No home section found for article " + getId() + " in publication " + pPublicationId);
                }
                // The -1 records the failed search, so the next call returns null from the catch
                // block without scanning again.
                mHomeSectionMap.put(pPublicationId, -1);
                return null;
            }

            // The home section lies in the requested publication, so it is cached and returned as
            // it is.
            mHomeSectionMap.put(pPublicationId, section.getId());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found home section " + section.getName() + "(" + section.getId() + ") to article " 
                        + getId() + ".");
            }
            return section;
        }
    }


    public int[] getPublicationIds() {
        // The relation loader is queried on every call; nothing is cached.
        RelationLoader rl = getAPI().getRelationLoader();
        return rl.getPublicationsWithArticle(getId());
    }

    public Section getHomeSection() {
        Section homeSection = null;
        
        try {
            // Store errors and a missing section are both logged at info level and give null, so
            // callers must handle a null home section.
            homeSection = getAPI().getObjectLoader().getSection(getHomeSectionId());
        } catch (PersistentStoreException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("no home section found with id " + getHomeSectionId(), e);
            }
        } catch (NoSuchObjectException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("no home section found with id " + getHomeSectionId(), e);
            }
        }
        
        return homeSection;
    }

    public Set<Section> getLocalHomeSections() {
        // Every id in mLocalHomeSectionIds is loaded again on each call, inside doPrivileged.
        return AccessController.doPrivileged(new PrivilegedAction<Set<Section>>() {
            public Set<Section> run() {
                Set<Section> localHomeSections = new HashSet<Section>();

                for (Integer localHomeSectionId : mLocalHomeSectionIds) {
                    localHomeSections.add(getAPI().getObjectLoader().getSection(localHomeSectionId));
                }

                return localHomeSections;
            }
        });
    }

    /**
     * Helper method only.
     */
    Set<Integer> getLocalHomeSectionIds() {
        // Returns a copy, so callers cannot change the set this object uses.
        return new HashSet<Integer>(mLocalHomeSectionIds);
    }

    public int getHomeSectionId() throws PersistentStoreException, NoSuchObjectException {
        // Returns the value set by setIOArticle without calling checkLoaded.
        return homeSectionId;
    }

    public Section[] getSections() throws PersistentStoreException, NoSuchObjectException {
        return getSections(false);
    }

    public Section[] getSections(boolean includeVirtualSections) {
        Article article = this;
        Section[] sections = AccessController.doPrivileged(new PrivilegedAction<Section[]>() {
            public Section[] run() {
                // The first call loads all sections, virtual ones included, and splits them in
                // filterSections; later calls only copy the cached lists into new arrays, so a
                // caller can change the array without touching the cache.
                if (mSectionsWithVirtual == null) {
                    Section[] sections = getAPI().getRelationLoader().getSectionsWithArticle(article, true);
                    // The recheck skips the split when another thread filled the lists while this
                    // one was loading; filterSections checks once more under the lock.
                    if (mSectionsWithVirtual == null) { // post condition
                        filterSections(sections);
                    }
                }
                if (includeVirtualSections) {
                    return (Section[]) mSectionsWithVirtual.toArray(new Section[mSectionsWithVirtual.size()]);
                } else {
                    return (Section[]) mSectionsNonVirtual.toArray(new Section[mSectionsNonVirtual.size()]);
                }
            }
        });

        return sections;
    }

    private synchronized void filterSections(Section[] sections) {
        // Only the first caller under the lock fills the lists. mSectionsNonVirtual is assigned
        // before mSectionsWithVirtual because readers test only mSectionsWithVirtual before
        // reading either list.
        if (mSectionsWithVirtual == null) { // Double checked locking
            CacheList sectionsNonVirtual = new CacheList();
            CacheList sectionsWithVirtual = new CacheList();
            for (Section section : sections) {
                sectionsWithVirtual.add(section);
                if (!(section instanceof VirtualSection)) {
                    sectionsNonVirtual.add(section);
                }
            }
            mSectionsNonVirtual = sectionsNonVirtual;
            mSectionsWithVirtual = sectionsWithVirtual;
        }

    }

    public Topic[] getTopics() throws PersistentStoreException, NoSuchObjectException {
        // Returns an empty array on every call.
        return new Topic[0];
    }

    public boolean inSection(final int sectionId) throws PersistentStoreException, NoSuchObjectException {
        Article article = this;
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                // Unlike getSections, this asks the relation loader afresh on each call instead of
                // using the cached lists.
                Section[] sections = getAPI().getRelationLoader().getSectionsWithArticle(article);
                Boolean retval = Boolean.FALSE;
                for (int i = 0; i < sections.length; i++) {
                    if (sections[i].getId() == sectionId) {
                        retval = Boolean.TRUE;
                        break;
                    }
                }
                return retval;

            }
        }).booleanValue();
    }

    public Pool[] getPools() throws PersistentStoreException, NoSuchObjectException {
        final Article article = this;
        return AccessController.doPrivileged(new PrivilegedAction<Pool[]>() {

            public Pool[] run() {
                return getAPI().getRelationLoader().getPoolsWithArticle(article);
            }

        });
    }

    public boolean inPool(final Pool p) throws PersistentStoreException {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                boolean inPool = false;
                try {
                    // The pool is looked up within this article's owner publication; an SQL error
                    // counts as not being in the pool rather than being thrown.
                    neo.xredsys.Pool ioPool = IOUtil.getIOPool(p.getId(), getOwnerPublicationId());
                    inPool = ioPool.inPool(getId());
                } catch (SQLException dbe) {
                    inPool = false;
                }
                return inPool ? Boolean.TRUE : Boolean.FALSE;
            }
        }).booleanValue();
    }

    public IORelation[] getReferredEntities() throws PersistentStoreException, NoSuchObjectException {
        return getAPI().getRelationLoader().getReferredEntities(this);
    }

    public ReferenceEntity[] getReferenceEntities() throws PersistentStoreException, NoSuchObjectException {
        final Article a = this;
        return AccessController.doPrivileged(new PrivilegedAction<ReferenceEntity[]>() {
            public ReferenceEntity[] run() {
                return getAPI().getRelationLoader().getReferenceEntities(a);
            }
        });
    }

    public IORelation[] getReferredPersons() throws PersistentStoreException, NoSuchObjectException {
        return getAPI().getRelationLoader().getReferredPersons(this);
    }

    public IORelation[] getReferredEntities(Type entityType) throws PersistentStoreException, NoSuchObjectException {
        return getAPI().getRelationLoader().getReferredEntities(this, entityType);
    }

    public IORelation[] getRelatedArticles() throws PersistentStoreException, NoSuchObjectException {
        return getAPI().getRelationLoader().getRelatedArticles(this);
    }

    public Article[] getRelatedAPIArticles() throws PersistentStoreException, NoSuchObjectException {
        return AccessController.doPrivileged(new PrivilegedAction<Article[]>() {
            public Article[] run() {
                ObjectLoader ol = getAPI().getObjectLoader();
                // The result has one article per related-article relation, in the same order, each
                // loaded from the object id on the relation's right-hand side.
                IORelation[] rels = getRelatedArticles();
                Article[] aRels = new Article[rels.length];
                for (int i = 0; i < rels.length; i++) {
                    aRels[i] = ol.getArticle(rels[i].getRight().getObjectId());
                }
                return aRels;
            }
        });
    }

    private Map<String, List<ContentSummary>> createContentSummariesFromRelations() {
        // Source of summaries that loadContentSummaries uses only when no serialized summaries
        // exist.
        final IORelationContentSummaryConverter converter = this.getContentSummaryConverter();
        return converter.getContentSummariesFromIORelations(this);
    }

    IORelationContentSummaryConverter getContentSummaryConverter() {
        return DefaultIORelationContentSummaryConverter.getContentSummaryConverter();
    }

    public List<ContentSummary> getContentSummaries(final String pRelationType) {
        Validate.notNull(pRelationType, "Relation type may not be null");
        ensureContentSummariesAreLoaded();
        return AccessController.doPrivileged(new PrivilegedAction<List<ContentSummary>>() {
            public List<ContentSummary> run() {
                // A relation type with no summaries gives an empty unmodifiable list rather than
                // null, and the lookup ignores case.
                return Collections.unmodifiableList(cleanInvalidContentSummaries(mContentSummaries.get(pRelationType)));
            }
        });
    }

    public Map<String, List<ContentSummary>> getContentSummaries() {
        return AccessController.doPrivileged(new PrivilegedAction<Map<String, List<ContentSummary>>>() {
            public Map<String, List<ContentSummary>> run() {
                ensureContentSummariesAreLoaded();
                // The copy is a new case-insensitive map that callers may change, and relation
                // types whose cleaned list is empty are left out. Each list is checked against the
                // store again on every call, so deleted targets drop out without a refresh.
                Map<String, List<ContentSummary>> copiedSummaries = new CaseInsensitiveMap(mContentSummaries.size() + 1);
                for (Map.Entry<String, List<ContentSummary>> entry : mContentSummaries.entrySet()) {
                    List<ContentSummary> summaries = cleanInvalidContentSummaries(entry.getValue());
                    if (!summaries.isEmpty()) {
                        copiedSummaries.put(entry.getKey(), summaries);
                    }
                }
                return copiedSummaries;
            }
        });
    }

    private void ensureContentSummariesAreLoaded() {
        // Cheap unsynchronized check for the common case where loading is done; the synchronized
        // method repeats it so the load runs once.
        if (!mContentSummariesLoaded.get()) {
            loadContentSummaries();
        }
    }

    private synchronized void loadContentSummaries() {
        if (!mContentSummariesLoaded.get()) {
            // Stored XML summaries take precedence, and relations are consulted only when the XML
            // yields nothing, so the two sources are never merged.
            mContentSummaries.putAll(deserializeContentSummaries());
            if (mContentSummaries.isEmpty()) {
                mContentSummaries.putAll(createContentSummariesFromRelations());
            }
            // The flag is raised after the map is filled, so a thread that skips loading through
            // the unsynchronized check finds the entries already in place.
            mContentSummariesLoaded.set(true);
        }
    }

    /**
     * Removes any {@link com.drasatia.domain.ContentSummary}s that points to
     * non-existing articles and returns the result.
     * <p>
     * 
     * This method will never return {@code null}
     * 
     * @param pSummaryList the summaries to check, may be {@code null}
     * @return a never-null list.
     */
    List<ContentSummary> cleanInvalidContentSummaries(List<ContentSummary> pSummaryList) {
        if (pSummaryList == null) {
            return Collections.emptyList();
        }

        // Each summary is copied before it is kept, so the caller's list and its elements are left
        // untouched. External links are kept when they parse. Internal links are kept only while
        // the object loader still finds the object; a missing one is logged as a warning and
        // dropped.
        List<ContentSummary> summaries = new ArrayList<ContentSummary>(pSummaryList.size());
        for (ContentSummary summary : pSummaryList) {
            ContentSummary copy = new ContentSummary(summary);
            URI link = copy.getContentLink().getHref();

            if (ExternalId.isValidExternalLink(link)) {
                addExternalRelation(summaries, copy, link);
            } else {

                // The link is turned into an IOHashKey so the generic object loader can look it
                // up.
                IOHashKey key = IOHashKey.valueOf(link);
                try {
                    IOObject object = IOAPI.getAPI().getObjectLoader().getObject(key);
                    if (object != null) {
                        summaries.add(copy);
                    }
                } catch (NoSuchObjectException exception) {
                    LOGGER.warn(String.format("Object with id %s might have been deleted, but is still referenced by article %s in publication %s ",
                            key.getObjectId(), getId(), getOwnerPublicationId()));
                }
            }
        }

        return summaries;
    }

    private void addExternalRelation(List<ContentSummary> pSummaries, ContentSummary pCopy, URI pLink) {
        try {
            // The external id is parsed before the copy is added, so a link that passes
            // isValidExternalLink but fails to parse is dropped and only logged at debug level; a
            // parsed link is kept even if its content does not exist yet.
            ExternalId externalId = ExternalId.valueOf(pLink);
            pSummaries.add(pCopy);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Content with source '%s' and sourceid '%s' might not have been created yet, but" +
                        " is still referenced by article %s in publication %s ", externalId.getSource(), externalId.getSourceId(),
                        getId(), getOwnerPublicationId()));
            }
        } catch (Exception e) {
            LOGGER.debug(String.format("Content with link '%s' might not have been created yet, but is still referenced by" +
                    " article %s in publication %s ", pLink, getId(), getOwnerPublicationId()));
        }
    }

    private Map<String, List<ContentSummary>> deserializeContentSummaries() {
        ElementContentSummaryListTransformer transformer = getContentSummaryListTransformer();
        // A plain HashMap is used here; case-insensitive keying comes from mContentSummaries once
        // loadContentSummaries copies these entries in.
        Map<String, List<ContentSummary>> summaries = new HashMap<String, List<ContentSummary>>();

        // One PublicationObject bound to the owner publication is reused for every child by
        // resetting its data.
        PublicationObject pubObject = new PublicationObject(this.getOwnerPublicationId(), null);
        try {
            String xml = getElementText(CONTENT_SUMMARIES_ELEMENT_NAME);

            if (!StringUtils.isBlank(xml)) {
                // For example, a root whose children are named "related" and the inline element
                // name gives two entries, "related" and "PART-OF". A later child with the same
                // local name replaces an earlier one, and a child for which the transformer
                // returns null is skipped.
                Element root = XOMUtilities.build(xml).getRootElement();

                // Let's only loop through the first level of the document, that way we have
                // a local name which we can use as relation type
                for(Element element: XOMUtilities.iterable(root.getChildElements())) {
                    pubObject.setData(element);
                    List<ContentSummary> list = transformer.fromElement(pubObject);
                    if(list != null) {
                        String relationType = element.getLocalName();
                        if(INLINE_CONTENT_SUMMARIES_ELEMENT_NAME.equals(relationType)) {
                            relationType = "PART-OF";
                        }
                        summaries.put(relationType, list);
                    }
                }
            }
        } catch(Exception e) {
            // Any parse or transform error is logged, and the entries gathered before it are still
            // returned, so the map may be only partly filled.
            LOGGER.warn("Unable to get summaries", e);
        }

        return summaries;
    }

    public IORelation[] getRoleKeepers() throws PersistentStoreException, NoSuchObjectException {
        return getAPI().getRelationLoader().getArticleRoleKeepers(this);
    }

    /**
     * Get role keepers of a specific type.
     * 
     * @param roleType the role type
     * @return the relations to the role keepers
     * @throws PersistentStoreException
     * @throws NoSuchObjectException
     */
    public IORelation[] getRoleKeepers(Type roleType) throws PersistentStoreException, NoSuchObjectException {
        return getAPI().getRelationLoader().getArticleRoleKeepers(this, roleType);
    }

    public Person[] getPersonRoleKeepers(final Type paType) throws PersistentStoreException, NoSuchObjectException {
        final Article article = this;
        return AccessController.doPrivileged(new PrivilegedAction<Person[]>() {
            public Person[] run() {
                return getAPI().getRelationLoader().getRoleKeepers(article, paType);
            }
        });
    }

    public Layout getLayout() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getAPI().getRelationLoader().getArticleLayout(this);
    }

    public int getLayoutId() throws PersistentStoreException, NoSuchObjectException {
        // Like the other getters that call checkLoaded first, this reloads a missing record, and a
        // deleted article surfaces as NoSuchObjectException.
        checkLoaded();
        return getIOArticle().getLayoutID();
    }

    public Type getType() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return type;
    }

    public Timestamp getStateChange() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getStateChange();
    }

    public Timestamp getLastModified() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getLastModified();
    }

    public Timestamp getCreationDate() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getCreationDate();
    }

    public Timestamp getFirstPublished() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getFirstPublished();
    }

    public int getPriority() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getPriority();
    }

    public boolean getPrinted() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getPrinted();
    }

    public Timestamp getActivateDate() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        Timestamp activate = getIOArticle().getActivateDate();
        // A record holding PoolEntry.INVALID_ACTIVATEDATE is reported as having no activate date;
        // getExpireDate does the same with its expire constant.
        if (PoolEntry.INVALID_ACTIVATEDATE.equals(activate)) {
            activate = null;
        }
        return activate;
    }

    public Timestamp getExpireDate() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        Timestamp expire = getIOArticle().getExpireDate();
        if (PoolEntry.INVALID_EXPIREDATE.equals(expire)) {
            expire = null;
        }
        return expire;
    }

    public Timestamp getPublishDate() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getPublishDate();
    }

    public Type getState() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return state;
    }

    public Type getOriginalState() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return mOriginalState;
    }

    public String getSource() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getSource();
    }

    public String getSourceId() throws PersistentStoreException, NoSuchObjectException {
        checkLoaded();
        return getIOArticle().getSourceID();
    }

    public int getContentId() throws PersistentStoreException, NoSuchObjectException {
        // The default content type is resolved first, but the content id comes from the record
        // whatever type is passed.
        return getContentId(getDefaultContentType());
    }

    public int getContentId(Type contentType) throws PersistentStoreException, NoSuchObjectException {
        return getIOArticle().getContentID();
    }

    public Type getLanguage() throws PersistentStoreException, NoSuchObjectException {       
        // Reads the record directly without checkLoaded, so the record must already be installed.
        return getAPI().getTypeManager().getType(Type.Language, ioArticle.getLangID());
    }

    public Type getLanguage(Type contentType) throws PersistentStoreException, NoSuchObjectException {
        return getLanguage();
    }

    private String getSchemaVersion() {
        // The field loader uses this to decide whether empty BASIC text counts as no value.
        checkLoaded();
        return getIOArticle().getSchemaVersion();
    }

    public ContentHandler parseField(String name, ContentHandler pHandler) throws IOException, SAXException {
        return getIOArticle().parseField(name, pHandler);
    }

    public String getElementText(String name) {
        // Delegates without checkLoaded, so the record must already be present; the title, the
        // field loader and the summary reader all read elements through here.
        return getIOArticle().getElementText(name);
    }

    public Object getFieldValue(String key) {
        return getField(key).getValue();
    }

    public FieldValue getField(String pKey) {
        // The key is lower-cased, so "Title" and "TITLE" share one cache entry. For a field
        // unknown to the article type the loader throws, and getUnchecked passes that on wrapped
        // in Guava's unchecked execution exception.
        return mFieldCache.getUnchecked(pKey.toLowerCase());
     }

    TransformerFactory getTransformerFactory() {
        return TransformerFactory.getTransformerFactory(); 
    }
     
  /**
   * Returns the content unchanged.
   * 
   * @param pContent the field content
   * @return the same content
   */
	private String handleLegacyInlineObjects(String pContent) {
	  return pContent;
	}
	
	ObjectUpdater getObjectUpdater() {	return getAPI().getObjectUpdater(); }
	
	ElementContentSummaryListTransformer getContentSummaryListTransformer() {
	  // Resolved from the global bus on each call rather than held in a field.
	  return (ElementContentSummaryListTransformer)GlobalBus.lookupSafe("/com/drasatia/transformers/ElementContentSummaryList");
	}

	public String getTitle() throws PersistentStoreException, NoSuchObjectException {
	  checkLoaded();
	  // Reads the element named by getTitleFieldName.
	  return getElementText(getTitleFieldName());	
	}

  String getTitleFieldName() {
    // The article type's title field name is used when it is set and not blank; otherwise the
    // element "TITLE" is read.
    if (null != getArticleType() && !StringUtils.isBlank(getArticleType().getTitle())) {
      return getArticleType().getTitle();
    } 

    return "TITLE";
  }

	public Set<String> getLocalUrls(int pPublicationId) throws PersistentStoreException, NoSuchObjectException {
		// The LinkedHashSet keeps the order of getRelativeURIs and drops URLs that come out equal;
		// with no local home section every URI maps to "", so the set holds at most one empty
		// string.
		Set<String> localUris = new LinkedHashSet<String>();
		Section localHomeSection = getLocalHomeSection(pPublicationId);
		
		for (URI relativeUri : getRelativeURIs()) {
		  localUris.add(createLocalUrl(localHomeSection, relativeUri));
		}

		return localUris;
	}

  public String getLocalUrl(int pPublicationId) {
    return createLocalUrl(getLocalHomeSection(pPublicationId), getRelativeURI());
  }

  private String createLocalUrl(Section pLocalHomeSection, URI pRelativeURI) {
    // A missing local home section gives an empty string rather than null, and so does a failed
    // concatenation, so this never returns null.
    if (pLocalHomeSection == null) {
      return "";
    }

    String base = pLocalHomeSection.getUrl();
    // Only the raw path of the relative URI is joined to the section URL; any query or fragment is
    // left out.
    String localUrl = URLKit.concat(base, pRelativeURI.getRawPath());

    if (null == localUrl) {
      localUrl = "";
    }

    return localUrl;
  }

	public String getUrl() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		String url = null;
		try {
			url = getIOArticle().getUrl();
		} catch (SQLException dbe) {
			url = null;
		}
		return url;
	}

	public String getRelativeUrl() {
		checkLoaded();
		// The raw path keeps percent-encoding exactly as stored.
		return getIOArticle().getRelativeURI().getRawPath();
	}

	public URI getRelativeURI() {
	    checkLoaded();
	    return getIOArticle().getRelativeURI();
	}
	
	public Set<URI> getRelativeURIs() {
	  checkLoaded();
	  try {
      return getIOArticle().getRelativeURIs();
    } catch (SQLException e) {
      // SQL errors become PersistentStoreException with this article in the message.
      throw new PersistentStoreException("Could not get relative uris for " + this , e);
    }
	}

	public String getPreviewUrl() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		String url = null;
		try {
			// The token from getPreviewToken is appended as a token query parameter; an SQL error
			// gives null instead of throwing.
			url = getIOArticle().getPreviewUrl() + "?token=" + getPreviewToken();
		} catch (SQLException dbe) {
			url = null;
		}
		return url;
	}

	/**
	 * returns a preview token for this article.
	 * 
	 * @return a preview token for this article
	 */
	public String getPreviewToken() {
		// Asks the object loader for a new token on each call.
		return getAPI().getObjectLoader().generateToken(this);
	}

	public Map<String, String> getElements() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		// A read-only view over the record's element map.
		return Collections.unmodifiableMap(ioArticle.getElements());
	}

	/** creates a xml-version of the elements */
	private String getElementsAsXML() {
		// Each element becomes an XML element named after its key, in the map's iteration order;
		// for example key TITLE with value Hello gives <TITLE>Hello</TITLE>, with the value copied
		// verbatim.
		StringBuilder xml = new StringBuilder(1000); // just make a big guess

		Map<String, String> elements = getElements();

		for (Map.Entry<String, String> entry : elements.entrySet()) {
			xml.append(String.format("<%s>", entry.getKey()));
			xml.append(entry.getValue());
			xml.append(String.format("</%s>", entry.getKey()));
		}

		return xml.toString();
	}

	public Person getAuthor() {
		// Asks for the first author only and returns null when there are no author relations or
		// when the first author's person cannot be loaded.
		Person[] author = getAuthors(true);
		if (author.length == 0) {
			return null;
		}
		return author[0];
	}

	public Person[] getAuthors() {
		return getAuthors(false);
	}

	private Person[] getAuthors(boolean pFirstOnly) {
		Type authorType = getAPI().getTypeManager().getType(Type.PersonArticleRoleType, "author");
		// The "author" role relations are fetched before entering the privileged block; only the
		// person loading runs inside it.
		final IORelation[] tmp = getRoleKeepers(authorType);

		// This method requires privileged access for it to be able to load persons.
		return AccessController.doPrivileged(new PrivilegedAction<Person[]>() {
			public Person[] run() {
				List<Person> persons = new ArrayList<Person>(tmp.length);
				// The loop bound is 1 when only the first author is wanted and at least one
				// relation exists, otherwise the relation count. Persons that no longer exist are
				// skipped, so the array can be shorter than the relation list.
				for (int i = 0; i < (pFirstOnly && tmp.length > 0 ? 1 : tmp.length); i++) {
					IOHashKey key = tmp[i].getRight();
					try {
						persons.add(getAPI().getObjectLoader().getPerson(key.getObjectId()));
					} catch (NoSuchObjectException e) {
						// eat the exception
					}
				}
				return persons.toArray(new Person[persons.size()]);
			}
		});
	}

	public ArticleType getArticleType() throws PersistentStoreException, NoSuchObjectException {
		// Returns null for owner publication 0 or a missing type; otherwise the type is resolved
		// by name within the owner publication.
		if (getOwnerPublicationId() != 0 && getType() != null) {
			return neo.xredsys.content.type.TypeManager.getInstance().getArticleType(getOwnerPublicationId(),
					getType().getName());
		}
		return null;
	}

	/**
	 * makes a xml-document from the elements of the article.
	 */
	public String getXMLArticle() throws PersistentStoreException, NoSuchObjectException {
		// Wraps the output of getElementsAsXML in an ARTICLE root element.
		StringBuffer xml = new StringBuffer(1000); // Just to make the buffer
		// big to prevent
		// immediate re-allocation
		xml.append("<ARTICLE>");

		xml.append(getElementsAsXML());

		xml.append("</ARTICLE>");

		return xml.toString();
	}

	public boolean isLive() throws PersistentStoreException, NoSuchObjectException {
		return isLive(null);
	}

	public boolean isLive(Date today) throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		// The activate and expire getters have already turned their invalid constants into null;
		// the no-argument form passes a null date through to APIUtil.
		return APIUtil.isLive(getActivateDate(), getExpireDate(), getState().getName(), today);
	}

	public boolean isAgreementRequired() throws PersistentStoreException, NoSuchObjectException {
		// A missing home section is reported as NoSuchObjectException; the home section is looked
		// up twice, once for the check and once for the result.
		if (getHomeSection() == null) {
			throw new NoSuchObjectException("Could not check if agreement was required on article with " + "id "
					+ getId() + ". Article did not have a homesection.");
		}
		return getHomeSection().isAgreementRequired();
	}

	public AgreementInfo getAgreementInfo() throws PersistentStoreException, NoSuchObjectException {
		if (getHomeSection() == null) {
			throw new NoSuchObjectException("Could not retrieve agreementInfo from article with id " + getId()
					+ ". Article did not have a homesection.");
		}
		return getHomeSection().getAgreementInfo();
	}
	
	public Collection<ArticleLog> getLogEntries() throws PersistentStoreException, NoSuchObjectException {
		// Loaded fresh on each call, unlike getLastEditedBy, which caches its entry.
		return getAPI().getObjectLoader().getArticleLogEntries(getId());
	}

	public Person getLastEditedBy() throws PersistentStoreException, NoSuchObjectException {
		// Once an entry is cached, later calls reuse it without querying the log again.
		if(this.mLastLogEntry != null) {
			return getLastEditedBy(this.mLastLogEntry);
		}
		
		ObjectLoader ol = getAPI().getObjectLoader();
		// At most one latest entry is requested; the loop leaves the last element returned in
		// mLastLogEntry, and an empty result leaves it null.
		Collection<ArticleLog> entries = ol.getLatestArticleLogEntries(getId(), 1);
		// keeps the last entry of the collection
		for (ArticleLog latest : entries) {
			mLastLogEntry = latest;
		}
		return getLastEditedBy(this.mLastLogEntry);
	}

	private Person getLastEditedBy(ArticleLog pLogEntry) {
		int personId = -1;
		
		if(pLogEntry != null) {
			personId = pLogEntry.getPersonId();
			// A person id of zero or less, or a missing log entry, leads to NoSuchObjectException;
			// the message shows the stored id, or -1 when there was no entry.
			if (personId > 0) {
				return getAPI().getObjectLoader().getPerson(personId);
			}
		}
		throw new NoSuchObjectException(String.format("Could not find person with id %s which last edited " +
				"article %s.", personId, getId()));
	}

	public boolean isPreview() {
		Type state = getState();
		return (state != null && state.equals("preview")) ? true : false;
	}

	public Map getCategories() {
		// The category manager is reached by reflection and may be absent, in which case an
		// immutable empty map is returned.
		Object categoryManager = getCategoryManager();
		if (categoryManager == null) {
			return Collections.EMPTY_MAP;
		}

		Object[] args = { this.getId() };
		// Calls getArticleCategories on the manager with this article's id and returns the map as
		// it comes back.
		Map retval = (Map) Reflector.invoke("getArticleCategories", args, categoryManager);

		return retval;

	}

	public Set getCategories(String fieldName) {
		Map catMap = getCategories();
		// Returns the set stored under the field name, or an immutable empty set when there is
		// none.
		Set retval = (Set) catMap.get(fieldName);
		if (retval == null) {
			retval = Collections.EMPTY_SET;
		}
		return retval;
	}

	private Object getCategoryManager() {
		// Looks up the manager by class name without throwing; null means it could not be reached.
		Object o = Reflector.invokeSilently("getManager", null, "com.drasatia.category.CategoryManager");
		if (o == null && LOGGER.isDebugEnabled()) {
			LOGGER.warn("Can't reach categorymanager");
		}
		return o;
	}

	public String getStrippedElementText(String field) {
		// Results are cached per field name until setIOArticle clears the map for a stored record.
		String text = strippedTextMap.get(field);

		if (text != null) {
			return text;
		}

		text = getElementText(field);
		text = stripTags(text);
		strippedTextMap.put(field, text);
		return text;
	}

	private String stripTags(String text) {
		return TidyUtil.stripTags(text);
	}

	public boolean isLogging() {
		checkLoaded();
		return getIOArticle().isLogging();
	}

	public ProtectionDomain getProtectionDomain() throws PersistentStoreException, NoSuchObjectException {
		try {
			// SQL errors are logged and rethrown as PersistentStoreException.
			return ioArticle.getProtectionDomain();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage());
			throw new PersistentStoreException(e);
		}
	}

	public Set<ProtectionDomain> getProtectionDomains() {
		// Articles with an id that is not positive have no domains. Otherwise the article's own
		// domain is gathered, plus the type's and the owner publication's when the article type
		// resolves, into an unmodifiable set in which equal domains collapse.
		if (getId() > 0) {
			Set<ProtectionDomain> protectionDomains = new HashSet<ProtectionDomain>();
			protectionDomains.add(getProtectionDomain());

			ArticleType articleType = getArticleType();
			if(articleType != null) {
				protectionDomains.add(articleType.getProtectionDomain());
				protectionDomains.add(neo.xredsys.content.type.TypeManager
						.getInstance().getProtectionDomainFor(getOwnerPublicationId()));
			}
			return Collections.unmodifiableSet(protectionDomains);
		}
		return Collections.emptySet();
	}

			
	public ContentSummary toContentSummary() {
		// Both checks run before any descriptor work: the id must be valid and getArticleType must
		// resolve.
		if (getId() == IOAtom.ID_INVALID) {
			throw new IllegalStateException(
					"Cannot convert to a content summary without a valid id. Content needs t" + 
					"o be created before the conversion.");
		}
		
		if (getArticleType() == null) {
			throw new IllegalStateException(
                                        "Cannot convert to a content summary if getArticleType() returns null.");		    
		}
		
		
		ContentDescriptorFactory cdf = getContentDescriptorFactory();
		// The content type of the article type's summary descriptor selects the link's MIME type;
		// the link points at this article's hash key URI with relation "edit" and carries the
		// title.
		ContentDescriptor cd = cdf.createContentDescriptorForArticle(getArticleType(), null).getSummaryDescriptor();
		Link contentLink = new Link(getHashKey().toURI(), "edit", MIMEType.getMIMEforContentType(cd.getContentType()),
				                    getTitle());
		return new ContentSummary(cd, contentLink);
	}
	
	ContentDescriptorFactory getContentDescriptorFactory() {
		return (ContentDescriptorFactory)GlobalBus.lookupSafe("/neo/io/content/ContentDescriptorFactory");
	}
	
	public boolean isStaged() {
		checkLoaded();
		// The article counts as staged when the record holds a variant of the "published" variant
		// type.
		return getIOArticle().hasVariant(IOAPI.getAPI().getTypeManager().getType(Type.ArticleVariant, "published").getId());
	}

	public Article getPublishedVariant() throws NoSuchObjectException, PersistentStoreException {
		checkLoaded();
		try {
			// A missing variant raises NoSuchObjectException and SQL errors become
			// PersistentStoreException; the variant is wrapped as a new ArticleImpl inside a
			// read-only view tied to this article.
			neo.xredsys.content.article.Article variant = getIOArticle().getVariant(IOAPI.getAPI().getTypeManager().getType(Type.ArticleVariant, "published").getId());
			if (variant == null) {
				throw new NoSuchObjectException("No published variant found for article " + getId());
			}
			return new ReadOnlyArticleVariant(this, new ArticleImpl(variant));
		} catch (SQLException e) {
			throw new PersistentStoreException("Could not load published variant of article with id " + getId(), e);
		} 
	}


  TaggingRegistry getTaggingRegistry() {
    return (TaggingRegistry) GlobalBus.lookupSafe("/com/drasatia/classification/TaggingRegistry");
  }

	public List<TagRelation> getTags() {
    // Tags are fetched from the registry by this article's URI on every call and returned
    // unmodifiable.
    return Collections.unmodifiableList(getTaggingRegistry().getTagsForContent(getHashKey().toURI()));
	}

	public boolean has(Tag pTag) {
		// Fetches the tags afresh and checks the list with contains.
		return getTags().contains(pTag);
	}

	/**
	 * Prefix of the element keys that hold field options: an option named caption on field image
	 * is read from the element option.image.caption.
	 */
	static final String OPTION_PREFIX = "option." ;

  /**
   * Guava loader behind mFieldCache; on each miss it resolves the field in the article type, reads
   * its element text, and parses the value and options through the field's transformer.
   */
  private class ArticleFieldEntryCreator extends CacheLoader<String, FieldValue> {
    @Override
    public FieldValue load(String pFieldName) {
      // The name arrives lower-cased from getField; an unknown field throws
      // IllegalArgumentException, so nothing is cached for it.
      Field field = getArticleType().getField(pFieldName);

      if (null != field) {
        String elementText = getElementText(pFieldName);
        // Only BASIC fields get this treatment; other field types and other schema versions pass
        // the text, empty or not, straight to the transformer.
        if (field.getType().getType() == neo.xredsys.content.type.Type.BASIC) {
          // Empty text of this field type is treated as no value for content
          // without a schema version or with schema version 2.
          if (StringUtils.isBlank(getSchemaVersion())
              || "2".equals(getSchemaVersion())) {
            if (StringUtils.isEmpty(elementText)) {
              elementText = null;
            }
          }
        }
        // Options are parsed in the same load, so the cached FieldValue holds both and is not
        // parsed again later.
        return new FieldValue(getParsedValue(field, elementText), getParsedFieldOptions(pFieldName));
      } else {
        throw new IllegalArgumentException(String.format("Field with key '%s' did not exist", pFieldName));
      }
    }

    private Map<String, Object> getParsedFieldOptions(String pKey) {
      Map<String, Object> options = new HashMap<String, Object>();
      // The field is looked up again by key; options are keyed by each option field's own name,
      // while the element read carries OPTION_PREFIX and the parent key.
      Field field = getArticleType().getField(pKey);
      
      if (!field.getOptionFields().isEmpty()) {
        for (Field optionField : field.getOptionFields()) {
          String baseKey = OPTION_PREFIX + pKey + "." + optionField.getName();
          options.put(optionField.getName(), getParsedValue(optionField, getElementText(baseKey)));
        }
      }

      return options;
    }

    private Object getParsedValue(Field pField, String pElement) {
      Validate.notNull(pField, "pField may not be null");

      TransformerFactory transformerFactory = getTransformerFactory();
      // The factory picks the transformer for each field, and it turns the raw element text, which
      // may be null, into the field's value.
      Transformer trans = transformerFactory.getTransformer(pField);

      Object returnValue = trans.transform(pElement);

      // Only XHTML fields get the inline-object pass: a string value directly, or each element of
      // a list when the field is an array, with each element cast to String.
      if ("application/xhtml+xml".equals(pField.getMimetype())) {
        if (returnValue instanceof String) {
          returnValue = handleLegacyInlineObjects((String) returnValue);

        } else if (pField.isArray() && returnValue instanceof List) {
          List values = (List) returnValue;
          List parsedValues = new ArrayList(values.size());
          for (Object value : values) {
            parsedValues.add(handleLegacyInlineObjects((String) value));
          }

          returnValue = parsedValues;
        }
      }

      return returnValue;
    }
  }
}
