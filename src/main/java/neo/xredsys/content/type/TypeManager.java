package neo.xredsys.content.type;

import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.nursery.Inject;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import neo.dbaccess.DatabaseSchema;
import neo.nursery.AbstractNurseryService;
import neo.util.bus.Bus;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.xredsys.URIProtectionDomain;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.Publication;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.dao.MutableTypeDao;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The <code>TypeManager</code> is responsible for managing content types and
 * relation types in Drasatia Content Engine.
 *
 */
public class TypeManager extends AbstractNurseryService {
	/**
	 * Shared singleton returned by getInstance; setInstance can replace it.
	 */
	static TypeManager mInstance = new TypeManager();
	private static final String DRASATIA_CONTENT_TYPE_RESOURCE = "/drasatia/content-type";
	public static final String DEFAULT_ARTICLETYPE = "normal";
	/**
	 * Cache of article types indexed by the publication id.
	 */
	private final Map<Integer, Map<String, ArticleType>> mArticleTypes =
			Collections.synchronizedMap(new HashMap<>());
	/**
	 * Cache of resource modules indexed by the publication id.
	 */
	private final Map<Integer, CanContainModulesSupport>
			mPublicationModules = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Maps a lower-cased type name to the ids of the publications whose parsed content types
	 * define it, searched by isTypeDefined.
	 */
	private Map<String, Collection> referredMap = new HashMap<>();

	/*
	 * The field types.
	 */
	public static final String BASIC = "basic";
	public static final String BOOLEAN = "boolean";
	public static final String DATE = "date";
	public static final String HIDDEN = "hidden";
	public static final String ENUMERATION = "enumeration";
	public static final String NUMBER = "number";
	public static final String SCHEDULE = "schedule";
	public static final String COMPLEX = "complex";
	public static final String URI_FIELD = "uri";
	public static final String LINK = "link";
	public static final String COLLECTION = "collection";
	private static final String CATEGORY = "category";
	/**
	 * The class logger.
	 */
	private final static Logger LOGGER =
			Logger.getLogger(TypeManager.class);

	/**
	 * A static copy of the "real" unresolved summary type. This instance
	 * can be modified freely internally, but we return dynamic proxies
	 * that are immutable.
	 */
	private final ArticleType mUnresolvedSummaryType = (ArticleType)
			Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[]{ArticleType.class},
			new ImmutableArticleTypeHandler(
			"com.drasatia.content.type.unresolved", -1));

	/**
	 * Runtime flag used to check if we're under unit test
	 */
	private static boolean production = true;

	@Inject
	private MutableTypeDao mArticleTypeDao;

	@Inject
	private MutableTypeDao mRelationTypeDao;

	@Inject
	private Bus mBus;

	@Inject
	private ACLManager mACLManager;

	@Inject
	private ServerConfig mServerConfig;

	private Terminal terminal;

	/**
	 * Hide the constructor, thanks to singleton pattern...
	 */
	TypeManager() {
	}

	@Override
	protected void startService() throws Exception {
		validateNotNull(mBus, "bus");
		validateNotNull(mArticleTypeDao, "articleTypeDao");
		validateNotNull(mRelationTypeDao, "relationTypeDao");
		validateNotNull(mACLManager, "aclManager");
		validateNotNull(mServerConfig, "serverConfig");

		// Needed so that resource-modified payloads reach this manager and clear its cache.
		mBus.registerTerminal(terminal = new Terminal());
	}

	@Override
	protected void stopService() throws Exception {
		if (terminal != null) {
			mBus.unregisterTerminal(terminal);
			terminal = null;
		}
	}

	/**
	 * Returns the singleton TypeManager instance.
	 *
	 * @return <code>TypeManager</code>
	 */
	public static synchronized TypeManager getInstance() {
		return mInstance;
	}

	/**
	 * Sets the created TypeManager instance.
	 * To be used by unit tests
	 *
	 * @param instance the instance to set
	 */
	public static void setInstance(final TypeManager instance) {
		mInstance = instance;
	}

	/**
	 * Returns all content types for the publication
	 * identified by <code>pPublicationID</code>.
	 *
	 * @return an array of <code>ArticleType</code>
	 */
	public ArticleType[] getArticleTypes(final int pPublicationID) {

		Map<String, ArticleType> pubType = getTypes(pPublicationID);

		if (pubType == null) {
			// A publication without parsed types yields an empty array, never null.
			return new ArticleType[0];
		}
		return pubType.values().toArray(new ArticleTypeImpl[pubType.size()]);
	}

	/**
	 * Returns the named article type of a given publication.
	 *
	 * @param pPublicationID The publication id.
	 * @param pType          the name of the content type.
	 * @return The ArticleType identified byt the name
	 */
	public ArticleType getArticleType(final int pPublicationID,
									  final String pType) {

		// Checked before the publication lookup, so the unresolved type is found under any
		// publication id, even one with no content-type resource.
		if (mUnresolvedSummaryType.getName().equals(pType)) {
			return mUnresolvedSummaryType;
		}
		Map<String, ArticleType> pubType = getTypes(pPublicationID);
		if (pubType == null) {
			return null;
		}
		return pubType.get(pType);
	}

	public List getArticleTypes(final int pubId,
								final String parameterName,
								final String parameterValue) {
		ArticleType[] types = getArticleTypes(pubId);
		ArrayList<ArticleType> tmp = new ArrayList<>();
		// A type is added once even if several of its values match. Types without the parameter
		// are skipped.
		for (ArticleType type : types) {
			String[] params = type.getParameters(parameterName);
			if (params == null || params.length <= 0) {
				continue;
			}
			for (String param : params) {
				if (parameterValue.equals(param)) {
					tmp.add(type);
					break;
				}
			}
		}
		return tmp;
	}

	public List getArticleTypes(final int pubId,
								final String parameterName) {
		ArticleType[] types = getArticleTypes(pubId);
		ArrayList<ArticleType> tmp = new ArrayList<>();
		for (ArticleType type : types) {
			String[] params = type.getParameters(parameterName);
			if (params != null && params.length > 0) {
				tmp.add(type);
			}
		}
		return tmp;
	}

	/**
	 * Gets the types.
	 *
	 * @param pPublicationID the publication id
	 * @return the types
	 */
	private Map<String, ArticleType> getTypes(final int pPublicationID) {
		// Lazy load: the first request for a publication parses its content-type resource. Later
		// requests read the cache until the publication is invalidated.
		Map<String, ArticleType> pubType = mArticleTypes.get(pPublicationID);
		if (pubType == null) {
			final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
			final Publication publication =
					ol.getPublicationById(pPublicationID);
			InputStream contentTypeStream =
					publication.getResourceAsStream(
					DRASATIA_CONTENT_TYPE_RESOURCE);
			// With no resource nothing is cached, so every call reads the resource again and
			// returns null.
			if (contentTypeStream != null) {
				try {
					ContentTypeParser parser =
							new ContentTypeParser(contentTypeStream,
							pPublicationID);
					parser.parseContentTypes();

					final Map<String, ArticleType> articleTypes =
							parser.getContentTypes();
					for (Map.Entry<String, ArticleType> articleTypeEntry
							: articleTypes.entrySet()) {
						// The row must exist before setIdOnArticleType, because the id is read
						// back from the database by name.
						insertArticleTypeIntoDatabase(
								articleTypeEntry.getKey().toLowerCase());
						referredMap.computeIfAbsent(articleTypeEntry.getKey().toLowerCase(),
								pName -> new HashSet<Integer>()).add(pPublicationID);

						// fix id
						setIdOnArticleType((ArticleTypeImpl)
								articleTypeEntry.getValue());
					}

					for (String relationTypeName :
							parser.getRelationTypes().keySet()) {
						insertRelationTypeIntoDatabase(relationTypeName);
					}
					// The cache is filled only after every type and relation type has been
					// written.
					mArticleTypes.put(pPublicationID, articleTypes);

					mPublicationModules.put(pPublicationID,
							parser.getPublicationModules());
				} catch (final Exception ex) {
					LOGGER.error(String.
							format("Unable to parse the content-types for "
							+ "publication '%d'.",
							pPublicationID), ex);
					// Runtime exceptions are rethrown. Checked ones are only logged, and the
					// re-read below then yields null.
					if (ex instanceof RuntimeException) {
						throw (RuntimeException) ex;
					}
				}
			} else {
				LOGGER.error(String.format("No content type defined for "
						+ "publication '%d'.", pPublicationID));

			} pubType = mArticleTypes.get(pPublicationID);
		}
		return pubType;
	}

	/**
	 *
	 * Utility method that take a ArticleType and sets id from database.
	 *
	 * Will not do anything if an article type with that type does not
	 * exist in the database
	 *
	 * @param pArticleType The object
	 *
	 *
	 */
	private void setIdOnArticleType(final ArticleTypeImpl pArticleType) {
		if (production) {
			// for testing purposes

			if (pArticleType != null) {
				neo.xredsys.api.Type typeFromDB =
						getArticleTypeFromDB(pArticleType.getName());
				if (typeFromDB != null) {
					// Types with no row in the database keep the id the parser gave them.
					pArticleType.setId(typeFromDB.getId());
				}
			}
		}
	}

	/**
	 * Looks up an article type by name in the database.
	 *
	 * @param pTypeName to resolve
	 * @return ArticleType defined in database
	 */
	private neo.xredsys.api.Type getArticleTypeFromDB(final String pTypeName) {
		neo.xredsys.api.Type type = null;
		try {
			type = IOAPI.getAPI().getTypeManager().getType(
					neo.xredsys.api.Type.ArticleType, pTypeName);
		} catch (final PersistentStoreException ex) {

			// A lookup failure is logged, and null is returned as if the type were absent.
			LOGGER.warn(String.format(
					"Unable to find content-type named %s in database.",
					pTypeName), ex);

		}
		return type;
	}

	/**
	 * Returns the type of the field based on the name of the field
	 *
	 * @param pName The name of the field.
	 * @return The respective <code>FieldType</code>
	 */
	public static Type getFieldType(final String pName) {
		Type type = null;
		// basic, hidden, boolean, date, number and enumeration match in any case. The names after
		// them must match exactly. An unknown name returns null.
		if (pName.equalsIgnoreCase(BASIC)) {
			type = new TypeImpl(Type.BASIC);
		} else if (pName.equalsIgnoreCase(HIDDEN)) {
			type = new TypeImpl(Type.HIDDEN);
		} else if (pName.equalsIgnoreCase(BOOLEAN)) {
			type = new TypeImpl(Type.BOOLEAN);
		} else if (pName.equalsIgnoreCase(DATE)) {
			type = new TypeImpl(Type.DATE);
		} else if (pName.equalsIgnoreCase(NUMBER)) {
			type = new TypeImpl(Type.NUMBER);
		} else if (pName.equalsIgnoreCase(ENUMERATION)) {
			type = new EnumerationImpl();
		} else if (pName.equals(SCHEDULE)) {
			type = new TypeImpl(Type.SCHEDULE);
		} else if (pName.equals(COMPLEX)) {
			type = new ComplexImpl();
		} else if (pName.equals(URI_FIELD)) {
			type = new TypeImpl(Type.URI);
		} else if (pName.equals(LINK)) {
			type = new LinkImpl();
		} else if (pName.equals(COLLECTION)) {
			type = new CollectionTypeImpl();
		}

		return type;
	}

	/**
	 * Returns the type name of the field based on the type of the field
	 *
	 * @param pType The type of the field
	 * @return The respective <code>FieldType</code> name
	 */
	public static String getFieldTypeName(final int pType) {
		String name;
		// Code 7 gives category, which getFieldType does not accept.
		switch (pType) {
			case Type.BASIC:
				name = BASIC;
				break;
			case Type.HIDDEN:
				name = HIDDEN;
				break;
			case Type.BOOLEAN:
				name = BOOLEAN;
				break;
			case Type.DATE:
				name = DATE;
				break;
			case Type.NUMBER:
				name = NUMBER;
				break;
			case Type.ENUMERATION:
				name = ENUMERATION;
				break;
			case Type.SCHEDULE:
				name = SCHEDULE;
				break;
			case Type.COMPLEX:
				name = COMPLEX;
				break;
			case Type.URI:
				name = URI_FIELD;
				break;
			case Type.LINK:
				name = LINK;
				break;
			case Type.COLLECTION:
				name = COLLECTION;
				break;
			case Type.CATEGORY:
				name = CATEGORY;
				break;
			default:
				throw new IllegalArgumentException("Unknown type");
		}
		return name;
	}

	/**
	 * Returns the type name of the field based on the type of the field
	 *
	 * @param pType The type of the field
	 * @return The respective <code>FieldType</code> name
	 */
	public static String getFieldTypeName(final Type pType) {
		return getFieldTypeName(pType.getType());
	}

	public CanContainModulesSupport
			getPublicationModules(final int pPublicationID) {
		// The modules are cached together with the types, so a miss triggers a full parse of the
		// publication.
		if (mPublicationModules.get(pPublicationID) == null) {
			getTypes(pPublicationID);
		}

		return mPublicationModules.get(pPublicationID);
	}

	/**
	 * Instructs the TypeManager to discard any cached content-types and reload
	 * them.
	 */
	public void invalidate(final int pPublicationID) {
		// The cache is not cleared directly. The payload is sent on the bus, and
		// Terminal.acceptPayload clears the entry when it arrives.
		Properties p = new Properties();
		p.setProperty("resource", DRASATIA_CONTENT_TYPE_RESOURCE);

		ComponentBus.getInstance().distributePayload(new Payload(
				"com.drasatia.publication.resource-modified", pPublicationID, p));
	}

	private void invalidateInternal(final int publicationId) {
		// The article types, the module entry and the publication's defined type names are
		// dropped, so the next request reparses.
		mArticleTypes.remove(publicationId);
		mPublicationModules.remove(publicationId);
		for (Collection publications : referredMap.values()) {
			publications.remove(publicationId);
		}
	}

	private boolean existsInDB(final String typeName) {

		try {
			IOAPI api = IOAPI.getAPI();
			neo.xredsys.api.Type[] types =
					api.getTypeManager().getTypes(neo.xredsys.api.Type.ArticleType);
			for (neo.xredsys.api.Type type : types) {
				// Names are compared ignoring case, to match the lower-cased names passed in by
				// getTypes.
				if ((typeName).equalsIgnoreCase(type.getName())) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("ArticleType " + typeName + " exists");
					}
					return true;
				}
			}

		} catch (Exception ex) {
			LOGGER.info("Error when checking content types in db. " + ex);
			LOGGER.debug("Details:", ex);
		}
		LOGGER.info("ArticleType " + typeName + " does not exists");

		return false;

	}

	/**
	 * Utility method for creating a new article type in the database.
	 *
	 * @param typeName to create.
	 */
	private void insertArticleTypeIntoDatabase(final String typeName) {
		if (production) {
			if (!existsInDB(typeName)) {
				try {
					mArticleTypeDao.createType(typeName);
				} catch (final Exception ex) {
					LOGGER.error("Error when insering into db ", ex);
				}

				// The type cache is reset even when createType failed, so the next lookup reads
				// the database again.
				IOAPI.getAPI().getTypeManager().resetType(
						neo.xredsys.api.Type.ArticleType);
			}

		}

	}

	private void insertRelationTypeIntoDatabase(final String pTypeName) {
		// hasType is asked with the name as given, but the lookup below uses the upper-cased name,
		// while createType gets the original one.
		if (production && !mRelationTypeDao.hasType(pTypeName)) {
			String typeName = pTypeName.toUpperCase();
			neo.xredsys.api.Type type = IOAPI.getAPI().getTypeManager().
					getType(neo.xredsys.api.Type.RelationType,
					typeName);

			if (type == null) {
				LOGGER.info("Tries creating relationtype '" + typeName
						+ "' in database");
				try {
					mRelationTypeDao.createType(pTypeName);
					LOGGER.info("Relationtype '" + typeName
							+ "' successfully created in database");
				} catch (Exception ex) {
					LOGGER.error("Error when creating relationtype "
							+ typeName
							+ "' in database ", ex);
				}
				IOAPI.getAPI().getTypeManager().
						resetType(neo.xredsys.api.Type.RelationType);

			}
		}
	}

	/**
	 * Checks if a content-type is defined in another publication.
	 *
	 * @param  typeId       the id of the type
	 * @param  otherPub     the id of the other publication
	 * @return              true if type is defined in other publication
	 */
	public boolean isTypeDefined(final int typeId, final int otherPub) {
		// An unknown type id gives false without parsing anything.
		neo.xredsys.api.Type type = IOAPI.getAPI().getTypeManager().
				getType(neo.xredsys.api.Type.ArticleType, typeId);

		return ((type != null)
				&& isTypeDefined(type.getName(), otherPub));

	}

	/**
	 * Same as isTypedefined but takes the typename instead.
	 *
	 * @param  typeName     Defined name of type to check for
	 * @param  otherPub     the id of the other publication
	 * @return              true if type is defined in other publication
	 */
	public boolean isTypeDefined(final String typeName, final int otherPub) {
		// make sure article types for this pub are parsed.
		getArticleTypes(otherPub);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("checks if type "
					+ typeName + " is defined in publication " + otherPub);
			LOGGER.debug("ReferredMap:" + referredMap);
		}

		Collection refColl = referredMap.get(typeName.toLowerCase());
		return ((refColl != null) && refColl.contains(otherPub));

	}

	/**
	 * Terminal to listen to change events.
	 */
	class Terminal implements neo.util.bus.Terminal {

		private String id;

		public void acceptPayload(final Payload pPayload) {
			if ("com.drasatia.publication.resource-modified".equals(pPayload.getType())) {
				// Publication id 0 counts as no publication, and nothing is invalidated.
				if (pPayload.getPublicationId() != 0) {
					if (DRASATIA_CONTENT_TYPE_RESOURCE.equals(
							pPayload.getAttribute("resource"))) {
						invalidateInternal(pPayload.getPublicationId());
					}
				} else {
					LOGGER.warn("Received payload " + pPayload + " with no "
							+ "publication ID.");
				}
			}
		}

		public String getName() {
			return "TypeManager";
		}

		public void setTerminalId(final String tid) {
			id = tid;
		}

		public String getTerminalId() {
			return id;
		}

	}

	/**
	 * Ensure a proxied article type that cannot be changed.
	 */
	private static class ImmutableArticleTypeHandler
			implements InvocationHandler {

		private ArticleType mArticleType;

		public ImmutableArticleTypeHandler(final String pName,
										   final int pPublicationId) {
			mArticleType = new ArticleTypeImpl(pName, pPublicationId);
		}

		public Object invoke(final Object pProxy, final Method pMethod,
							 final Object[] pArgs) throws Throwable {
			// Any method whose name starts with set or add is refused. Every other call goes to
			// the wrapped instance.
			if (pMethod.getName().startsWith("set")
					|| pMethod.getName().startsWith("add")) {
				throw new
						IllegalOperationException("method: "
						+ pMethod.getName() + " is not supported on this "
						+ "instance of: "
						+ mArticleType.getClass().getName());
			} else {
				return pMethod.invoke(mArticleType, pArgs);
			}
		}

	}

	/**
	 * Returns the protection domain: content-type:<publication> which is
	 * protecting any articles in the specified publication. If no such
	 * domain exists, it will be created on the fly.
	 *
	 * @param publication the publication owning the protection domain
	 * @return the newly created ProtectionDomain
	 */
	public ProtectionDomain  getProtectionDomainFor(
			final Publication publication) {
		Validate.notNull(publication, "Publication may not be null");

		// Unlike the int overload, this one does not check that the id is positive.
		return uncheckedGetProtectionDomainFor(null, publication.getId());
	}

	/**
	 * Returns the protection domain: content-type:<publication> which is
	 * protecting any articles in the specified publication. If no such domain
	 * exists, it will be created on the fly.
	 *
	 * @param publicationId the id of the publication owning the protection
	 *                      domain
	 * @return the newly created ProtectionDomain
	 */
	public ProtectionDomain getProtectionDomainFor(final int publicationId) {
		// The id must be 1 or more. 0 and negative ids fail with IllegalArgumentException.
		Validate.isTrue(publicationId > 0,
				"PublicationId must be larger than 0");

		return uncheckedGetProtectionDomainFor(null, publicationId);
	}

	/**
	 * Returns the protection domain: content-type:<publication>:<article type>
	 * that is protecting any articles of the specified type. If no such domain
	 * exists, it will be created on the fly.
	 *
	 * @param articleType the ArticleType that this protection domain is
	 *                    protecting
	 * @return the newly created ProtectionDomain
	 */
	ProtectionDomain getProtectionDomainFor(final ArticleType articleType) {
		Validate.notNull(articleType, "ArticleType may not be null");

		return uncheckedGetProtectionDomainFor(articleType,
				articleType.getPublicationId());
	}

	/**
	 * Looks up the URI protection domain for the publication, or for the
	 * article type if one is given, creating it if it does not exist. On
	 * older database schemas an IOHashKeyProtectionDomain for the
	 * publication is returned instead.
	 *
	 * @param articleType   the article type, or null for the publication
	 * @param publicationId the id of the publication owning the content type
	 * @return the ProtectionDomain
	 */
	private ProtectionDomain uncheckedGetProtectionDomainFor(
			final ArticleType articleType, final int publicationId) {
		ProtectionDomain ret;

		// Schemas after TWENTY_SIX use URI domains. Older ones get the publication's hash-key
		// domain, and the article type is ignored.
		if (mServerConfig.getDatabaseSchema().after(
				DatabaseSchema.TWENTY_SIX)) {
			// For publication 5 this gives "content-type:5", or "content-type:5:news" for a type
			// named news.
			final URI scheme = URI.create(articleType == null
					? String.format("content-type:%s", publicationId)
					: String.format("content-type:%s:%s", publicationId,
					articleType.getName()));
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(
							"Looking up protection domain '" + scheme + "'");
				}

				ret = mACLManager.getProtectionDomain(scheme);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Protection domain '" + scheme
							+ "' exists. Will return it");
				}
			} catch (NoSuchObjectException nsoe) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Protection domain '" + scheme
							+ "' did not exist. Will create it");
				}

				ret = new URIProtectionDomain(scheme,
						"contenttype",
						publicationId);

				// The domain returned by the ACL manager is used, not the local instance.
				ret = mACLManager.createProtectionDomain(ret);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Successfully created protection domain for "
							+ "scheme '" + scheme + "'");
				}
			}
		} else {
			ret = new IOHashKeyProtectionDomain(new IOHashKey(
					IOAtom.ObjectType.publication, publicationId),
					publicationId);
		}
		return ret;
	}

}
