/*
 * Keeps cached lookup tables of typed name/id pairs and answers queries against them. At start,
 * after checking that every injected manager is present, it asks each content manager for a
 * name-to-id map per category and turns each map into an array of Type, held in one unmodifiable
 * map. Lookups by id or name scan a copy of the cached array for that category. Article types per
 * publication live in a separate cache that is filled on demand from the content type manager and
 * replaced copy-on-write. resetType rebuilds the category map and, for article types, empties the
 * publication cache.
 */
package neo.xredsys.api;

import com.drasatia.nursery.Inject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.AgreementManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.content.type.ArticleType;

public class IOTypeManager extends AbstractNurseryService implements TypeManager {

    /**
     * Cache variable for all main types.
     */
    private Map<Type.Category, Type[]> mCategoryTypeMap;

    /**
     * Cache variable for article types per publication.
     */
    private Map<IOHashKey, Type[]> mPublicationArticleTypeMap = new HashMap<>();

    @Inject
    private EntityManager mEntityManager;

    @Inject
    private SectionManager mSectionManager;

    @Inject
    private PoolManager mPoolManager;

    @Inject
    private ArticleManager mArticleManager;

    @Inject
    private PersonManager mPersonManager;

    @Inject
    private LayoutManager mLayoutManager;

    @Inject
    private AgreementManager mAgreementManager;

    /**
     * Written fully qualified because its simple name would clash with the TypeManager interface
     * this class implements.
     */
    @Inject
    private neo.xredsys.content.type.TypeManager mTypeManager;

    @Override
    protected void startService() throws Exception {
        // Each injected manager is checked before any type is loaded, so start fails before
        // initializeTypes can call a missing manager.
        validateNotNull(mEntityManager, "EntityManager");
        validateNotNull(mSectionManager, "SectionManager");
        validateNotNull(mPoolManager, "PoolManager");
        validateNotNull(mArticleManager, "ArticleManager");
        validateNotNull(mPersonManager, "PersonManager");
        validateNotNull(mLayoutManager, "LayoutManager");
        validateNotNull(mAgreementManager, "AgreementManager");
        validateNotNull(mTypeManager, "TypeManager");

        // A fresh map is filled here, and the class has no category map before this point, so
        // lookups depend on startService having run.
        initializeTypes(new HashMap<Type.Category, Type[]>());
    }

    /**
     * Initialize all type categories in the underlying model.
     */
    private synchronized void initializeTypes(Map<Type.Category, Type[]> pCopy){
        /* Entity types */
        makeTypes(pCopy, Type.EntityType, mEntityManager.getEntityTypes());

        //Why no ReferenceEntityTypes?
        //Why no CassificationTypes?

        /* entitystates */
        makeTypes(pCopy, Type.EntityStateType, mEntityManager.getEntityStates());

        /* sectiontypes */
        makeTypes(pCopy, Type.SectionType, mSectionManager.getSectionTypes());

        /* pooltypes */
        makeTypes(pCopy, Type.PoolType, mPoolManager.getPoolTypes());

        /* poolruletypes */
        makeTypes(pCopy, Type.PoolRuleType, mPoolManager.getRuleTypes());

        /* articletypes */
        makeTypes(pCopy, Type.ArticleType, mArticleManager.getArticleTypes());

        /* sectionstates */
        makeTypes(pCopy, Type.SectionStateType, mSectionManager.getSectionStateTypes());

        /* layouttypes */
        makeTypes(pCopy, Type.LayoutType, mLayoutManager.getLayoutTypes());

        //Why no MaterialType?
        /* articlecontenttypes - materialtypes */
        makeTypes(pCopy, Type.ArticleContentType, null);

        //Why no MaterialStateType?

        /* agreementtypes */
        makeTypes(pCopy, Type.AgreementType, mAgreementManager.getAgreementTypes());

        /* articlepoolstates */
        makeTypes(pCopy, Type.ArticlePoolStateType, mPoolManager.getArticlePoolStates());

        /* articlestates */
        makeTypes(pCopy, Type.ArticleStateType, mArticleManager.getStateTypes());

        /* articlereferencetypes */
        makeTypes(pCopy, Type.ArticleReferenceType, mArticleManager.getReferenceTypes());

        /* personarticletypes */
        makeTypes(pCopy, Type.PersonArticleRoleType, mArticleManager.getPersonArticleTypes());

        /* languages */
        makeTypes(pCopy, Type.Language, mArticleManager.getLanguages());

        /* relationtypes */
        makeTypes(pCopy, Type.RelationType, mArticleManager.getRelationTypes());

        /* userstatus */
        makeTypes(pCopy, Type.UserStatus, mPersonManager.getUserStatus());

        /* articlevariant */
        makeTypes(pCopy, Type.ArticleVariant, mArticleManager.getVariantTypes());

        // The map is put in place in one assignment after every category is filled. It is wrapped
        // unmodifiable, so the arrays can only be replaced by building a new map as resetType
        // does.
        mCategoryTypeMap = Collections.unmodifiableMap(pCopy);
    }

    @Override
    protected void stopService() throws Exception {
        //Nothing to do
    }

    /**
     * Make all the types and and add them to the type category map.
     *
     * @param pAllTypes
     * @param category
     * @param pTypes
     */
    private void makeTypes(Map<Type.Category, Type[]> pAllTypes, Type.Category category, Map<String, Integer> pTypes){
        if(pAllTypes.containsKey(category)){
            //TODO: Log warning saying that this type is already initialized.
        }
        // A null source becomes an empty array. ArticleContentType is always passed null, so that
        // category always holds zero types.
        if(pTypes != null){
            List<Type> list = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : pTypes.entrySet()) {
                String key = entry.getKey();
                // The map key becomes the type name and the map value becomes its id. Array order
                // follows the source map's iteration order.
                list.add(new Type(category, entry.getValue().intValue(), key));
            }
            pAllTypes.put(category, list.toArray(new Type[list.size()]));
        } else { //Set empty types
            pAllTypes.put(category, new Type[0]);
        }
    }

    @Override
    public Type[] getTypes(Type.Category category) {
        // Returns a shallow clone so callers cannot reorder or overwrite the cached array. The
        // Type objects inside are still shared.
        return mCategoryTypeMap.get(category).clone();
    }

    @Override
    public void createType(Type.Category category, String value) throws PersistentStoreException {
        try {
            // Only agreement types can be created. For any other category the
            // UnsupportedOperationException is not caught by the SQLException handler and reaches
            // the caller unchanged.
            if (category == Type.AgreementType) {
                mAgreementManager.createAgreementType(value);
            } else {
                throw new UnsupportedOperationException("Creating type of category "
                        + category + " is not supported.");
            }
            // Reloads the category map so the newly created agreement type shows up in later
            // getTypes calls.
            resetType(category);
        } catch (SQLException se) {
            throw new PersistentStoreException(se);
        }
    }

    @Override
    public Type getType(Type type) throws PersistentStoreException {
        // A non-empty name takes precedence over the id, and -1 counts as no id. For example, a
        // Type with name "" and id 5 is looked up by id 5, while a Type with no name and id -1
        // gives null.
        if (type.getName() != null && !type.getName().equals("")) {
            return getType(type.getCategory(), type.getName());
        } else if (type.getId() != -1) {
            return getType(type.getCategory(), type.getId());
        }
        return null;
    }

    @Override
    public Type getType(Type.Category category, int id) throws PersistentStoreException {
        Type[] types = getTypes(category);
        if (types != null) {
            for (Type type : types) {
                if (type.getId() == id)
                    return type;
            }
        }
        return null;
    }

    @Override
    public Type getType(Type.Category category, String name) throws PersistentStoreException {
        Type[] types = getTypes(category);
        if (types != null) {
            for (Type type : types) {
                // Name matching goes through isTypeNameSame, so article and relation type names
                // match regardless of case.
                if (isTypeNameSame(type, name))
                    return type;
            }
        }
        return null;
    }

    /**
     * The cache is checked again under the lock because getTypes reads it without synchronization
     * and another thread may have loaded the same publication in between. The map is copied,
     * extended and reassigned rather than changed in place, so a map already handed to an
     * unsynchronized reader is never mutated. The returned array is the cached one, not a clone.
     */
    synchronized Type[] loadPubArticleTypes(Publication pub) throws PersistentStoreException {
        Type[] articleTypes = mPublicationArticleTypeMap.get(pub.getHashKey());
        if (articleTypes == null) {
            ArticleType[] types = mTypeManager.getArticleTypes(pub.getId());
            articleTypes = new Type[types.length];
            for (int i = 0; i < types.length; i++)
                articleTypes[i] = new Type(Type.ArticleType, types[i].getId(), types[i].getName());
            Map<IOHashKey, Type[]> copy = new HashMap<>(mPublicationArticleTypeMap);
            copy.put(pub.getHashKey(), articleTypes);
            mPublicationArticleTypeMap = copy;
        }
        return articleTypes;
    }

    @Override
    public Type[] getTypes(Publication pub, Type.Category category) throws PersistentStoreException {
        // Only article types differ per publication. Every other category falls back to the global
        // per-category cache.
        if (category == Type.ArticleType) {
            Type[] articleTypes = mPublicationArticleTypeMap.get(pub.getHashKey());
            if (articleTypes == null)
                articleTypes = loadPubArticleTypes(pub);
            return articleTypes;
        }
        return getTypes(category);
    }

    @Override
    public Type getType(Publication pub, Type type) throws PersistentStoreException {
        if (type.getName() != null && !type.getName().equals("")) {
            return getType(pub, type.getCategory(), type.getName());
        } else if (type.getId() != -1) {
            return getType(pub, type.getCategory(), type.getId());
        }
        return null;
    }

    @Override
    public Type getType(Publication pub, Type.Category category, int id) throws PersistentStoreException {
        Type[] types = getTypes(pub, category);
        if (types != null) {
            for (Type type : types) {
                if (type.getId() == id)
                    return type;
            }
        }
        return null;
    }

    @Override
    public Type getType(Publication pub, Type.Category category, String name) throws PersistentStoreException {
        Type[] types = getTypes(pub, category);
        if (types != null) {
            for (Type type : types) {
                if(isTypeNameSame(type, name))
                    return type;
            }
        }
        return null;
    }

    @Override
    public void resetType(Type.Category category) {
        // Works on a copy so the published unmodifiable map is never touched. initializeTypes then
        // re-reads every category from the managers, not only the one passed in.
        Map<Type.Category, Type[]> copy = new HashMap<>(mCategoryTypeMap);
        copy.remove(category);
        initializeTypes(copy);
        // Discards all per-publication article type arrays so the next publication lookup reloads
        // them from the content type manager.
        if (category == Type.ArticleType) {
            synchronized (this) {
                mPublicationArticleTypeMap = new HashMap<>();
            }
        }
    }

    /**
     * Article and Relation types are checked with ignorecase.
     * @param pType
     * @param pTypeName
     * @return True if equal.
     */
    private boolean isTypeNameSame(Type pType, String pTypeName) {
        // Article and relation type names compare case-insensitively, so "News" matches "news".
        // Every other category needs an exact match.
        if(pType.getCategory() == Type.ArticleType || pType.getCategory() == Type.RelationType)
            return pType.getName().equalsIgnoreCase(pTypeName);
        return pType.getName().equals(pTypeName);
    }

}
