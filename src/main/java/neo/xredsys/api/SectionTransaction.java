/*
 * Declares the write side of a section edit: a Section that is also an IOTransaction, with setters
 * for the section's attributes, dates, layouts, flags and free-form string parameters.
 * SectionTransactionImpl keeps these changes on its working copy until create or update hands the
 * transaction to the object updater. Most setters declare PersistentStoreException or
 * NoSuchObjectException.
 */
package neo.xredsys.api;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;

public interface SectionTransaction extends Section, IOTransaction
{
	/**
	 * Must not be null; the implementation remembers the first parent that differs from the loaded
	 * one, so the section's old position is still known at update.
	 */
	public void setParent(Section pParentSection);
	public void setName(String pSectionName)													throws PersistentStoreException, NoSuchObjectException;
	public void setUniqueName(String pUniqueName) 												throws PersistentStoreException, NoSuchObjectException;
	public void setType(int pSectionType)														throws PersistentStoreException, NoSuchObjectException;
	public void setDirectoryName(String pDirectoryName)											throws PersistentStoreException, NoSuchObjectException;
	public void setCreationDate(Timestamp pCreationDate)										throws PersistentStoreException, NoSuchObjectException;
	public void setState(int pState)															throws PersistentStoreException, NoSuchObjectException;
	public void setKeyword(String pKeyword)														throws PersistentStoreException, NoSuchObjectException;
	public void setPublishDate(Timestamp pPublishDate)											throws PersistentStoreException, NoSuchObjectException;
	public void setLastModified(Timestamp pLastModified)										throws PersistentStoreException, NoSuchObjectException;
	public void setFirstPublished(Timestamp pFirstPublished)									throws PersistentStoreException, NoSuchObjectException;
	public void setLayoutId(int pLayoutId)														throws PersistentStoreException, NoSuchObjectException;
	/**
	 * Each layout can be set by id, which the implementation resolves through the object loader,
	 * or by passing the Layout itself.
	 */
	public void setArticleLayoutId(int pLayoutId)													throws PersistentStoreException, NoSuchObjectException;
	public void setArticleLayout(Layout pLayout)												throws PersistentStoreException, NoSuchObjectException;
	public void setSectionLayoutId(int pLayoutId)															throws PersistentStoreException, NoSuchObjectException;
	public void setSectionLayout(Layout pLayout)												throws PersistentStoreException, NoSuchObjectException;
	/** @deprecated assigne section with this method to a edition */
	@Deprecated
	public void setEdition(int pEdition)														throws PersistentStoreException, NoSuchObjectException;
	public void setSectionUrl(String pSectionUrl)												throws PersistentStoreException, NoSuchObjectException;
	public void setPriority(int pPriority)														throws PersistentStoreException, NoSuchObjectException;
	public void setSource(String pSource)														throws PersistentStoreException;
	public void setSourceId(String pSourceId) 													 throws PersistentStoreException;
	public void setInheritAccess(boolean pInheritAccess);
	public void setHidden(boolean pHidden);
	public void setVirtualSource(boolean pSource);
	public void setAgreementRequired(boolean  agreementRequired);
	public void setAgreementId(int agreementId);
	/**
	 * Returns the value previously stored under pName, or null if there was none, as a Map put
	 * does in the implementation.
	 */
	public String putParameter(String pName, String pValue);
	public String removeParameter(String pName);
	/**
	 * Replaces every declared parameter rather than merging: the implementation clears the map
	 * before copying these entries in.
	 */
	public void setParameters(Properties pProperties);
	public void setParameters(Map<String,String> pProperties);
}
