/*
 * Implements Section on top of a lazily loaded neo.xredsys.Section record held in ioSection, while
 * relations, parameters and pools come through the loaders and updaters of IOAPI. Many getters
 * first call checkLoaded, which reloads the record by ID when it is missing and throws
 * NoSuchObjectException if it is still absent. SQLExceptions from the record are rewrapped as
 * PersistentStoreException, except in getUrl and getPreviewUrl, which return null. The parent ID
 * is cached in mParentId after the first lookup. getChecksum folds pool IDs, the active page's
 * activation time and the record's UUID or last-modified time into one string.
 */
package neo.xredsys.api;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import neo.util.article.FieldUtils;
import neo.xredsys.content.SectionManager;

public class SectionImpl extends IOObjectImpl implements Section {
	/**
	 * Backing record, null until a constructor or refresh sets it; getInheritAccess, the
	 * virtual-source and agreement accessors and getProtectionDomain read it without checkLoaded,
	 * so they need it already loaded.
	 */
	neo.xredsys.Section ioSection;

	/**
	 * Cached parent ID. -1 means either not looked up yet or no parent, so a root section repeats
	 * the lookup on every getParentId call.
	 */
	private int mParentId = -1;

	/**
	 * Takes the ID and owning publication ID from the record and keeps it, so no reload is needed
	 * before the first getter.
	 */
	public SectionImpl(neo.xredsys.Section ioSection) {
		super(ioSection.getSectionID(), ioSection.getPublicationID());
		setIOSection(ioSection);
	}

	/**
	 * The record is shared only when the source is a SectionImpl; otherwise it is loaded on the
	 * first checkLoaded.
	 */
	public SectionImpl(Section s) {
		super(s);
		if (s instanceof SectionImpl) {
			setIOSection(((SectionImpl) s).getIOSection());
		}
	}

	/**
	 * Constructors without a record leave ioSection null, so the first checked accessor loads it
	 * through refresh.
	 */
	public SectionImpl(int sectionId) {
		super(sectionId);
	}

	public SectionImpl(int sectionId, int ownerPublicationId) {
		super(sectionId, ownerPublicationId);
	}

	public SectionImpl() {
		super();
	}

	protected neo.xredsys.Section getIOSection() {
		return ioSection;
	}

	protected void setIOSection(neo.xredsys.Section s) {
		ioSection = s;
	}

	@Override
	public IOTransaction getTransactionObjectImpl() {
		// Each call builds a new transaction object around this section.
		return new SectionTransactionImpl(this);
	}

	public boolean isStillValid() {

		try {
			// Delegates to SectionManager.validateUUID with the held record; a database failure
			// surfaces as PersistentStoreException.
			return SectionManager.getSectionManager().validateUUID(ioSection);
		} catch (SQLException e) {
			throw new PersistentStoreException(e);
		}

	}

	public Section[] getSubSections() throws PersistentStoreException, NoSuchObjectException {
		return IOAPI.getAPI().getRelationLoader().getSubSections(this);
	}

	public Layout[] getLayouts() throws PersistentStoreException, NoSuchObjectException {
		return IOAPI.getAPI().getRelationLoader().getSectionLayouts(this);
	}

	public boolean addLayout(Layout l) throws PersistentStoreException, NoSuchObjectException {
		return IOAPI.getAPI().getRelationUpdater().addSectionLayout(this, l);
	}

	public boolean removeLayout(Layout l) throws PersistentStoreException, NoSuchObjectException {
		return IOAPI.getAPI().getRelationUpdater().removeSectionLayout(this, l);
	}

	public boolean setLayouts(Layout[] l) throws PersistentStoreException, NoSuchObjectException {
		return IOAPI.getAPI().getRelationUpdater().setSectionLayouts(this, l);
	}

	/**
	 * Reloads by ID only when isValid holds; otherwise the held record stays as it is, possibly
	 * null.
	 */
	public void refresh() throws PersistentStoreException, NoSuchObjectException {
		if (isValid()) {
			setIOSection(IOUtil.getIOSection(getId()));
		}
	}

	protected void checkLoaded() throws PersistentStoreException, NoSuchObjectException {
		if (getIOSection() == null) {
			refresh();
		}
		// Checked a second time because refresh may skip loading or leave the record null; callers
		// then get NoSuchObjectException instead of a NullPointerException.
		if (getIOSection() == null) {
			throw new NoSuchObjectException("The section does not exist.");
		}
	}

	@Override
	public Section getParent() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		// -1 marks a root section, so null is returned without a loader lookup.
		int id = getParentId();
		if (id == -1)
			return null;
		return IOAPI.getAPI().getObjectLoader().getSection(id);
	}

	@Override
	public int getParentId() {
		checkLoaded();
		if (mParentId != -1)
			return mParentId;

		try {
			// This local shadows the field and holds the parent record, which is null for a root.
			neo.xredsys.Section ioSection = getIOSection().getParent();
			if (ioSection == null)
				return -1;

			mParentId = ioSection.getSectionID();
		} catch (SQLException dbe) {
			throw new PersistentStoreException(dbe);
		}
		return mParentId;
	}

	/**
	 * The sum comes from calculateChecksum. With a UUID, the result is the UUID followed by the
	 * sum in hex. Without one, the last-modified milliseconds are added first. Example: pool IDs 3
	 * and 5 and no active page give 8, so UUID u yields u8. With no UUID and a last-modified of
	 * 1000 ms, the result is 1008 in hex, 3f0.
	 */
	public String getChecksum() {
		long checksum = calculateChecksum();
		StringBuilder checksumBuilder = new StringBuilder();
		if (getIOSection().getUUID() != null) {
			checksumBuilder.append(getIOSection().getUUID());
		} else if (getLastModified() != null) {
			checksum += getLastModified().getTime();
		}
		checksumBuilder.append(Long.toHexString(checksum));
		return checksumBuilder.toString();
	}

	private long calculateChecksum() {
		// The privileged block runs the pool and index page lookups with this class's permissions
		// rather than the caller's.
		long checksum = AccessController.doPrivileged(new PrivilegedAction<Long>() {
			@Override
			public Long run() {
				long checksum = 0;
				for (IndexPage page : getIndexPages()) {
					checksum += page.getId();
				}
				for (ListPool inbox : getInboxes()) {
					checksum += inbox.getId();
				}
				for (ListPool list : getLists()) {
					checksum += list.getId();
				}
				// Adds the active page's activation time in milliseconds, or -1 when it has none,
				// so activating another page or reactivating one changes the checksum.
				if (getActiveIndexPage() != null) {
					checksum += (getActiveIndexPage().getActivateDate() == null
							? -1L
							: getActiveIndexPage().getActivateDate().getTime());
				}
				return checksum;
			}
		});
		return checksum;
	}

	public String getName() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getSectionName();
	}

	public String getUniqueName() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getUniqueName();
	}

	public Type getType() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		// Resolves the record's section type value to a Type within the section type category
		// through the type manager.
		return IOAPI.getAPI().getTypeManager().getType(Type.SectionType, getIOSection().getSectionType());
	}

	public String getDirectoryName() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getDirectoryName();
	}

	public Timestamp getCreationDate() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getCreationDate();
	}

	public int getState() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getState();
	}

	public String getKeyword() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getKeyword();
	}

	public Timestamp getPublishDate() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getPublishDate();
	}

	public Timestamp getLastModified() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getLastModified();
	}

	public Timestamp getFirstPublished() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getFirstPublished();
	}

	public int getLayoutId() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getLayoutID();
	}

	public int getArticleLayoutId() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			return getIOSection().getArticleLayout().getLayoutID();
		} catch (SQLException dbe) {
			throw new PersistentStoreException(dbe);
		}
	}

	public String getLayoutName() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			return getIOSection().getSectionLayout().getName();
		} catch (SQLException dbe) {
			throw new PersistentStoreException(dbe);
		}
	}

	public String getArticleLayoutName() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			return getIOSection().getArticleLayout().getName();
		} catch (SQLException dbe) {
			throw new PersistentStoreException(dbe);
		}
	}


	public int getEdition() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getEdition();
	}

	public boolean getHtmlCache() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getHtmlCache();
	}

	public String getUrl() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			// Unlike getPath, a store failure here yields null rather than
			// PersistentStoreException.
			return getIOSection().getUrl();
		} catch (SQLException dbe) {
			return null;
		}
	}

	public String getPreviewUrl() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			return getIOSection().getPreviewUrl();
		} catch (SQLException dbe) {
			return null;
		}
	}

	/**
	 * Same as the two-argument form with no date, so no now parameter is added.
	 */
	public String getPreviewUrlForPool(int poolId) {
		return getPreviewUrlForPool(poolId, null);
	}

	public String getPreviewUrlForPool(int poolId, Date date) throws PersistentStoreException, NoSuchObjectException {
		// Example: preview URL P, poolId 7 and token T give P?poolId=7&token=T; a date then
		// appends &now= with the date formatted by FieldUtils.
		String url = getPreviewUrl() + "?poolId=" + poolId + "&token=" + getPreviewToken(poolId);
		if (date != null) {
			url += "&now=" + FieldUtils.getDateString(date);
		}
		return url;
	}

	/**
	 * Loads the pool by ID within this section's owning publication and has the object loader
	 * generate the token from it.
	 */
	public String getPreviewToken(int poolId) {
		return IOAPI.getAPI().getObjectLoader().generateToken(
						IOAPI.getAPI().getObjectLoader().getPool(poolId, getOwnerPublicationId()));
	}

	public String getPath() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			return getIOSection().getPath();
		} catch (SQLException dbe) {
			throw new PersistentStoreException(dbe);
		}
	}

	public String getRelativePath() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		try {
			return getIOSection().getRelativePath();
		} catch (SQLException dbe) {
			throw new PersistentStoreException(dbe);
		}
	}

	public String getSectionUrl() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getSectionUrl();
	}

	public int getPriority() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getPriority();
	}

	public boolean getApproveMessages() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		// The record holds numeric flags; any non-zero value reads as true.
		return getIOSection().getAproveMessages() != 0;
	}

	public boolean getAskToJoin() throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		return getIOSection().getAskToJoin() != 0;
	}

	public Pool getActivePool() throws PersistentStoreException, NoSuchObjectException {
		return getActiveIndexPage();
	}

	@Override
	public IndexPage getActiveIndexPage() throws PersistentStoreException, NoSuchObjectException {
		try {
			checkLoaded();
			// An active pool ID of zero or below means no active page, and null is returned
			// without a lookup.
			if (getIOSection().getActivePoolId() <= 0) {
				return null;
			}
			// The active pool must load as an IndexPage for this cast to succeed.
			return (IndexPage) IOAPI.getAPI().getObjectLoader().getPool(getIOSection().getActivePoolId(),
					getOwnerPublicationId());
		} catch (SQLException e) {
			throw new PersistentStoreException(e);
		}
	}

	public String getSource() throws PersistentStoreException {
		checkLoaded();
		return getIOSection().getSource();
	}

	public String getSourceId() throws PersistentStoreException {
		checkLoaded();
		return getIOSection().getSourceID();
	}

	public Pool[] getPools() throws PersistentStoreException, NoSuchObjectException {
		return IOAPI.getAPI().getRelationLoader().getPools(this);
	}

	public boolean getInheritAccess() {
		return getIOSection().getInheritAccess();
	}

	public boolean isHidden() {
		// The hidden category number is looked up by name on every call and compared with the
		// record's category.
		int HIDDEN_SECTION_CATEGORY = SectionManager.getSectionManager()
				.getSectionCategory("hidden");
		if (HIDDEN_SECTION_CATEGORY == getIOSection().getSectionCategory()) {
			return true;
		}

		// A section is also hidden if any of its ancestors is hidden
		Section parent = AccessController.doPrivileged(new PrivilegedAction<Section>() {
			public Section run() {
				return getParent();
			}
		});

		// Recurses up the tree; the root, whose parent is null, ends the walk with false.
		if (parent != null)
			return parent.isHidden();

		return false;
	}

	public String getParameter(String parameterName) {
		return IOAPI.getAPI().getObjectLoader().getSectionParameter(getId(), parameterName);
	}

	public Set getParameterNameSet() {
		return IOAPI.getAPI().getObjectLoader().getSectionParameterNameSet(getId());
	}

	@SuppressWarnings("unchecked")
	public Map getDeclaredParameters() {
		return IOAPI.getAPI().getObjectLoader().getDeclaredSectionParameters(getId());
	}

	@SuppressWarnings("unchecked")
	public Map getParameters() {
		return IOAPI.getAPI().getObjectLoader().getSectionParameters(getId());
	}

	public String getDeclaredParameter(String parameterName) {
		return IOAPI.getAPI().getObjectLoader().getDeclaredSectionParameter(getId(), parameterName);
	}

	public Set getDeclaredParameterNameSet() {
		return IOAPI.getAPI().getObjectLoader().getDeclaredSectionParameterNameSet(getId());
	}

	public String getVirtualParameter(String parameterName) {
		return null;
	}

	public Set getVirtualParameterNameSet() {
		return new HashSet();
	}

	/**
	 * Builds the path from the root down. The root gives an empty string, and each lower section
	 * appends its directory name and the platform separator. For example, root, then news, then
	 * sport gives news/sport/ on Unix.
	 */
	public String getDirectoryPath() {
		Section parent = getParent();
		if (parent == null) {
			return "";
		} else {
			return parent.getDirectoryPath() + getDirectoryName() + File.separator;
		}
	}

	public int[] getHomeArticleIds() {
		return IOAPI.getAPI().getRelationLoader().getArticleIdsInHomeSection(this);
	}

	public int[] getHomeArticleIds(boolean pExcludeHidden) {
		return IOAPI.getAPI().getRelationLoader().getArticleIdsInHomeSection(this, pExcludeHidden);
	}

	/**
	 * Returns true, if the source for this section is virtual, otherwise false.
	 */
	public boolean getIsVirtualSource() {
		return getIOSection().isVirtualSource();
	}

	/**
	 * Returns true, if the source for this section is virtual, otherwise false.
	 */
	public boolean isVirtualSource() {
		return getIOSection().isVirtualSource();
	}

	public boolean isAgreementRequired() {
		return getIOSection().getAgreementRequired();
	}

	public int getAgreementId() {
		return getIOSection().getAgreementID();
	}

	/**
	 * A missing agreement gives null instead of NoSuchObjectException.
	 */
	public AgreementInfo getAgreementInfo() {
		try {
			return IOAPI.getAPI().getObjectLoader().getAgreementInfo(getAgreementId());
		} catch (NoSuchObjectException nsoe) {
			return null;
		}
	}

	public boolean isAllowedAsHomeSection() {
		Type type = getType();
		// A section without a type is never allowed as a home section.
		if (type == null)
			return false;

		Publication pub = IOAPI.getAPI().getObjectLoader().getPublicationById(getOwnerPublicationId());
		int root = IOAPI.getAPI().getRelationLoader().getRootSectionId(getOwnerPublicationId());
		// The publication's root section is allowed only when the publication feature
		// allowFrontPageAsHomeSection is the exact string true; non-root sections also must not be
		// VirtualSection instances.
		if (getId() == root)
			return "true".equals(pub.getFeature("allowFrontPageAsHomeSection"));

		return !type.equals("hidden") && !type.equals("topic")
				&& !(this instanceof VirtualSection);
	}

	public Collection<ListPool> getInboxes() {
		Type inboxType = IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "inbox");
		return getPoolsByType(inboxType);
	}

	/**
	 * Keeps pools whose type equals pType and that are ListPool instances. When nothing matches,
	 * the result is an empty list, not null.
	 */
	private Collection<ListPool> getPoolsByType(Type pType) {
		Collection<ListPool> lists = new ArrayList<ListPool>();
		for (Pool pool : getPools()) {
			if (pool.getType().equals(pType) && pool instanceof ListPool) {
				lists.add((ListPool) pool);
			}
		}
		return lists;
	}

	public Collection<ListPool> getLists() {
		Type listType = IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "list");
		return getPoolsByType(listType);
	}

	/**
	 * Accepts both frontpage and frontpageDraft pools, provided they are IndexPage instances.
	 */
	public Collection<IndexPage> getIndexPages() {
		Type frontpageType = IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "frontpage");
		Type frontpageDraftType = IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "frontpageDraft");
		Collection<IndexPage> indexPages = new ArrayList<IndexPage>();
		for (Pool pool : getPools()) {
			if ((pool instanceof IndexPage)
					&& (pool.getType().equals(frontpageType) || pool.getType().equals(frontpageDraftType))) {
				indexPages.add((IndexPage) pool);
			}
		}
		return indexPages;
	}

	@Override
	public ProtectionDomain getProtectionDomain() throws PersistentStoreException, NoSuchObjectException {
		// Reads the protection domain from the field directly inside a privileged block, without
		// checkLoaded; an SQLException is rethrown from run as PersistentStoreException.
		return AccessController.doPrivileged(new PrivilegedAction<ProtectionDomain>() {
			@Override
			public ProtectionDomain run() {
				try {
					return ioSection.getProtectionDomain();
				} catch (SQLException e) {
					throw new PersistentStoreException(e);
				}
			}
		});
	}
}
