/*
 * Presents a lower-level pool record, held in ioPool, through the Pool, IndexPage and ListPool
 * views. The record is loaded lazily: each attribute accessor calls checkLoaded, which calls
 * refresh when ioPool is null. refresh loads the record by id and publication for a valid object,
 * or otherwise creates a new empty one from the PersistentFactory on the GlobalBus. Article,
 * section and content-list relations are delegated to the RelationLoader of IOAPI. The pool's
 * layout grid is stored in the record as serialized XML and turned into a Group by an
 * ElementGroupTransformer. When there is no usable grid, an empty group built from the
 * publication's root layout descriptor is used instead.
 */
package neo.xredsys.api;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;

import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.xredsys.PoolEntry;
import neo.xredsys.api.transformer.ElementGroupTransformer;
import neo.xredsys.api.transformer.PublicationObject;
import neo.xredsys.api.transformer.TransformerFactory;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.persistent.PersistentFactory;

import nu.xom.Document;
import nu.xom.ParsingException;

import org.apache.commons.collections.FunctorException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PoolImpl extends IOObjectImpl implements Pool, IndexPage, ListPool {
	
	private Logger mLogger = Logger.getLogger(PoolImpl.class);

	/**
	 * This record backs every attribute accessor. It is null until first loaded and is replaced
	 * wholesale by refresh.
	 */
	neo.xredsys.Pool ioPool;
	private LayoutGroupDefinitionManager mDefinitionManager;

	/**
	 * setType calls checkLoaded, so the record is loaded or created before either type id is
	 * written to it. Both types must be non-null.
	 */
	PoolImpl(Type pPoolType, Type pPoolRuleType) {
		setType(pPoolType);
		setRuleType(pPoolRuleType);
	}

	/**
	 * A null pool gives ID_INVALID for both ids and leaves ioPool null, so the first accessor call
	 * goes through refresh.
	 */
	public PoolImpl(neo.xredsys.Pool pool) {
		this(pool == null ? IOAtom.ID_INVALID : pool.getPoolID(),
			 pool == null ? IOAtom.ID_INVALID : pool.getPublicationID());
		setIOPool(pool);
	}

	/**
	 * Only a PoolImpl source shares its record, and then both objects use the same instance, so a
	 * change made through one is seen by the other. For any other Pool, ioPool stays null and is
	 * loaded lazily.
	 */
	public PoolImpl(Pool pool) {
		super(pool);
		
		if (pool instanceof PoolImpl)
			setIOPool( ((PoolImpl)pool).getIOPool());
	}

	public PoolImpl(int poolId, int pubId) {
		super(poolId, pubId);
	}

	public PoolImpl() {
	}

	protected neo.xredsys.Pool getIOPool() {
		return ioPool;
	}

	protected void setIOPool(neo.xredsys.Pool p) {
		ioPool = p;
	}

	@Override
	public IOTransaction getTransactionObjectImpl() {
		return new PoolTransactionImpl(this);
	}

	/**
	 * Loads the record if needed and asks the pool manager to validate its UUID. A SQLException is
	 * rethrown as the unchecked PersistentStoreException.
	 */
	@Override
	public boolean isStillValid() {
		try {
			checkLoaded();
			return PoolManager.getPoolManager().validateUUID(ioPool);
		} catch (SQLException e) {
			throw new PersistentStoreException(e);
		}
	}

	/**
	 * The record is replaced rather than updated, so values set on the old record and not yet
	 * saved are dropped.
	 */
	@Override
	public void refresh() throws PersistentStoreException,
			NoSuchObjectException {
		if (isValid()) {
			setIOPool(IOUtil.getIOPool(getId(), getOwnerPublicationId()));
		} else {
			setIOPool(((PersistentFactory) GlobalBus
					.lookupSafe("/neo/io/content/PersistentFactory"))
					.createPool());
		}
	}

	protected void checkLoaded() throws PersistentStoreException,
			NoSuchObjectException {
		if (getIOPool() == null) {
			refresh();
		}

		// Reached when refresh left ioPool null, for example when loading by id returned nothing.
		if (getIOPool() == null) {
			throw new NoSuchObjectException("The pool does not exist.");
		}
	}

	public Section getSection() throws PersistentStoreException,
			NoSuchObjectException {
		return getAPI().getRelationLoader().getSection(this);
	}

	/**
	 * The lookup runs through doPrivileged. The position is zero-based into getArticles, and the
	 * article is loaded from the left key of the chosen relation. With three relations, positions
	 * 0 to 2 work, while 3 or -1 raise NoSuchObjectException.
	 */
	public Article getAPIArticle(final int pPosition)
			throws NoSuchObjectException {
		return AccessController.doPrivileged(new PrivilegedAction<Article>() {
			public Article run() {
				ObjectLoader ol = getAPI().getObjectLoader();

				IORelation[] ior = getArticles();
				IOHashKey leftKey = null;
				try {
					leftKey = ior[pPosition].getLeft();
				} catch (ArrayIndexOutOfBoundsException aiob) {
					throw new NoSuchObjectException(
							"No article was found in position " + pPosition
									+ ". Position is not valid.");
				}

				return ol.getArticle(leftKey.getObjectId(), leftKey
						.getPublicationId());
			}
		});

	}

	/**
	 * Makes one loader call per relation, in the order the relations come back. An empty pool
	 * gives an empty array.
	 */
	public Article[] getAPIArticles() {
		return AccessController.doPrivileged(new PrivilegedAction<Article[]>() {
			public Article[] run() {
				IORelation[] ior = getArticles();
				Article[] articles = new Article[ior.length];
				ObjectLoader ol = getAPI().getObjectLoader();

				for (int i = 0; i < ior.length; i++) {
					articles[i] = ol.getArticle(ior[i].getLeft()
							.getObjectId(), ior[i].getLeft()
							.getPublicationId());
				}

				return articles;
			}
		});
	}

	public IORelation[] getArticles() throws PersistentStoreException,
			NoSuchObjectException {
		return getAPI().getRelationLoader().getArticlesInPool(this);
	}

	public IORelation[] getArticles(boolean pOnlyLive)
			throws PersistentStoreException, NoSuchObjectException {
		return getAPI().getRelationLoader().getArticlesInPool(this,
				pOnlyLive);
	}

	public IORelation[] getArticles(boolean pOnlyLive, Date now)
			throws PersistentStoreException, NoSuchObjectException {
		return getAPI().getRelationLoader().getArticlesInPool(this,
				pOnlyLive, now);
	}

	/******************************* attributes ***************************************/

	public Type getType() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		// The numeric type id stored in the record is mapped to a Type in the PoolType category.
		return getAPI().getTypeManager().getType(Type.PoolType,
				ioPool.getPoolType());
	}

	protected void setType(Type type) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		// Only the type's id is stored, so the record keeps no reference to the Type object.
		ioPool.setPoolType(type.getId());
	}

	public Type getRuleType() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		return getAPI().getTypeManager().getType(Type.PoolRuleType,
				ioPool.getRuleType());
	}

	protected void setRuleType(Type ruleType)
			throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();

		ioPool.setRuleType(ruleType.getId());
	}

	public Timestamp getCreationDate() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		return ioPool.getCreationDate();
	}

	public Timestamp getLastModifiedDate() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		return ioPool.getLastModifiedDate();
	}

	protected void setCreationDate(Timestamp creationDate)
			throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();

		ioPool.setCreationDate(creationDate);
	}

	public Timestamp getActivateDate() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		return ioPool.getActivateDate();
	}

	protected void setActivateDate(Timestamp activateDate)
			throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();

		ioPool.setActivateDate(activateDate);
	}

	public Timestamp getExpireDate() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		return ioPool.getExpireDate();
	}

	protected void setExpireDate(Timestamp expireDate)
			throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();

		ioPool.setExpireDate(expireDate);
	}

	public int getSectionId() throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		return ioPool.getSectionID();
	}

	protected void setSectionId(int sectionId) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();

		ioPool.setSectionID(sectionId);
	}

	public PoolEntry getPoolEntry(int articleId)
			throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();

		return ioPool.getPoolEntry(articleId);
	}

	/************************ relation functionality ****************************/

	public IORelation getArticleRelation(Article article)
			throws PersistentStoreException, NoSuchObjectException {
		return getAPI().getRelationLoader().getArticlePoolRelation(article,
				this);
	}

	public List getArticleRelations(Article article)
			throws PersistentStoreException, NoSuchObjectException {
		return getAPI().getRelationLoader().getArticlePoolRelations(
				article, this);
	}

	public boolean isPreviewPool() {
		// Preview pools are recognised by the exact type name frontpagePreview, and isPreview
		// makes the same test for IndexPage.
		if (getType().getName().equals("frontpagePreview")) {
			return true;
		}

		return false;
	}

	// IndexPage

	public boolean isPreview() {
		return getType().getName().equals("frontpagePreview");
	}

	// ListPool

	public String getName() {
		checkLoaded();
		return ioPool.getName();
	}

	public void setName(String pName) {
		checkLoaded();
		ioPool.setName(pName);
	}

	public Group getElements() {
		return getElements(null);
	}

	/**
	 * An empty serialization, a parse failure or a SQLException each leave group null, and the
	 * empty root group is then built instead. So a group is returned unless the publication has no
	 * root descriptor, in which case an IllegalStateException is thrown.
	 */
	public Group getElements(List<Locale> pLocales) {
		Group group = null;
		try {
			checkLoaded();
			String serialized = ioPool.getElements();
			if (!StringUtils.isEmpty(serialized)) {
				group = deSerializeGroup(serialized, pLocales);
			}
		} catch (SQLException e) {
            // The failure is logged, with the stack trace only at debug level, and the method
            // carries on with the fallback group.
            LOGGER.warn("Failed to get Elements");
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Stack trace", e);
            }
		}

		if (group == null) {
			group = createEmptyGroupWithFirstGroupDescriptor(pLocales);
		}

		return group;
	}

	/**
	 * Filtering edits the returned group in place.
	 */
	public Group getElements(boolean filterNonExistingObjects) {
		Group group = getElements();
		if (filterNonExistingObjects) {
			fixElements(group.getAreas());
		}
		return group;
	}

	/**
	 * Walks each area and recurses into nested groups. A list teaser is checked through its list
	 * URI, and any other teaser through its summary's content link. Only a NoSuchObjectException
	 * from the loader marks an element for removal.
	 */
	private void fixElements(final List<Area> pAreas) {
		Map<Area, List<Property<Element>>> deletedListTeasers = new HashMap<Area, List<Property<Element>>>();

		for (Area area : pAreas) {
			for (Property<Element> property : area) {
				Element element = property.getValue();
				if (element instanceof Group) {
					fixElements(((Group) element).getAreas());
				} else if (element instanceof ListTeaser) {
					try {
						ListTeaser listTeaser = (ListTeaser) element;
						IOHashKey key = IOHashKey
								.valueOf(listTeaser.getListURI());						
						getAPI().getObjectLoader()
								.getObject(key);
					} catch (NoSuchObjectException ex) {
						mLogger.warn("List was deleted. List URI: " + 
								 ((ListTeaser) element).getListURI(), ex);
						List<Property<Element>> list = deletedListTeasers
								.get(area);
						if (list == null) {
							list = new ArrayList<Property<Element>>();
							deletedListTeasers.put(area, list);
						}
						list.add(property);
					}
				} else if (element instanceof Teaser) {
					try {
						Teaser teaser = (Teaser) element;
						IOHashKey key = IOHashKey
								.valueOf(teaser.getSummary()
										.getContentLink().getHref());
						getAPI().getObjectLoader()
								.getObject(key);
					} catch (NoSuchObjectException e) {
						mLogger.warn("Article was deleted. Article URI: " + 
								 ((Teaser) element).getSummary().getContentLink().getHref(), e);
						List<Property<Element>> list = deletedListTeasers
								.get(area);
						if (list == null) {
							list = new ArrayList<Property<Element>>();
							deletedListTeasers.put(area, list);
						}
						list.add(property);
					}
				}
			}
		}

		// Removal waits until every area has been walked, so no area is changed while it is being
		// iterated.
		for (Map.Entry<Area, List<Property<Element>>> entry : deletedListTeasers
				.entrySet()) {
			entry.getKey().removeAll(entry.getValue());
		}

	}

	/**
	 * Takes the first root descriptor in the map's iteration order. When several roots exist, the
	 * one chosen depends on that order.
	 */
	Group createEmptyGroupWithFirstGroupDescriptor(final List<Locale> pLocales) {
		Map<String, GroupDescriptor> groupDescriptors = getLayoutGroupDefinitionManager()
				.getLayoutGroupDescriptors(getOwnerPublicationId(), pLocales);

		GroupDescriptor root = null;
		for (GroupDescriptor descriptor : groupDescriptors.values()) {
			if (descriptor.isRoot()) {
				root = descriptor;
				break;
			}
		}

		if (root == null) {
			throw new IllegalStateException("No root groups defined");
		}

		return new Group(root);
	}

	/**
	 * The manager is looked up on the GlobalBus once and then cached in mDefinitionManager.
	 */
	LayoutGroupDefinitionManager getLayoutGroupDefinitionManager() {
		if (mDefinitionManager == null) {
			mDefinitionManager = (LayoutGroupDefinitionManager) GlobalBus
					.lookupSafe("/neo/io/managers/LayoutGroupDefinitionManager");
		}
		return mDefinitionManager;
	}

	/**
	 * The record's UUID is preferred. Otherwise the last-modified time in milliseconds is written
	 * as lowercase hex, so 1000 ms gives "3e8". With neither value, the result is null.
	 */
	public String getChecksum() {
		String checkSum = null;

		checkLoaded();
		String uuid = getIOPool().getUUID();
		if (uuid != null) {
			checkSum = uuid;
		} else if (getLastModifiedDate() != null) {
			checkSum = Long.toHexString(getLastModifiedDate().getTime());
		}

		return checkSum;
	}

	/**
	 * Parse and read errors are logged and give null, which getElements replaces with an empty
	 * group.
	 */
	private Group deSerializeGroup(String pSerializedGroup, List<Locale> pLocales) {
		Group rootGroup = null;

		if (!StringUtils.isBlank(pSerializedGroup)) {

			Document document;
			try {
				document = XOMUtilities.build(new StringReader(
						pSerializedGroup));

				nu.xom.Element root = document.getRootElement();
				rootGroup = parseGroup(root, pLocales);
			} catch (ParsingException e) {
                LOGGER.warn("Failed to deserialize group");
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Stack trace", e);
                }
			} catch (IOException e) {
                LOGGER.warn("Failed to deserialize group");
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Stack trace", e);
                }
			}
		}

		return rootGroup;
	}

	/**
	 * The XML root element is passed to the transformer together with the publication id and
	 * locales. A missing transformer or a FunctorException yields null, so the stored grid is not
	 * used.
	 */
	private Group parseGroup(nu.xom.Element pElement, List<Locale> pLocales) {
        ElementGroupTransformer groupTransformer = getGroupTransformer();
        if (groupTransformer == null) {
            mLogger.error("Unable to find group transformer");
            return null;
        } else {
            PublicationObject param = new PublicationObject(getOwnerPublicationId(),
                    pLocales);
            param.setData(pElement);
            try {
                return groupTransformer.fromAtoB(param);
            } catch (FunctorException e) {
                mLogger.error("A fatal error occured while parsing the grid in pool " + getId() + ". The grid is lost: ", e);
                return null;
            }
        }
    }

    protected ElementGroupTransformer getGroupTransformer() {
        return (ElementGroupTransformer) GlobalBus
                .lookupSafe("/com/drasatia/transformers/ElementGroup");
    }
    

	public EditableContentList getContentList() {
		return getAPI().getRelationLoader().getContentListForPool(
				this);
	}

	IOAPI getAPI() {
		return IOAPI.getAPI();
	}
	
	protected TransformerFactory getTransformerFactory() {
		return TransformerFactory.getTransformerFactory();
	}

	/**
	 * The protection domain is taken from the owning section, which is found through the relation
	 * loader.
	 */
	@Override
	public ProtectionDomain getProtectionDomain()
			throws PersistentStoreException, NoSuchObjectException {
		return getSection().getProtectionDomain();
	}


}
