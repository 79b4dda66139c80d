/*
 * Holds an editable copy of an article and collects changes locally until update, create or delete
 * passes the whole transaction to the API's object updater. Relation changes are not written at
 * once but queued in three sets for adding, removing and modifying. Role keepers, section
 * membership, local home sections, tags and content summaries are kept in local caches, so this
 * object's getters already show pending edits. Field values go through the article type's field
 * definitions and a transformer before they are stored as element text on the IO article. release
 * clears the queued changes and passes the transaction to the lock manager.
 */
package neo.xredsys.api;

import com.drasatia.classification.AbstractTagRelation;
import com.drasatia.classification.MutableTagRelation;
import com.drasatia.classification.Tag;
import com.drasatia.classification.TagRelation;
import com.drasatia.common.util.xml.MetaInfEntityResolver;
import com.drasatia.common.util.xml.ParserUtilities;
import com.drasatia.domain.ContentSummary;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import neo.xredsys.api.transformer.ElementContentSummaryListTransformer;
import neo.xredsys.api.transformer.PublicationObject;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.type.Field;

import nu.xom.Element;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Priority;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Inherited getters such as getElementText read the same IO article that the setters here write
 * to. Relation mutators always return true and only touch the local queues and caches.
 */
public class ArticleTransactionImpl extends ArticleImpl implements ArticleTransaction {

	/**
	 * Returned by getObject, and the source of the initial role keepers read by
	 * populateInternalMaps.
	 */
	private Article  mArticle = null;
	private static final String CONTENT_SUMMARIES_ROOT_ELEMENT_NAME = "group";
	/**
	 * release resets this to true, so a value set with setUpdateLastModified lasts only until the
	 * transaction is released.
	 */
	private boolean  mUpdateLastModified = true;

	/**
	 * Pending local home section changes, read by callers through the copying getters further down
	 * and emptied by clearInternalReferenceChanges.
	 */
	final Set<Section> mAddedLocalHomeSections = new HashSet<Section>();
	final Set<Section> mRemovedLocalHomeSections = new HashSet<Section>();

	/** currently unupdated relations */
	Set<IORelation> mRelationsToAdd = new HashSet<IORelation>();
	/**
	 * Removal queue. addToSection and removeFromSection each purge the matching relation from the
	 * opposite queue, so toggling a section leaves only the last request queued.
	 */
	Set<IORelation> mRelationsToRemove = new HashSet<IORelation>();
	/**
	 * Filled by updateReference and by the modified part of replaceArticleRelations.
	 */
	Set<IORelation> mRelationsToModify = new HashSet<IORelation>();

	/** caches of relations this transaction uses to know what relations are currently active */
	private Map<Type,Set<Person>> mRoleKeepers = new MyMap<Type,Person>();
	/**
	 * Insertion order is kept, so getRoleKeepers lists the relations loaded from the article first
	 * and then the ones added in this transaction.
	 */
	private Set<IORelation> mRoleKeeperRelations = new LinkedHashSet<IORelation>();
	/**
	 * Because it is a MyMap, get never returns null and adds an empty set for a new role type,
	 * which lets addRoleKeeper add to the result directly.
	 */
	private Map<Type, Set<IORelation>> mRoleKeeperRelationMap = new MyMap<Type, IORelation>();
	// for sectioning
	private Map<Integer, Boolean> mInSection = new HashMap<Integer, Boolean>();

	/**
	 * Stays null until getMutableTags first runs, then holds this transaction's private list of
	 * tag relations.
	 */
	List<TagRelation> mTags;

	/**
	 * The order matters: setObject fills the role keeper caches from the passed article first, and
	 * only then is the IO article replaced for stored articles.
	 */
	protected ArticleTransactionImpl(Article article) {
		super(article);
		setObject(article);

		// An article that has not been stored yet keeps the IO article set up by the superclass
		// constructor.
		if (article.getId() != IOAtom.ID_INVALID) {
			setIOArticle(ArticleManager.getArticleManager().copyArticle(getIOArticle()));
		}

		mArticle = article;

		// make sure the article is loaded; failures are ignored here
		try {
			// A load failure does not stop construction; most setters call checkLoaded again
			// before they touch the IO article.
			checkLoaded();
		} catch (Exception e) {			
		}
		
		
		if (article.getId() != IOAtom.ID_INVALID) {
			// triggers load of content summaries
			getContentSummaries();
		}
	}

	/**
	 * setObject is not called here, so every role keeper cache starts empty.
	 */
	protected ArticleTransactionImpl() {
		mArticle = new ArticleImpl();
	}

	public IOObject getObject() {
		return mArticle;
	}

	/**
	 * Objects that are not an Article are silently ignored and leave mArticle unchanged.
	 */
	public void setObject(IOObject a) {
		if (a instanceof Article) {
			mArticle = (Article) a;
			populateInternalMaps();
			
		}
	}
	
	/** Map that creates an empty set for keys not present yet. */
	class MyMap<K,V> extends HashMap<K, Set<V>> {
	    /**
	     * On a missing key this creates and stores an empty LinkedHashSet, so a plain lookup also
	     * adds an entry that later shows up in entrySet. Adding to the returned set changes the
	     * map.
	     */
	    public Set<V> get(Object key) {
	        Set<V> set = super.get(key);
		if (set == null) {
                    set = new LinkedHashSet<V>();
		    super.put((K)key, set);
		}
		return set;
	    }	    
	}
	/**
	 * mArticle is not an implicit transaction (at least at this point), so we 
	 * take copies of (initial) state for cache maps for objects related to
	 * the article. 
	 *
	 */
	
	private void populateInternalMaps() {
	    // Only the author and creator role types are preloaded into mRoleKeepers. For any other
	    // type, getPersonRoleKeepers sees only persons added in this transaction, because MyMap
	    // supplies an empty set for it.
	    if (isValid()) {
                populateMapOfRoleKeepers(IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType, "author"), mArticle);
                populateMapOfRoleKeepers(IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType, "creator"), mArticle);
                for (IORelation relation : mArticle.getRoleKeepers()) {
                    mRoleKeeperRelations.add(relation);
                    // Existing relations are grouped by their "role" attribute.
                    Type roleType = (Type) relation.getAttribute("role");
                    mRoleKeeperRelationMap.get(roleType).add(relation);
                }
	    }

	}
	
	/**
	 * Builds a new set from the article's persons for the type and replaces any earlier entry, so
	 * calling it twice does not duplicate anything.
	 */
	private void populateMapOfRoleKeepers(Type pType, Article pArticle) {
	    Set<Person> set = new LinkedHashSet<Person>();

	    Collections.addAll(set, pArticle.getPersonRoleKeepers(pType));

	    mRoleKeepers.put(pType, set);
	}
	
	/**
	 * Only the queued relation and local home section changes are dropped; the role keeper,
	 * section and tag caches keep their current contents.
	 */
	void clearInternalReferenceChanges() {
		mRelationsToAdd.clear();
		mRelationsToModify.clear();
		mRelationsToRemove.clear();

		mAddedLocalHomeSections.clear();
		mRemovedLocalHomeSections.clear();
	}

    /**
     * validateArticleType runs before the updater is called, and the updater's result is returned.
     */
    public boolean update() throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        validateArticleType();
        return IOAPI.getAPI().getObjectUpdater().updateArticle(this);
    }

    public boolean create() throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        validateArticleType();
        return IOAPI.getAPI().getObjectUpdater().createArticle(this);
    }
	
    /**
     * Unlike update and create, this skips the article type validation.
     */
    public boolean delete() throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        return IOAPI.getAPI().getObjectUpdater().deleteArticle(this);
    }
	
    /**
     * The flag and the queued changes are reset before the lock is released, so a reused
     * transaction does not carry either one into later work.
     */
    public boolean release() throws IllegalArgumentException,
            IllegalOperationException {
        setUpdateLastModified(true);
        clearInternalReferenceChanges();
        return IOAPI.getAPI().getLockManager().release(this);
    }
	
    /**
     * Unlike update(), this runs no type validation and discards the updater's boolean result.
     */
    public void update(Transition pTransition) throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        IOAPI.getAPI().getObjectUpdater().updateArticle(this, pTransition);
    }

	/**
	 * Only the cached hash key is cleared; queued relations, tags and role keeper caches stay as
	 * they are.
	 */
	public void refresh() throws PersistentStoreException, NoSuchObjectException {
		hashKey = null;
	}

	/**
	 * Read from the local cache, so authors added in this transaction are included and removed
	 * ones are left out.
	 */
	public Person[] getAuthors() {
		Set<Person> authors = mRoleKeepers.get(IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType, "author"));
		return authors.toArray(new Person[authors.size()]);
	}
	
    /**
     * The cache is only preloaded for author and creator; for any other type this returns just the
     * persons added in this transaction.
     */
    public Person[] getPersonRoleKeepers(Type paType)
            throws PersistentStoreException, NoSuchObjectException {
        Set<Person> roleKeepers = mRoleKeepers.get(paType);
        return roleKeepers.toArray(new Person[roleKeepers.size()]);
    }

	/**
	 * Returns the first author in cache order, meaning loaded authors in the order the article
	 * returned them and then added ones, or null if there are none.
	 */
	public Person getAuthor() {
		Set<Person> authors = mRoleKeepers.get(IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType, "author"));
		return authors.size() == 0? null : authors.iterator().next();
	}

    /**
     * Example: cached summaries [A (href x), B (href y)] plus a new C with href y gives [A, C]. B
     * is dropped and C is appended, so a replaced summary moves to the end. Then the relation
     * changes are queued and the cache entry is replaced.
     */
    public void addContentSummary(String pRelationType, ContentSummary pContentSummary) {
        Validate.notNull(pRelationType, "Relation Type may not be null");
        Validate.notNull(pContentSummary, "Content Summaries may not be null");
        String relationType = pRelationType;
        List<ContentSummary> summaries = getContentSummaries(relationType);
        if (summaries == null) {
            summaries = new ArrayList<ContentSummary>();
        } else {
            // work on a copy, state is only changed in this transaction
            summaries = new ArrayList<ContentSummary>(summaries);
        }
        if (!summaries.isEmpty()) {
            // Loops over a snapshot because the working list is changed inside the loop; break
            // means only the first summary with a matching href is removed.
            for (ContentSummary summary : new ArrayList<ContentSummary>(summaries)) {
                if (summary.getContentLink().getHref().equals(pContentSummary.getContentLink().getHref())) {
                    // When adding the exact same summary id for a given relation, we remove the existing and attach the new
                    summaries.remove(summary);
                    break;
                }
            }
        }
        summaries.add(pContentSummary);
        // Relation changes are queued for the whole new list before the cached list is replaced.
        diffAndFixIORelations(relationType, summaries);
        mContentSummaries.put(relationType, summaries);
    }

	/**
	 * The caller's list object is stored as it is, so changing it later changes the cached
	 * summaries. An empty list removes the relation type, and serializeContentSummaries then
	 * leaves it out.
	 */
	public void setContentSummaries(String pRelationType, List<ContentSummary> pContentSummaries) {
        Validate.notNull(pRelationType, "Relation Type may not be null");
        Validate.notNull(pContentSummaries, "Content Summaries may not be null");
        String relationType = pRelationType;
        diffAndFixIORelations(relationType, pContentSummaries);
        if (!pContentSummaries.isEmpty()) {
            mContentSummaries.put(relationType, pContentSummaries);
        } else {
            mContentSummaries.remove(relationType);
        }
	}

    /**
     * Rather than computing a diff, this queues every current relation of the type for removal and
     * every relation converted from the new list for adding. A summary kept across the call
     * therefore appears in both queues. The add queue is then rebuilt without duplicate
     * related-article relations.
     */
    private void diffAndFixIORelations(String pRelationType, List<ContentSummary> pSummaries) {
        String relationType = pRelationType;
        IORelationContentSummaryConverter summaryConverter = getContentSummaryConverter();
        List<IORelation> newRelations = summaryConverter.convertContentSummaryListToIORelations(getHashKey(), relationType, pSummaries);

        List<IORelation> old = summaryConverter.getRelations(this, relationType);
        mRelationsToRemove.addAll(old);
        mRelationsToAdd.addAll(newRelations);
        // NOTE: related-article relations with the same right object and type
        // would be duplicated here, so these duplicates are dropped.
        mRelationsToAdd = cleanDuplicateRelations(mRelationsToAdd);
    }

	/**
	 * Related-article relations whose right object and Type-valued "type" attribute equal those of
	 * one already kept are dropped. Other relations, including ones whose type attribute is not a
	 * Type, always pass. Input is a HashSet, so which of two duplicates survives follows its
	 * iteration order. Example: two relations to the same article with the same type give one in
	 * the result.
	 */
	static Set<IORelation> cleanDuplicateRelations(Set<IORelation> pRelations) {
		Set<IORelation> result = new HashSet<IORelation>();
		for (IORelation candidateRelation : pRelations) {
			boolean remove = false;
			if (IORelation.ArticleHasRelatedArticle.equals(candidateRelation.getCategory())) {
				Object typeAttribute = candidateRelation.getAttribute("type"); 
				if (typeAttribute instanceof Type) {
					Type candidateType = (Type) typeAttribute;
					for (IORelation cleanRelation : result) {
						if (cleanRelation.getRight().equals(candidateRelation.getRight()) &&
								IORelation.ArticleHasRelatedArticle.equals(cleanRelation.getCategory()) && 
								candidateType.equals(cleanRelation.getAttribute("type"))) {
							remove = true;
						}
					}
				}
			}
			if (!remove) {
				result.add(candidateRelation);
			}
		}
		return result;
	}

	/**
	 * "PART-OF" is written under the element name com.drasatia.internal.inlineSummary. Relation
	 * types whose transformer output has no children are left out, and if none remain the
	 * summaries element is set to null instead of an empty group.
	 */
	void serializeContentSummaries() {
		// One transformer is shared by every relation type's element in the loop.
		ElementContentSummaryListTransformer transformer = getContentSummaryListTransformer();
		Element root = new Element(CONTENT_SUMMARIES_ROOT_ELEMENT_NAME);
		for (Map.Entry<String, List<ContentSummary>> summaries : mContentSummaries.entrySet()) {
			List<ContentSummary> summaryList = summaries.getValue();
			String name = summaries.getKey();
			if ("PART-OF".equals(name)) {
				name = "com.drasatia.internal.inlineSummary";
			}
			appendSummaries(root, name, summaryList, transformer);
		}
		if (root.getChildCount() > 0) {
			// The whole group is written as XML text through setElementText, which also clears the
			// field caches for that element name.
			setElementText("com.drasatia.summaries", root.toXML());
		} else {
			setElementText("com.drasatia.summaries", null);			
		}
	}

	/**
	 * Wraps the list in a PublicationObject for the owner publication, so the transformer gets the
	 * list as its data and writes the children into the new element. An element with no children
	 * is not appended.
	 */
	private void appendSummaries(Element pRoot, String pName, List<ContentSummary> pSummaryList, ElementContentSummaryListTransformer pTransformer) {
		Element summariesElement = new Element(pName);
		PublicationObject pub = new PublicationObject(getOwnerPublicationId(), null);
		pub.setData(pSummaryList);
		pTransformer.toElement(summariesElement, pub);
		if (summariesElement.getChildCount() > 0) {
			pRoot.appendChild(summariesElement);			
		}
	}

	/**
	 * Read from the local cache, so this reflects role keepers added or removed in this
	 * transaction.
	 */
	public IORelation[] getRoleKeepers() throws PersistentStoreException, NoSuchObjectException {
		return mRoleKeeperRelations.toArray(new IORelation[mRoleKeeperRelations.size()]);
	}

	/**
	 * Looking up a role type that has not been seen before adds an empty entry to the map through
	 * MyMap.
	 */
	public IORelation[] getRoleKeepers(Type roleType) throws PersistentStoreException, NoSuchObjectException {
		Set<IORelation> relations = mRoleKeeperRelationMap.get(roleType);
		return relations == null? new IORelation[0] : relations.toArray(new IORelation[relations.size()]);
	}

	/**
	 * Delegates with a null message, so no "message" attribute is set on the relation.
	 */
	public boolean addRoleKeeper(Person person, Type roleType) throws PersistentStoreException, NoSuchObjectException {
		return addRoleKeeper(person, roleType, null);
	}

    /**
     * Updates the add queue and all three role keeper caches together. Nothing is checked against
     * an existing relation for the same person and role.
     */
    public boolean addRoleKeeper(Person person, Type roleType, String message)
            throws PersistentStoreException, NoSuchObjectException {
        IORelation relation = new IORelation(IORelation.ArticleHasRoleKeeper, getHashKey(), person.getHashKey());
        relation.addAttribute("type", roleType);
        if (message != null) {
            relation.addAttribute("message", message);
        }
        mRelationsToAdd.add(relation);
        mRoleKeeperRelationMap.get(roleType).add(relation);
        mRoleKeeperRelations.add(relation);
        mRoleKeepers.get(roleType).add(person);
        return true;
    }

    /**
     * The probe relation is matched by excludeRelation on category, left and right only, so its
     * "type" attribute does not limit which cached relations are removed.
     */
    public boolean removeRoleKeeper(Person person, Type roleType)
            throws PersistentStoreException, NoSuchObjectException {
        IORelation relation = new IORelation(IORelation.ArticleHasRoleKeeper,
                                             getHashKey(), person.getHashKey());
        relation.addAttribute("type", roleType);
        mRelationsToRemove.add(relation);
        excludeRelation(mRoleKeeperRelationMap.get(roleType), relation);
        excludeRelation(mRoleKeeperRelations, relation);
        mRoleKeepers.get(roleType).remove(person);
        return true;
    }

	/**
	 * Removes the person from every role: every cached relation to them is dropped and they are
	 * taken out of each role's person set.
	 */
	public boolean removeRoleKeeper(Person person) throws PersistentStoreException, NoSuchObjectException {
		IORelation relation = new IORelation(IORelation.ArticleHasRoleKeeper, getHashKey(), person.getHashKey());
		mRelationsToRemove.add(relation);
		excludeRelation(mRoleKeeperRelations, relation);
		for (Map.Entry<Type, Set<IORelation>> entry : mRoleKeeperRelationMap.entrySet()) {
			// shall not be any but let's be paranoid...
			excludeRelation(entry.getValue(), relation);
		}
		removeRoleKeeperFromInternalMap(person);
		return true;
	}
	
	/**
	 * Queues the given relations as they are, then loads each relation's right object as a Person
	 * to clear it from every role's person set.
	 */
	public boolean removeRoleKeepers(IORelation[] pRoleKeepers) throws PersistentStoreException, NoSuchObjectException {
		mRelationsToRemove.addAll(Arrays.asList(pRoleKeepers));
		for (IORelation relation : pRoleKeepers) {
			removeRoleKeeperFromInternalMap(IOAPI.getAPI().getObjectLoader().getPerson(relation.getRight().getObjectId()));
		}
		return true;
	}

	/**
	 * Loops over every role type because the person may be cached under more than one.
	 */
	private void removeRoleKeeperFromInternalMap(Person pPerson) {
		for (Map.Entry<Type, Set<Person>> entry : mRoleKeepers.entrySet()) {
			// shall not be any but let's be paranoid...
			entry.getValue().remove(pPerson);
		}
	}

	/**
	 * checkLoaded comes first so the IO article's id can be checked. As the message says, an
	 * article id of -1 means the article is still being created; any other id throws.
	 */
	public void setCreationDate(Timestamp pCreationDate)
            throws PersistentStoreException, NoSuchObjectException,
            IllegalStateException {
        checkLoaded();
        if (getIOArticle().getArticleID() != -1) {
            throw new IllegalStateException(
                    "Setting the creation date is allowed only when creating an article");
        }
        getIOArticle().setCreationDate(pCreationDate);
    }

	/**
	 * Same rule as setCreationDate: allowed only while the IO article's id is -1.
	 */
	public void setLastModified(Timestamp pLastModified)
            throws PersistentStoreException, NoSuchObjectException,
            IllegalStateException {
        checkLoaded();
        if (getIOArticle().getArticleID() != -1) {
            throw new IllegalStateException(
                    "Setting the last modified date is allowed only when creating an article");
        }
        getIOArticle().setLastModified(pLastModified);
    }
	
	/**
	 * Same creation-only rule as the other date setters.
	 */
	public void setFirstPublished(Timestamp pd) throws PersistentStoreException,
            NoSuchObjectException {
        checkLoaded();
        if (getIOArticle().getArticleID() != -1) {
            throw new IllegalStateException(
                    "Setting the first published date is allowed only when creating an article");
        }
        getIOArticle().setFirstPublished(pd);
    }

	/**
	 * Unlike setField, this skips the XHTML check and writes no options.
	 */
	public void setFieldValue(String pName, Object pValue) {
		setTransformedValue(getFieldDefinition(pName), pName, pValue);
	}

	/**
	 * For XHTML fields, a String value must parse as XML before anything is written. Then the
	 * value and its options are stored.
	 */
	public void setField(String pName, FieldValue pValue) {
		Validate.notEmpty(pName, "Field name may not be empty");
		Validate.notNull(pValue, "Field value may not be empty");
		Field field = getFieldDefinition(pName);
		if ("application/xhtml+xml".equals(field.getMimetype())) {
			Object fieldValue = pValue.getValue();
			if (fieldValue instanceof String) {
				verify(pName , (String)fieldValue);
			}
		}
		setTransformedValue(field, pName, pValue.getValue());
		setOptions(pName, pValue.getOptions());
	}

	/**
	 * Wrapping the value in a content element lets fragments with several top-level nodes parse as
	 * one document. For example, two sibling p elements pass, but an unclosed p fails. Any parse
	 * error becomes an IllegalArgumentException that names the field.
	 */
	protected void verify(String pName, String pValue) {
		try {
			String content = "<content>" + pValue + "</content>";
			ParserUtilities.parse(new MetaInfEntityResolver(), new InputSource(new StringReader(content)));
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("Field with name %s contains invalid xml contents", pName), e);
		}
	}

	/**
	 * Options are written only when the field defines option fields and the map is not empty. Each
	 * goes to an element named option.<field>.<option>, for example option.body.align for the
	 * option align of field body.
	 */
	private void setOptions(String pFieldName, Map<String, Object> pOptions) {
		Field field = getFieldDefinition(pFieldName);
		if (!field.getOptionFields().isEmpty() && !pOptions.isEmpty()) {
			for (Map.Entry<String, Object> entry : pOptions.entrySet()) {
				String optionFieldName = entry.getKey();
				setTransformedValue(field.getOptionField(optionFieldName), String.format("%s%s.%s", "option.", pFieldName, optionFieldName), entry.getValue());
			}
		}
	}

	/**
	 * Throws IllegalArgumentException with the field and article type names when the article type
	 * has no such field.
	 */
	private Field getFieldDefinition(String pName) {
		String name = pName;
		Field field = getArticleType().getField(name);
		if (field == null) {
			throw new IllegalArgumentException(String.format("No field with name %s found in article type %s", pName, getArticleType().getName()));
		}
		return field;
	}

	/**
	 * The value type step runs before the allowed-type check, so a String given to an array field
	 * is checked as a List. A null value skips the check and is passed to the transformer.
	 */
	private void setTransformedValue(Field pField, String pElementName, Object pValue) {
		pValue = fixValueType(pValue, pField);
		if (pValue != null && !pField.isTypeAllowed(pValue.getClass())) {
			throw new IllegalArgumentException(String.format(
					"Object of type %s is not allowed for type field %s of type %s",
					pValue.getClass(),
					pField.getName(),
					neo.xredsys.content.type.TypeManager.getFieldTypeName(pField.getType().getType())
			));
		}
		Transformer trans = getTransformerFactory().getTransformer(pField);
		setElementText(pElementName, (String) trans.transform(pValue));
	}

	/**
	 * Example: an array field given "a" gets a one-element list containing "a"; every other value
	 * is returned unchanged.
	 */
	private Object fixValueType(Object pValue, Field pField) {
		if (pField.isArray() && pValue instanceof String) {
			return (Arrays.asList(pValue));
		}
		return pValue;
	}

	/**
	 * Case-insensitive and lazy. For image id 12, it removes both a self-closing image tag with
	 * refid="12" and an image element closed by its end tag. The closing quote after the id stops
	 * refid="120" from matching. Null element text is left as it is.
	 */
	public void removeInlineImagesFromElement(String element, int imageId) {
		Pattern inlinePattern = Pattern.compile("(?i)(<image.*?refid=\"" + imageId + "\".*?(\\/>|<\\/image>))");
		String value = this.getElementText(element);
		if (value != null) {
			value = inlinePattern.matcher(value).replaceAll("");
			this.setElementText(element, value);
		}		
	}

	/**
	 * Both validate overloads delegate to the IO article.
	 */
	public void validate() throws IOException, SAXException {
		getIOArticle().validate();
	}

	public void validate(Object key, String value) throws IOException, SAXException {
		getIOArticle().validate(key, value);
	}

	/**
	 * Checks the current type name against the owner publication; setType only changes the field
	 * that this reads.
	 */
	public void validateArticleType() {
		getIOArticle().validateArticleType(getOwnerPublicationId(), getType().getName());

	}

	/**
	 * Keeps the wrapped object's id in line with this transaction's id, for example after create
	 * assigns one.
	 */
	@Override
	public void setId(int pId) {
		super.setId(pId);
		if (getObject() != null) {
			((IOObjectImpl) getObject()).setId(pId);
		}
	}

	/**
	 * Like most setters below, this calls checkLoaded before writing so the IO article is loaded.
	 */
	public void setPriority(int priority) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setPriority(priority);
	}

	public void setPrinted(boolean printed) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setPrinted(printed);
	}

	public void setActivateDate(Timestamp ad) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setActivateDate(ad);
	}

	public void setSource(String source) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setSource(source);
	}

	public void setSourceId(String sourceId) throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		getIOArticle().setSourceID(sourceId);		
	}

	/**
	 * On a preview article the change is ignored. When info logging is on, it is logged together
	 * with an exception so the caller's stack trace is recorded.
	 */
	public void setState(Type state) throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();

		if (isPreview()) {
			if (LOGGER.isInfoEnabled()) {
				final String message = String.format("Ignoring setState(%s) on a preview article", state);
				LOGGER.info(message, new IllegalOperationException(message));
			}
		} else {
			this.state = state;
		}
	}

	/**
	 * Goes through setElementText, so cached field values for the title element are cleared.
	 */
	public void setTitle(String title) throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		setElementText(getTitleFieldName(), title);
	}

	/**
	 * Only opaque URIs such as mailto:a are rejected; hierarchical ones pass whether or not they
	 * have a scheme. The check runs before checkLoaded.
	 */
	public void setRelativeURI(URI url) {
		if (url.isOpaque()) {
			throw new IllegalArgumentException(url.toString()+ " is not a relative uri");
		}
		checkLoaded();
		getIOArticle().setRelativeURI(url);
	}

	/**
	 * Same opaque check as setRelativeURI; the default flag is passed to the IO article unchanged.
	 */
	public void addRelativeURI(URI url, boolean pDefault) {
		if (url.isOpaque()) {
			throw new IllegalArgumentException(url.toString()+ " is not a relative uri");
		}
		checkLoaded();
		getIOArticle().addRelativeURI(url, pDefault);
	}

	public void setStateChange(Timestamp sc) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setStateChange(sc);
	}

	public void setExpireDate(Timestamp ed) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setExpireDate(ed);
	}

	public void setPublishDate(Timestamp pd) throws PersistentStoreException,
			NoSuchObjectException {
		checkLoaded();
		getIOArticle().setPublishDate(pd);
	}
	
	/**
	 * release sets this back to true.
	 */
	public void setUpdateLastModified(boolean pNewValue) {
		mUpdateLastModified = pNewValue;
	}

	public boolean getUpdateLastModified() {
		return mUpdateLastModified;
	}
	
	public void setHomeSection(Section s) throws PersistentStoreException,
			NoSuchObjectException {
		setHomeSectionId(s.getId());
	}

	/**
	 * Updates both the inherited field and the IO article; unlike most setters, it does not call
	 * checkLoaded.
	 */
	public void setHomeSectionId(int pHomeSectionId) throws PersistentStoreException, NoSuchObjectException {
		homeSectionId = pHomeSectionId;
		getIOArticle().setHomeSection(pHomeSectionId);
	}

	/**
	 * The section is looked up by unique name within the owner publication. A missing section is
	 * logged at warn level and ends in NoSuchObjectException, so the home section stays unchanged.
	 */
	public void setHomeSection(String uniqueName)
			throws PersistentStoreException, NoSuchObjectException,
			IllegalOperationException {
		Section section = getAPI().getObjectLoader().getSectionByUniqueName(
				getOwnerPublicationId(), uniqueName);
		if (section == null) {
			if (LOGGER.isEnabledFor(Priority.WARN)) {
				LOGGER.warn("Error when setting homesection for article with id: "
						+ getId()
						+ ". Section with unique name: "
						+ uniqueName
						+ " was not found.");
			}
			throw new NoSuchObjectException(
					"Error when setting homesection for article with id: "
							+ getId()
							+ ". Section with unique name: "
							+ uniqueName
							+ " was not found.");
		}
		setHomeSectionId(section.getId());
	}
	
	/**
	 * The relation's state attribute is the ArticlePoolStateType type with id 1.
	 */
	public boolean addToPool(Pool p) throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		IORelation rel = new IORelation(IORelation.ArticleInPool, getHashKey(), p.getHashKey());
		rel.addAttribute("state", getAPI().getTypeManager().getType(Type.ArticlePoolStateType,1));

		mRelationsToAdd.add(rel);
		return true;
	}

	/**
	 * Changes the caller's relation object, setting its left side to this article before queueing
	 * it.
	 */
	public boolean addToPool(IORelation rel) throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		
		rel.setLeft(getHashKey());
		mRelationsToAdd.add(rel);

		return true;
	}

	/**
	 * The relation has no attributes, only category, left and right.
	 */
	public boolean removeFromPool(Pool p) throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		IORelation rel = new IORelation(IORelation.ArticleInPool, getHashKey(), p.getHashKey());

		mRelationsToRemove.add(rel);

		return true;
	}
	
    /**
     * At most one local home section per publication is kept. Example: with A (publication 1) and
     * B (publication 2) present, setting C (publication 1) queues A for removal, keeps B and
     * queues C to be added. A section already present is not added again.
     */
    public synchronized void setLocalHomeSection(Section pLocalHomeSection)
            throws PersistentStoreException, NoSuchObjectException {
        Set<Section> sections = getLocalHomeSections();
        boolean sectionIsAlreadyLocalHomeSection = false;
        for (Section section : sections) {
            if (pLocalHomeSection.getId() == section.getId()) {
                sectionIsAlreadyLocalHomeSection = true;
            } else if (pLocalHomeSection.getOwnerPublicationId() == section.getOwnerPublicationId()) {
                // Remove collision.
                removeLocalHomeSection(section);
            }
        }
        if (!sectionIsAlreadyLocalHomeSection) {
            mAddedLocalHomeSections.add(pLocalHomeSection);
        }
    }

	/**
	 * A section that is still a pending add is simply taken off the add queue; any other section
	 * is queued for removal. The loop runs over a copy because it removes from the set.
	 */
	public synchronized void removeLocalHomeSection(Section pLocalHomeSection)
	throws PersistentStoreException, NoSuchObjectException {
		Set<Section> copyOfAddedLocalhomeSections = new HashSet<Section>(mAddedLocalHomeSections);
		boolean removed = false;
    	for (Section section : copyOfAddedLocalhomeSections) {
			if (pLocalHomeSection.getId() == section.getId()) {
				mAddedLocalHomeSections.remove(section);
				removed = true;
				break;
			}
		}
    	if (!removed) {
    		mRemovedLocalHomeSections.add(pLocalHomeSection);    		
    	}
	}

    /**
     * The inSection check uses the local cache first. The cached section lists are updated only if
     * they have already been loaded (non-null).
     */
    public boolean addToSection(Section s) throws PersistentStoreException,
            NoSuchObjectException {
        if (inSection(s.getId())) {
            LOGGER.warn("Article " + this + " is already added to section "
                    + s + ". Will not add it twice");
            return false;
        }
        if (!(s instanceof VirtualSection)) {
            // Virtual sections are only kept in the list that includes virtual sections.
            if (mSectionsNonVirtual != null)
                mSectionsNonVirtual.add(s);
        }
        if (mSectionsWithVirtual != null)
            mSectionsWithVirtual.add(s);
        final IORelation rel = new IORelation(
                IORelation.ArticleInSection, getHashKey(), s.getHashKey());

        // Cancels any pending removal of the same relation, so remove followed by add leaves only
        // the add queued.
        excludeRelation(mRelationsToRemove, rel);
        mRelationsToAdd.add(rel);
        mInSection.put(s.getId(), Boolean.TRUE);
        return true;
    }

	/**
	 * Runs in a privileged block. Besides the section relation, it queues removal of this
	 * article's pool relations for every inbox, list and index page of the section that holds the
	 * article.
	 */
	public boolean removeFromSection(final Section pSection) throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        // Captured because inside the anonymous action, this refers to the action rather than the
        // transaction.
        final Article article = this;
		try {
            Boolean b = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {

                public Boolean run() throws IllegalOperationException {
                    // The cached FALSE makes inSection answer without asking the superclass.
                    mInSection.put(pSection.getId(), Boolean.FALSE);
                    if (mSectionsWithVirtual != null) {
                        mSectionsWithVirtual.remove(pSection);
                    }
                    if (mSectionsNonVirtual != null) {
                        mSectionsNonVirtual.remove(pSection);
                    }
                    final IORelation rel = new IORelation(IORelation.ArticleInSection, getHashKey(), pSection.getHashKey());
                    excludeRelation(mRelationsToAdd, rel);
                    mRelationsToRemove.add(rel);

                    for (ListPool pool : pSection.getInboxes()) {
                        if (pool.getArticleRelation(article) != null) {
                            mRelationsToRemove.add(new IORelation(IORelation.ArticleInPool, getHashKey(), pool.getHashKey()));
                        }
                    }
                    for (ListPool pool : pSection.getLists()) {
                        if (pool.getArticleRelation(article) != null) {
                            mRelationsToRemove.add(new IORelation(IORelation.ArticleInPool, getHashKey(), pool.getHashKey()));
                        }
                    }
                    for (IndexPage pool : pSection.getIndexPages()) {
                        if (pool.getArticleRelation(article) != null) {
                            mRelationsToRemove.add(new IORelation(IORelation.ArticleInPool, getHashKey(), pool.getHashKey()));
                        }
                    }
                    return true;
                }
            });
            return b;
        } catch(PrivilegedActionException pae) {
			// Known checked exceptions are unwrapped and rethrown; any other checked exception
			// makes the method return false.
			pae.getException().printStackTrace();
			if (pae.getException() instanceof PersistentStoreException) {
				throw (PersistentStoreException)pae.getException();				
			} else if (pae.getException() instanceof IllegalOperationException) {
				throw (IllegalOperationException)pae.getException();		
			} else if (pae.getException() instanceof NoSuchObjectException) {
				throw (NoSuchObjectException)pae.getException();		
			}
			return false;
		}
	}

    /**
     * Sections touched by addToSection or removeFromSection are answered from the cache; others
     * are passed to the superclass.
     */
    public boolean inSection(int pSectionId) throws PersistentStoreException,
            NoSuchObjectException {
        // Override just to accommodate caching.
        if (mInSection.containsKey(pSectionId)) {
            return mInSection.get(pSectionId).booleanValue();
        }
        return super.inSection(pSectionId);
    }

	/**
	 * The relation carries the entity's reference type and priority 0.
	 */
	public boolean addReference(ReferenceEntity ref)
			throws PersistentStoreException, NoSuchObjectException {
		IORelation rel = new IORelation(IORelation.ArticleRefersToEntity, getHashKey(), ref.getHashKey());
		rel.addAttribute("type", ref.getReferenceType());
		rel.addAttribute("priority", Integer.valueOf(0));

		mRelationsToAdd.add(rel);

		return true;
	}

	/**
	 * Changes the caller's relation object, setting its left side to this article.
	 */
	public boolean addReference(IORelation relation)
			throws PersistentStoreException, NoSuchObjectException {
		IORelation rel = relation;

		rel.setLeft(getHashKey());

		mRelationsToAdd.add(rel);

		return true;
	}

	/**
	 * Sets the left side on the caller's relation before queueing it for modification.
	 */
	public void updateReference(IORelation pRelation) {
		pRelation.setLeft(getHashKey());
		this.mRelationsToModify.add(pRelation);
	}

	/**
	 * Unlike the overload below, the relation carries no type attribute.
	 */
	public boolean removeAllReferences(ReferenceEntity ref)
			throws PersistentStoreException, NoSuchObjectException {
		IORelation rel = new IORelation(IORelation.ArticleRefersToEntity, getHashKey(), ref.getHashKey());

		mRelationsToRemove.add(rel);

		return true;
	}

	/**
	 * The "type" attribute holds the whole Type array, not a single Type.
	 */
	public boolean removeAllReferences(ReferenceEntity ref, Type[] types)
			throws PersistentStoreException, NoSuchObjectException {
		IORelation rel = new IORelation(IORelation.ArticleRefersToEntity, getHashKey(), ref.getHashKey());
		rel.addAttribute("type", types);

		mRelationsToRemove.add(rel);

		return true;
	}

	/**
	 * Queued as given; the left side is not reset to this article.
	 */
	public boolean removeReference(IORelation rel) throws PersistentStoreException,
			NoSuchObjectException {
		mRelationsToRemove.add(rel);
		return true;
	}
	
	/**
	 * The raw collection must contain only IORelation objects, or toArray into an IORelation array
	 * throws ArrayStoreException. The diff result maps "removed", "added" and "modified" to
	 * arrays, and each array goes into its queue.
	 */
	public boolean replaceArticleRelations(Collection pRelations) {
		IORelation newRels[] = new IORelation[pRelations.size()];
		Map diff = APIUtil.diffRelations(getRelatedArticles(), (IORelation[]) pRelations.toArray(newRels));
		
		IORelation[] removed = (IORelation[]) diff.get("removed");
		IORelation[] added = (IORelation[]) diff.get("added");
		IORelation[] modified = (IORelation[]) diff.get("modified");
		
		mRelationsToAdd.addAll(Arrays.asList(added));
		mRelationsToRemove.addAll(Arrays.asList(removed));
		mRelationsToModify.addAll(Arrays.asList(modified));
		
		return true;
	}

	/**
	 * The relation carries the given type, so it is built to match one related-article relation of
	 * that type.
	 */
	public boolean removeArticleRelation(Article article, Type type)
			throws PersistentStoreException, NoSuchObjectException {
		IORelation rel = new IORelation(IORelation.ArticleHasRelatedArticle, getHashKey(), article.getHashKey());
		rel.addAttribute("type", type);
		mRelationsToRemove.add(rel);
		return true;
	}

	public void setLogging(boolean logging) {
		checkLoaded();
		getIOArticle().setLogging(logging);
		
	}

	public void setLayoutId(int layoutId) throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		getIOArticle().setLayoutID(layoutId);
	}

	public void setLayout(Layout layout) throws PersistentStoreException, NoSuchObjectException {
		setLayoutId(layout.getId());
	}

	/**
	 * Only the inherited field changes. validateArticleType reads it, so the new type is checked
	 * on update or create.
	 */
	public void setType(Type type) throws PersistentStoreException, NoSuchObjectException {
		checkLoaded();
		this.type = type;
	}

	/**
	 * Every field write in this class goes through here. The field cache is cleared under the
	 * lowercased name, while the stripped text map uses the exact name.
	 */
	public void setElementText(String name, String value) {
		getIOArticle().setElement(name, value);
		mFieldCache.invalidate(name.toLowerCase());
		strippedTextMap.remove(name);
	}

	@Override
	public void setOwnerPublicationId(int pId) {
		super.setOwnerPublicationId(pId);
	}

	/**
	 * Returns a copy, so callers cannot change the pending set.
	 */
	Set<Section> getAddedLocalHomeSections() {
		return new HashSet<Section>(mAddedLocalHomeSections);
	}

	/**
	 * Returns a copy, as getAddedLocalHomeSections does.
	 */
	Set<Section> getRemovedLocalHomeSections() {
		return new HashSet<Section>(mRemovedLocalHomeSections);
	}

	/**
	 * <p/>
	 * Remove matching relations from input collection. Compares the right object through IOHashKeyWrapper equals.
	 *
	 * @param pFrom     relations to remove from
	 * @param pRelation relation to have removed
	 */
	protected void excludeRelation(Collection<IORelation> pFrom, IORelation pRelation) {
		Iterator<IORelation> iterator = pFrom.iterator();
		while (iterator.hasNext()) {
			IORelation relation = iterator.next();
			// Attributes are not compared, so a probe relation removes every relation with the
			// same category, left and right, whatever their type.
			if (relation.getCategory().equals(pRelation.getCategory()) &&
					relation.getLeft().equals(pRelation.getLeft()) &&
					new IOHashKeyWrapper(relation.getRight()).equals(new IOHashKeyWrapper(pRelation.getRight()))) {
				iterator.remove();
			}
		}
	}

    /**
     * Returns a read-only snapshot; tags added or removed afterwards are not reflected in it.
     */
    @Override
    public List<TagRelation> getTags() {
        return Collections.unmodifiableList(new ArrayList<TagRelation>(getMutableTags()));
    }

    /**
     * The inherited tags are copied once, on first use.
     */
    private List<TagRelation> getMutableTags() {
        if (mTags == null) {
            // Tags are copied once and then changed only within this transaction.
            mTags = new ArrayList<TagRelation>(super.getTags());
        }
        return mTags;
    }

    /**
     * Duplicates are rejected using has, which judges equality by AbstractTagRelation's equals.
     * The new relation starts with relevance 0.0 and is returned so the caller can set it.
     */
    public MutableTagRelation add(Tag pTag) {
        MutableTagRelation relation = new MutableTagRelationImpl(pTag);
        if (has(pTag)) {
            throw new IllegalArgumentException(pTag + " has already been added to article " + this);
        }
        getMutableTags().add(relation);
        return relation;
    }

    /**
     * A probe relation is removed by equals; nothing happens if the tag is absent.
     */
    public void remove(Tag pTag) {
        getMutableTags().remove(new MutableTagRelationImpl(pTag));
    }


    public boolean has(Tag pTag) {
        return getMutableTags().contains(new MutableTagRelationImpl(pTag));
    }

    /**
     * Relevance starts at the double default of 0.0 and can be changed; the tag is fixed at
     * construction.
     */
    private class MutableTagRelationImpl extends AbstractTagRelation implements MutableTagRelation {

        private double mRelevance;
        private final Tag mTag;

        private MutableTagRelationImpl(Tag pTag) {
            mTag = pTag;
        }

        public void setRelevance(double pRelevance) {
            mRelevance = pRelevance;
        }

        public double getRelevance() {
            return mRelevance;
        }

        public Tag getTag() {
            return mTag;
        }
    }
}
