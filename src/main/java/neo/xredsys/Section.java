/*
 * Holds the stored properties of one section of a publication and declares, as abstract methods,
 * the database-backed operations that concrete subclasses supply: pools, layouts, articles, paths,
 * URLs and the parent/child tree. Most numeric properties are kept twice, as an int and as a
 * BigDecimal, and each setter of one form also writes the other, so either getter reflects the
 * latest write. The concrete methods here build on the abstract tree accessors: getAllSections
 * flattens the subtree through getSections, and getProtectionDomain climbs through getParent.
 * Identity for hashing and equality rests on the section ID alone.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import neo.dbaccess.Persistent;
import neo.dbaccess.Transaction;
import neo.util.StringUtil;
import neo.util.cache.CacheObject;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.Article;
import neo.xredsys.persistent.PersistentPool;

/**
 * Equality and hash code depend only on the section ID, so changing the ID of an instance already
 * held in a hash-based collection leaves it filed under the old hash.
 */
public abstract class Section extends Persistent implements SectionInterface, CacheObject {
   /**
    * Final but not static, so each Section carries its own copy and it can only be read through an
    * instance.
    */
   public final String TOP_SECTION = "frontpage";

   /**
    * Paired with sectionTypeBD: setSectionType and setSectionTypeBD each write both, and a null
    * BigDecimal sets this int to 0.
    */
   protected int  sectionType;     // int->BigDecimal
   protected BigDecimal  sectionTypeBD;  // int->BigDecimal
   protected String  sectionName;
   protected String  directoryName;
   protected String  uniqueName;
   protected Timestamp creationDate;
	/**
	 * Starts at -1 with stateBD null, so until a setter runs the two forms disagree; after
	 * setStateBD(null) the int becomes 0, not -1.
	 */
	private int state = -1; // int->BigDecimal
	private BigDecimal stateBD = null; // int->BigDecimal
   protected String  keyword;
   protected Timestamp publishDate;
	private boolean agreementRequired = false;
   private int agreementID;
   /**
    * Drives hashCode, equals and getId; as with the other pairs, setSectionIDBD(null) leaves it at
    * 0.
    */
   private int  sectionID; // int->BigDecimal
	private BigDecimal sectionIDBD; // int->BigDecimal
   private int  layoutID; // int->BigDecimal
	private BigDecimal layoutIDBD; // int->BigDecimal
	private int publicationID; // int->BigDecimal
	private BigDecimal publicationIDBD; // int->BigDecimal
   private String source;
   private String sourceID;
   /**
    * Unlike the fields around it, edition has no BigDecimal twin.
    */
   protected int  edition; // int->BigDecimal
   private int sectionCategory; // int->BigDecimal
	private BigDecimal sectionCategoryBD; // int->BigDecimal

   protected boolean htmlCache;
   protected String  addService;
   protected String  removeService;
   /**
    * Starts at -1 until setMaxArticlesInPools is called, and the setter stores any value as given
    * with no range check.
    */
   protected int maxArticlesInPools = -1;
   protected String sectionUrl;
   int priority;
   int aproveMessages;
   int askToJoin;
	/**
	 * True by default, so a new section takes its access from its parent; getProtectionDomain
	 * stops climbing only at a section where this is false.
	 */
	private boolean mInheritAccess = true;
	protected Timestamp lastModified;
   protected Timestamp firstPublished;

	private boolean mIsVirtualSource = false;

	/**
	 * Null means no virtual source is set; getVirtualSource reports that case as -1.
	 */
	private BigDecimal mVirtualSourceID;

   /**
    * The backing field mUUID is declared at the end of the class and is null until setUUID runs.
    */
   public String getUUID() {
      return mUUID;
   }

   public void setUUID(String pUUID) {
      mUUID = pUUID;
   }

   /**
    * Returns the section ID itself, so sections with the same ID hash alike, matching equals.
    */
   public int hashCode() {
      return sectionID;
   }

   /**
    * Any two Section objects with the same section ID are equal, whatever their other fields or
    * concrete subclass; null and non-Section objects fail the instanceof test and give false.
    */
   public boolean equals(Object o) {
      if((o instanceof Section)
         && (((Section)o).getSectionID() == this.sectionID)) {
         return(true);
      }
      return(false);
   }

   public abstract boolean updateHtmlCache() throws SQLException;

   public abstract boolean updateHtmlCache(long lastSaved) throws SQLException;

   public abstract boolean hasSubSection();

   public abstract Integer[] getUnrelatedArticleIDs(boolean mode) throws SQLException;


	public boolean getInheritAccess() {
		return mInheritAccess;
	}

	public void setInheritAccess(boolean pInheritAccess) {
		mInheritAccess = pInheritAccess;
	}

	public boolean getIsVirtualSource() {
		return mIsVirtualSource;
	}

	public boolean isVirtualSource() {
		return mIsVirtualSource;
	}

	public void setIsVirtualSource(boolean pIsVirtualSource) {
		mIsVirtualSource = pIsVirtualSource;
	}

	public int getVirtualSource() {
		// intValue drops any fraction and keeps only the low 32 bits of a larger value, so a
		// stored 12.7 is reported as 12.
		return mVirtualSourceID != null ? mVirtualSourceID.intValue() : -1;
	}

	public BigDecimal getVirtualSourceBD() {
		return mVirtualSourceID;
	}

	public void setVirtualSource(int pVirtualSource) {
		mVirtualSourceID = BigDecimal.valueOf(pVirtualSource);
	}

	public void setVirtualSourceBD(BigDecimal pSourceVirtual) {
		mVirtualSourceID = pSourceVirtual;
	}

   public abstract void notifySubSectionChange();

   public abstract List removePool(Transaction rp_Trans, int poolId)
     throws SQLException;
   public abstract List insertPool(Transaction rp_Trans, PersistentPool pool)
     throws SQLException;
   public abstract void insertPool(PersistentPool pool) throws SQLException;
   public abstract int getActivePoolId() throws SQLException;
   public abstract int getActivePoolId(Transaction rp_Trans)
     throws SQLException;
   public abstract int getFrontpageDraftPoolId() throws SQLException;
   public abstract int getFrontpageDraftPoolId(Transaction rp_Trans)
     throws SQLException;
   public abstract Pool[] getFrontpagePools() throws SQLException;
   public abstract Pool[] getFrontpagePools(Transaction rp_Trans)
     throws SQLException;

   public abstract Pool[] getPools() throws SQLException;
   public abstract Pool[] getPools(Transaction rp_Trans) throws SQLException;
   public abstract Pool[] getPreviewPools(Transaction t) throws SQLException;

   public abstract URI getSectionURI(Transaction rp_Trans) throws SQLException;
   public abstract void addURIHistory(Transaction rp_Trans, URI sectionURI)
     throws SQLException;

   public abstract String getUrl() throws SQLException;
   public abstract String getPreviewUrl() throws SQLException;

   public abstract void setArticleLayout(Transaction rp_Trans, Layout layout)
     throws SQLException;
   public abstract void setArticleLayout(Layout layout)
     throws SQLException;
   public abstract void setSectionLayout(Transaction rp_Trans, Layout layout)
     throws SQLException;
   public abstract void setSectionLayout(Layout layout)
     throws SQLException;

   public abstract Layout getSectionLayout()
     throws SQLException;
   public abstract Layout getSectionLayout(Transaction rp_Trans)
     throws SQLException;
   public abstract Layout getArticleLayout()
     throws SQLException;
   public abstract Layout getArticleLayout(Transaction rp_Trans)
     throws SQLException;

   public abstract void addArticle(int aid) throws SQLException;
   public abstract List<IOEvent> addArticle(int aid, int poolId) throws SQLException;
   public abstract List addArticle(Transaction rp_Trans, int aid)
     throws SQLException;
   public abstract List addArticle(Transaction rp_Trans, int aid, int poolId)
     throws SQLException;
   public abstract void addPool(int frontpoolId) throws SQLException;
   public abstract List addPool(Transaction rp_Trans, int poolId)
     throws SQLException;
   public abstract void removeArticle(int aid) throws SQLException;

   public abstract String getPath() throws SQLException;
   public abstract String getPath(Transaction rp_Trans) throws SQLException;

   public abstract String getRelativePath() throws SQLException;
   public abstract String getRelativePath(Transaction rp_Trans)
     throws SQLException;
   public abstract String getRelativePath(String baseSectionName,
                                          boolean appendLeadingSlash,
                                          boolean appendTrailingSlash)
     throws SQLException;
   public abstract String getRelativePath(Transaction rp_Trans,
                                          String baseSectionName,
                                          boolean appendLeadingSlash,
                                          boolean appendTrailingSlash)
     throws SQLException;

   public abstract String getWebPath() throws SQLException;
   public abstract String getWebPath(Transaction rp_Trans) throws SQLException;

   public abstract Section[] getSections() throws SQLException;
   public abstract int getSectionCount() throws SQLException;

	/**
	 * Collects this section and its whole subtree in depth-first pre-order: for a root A with
	 * children B and C, where B has child D, the array is A, B, D, C.
	 */
	public Section[] getAllSections() throws SQLException {
		Vector allSections = new Vector();
		addAllSections(allSections);
		return (Section[])allSections.toArray(new Section[allSections.size()]);
	}

	/**
	 * Appends this section before recursing, so a parent always precedes its descendants; the
	 * caller's Vector is filled in place and nothing is returned.
	 */
	public void addAllSections(Vector pSections) throws SQLException {
		pSections.addElement(this);
		Section[] subSections = getSections();

		for (int i = 0; i < subSections.length; i++) {
			subSections[i].addAllSections(pSections);
		}
	}

   public abstract Section getSection(String sectionName) throws SQLException;

   public abstract Section[] getSection(String sectionName, String sectionType)
     throws SQLException;

   public abstract Section getParent() throws SQLException;
   public abstract Section getParent(Transaction rp_Trans) throws SQLException;
   public abstract void setParent(Section ps);

   public abstract Article[] getArticles() throws SQLException;
   public abstract Article[] getArticles(Transaction rp_Trans)
     throws SQLException;
   public abstract Article[] getArticles(Timestamp from, Timestamp to)
     throws SQLException;

   public abstract void expireSection();

   public void setPriority(int priority) {
      this.priority = priority;
   }

   public int getPriority() {
      return priority;
   }

   public void setMaxArticlesInPools(int max) {
      maxArticlesInPools = max;
   }

   public int getMaxArticlesInPools() {
      return maxArticlesInPools;
   }

   public void setSectionUrl(String url) {
      // If you have not defined a section url ending with
      // slash, it will be added
      if(!StringUtil.isEmpty(url)) {
         // A value such as "sport" is stored as "sport/", while "sport/" is kept as is; a null or
         // empty URL skips this step and is stored unchanged.
         if(!url.endsWith("/")) {
            url += "/";
         }
      }
      sectionUrl = url;
   }

   public String getSectionUrl() {
      return sectionUrl;
   }

   public void setAproveMessages(int aproveMessages) {
      this.aproveMessages = aproveMessages;
   }

   public int getAproveMessages() {
      return (aproveMessages);
   }

   public void setAskToJoin(int askToJoin) {
      this.askToJoin = askToJoin;
   }

   public int getAskToJoin() {
      return (askToJoin);
   }

   public Timestamp getCreationDate() {
      return (creationDate);
   }

   public void setCreationDate(Timestamp creationDate) {
      this.creationDate = creationDate;
   }

	/**
	 * Returns -1 until setState or setStateBD has run.
	 */
	public int getState() {
		return state;
	}

	public BigDecimal getStateBD() {
		return stateBD;
	}

	/**
	 * Writes both forms; BigDecimal.valueOf(5) yields 5 with scale 0, which getSectionTypeBD then
	 * returns.
	 */
	public void setSectionType(int sectionType) {
		this.sectionType = sectionType;

		this.sectionTypeBD = BigDecimal.valueOf(sectionType);
	}

	public int getSectionType() {
		return (sectionType);
	}

	/**
	 * A null argument keeps the BigDecimal null but sets the int to 0; the same null-to-0 rule
	 * holds for the state, layout, section, publication and category pairs below.
	 */
	public void setSectionTypeBD(BigDecimal sectionTypeBD) {
		this.sectionTypeBD = sectionTypeBD;

		if (sectionTypeBD != null) {
			this.sectionType = sectionTypeBD.intValue();
		} else {
			this.sectionType = 0;
		}
	}

	public BigDecimal getSectionTypeBD() {
		return (sectionTypeBD);
	}

   public void setKeyword(String keyword) {
      this.keyword = keyword;
   }

   public String getKeyword() {
      return (keyword);
   }

   public void setPublishDate(Timestamp pubDate) {
      this.publishDate = pubDate;
   }

   public Timestamp getPublishDate() {
      return (publishDate);
   }

   public void setState(int status) {
		this.state = status;

		this.stateBD = BigDecimal.valueOf(status);
   }

	/**
	 * After setStateBD(null), getState returns 0 rather than its initial -1.
	 */
	public void setStateBD(BigDecimal stateBD) {
		this.stateBD = stateBD;

		if (stateBD != null) {
			this.state = stateBD.intValue();
		} else {
			this.state = 0;
		}
	}

   public String getSectionName() {
      return (sectionName);
   }

   public void setSectionName(String sectionName) {
      this.sectionName = sectionName;
   }

   public String getUniqueName() {
      return (uniqueName);
   }

   public void setUniqueName(String pUniqueName) {
      // Trims surrounding whitespace, so "  sports " is stored as "sports"; null stays null.
      uniqueName = (pUniqueName != null) ? pUniqueName.trim() : null;
   }

   public void setLayoutID(int layoutID) {
      this.layoutID = layoutID;

      this.layoutIDBD = BigDecimal.valueOf(layoutID);
   }

   public void setLayoutIDBD(BigDecimal layoutIDBD) {
      this.layoutIDBD = layoutIDBD;

      if (layoutIDBD != null) {
         this.layoutID = layoutIDBD.intValue();
      } else {
         this.layoutID = 0;
      }
   }

   public int getLayoutID() {
      return (layoutID);
   }

   public BigDecimal getLayoutIDBD() {
      return (layoutIDBD);
   }

   /**
    * Returns the section ID, which is also the key for the parameter cache lookup and the
    * protection-domain hash key.
    */
   public int getId() {
      return getSectionID();
   }

   public int getSectionID() {
      return sectionID;
   }

   public BigDecimal getSectionIDBD() {
      return sectionIDBD;
   }

   public void setSectionID(int sectionID) {
      this.sectionID = sectionID;

      this.sectionIDBD = BigDecimal.valueOf(sectionID);
   }

   public void setSectionIDBD(BigDecimal sectionIDBD) {
      this.sectionIDBD = sectionIDBD;

      if (sectionIDBD != null) {
         this.sectionID = sectionIDBD.intValue();
      } else {
         this.sectionID = 0;
      }
   }

   public void setSource(String pSource) {
      source = pSource;
   }

   public String getSource() {
      return (source);
   }

   public void setSourceID(String pSourceID) {
      sourceID = pSourceID;
   }

   public String getSourceID() {
      return (sourceID);
   }

   public int getPublicationID() {
      return publicationID;
   }

   public BigDecimal getPublicationIDBD() {
      return publicationIDBD;
   }

   public void setPublicationIDBD(BigDecimal publicationIDBD) {
      this.publicationIDBD = publicationIDBD;

      if (publicationIDBD != null) {
         this.publicationID = publicationIDBD.intValue();
      } else {
         this.publicationID = 0;
      }
   }

   public void setPublicationID(int publicationID) {
      this.publicationID = publicationID;

      this.publicationIDBD = BigDecimal.valueOf(publicationID);
   }

	public int getEdition() {
		return edition;
	}

	/**
	 * Stored as an int only; there is no BigDecimal form of the edition.
	 */
	public void setEdition(int edition) {
		this.edition = edition;
	}

	public int getSectionCategory() {
		return sectionCategory;
	}

	public BigDecimal getSectionCategoryBD() {
		return sectionCategoryBD;
	}

	public void setSectionCategoryBD(BigDecimal sectionCategoryBD) {
		this.sectionCategoryBD = sectionCategoryBD;

		if (sectionCategoryBD != null) {
			this.sectionCategory = sectionCategoryBD.intValue();
		} else {
			this.sectionCategory = 0;
		}
	}

	public void setSectionCategory(int sectionCategory) {
		this.sectionCategory = sectionCategory;

		this.sectionCategoryBD = BigDecimal.valueOf(sectionCategory);
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setHtmlCache(boolean pHTMLCache) {
      htmlCache = pHTMLCache;
   }

   public boolean getHtmlCache() {
      return (htmlCache);
   }

   public void setAddService(String pAddService) {
      addService = pAddService;
   }

   /**
    * A null addService is reported as an empty string, so this getter never returns null.
    */
   public String getAddService() {
      if(addService == null) {
         return("");
      }
      else {
         return(addService);
      }
   }

   public void setRemoveService(String pRemoveService) {
      removeService = pRemoveService;
   }

   /**
    * As with getAddService, a null value is reported as an empty string.
    */
   public String getRemoveService() {
      if(removeService == null) {
         return("");
      }
      else {
         return(removeService);
      }
   }

   public void setFirstPublished(Timestamp first) {
      firstPublished = first;
   }

   public Timestamp getFirstPublished() {
      return firstPublished;
   }

   public void setLastModified(Timestamp last) {
      lastModified = last;
   }

   public Timestamp getLastModified() {
      return lastModified;
   }

	public boolean getAgreementRequired() {
		return agreementRequired;
	}

	public int getAgreementID() {
		return agreementID;
	}

	public void setAgreementRequired(boolean agreementRequired) {
		this.agreementRequired = agreementRequired;
	}

	public void setAgreementID(int agreementID) {
		this.agreementID = agreementID;
	}

	/**
	 * Pending parameter values set by setParameters; they live only here and are separate from the
	 * cached values that getDeclaredParameters reads.
	 */
	private Map<String, String> mNewParameters = null;

	/**
	 * Saves the input parameters in <code>newParameters</code>.
	 */
	public void setParameters(Map<String, String> pParameters) {
		// Stores the map reference as passed, so later changes the caller makes to that map show
		// up through getNewParameters.
		mNewParameters = pParameters;
	}

	/**
	 * Retrieve parameters from Cache.
	 */
	public Map<String, String> getDeclaredParameters() {
		// Asks the SectionManager's cache by this section's ID on every call, so it returns cached
		// values, not those passed to setParameters.
		return SectionManager.getSectionManager().getParametersFromCache(getId());
	}

	/**
	 * Return the values of the section's parameters that are about to change.
	 *
	 * @return A Map containing parametername-value pairs, from <code>newParameters</code>.
	 */
	public Map getNewParameters() {
		return mNewParameters;
	}

	/**
	 * Climbs through getParent while each section inherits access and keys the domain on the first
	 * section that does not; if C inherits from B and B has inheritAccess false, the key holds B's
	 * ID. The publication ID always comes from this section, not from the section found.
	 */
	public ProtectionDomain getProtectionDomain() throws SQLException {
		Section section = this;

		// The loop ends only at a section whose inheritAccess is false.
		while (section.getInheritAccess())
			section = section.getParent();

		return new IOHashKeyProtectionDomain(new IOHashKey(IOAtom.ObjectType.section, section.getId()),
					                            getPublicationID());
	}

	/**
	 * Backs getUUID and setUUID; null until setUUID runs.
	 */
	private String mUUID;

}
