/*
 * Defines String constants and no methods, so callers read them by qualified name or inherit them
 * by implementing the interface. Each field is implicitly public, static and final, and because
 * each is set from a string literal it is a compile-time constant that the Java compiler copies
 * into every class that reads it; after a value changes, those classes must be recompiled or they
 * keep the old string. Several values repeat under two names and several differ only in letter
 * case, so code comparing them with String.equals treats the first as one key and the second as
 * separate keys.
 */
package neo.xredsys.api;

/**
 * Field name constants used for searching and filtering content.
 */
public interface FieldConstants {
    public static final String MAINARTICLE = "mainArticle";
    /**
     * TOPIC, TOPICS, TITLE and COMMENTS hold upper-case values, unlike most of their neighbours;
     * since String.equals is case-sensitive, "TOPIC" never matches a lower-case "topic".
     */
    public static final String TOPIC = "TOPIC";
    public static final String TOPICS = "TOPICS";
    /**
     * TOPICNAME holds "name", the same string as NAME further down, so a key written through
     * either constant equals one written through the other; editing only one of them splits what
     * is now a single key into two.
     */
    public static final String TOPICNAME = "name";
    /**
     * TITLE is "TITLE" while OCCUPATION below is "title"; the two differ only in case and are
     * therefore distinct keys under String.equals.
     */
    public static final String TITLE = "TITLE";
    public static final String REFERENCEATTRIBUTES = "referenceAttributes";
    public static final String CATEGORY = "category";
    public static final String CATEGORIES = "categories";
    public static final String COMMENTS = "COMMENTS";
    public static final String OWNEREVENT = "ownerEvent";
    public static final String REFERENCEENTITY = "referenceEntity";
    public static final String REFERENCEOBJECT = "referenceObject";
    public static final String RELATIONS = "relations";
    public static final String POOLID = "poolId";
    public static final String POOL = "pool";
    public static final String POOLTYPE = "poolType";
    /**
     * POOLRULETYPE and RULETYPE both hold "ruleType", so they name one key at runtime even though
     * they sit in different groups here.
     */
    public static final String POOLRULETYPE = "ruleType";
    public static final String POOLLAYOUTID = "poolLayoutId";
    public static final String SUPPLEMENTALCATEGORY = "supplementalCategory";
    public static final String CITY = "city";
    public static final String PROVINCESTATE = "provinceState";
    public static final String COUNTRYCODE = "countryCode";
    public static final String COUNTRY = "country";
    public static final String CREDIT = "credit";
    public static final String LOCALCAPTION = "localCaption";
    public static final String INGRESS = "ingress";
    public static final String SUBTITLE = "subtitle";
    /**
     * SUPERTITLE and RUNNINGHEAD both hold "supertitle", so a value stored under one is found
     * under the other.
     */
    public static final String SUPERTITLE = "supertitle";
    public static final String ARTICLE = "article";
    public static final String RELATEDARTICLE = "relatedArticle";
    public static final String ROLE = "role";
    public static final String ROLES = "roles";
    public static final String IMAGE = "image";
    public static final String HOMESECTIONID = "homeSectionId";
    public static final String CREATIONDATE = "creationDate";
    public static final String ARTICLEMETACONTENT = "articleMetaContent";
    public static final String BODY = "body";
    public static final String BYLINE = "byline";
    public static final String ID = "id";
    /**
     * SECTIONID is camel case ("sectionId") but PARENTID and SECTIONIDS are all lower case
     * ("parentid", "sectionids"); the exact spelling of each value, not the pattern of its
     * neighbours, decides what it matches.
     */
    public static final String SECTIONID = "sectionId";
    public static final String PARENTID = "parentid";
    public static final String SECTIONIDS = "sectionids";
    public static final String LAYOUTID = "layoutId";
    public static final String HEIGHT = "height";
    public static final String HIDDEN = "hidden";
    public static final String WIDTH = "width";
    public static final String FILESIZE = "fileSize";
    public static final String FIRSTNAME = "firstName";
    public static final String SURNAME = "surName";
    public static final String SECTIONTYPE = "sectionType";
    public static final String SECTIONNAME = "sectionName";
    public static final String SECTIONURL = "sectionUrl";
    public static final String SCORE = "score";
    public static final String DIRECTORYNAME = "directoryName";
    public static final String KEYWORD = "keyword";
    public static final String HTMLCACHE = "htmlCache";
    public static final String SUBSCRIPTIONREQUIRED = "subscriptionRequired";
    public static final String PRIORITY = "priority";				// (article) priority
    public static final String OLDPRIORITY = "oldPriority";		// previous (article) priority
    public static final String OLDSECTIONID = "oldSectionId";	// previous (target) sectionId
    /**
     * The matching key without the "old" prefix, "publicationId", is PUBLICATIONID further down.
     */
    public static final String OLDPUBLICATIONID = "oldPublicationId";
    public static final String ASKTOJOIN = "asktojoin";
    public static final String NAME = "name";
    public static final String NEWCATALOGID = "newCatalogId";
    public static final String AUTHOR = "author";
    public static final String ALTTEXT = "alttext";
    public static final String COPYRIGHT = "copyright";
    public static final String LOCATION = "location";
    public static final String PHOTOGRAPHER = "photographer";
    public static final String PERSONIDS = "personIds";
    /**
     * THUMBNAIL is "thumbnail" and THUMBNAILVERSION is the all-lower-case "thumbnailversion", with
     * no camel-case break.
     */
    public static final String THUMBNAIL = "thumbnail";
    public static final String THUMBNAILVERSION = "thumbnailversion";
    public static final String PIXEL = "pixel";
    public static final String GENERICNAME = "genericName";
    public static final String GLOBALPUBLICATIONROLES = "globalPublicationRoles";
    /**
     * DEFAULT ("default") and DEFAULTVERSION are separate keys, and the mixed case of the second
     * is part of its value.
     */
    public static final String DEFAULT = "default";
    public static final String DEFAULTVERSION = "EDeFaultVersion";	// a name that will not collide with regular version names
    public static final String VERSIONS = "versions";
    public static final String VERSIONTYPE = "versionType";
    public static final String VERSIONNAME = "versionName";
    public static final String EXTENSION = "extension";
    public static final String BROWSERVIEWABLE = "browserViewable";
    public static final String MIMETYPE = "mimeType";
    public static final String UPLOADEDFILENAME = "uploadedFileName";
    public static final String IGNORE = "ignore";
    public static final String DATA  = "data";
    public static final String DESCENDING = "descending";
    public static final String DESCRIPTION = "description";
    public static final String URL = "url";
    public static final String USER = "user";
    public static final String USERNAME = "userName";
    public static final String USERACCOUNTCONTROL = "useraccountcontrol";
    public static final String MIDDLENAME = "middleName";
    public static final String NICKNAME = "nickName";
    public static final String OBJECTCLASS = "objectclass";
    public static final String OBJECTSID = "objectsid";
    /**
     * OCCUPATION's value does not spell its name: it is "title", so a search for the stored key
     * must use that word.
     */
    public static final String OCCUPATION = "title";
    public static final String ADDRESS = "address";
    public static final String POSTNUMBER = "postNumber";
    public static final String POSTPLACE = "postPlace";
    public static final String PHONEWORKDIRECT = "phoneWorkDirect";
    public static final String PHONEPRIVATE = "phonePrivate";
    public static final String PHONEMOBILE = "phoneMobile";
    public static final String BIRTHDATE = "birthDate";
    public static final String COUNTRYID = "countryId";
    public static final String MAILID = "mailId";
    public static final String REFERREDID = "referredID";
    public static final String LOCK = "lock";
    
    /**
     * The VIRTUAL* values are all lower case, for example "virtualsourcepubid", unlike camel-case
     * keys such as "sourceName".
     */
    public static final String VIRTUALCLIP = "virtualclip";
    public static final String VIRTUALCLIPS = "virtualclips";
    public static final String VIRTUALSOURCEID = "virtualsourceid";
    public static final String VIRTUALSOURCEPUBID = "virtualsourcepubid";

    /**
     * VALID ("valid") and ISVALID ("isvalid") are different strings and so different keys.
     */
    public static final String VALID = "valid";
    public static final String TYPE = "type";
    public static final String PARENT = "parent";
    public static final String PASSWORD = "password";
    public static final String MATCH = "match";
    public static final String ORDERBY = "orderby";
    public static final String PUBLICATION = "publication";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String SECTIONS = "sections";
    public static final String TYPES = "types";
    public static final String STATES = "states";
    
    /**
     * Among the IS* keys, "isactive", "isdefault", "isvalid" and "issmallerthanwidth" are all
     * lower case while "isExternal", "isPublished" and "isPublicationChanged" are camel case; each
     * must be used with its exact spelling.
     */
    public static final String ISACTIVE = "isactive";
    public static final String ISEXTERNAL = "isExternal";
    public static final String ISPUBLISHED = "isPublished";
    public static final String ISDEFAULT = "isdefault";
    public static final String ISVALID = "isvalid";
    public static final String ISSMALLERTHANWIDTH = "issmallerthanwidth";
    public static final String ISPUBLICATIONCHANGED = "isPublicationChanged";
    
    public static final String KEYWORDS = "keywords";
    public static final String ENTITIES = "entities";
    
    public static final String EMAILADDRESS = "emailAddress";
    public static final String SLUGNAME = "slugname";
    /**
     * RUNNINGHEAD's value does not spell its name either: it is "supertitle", shared with
     * SUPERTITLE.
     */
    public static final String RUNNINGHEAD = "supertitle";
    
    /**
     * RULETYPE repeats POOLRULETYPE's value "ruleType"; if either changes alone, keys written
     * through one no longer match the other.
     */
    public static final String RULETYPE = "ruleType";
    public static final String FRONTPAGETITLE = "frontpageTitle";
    public static final String SECTIONTITLE = "sectionTitle";
    public static final String SECTIONSUBTITLE = "sectionSubtitle";
    public static final String PUBLISHDATE = "publishDate";
    public static final String STATECHANGE = "stateChange";
    public static final String ACTIVATEDATE = "activateDate";
    public static final String AGREEMENTID  = "agreementId";
    public static final String AGREEMENTREQUIRED = "agreementRequired";
    public static final String ACTIVEPOOL  = "activePool";
    public static final String EXPIREDATE = "expireDate";
	public static final String EXTERNAL_USERNAME = "externalUserName";
	public static final String RELATIVEURL = "relativeUrl";
	public static final String REMOVED = "removed";
	
	/**
	 * Writing "public final static" instead of "public static final" changes nothing, and in an
	 * interface all three modifiers are implied, so each field here is a constant whichever form
	 * it uses.
	 */
	public final static String REVERSE = "reverse";
	public final static String RELATION = "relation";
	
    public final static String PREVIEWURL = "previewUrl";
    public final static String FRONTPAGEPREVIEW = "frontpagePreview";
    public final static String PREVIEW = "preview";
    public final static String ARTICLELINKTEXT = "articleLinkText";
    
    public static final String SOURCE = "source";
    public static final String SOURCENAME = "sourceName";
    /**
     * SOURCEID is all lower case ("sourceid") while SOURCENAME is "sourceName".
     */
    public static final String SOURCEID = "sourceid";

    public static final String ARTICLETYPE = "articleType";
    public static final String CATALOGIDS = "catalogIds";
    public static final String CATALOGID = "catalogId";
    public static final String CONTENTID = "contentId";
    public static final String CONTENTTYPE = "contentType";
    
    public static final String ARTICLESTATE = "articleState";	
    public static final String PUBLICATIONID = "publicationId";
    /**
     * PUBLICATION_ADMIN ("publicationadmin") and OWNERPUBLICATION ("ownerpublication") are lower
     * case, whereas OWNERPUBLICATIONID is "ownerPublicationId"; an underscore in a constant's name
     * does not appear in its value.
     */
    public static final String PUBLICATION_ADMIN = "publicationadmin";
    
    public static final String LANGID = "langId";
    public static final String LOGDESC = "logDesc";
    public static final String ARTICLERELATIONS = "articleRelations";
    public static final String FRONTPAGESUBTITLE = "frontpageSubtitle";
    public static final String FRONTPAGEINGRESS = "frontpageIngress";
    public static final String SECTIONINGRESS = "sectionIngress";
    public static final String SECTIONLAYOUTID = "sectionLayoutId";
    public static final String REFENCEENTITIES = "refenceEntities";
    public static final String FAX = "fax";
    
    public static final String FIELDS = "fields";
    public static final String OWNERPUBLICATIONID = "ownerPublicationId";
    public static final String STATE = "state";
    
    /**
     * STARTOFFSET and STOPOFFSET hold the same strings as START_OFFSET and STOP_OFFSET below, so
     * each pair names one key and either constant of a pair can be used.
     */
    public static final String STARTOFFSET = "startOffset";
    public static final String STOPOFFSET = "stopOffset";
    
    public static final String PUBLISHED = "published";
    public static final String PROFILE = "profile";
    public static final String IMAGES = "images";
    public static final String ARTICLEID = "articleId";
    public static final String ARTICLEIDS = "articleIds";
    public static final String IMAGEID = "imageId";
    public static final String SECTION = "section";
    public static final String WEBDESK = "webdesk";
    public static final String WORKDESK = "workdesk";   
    public static final String LASTCHECKED = "lastChecked";
    /**
     * LASTMODIFIED is "lastmodified", all lower case, while LASTCHECKED and LASTOK are camel case.
     */
    public static final String LASTMODIFIED = "lastmodified";
    public static final String LASTOK = "lastOk";
    public static final String LINKTEXT = "linkText";
    public static final String PERSON = "person";
    public static final String PERSONS = "persons";
    public static final String MEDIA = "media";
    public static final String MULTIMEDIAID = "multimediaId";
    public static final String TOPICURL = "topicurl";
    /**
     * PRIMARY_ARTICLE is the one value here that contains an underscore ("primary_article"), and
     * it is a different key from MAINARTICLE's "mainArticle".
     */
    public static final String PRIMARY_ARTICLE = "primary_article";
    public static final String START_OFFSET = "startOffset"; 
    public static final String STOP_OFFSET = "stopOffset";
    public static final String LOCKEDFIELDS = "lockedFields";
    
    /**
     * ALIGNMENT holds "align", a shorter word than its name.
     */
    public static final String ALIGNMENT = "align";
    public static final String CAPTION = "caption";
    public static final String BORDER = "border";
    public static final String PLACEMENT = "placement";
    public static final String ELEMENT = "element";
    
    public static final String LINK = "link";
    /**
     * EDITEXTERNALPERSON is the one dotted value in the interface, "person.external.edit", and its
     * words run in the opposite order from its name.
     */
    public static final String EDITEXTERNALPERSON = "person.external.edit";
    
    public static final String ARTICLEARTICLERELATIONS = "articlearticlerelations";
    public static final String ARTICLESECTIONRELATIONS = "articlesectionrelations";
    public static final String ARTICLEENTITYRELATIONS = "articleentityrelations";
    
    public static final String PATH = "path";
    public static final String ARTICLELOGENTRIES = "articlelogentries";
    
    public static final String ATTRIBUTES = "attributes";
    public static final String RELATEDOBJECTS  = "relatedobjects";
    public static final String ISTOPIC  = "istopic";
    
    public static final String TARGET  = "target";
    public static final String NEWNAME  = "newname";     
    
    /**
     * MULTIMEDIAVERSIONID is all lower case, unlike MULTIMEDIAID's "multimediaId".
     */
    public static final String MULTIMEDIAVERSIONID = "multimediaversionid";
    
    /**
     * UNKNOWN starts with a capital ("Unknown"), so it does not equal a lower-case "unknown".
     */
    public static final String UNKNOWN = "Unknown";
    public static final String INHERITACCESS = "inheritaccess";
    public static final String ISHIDDENSECTION = "ishiddensection";
    public static final String ISVIRTUALSECTION = "isvirtualsection";    
    public static final String INCLUDELIVE = "includeLive";
    public static final String INCLUDEDEAD = "includeDead";
    public static final String REFERENCESTATE = "referenceState";
    public static final String CREATOR = "creator";
    public static final String CREATORS = "creators";
    public static final String PERSON_ARTICLE_ROLE = "personArticleRole";
    public static final String STRIP_SINGLE_PARAGRAPH = "stripSingleParagraph";
    public static final String IS_ALLOWED_AS_HOMESECTION = "isAllowedAsHomeSection";
    public static final String PROFILE_RELATIONS = "profileRelations";
    public static final String UNIQUENAME = "uniqueName" ;
    
    public static final String SCHEDULE = "schedule";
    public static final String ARTICLEINFORMATIONULR = "articleInformationUrl";
    public static final String ARTICLEINFORMATIONTEXT = "articleInformationText";
    public static final String SECTIONINFORMATIONURL = "sectionInformationUrl";
    public static final String SECTIONINFORMATIONTEXT = "sectionInformationText";
    public static final String ELEMENTS_ON_UNPUBLISHED_ARTICLES = "elementsOnUnpublishedArticles";    
    
    public static final String OWNERPUBLICATION = "ownerpublication";
    public static final String IMAGECATALOGS = "imageCatalogs";
	public static final String MEDIACATALOGS = "mediaCatalogs";
	public static final String LINKCATALOGS = "linkCatalogs";
	
	public static final String FRIENDLYPUBLICATIONS = "friendlyPublications";
}
