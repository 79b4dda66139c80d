/*
 * Holds the stored identity and descriptive data of a publication. Each numeric id is kept twice,
 * as an int and a BigDecimal, and the setters keep the two in step. The root, URL and directories
 * are not stored here: they are looked up by publication name from the publication support on
 * every call. Feature flags are read into a Properties set on first use and reread by initFeatures
 * or refreshPublication. Subclasses supply the database work for layouts, preview pools, sections
 * and articles.
 */
package neo.xredsys;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import neo.dbaccess.Persistent;
import neo.dbaccess.Transaction;
import neo.util.StreamUtil;
import neo.util.StringUtil;
import neo.xredsys.api.PublicationImpl;
import neo.xredsys.config.PublicationSupport;
import neo.xredsys.config.Publications;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.article.Article;
import neo.xredsys.content.multimedia.ImageVersionManager;
import neo.xredsys.content.type.TypeManager;

/**
 * Represents a neo publication.
 */
public abstract class Publication extends Persistent {

	/**
	 * Every id pair follows one rule: the int setter fills the BigDecimal with BigDecimal.valueOf,
	 * and the BigDecimal setter fills the int with intValue, which drops fractions (12.7 becomes
	 * 12) and wraps values outside the int range.
	 */
	private int publicationID;
	private BigDecimal publicationIDBD;
	private int verityID;
	private BigDecimal verityIDBD;

	String publicationName;
	String issn;
	String isbn;
	int noVolumes;
	Date yearEstablished;
	String info;
	String history;

	private int advertismentID;
	private int subscriptionID;
	private int publisherID;
	private int publicationType;

	private BigDecimal advertismentIDBD;
	private BigDecimal subscriptionIDBD;
	private BigDecimal publisherIDBD;
	private BigDecimal publicationTypeBD;

	String dynamoRoot;

	/**
	 * Stays null until the first feature access, which calls initFeatures; setting it to null
	 * makes the next access reload it.
	 */
	Properties features;  // keep all the features of this publication
	protected boolean enableFeaturesWarning = false;

	abstract public void deleteUnusedPreviewPools(Transaction t, int pub) throws SQLException;
	abstract public void deleteUnusedPreviewPools(int pub) throws SQLException;
	abstract public void removeLayout(Transaction t, int layout) throws SQLException;
	abstract public void removeLayout(int layout) throws SQLException;
	abstract public void insertPublicationLayout(Transaction t, int layout) throws SQLException;
	abstract public Vector getLayouts(Transaction t, int pub) throws SQLException;
	abstract public Vector getLayouts(int pub) throws SQLException;
	abstract public Section getTopSection() throws SQLException;
	abstract public Section getTopSection(Transaction t) throws SQLException;
	abstract public Article[] getArticles() throws SQLException;

	abstract public Section getIncomingSection() throws SQLException;

	public void setEnableFeaturesWarning(boolean b) { enableFeaturesWarning = b; }
	public boolean getEnableFeaturesWarning() { return enableFeaturesWarning; }
	public int getPublicationID(){ return publicationID; }
	public BigDecimal getPublicationIDBD(){ return publicationIDBD; }
	public void setPublicationIDBD(BigDecimal l){

		publicationIDBD = l;
		// A null BigDecimal leaves getPublicationIDBD returning null while getPublicationID
		// returns 0, so callers can't tell null from an id of 0 through the int getter.
		if (l != null) {
			publicationID = l.intValue();
		} else {
			publicationID = 0;
		}
	}


	public void setPublicationID(int i){ publicationID =i ; publicationIDBD=BigDecimal.valueOf(i);}

	public int getVerityID(){ return verityID; }
	public BigDecimal getVerityIDBD(){ return verityIDBD; }
	public void setVerityIDBD(BigDecimal l){

		verityIDBD = l;
		if (l != null) {
			verityID = l.intValue();
		} else {
			verityID = 0;
		}
	}


	public void setVerityID(int i){ verityID =i ; verityIDBD=BigDecimal.valueOf(i);}

	public String getHistory(){ return history; }
	public String getInformation(){ return info; }
	public String getIsbn(){ return isbn; }
	public String getIssn(){ return issn; }
	public int getNoOfVolumes(){ return noVolumes; }
	public void setNoOfVolumes(int no){ noVolumes = no;}
	public String getPublicationName(){ return publicationName; }
	public Date getYearEstablished(){ return yearEstablished; }
	public void setHistory(String history){ this.history=history; }
	public void setInformation(String info){ this.info=info; }
	public void setIsbn(String isbn){ this.isbn=isbn; }
	public void setIssn(String issn){ this.issn=issn; }
	public void setPublicationName(String name){ this.publicationName=name; }
	public void setYearEstablished(Date year){ yearEstablished=year; }

	/**
  * @deprecated  Setting the publication root isn't allowed anymore.
  *               Configure it using a /neo/publication/ component instead.
  */
	public void setRoot(String root) {
		LOGGER.debug("[" + publicationName + "] Trying to set publication root to " + root
			+ ", but root cannot be set anymore.  Configure it using a /neo/publication/ component instead.");
	}

	/**
  * Returns the root directory for this publication, as configured in
  * the publication support for this publication.
  */
 public String getRoot(){
     // Looked up on every call, so the result follows the current publicationName; a name changed
     // through setPublicationName selects a different support entry.
     PublicationSupport sup = Publications.getSupportFor(publicationName);
     return sup.getRootDirectory();
 }

 public String getUrl(){
     PublicationSupport sup = Publications.getSupportFor(publicationName);
     return sup.getUrl();
 }

	/**
  * @deprecated  Setting the publication url isn't allowed anymore.
  *               Configure it using a /neo/publication/ component instead.
  */
	public void setUrl(String url) {
		LOGGER.debug("[" + publicationName + "] Trying to set url to " + url
			+ ", but url cannot be set anymore.  Configure it using a /neo/publication/ component instead.");
	}

 /**
  * Returns the preview URL for this publication.  This value is
  * configured as the <code>publication.previewURL</code> feature of this
  * publication.  If the preview URL isn't configured, this method will return
  * the same value as {@link #getUrl()}.
  *
  */
 public String getPreviewUrl() {
     String url = getFeature("publication.previewURL");
     // Falls back to the publication URL when the previewURL feature is missing or empty, as
     // judged by StringUtil.isEmpty.
     if (StringUtil.isEmpty(url)) {
         url = getUrl();
     }

     return url;
 }


	/**
	 * The advertisement, subscription and publisher ids below use the same int and BigDecimal
	 * pairing as the publication id, with null mapping the int to 0.
	 */
	public int getAdvertismentID(){ return advertismentID; }
	public BigDecimal getAdvertismentIDBD(){ return advertismentIDBD; }
	public void setAdvertismentIDBD(BigDecimal l){

		advertismentIDBD = l;
		if (l != null) {
			advertismentID = l.intValue();
		} else {
			advertismentID = 0;
		}
	}


	public void setAdvertismentID(int i){ advertismentID=i;

		advertismentIDBD=BigDecimal.valueOf(i);

	}

	public int getSubscriptionID(){ return subscriptionID; }
	public BigDecimal getSubscriptionIDBD(){ return subscriptionIDBD; }
	public void setSubscriptionIDBD(BigDecimal l){

		subscriptionIDBD = l;
		if (l != null) {
			subscriptionID = l.intValue();
		} else {
			subscriptionID = 0;
		}
	}


	public void setSubscriptionID(int i){ subscriptionID=i;

		subscriptionIDBD=BigDecimal.valueOf(i);

	}

	public int getPublisherID(){ return publisherID; }
	public BigDecimal getPublisherIDBD(){ return publisherIDBD; }
	public void setPublisherIDBD(BigDecimal l){

		publisherIDBD = l;
		if (l != null) {
			publisherID = l.intValue();
		} else {
			publisherID = 0;
		}
	}


	public void setPublisherID(int i){

		publisherID=i;

		publisherIDBD=BigDecimal.valueOf(i);

	}


	public void initFeatures() {
		getRoot();
		// A new Properties replaces the old set, so a failed or missing read
		// leaves no features and hasFeature then reports false. It is filled before it replaces
		// the old set, so a reader on another thread never sees it half read.
		Properties loaded = new Properties();
		byte[] content;
		ContentManager contentManager = ContentManager.getContentManager();
		try {
			PublicationManager pm = PublicationManager.getPublicationManager();
			// The features come from this publication resource and are parsed in
			// java.util.Properties format; a null result means the resource is absent, and the set
			// stays empty.
			content = pm.getResourceManager().getResource(this, "publication:/drasatia/feature");
			// the resource may be missing, in which case no features are loaded
			if (content != null) {
				InputStream in = StreamUtil.makeByteInputStream(content);
				loaded.load(in);
			}
		} catch(IOException ioe) {
			// A failed read is logged only when enableFeaturesWarning is set; otherwise it passes
			// silently and every feature reads as false.
			if (enableFeaturesWarning)
				contentManager.logWarning("Warning : could not read features file : " + ioe.toString() + ". Features defaults to false.");
		} finally {
			// Runs even when an exception leaves the method, so after any attempt features holds
			// the new set, which may be empty or partly loaded.
			features = loaded;
		}
	}

	public boolean hasFeature(String feature) {
		// This lazy check is not synchronized, so two threads may each load the set; each assigns
		// a fully built Properties object.
		if (features==null) {
			initFeatures();
		}
		// An absent feature defaults to "false", and Boolean.valueOf gives true only for "true" in
		// any case, so a value such as "yes" or "1" reads as false.
		String value = features.getProperty(feature, "false");
		Boolean b = Boolean.valueOf(value);
		return b.booleanValue();
	}
	public String getFeature(String feature) {
		if (features==null) {
			initFeatures();
		}
		// Unlike hasFeature, this returns null for a feature that isn't set.
		return features.getProperty(feature);
	}
	public Properties getFeatures() {
		if (features==null) {
			initFeatures();
		}
		// Returns the live set, so changes a caller makes to it are seen by hasFeature and
		// getFeature.
		return features;
	}
	public void setFeatures(Properties pFeatures) {
		features = pFeatures;
	}

	public String getDynamoRoot(){
		return dynamoRoot;
	}
	public void setDynamoRoot(String s){
		dynamoRoot = s;
	}

	public void refreshPublication() {
		// Features are reloaded first. Then the type cache for this publication id is invalidated,
		// and the image version definitions are parsed again through a PublicationImpl wrapper
		// around this object.
		initFeatures();
		TypeManager typeManager = TypeManager.getInstance();
		typeManager.invalidate(getPublicationID());
		ImageVersionManager imageVersionManager = ImageVersionManager.getImageVersionManager();
		imageVersionManager.parseDef(new PublicationImpl(this));
	}

	public boolean hasFileSystemAccess() {
		// Needs the filePublicationRoot system property; if it is unset, new File(null) throws
		// NullPointerException.
		File serverPubRoot = new File(System.getProperty("filePublicationRoot"));
		File thisRoot = new File(this.getRoot());
		try {
			String rootPath = serverPubRoot.getCanonicalPath();
			String thisPath = thisRoot.getCanonicalPath();
			// Compares canonical paths. Adding the separator stops a sibling with a shared prefix
			// from matching: with server root /data/pub, /data/pub/news gives true but /data/pub2
			// gives false.
			if (thisPath.equals(rootPath) || thisPath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
				return true;
			}
			else {
				ContentManager contentManager = ContentManager.getContentManager();
				contentManager.logDebug("This Dynamo server does not have access to the file system path = "+ getRoot());
				return false;
			}
		}
		catch (IOException e) {
			ContentManager contentManager = ContentManager.getContentManager();
			// Any failure while resolving either canonical path counts as no access.
			contentManager.logDebug("IOException when resolving canonical path");
			return false;
		}
	}
    public String getXMLContent(){
        // This base class has no XML content and returns null.
        return null;
    }
    
    public String getTemplateExtension() {
        // Like getRoot, this and the directory getters below look up the support by name on each
        // call.
        return Publications.getSupportFor(getPublicationName()).getExtension();
    }
    
    public String getMetaDirectory() {
        return Publications.getSupportFor(getPublicationName()).getMetaDirectory();
    }
    
    public String getMediaDirectory() {
        return Publications.getSupportFor(getPublicationName()).getMediaDirectory();
    }
    
    public String getTemplateDirectory() {
        return Publications.getSupportFor(getPublicationName()).getTemplateDirectory();
    }
}
