/*
 * Defines a section: a node in a tree of sections, reached through getParent, getParentId and
 * getSubSections, that carries names, dates, layouts, URLs, parameters and the pools attached to
 * it. Most accessors declare PersistentStoreException and NoSuchObjectException, which SectionImpl
 * raises when a store call fails or the backing record can't be loaded. The attached pools are
 * also offered split by kind: index pages, inboxes and lists, plus one active index page.
 */
package neo.xredsys.api;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface Section extends IOObject {

	/**
	 * SectionImpl answers this through the relation loader of IOAPI rather than from its own
	 * record.
	 */
	public Section[] getSubSections() throws PersistentStoreException, NoSuchObjectException;

	public Layout[] getLayouts() throws PersistentStoreException, NoSuchObjectException;

	/**
	 * addLayout, removeLayout and setLayouts change the section-to-layout relation, and the
	 * boolean is whatever the relation updater reports.
	 */
	public boolean addLayout(Layout l) throws PersistentStoreException, NoSuchObjectException;

	public boolean removeLayout(Layout l) throws PersistentStoreException, NoSuchObjectException;

	public boolean setLayouts(Layout[] l) throws PersistentStoreException, NoSuchObjectException;

	public Section getParent() throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Declares no checked exceptions, unlike getParent; SectionImpl returns -1 when the section
	 * has no parent.
	 */
	public int getParentId();

	public String getName() throws PersistentStoreException, NoSuchObjectException;

	public String getUniqueName() throws PersistentStoreException, NoSuchObjectException;

	public Type getType() throws PersistentStoreException, NoSuchObjectException;

	public String getDirectoryName() throws PersistentStoreException, NoSuchObjectException;

	public Timestamp getCreationDate() throws PersistentStoreException, NoSuchObjectException;

	public int getState() throws PersistentStoreException, NoSuchObjectException;

	public String getKeyword() throws PersistentStoreException, NoSuchObjectException;

	public Timestamp getPublishDate() throws PersistentStoreException, NoSuchObjectException;

	public Timestamp getLastModified() throws PersistentStoreException, NoSuchObjectException;

	public Timestamp getFirstPublished() throws PersistentStoreException, NoSuchObjectException;

	public int getLayoutId() throws PersistentStoreException, NoSuchObjectException;

	public String getLayoutName() throws PersistentStoreException, NoSuchObjectException;

	public int getArticleLayoutId() throws PersistentStoreException, NoSuchObjectException;

	public String getArticleLayoutName() throws PersistentStoreException, NoSuchObjectException;

	public int getEdition() throws PersistentStoreException, NoSuchObjectException;

	public boolean getHtmlCache() throws PersistentStoreException, NoSuchObjectException;

	public String getUrl() throws PersistentStoreException, NoSuchObjectException;

	public String getPreviewUrl() throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Both pool overloads append poolId, a token from getPreviewToken and, when a date is given, a
	 * now parameter to getPreviewUrl.
	 */
	public String getPreviewUrlForPool(int poolId) throws PersistentStoreException, NoSuchObjectException;

	public String getPreviewUrlForPool(int poolId, Date date) throws PersistentStoreException, NoSuchObjectException;

	public String getPreviewToken(int poolId);

	public String getSectionUrl() throws PersistentStoreException, NoSuchObjectException;

	public String getPath() throws PersistentStoreException, NoSuchObjectException;

	public String getRelativePath() throws PersistentStoreException, NoSuchObjectException;

	public int getPriority() throws PersistentStoreException, NoSuchObjectException;

	public boolean getApproveMessages() throws PersistentStoreException, NoSuchObjectException;

	public boolean getAskToJoin() throws PersistentStoreException, NoSuchObjectException;

	/**
	 * In SectionImpl this returns the same object as getActiveIndexPage, so the active pool there
	 * is an index page or null.
	 */
	public Pool getActivePool() throws PersistentStoreException, NoSuchObjectException;

	public IndexPage getActiveIndexPage() throws PersistentStoreException, NoSuchObjectException;

	public Pool[] getPools() throws PersistentStoreException, NoSuchObjectException;

	public boolean getInheritAccess();

	/**
	 * In SectionImpl, true when this section or any ancestor has the hidden section category.
	 */
	public boolean isHidden();

	/**
	 * In SectionImpl, plain and declared parameter lookups go to the object loader keyed by
	 * section ID, while the virtual ones return null and an empty set.
	 */
	public String getParameter(String parameterName);

	public Set getParameterNameSet();

	public Map getParameters();

	public Map getDeclaredParameters();

	public String getDeclaredParameter(String parameterName);

	public Set getDeclaredParameterNameSet();

	public String getVirtualParameter(String parameterName);

	public Set getVirtualParameterNameSet();

	public String getDirectoryPath();

	public int[] getHomeArticleIds();

	public int[] getHomeArticleIds(boolean excludeHidden);

	public String getSource() throws PersistentStoreException;

	public String getSourceId() throws PersistentStoreException;

	/**
	 * getIsVirtualSource and isVirtualSource return the same record flag in SectionImpl.
	 */
	public boolean getIsVirtualSource();

	public boolean isVirtualSource();

	public boolean isAgreementRequired();

	public int getAgreementId();

	public AgreementInfo getAgreementInfo();

	public boolean isAllowedAsHomeSection();

	/**
	 * getInboxes, getLists and getIndexPages each filter getPools by pool type.
	 */
	public Collection<ListPool> getInboxes();

	public Collection<ListPool> getLists();
	
	public Collection<IndexPage> getIndexPages();
}
