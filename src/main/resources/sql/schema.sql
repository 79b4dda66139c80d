-- Database schema for the content engine, MariaDB/MySQL, schema version TWENTY_NINE
-- (ArticleSourceIdentifier and BinaryInfo.externalURI present, no ECELocks table).
-- Table names are case-sensitive here, so they are written exactly as the code writes them.
-- Each statement ends with a semicolon at the end of its last line. Comments stand on lines
-- of their own.
-- Every date column is DATETIME(3): the code stores the sentinels 1841-01-01 and 2999-01-01
-- and compares stored timestamps to the millisecond.

-- Code tables (TypeDaoImpl: codeID, codeText), looked up by name. Each one is the table of
-- one injected type DAO: ArticleManager articleStateDao ArticleState, articleTypeDao
-- Articletype, articleVariantTypeDao ArticleVariantType, relationTypeDao RelationType,
-- referenceTypeDao ReferenceType, personArticleTypeDao PersonArticleType, languageDao
-- Language. LayoutManager layoutTypeDao LayoutType. PoolManager poolTypeDao PoolType,
-- poolRuleDao PoolRule, articlePoolStateDao ArticlePoolState. SectionManager sectionTypeDao
-- SectionType, sectionStateDao SectionState, sectionCategoryDao SectionCategory. EntityManager
-- entityTypeDao EntityType, referenceEntityStateDao ReferenceEntityState. PersonManager
-- userStatusDao UserStatus. AgreementManager agreementTypeDao AgreementType. TypeManager
-- shares articleTypeDao and relationTypeDao with ArticleManager.

CREATE TABLE ArticleState (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE Articletype (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE ArticleVariantType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE RelationType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE ReferenceType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE PersonArticleType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE Language (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE LayoutType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE PoolType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE PoolRule (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE ArticlePoolState (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE SectionType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE SectionState (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE SectionCategory (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE EntityType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE ReferenceEntityState (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE UserStatus (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

CREATE TABLE AgreementType (
  codeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeText VARCHAR(255) NOT NULL
);

-- Publications, layouts and resources.

CREATE TABLE Publisher (
  publisherID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  information TEXT
);

CREATE TABLE Publication (
  referenceID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  advertismentID INT,
  subscriptionID INT,
  publisherID INT,
  publicationName VARCHAR(255),
  ISSN VARCHAR(255),
  ISBN VARCHAR(255),
  noOfVolumes INT,
  yearEstablished DATE,
  information TEXT,
  history TEXT,
  Root VARCHAR(1024),
  URL VARCHAR(1024),
  dynamoRoot VARCHAR(1024)
);

CREATE TABLE Refererer (
  referenceID INT NOT NULL,
  Pub_referenceID INT NOT NULL,
  INDEX Refererer_idx (referenceID, Pub_referenceID),
  INDEX Refererer_pub_idx (Pub_referenceID)
);

CREATE TABLE Subscription (
  subscriptionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  information TEXT
);

CREATE TABLE PublicationResource (
  referenceID INT NOT NULL,
  uri VARCHAR(700) NOT NULL,
  data LONGBLOB,
  INDEX PublicationResource_idx (referenceID, uri)
);

CREATE TABLE ClusterResource (
  uri VARCHAR(700) NOT NULL,
  data LONGBLOB,
  INDEX ClusterResource_idx (uri)
);

CREATE TABLE Layout (
  layoutID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeID INT,
  name VARCHAR(255),
  fileName VARCHAR(1024),
  symbol VARCHAR(1024)
);

CREATE TABLE PublicationLayout (
  layoutID INT NOT NULL,
  referenceID INT NOT NULL,
  INDEX PublicationLayout_idx (referenceID, layoutID),
  INDEX PublicationLayout_layout_idx (layoutID)
);

-- Sections.

CREATE TABLE Section (
  sectionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeID INT,
  Sec_codeID INT,
  referenceID INT,
  currentState INT,
  edition INT,
  sectionName VARCHAR(255),
  sectionKeyword VARCHAR(255),
  directoryName VARCHAR(255),
  uniqueName VARCHAR(255),
  url VARCHAR(700),
  source VARCHAR(255),
  sourceID VARCHAR(255),
  addService VARCHAR(255),
  removeService VARCHAR(255),
  agreementRequired BOOLEAN,
  agreementID INT,
  priority INT,
  aproveMessages INT,
  askToJoin INT,
  maxArticlesInPools INT,
  htmlCache BOOLEAN,
  inheritAccess BOOLEAN,
  isVirtualSource BOOLEAN,
  virtualSource INT,
  dateCreated DATETIME(3),
  publishDate DATETIME(3),
  firstPublished DATETIME(3),
  lastChanged DATETIME(3),
  uuid VARCHAR(36),
  INDEX Section_pub_idx (referenceID),
  INDEX Section_url_idx (url),
  INDEX Section_virtual_idx (virtualSource)
);

CREATE TABLE Sec_Ref (
  sectionID INT NOT NULL,
  Sec_sectionID INT NOT NULL,
  INDEX Sec_Ref_idx (sectionID, Sec_sectionID),
  INDEX Sec_Ref_child_idx (Sec_sectionID)
);

CREATE TABLE SectionLayout (
  sectionID INT NOT NULL,
  layoutID INT NOT NULL,
  INDEX SectionLayout_idx (sectionID, layoutID),
  INDEX SectionLayout_layout_idx (layoutID)
);

CREATE TABLE SectionPath (
  sectionPath VARCHAR(700) NOT NULL,
  sectionID INT NOT NULL,
  virtualSource INT,
  state INT,
  INDEX SectionPath_path_idx (sectionPath),
  INDEX SectionPath_section_idx (sectionID),
  INDEX SectionPath_virtual_idx (virtualSource)
);

CREATE TABLE URIAlias (
  sectionID INT NOT NULL,
  publicationID INT NOT NULL,
  URI VARCHAR(700) NOT NULL,
  lastModified DATETIME(3),
  INDEX URIAlias_idx (publicationID, URI),
  INDEX URIAlias_section_idx (sectionID)
);

-- Articles.

CREATE TABLE ArticleMetaContent (
  articleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  layoutID INT,
  codeID INT,
  Art_codeID INT,
  priority INT,
  isPrinted BOOLEAN,
  stateChange DATETIME(3),
  publishDate DATETIME(3),
  expireDate DATETIME(3),
  activateDate DATETIME(3),
  creationDate DATETIME(3),
  lastModified DATETIME(3),
  firstPublished DATETIME(3),
  uuid VARCHAR(36),
  INDEX ArticleMetaContent_state_idx (Art_codeID),
  INDEX ArticleMetaContent_type_idx (codeID),
  INDEX ArticleMetaContent_layout_idx (layoutID),
  INDEX ArticleMetaContent_activate_idx (activateDate),
  INDEX ArticleMetaContent_expire_idx (expireDate),
  INDEX ArticleMetaContent_modified_idx (lastModified)
);

CREATE TABLE ArticleSourceIdentifier (
  articleID INT NOT NULL PRIMARY KEY,
  source VARCHAR(255),
  sourceID VARCHAR(255),
  publicationID INT,
  INDEX ArticleSourceIdentifier_idx (source, sourceID, publicationID)
);

CREATE TABLE Content (
  contentID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  articleID INT NOT NULL,
  languageID INT,
  content LONGTEXT,
  langID INT,
  codeID INT,
  currentState INT,
  stateChange DATETIME(3),
  textBody LONGTEXT,
  defaultTitle VARCHAR(255),
  defaultSubtitle VARCHAR(255),
  defaultSuperTitle VARCHAR(255),
  defaultIngress VARCHAR(255),
  defaultIngress2 VARCHAR(255),
  defaultIngress3 VARCHAR(255),
  defaultIngress4 VARCHAR(255),
  INDEX Content_article_idx (articleID)
);

CREATE TABLE ArticleAttributes (
  attributeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  contentID INT,
  aKey VARCHAR(255),
  value TEXT,
  INDEX ArticleAttributes_content_idx (contentID)
);

CREATE TABLE ChangedContent (
  changeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  contentID INT,
  contentType INT
);

CREATE TABLE ArticleSection (
  articleID INT NOT NULL,
  sectionID INT NOT NULL,
  priority INT,
  INDEX ArticleSection_idx (articleID, sectionID),
  INDEX ArticleSection_section_idx (sectionID, priority)
);

CREATE TABLE ArticleList (
  sectionID INT NOT NULL,
  articleID INT NOT NULL,
  referenceID INT,
  publishDate DATETIME(3),
  lastModified DATETIME(3),
  activateDate DATETIME(3),
  expireDate DATETIME(3),
  articleType INT,
  isHomeSection BOOLEAN,
  articleState INT,
  INDEX ArtList_id_idx (articleID),
  INDEX ArtList_section_idx (sectionID, publishDate)
);

CREATE TABLE ArticleVariant (
  articleID INT NOT NULL,
  articleVariantID INT NOT NULL,
  codeID INT,
  INDEX ArticleVariant_article_idx (articleID, codeID),
  INDEX ArticleVariant_variant_idx (articleVariantID)
);

CREATE TABLE ArticleURI (
  articleID INT NOT NULL,
  URI VARCHAR(700) NOT NULL,
  publicationID INT,
  isDefault BOOLEAN,
  INDEX ArticleURI_article_idx (articleID),
  INDEX ArticleURI_uri_idx (URI, publicationID)
);

CREATE TABLE ArticleRelation (
  Art_articleID INT NOT NULL,
  articleID INT NOT NULL,
  codeID INT,
  priority INT,
  INDEX ArticleRelation_idx (Art_articleID, articleID, codeID),
  INDEX ArticleRelation_target_idx (articleID)
);

CREATE TABLE UnresolvedRelation (
  contentID INT,
  publicationID INT,
  INDEX UnresolvedRelation_content_idx (contentID),
  INDEX UnresolvedRelation_pub_idx (publicationID)
);

CREATE TABLE ArticleLog (
  articleLogID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  referenceID INT,
  articleID INT,
  logDate DATETIME(3),
  description TEXT,
  codeID INT,
  INDEX ArticleLog_article_idx (articleID),
  INDEX ArticleLog_person_idx (referenceID)
);

CREATE TABLE ArticleStringAttribute (
  articleID INT NOT NULL,
  field VARCHAR(255) NOT NULL,
  value VARCHAR(255),
  INDEX ArticleStringAttribute_idx (articleID, field),
  INDEX ArticleStringAttribute_value_idx (field, value)
);

CREATE TABLE EventInstance (
  instanceID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  articleID INT,
  status INT,
  startTime DATETIME(3),
  endTime DATETIME(3),
  note TEXT,
  externalID VARCHAR(255),
  scheduleID VARCHAR(255),
  INDEX EventInstance_article_idx (articleID)
);

CREATE TABLE ContentTagRelation (
  contentIdentifier VARCHAR(255) NOT NULL,
  tagIdentifier VARCHAR(1024) NOT NULL,
  relevance DOUBLE,
  priority INT,
  INDEX ContentTagRelation_idx (contentIdentifier)
);

-- Entities: persons, users, groups, roles on articles.

-- EntityManager.GetEntityBySourceAction joins these two for every entity type but Person,
-- without a join condition. No column of them is named anywhere.

CREATE TABLE EntityCatalog (
  referenceID INT,
  catalogID INT
);

CREATE TABLE Catalog (
  catalogID INT
);

CREATE TABLE ReferenceEntity (
  referenceID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  publicationID INT,
  codeID INT,
  state_codeID INT,
  genericName VARCHAR(255),
  URL VARCHAR(1024),
  source VARCHAR(255),
  sourceID VARCHAR(255),
  stateChange DATETIME(3),
  creationDate DATETIME(3),
  firstPublished DATETIME(3),
  lastChanged DATETIME(3),
  publishDate DATETIME(3),
  uuid VARCHAR(36),
  INDEX ReferenceEntity_pub_idx (publicationID, codeID),
  INDEX ReferenceEntity_name_idx (genericName)
);

CREATE TABLE Person (
  personID INT NOT NULL PRIMARY KEY,
  username VARCHAR(255),
  attributes LONGTEXT,
  INDEX Person_username_idx (username)
);

CREATE TABLE PersonEmail (
  personID INT NOT NULL,
  email VARCHAR(255) NOT NULL,
  INDEX PersonEmail_person_idx (personID),
  INDEX PersonEmail_email_idx (email)
);

CREATE TABLE UserRealm (
  personID INT NOT NULL,
  realm VARCHAR(255) NOT NULL,
  algorithm VARCHAR(64),
  hash VARCHAR(1024),
  INDEX UserRealm_person_idx (personID)
);

CREATE TABLE UserInfo (
  referenceID INT NOT NULL PRIMARY KEY,
  statusID INT,
  statusChange DATETIME(3),
  failedLogin INT,
  lastFailedLogin DATETIME(3),
  lastPasswordChange DATETIME(3),
  lastLogin DATETIME(3),
  INDEX UserInfo_status_idx (statusID)
);

CREATE TABLE UserAuthToken (
  tokenID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  referenceID INT,
  expireDate DATETIME(3),
  name VARCHAR(255),
  token VARCHAR(255),
  INDEX UserAuthToken_person_idx (referenceID, token)
);

CREATE TABLE GroupMember (
  groupID INT NOT NULL,
  memberID INT NOT NULL,
  INDEX GroupMember_group_idx (groupID, memberID),
  INDEX GroupMember_member_idx (memberID)
);

CREATE TABLE Reference (
  relationID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  articleID INT,
  referenceID INT,
  codeID INT,
  priority INT,
  INDEX Reference_article_idx (articleID),
  INDEX Reference_entity_idx (referenceID)
);

CREATE TABLE ReferenceAttribute (
  attributeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  relationID INT,
  aKey VARCHAR(255),
  aValue TEXT,
  INDEX ReferenceAttribute_relation_idx (relationID)
);

CREATE TABLE PersonArticleRole (
  referenceID INT NOT NULL,
  articleID INT NOT NULL,
  codeID INT,
  message TEXT,
  INDEX PersonArticleRole_idx (referenceID, articleID, codeID),
  INDEX PersonArticleRole_article_idx (articleID)
);

CREATE TABLE AgreementInfo (
  agreementID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  agreementType INT,
  agreementInfo TEXT,
  description TEXT,
  uuid VARCHAR(36)
);

-- Access control.

CREATE TABLE Role (
  roleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  roleName VARCHAR(255) NOT NULL,
  roleType VARCHAR(255) NOT NULL,
  INDEX Role_name_idx (roleName, roleType)
);

CREATE TABLE ProtectionDomain (
  protectionDomainID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  uri VARCHAR(700) NOT NULL,
  type VARCHAR(255),
  publicationID INT,
  INDEX ProtectionDomain_uri_idx (uri),
  INDEX ProtectionDomain_pub_idx (publicationID)
);

CREATE TABLE AccessControlList (
  referenceID INT NOT NULL,
  protectionDomainID INT NOT NULL,
  roleID INT NOT NULL,
  INDEX AccessControlList_idx (referenceID, protectionDomainID),
  INDEX AccessControlList_domain_idx (protectionDomainID)
);

-- Pools.

CREATE TABLE Pool (
  poolID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codeID INT,
  Poo_codeID INT,
  name VARCHAR(255),
  expireDate DATETIME(3),
  activateDate DATETIME(3),
  creationDate DATETIME(3),
  lastModifiedDate DATETIME(3),
  uuid VARCHAR(36),
  elements LONGTEXT,
  INDEX Pool_creation_idx (creationDate),
  INDEX Pool_activate_idx (activateDate)
);

CREATE TABLE SectionPool (
  sectionID INT NOT NULL,
  poolID INT NOT NULL,
  INDEX SectionPool_idx (sectionID, poolID),
  INDEX SectionPool_pool_idx (poolID)
);

CREATE TABLE PoolEntry (
  poolEntryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  poolID INT NOT NULL,
  articleID INT NOT NULL,
  codeID INT,
  priority INT,
  layoutID INT,
  activateDate DATETIME(3),
  expireDate DATETIME(3),
  pinned BOOLEAN NOT NULL DEFAULT FALSE,
  INDEX PoolEntry_pool_idx (poolID, priority),
  INDEX PoolEntry_article_idx (articleID)
);

-- Search index.

CREATE TABLE SearchIndex (
  documentID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  objectID INT NOT NULL,
  objectType VARCHAR(64) NOT NULL,
  protectionDomainID INT,
  isDeleted BOOLEAN,
  isTail BOOLEAN,
  entryUpdated DATETIME(3),
  misc TEXT,
  INDEX SearchIndex_object_idx (objectID, objectType),
  INDEX SearchIndex_type_idx (objectType, entryUpdated),
  INDEX SearchIndex_domain_idx (protectionDomainID)
);

-- Binaries.

CREATE TABLE BinaryInfo (
  binaryIdentifier BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  uri VARCHAR(700) NOT NULL,
  externalURI VARCHAR(700),
  metadata LONGBLOB,
  creationDate DATETIME(3),
  lastModifiedDate DATETIME(3),
  INDEX BinaryInfo_uri_idx (uri),
  INDEX BinaryInfo_external_idx (externalURI)
);

CREATE TABLE ContentBinaryRelation (
  contentIdentifier INT NOT NULL,
  binaryIdentifier BIGINT NOT NULL,
  INDEX ContentBinaryRelation_content_idx (contentIdentifier),
  INDEX ContentBinaryRelation_binary_idx (binaryIdentifier)
);

-- Locks and cluster events.
-- A fragment of a resource is locked once: DatabaseResourceLockManager reads the failed insert
-- of a taken fragment (or of the marker fragment of an exclusive lock) as "already locked". It
-- deletes only ResourceLock rows, so their fragments go with them. LockFragment comes first so
-- that it is dropped before the table it refers to.

CREATE TABLE LockFragment (
  lockID INT NOT NULL,
  identifier VARCHAR(700) NOT NULL,
  fragment VARCHAR(255),
  UNIQUE KEY LockFragment_fragment_idx (identifier, fragment),
  INDEX LockFragment_lock_idx (lockID),
  INDEX LockFragment_identifier_idx (identifier)
);

CREATE TABLE ResourceLock (
  lockID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  identifier VARCHAR(700) NOT NULL,
  personID INT,
  lockedBy VARCHAR(255),
  expires DATETIME(3),
  acquired DATETIME(3),
  message TEXT,
  INDEX ResourceLock_identifier_idx (identifier),
  INDEX ResourceLock_person_idx (personID)
);

ALTER TABLE LockFragment ADD CONSTRAINT LockFragment_lock_fk FOREIGN KEY (lockID) REFERENCES ResourceLock (lockID) ON DELETE CASCADE;

CREATE TABLE RemoteNotification (
  type VARCHAR(64),
  server VARCHAR(255) NOT NULL,
  serial BIGINT NOT NULL,
  timestamp DATETIME(3),
  notification LONGBLOB,
  INDEX RemoteNotification_idx (server, serial),
  INDEX RemoteNotification_time_idx (timestamp)
);

-- Rows the code looks up by name. ArticlePoolState 1 is also looked up by id, as the
-- default state of an article added to a pool. RelationType, AgreementType and the other
-- Articletype rows are created by the code itself (MutableTypeDaoImpl.createType).

INSERT INTO ArticleState (codeID, codeText) VALUES (1, 'draft'), (2, 'submitted'), (3, 'approved'), (4, 'published'), (5, 'deleted'), (6, 'preview');
INSERT INTO Articletype (codeID, codeText) VALUES (1, 'section');
INSERT INTO ArticleVariantType (codeID, codeText) VALUES (1, 'published');
INSERT INTO ReferenceType (codeID, codeText) VALUES (1, 'person'), (2, 'profile');
INSERT INTO PersonArticleType (codeID, codeText) VALUES (1, 'author'), (2, 'creator');
INSERT INTO Language (codeID, codeText) VALUES (1, 'no');
INSERT INTO LayoutType (codeID, codeText) VALUES (1, 'article'), (2, 'section'), (3, 'frontpage_element'), (4, 'frontpage_content');
INSERT INTO PoolType (codeID, codeText) VALUES (1, 'frontpage'), (2, 'frontpageDraft'), (3, 'frontpagePreview'), (4, 'inbox'), (5, 'list');
INSERT INTO PoolRule (codeID, codeText) VALUES (1, 'publishdate');
INSERT INTO ArticlePoolState (codeID, codeText) VALUES (1, 'published'), (2, 'desked');
INSERT INTO SectionType (codeID, codeText) VALUES (1, 'normal'), (2, 'default'), (3, 'frontpage'), (4, 'hidden'), (5, 'topic'), (6, 'temporary'), (7, 'forum'), (8, 'community');
INSERT INTO SectionState (codeID, codeText) VALUES (1, 'published');
INSERT INTO SectionCategory (codeID, codeText) VALUES (1, 'permanent'), (2, 'temporary'), (3, 'hidden');
INSERT INTO EntityType (codeID, codeText) VALUES (1, 'Person'), (2, 'Group');
INSERT INTO ReferenceEntityState (codeID, codeText) VALUES (1, 'published'), (2, 'created');
INSERT INTO UserStatus (codeID, codeText) VALUES (1, 'enabled'), (2, 'banned'), (3, 'suspended');

-- The roles of security/roles.xml, by name and type (ACLManager.getRole looks their ids up here).
INSERT INTO Role (roleID, roleName, roleType) VALUES
  (1, 'all', 'publication'),
  (2, 'publicationadmin', 'publication'),
  (3, 'useradmin', 'section'),
  (4, 'reader', 'section'),
  (5, 'administrator', 'section'),
  (6, 'editor', 'section'),
  (7, 'journalist', 'section'),
  (8, 'articleWithContentTypeReader', 'contenttype'),
  (9, 'articleWithContentTypeWriter', 'contenttype');
