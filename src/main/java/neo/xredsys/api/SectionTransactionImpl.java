/*
 * Holds the editable copy of a section during a transaction. The constructor builds a blank
 * persistent section from the persistent factory and either copies the stored section into it or
 * fills defaults for a new one; the setters then write into that copy through getIOSection.
 * Layouts and the parent are kept in fields beside the copy. Parameters are edited through a
 * private map that is created on first edit from the declared parameters and installed into the
 * copy. create, update and delete hand the whole transaction to the object updater, and a
 * successful update forgets the remembered old parent and old directory name.
 */
package neo.xredsys.api;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import neo.nursery.GlobalBus;
import neo.xredsys.content.SectionManager;
import neo.xredsys.persistent.PersistentFactory;

import org.apache.commons.lang.Validate;

public class SectionTransactionImpl extends SectionImpl implements SectionTransaction
{
	private Layout mSectionLayout;
	private Layout mArticleLayout;
    private Section mObject; //don't confuse and use only getObject / setObject
    /**
     * Cached parent; getParent fills it from the stored section when it is null and the section is
     * valid, and setParent replaces it.
     */
    Section parent=null;
    /**
     * The parent before the first real move in this transaction; set once and cleared by update.
     */
    Section oldParent=null;
    /**
     * The directory name before the first rename in this transaction; set once by setDirectoryName
     * and cleared by update.
     */
    String oldDirectoryName=null;
    /**
     * Null until the first parameter edit. Afterwards it is the map installed in the working copy,
     * and its presence switches getParameters and getDeclaredParameters to the edited view.
     */
    private Map<String, String> mDeclaredParameters;
    /**
     * An existing section is copied from its stored state. A new one gets defaults: -1 max
     * articles in pools, a publish date of now, and the owner publication id. Any failure
     * propagates as an IllegalStateException.
     */
    SectionTransactionImpl(Section pSection)
	{
		super(pSection);
		// Keeps the wrapped section so that getObject returns it and setId can forward a new id to
		// it.
		setObject(pSection);
		try
		{      
			PersistentFactory mPF= (PersistentFactory) GlobalBus.lookupSafe ("/neo/io/content/PersistentFactory");
			// This blank section becomes the working copy through setIOSection below, so the
			// setters write to it and not to the section passed in.
			neo.xredsys.Section s=mPF.createSection();
			if (isValid())
			{
				checkLoaded();
				SectionManager.getSectionManager().copySection(getIOSection(), s);        
			}
			else
			{
				// Special handling of max articles in pools attribute: 
				// default value for new sections is -1
				s.setMaxArticlesInPools(-1);
				s.setPublishDate(new Timestamp(System.currentTimeMillis()));
	            s.setPublicationID(getOwnerPublicationId());
			}        
			setIOSection(s);
		}
		catch (IllegalStateException ise)
		{
			// Rethrown as it is, so the general catch below does not wrap it a second time.
			throw ise;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not open section transaction", e);
		}		
	}
    public IOObject getObject()
    {
    	return mObject;
    }
    public void setObject(IOObject o)
    {
        mObject=(Section)o;
    }
    /**
	 *  Public update
	 */
	public boolean update() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException	{			
        // If this throws, the two resets below are skipped, so the old parent and directory name
        // are still there for a retry.
        IOAPI.getAPI().getObjectUpdater().updateSection(this);
		// Reset so that the next update compares against the state just stored.
		oldDirectoryName=null;
        oldParent=null;
		return true;
	}
	/**
	 * Unlike update, this leaves the remembered old parent and old directory name as they are.
	 */
	public boolean create() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException	{		   
		return IOAPI.getAPI().getObjectUpdater().createSection(this);
	}
	public boolean delete() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException	{		
		return IOAPI.getAPI().getObjectUpdater().deleteSection(this);
	}
    public boolean release()throws IllegalArgumentException, IllegalOperationException
    {
        return IOAPI.getAPI().getLockManager().release(this);
    }
    @Override
	public Section getParent() throws PersistentStoreException, NoSuchObjectException {
    	// Only a valid section loads its stored parent; for a new section this stays null until
    	// setParent is called.
    	if (parent == null && isValid()) {    		
    		parent= super.getParent();
    	}
    	return parent;
    }
	public void setParent(Section pParent)
	{
		LOGGER.debug("setting new parent to "+pParent);
	    LOGGER.debug("old parent was "+parent);
	    // This getParent call also fills the cached parent before the move check below, so
	    // oldParent can be recorded even if the parent was never read before.
	    LOGGER.debug("old parent returns "+getParent());
	    LOGGER.debug("old parent is now "+parent);
	    Validate.notNull(pParent, "Parent section may not be null");
        // Only the first real move is recorded: the same id is not a move, and later moves keep
        // the original. Example: parent 5 moved to 7, then to 9, leaves oldParent at 5.
        if (parent!=null && parent.getId()!=pParent.getId() && oldParent==null)
        	oldParent=parent;
        parent=pParent;		
		// pParent must be a SectionImpl or this cast throws ClassCastException; the working copy
		// gets that section's persistent object as its parent.
		getIOSection().setParent(((SectionImpl)pParent).getIOSection());
	}
	@Override
	public void setOwnerPublicationId(int pOwnerPublicationId)
	{
		super.setOwnerPublicationId(pOwnerPublicationId);
		// Keeps the working copy's publication id in step with the owner id, and is skipped when
		// there is no working copy yet.
		if (getIOSection()!=null) getIOSection().setPublicationID(pOwnerPublicationId);
	}
	// methods for setting attribute of underlying Section
	public void setName(String pName) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		/* change only when differ with old one */
        if (!pName.equals(getIOSection().getSectionName()))
            getIOSection().setSectionName(pName);
	}
	public void setUniqueName(String pUniqueName) throws PersistentStoreException, NoSuchObjectException{
		checkLoaded();
		getIOSection().setUniqueName(pUniqueName);
	}
	public void setType(int pType) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setSectionType(pType);
	}
	public void setDirectoryName(String pNewDirectoryName) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		// A null or unchanged name is ignored, and only the first real rename records
		// oldDirectoryName. Example: renaming 'a' to 'b' and then to 'c' leaves oldDirectoryName
		// as 'a'.
		if (pNewDirectoryName!=null && !pNewDirectoryName.equals(this.getIOSection().getDirectoryName()))
		{
		    if (oldDirectoryName==null)
		        oldDirectoryName=this.getIOSection().getDirectoryName();
		    this.getIOSection().setDirectoryName(pNewDirectoryName);
		}
	}
	public void setCreationDate(Timestamp pCreationDate) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setCreationDate(pCreationDate);
	}
	public void setState(int pState) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setState(pState);
	}
	public void setKeyword(String pKeyword) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setKeyword(pKeyword);
	}
	public void setPublishDate(Timestamp pPublishDate) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setPublishDate(pPublishDate);
	}
	public void setLastModified(Timestamp pLastModified) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setLastModified(pLastModified);
	}
	public void setFirstPublished(Timestamp pFirstPublished) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setFirstPublished(pFirstPublished);
	}
	public void setLayoutId(int pLayoutId) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		// Same effect as setSectionLayoutId: the id is resolved through the object loader and kept
		// as the section layout.
		mSectionLayout = IOAPI.getAPI().getObjectLoader().getLayout(pLayoutId);				
	}
	public void setArticleLayoutId(int pLayoutId) throws PersistentStoreException, NoSuchObjectException
	{
		setArticleLayout(IOAPI.getAPI().getObjectLoader().getLayout(pLayoutId));
	}
	public void setArticleLayout(Layout pLayout) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		// Layouts live in fields, not in the working copy; the package-private getters below
		// expose them to other classes in this package.
		mArticleLayout = pLayout;
	}
	public void setSectionLayoutId(int pLayoutId) throws PersistentStoreException, NoSuchObjectException
	{
		setSectionLayout(IOAPI.getAPI().getObjectLoader().getLayout(pLayoutId));
	}

	public void setSectionLayout(Layout pLayout)
	{
		checkLoaded();
		mSectionLayout = pLayout;
	}

	Layout getSectionLayout()
	{
		return mSectionLayout;
	}

	Layout getArticleLayout()
	{
		return mArticleLayout;
	}
	public void setEdition(int pEdition) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setEdition(pEdition);
	}
	public void setHtmlCache(boolean htmlCache) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setHtmlCache(htmlCache);
	}	
	public void setSectionUrl(String pSectionUrl) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();

		// URI.create throws IllegalArgumentException for a malformed string, so a bad URL is
		// rejected before the copy changes; null is passed through and clears the URL.
		if (pSectionUrl != null) {
			// this validates the URL
			URI.create(pSectionUrl);
		}
		
		getIOSection().setSectionUrl(pSectionUrl);
	}
	public void setPriority(int pPriority) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setPriority(pPriority);
	}	
	
	public void setApproveMessages(int approve) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setAproveMessages(approve);
	}
	
	public void setAskToJoin(int askToJoin) throws PersistentStoreException, NoSuchObjectException
	{
		checkLoaded();
		getIOSection().setAskToJoin(askToJoin);
	}
	
	public void setSource(String pSource) throws PersistentStoreException
	{				
		checkLoaded();		
		getIOSection().setSource(pSource);
	}

	public void setSourceId(String pSourceId) throws PersistentStoreException
	{
		checkLoaded();
		getIOSection().setSourceID(pSourceId);
	}

	public void setInheritAccess(boolean pInheritAccess)
	{
		checkLoaded();
		getIOSection().setInheritAccess(pInheritAccess);
	}

	/**
	 * Hidden is stored as a section category looked up by name, hidden or permanent, not as a
	 * flag. Like setVirtualSource, this setter does not call checkLoaded.
	 */
	public void setHidden(boolean pHidden)
	{
		int sectionCategoryId;

		if (pHidden) {
			sectionCategoryId = SectionManager.getSectionManager().getSectionCategory("hidden");
		} else {
			sectionCategoryId = SectionManager.getSectionManager().getSectionCategory("permanent");
		}

		getIOSection().setSectionCategory(sectionCategoryId);
	}

	public void setVirtualSource(boolean pSource)
	{
		getIOSection().setIsVirtualSource(pSource);
	}	

	public void setAgreementRequired(boolean agreementRequired)
	{
		checkLoaded();
        getIOSection().setAgreementRequired(agreementRequired);
	}

    public void setAgreementId(int agreementId)
    {
        checkLoaded();
        getIOSection().setAgreementID(agreementId);
    }

	/**
	 * On first use this copies the declared parameters into a new map and installs that map in the
	 * working copy, so later put, remove and clear calls on it change the copy directly.
	 */
	private Map getMapOfParametersThatWeCanModify() {
		if (mDeclaredParameters == null) {
			mDeclaredParameters = new HashMap<String, String>(getIOSection().getDeclaredParameters());
			getIOSection().setParameters(mDeclaredParameters);
			
		}		
		
		return mDeclaredParameters;
	}
	
	public String putParameter(String pName, String pValue)
	{
		checkLoaded();
		return (String) getMapOfParametersThatWeCanModify().put(pName, pValue);
	}

	public String removeParameter(String pName)
	{
		checkLoaded();
		return (String) getMapOfParametersThatWeCanModify().remove(pName);
	}

	public void setParameters(Properties pProperties)
	{
	    checkLoaded();

	    // Existing declared parameters are dropped first, so keys missing from pProperties are
	    // removed.
	    getMapOfParametersThatWeCanModify().clear();
		getMapOfParametersThatWeCanModify().putAll(pProperties);	  			
	}

	public void setParameters(Map<String,String> pProperties)
	{
		checkLoaded();
		
		getMapOfParametersThatWeCanModify().clear();
		getMapOfParametersThatWeCanModify().putAll(pProperties);
		
	}

	public Map getDeclaredParameters() {
		// Before any edit this is a read-only view of the underlying section's own parameters.
		// After one, it is a read-only view of the edited map.
		return mDeclaredParameters == null ? Collections.unmodifiableMap(getIOSection().getDeclaredParameters()) : Collections.unmodifiableMap(mDeclaredParameters);		
		
	}
	
	public String getDeclaredParameter(String parameterName) {
		return (String) getDeclaredParameters().get(parameterName);
	}
	
	public Set getDeclaredParameterNameSet() {
		return getDeclaredParameters().keySet();
	}
	
	public String getParameter(String parameterName) {
		return (String) getParameters().get(parameterName);
	}
	@Override
	public void setId(int pId)
	{
		super.setId(pId);
		if (getObject()!=null)      		
			((IOObjectImpl)getObject()).setId(pId);		
	}
	
	@Override
	public Map getParameters()
	{
		// Before any parameter edit, the superclass result is used unchanged.
		if (mDeclaredParameters == null) {
			return super.getParameters();
		}
		else {
			// After an edit the result is rebuilt with the parent's effective parameters first and
			// this section's own on top, so its own values win. Example: parent a=1, b=2 and own
			// b=3 give a=1, b=3.
			Map <String, String> parameters = new HashMap<String, String>();
			Section parent = getParent();
			if (parent != null) {
				parameters.putAll(parent.getParameters());
			}
			
			parameters.putAll(getMapOfParametersThatWeCanModify());
						
			return Collections.unmodifiableMap(parameters);
		}		
	}
	public Set getParameterNameSet()
    {
	    return getParameters().keySet();
    }
}
