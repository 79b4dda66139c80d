/*
 * Presents one Article built from two: a base article and a variant of it. Identity and history
 * come from the base: id, hash key, source, source id, relative URL and URIs, log entries and last
 * editor. Every other Article call is passed to the variant, which supplies content, state, dates,
 * sections, relations and owner publication. The only logic of its own is URL building, which
 * joins a home section taken from the variant with the base article's relative path. Holding
 * nothing but the two final references, it reads each value from them on every call and caches
 * nothing.
 */
package neo.xredsys.api;

import com.drasatia.classification.Tag;
import com.drasatia.classification.TagRelation;
import com.drasatia.domain.ContentSummary;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.util.URLKit;
import neo.xredsys.content.type.ArticleType;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Abstract and package-private, so only subclasses in this package create it, and no Article
 * method is left abstract here.
 */
abstract class ArticleVariant implements Article {

	/**
	 * Base article, the source of identity, source fields, relative URIs, log entries and last
	 * editor; most other calls skip it.
	 */
	private final Article mArticle;
	/**
	 * Variant article; besides content and state it supplies the owner publication and local home
	 * sections that getUrl and getLocalUrl depend on.
	 */
	private final Article mVariant;

	/**
	 * Neither argument is checked, so a null one shows up only as a NullPointerException on the
	 * first call routed to it.
	 */
	public ArticleVariant(Article pArticle, Article pVariant) {
		mArticle = pArticle;
		mVariant = pVariant;
	}

	/**
	 * Gives code in this package the base article directly, bypassing the variant for calls such
	 * as getChecksum.
	 */
	Article getArticle() {
		return mArticle;
	}

	@Override
	public String getChecksum() {
		// Comes from the variant while getId and getHashKey come from the base, so two wrappers
		// over the same base report the same id and key but may report different checksums.
		return mVariant.getChecksum();
	}

	@Override
	public int getId() {
		return mArticle.getId();
	}

	@Override
	public int getObjectType() {
		return mVariant.getObjectType();
	}

	@Override
	public IOHashKey getHashKey() {
		// Returns the base article's key object itself, so this wrapper and its base have the same
		// hash key.
		return mArticle.getHashKey();
	}

	@Override
	public boolean isValid() {
		return mVariant.isValid();
	}

	@Override
	public int getOwnerPublicationId() {
		return mVariant.getOwnerPublicationId();
	}

	@Override
	public void refresh() throws PersistentStoreException, NoSuchObjectException {
		// Reloads only the variant; the base, which answers getId, getSource, the relative URIs
		// and the log calls, is not refreshed here.
		mVariant.refresh();
	}

	@Override
	public boolean isPreview() {
		return mVariant.isPreview();
	}

	@Override
	public ProtectionDomain getProtectionDomain() {
		return mVariant.getProtectionDomain();
	}

	@Override
	public Set<ProtectionDomain> getProtectionDomains() {
		return mVariant.getProtectionDomains();
	}

	@Override
	public Type getDefaultContentType() {
		return mVariant.getDefaultContentType();
	}

	@Override
	public int[] getPublicationIds() throws PersistentStoreException {
		return mVariant.getPublicationIds();
	}

	@Override
	public Section getLocalHomeSection(int pPublicationId) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLocalHomeSection(pPublicationId);
	}

	@Override
	public Section getHomeSection() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getHomeSection();
	}

	@Override
	public Set<Section> getLocalHomeSections() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLocalHomeSections();
	}

	@Override
	public int getHomeSectionId() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getHomeSectionId();
	}

	@Override
	public Section[] getSections() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getSections();
	}

	@Override
	public Section[] getSections(boolean includeVirtualSections)
			throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getSections(includeVirtualSections);
	}

	@Override
	public Topic[] getTopics() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getTopics();
	}

	@Override
	public Pool[] getPools() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getPools();
	}

	@Override
	public boolean inPool(Pool pool) throws PersistentStoreException {
		return mVariant.inPool(pool);
	}

	@Override
	public IORelation[] getReferredEntities() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getReferredEntities();
	}

	@Override
	public ReferenceEntity[] getReferenceEntities() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getReferenceEntities();
	}

	@Override
	public IORelation[] getReferredPersons() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getReferredPersons();
	}

	@Override
	public IORelation[] getReferredEntities(Type pEntityType) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getReferredEntities(pEntityType);
	}

	@Override
	public IORelation[] getRelatedArticles() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getRelatedArticles();
	}

	@Override
	public Article[] getRelatedAPIArticles() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getRelatedAPIArticles();
	}

	@Override
	public List<ContentSummary> getContentSummaries(String pRelationType) {
		return mVariant.getContentSummaries(pRelationType);
	}

	@Override
	public Map<String, List<ContentSummary>> getContentSummaries() {
		return mVariant.getContentSummaries();
	}

	@Override
	public IORelation[] getRoleKeepers() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getRoleKeepers();
	}

	@Override
	public IORelation[] getRoleKeepers(Type roleType) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getRoleKeepers(roleType);
	}

	@Override
	public Person[] getPersonRoleKeepers(Type paType) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getPersonRoleKeepers(paType);
	}

	@Override
	public Layout getLayout() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLayout();
	}

	@Override
	public int getLayoutId() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLayoutId();
	}

	@Override
	public Type getType() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getType();
	}

	@Override
	public Timestamp getStateChange() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getStateChange();
	}

	@Override
	public int getPriority() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getPriority();
	}

	@Override
	public boolean getPrinted() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getPrinted();
	}

	@Override
	public Timestamp getActivateDate() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getActivateDate();
	}

	@Override
	public Timestamp getExpireDate() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getExpireDate();
	}

	@Override
	public Timestamp getPublishDate() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getPublishDate();
	}

	@Override
	public Type getState() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getState();
	}

	@Override
	public Type getOriginalState() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getOriginalState();
	}

	@Override
	public String getSource() throws PersistentStoreException, NoSuchObjectException {
		// Source and source id describe the base article, not the variant, even though the title
		// and fields come from the variant.
		return mArticle.getSource();
	}

	@Override
	public String getSourceId() throws PersistentStoreException, NoSuchObjectException {
		return mArticle.getSourceId();
	}

	@Override
	public int getContentId() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getContentId();
	}

	@Override
	public int getContentId(Type pContentType) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getContentId(pContentType);
	}

	@Override
	public Type getLanguage() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLanguage();
	}

	@Override
	public Type getLanguage(Type pContentType) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLanguage(pContentType);
	}

	@Override
	public String getTitle() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getTitle();
	}

	/**
	 * Get the URL for this article in the specified publication, built from the local
	 * home section's URL and the article's relative URI.
	 * 
	 * @return the local url, an empty string if there is no local home section or no url.
	 */
	@Override
	public String getLocalUrl(int pPublicationId) throws PersistentStoreException, NoSuchObjectException {
		// Goes through this class's getLocalHomeSection, so the section is the variant's home
		// section in that publication.
		Section s = getLocalHomeSection(pPublicationId);
		if (s == null) {
			// A publication where the variant has no home section yields an empty string instead
			// of null or an exception.
			return "";
		}
		String base = s.getUrl();
		// The base path is the section's URL, and getRawPath keeps the base URI's percent-encoded
		// form, so the path is joined without being decoded first.
		String localUrl = URLKit.concat(base, getRelativeURI().getRawPath());
		// A null from URLKit.concat becomes an empty string, so this method never returns null on
		// its own account.
		if (localUrl == null) {
			localUrl = "";
		}
		return localUrl;
	}

	/**
	 * Get the url of the object in its owner publication.
	 * 
	 * @return the url of the object, an empty string is returned if no url was found.
	 */
	@Override
	public String getUrl() throws PersistentStoreException, NoSuchObjectException {
		// Uses the variant's owner publication id and the same steps as getLocalUrl, so an owner
		// publication with no home section gives an empty string.
		return this.getLocalUrl(getOwnerPublicationId());
	}

	@Override
	public String getRelativeUrl() {
		// The relative URL, URI and URI set all come from the base, and getLocalUrl builds on this
		// same base URI.
		return mArticle.getRelativeUrl();
	}

	@Override
	public URI getRelativeURI() {
		return mArticle.getRelativeURI();
	}

	@Override
	public Set<URI> getRelativeURIs() {
		return mArticle.getRelativeURIs();
	}

	@Override
	public String getPreviewUrl() throws PersistentStoreException, NoSuchObjectException {
		// Preview URL and token come from the variant, unlike the public URL, which mixes the
		// variant's section with the base's path.
		return mVariant.getPreviewUrl();
	}

	@Override
	public String getPreviewToken() {
		return mVariant.getPreviewToken();
	}

	@Override
	public Map<String, String> getElements() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getElements();
	}

	@Override
	public String getElementText(String key) {
		return mVariant.getElementText(key);
	}

	@Override
	public Object getFieldValue(String pKey) {
		return mVariant.getFieldValue(pKey);
	}

	@Override
	public FieldValue getField(String pKey) {
		return mVariant.getField(pKey);
	}

	@Override
	public ContentHandler parseField(String pKey, ContentHandler pHandler) throws IOException, SAXException {
		return mVariant.parseField(pKey, pHandler);
	}

	@Override
	public boolean inSection(int sectionId) throws PersistentStoreException, NoSuchObjectException {
		return mVariant.inSection(sectionId);
	}

	@Override
	public Timestamp getLastModified() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getLastModified();
	}

	@Override
	public Timestamp getCreationDate() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getCreationDate();
	}

	@Override
	public Timestamp getFirstPublished() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getFirstPublished();
	}

	@Override
	public Person getAuthor() {
		return mVariant.getAuthor();
	}

	@Override
	public Person[] getAuthors() {
		return mVariant.getAuthors();
	}

	@Override
	public ArticleType getArticleType() throws PersistentStoreException, NoSuchObjectException {
		return mVariant.getArticleType();
	}

	@Override
	public boolean isLive() {
		return mVariant.isLive();
	}

	@Override
	public boolean isLive(Date pDate) {
		return mVariant.isLive(pDate);
	}

	@Override
	public boolean isAgreementRequired() {
		return mVariant.isAgreementRequired();
	}

	@Override
	public AgreementInfo getAgreementInfo() {
		return mVariant.getAgreementInfo();
	}

	@Override
	public Collection<ArticleLog> getLogEntries() throws PersistentStoreException, NoSuchObjectException {
		// Log entries and the last editor are read from the base, so the variant's own edit
		// history is not reported through this wrapper.
		return mArticle.getLogEntries();
	}

	@Override
	public Person getLastEditedBy() throws PersistentStoreException, NoSuchObjectException {
		return mArticle.getLastEditedBy();
	}

	@Override
	public Map getCategories() {
		return mVariant.getCategories();
	}

	@Override
	public Set getCategories(String fieldName) {
		return mVariant.getCategories(fieldName);
	}

	@Override
	public String getStrippedElementText(String key) {
		return mVariant.getStrippedElementText(key);
	}

	@Override
	public boolean isLogging() {
		return mVariant.isLogging();
	}

	@Override
	public ContentSummary toContentSummary() {
		return mVariant.toContentSummary();
	}

	@Override
	public boolean isStaged() {
		return mVariant.isStaged();
	}

	@Override
	public Article getPublishedVariant() throws NoSuchObjectException, PersistentStoreException {
		// Returns null without asking either the base or the variant.
		return null;
	}

	@Override
	public List<TagRelation> getTags() throws PersistentStoreException {
		return mVariant.getTags();
	}

	@Override
	public boolean has(Tag pTag) {
		return mVariant.has(pTag);
	}

	@Override
	public Set<String> getLocalUrls(int pPublicationId) throws PersistentStoreException, NoSuchObjectException {
		// Delegates entirely to the variant instead of being built from the base article's
		// relative URI as getLocalUrl is, so the two methods draw on different sources.
		return mVariant.getLocalUrls(pPublicationId);
	}

}
