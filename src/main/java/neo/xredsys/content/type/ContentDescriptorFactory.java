/*
 * Builds ContentDescriptor objects, which are ordered property groups with title, summary, icon
 * modules and optional localized labels, for sections, section deletion and moves, content moves,
 * persons, lists, inboxes, publications, articles and index pages. Most callers go through
 * createContentDescriptor, which picks a builder from the content-type string and caches the
 * result under the type, the publication id and the Param; articles have their own cached entry
 * point, and index pages are never cached. When the Param carries locales, each builder first
 * localizes its groups in place through the anonymous PropertyDescriptorLocalizer and then hands
 * them to createLocalizedDescriptor, which adds localized group, set and descriptor labels. The
 * service needs its bus and cache set before startService. Once started, a bus terminal clears the
 * whole cache whenever a content-type, layout or feature resource changes.
 */
package neo.xredsys.content.type;

import com.drasatia.common.util.LocaleUtil;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.PropertySet;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.StatePropertyDescriptor;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleImpl;
import com.drasatia.module.ModuleUtil;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.nursery.AbstractNurseryService;
import neo.util.bus.ComponentBus;
import neo.util.bus.NopTerminal;
import neo.util.bus.Payload;
import neo.util.bus.Terminal;
import neo.util.cache.Cache;
import neo.util.cache.CacheKey;
import neo.util.cache.NullCache;
import neo.xredsys.api.APIUtil;
import neo.xredsys.api.Layout;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.VirtualSection;
import neo.xredsys.api.util.ArticleUtils;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * As an AbstractNurseryService this class gets its lifecycle through startService and stopService.
 * All collaborators are injected through setters before the service starts.
 */
public class ContentDescriptorFactory extends AbstractNurseryService
{

   // Legacy states in upstream format
   private static final List<String> LEGACY_STATES = 
      Arrays.asList("draft", "submitted", "approved", "published", "deleted");

   // states in upstream format
   private static final List<String> STATES = 
      Arrays.asList("draft", "submitted", "approved", "published", "draft-published", "submitted-published", "approved-published", "deleted");


   /**
    * getClass() is used, so a subclass logs under its own name.
    */
   protected final Logger mLogger = Logger.getLogger(getClass());
   
   /**
    * Loads publications for section descriptors, and sections for the delete and move labels. It
    * is also passed to the staging check in getArticleStateURIs.
    */
   private ObjectLoader mObjectLoader;
   /**
    * Used only to list the legacy state types in getLegacyStatePropertyDescriptor, which rejects a
    * null value.
    */
   private neo.xredsys.api.TypeManager mTypeManager;
   /**
    * Consulted only for the unresolved content type, which is looked up with publication id -1.
    */
   private TypeManager mLegacyTypeManager;
   private LayoutGroupDefinitionManager mLayoutGroupDefinitionManager;
   /**
    * Turns an ArticleType into the base descriptor that createContentDescriptorForArticleNotCached
    * extends with sections, state and metadata properties.
    */
   private ArticleTypeTranslator mArticleTypeTranslator;
   /**
    * Final, but assigned in the instance initializer below instead of in a constructor.
    */
   private final PropertyDescriptorLocalizer mPropertyDescriptorLocalizer;
   /**
    * convertStates treats this entity state name as draft, and drops it when no replacement name
    * is given.
    */
   private static final String CREATED = "created";
   private static final String DRAFT = "draft";
   //Exclude the preview state from list of archetype types shown on portal UI
   private static final String PREVIEW = "preview";
   /**
    * Section state name that getLegacyStatePropertyDescriptor asks convertStates to rename to
    * draft.
    */
   private static final String NOT_PUBLISHED = "notPublished";
   /**
    * Starts as a NullCache so the factory works before setCache is called; startService only
    * checks that the cache is not null.
    */
   private Cache<CacheKey, ContentDescriptor> mCache = (Cache) new NullCache();
   
   /**
    * Listener registered on the bus in startService. It ignores every payload except
    * resource-modified events for the content-type, layout and feature resources.
    */
   private Terminal mTerminal = new NopTerminal() {
      public void acceptPayload(Payload pPayload) {
         // The constant is on the left, so a payload with a null type is skipped instead of
         // throwing.
         if ("com.drasatia.publication.resource-modified".equals(pPayload.getType())) {
            final String resource = pPayload.getAttribute("resource");
            if ("/drasatia/content-type".equals(resource) || "/drasatia/layout".equals(resource) || "/drasatia/feature".equals(resource)) {
               if (mLogger.isDebugEnabled()) {
                  mLogger.debug(String.format("The %s resource for publication {%s} has changed; will flushing the ContentDescriptor cache ", resource, pPayload.getPublicationId()));
               }
               // Flushes every entry, not just those of the changed publication, because the
               // publication id in a cache key is only one of its parts and entries cannot be
               // picked out by it here.
               getCache().flushCache();
            }
         }
      }
   };
    
   {
      // Resource keys are built from the property name, not from any label the descriptor already
      // carries, so every lookup goes to this class's bundle.
      mPropertyDescriptorLocalizer = new PropertyDescriptorLocalizer() {

         @Override
         protected String getPropertyDescriptorLabel(PropertyDescriptor pPropertyDescriptor, List<Locale> pLocales, boolean pNullAllowed) {
            // The pNullAllowed argument is ignored and false is always passed, so a property label
            // must exist in the bundle. For example, property foo is looked up under key foo.
            return getLocalizedString(pPropertyDescriptor.getName(), pLocales, false);
         }
         
         @Override
         protected String getPropertyDescriptorDescription(PropertyDescriptor pPropertyDescriptor, List<Locale> pLocales, boolean pNullAllowed) {
            // Description key is the property name plus .description, and a missing entry is
            // allowed.
            return getLocalizedString(pPropertyDescriptor.getName().concat(".description"), pLocales, true);
         }
         
         @Override
         protected String getEnumerationOptionLabel(PropertyDescriptor pPropertyDescriptor, EnumerationOption pEnumerationOption, List<Locale> pLocales, boolean pNullAllowed) {
            // Key shape is property.options.optionLabel; for example, property state with option
            // draft gives state.options.draft. Unlike the property label, the caller's
            // pNullAllowed is honoured here.
            final String labelResourceKey = String.format("%s.options.%s", pPropertyDescriptor.getName(), pEnumerationOption.getLabel());
            return getLocalizedString(labelResourceKey, pLocales, pNullAllowed);
         }

         @Override
         protected String getEnumerationOptionDescription(PropertyDescriptor pPropertyDescriptor, EnumerationOption pEnumerationOption, List<Locale> pLocales, boolean pNullAllowed) {
            final String labelResourceKey = String.format("%s.options.%s", pPropertyDescriptor.getName(), pEnumerationOption.getLabel());
            // Adds .description to the option key, for example state.options.draft.description,
            // and always allows a missing entry.
            return getLocalizedString(String.format("%s.%s", labelResourceKey, "description"), pLocales, true);
         }
      };
   }
   
   /**
    * All lookups use this class's fully qualified name as the bundle base name, so the factory has
    * one bundle family for every content type.
    */
   private String getLocalizedString(String pResourceKey, List<Locale> pLocales, boolean pNullAllowed) {
      return LocaleUtil.getLocalizedString(ContentDescriptorFactory.class.getName(), pResourceKey, pLocales, pNullAllowed);
   }
   
   public ObjectLoader getObjectLoader() {
      return mObjectLoader;
   }
   
   public void setObjectLoader(ObjectLoader pObjectLoader) {
      mObjectLoader = pObjectLoader;
   }
   
   public void setTypeManager(neo.xredsys.api.TypeManager pTypeManager) {
      mTypeManager = pTypeManager;
   }
    
   public void setLayoutGroupDefinitionManager(LayoutGroupDefinitionManager pLayoutGroupDefinitionManager) {
      mLayoutGroupDefinitionManager = pLayoutGroupDefinitionManager;
   }
   
   public void setArticleTypeTranslator(ArticleTypeTranslator pArticleTypeTranslator) {
      mArticleTypeTranslator = pArticleTypeTranslator;
   }
   
   public TypeManager getLegacyTypeManager() {
      return mLegacyTypeManager;
   }
    
   public void setLegacyTypeManager(TypeManager pLegacyTypeManager) {
      mLegacyTypeManager = pLegacyTypeManager;
   }
   
   public void setCache(Cache<CacheKey, ContentDescriptor> pCache) {
      mCache = pCache;
   }
   
   public Cache<CacheKey, ContentDescriptor> getCache() {
      return mCache;
   }
    
   /**
    * Creates a ContentDescriptor suitable for creating content of the given type.
    *
    * @param pContentType the content type
    * @return a ContentDescriptor
    * @throws IllegalArgumentException if pContentType is not supported
    */
   public ContentDescriptor createContentDescriptor(String pContentType, Param pParam) {
      // Publication id -1 becomes part of the cache key. The section type loads the publication by
      // this id, so it should go through the overload that takes a real id.
      return createContentDescriptor(pContentType, -1, pParam);
   }
      
   /**
    * Creates a ContentDescriptor suitable for creating content of the given type.
    *
    * @param pContentType the content type
    * @return a ContentDescriptor
    * @throws IllegalArgumentException if pContentType is not supported
    */
   public ContentDescriptor createContentDescriptor(String pContentType, int pPublicationId, Param pParam) {
      // Validate.notNull throws IllegalArgumentException, which matches the exception used for
      // unsupported types.
      Validate.notNull(pContentType, "content type may not be null.");
      // A null Param is normalized to Param.NULL so the key compares equal across calls and the
      // builders can read its fields without null checks.
      final Param param = pParam == null ? Param.NULL : pParam;
      // Param equality covers URI, publication link and locales, so the same type requested with
      // different locales or URIs gets separate cache entries.
      final CacheKey key = new CacheKey(pContentType, pPublicationId, param);
      ContentDescriptor descriptor = getCache().getObject(key);
      if (descriptor == null) {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug(key + " not found in cache. Will create and add it");
         }
         // The delete and move descriptors embed a section's name and article count in a label
         // when localized, so they are built fresh each time and never stored.
         boolean cache = true;
         if (pContentType.equals("com.drasatia.section")) {
            descriptor = createContentDescriptorForSectionNotCached(pPublicationId, param);
         } else if (pContentType.startsWith("com.drasatia.section.delete.")) {
            // The text after the prefix must be a positive integer; for example, suffix 42 gives
            // section 42. Suffixes such as abc or 0 give a value of -1 or 0 and the call is
            // rejected.
            final String sectionIdString = StringUtils.removeStart(pContentType, "com.drasatia.section.delete.");
            final int sectionId = NumberUtils.toInt(sectionIdString, -1);
            if (sectionId <= 0) {
               throw new IllegalArgumentException("Invalid section id " + sectionIdString);
            }
            descriptor = createContentDescriptorForSectionDeleteNotCached(sectionId, param);
            cache = false;
         } else if (pContentType.startsWith("com.drasatia.section.move.")) {
            final String sectionIdString = StringUtils.removeStart(pContentType, "com.drasatia.section.move.");
            // Same parsing rule as the delete prefix.
            final int sectionId = NumberUtils.toInt(sectionIdString, -1);
            if (sectionId <= 0) {
               throw new IllegalArgumentException("Invalid section id " + sectionIdString);
            }
            descriptor = createContentDescriptorForSectionMoveNotCached(sectionId, param);
            cache = false;
         } else if (pContentType.startsWith("com.drasatia.content.move.")) {
            final String sectionIdString = StringUtils.removeStart(pContentType, "com.drasatia.content.move.");
            // The number after the content-move prefix is also a section id; fixLabel uses it to
            // count that section's own articles.
            final int sectionId = NumberUtils.toInt(sectionIdString, -1);
            if (sectionId <= 0) {
               throw new IllegalArgumentException("Invalid section id " + sectionIdString);
            }
            descriptor = createContentDescriptorForContentMoveNotCached(sectionId, param);
            cache = false;
         } else if (pContentType.equals("com.drasatia.person")) {
            descriptor = createContentDescriptorForPersonNotCached(param);
         } else if (pContentType.equals("com.drasatia.inbox")) {
            // Inbox and list share one builder; the content type decides only the stored type
            // string and the icon name.
            descriptor = createContentDescriptorForListPoolNotCached(pContentType, param);
         } else if (pContentType.equals("com.drasatia.list")) {
            descriptor = createContentDescriptorForListPoolNotCached(pContentType, param);
         } else if (pContentType.equals("com.drasatia.publication")) {
            descriptor = createContentDescriptorForPublicationNotCached(param);
         } else if (pContentType.equals("com.drasatia.content.type.unresolved")) {
            // The unresolved type is resolved with publication id -1. The article builder then
            // sees the unresolved name and returns the empty descriptor, and unlike the delete and
            // move cases this result is cached.
            descriptor = createContentDescriptorForArticleNotCached(mLegacyTypeManager.getArticleType(-1, pContentType), param);
         } else {
            // Unsupported types throw before anything is cached.
            throw new IllegalArgumentException(String.format("content type %s not supported", pContentType));
         }
         if (cache) {
            // Only stored after a successful build; an exception from any builder leaves the cache
            // unchanged.
            getCache().addObject(key, descriptor);
         }
      } else {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug(key + " found in cache");
         }
      }
      return descriptor;
      
   }

   /**
    * Creates a ContentDescriptor suitable for creating lists.
    *
    * @return a ContentDescriptor with type {@code com.drasatia.list}
    */
   public ContentDescriptor createContentDescriptorForList(Param pParam) {
      // Goes through the cached dispatcher with publication id -1.
      return createContentDescriptor("com.drasatia.list", pParam);
   }
   
   /**
    * Same path as lists; only the type string and icon differ.
    */
   public ContentDescriptor createContentDescriptorForInbox(Param pParam) {
      return createContentDescriptor("com.drasatia.inbox", pParam);
   }

   /**
    * Two groups: a default group holding only NAME, then a metadata group with the parent, list
    * URI, lock URI and changelog. Only the localized path attaches the icon module and localized
    * labels.
    */
   private ContentDescriptor createContentDescriptorForListPoolNotCached(String pContentType, Param pParam) {
      final List<PropertyDescriptor> metaPropertyDescriptors = new ArrayList<PropertyDescriptor>();
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.NAME);
      
      final PropertyGroup defaultGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", metaPropertyDescriptors);
      
      List<PropertyDescriptor> metadataProperties = new ArrayList<PropertyDescriptor>();
      metadataProperties.add(ContentDescriptorArchetypes.PARENT);
      metadataProperties.add(ContentDescriptorArchetypes.LIST_URI);
      metadataProperties.add(ContentDescriptorArchetypes.LOCK_URI);
      metadataProperties.add(ContentDescriptorArchetypes.CHANGELOG);

      final PropertyGroup metaDataGroup = new PropertyGroup("COM.DRASATIA.METADATA", metadataProperties);
      
      // The group order here becomes the descriptor's group order: default first, metadata second.
      final List<PropertyGroup> propertyGroups = Arrays.asList(defaultGroup, metaDataGroup);

      // A non-null locale list is what selects the localized path. An empty list still counts as
      // localized.
      if (pParam.mLocales != null) {
         localizePropertyGroup(defaultGroup, pParam.mLocales);
         localizePropertyGroup(metaDataGroup, pParam.mLocales);
         // Groups are localized in place first, because createLocalizedDescriptor reuses each
         // group's descriptor list and localizes only group and set labels.
         return createLocalizedDescriptor(
            pContentType,
            propertyGroups,
            null,
            false,
            pParam,
            ContentDescriptorArchetypes.NAME.getName(),
            null,
            createIconModules(pContentType.equals("com.drasatia.inbox") ? "inbox" : "list"));
      }

      // Non-localized version
      return new ContentDescriptorBuilder(pContentType)
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroups(propertyGroups)
         .setTitleDescriptor(ContentDescriptorArchetypes.NAME.getName())
         .toContentDescriptor();

   }

   /**
    * Creates a ContentDescriptor suitable for creating publications.
    *
    * @return a ContentDescriptor with type {@code com.drasatia.publication}
    */
   public ContentDescriptor createContentDescriptorForPublication(Param pParam) {
      // Cached like the other dispatcher types, with publication id -1.
      return createContentDescriptor("com.drasatia.publication", pParam);
   }
   
   /**
    * The default group is left empty on purpose; the publication's name, ids, URI, display name
    * and features all live in the metadata group. DISPLAY_NAME is the title.
    */
   ContentDescriptor createContentDescriptorForPublicationNotCached(Param pParam) {
      List<PropertyDescriptor> metaPropertyDescriptors = new ArrayList<PropertyDescriptor>();
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.NAME);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_ID);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_URI);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_NAME);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.FEATURES);
      
      final List<PropertyDescriptor> defaultProperties = new ArrayList<PropertyDescriptor>();
      final PropertyGroup defaultGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", defaultProperties);
      final PropertyGroup headerGroup = new PropertyGroup("COM.DRASATIA.METADATA", metaPropertyDescriptors);

      final List<PropertyGroup> groups = Arrays.asList(defaultGroup, headerGroup);
      if (pParam.mLocales != null) {
         localizePropertyGroup(defaultGroup, pParam.mLocales);
         localizePropertyGroup(headerGroup, pParam.mLocales);

         return createLocalizedDescriptor(
            "com.drasatia.publication",
            groups,
            null,
            false,
            pParam,
            ContentDescriptorArchetypes.DISPLAY_NAME.getName(),
            null,
            createIconModules("publication"));
      }
      return new ContentDescriptorBuilder("com.drasatia.publication")
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroups(groups)
         .setTitleDescriptor(ContentDescriptorArchetypes.DISPLAY_NAME.getName())
         .toContentDescriptor();
   }
   
   /**
    * Article descriptors bypass createContentDescriptor and are keyed by the article type's own
    * name and publication id. pArticleType must be non-null, since it is dereferenced for the key
    * before any check.
    */
   public ContentDescriptor createContentDescriptorForArticle(ArticleType pArticleType, Param pParam) {
      final Param param = pParam == null ? Param.NULL : pParam;
      final CacheKey key = new CacheKey(pArticleType.getName(), pArticleType.getPublicationId(), param);
      ContentDescriptor descriptor = getCache().getObject(key);
      if (descriptor == null) {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug(key + " not found in cache. Will create and add it");
         }
         // Unlike the delete and move types, every article descriptor built here is stored.
         descriptor = createContentDescriptorForArticleNotCached(pArticleType, param);
         getCache().addObject(key, descriptor);
      } else {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug(key + " found in cache");
         }
      }
      return descriptor;
   }

   /**
    * Creates a ContentDescriptor for the given ArticleType.
    * Relations, section and state archetypes are added.
    *
    * @param pArticleType the ArticleType
    * @return a ContentDescriptor
    */
   private ContentDescriptor createContentDescriptorForArticleNotCached(ArticleType pArticleType, Param pParam) {
   
      // Rejects null with IllegalArgumentException; note that only calls arriving through the
      // unresolved branch can reach this check with a fresh value.
      Validate.notNull(pArticleType, "Article type name cannot be null");
   
      // Returns the NULL_DESCRIPTOR copy before the translator is touched.
      if ("com.drasatia.content.type.unresolved".equals(pArticleType.getName())) {
         return createEmptyDescriptor(pParam);
      }
      // The translator receives the locales, URI and publication link, so the base groups it
      // returns are already built for this Param.
      final ContentDescriptor contentDescriptor = mArticleTypeTranslator.toContentDescriptor(pArticleType, pParam.mLocales, pParam.mContentDescriptorURI, pParam.mPublicationLink);

      // This list is used only when the translated descriptor has no metadata group of its own;
      // otherwise it is discarded.
      final List<PropertyDescriptor> metaPropertyDescriptors = new ArrayList<PropertyDescriptor>();

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_NAME);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_ID);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_URI);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.PREVIEW_URI);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.CREATED_BY);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.AUTHORS);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.TAGS);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.CREATE_DATE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.EXPIRE_DATE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.FIRST_PUBLISH_DATE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.ACTIVATE_DATE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.PUBLISHED_DATE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.LAST_MODIFIED_DATE);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.HOME_SECTION);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.LOCAL_HOME_SECTIONS);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.PRIORITY);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.SOURCEID);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.SOURCE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.LOCK_URI);

      // TODO: do we need a "publication-dir-name value as well?
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.PUBLICATION);
      
      // A thumbnail property is offered only when the article type has a binary property.
      if (contentDescriptor.getBinaryProperty() != null) {
         metaPropertyDescriptors.add(ContentDescriptorArchetypes.THUMBNAIL);
      }


      /// now get the metadata group and set its properties
      PropertyGroup metadataPropertyGroup = null;
      // Copying the list lets a metadata group be appended without changing the translated
      // descriptor's own list. The groups inside are the same objects, and their property lists
      // are extended below.
      final List<PropertyGroup> propertyGroups = new ArrayList<PropertyGroup>(contentDescriptor.getPropertyGroups());
      // The first group is taken to be the default group, so the translator must return at least
      // one group or get(0) throws.
      PropertyGroup defaultPropertyGroup = propertyGroups.get(0);
      // The loop does not break, so if several groups carry the metadata name the last one wins.
      for (PropertyGroup propertyGroup : propertyGroups) {
         if (propertyGroup.getName().equals("COM.DRASATIA.METADATA")) {
            metadataPropertyGroup = propertyGroup;
         }
      }

      // When the translator already supplied a metadata group, none of the archetypes listed above
      // are added to it; only INLINE_RELATIONS is added below.
      if (metadataPropertyGroup == null) {
         metadataPropertyGroup = new PropertyGroup("COM.DRASATIA.METADATA", metaPropertyDescriptors);

         // we always put it last, right :)
         propertyGroups.add(metadataPropertyGroup);
      }

      // Sections and state are added to the default group as localized copies. The whole metadata
      // group is localized afterwards, and that includes the INLINE_RELATIONS entry added just
      // before.
      if (pParam.mLocales!=null) {
         defaultPropertyGroup.getPropertyDescriptors()
            .add(mPropertyDescriptorLocalizer.getLocalizedPropertyDescriptor(pParam.mLocales, ContentDescriptorArchetypes.SECTIONS));
         defaultPropertyGroup.getPropertyDescriptors()
            .add(mPropertyDescriptorLocalizer.getLocalizedPropertyDescriptor(pParam.mLocales, getStatePropertyDescriptor(pArticleType)));

         // The existing RELATIONS entry is removed and a localized one is appended, which moves
         // relations to the end of the default group, after sections and state.
         if (defaultPropertyGroup.hasProperty(ContentDescriptorArchetypes.RELATIONS.getName())) {
            defaultPropertyGroup.getPropertyDescriptors().remove(ContentDescriptorArchetypes.RELATIONS);
            defaultPropertyGroup.getPropertyDescriptors()
            .add(mPropertyDescriptorLocalizer.getLocalizedPropertyDescriptor(pParam.mLocales, ContentDescriptorArchetypes.RELATIONS));
         }
         
         metadataPropertyGroup.getPropertyDescriptors()
            .add(mPropertyDescriptorLocalizer.getLocalizedPropertyDescriptor(pParam.mLocales, ContentDescriptorArchetypes.INLINE_RELATIONS));
         localizePropertyGroup(metadataPropertyGroup, pParam.mLocales);
      } else {
         // Non-localized order: sections then state in the default group, and inline relations at
         // the end of the metadata group.
         defaultPropertyGroup.getPropertyDescriptors().add(ContentDescriptorArchetypes.SECTIONS);
         metadataPropertyGroup.getPropertyDescriptors().add(ContentDescriptorArchetypes.INLINE_RELATIONS);
         defaultPropertyGroup.getPropertyDescriptors().add(getStatePropertyDescriptor(pArticleType));

      }
      
      // rebuild the summary descriptor with this descriptor's URI and publication
      ContentDescriptor summaryDescriptor = contentDescriptor.getSummaryDescriptor();
      // The translator's summary is rebuilt so that its URI and publication follow this Param. Its
      // title property must be non-null, because getTitleProperty().getName() is called
      // unconditionally.
      if (summaryDescriptor != null) {
         summaryDescriptor = new ContentDescriptorBuilder(summaryDescriptor.getContentType())
            .setVersion(summaryDescriptor.getVersion())
            .setURI(pParam.mContentDescriptorURI)
            .setPublication(pParam.mPublicationLink)
            .setLabel(summaryDescriptor.getLabel())
            .setDescription(summaryDescriptor.getDescription())
            .addPropertyGroups(summaryDescriptor.getPropertyGroups())
            .setTitleDescriptor(summaryDescriptor.getTitleProperty().getName())
            .setAllowInvalidProperties(summaryDescriptor.isAllowInvalidProperties())
            .addModules(summaryDescriptor.getModules())
            .toContentDescriptor();
      }
      
      // The version comes from the article type, not from the translated descriptor. Title and
      // binary names stay null when the translated descriptor has none.
      return new ContentDescriptorBuilder(contentDescriptor.getContentType())
         .setVersion(pArticleType.getVersion())
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .setLabel(contentDescriptor.getLabel())
         .setDescription(contentDescriptor.getDescription())
         .addPropertyGroups(propertyGroups)
         .setSummaryDescriptor(summaryDescriptor == null ? createDefaultSummaryDescriptorForArticle(contentDescriptor.getContentType(), pParam) : summaryDescriptor)
         .setTitleDescriptor(contentDescriptor.getTitleProperty() != null ? contentDescriptor.getTitleProperty().getName() : null)
         .setBinaryDescriptor(contentDescriptor.getBinaryProperty() != null ? contentDescriptor.getBinaryProperty().getName() : null)
         .setAllowInvalidProperties(contentDescriptor.isAllowInvalidProperties())
         .addModules(contentDescriptor.getModules())
         .toContentDescriptor();
   }
   
   /**
    * A copy of NULL_DESCRIPTOR that only swaps in this Param's URI and publication link. No title
    * is set and no localization is applied.
    */
   private ContentDescriptor createEmptyDescriptor(Param pParam) {
      return new ContentDescriptorBuilder(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getContentType())
      .setVersion(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getVersion())
      .setURI(pParam.mContentDescriptorURI)
      .setPublication(pParam.mPublicationLink)
      .setLabel(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getLabel())
      .setDescription(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getDescription())
      .addPropertyGroups(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getPropertyGroups())
      .setSummaryDescriptor(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getSummaryDescriptor())
      .setAllowInvalidProperties(ContentDescriptorArchetypes.NULL_DESCRIPTOR.isAllowInvalidProperties())
      .toContentDescriptor();

   }
   
   /**
    * At least one descriptor must be passed, since the first one becomes the title; an empty
    * varargs call throws ArrayIndexOutOfBoundsException.
    */
   private ContentDescriptor createDefaultSummaryDescriptor(String pContentType, PropertyDescriptor ...pDescriptors) {
      return new ContentDescriptorBuilder(pContentType)
      .setLabel("default summary descriptor")
      .setDescription("Default summary descriptor")
      .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList(pDescriptors)))
      .setTitleDescriptor(pDescriptors[0].getName())
      .toContentDescriptor();
   }
   
   /**
    * Fallback summary for articles whose translator gives none: an empty default group plus a
    * metadata group with display id and state. It sets no title and is not localized, even when
    * the Param has locales.
    */
   private ContentDescriptor createDefaultSummaryDescriptorForArticle(String pContentType, Param pParam) {

      final List<PropertyDescriptor> metaPropertyDescriptors = new ArrayList<PropertyDescriptor>();
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_ID);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.STATE);
      
      final ContentDescriptor descriptor = new ContentDescriptorBuilder(pContentType)
      .setURI(pParam.mContentDescriptorURI)
      .setPublication(pParam.mPublicationLink)
      .setLabel("default summary descriptor")
      .setDescription("Default summary descriptor")
      .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Collections.<PropertyDescriptor>emptyList()))
      .addPropertyGroup(new PropertyGroup("COM.DRASATIA.METADATA", metaPropertyDescriptors))
      .toContentDescriptor();
      return descriptor;
   }

   /**
    * Creates a ContentDescriptor suitable for creating persons.
    *
    * @return a ContentDescriptor with type {@code com.drasatia.person}
    */
   public ContentDescriptor createContentDescriptorForPerson(Param pParam) {
      return createContentDescriptor("com.drasatia.person", pParam);
   }
   
   /**
    * Unlike the other builders, the metadata group comes before the default group here. The full
    * descriptor uses SUR_NAME as its title while the summary uses DISPLAY_NAME.
    */
   ContentDescriptor createContentDescriptorForPersonNotCached(Param pParam) {
      List<PropertyDescriptor> metadataProperties = new ArrayList<PropertyDescriptor>();
      metadataProperties.add(ContentDescriptorArchetypes.DISPLAY_ID);
      metadataProperties.add(ContentDescriptorArchetypes.SOURCE);
      metadataProperties.add(ContentDescriptorArchetypes.SOURCEID);
      metadataProperties.add(ContentDescriptorArchetypes.DISPLAY_NAME);
      metadataProperties.add(ContentDescriptorArchetypes.USERNAME);
      metadataProperties.add(ContentDescriptorArchetypes.CREATE_DATE);
      metadataProperties.add(ContentDescriptorArchetypes.LAST_MODIFIED_DATE);
      metadataProperties.add(ContentDescriptorArchetypes.LOCK_URI);
      metadataProperties.add(ContentDescriptorArchetypes.PUBLICATION);

      List<PropertyDescriptor> defaultProperties = new ArrayList<PropertyDescriptor>();
      defaultProperties.add(ContentDescriptorArchetypes.DESCRIPTION);
      defaultProperties.add(ContentDescriptorArchetypes.FIRST_NAME);
      defaultProperties.add(ContentDescriptorArchetypes.SUR_NAME);
      defaultProperties.add(ContentDescriptorArchetypes.OCCUPATION);
      defaultProperties.add(ContentDescriptorArchetypes.ADDRESS);
      defaultProperties.add(ContentDescriptorArchetypes.POSTAL_CODE);
      defaultProperties.add(ContentDescriptorArchetypes.CITY);
      defaultProperties.add(ContentDescriptorArchetypes.PHONE_WORK);
      defaultProperties.add(ContentDescriptorArchetypes.PHONE_MOBILE);
      defaultProperties.add(ContentDescriptorArchetypes.PHONE_PRIVATE);
      defaultProperties.add(ContentDescriptorArchetypes.EMAIL_ADDRESS);

      final PropertyGroup metadataGroup = new PropertyGroup("COM.DRASATIA.METADATA", metadataProperties);
      final PropertyGroup defaultGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", defaultProperties);
      // The summary is built first so that its default group can be localized along with the main
      // groups.
      final ContentDescriptor summaryDescriptor = createDefaultSummaryDescriptor("com.drasatia.person", ContentDescriptorArchetypes.DISPLAY_NAME);
      final List<PropertyGroup> groups = Arrays.asList(metadataGroup, defaultGroup);
      if (pParam.mLocales != null) {
         localizePropertyGroup(metadataGroup, pParam.mLocales);
         localizePropertyGroup(defaultGroup, pParam.mLocales);
         // The summary's group is localized in place; createLocalizedDescriptor then rebuilds the
         // summary with the content-type label followed by the localized word for summary.
         localizePropertyGroup(summaryDescriptor.getPropertyGroup("COM.DRASATIA.DEFAULT"), pParam.mLocales);
         return createLocalizedDescriptor(
            "com.drasatia.person",
            groups,
            summaryDescriptor,
            false,
            pParam,
            ContentDescriptorArchetypes.SUR_NAME.getName(),
            null,
            createIconModules("person"));
      }
      return new ContentDescriptorBuilder("com.drasatia.person")
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroups(groups)
         .setSummaryDescriptor(summaryDescriptor)
         .setTitleDescriptor(ContentDescriptorArchetypes.SUR_NAME.getName())
         .toContentDescriptor();
   }

   
   /**
    * Creates a ContentDescriptor suitable for creating sections.
    *
    * @return a ContentDescriptor with type {@code com.drasatia.section}
    */
   public ContentDescriptor createContentDescriptorForSection(int pPublicationId, Param pParam) {
      
      // Needs a real publication id, because the builder loads that publication to list its
      // section and article layouts.
      return createContentDescriptor("com.drasatia.section", pPublicationId, pParam);
      
   }
   
   /**
    * The section descriptor has three groups: default properties organised into boxed property
    * sets, a parameters group, and metadata. Only this builder loads a publication.
    */
   ContentDescriptor createContentDescriptorForSectionNotCached(int pPublicationId, Param pParam) {
      List<PropertyDescriptor> metaPropertyDescriptors = new ArrayList<PropertyDescriptor>();
      
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.PARENT);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.CHILDREN);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.CHILD_COUNT);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_ID);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_URI);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.LOCK_URI);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.SOURCE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.SOURCEID);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.PUBLICATION);
      
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.MIRRORED_SECTION);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.MIRRORED_PUBLICATION);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DISPLAY_NAME);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.SECTION_PATH);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.INDEX_PAGES);

      metaPropertyDescriptors.add(ContentDescriptorArchetypes.INBOXES);
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.LISTS);

      // Section state options come from the type manager's section state types, with notPublished
      // shown as draft.
      metaPropertyDescriptors.add(getLegacyStatePropertyDescriptor("com.drasatia.section"));
      metaPropertyDescriptors.add(ContentDescriptorArchetypes.DRAFT_PAGE_EXISTS);

      // The order of this list matters. The property sets below cut it by index: 0 is the section
      // name, 1 the unique name, 2 to 4 directory, URI and hidden, 5 to 9 access and agreement
      // settings, and 10 and 11 the two layouts.
      List<PropertyDescriptor> defaultProperties = new ArrayList<PropertyDescriptor>();
      defaultProperties.add(ContentDescriptorArchetypes.SECTION_NAME);

      defaultProperties.add(ContentDescriptorArchetypes.UNIQUE_NAME);
      defaultProperties.add(ContentDescriptorArchetypes.DIRECTORY_NAME);
      defaultProperties.add(ContentDescriptorArchetypes.SECTION_URI);

      defaultProperties.add(ContentDescriptorArchetypes.HIDDEN);
      defaultProperties.add(ContentDescriptorArchetypes.INHERIT_ACCESS);
      defaultProperties.add(ContentDescriptorArchetypes.VIRTUAL_SOURCE);

      defaultProperties.add(ContentDescriptorArchetypes.AGREEMENT_REQUIRED);
      defaultProperties.add(ContentDescriptorArchetypes.AGREEMENT_INFO);
      defaultProperties.add(ContentDescriptorArchetypes.AGREEMENT_TYPE);

      // The Publication's layouts supply the options for the two layout selectors.
      Publication publication = mObjectLoader.getPublicationById(pPublicationId);

      // Each layout selector defaults to the first layout name, or null when the publication has
      // none.
      defaultProperties.add(getLayoutPropertyDescriptor(
         ContentDescriptorArchetypes.SECTION_LAYOUT,
         publication.getSectionLayouts()));
      defaultProperties.add(getLayoutPropertyDescriptor(
         ContentDescriptorArchetypes.ARTICLE_LAYOUT,
         publication.getArticleLayouts()));

      // The sets are subList views of defaultProperties. Inserting or removing an earlier entry
      // shifts what each set covers, and a structural change after this point invalidates the
      // views. SECTION_NAME and UNIQUE_NAME belong to no set.
      final List<PropertySet> propertySets = new ArrayList<PropertySet>(3);
      propertySets.add(new PropertySet(PropertySet.Style.BOX,
         "com.drasatia.sectionProperties", null, defaultProperties.subList(2, 5), null));
      propertySets.add(new PropertySet(PropertySet.Style.BOX,
         "com.drasatia.accessControl", null, defaultProperties.subList(5, 10), null));
      propertySets.add(new PropertySet(PropertySet.Style.BOX,
         "com.drasatia.templates", null, defaultProperties.subList(10, 12), null));

      final PropertyGroup defaultGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", "COM.DRASATIA.DEFAULT", null, defaultProperties, propertySets);
      final PropertyGroup headerGroup = new PropertyGroup("COM.DRASATIA.METADATA",
         metaPropertyDescriptors);

      List<PropertyDescriptor> sectionParameters = new ArrayList<PropertyDescriptor>();
      sectionParameters.add(ContentDescriptorArchetypes.SECTION_PARAMETERS);
      // The parameters group is named after the SECTION_PARAMETERS property, and that property is
      // its only member.
      final PropertyGroup parameters = new PropertyGroup(ContentDescriptorArchetypes.SECTION_PARAMETERS.getName(), sectionParameters);

      // Final order: default, parameters, metadata.
      final List<PropertyGroup> groups = Arrays.asList(defaultGroup, parameters, headerGroup);

      if (pParam.mLocales != null) {
         localizePropertyGroup(defaultGroup, pParam.mLocales);
         localizePropertyGroup(parameters, pParam.mLocales);
         localizePropertyGroup(headerGroup, pParam.mLocales);
         // Unlike the list and publication builders, the non-localized section path below also
         // attaches the icon module.
         return createLocalizedDescriptor("com.drasatia.section", groups, null, false, pParam,
            ContentDescriptorArchetypes.SECTION_NAME.getName(),
            null,
            createIconModules("section"));
      }
      return new ContentDescriptorBuilder("com.drasatia.section")
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroups(groups)
         .setTitleDescriptor(ContentDescriptorArchetypes.SECTION_NAME.getName())
         .addModules(createIconModules("section"))
         .toContentDescriptor();
   }

   
   
   /**
    * Creates an (uncached) ContentDescriptor suitable for deleting sections.
    *
    * @return a ContentDescriptor with type {@code com.drasatia.section.delete}
    */
   private ContentDescriptor createContentDescriptorForSectionDeleteNotCached(int pSectionId, Param pParam) {
      List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
      properties.add(ContentDescriptorArchetypes.SECTION_DELETE_TITLE);
      properties.add(ContentDescriptorArchetypes.SECTION_DELETE_REPLACEMENT);
      properties.add(ContentDescriptorArchetypes.SECTION_DELETE_CONFIRMATION);
      
      
      // No property sets are given, so the group holds just the three properties.
      final PropertyGroup propertyGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", "COM.DRASATIA.DEFAULT", null, properties, null);

      if (pParam.mLocales != null) {
         localizePropertyGroup(propertyGroup, pParam.mLocales);
         // Runs after localizePropertyGroup, so the placeholders being filled are those of the
         // localized label. Without locales the label keeps its raw placeholders.
         properties.set(1, fixLabel((CollectionPropertyDescriptor)properties.get(1), pSectionId));

         // No icon modules are passed, so the delete descriptor has none.
         return createLocalizedDescriptor("com.drasatia.section.delete", Arrays.asList(propertyGroup),
            null, false, pParam,
            ContentDescriptorArchetypes.SECTION_DELETE_TITLE.getName(),
            null,
            null);
      }

      return new ContentDescriptorBuilder("com.drasatia.section.delete")
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroup(propertyGroup)
         .setTitleDescriptor(ContentDescriptorArchetypes.SECTION_DELETE_TITLE.getName())
         .toContentDescriptor();
   }

   
   /**
    * Same shape as the delete builder, with a title and a parent selector whose label gets the
    * section name and recursive article count.
    */
   private ContentDescriptor createContentDescriptorForSectionMoveNotCached(int pSectionId, Param pParam) {
      List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
      properties.add(ContentDescriptorArchetypes.SECTION_MOVE_TITLE);
      properties.add(ContentDescriptorArchetypes.SECTION_MOVE_PARENT);
      final PropertyGroup propertyGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", "COM.DRASATIA.DEFAULT", null, properties, null);
   
      if (pParam.mLocales != null) {
         localizePropertyGroup(propertyGroup, pParam.mLocales);
         // The move label counts articles in the section and all its subsections, because the name
         // of SECTION_MOVE_PARENT does not start with the content-move prefix.
         properties.set(1, fixLabel((CollectionPropertyDescriptor)properties.get(1), pSectionId));

         return createLocalizedDescriptor("com.drasatia.section.move", Arrays.asList(propertyGroup),
            null, false, pParam,
            ContentDescriptorArchetypes.SECTION_MOVE_TITLE.getName(),
            null,
            null);
      }
   
      return new ContentDescriptorBuilder("com.drasatia.section.move")
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroup(propertyGroup)
         .setTitleDescriptor(ContentDescriptorArchetypes.SECTION_MOVE_TITLE.getName())
         .toContentDescriptor();
   }

   /**
    * Same shape again; the second property's name decides in fixLabel that only the section's own
    * articles are counted.
    */
   private ContentDescriptor createContentDescriptorForContentMoveNotCached(int pSectionId, Param pParam) {
      List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
      properties.add(ContentDescriptorArchetypes.CONTENT_MOVE_TITLE);
      properties.add(ContentDescriptorArchetypes.CONTENT_MOVE_SECTION);
      
      
      final PropertyGroup propertyGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", "COM.DRASATIA.DEFAULT", null, properties, null);

      if (pParam.mLocales != null) {
         localizePropertyGroup(propertyGroup, pParam.mLocales);
         // Filled after localization, as in the delete and move builders.
         properties.set(1, fixLabel((CollectionPropertyDescriptor)properties.get(1), pSectionId));

         return createLocalizedDescriptor("com.drasatia.content.move", Arrays.asList(propertyGroup),
            null, false, pParam,
            ContentDescriptorArchetypes.CONTENT_MOVE_TITLE.getName(),
            null,
            null);
      }

      return new ContentDescriptorBuilder("com.drasatia.content.move")
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .addPropertyGroup(propertyGroup)
         .setTitleDescriptor(ContentDescriptorArchetypes.CONTENT_MOVE_TITLE.getName())
         .toContentDescriptor();
   }

   /**
    * Returns a new CollectionPropertyDescriptor with every field copied except the label. The
    * section id must name an existing section, otherwise getSection throws
    * IllegalArgumentException.
    */
   private PropertyDescriptor fixLabel(CollectionPropertyDescriptor pPropertyDescriptor, int pSectionId) {
      final Section section = getSection(pSectionId);
      final int articleCount;
      // The content-move property counts only the section's own articles, while delete and section
      // move include subsections. For example, a section with 3 articles and subsections holding 2
      // and 1 gives 3 and 6 respectively.
      if (pPropertyDescriptor.getName().startsWith("com.drasatia.content.move")) {
         articleCount = getArticleCount(section, false);
      } else {
         articleCount = getArticleCount(section, true);
      }
      // The label must be non-null. StringUtils.replace passes a null through, and the replaceAll
      // call below would then throw NullPointerException.
      String label = pPropertyDescriptor.getLabel();
      // StringUtils.replace treats the section name literally, so characters such as $ in a name
      // need no escaping.
      label = StringUtils.replace(label, "{name}", section.getName());
      // A regex replace is harmless here because the replacement is only digits.
      label = label.replaceAll("\\{count\\}", String.valueOf(articleCount));
      return new CollectionPropertyDescriptor(
         pPropertyDescriptor.getName(),
         label,
         pPropertyDescriptor.getDescription(),
         pPropertyDescriptor.getMimetype(),
         (String) pPropertyDescriptor.getDefaultValue(),
         pPropertyDescriptor.getConstraints(),
         pPropertyDescriptor.getModules(),
         pPropertyDescriptor.isReadOnly(),
         pPropertyDescriptor.getSource(),
         pPropertyDescriptor.getSelect(),
         pPropertyDescriptor.getLinkRelation());
   }

   /**
    * Converts a missing section into IllegalArgumentException and keeps the original exception as
    * the cause.
    */
   private Section getSection(int pSectionId) {
      try {
         return getObjectLoader().getSection(pSectionId);
      } catch (NoSuchObjectException e) {
         throw new IllegalArgumentException("No section found with id " + pSectionId, e);
      }
   }

   /**
    * Recursive over the section tree. A virtual section adds none of its own articles, but its
    * subsections are still counted when pIncludeSubSections is true.
    */
   private int getArticleCount(Section pSection, boolean pIncludeSubSections) {
      int count = 0;
      if (!(pSection instanceof VirtualSection)) {
         count = pSection.getHomeArticleIds(false).length;
      }
      if (pIncludeSubSections) {
         for (final Iterator<Section> i = Arrays.asList(pSection.getSubSections()).iterator(); i.hasNext();) {
            final Section subSection = i.next();
            count += getArticleCount(subSection, pIncludeSubSections);
         }
      }
      return count;
   }

   /**
    * A new mutable list each call, with one UI-namespace module named icon whose value is the
    * given icon name.
    */
   private List<Module> createIconModules(String pIconName) {
      List<Module> modules = new ArrayList<Module>();
      modules.add(new ModuleImpl(
         ModuleUtil.UI_MODULE_NAMESPACE,
         "icon",
         pIconName,
         null,
         null));
      return  modules;
   }
   
   /**
    * Creates an (uncached) ContentDescriptor suitable for creating index pages.
    *
    * @return a ContentDescriptor with type {@code com.drasatia.index-page}
    */
   public ContentDescriptor createContentDescriptorForIndexPage(int pPublicationID, Param pParam) {
      final Param param = pParam == null ? Param.NULL : pParam;
      List<PropertyDescriptor> defaultProperties = new ArrayList<PropertyDescriptor>();
      defaultProperties.add(ContentDescriptorArchetypes.DISPLAY_URI);
      // A copy of the INDEX_PAGE_DESCRIPTOR archetype whose options are the root layout groups of
      // this publication, localized by the layout group manager.
      defaultProperties.add(new SingleSelectionPropertyDescriptor(
         ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getName(),
         ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getType(),
         ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getMimetype(),
         ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getDefaultValue(),
         ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getConstraints(),
         getIndexPageDescriptorOptions(param.mLocales, pPublicationID)));
      defaultProperties.add(ContentDescriptorArchetypes.NAME);
      defaultProperties.add(ContentDescriptorArchetypes.INDEX_PAGE);

      final PropertyGroup defaultGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", defaultProperties);
      List<PropertyDescriptor> metadataProperties = new ArrayList<PropertyDescriptor>();
      metadataProperties.add(ContentDescriptorArchetypes.DISPLAY_ID);
      metadataProperties.add(ContentDescriptorArchetypes.LOCK_URI);
      metadataProperties.add(ContentDescriptorArchetypes.CREATE_DATE);
      metadataProperties.add(ContentDescriptorArchetypes.ACTIVATE_DATE);
      metadataProperties.add(ContentDescriptorArchetypes.EXPIRE_DATE);
      metadataProperties.add(ContentDescriptorArchetypes.TYPE);
      metadataProperties.add(ContentDescriptorArchetypes.PARENT);

      final PropertyGroup propertiesGroup = new PropertyGroup("COM.DRASATIA.METADATA", metadataProperties);
      final List<PropertyGroup> groups = Arrays.asList(defaultGroup, propertiesGroup);

      if (param.mLocales != null) {
         localizePropertyGroup(defaultGroup, param.mLocales);
         localizePropertyGroup(propertiesGroup, param.mLocales);
         // Only this localized path allows invalid properties. The non-localized builder below
         // sets no such flag.
         return createLocalizedDescriptor(
            "com.drasatia.index-page",
            groups,
            null,
            true,
            param,
            ContentDescriptorArchetypes.NAME.getName(),
            null,
            createIconModules("page"));
      }

      return new ContentDescriptorBuilder("com.drasatia.index-page")
         .setURI(param.mContentDescriptorURI)
         .setPublication(param.mPublicationLink)
         .addPropertyGroups(groups)
         .setTitleDescriptor(ContentDescriptorArchetypes.NAME.getName())
         .toContentDescriptor();
   }
   
   /**
    * Only root group descriptors become options, each with the GroupDescriptor object itself as
    * its value. Their order follows the map's iteration order.
    */
   private List<EnumerationOption> getIndexPageDescriptorOptions(List<Locale> pLocales, int pPublicationID) {
      final Map<String, GroupDescriptor> groupDescriptors =
         mLayoutGroupDefinitionManager.getLayoutGroupDescriptors(pPublicationID, pLocales);
      final List<EnumerationOption> descriptors = new ArrayList<EnumerationOption>();
      
      for (final GroupDescriptor group : groupDescriptors.values()) {
         if (group.isRoot()) {
            descriptors.add(new EnumerationOption(group,
               group.getLabel(),
               group.getDescription(),
               null));
         }
      }
      return descriptors;
   }

   /**
    * Lists state URIs rather than enumeration options; which URI set is used depends on staging
    * (see getArticleStateURIs).
    */
   private PropertyDescriptor getStatePropertyDescriptor(ArticleType pArticleType) {
      return new StatePropertyDescriptor(ContentDescriptorArchetypes.CONTENT_STATE.getName(), getArticleStateURIs(pArticleType));
   }

   /**
    * Both validations throw IllegalArgumentException. Sections read section state types and show
    * notPublished as draft; every other legacy type reads entity state types and shows created as
    * draft.
    */
   private PropertyDescriptor getLegacyStatePropertyDescriptor(String pContentType) {
      Validate.isTrue(ContentDescriptorArchetypes.isLegacyContentType(pContentType), "Not a legacy content type: ", pContentType); 
      Validate.notNull(mTypeManager, "typeManager property may not be null");

      final neo.xredsys.api.Type[] stateTypes;
      final String replaceWithDraft;
      if ("com.drasatia.section".equals(pContentType)) {
         stateTypes = mTypeManager.getTypes(neo.xredsys.api.Type.SectionStateType);
         replaceWithDraft = NOT_PUBLISHED;
      } else {
         stateTypes =mTypeManager.getTypes(neo.xredsys.api.Type.EntityStateType);
         replaceWithDraft = CREATED;
      }
      final List<EnumerationOption> states = convertStates(stateTypes, replaceWithDraft);
      return new SingleSelectionPropertyDescriptor(ContentDescriptorArchetypes.STATE.getName(),
            ContentDescriptorArchetypes.STATE.getType(),
            ContentDescriptorArchetypes.STATE.getMimetype(),
            ContentDescriptorArchetypes.STATE.getDefaultValue(),
            ContentDescriptorArchetypes.STATE.getConstraints(), states);
   }
   
   /**
    * The result order comes from STATES, not from the type manager. Names that are not in STATES
    * are dropped, and duplicate names collapse into one option. For example, {created, submitted,
    * preview, published, archived} with created as the replacement yields draft, submitted,
    * published.
    */
   private List<EnumerationOption> convertStates(neo.xredsys.api.Type[] pStateTypes, String pReplaceWithDraft) {
      Validate.notNull(pStateTypes, "pStateTypes mustn't be null");
      final Map<String, EnumerationOption> stateMap = new HashMap<String, EnumerationOption>();
      for (neo.xredsys.api.Type stateType : pStateTypes) {
         String name = stateType.getName();
         // preview is always skipped. created is skipped only when no replacement name is given;
         // otherwise it is kept so that it can be renamed below.
         if (!PREVIEW.equals(name) && (pReplaceWithDraft != null || !CREATED.equals(name))) {

            if (pReplaceWithDraft != null && pReplaceWithDraft.equals(name)) {
               name = DRAFT;
            }
            // The icon name uses the name after the rename, so a renamed state gets the draft
            // icon.
            final List<Module> modules = createIconModules("content-state-" + name);
            stateMap.put(name, new EnumerationOption(name, name, null, modules));
         }
      }
      List<EnumerationOption> states = new ArrayList<EnumerationOption>();
      // Looking each STATES entry up in the map imposes a fixed order and drops states that are
      // not in the list.
      for (String stateName : STATES) {
         EnumerationOption option = stateMap.get(stateName);
         if (option != null) {
             states.add(option);
         }
     }
      return states;
   }
   
   /**
    * The staging check uses the current user's owner publication, or -1 when there is no current
    * user. Staging yields all eight STATES as URIs under the state path, and otherwise the five
    * legacy states under its legacy segment.
    */
   public List<URI> getArticleStateURIs(ArticleType pArticleType) {
      final Person currentUser = APIUtil.getCurrentUser();
      final int publicationId = currentUser == null ? -1 : currentUser.getOwnerPublicationId();
      final boolean stagingEnabled = ArticleUtils.isStagingEnabled(pArticleType, publicationId, getObjectLoader());
      if (stagingEnabled) {
         // Lists.transform returns a lazy view, so each URI is created again every time an element
         // is read.
         return Lists.transform(STATES, new Function<String, URI>() {

            @Override
            public URI apply(String pStateName) {
               return URI.create(String.format("drasatia/content/state/%s", pStateName));
            }
            
         });
      }
      return Lists.transform(LEGACY_STATES, new Function<String, URI>() {

         @Override
         public URI apply(String pStateName) {
            return URI.create(String.format("drasatia/content/state/legacy/%s", pStateName));
         }
         
      });
   }   

   /**
    * Copies the archetype's name, type, mimetype and constraints, and replaces its default and
    * options with the given layouts. An empty layout list gives a null default and no options.
    */
   private PropertyDescriptor getLayoutPropertyDescriptor(PropertyDescriptor pPropertyDescriptor,
      List<Layout> pLayouts) {
      return new SingleSelectionPropertyDescriptor(pPropertyDescriptor.getName(),
         pPropertyDescriptor.getType(), pPropertyDescriptor.getMimetype(),
         pLayouts.isEmpty() ? null : pLayouts.get(0).getName(),
         pPropertyDescriptor.getConstraints(), convertLayouts(pLayouts));
   }

   /**
    * Each layout's name serves as both option value and label, and no description or modules are
    * added.
    */
   private List<EnumerationOption> convertLayouts(List<Layout> pLayouts) {
      List<EnumerationOption> options = new ArrayList<EnumerationOption>(pLayouts.size());
      for (Layout layout : pLayouts) {
         options.add(new EnumerationOption(layout.getName(), layout.getName(), null, null));
      }
      return options;
   }
   
   
   /**
    * The descriptors inside each group are reused as they are, so callers must localize them first
    * with localizePropertyGroup. This method localizes only the descriptor label and description,
    * the group labels and the property set labels.
    */
   private ContentDescriptor createLocalizedDescriptor(String pContentType, List<PropertyGroup> pGroups, ContentDescriptor pSummaryDescriptor, boolean pAllowInvalidProperties, Param pParam, String pTitleDescriptorName, String pBinaryDescriptorName, List<Module> pModules) {
      // The content-type label must exist in the bundle; its description may be missing.
      final String label = getLocalizedString(pContentType, pParam.mLocales, false);
      final String description = getLocalizedString(pContentType + ".description", pParam.mLocales, true);
      ContentDescriptor summaryDescriptor = pSummaryDescriptor;
      if (summaryDescriptor != null) {
         final String summaryString = getLocalizedString("summary", pParam.mLocales, false);
         // The summary keeps its groups, title and binary property but takes this descriptor's
         // type, URI and publication. Its label is the type label, a space and the localized
         // summary word, for example Person Summary. A missing description stays null.
         summaryDescriptor = new ContentDescriptorBuilder(pContentType)
            .setURI(pParam.mContentDescriptorURI)
            .setPublication(pParam.mPublicationLink)
            .setLabel(label + " " + summaryString)
            .setDescription(description != null ? description + " " + summaryString : null)
            .addPropertyGroups(summaryDescriptor.getPropertyGroups())
            .setTitleDescriptor(summaryDescriptor.getTitleProperty().getName())
            .setBinaryDescriptor(summaryDescriptor.getBinaryProperty() == null ? null : summaryDescriptor.getBinaryProperty().getName())
            .toContentDescriptor();
      }
      // New groups are built because the group label and description are fixed when a
      // PropertyGroup is constructed.
      final List<PropertyGroup> groups = new ArrayList<PropertyGroup>(pGroups.size());
      for (PropertyGroup group : pGroups) {
         final String groupName = group.getName();
         final String groupLabel = getLocalizedString(groupName, pParam.mLocales, false);
         final String groupDescription = getLocalizedString(groupName.concat(".description"), pParam.mLocales, true);
         final List<PropertyDescriptor> propertyDescriptors = group.getPropertyDescriptors();
         // The sets are copied before being replaced, so the original group's set list is not
         // written to.
         final List<PropertySet> propertySets = new ArrayList<PropertySet>(group.getPropertySets());
         for (int i = 0; i < propertySets.size(); i++) {
            propertySets.set(i, localizePropertySet(propertySets.get(i), pParam.mLocales));
         }
         groups.add(new PropertyGroup(groupName, groupLabel, groupDescription, propertyDescriptors, propertySets));
      }
      // A null module list becomes an empty one, so the builder always receives a list.
      final List<Module> modules = pModules == null ? Collections.<Module>emptyList() : pModules;
      return new ContentDescriptorBuilder(pContentType)
         .setURI(pParam.mContentDescriptorURI)
         .setPublication(pParam.mPublicationLink)
         .setLabel(label)
         .setDescription(description)
         .addPropertyGroups(groups)
         .setSummaryDescriptor(summaryDescriptor)
         .setTitleDescriptor(pTitleDescriptorName)
         .setBinaryDescriptor(pBinaryDescriptorName)
         .setAllowInvalidProperties(pAllowInvalidProperties)
         .addModules(modules)
         .toContentDescriptor();
   }
   
   /**
    * The set's current label is used as the resource key, and both lookups allow a missing entry.
    * Style, descriptors and modules are carried over unchanged.
    */
   private PropertySet localizePropertySet(PropertySet pPropertySet, List<Locale> pLocales) {
      final String key = pPropertySet.getLabel();
      final String label = getLocalizedString(key, pLocales, true);
      final String description = getLocalizedString(key.concat(".description"), pLocales, true);
      return new PropertySet(pPropertySet.getStyle(), label, description, pPropertySet.getPropertyDescriptors(), pPropertySet.getModules());
   }

   /**
    * Replaces each entry in place through set(), so the group's list must support set; the
    * fixed-size lists from Arrays.asList do.
    */
   private void localizePropertyGroup(PropertyGroup pPropertyGroup, List<Locale> pLocales) {
      List<PropertyDescriptor> propertyDescriptors = pPropertyGroup.getPropertyDescriptors();
      for (int i = 0; i < propertyDescriptors.size(); i++) {
         PropertyDescriptor propertyDescriptor = propertyDescriptors.get(i);
         propertyDescriptors.set(i,
            mPropertyDescriptorLocalizer.getLocalizedPropertyDescriptor(pLocales,
               propertyDescriptor));
      }
   }

   /**
    * Both checks run before the terminal is registered, so a missing bus or cache stops the
    * service from starting instead of failing on the first payload.
    */
   @Override
   protected void startService() throws IllegalStateException, IllegalArgumentException,
         Exception
   {
      Validate.notNull(getBus(), "Bus is not set, will not start the '" + getClass().getName() + "' service");      
      Validate.notNull(getCache(), "Cache is not set, will not start the '" + getClass().getName() + "' service");      
      // Without this registration, resource changes would never flush cached descriptors.
      getBus().registerTerminal(mTerminal);
   }


   @Override
   protected void stopService() throws IllegalStateException, Exception
   {
      // Unregisters the same terminal instance that startService registered.
      getBus().unregisterTerminal(mTerminal);
   }

   /**
    * Set through setBus and required by startService. This field is separate from anything the
    * base service may hold.
    */
   private ComponentBus bus;
   
   public ComponentBus getBus()
   {
      return bus;
   }
   
   public void setBus(ComponentBus pBus)
   {
      bus = pBus;
   }
   
   /**
    * Immutable value object that selects the localized or plain path and supplies the URI and
    * publication link for every descriptor. Because it is part of each cache key, it defines
    * equals and hashCode over all three fields.
    */
   public static final class Param {

      /**
       * All fields are null, so it selects the non-localized path with no URI and no publication
       * link.
       */
      public static final Param NULL = Param.of(null, null, null);

      private final URI mContentDescriptorURI;
      private final Link mPublicationLink;
      private final List<Locale> mLocales;

      private Param(URI pContentDescriptorURI, Link pPublicationLink, List<Locale> pLocales) {
         mContentDescriptorURI = pContentDescriptorURI;
         mPublicationLink = pPublicationLink;
         mLocales = pLocales;
      }

      public boolean equals(Object pThat) {
         if (pThat == null) {
            return false;
         }
         if (pThat == this) {
            return true;
         }
         // An exact class comparison, so only Param instances can be equal.
         if (pThat.getClass() != getClass()) {
            return false;
         }
         final Param that = (Param) pThat;
         return new EqualsBuilder()
            .append(mContentDescriptorURI, that.mContentDescriptorURI)
            .append(mPublicationLink, that.mPublicationLink)
            .append(mLocales, that.mLocales)
            .isEquals();

      }

      public int hashCode() {
         // HashCodeBuilder requires an odd, non-zero seed and multiplier, which both of these are.
         // The hash covers the same three fields as equals.
         return new HashCodeBuilder(23, 29)
            .append(mContentDescriptorURI)
            .append(mPublicationLink)
            .append(mLocales)
            .toHashCode();
      }

      /**
       * Wraps the publication URI and name in a Link with a fixed publication relation type and an
       * Atom entry mime type. A Link is created even when the URI and name are null.
       */
      public static Param of(URI pContentDescriptorURI, URI pPublicationURI,
         String pPublicationName, List<Locale> pLocales) {
         return new Param(pContentDescriptorURI, new Link(pPublicationURI,
            "http://www.vizrt.com/types/relation/publication",
            "application/atom+xml; type=entry", pPublicationName), pLocales);
      }

      /**
       * Takes an already-built Link, which NULL relies on so that it can pass a null link.
       */
      public static Param of(URI pContentDescriptorURI, Link pPublicationLink,
         List<Locale> pLocales) {
         return new Param(pContentDescriptorURI, pPublicationLink, pLocales);
      }
   }

}
