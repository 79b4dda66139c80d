/*
 * Holds one article's metadata and its content fields, with the fields kept as a map from
 * upper-case element name to text. Raw XML given to setXMLContent is parsed into that map on first
 * access through getElementMap, and getXMLContent writes the map back out as an ARTICLE document.
 * Sections, the publication ID, URLs and authors are looked up through the manager singletons on
 * first use and then kept on the instance, so later calls return the stored values rather than
 * querying again. Authors and stored relative URIs are read by small transaction operations that
 * the content manager runs.
 */
package neo.xredsys.content.article;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.util.DateComparatorInterface;
import neo.util.StringUtil;
import neo.util.URLKit;
import neo.util.XMLUtil;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.ArticleMetaContentInterface;
import neo.xredsys.ArticleSection;
import neo.xredsys.ArticleURI;
import neo.xredsys.ContentInterface;
import neo.xredsys.PersonArticleRole;
import neo.xredsys.Publication;
import neo.xredsys.Section;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.Type;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.XMLConverter;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.TypeManager;
import neo.xredsys.persistent.PersistentFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Article bean class.
 */
public class Article implements ArticleMetaContentInterface, ContentInterface, DateComparatorInterface {
  /**
   * Flag read and written only through isLogging and setLogging; nothing in this class acts on it.
   */
  boolean logging = true;

  int articleID;
  int contentID;
  int langID;
  int layoutID;

  String logDesc;


  boolean isPrinted;
  String source;
  String sourceID;
  String mSchemaVersion;
  int contentType;

  /* db ArticleMetaData */
  protected Timestamp activateDate;
  protected Timestamp expireDate;
  protected int currentState;
  protected int articleState;
  protected Timestamp stateChange;
  protected Timestamp creationDate;
  protected Timestamp lastModified;
  protected Timestamp firstPublished;
  protected Timestamp publishDate;
  protected int priority=0;
  protected int articleType;
  protected boolean locked;


  Section section;
  Section homeSection;
  /**
   * Holds the URL most recently built by getUrl, overwritten on each call.
   */
  String url=null;

  Person [] authors;

   /**
    * Content fields keyed by upper-case element name. setElement and removeElement upper-case
    * their keys, and ContentParser stores only element names that are already upper-case.
    */
   private HashMap<String, String> mElementMap = new HashMap <String, String>();
   private Set<Integer> mLocalHomeSectionIds = new HashSet <Integer>();
   /**
    * Maps a variant code ID to the article ID of the variant that carries that code.
    */
   private Map<Integer, Integer> mVariants = new HashMap <Integer, Integer>();
   private String mUUID;

  /**
   * A value of 0 means the publication is not yet known; getPublicationID then derives it from the
   * home section and stores it.
   */
  int publicationID = 0;
  ArticleManager articleManager = ArticleManager.getArticleManager();
  static ContentManager contentManager = ContentManager.getContentManager();
  static PersonManager personManager = PersonManager.getPersonManager();
  static PublicationManager publicationManager = PublicationManager.getPublicationManager();
  /**
   * Cached path of the default relative URI, set only when addRelativeURI adds a default entry.
   */
  private URI mRelativeUrl;
  /**
   * In-memory URI entries for this article, of which addRelativeURI keeps at most one flagged as
   * default; getRelativeURIs reads the database and does not use this set.
   */
  private Set<ArticleURI> mRelativeUrls = new HashSet <ArticleURI>();
  public static final int SCHEMA_VERSION = 3;

  /**
   * Drops the milliseconds so stored timestamps fall on whole seconds, e.g. 1234567890123 ms
   * becomes 1234567890000.
   */
  private Timestamp toDay()
  {
    long time = System.currentTimeMillis();
    return new Timestamp(time - time % 1000);
  }

  /**
   * Uses only the article ID, so articles with the same ID fall into the same hash bucket.
   */
  public int hashCode()
  {
    return articleID;
  }

  public Timestamp getSortDate(){
    return publishDate;
  }

  /**
   * Needs a home section; the protection domain is taken entirely from it.
   */
  public ProtectionDomain getProtectionDomain() throws SQLException{
    return getHomeSection().getProtectionDomain();
  }


  /**
   * Runs GetAuthorsAction through the content manager and keeps the resulting array, so later
   * author getters reuse it.
   */
  protected void initAuthors() throws SQLException
  {
    GetAuthorsAction gaa = new GetAuthorsAction(articleID);
    contentManager.doQuery(gaa);
    authors= gaa.authors;
  }

  public Person[] getAuthors() throws SQLException
  {
    if (authors == null) {
      initAuthors();
    }
    return authors;
  }

  @Deprecated
  public Person getAuthor() throws SQLException {
    if (authors == null)
      initAuthors();
    if (authors != null && authors.length > 0)
      return authors[0];
    else
      return null;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public Person getAuthor(int index) throws SQLException
  {
    if (authors == null)
         initAuthors();
    return authors[index];
  }

  /**
   * The array is loaded on first call; an index outside the loaded array raises
   * ArrayIndexOutOfBoundsException.
   */
  public Person getAuthors(int index) throws SQLException
  {
    if (authors == null)
      initAuthors();
    return authors[index];
   }

  /**
   * Collects the people linked to one article through the "author" role. The array stays in the
   * order of the role records.
   */
  public class GetAuthorsAction implements ReentrantTransactionOperation {

    Person [] authors;
    int articleID;

    public GetAuthorsAction(int articleID) {
      this.articleID = articleID;
    }

    public void execute(Transaction t) throws SQLException
    {
      PersonArticleRole roles[] =
        articleManager.getPersonArticleRoles(t,articleID,"author");
      List authorList = new ArrayList();
      for (int i=0;i<roles.length;i++) {
        // Roles whose person the person manager returns as null are skipped, so the array can be
        // shorter than the role list.
        Person p = personManager.getPerson(t,roles[i].getPersonID());
        if (p != null) {
          authorList.add(p);
        }
      }

      authors = (Person[])authorList.toArray(new Person[authorList.size()]);
    }

  }

  public boolean equals(Article article)
  {
    return(articleID==article.articleID);
  }

  public String getLogDesc()
  {
    return logDesc;
  }

  public void setArticleID(int articleID)
  {
    this.articleID = articleID;
  }

  public int getArticleID()
  {
    return articleID;
  }


  /**
   * Wraps the stored text of one field in an element of the same name, then parses it with the
   * caller's handler. Text inside preform elements is wrapped in CDATA first, so markup inside
   * preform is read as plain characters. For field BODY holding "a<preform>x<y</preform>", the
   * parser receives "<BODY>a<preform><![CDATA[x<y]]></preform></BODY>" after the document type is
   * added.
   */
  public ContentHandler parseField(String pField, ContentHandler pHandler) throws IOException, SAXException {
    XMLConverter converter = XMLConverter.getInstance();
    try {
      StringBuilder buffer = new StringBuilder();
      buffer.append("<");
      buffer.append(pField);
      buffer.append(">");
      buffer.append(getElementMap().get(pField));
      buffer.append("</");
      buffer.append(pField);
      buffer.append(">");
      String xml = buffer.toString();
      xml = StringUtil.replaceString(xml, "<preform>", "<preform><![CDATA[");
      xml = StringUtil.replaceString(xml, "</preform>", "]]></preform>");
      // The document type depends on the publication, so the publication has to be resolvable
      // before any field can be parsed.
      xml = converter.addDocType(xml, getPublication());
      converter.parseSAX(new StringReader(xml), pHandler);
      return pHandler;
    } catch(SAXException saxe) {
      // The field name is put in front of the message so a failure can be traced to its field; the
      // rest of the original exception is not passed on.
      throw new SAXException(pField + ": " + saxe.getMessage());
    }
  }
  /**
   * The value argument is not used. The field is re-read from the element map, and because
   * DefaultHandler ignores every event, only parse errors come out.
   */
  public void validate(Object key, String value) throws IOException, SAXException {
    parseField((String)key, new DefaultHandler());
  }

  /**
   * Checks every field in turn and stops at the first one that fails to parse.
   */
  public void validate() throws IOException, SAXException
  {
    Iterator it = getElementMap().keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      String value = getElementMap().get(key);
      validate(key,value);
    }
  }

  /**
   * Stores the raw XML only. It is parsed when getElementMap next finds the element map empty, so
   * it has no effect while the map already holds fields.
   */
  public synchronized void setXMLContent(String pContent) {
    mContent = pContent;
  }

  /**
   * Fills the element map from the pending XML through ContentParser. Parse errors are only
   * logged, which can leave the map partly filled. The raw text is then dropped in every case, so
   * it is parsed at most once.
   */
  synchronized void parseContent() {
    if(mContent != null) {
    XMLConverter converter = XMLConverter.getInstance();
    try {
      InputSource source = new InputSource(new StringReader(mContent));
      // The public ID marks which article a parser message belongs to.
      source.setPublicId("article " + getArticleID());
      converter.parseSAX(source, new ContentParser());
    } catch (IOException ioException) {
      mLogger.warn(ioException.getMessage(), ioException);
    } catch (SAXException saxException) {
      mLogger.warn(saxException.getMessage(), saxException);
    }
    mContent = null;
    }
  }

  /**
   * Builds a new document from the ARTICLE_XML template, which carries schema version 3, and adds
   * one child element per field with its value stripped of invalid XML characters. Any failure is
   * rethrown as an unchecked RuntimeException.
   */
  public String getXMLContent()
  {

    try {
    // article XML Document
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(ARTICLE_XML)));

    // get root element 'ARTICLE'
    Node rootElement = document.getFirstChild();

    Set<Map.Entry<String, String>> entrySet = getElementMap().entrySet();

    for (Map.Entry<String, String> entry : entrySet) {
      String key = entry.getKey();
      Element childElement = document.createElement(key);
      // add data as cdata node
      CDATASection cdataSection =
              document.createCDATASection(XMLUtil.stripInvalidXmlCharacters(entry.getValue()));
      // Writing the values as CDATA keeps markup stored in a field as literal text in the output.
      childElement.appendChild(cdataSection);
      rootElement.appendChild(childElement);
    }

    return transformDocument(document);
    } catch (Exception anyException) {
      throw new RuntimeException(anyException);
    }
  }

   /**
    * A transformer created without a stylesheet copies its input unchanged, so this just writes
    * the root element to a string.
    */
   private String transformDocument(Document pDocument) throws TransformerException {
    // get xsl transformer
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();

    // transform document to string
    Node documentElement = pDocument.getDocumentElement();
    StringWriter stringWriter = new StringWriter();
    Result result = new StreamResult(stringWriter);
    Source source = new DOMSource(documentElement);
    transformer.transform(source, result);
    return stringWriter.getBuffer().toString();
  }

  /**
   * Returns the value the field held before, or null. A null value removes the field, and a null
   * name changes nothing.
   */
  public synchronized String setElement(String pElement, String pValue)
  {
    if (pElement == null) {
      return null;
    }
    else if (pValue == null) {
      return removeElement(pElement);
    }
    // Keys are upper-cased, so setElement("title", v) and getElementText("TITLE") use the same
    // entry.
    return getElementMap().put(pElement.toUpperCase(), pValue);
  }

  public synchronized String removeElement(String pElement)
  {
    if (pElement == null) {
      return null;
    }
    else {
      return getElementMap().remove(pElement.toUpperCase());
    }
  }

  /**
   * The lookup name is upper-cased in the same way as in setElement.
   */
  public String getElementText(String pElementName)
  {
    if(getElementMap() != null && pElementName != null) {
      return getElementMap().get(pElementName.toUpperCase());
    }
    else {
      return null;
    }
  }

  /**
   * Replaces the map itself rather than copying it, so later changes made by the caller show
   * through here.
   */
  void setElements(HashMap<String, String> pElements)
   {
     mElementMap = pElements;
   }

  public HashMap<String, String> getElements()
  {
     return getElementMap();
  }

  /* Set empty non-optional article fields to their default values
     and wrap single dropdown values in an ecs_selection element */
  public void validateArticleType(int pPublicationID, String pType)
  {
    // For each field defined by the article type, a non-optional field with no value receives the
    // type's default value. A single-value enumeration field is then wrapped, e.g. "red" becomes
    // "<ecs_selection>red</ecs_selection>". A value that already starts with the tag is left
    // alone, so running this twice does not wrap it twice.
    ArticleType articleType = TypeManager.getInstance().getArticleType(pPublicationID, pType);
    Field[] fields = articleType.getFields();
    for(Field typeField : fields) {
      String fieldName = typeField.getName().toUpperCase();
      String value = getElementMap().get(fieldName);
      if((typeField.getDefaultValue() != null) && (value == null) && !typeField.isOptional()) {
        value = typeField.getDefaultValue();
        getElementMap().put(fieldName, value);
      }
      if((typeField.getType().getType() == neo.xredsys.content.type.Type.ENUMERATION) && !typeField.isArray() && (value != null) && !value.startsWith("<ecs_selection>")) {
        StringBuilder field = new StringBuilder("<ecs_selection>");
        field.append(value);
        field.append("</ecs_selection>");
        getElementMap().put(fieldName, field.toString());
      }
    }
  }

  public String getSource()
  {
    return source;
  }

  public void setSource(String v)
  {
    source = v;
  }

  public String getSourceID()
  {
    return sourceID;
  }

  public void setSourceID(String v)
  {
    sourceID = v;
  }

  /**
   * Falls back to the "normal" article type when the article's own type is not defined for its
   * publication. On SQLException the exception is dropped and null is returned.
   */
  ArticleType getType()
  {
    TypeManager manager = TypeManager.getInstance();
    ArticleType articleType = null;
    try {
      articleType = manager.getArticleType(getPublicationID(), getArticleTypeString());
      if (articleType == null) {
        articleType = manager.getArticleType(getPublicationID(), "normal");
      }
    }
    catch (SQLException dbe) {}
    return articleType;
  }


  /**
   * The name of the field that holds the title comes from the article type; it is "TITLE" when the
   * type or its title setting is missing.
   */
  public String getTitleField()
  {

    ArticleType articleType = getType();
    if (articleType != null && articleType.getTitle() != null)
      return articleType.getTitle();
    else
      return "TITLE";
  }


  public void setTitle(String title)
  {
    setElement(getTitleField(), title);
  }

  public String getTitle()
  {
    return getElementText(getTitleField());
  }

  public void setPublishDate(Timestamp publishDate)
  {
    this.publishDate = publishDate;
  }

  public void setActivateDate(Timestamp activateDate)
  {
    this.activateDate = activateDate;
  }

  public Timestamp getActivateDate()
  {
    return activateDate;
  }

  public void setExpireDate(Timestamp expireDate)
  {
    this.expireDate = expireDate;
  }

  public Timestamp getExpireDate()
  {
    return expireDate;
  }

  public void setPrinted(boolean isPrinted)
  {
    this.isPrinted = isPrinted;
  }

  public boolean getPrinted()
  {
    return isPrinted;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  public int getPriority()
  {
    return priority;
  }

  public void setStateChange(Timestamp stateChange)
  {
    this.stateChange = stateChange;
  }

  /**
   * A null state-change time is replaced with the current whole second and stored, so the value
   * does not move on later calls.
   */
  public Timestamp getStateChange()
  {
    if (stateChange == null) {
      setStateChange(toDay());
    }
    return stateChange;
  }

  public void setFirstPublished(Timestamp firstPublished)
  {
    this.firstPublished = firstPublished;
  }

  public Timestamp getFirstPublished()
  {
    return firstPublished;
  }

  public void setLastModified(Timestamp lastModified)
  {
    this.lastModified = lastModified;
  }

  public Timestamp getLastModified()
  {
    return lastModified;
  }

  public void setCreationDate(Timestamp creationDate)
  {
    this.creationDate = creationDate;
  }

  /**
   * Same lazy default as getStateChange: a missing creation date becomes the current whole second.
   */
  public Timestamp getCreationDate()
  {
    if (creationDate == null) {
      setCreationDate(toDay());
    }
    return creationDate;
  }

  /**
   * Any stored type ID that is 0 or negative is reported as -1.
   */
  public int getArticleType()
  {
    if (articleType > 0) {
      return articleType;
    }
    else {
      return -1;
    }
  }
  public String getArticleTypeString()
  {
    return IOAPI.getAPI().getTypeManager().getType(Type.ArticleType,articleType).getName();
  }
  public int getArticleState()
  {
    return articleState;
  }

  public String getArticleStateString() throws SQLException
  {
    return articleManager.getStateString(getArticleState());
  }

  public void setArticleState(int articleState)
  {
    this.articleState = articleState;
  }

  public int getCurrentState()
  {
    return currentState;
  }

  public void setCurrentState(int currentState)
  {
    this.currentState = currentState;
  }

  public Timestamp getPublishDate()
  {
    return publishDate;
  }

  /**
   * A known section is passed through the section manager's getCachedSection. Otherwise the first
   * related section of type normal, default or forum is chosen. When none of these match, null is
   * returned and the field stays null, so the lookup runs again on the next call.
   */
  public Section getSection() throws SQLException {
    SectionManager sectionManager = SectionManager.getSectionManager();
    if(section != null) {
      return sectionManager.getCachedSection(section);
    }
    else {
      ArticleMetaContent metaContent = articleManager.getPersistentFactory().createArticleMetaContent();
      metaContent.setArticleID(getArticleID());
      Section[] secs = metaContent.getSections();
      if (secs != null && secs.length == 0){
        return null;
      }
      int normalType = sectionManager.getSectionType("normal");
      int defaultType = sectionManager.getSectionType("default");
      int forumType = sectionManager.getSectionType("forum");
      for (Section sec : secs) {
        if (sec.getSectionType() == normalType || sec.getSectionType() == defaultType || sec.getSectionType() == forumType) {
          section = sec;
          break;
        }
      }
      return section;
    }
  }

  /**
   * Looks for a home section in order: the relation with the home-section priority, then
   * getSection, then the incoming section of the publication of a lone relation. The result is
   * kept, and later calls go through getCachedSection.
   */
  public Section getHomeSection() throws SQLException {
    SectionManager sectionManager = SectionManager.getSectionManager();
    if(homeSection != null) {
      return sectionManager.getCachedSection(homeSection);
    }
    else {
      ArticleSection[] secs = ArticleManager.getArticleManager().getSectionRelations(getArticleID());
      if (secs != null && secs.length == 0){
        return null;
      }
      for(ArticleSection sec : secs) {
        if(sec.getPriority() == ArticleMetaContent.PRIORITY_HOMESECTION) {
          homeSection = sectionManager.getSection(sec.getSectionID());
          break;
        }
      }
      if (homeSection == null) {
        homeSection = getSection();
      }

      // With a single section relation and no home section found, fall back
      // to the incoming section of that section's publication.
      if (homeSection == null && secs.length == 1) {
        // Also fixes the publication ID to that section's publication, so getPublicationID will
        // not derive it again.
        Section firstSection = sectionManager.getSection(secs[0].getSectionID());
        Publication publication = PublicationManager.getPublicationManager().getPublication(firstSection.getPublicationID());
        setPublicationID(publication.getPublicationID());
        homeSection = publication.getIncomingSection();
        
      }
      return homeSection;
    }
  }

  /**
   * Allows one to set a home section directly. If using this
   * method you are responsible to add this section to
   * the article's section relations!
   * @param pSection Home section
   */
  public void setHomeSection(Section pSection){
    homeSection = pSection;
  }

  /**
   * Unchecked PersistentStoreException is thrown so callers need not handle SQLException; the
   * original error is kept as the cause.
   */
  public void setHomeSection(int pSectionID) {
    SectionManager sectionManager = SectionManager.getSectionManager();
    try {
      setHomeSection(sectionManager.getSection(pSectionID));
    } catch (SQLException e) {
      throw new PersistentStoreException("Could not set home section to " + pSectionID , e);
    }
  }

  public void addLocalHomeSectionId(Integer pSectionId) {
    mLocalHomeSectionIds.add(pSectionId);
  }

  /**
   * Returns a copy, so callers cannot change the stored set.
   */
  public Set<Integer> getLocalHomeSectionIds() {
    return new HashSet <Integer>(mLocalHomeSectionIds);
  }

   /**
    * Set articleID of content variant for a variant code.
    * @param pCodeID ID of a variant code
    * @param pVariantID id of an article.
    */
  void addVariant(int pCodeID, int pVariantID) {
    mVariants.put(pCodeID, pVariantID);
    }

   /**
    * Is there a content variant of this article for a variant code?
    * @param pCodeID Id of the variant code
    * @return True if there is a variant for the given code.
    */
  public boolean hasVariant(int pCodeID)
  {
    return mVariants.containsKey(pCodeID);
  }

   /**
    * Get article object for a variant of this object.
    * @param pCodeID ID of the variant code
    * @return Article object of the variant article, or null if no variant exists for
    * the given variant code.
    * @throws SQLException if an error occurres when fetching the variant article
    */
  public Article getVariant(int pCodeID) throws SQLException
  {
    int variantId = getVariantId(pCodeID);
    // Variant IDs of 0 or below count as missing; the code ID is passed on to the article manager
    // together with the variant ID.
    return variantId > 0 ? articleManager.getArticle(variantId, 0, pCodeID) : null;
  }

   /**
    * Get the aricleID of a variant of this object.
    * @param pCodeID ID of the variant code
    * @return ArticleID of the variant article, -1 if there is no variant.
    * @throws SQLException If an error ocurres when fetching the variant articleID.
    */
  public int getVariantId(int pCodeID)
    throws SQLException
  {
    // Returns -1 when no variant is recorded for the code, even though the method declares
    // SQLException.
    Integer variantId = mVariants.get(pCodeID);
    return variantId == null ? -1 : variantId;
  }

  /**
   * Read-only view of the live map, so it reflects later addVariant calls.
   */
  Map<Integer, Integer> getVariants()
  {
    return Collections.unmodifiableMap(mVariants);
  }

  /**
   * Copies the given map, so later changes to the caller's map do not affect this article.
   */
  void setVariants(Map<Integer, Integer> pVariants)
  {
    mVariants = new HashMap<Integer, Integer>(pVariants);
  }

  /*
    this sets the temp variable publicationID
  */
  public int getPublicationID() throws SQLException
  {
   // Zero counts as unknown. The ID then comes from the home section, which is looked up twice
   // here, and 0 is returned when the article has no home section.
   if(publicationID!=0) {
      return publicationID;
    } else {
      if(getHomeSection()!=null) {
        publicationID = getHomeSection().getPublicationID();
        return publicationID;
      } else {
        return 0;
      }
    }
  }

  public void setPublicationID(int pPublicationID){
    publicationID=pPublicationID;
  }

  /**
   * Returns null when the publication ID lookup throws SQLException.
   */
  public Publication getPublication()
  {
    Publication pub = null;
    try {
      pub = publicationManager.getPublication(getPublicationID());
    }
    catch (SQLException sqle) {
    }
    return pub;
  }

  /**
   * Without a default URI the path is built from the articlePagePrefix and articlePageSuffix
   * system properties around the ID, e.g. prefix "/a" and suffix ".html" give "/a42.html" for
   * article 42.
   */
  public String getRelativeUrl() {
    return mRelativeUrl != null ? mRelativeUrl.getPath() :
      System.getProperty("articlePagePrefix")+articleID+System.getProperty("articlePageSuffix");
  }

  /**
   * Return articles default relative URI.
   * @return the relative URI of the default path
   */
  public URI getRelativeURI()
  {
    // Uses the same fallback as getRelativeUrl, but as a URI. A string that is not valid URI
    // syntax is reported as IllegalArgumentException.
    URI uri = mRelativeUrl;

    if (uri == null) {
      try {
        uri = new URI(System.getProperty("articlePagePrefix")+articleID+System.getProperty("articlePageSuffix"));
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(System.getProperty("articlePagePrefix")+articleID+System.getProperty("articlePageSuffix")+" may not be used as relative URI");
      }
    }

    return uri;
  }

  public void setRelativeURI(URI pRelativeUrl) {
    addRelativeURI(pRelativeUrl, true);
  }

  /**
   * Only the raw path of the URI is stored, so any query or fragment is dropped. The entry is
   * tagged with this article's ID and, when it resolves, its publication ID.
   */
  public void addRelativeURI(URI pRelativeUrl, boolean pDefault)
  {
    ArticleURI uri = PersistentFactory.createArticleURI();
    uri.setArticleID(BigDecimal.valueOf(getArticleID()));
    uri.setURI(pRelativeUrl.getRawPath());
    uri.setDefault(pDefault);

    try {
      // The publication ID is read before the default flags are changed, which can start the
      // home-section lookup.
      uri.setPublicationID(BigDecimal.valueOf(getPublicationID()));
    } catch (SQLException e) {
      // the publication ID is left unset
    }

    // If the new id is set to default -> make sure
    // all other are non-defaults
    if (pDefault) {
      // At most one entry may be the default, so all others are cleared before the new one is
      // added.
      for (ArticleURI articleURI : mRelativeUrls) {
        if(articleURI.isDefault()) {
          articleURI.setDefault(false);
        }
      }
    }
    // Make sure the uri is updatet even if it already exists
    if (!mRelativeUrls.add(uri)) {
      // HashSet.add keeps an existing equal element, so the old entry is removed and the new one
      // added, letting the new default flag take effect.
      mRelativeUrls.remove(uri);
      mRelativeUrls.add(uri);
    }

    // Only a default entry updates the cached path used by getRelativeUrl and getRelativeURI.
    if (uri.isDefault()) {
      // Update the local default cache field
      mRelativeUrl = pRelativeUrl;
    }
  }

  Set<ArticleURI> getRelativeArticleURIs() {
    return Collections.unmodifiableSet(mRelativeUrls);
  }

  /**
   * Joins the home section URL with the raw relative path. An empty string is returned for article
   * IDs 0 and -1, when there is no home section (an error is logged), and when the join yields
   * null.
   */
  public String getUrl() throws SQLException
  {
    Section s = getHomeSection();

    if (articleID == 0 || articleID==-1)
      return "";

    if (s==null)
    {
      articleManager.logError("Article with articleID=" + articleID + " is not published in any sections!");
      return "";
    }

    String base = s.getUrl();
    url = URLKit.concat(base, getRelativeURI().getRawPath() );

    if (url==null)
      return "";

    return url;
  }

  /**
   * Same as getUrl but uses the section's preview base. Only article ID 0 gives an empty result
   * before the home section is checked.
   */
  public String getPreviewUrl() throws SQLException
  {
  Section s = getHomeSection();

  if (articleID == 0)
    return "";

  if (s==null)
  {
    articleManager.logError("Article with articleID=" + articleID + " is not published in any sections!");
    return "";
  }

  String base = s.getPreviewUrl();
  String preview = URLKit.concat(base, getRelativeURI().getRawPath() );

  if (preview==null)
    return "";

  return preview;
}

  public void setArticleType(int type)
  {
    articleType = type;
  }

  public int getContentType()
  {
    return contentType;
  }

  public void setContentType(int contentType)
  {
    this.contentType = contentType;
  }

  public void setContentID(int contentID)
  {
    this.contentID = contentID;
  }

  public int getContentID()
  {
    return contentID;
  }

  public void setLangID(int langID)
  {
    this.langID = langID;
  }

  public int getLangID()
  {
    return langID;
  }

  public String getSchemaVersion() {
    return mSchemaVersion;
  }

  public void setLayoutID(int layoutID)
  {
    this.layoutID = layoutID;
  }

  public int getLayoutID()
  {
    return layoutID;
  }

  public boolean isLogging()
  {
    return logging;
  }

  public void setLogging(boolean logging)
  {
    this.logging = logging;
  }

  /**
   * An empty map triggers a parse of any pending raw XML. Because parseContent then clears the raw
   * text, a map that is still empty afterwards does not cause another parse.
   */
  private HashMap<String, String> getElementMap() {
     if(mElementMap.size() == 0) {
        parseContent();
     }
    return mElementMap;
  }

  /**
   * Queries the ArticleURI table on every call and does not read or update the in-memory URI set.
   */
  public Set<URI> getRelativeURIs() throws SQLException {
    GetRelativeURIsAction action = new GetRelativeURIsAction();
    contentManager.doQuery(action);
    return action.mURIs;
  }

  class GetRelativeURIsAction extends QueryTransactionOperation {

    private Set<URI> mURIs = new HashSet<URI>();

    protected void process(ResultSet pResultSet) throws SQLException {
      while (pResultSet.next()) {
        // Each stored string is turned into a URI with URI.create, which throws
        // IllegalArgumentException on invalid syntax.
        mURIs.add(URI.create(pResultSet.getString(1)));
      }
    }

    protected void populate(PreparedStatement pStatement) throws SQLException {
      pStatement.setBigDecimal(1, BigDecimal.valueOf(getArticleID()));
    }

    protected String createSQL() {
      return "SELECT URI from ArticleURI where articleID=?";
    }
  }


  /**
   * SAX handler that writes each upper-case child element of ARTICLE into the element map, using
   * the text collected since that element started.
   */
  class ContentParser extends DefaultHandler {

    /**
     * Restarted at each non-ARTICLE start tag, so a field's text is whatever arrived after its own
     * start tag.
     */
    private StringBuilder mBuffer = new StringBuilder();

    public void characters(final char[] pChars, final int pStart, final int pLength) throws SAXException {
      mBuffer.append(pChars, pStart, pLength);
    }

    public void endElement(final String pNameSpace, final String pLocalName, final String pQName) throws SAXException {
      if (!"ARTICLE".equals(pQName)) {
        // empty values become null for undefined or version 2 schemas
        String elementText = mBuffer.toString();
        // With schema version 3 an empty element keeps the empty string, e.g. an empty <SUBTITLE/>
        // is stored as "" and not as null.
        if ((StringUtils.isBlank(getSchemaVersion()) || "2".equals(getSchemaVersion())) && StringUtils.isEmpty(elementText)) {
          elementText = null;
        }

        // only store elements whose names are all uppercase
        if (pQName.equals(pQName.toUpperCase())) {
          // Elements whose names are not all upper-case are read but never stored.
          mElementMap.put(pQName, elementText);
        }
      }
    }

    public void startElement(final String pNameSpace, final String pLocalName, final String pQName, final Attributes pAtts) throws SAXException {
      if ("ARTICLE".equals(pQName)) {
        // The version is checked on the root element before any field is stored.
        String version = pAtts.getValue("schema-version");
        // Check version
        if (!StringUtils.isBlank(version) && 
            !"2".equals(version) && 
            !"3".equals(version)) {
          // The SAXException ends the parse, and parseContent only logs it.
          throw new SAXException("Article with id=" + getArticleID() + " has schema version " + version + ". Expected undefined, 2 or 3");
        }
        mSchemaVersion = version;

      }
      else {
        // Only the buffer is reset here; the element name itself is taken from the end tag.
        mBuffer = new StringBuilder();
      }
    }
  }
	
	public String getUUID() {
		return mUUID;
	}

	public void setUUID(final String pUUID) {
		mUUID = pUUID;
	}

  protected final Logger mLogger = Logger.getLogger(getClass());
  /**
   * Raw XML waiting to be parsed; set by setXMLContent and cleared by parseContent.
   */
  private String mContent;
  /**
   * Empty root element whose schema-version attribute matches SCHEMA_VERSION; getXMLContent fills
   * in the fields.
   */
  public static final String ARTICLE_XML = "<ARTICLE" +
                                           " schema-version=\"" + SCHEMA_VERSION + "\"" +
                                           "></ARTICLE>";

}
