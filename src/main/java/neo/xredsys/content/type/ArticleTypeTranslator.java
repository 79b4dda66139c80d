/*
 * Turns an ArticleType definition into a ContentDescriptor. Each panel becomes a property group of
 * field descriptors, followed by its option fields and relation types, and the panel's field sets
 * are linked to those descriptors. Each field's type code picks a Java class, a set of constraints
 * and a specialised descriptor (map, selection, link, schedule, date, collection or plain), and
 * array fields are wrapped in list descriptors. Labels and descriptions come from UI modules
 * localized for the request locales, falling back to capitalised names. The NamedServiceResolver
 * must be set before translating any type whose modules include an html editor module.
 */
package neo.xredsys.content.type;

import com.drasatia.abdera.vdf.Select;
import com.drasatia.common.util.LocaleUtil;
import com.drasatia.domain.Constraint;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.PropertySet;
import com.drasatia.domain.SchedulePropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.domain.constraint.CompositeConstraint;
import com.drasatia.domain.constraint.ElementCountConstraint;
import com.drasatia.domain.constraint.LinkContentTypeConstraint;
import com.drasatia.domain.constraint.MaximumCharacterConstraint;
import com.drasatia.domain.constraint.MaximumCharacterXHTMLConstraint;
import com.drasatia.domain.constraint.NotNullConstraint;
import com.drasatia.domain.constraint.RangeConstraint;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.module.CanContainModules;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleImpl;
import com.drasatia.module.ModuleUtil;
import com.drasatia.resolver.NamedServiceResolver;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ArticleTypeTranslator {

    /**
     * Pattern for parsing date field default values: year-month-day, a literal T,
     * hours:minutes:seconds and a literal Z. The Z is quoted text, not an offset, so
     * createDatePropertyDescriptor sets UTC on the parser itself.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Appended to relation type property names only when suffixHack enables it, so a relation type
     * RELATED becomes RELATEDRELATION.
     */
    public static final String DEFAULT_SUFFIX_OF_RELATION_TYPE_NAME = "RELATION";

    /**
     * UI module element name read for localized descriptions of panels, fields, field sets,
     * options, summaries and relation types.
     */
    private final static String DESCRIPTION_ELEMENT = "description";

    /**
     * UI module element name read for localized labels, with a capitalised name as the usual
     * fallback.
     */
    private final static String LABEL_ELEMENT = "label";

    /**
     * Link relation that marks the field whose name becomes the descriptor's binary descriptor.
     */
    private static final String EDIT_MEDIA_RELATION = "com.drasatia.edit-media";

    /**
     * UI module element on a panel that places a relation type on that panel instead of the first
     * property group.
     */
    public static final String REF_RELATION_TYPE = "ref-relation-type";

    /**
     * Attribute of a ref-relation-type module holding the reference passed to
     * ArticleType.getRelationType.
     */
    public static final String REF_RELATION_TYPE_REFERENCE = "ref";

    /**
     * Logs default values that cannot be parsed as a URI or a number.
     */
    private static Logger LOGGER = Logger.getLogger(ArticleTypeTranslator.class);

    private TypeManager mTypeManager;

    /**
     * Read by createClientSideModule to turn the name of an html editor module into a src URI.
     */
    private NamedServiceResolver mNamedServiceResolver;

    public TypeManager getTypeManager() {
        return mTypeManager;
    }

    public void setTypeManager(final TypeManager pTypeManager) {
        mTypeManager = pTypeManager;
    }

    public NamedServiceResolver getNamedServiceResolver() {
        return mNamedServiceResolver;
    }

    public void setNamedServiceResolver(final NamedServiceResolver pNamedServiceResolver) {
        mNamedServiceResolver = pNamedServiceResolver;
    }

    /**
     * Creates a {@code ContentDescriptor} by introspecting an Drasatia {@code ArticleType}
     * Takes {@code Publication} into account.
     *
     * @param pArticleType
     *            The Drasatia {@code ArticleType}
     * @param pRequestLocales
     *            locales to base the label and description on
     * @param pContentDescriptorURI
     *            the URI to this {@code ContentDescriptor}
     * @param pPublicationLink
     *            the publicationLink to the publication this {@code ConentDescriptor} is located under.
     * @return Returns a {@code ContentDescriptor}
     */
    public ContentDescriptor toContentDescriptor(final ArticleType pArticleType, final List<Locale> pRequestLocales,
                final URI pContentDescriptorURI, final com.drasatia.domain.Link pPublicationLink) {

        // Stays null unless some top-level field is a link with the edit-media relation.
        String binaryDescriptor = null;

        // Sized for one group per panel; option groups and the tag group may still make the list
        // grow.
        final List<PropertyGroup> propertyGroups = new ArrayList<PropertyGroup>(pArticleType.getPanels().length);
        // Relation types placed on some panel; later removed from the full list so each lands in
        // exactly one group.
        final Set<RelationType> alreadyAddedRelationTypes = new HashSet<RelationType>();

        for (final Panel panel : pArticleType.getPanels()) {

            // Keyed by lower-cased field name so field-set lookups match regardless of case. The
            // LinkedHashMap keeps the panel's field order, and a second field with the same name
            // ignoring case replaces the first value but keeps the first position.
            final Map<String, PropertyDescriptor> propertyDescriptors =
                        new LinkedHashMap<String, PropertyDescriptor>(panel.getFields().length);

            // Falls back to the panel name lower-cased and capitalised, so a panel named MAIN gets
            // the label Main.
            final String panelLabel = extractLocalizedFieldLabel(panel, pRequestLocales, panel.getName());
            final String panelDescription =
                        ModuleUtil.getLocalizedValue(pRequestLocales, panel
                                    .getModules(ModuleUtil.UI_MODULE_NAMESPACE, DESCRIPTION_ELEMENT));

            // Collects option fields from all fields of this panel; they go into one separate
            // group placed right after the panel's group.
            final List<PropertyDescriptor> optionsDescriptors = new ArrayList<PropertyDescriptor>();

            // run through fields and create field descriptors.
            for (final Field field : panel.getFields()) {
                // The article type's title name is passed so the title field gets a required
                // constraint even when it allows empty values.
                final PropertyDescriptor propertyDescriptor =
                            createFieldDescriptor(pArticleType.getTitle(), field, pRequestLocales);

                // create any option fields
                if (!field.getOptionFields().isEmpty()) {
                    // Each option descriptor is named base-field:option-field, so option caption
                    // of field image becomes image:caption.
                    for (final Field optionField : field.getOptionFields()) {
                        optionsDescriptors.add(createOptionFieldDescriptor(pArticleType, field.getName(), optionField,
                                    pRequestLocales));
                    }
                }

                // Stored under the lower-cased name for the field-set lookups below; the
                // descriptor keeps its own name as given.
                propertyDescriptors.put(propertyDescriptor.getName().toLowerCase(), propertyDescriptor);
            }

            final List<PropertySet> propertySets = new ArrayList<PropertySet>(panel.getFieldSets().length);

            // Field sets refer to fields by name and get no descriptors of their own. Each field
            // is looked up in this panel's map, and names not found there are dropped by the null
            // filter.
            for (final FieldSet fieldSet : panel.getFieldSets()) {
                // Guava's transform and filter return lazy views, so the lookups run whenever the
                // set is iterated. The map is complete at that point, which keeps the results
                // stable.
                final Collection<PropertyDescriptor> converted =
                            Collections2.filter(Collections2.transform(fieldSet.getFields(),
                                        new Function<Field, PropertyDescriptor>() {

                                            @Override
                                            public PropertyDescriptor apply(final Field pField) {
                                                return propertyDescriptors.get(pField.getName().toLowerCase());
                                            }

                                        }), new Predicate<PropertyDescriptor>() {

                                        @Override
                                        public boolean apply(final PropertyDescriptor pPropertyDescriptor) {
                                            return pPropertyDescriptor != null;
                                        }

                                    });
                // A field set with no matching fields on this panel produces no PropertySet.
                if (!converted.isEmpty()) {
                    // The style is matched by enum constant name; a field-set style with no
                    // PropertySet.Style constant of the same name makes valueOf throw
                    // IllegalArgumentException.
                    final PropertySet.Style style = PropertySet.Style.valueOf(fieldSet.getStyle().name());
                    final String label =
                                ModuleUtil.getLocalizedValue(pRequestLocales, fieldSet.getModules(
                                            ModuleUtil.UI_MODULE_NAMESPACE, LABEL_ELEMENT));
                    final String description =
                                ModuleUtil.getLocalizedValue(pRequestLocales, fieldSet.getModules(
                                            ModuleUtil.UI_MODULE_NAMESPACE, DESCRIPTION_ELEMENT));
                    final PropertySet propertySet =
                                new PropertySet(style, label, description, converted, fieldSet.getModules());
                    propertySets.add(propertySet);
                }
            }

            // The group gets a new list built from the map values in panel field order; relation
            // type descriptors for this panel are added to the group through
            // getPropertyDescriptors below.
            final PropertyGroup panelGroup =
                        new PropertyGroup(panel.getName(), panelLabel, panelDescription, new ArrayList(propertyDescriptors
                                    .values()), propertySets);
            propertyGroups.add(panelGroup);

            // The label comes from a resource bundle keyed by this class name, and the group name
            // is fixed, so several panels with options each add a group with the same name.
            if (!optionsDescriptors.isEmpty()) {
                final String pResourceKey = "com.drasatia.options.label";
                final String localizedLabel =
                            LocaleUtil.getLocalizedString(ArticleTypeTranslator.class.getName(), pResourceKey,
                                        pRequestLocales, false);
                propertyGroups.add(new PropertyGroup("COM.DRASATIA.OPTION", localizedLabel,
                            optionsDescriptors));
            }

            // need to handle relation types for the panel here, otherwise they'll go into the first propertygroup.
            final List<RelationType> typesOnThisPanel = new ArrayList<RelationType>();
            // Each ref-relation-type module names one relation type through its ref attribute.
            // References the article type cannot resolve return null and are skipped, so they are
            // neither placed here nor excluded later.
            for (final Module relationType : panel.getModules(ModuleUtil.UI_MODULE_NAMESPACE, REF_RELATION_TYPE)) {

                final RelationType rType =
                            pArticleType.getRelationType(relationType.getAttributes().get(
                                        REF_RELATION_TYPE_REFERENCE));
                if (rType != null) {
                    typesOnThisPanel.add(rType);
                    alreadyAddedRelationTypes.add(rType);
                }
            }

            // Placed after the panel's fields, one list property per relation type, named with the
            // suffix chosen by suffixHack.
            handleRelationTypes(typesOnThisPanel, pRequestLocales, panelGroup.getPropertyDescriptors(), suffixHack());

        }

        // the first link field with the edit-media relation holds the binary
        for (final Field field : pArticleType.getFields()) {
            // The Link cast depends on the LINK type-code check coming first in the condition.
            // Only the first matching field counts because of the break.
            if ((field.getType().getType() == Type.LINK)
                        && EDIT_MEDIA_RELATION.equals(((Link) field.getType()).getRelation())) {
                binaryDescriptor = field.getName();
                break;
            }
        }

        // The tag group is added after all panel groups, so it can only be first when the type has
        // no panels.
        addTagDescriptor(pArticleType, propertyGroups, pContentDescriptorURI);

        // add a default property group if not already present
        if (propertyGroups.size() == 0) {
            propertyGroups
                        .add(new PropertyGroup("COM.DRASATIA.DEFAULT", "COM.DRASATIA.DEFAULT", null, new ArrayList<>()));
        }

        // Relation types not placed on any panel go into the first property group.
        final List<RelationType> relationTypes =
                    new ArrayList(Arrays.asList(pArticleType.getRelationTypes() == null ? new RelationType[0]
                                : pArticleType.getRelationTypes()));
        relationTypes.removeAll(alreadyAddedRelationTypes);

        final PropertyGroup pg_first = propertyGroups.get(0);
        // Three cases: unplaced relation types go into the first group; with no relation types at
        // all the generic RELATIONS archetype is added there; when every relation type sits on a
        // panel, nothing is added.
        if (relationTypes.size() > 0) {
            handleRelationTypes(relationTypes, pRequestLocales, pg_first.getPropertyDescriptors(), suffixHack());
        } else if (alreadyAddedRelationTypes.size() == 0) {
            pg_first.getPropertyDescriptors().add(ContentDescriptorArchetypes.RELATIONS);
        }

        String contentDescriptorLabel =
                    ModuleUtil.getLocalizedValue(pRequestLocales,
                                pArticleType.getModules(ModuleUtil.UI_MODULE_NAMESPACE, LABEL_ELEMENT));
        // Falls back to the type name, lower-cased and capitalised, so type NEWS gets the label
        // News.
        if (StringUtils.isBlank(contentDescriptorLabel)) {
            contentDescriptorLabel = StringUtils.capitalize(pArticleType.getName().toLowerCase());
        }
        final String contentDescriptorDescription =
                    ModuleUtil.getLocalizedValue(pRequestLocales,
                                pArticleType.getModules(ModuleUtil.UI_MODULE_NAMESPACE, DESCRIPTION_ELEMENT));

        final Summary summary = pArticleType.getSummary();
        ContentDescriptor summaryDescriptor = null;
        // The summary gets its own descriptor with a default group of its fields and relation
        // types, plus a metadata group of display id and state; no summary leaves the summary
        // descriptor null.
        if (summary != null) {
            String summaryLabel =
                        ModuleUtil
                                    .getLocalizedValue(pRequestLocales, summary.getModules(
                                                ModuleUtil.UI_MODULE_NAMESPACE, LABEL_ELEMENT));
            if (StringUtils.isBlank(summaryLabel)) {
                // Blank summary label and description fall back to the article type's own values
                // worked out above.
                summaryLabel = contentDescriptorLabel;
            }
            String summaryDescription =
                        ModuleUtil.getLocalizedValue(pRequestLocales, summary.getModules(
                                    ModuleUtil.UI_MODULE_NAMESPACE, DESCRIPTION_ELEMENT));

            if (StringUtils.isBlank(summaryDescription)) {
                summaryDescription = contentDescriptorDescription;
            }

            final List<PropertyDescriptor> descriptors = new ArrayList();
            for (final Field field : summary.getFields()) {
                // A null title name means summary fields get a required constraint only when they
                // disallow empty values.
                final PropertyDescriptor propertyDescriptor = createFieldDescriptor(null, field, pRequestLocales);
                descriptors.add(propertyDescriptor);
            }

            final PropertyGroup defaultPropertyGroup = new PropertyGroup("COM.DRASATIA.DEFAULT", descriptors);

            // Summary relation types get no suffix, whatever the system property says.
            handleRelationTypes(summary.getRelationTypes(), pRequestLocales, defaultPropertyGroup
                        .getPropertyDescriptors(), "");

            final PropertyGroup metadataPropertyGroup =
                        new PropertyGroup("COM.DRASATIA.METADATA", Arrays.asList(ContentDescriptorArchetypes.DISPLAY_ID,
                                    ContentDescriptorArchetypes.STATE));

            // The summary's title descriptor is the name of its first field, or null when the
            // summary has no fields.
            summaryDescriptor =
                        new ContentDescriptorBuilder(pArticleType.getName())
                                    .setVersion(pArticleType.getVersion())
                                    .setURI(pContentDescriptorURI)
                                    .setPublication(pPublicationLink)
                                    .setLabel(summaryLabel)
                                    .setDescription(summaryDescription)
                                    .addPropertyGroup(defaultPropertyGroup)
                                    .addPropertyGroup(metadataPropertyGroup)
                                    .setTitleDescriptor(
                                                descriptors.size() > 0 ? defaultPropertyGroup.getPropertyDescriptors()
                                                            .get(0).getName() : null).addModules(extractModules(summary))
                                    .toContentDescriptor();

        }
        // Modules are copied through createClientSideModule, so html editor modules carry resolved
        // src attributes.
        final List<Module> modules = extractModules(pArticleType);

        // The title descriptor is the article type's title name as given, and the binary
        // descriptor is the edit-media field found above or null.
        return new ContentDescriptorBuilder(pArticleType.getName()).setVersion(pArticleType.getVersion())
                    .setURI(pContentDescriptorURI).setPublication(pPublicationLink).setLabel(contentDescriptorLabel)
                    .setDescription(contentDescriptorDescription).addPropertyGroups(propertyGroups)
                    .setSummaryDescriptor(summaryDescriptor).setTitleDescriptor(pArticleType.getTitle())
                    .setBinaryDescriptor(binaryDescriptor).addModules(modules).toContentDescriptor();
    }

    /**
     * Appends the tag-scheme group to the list when getTagPropertyGroup builds one; otherwise the
     * list is left unchanged.
     */
    void addTagDescriptor(final ArticleType pArticleType, final List<PropertyGroup> pPropertyGroups,
                final URI pContentDescriptorURI) {

        final PropertyGroup tagPropertyGroup = getTagPropertyGroup(pArticleType, pContentDescriptorURI);
        if (tagPropertyGroup != null) {
            pPropertyGroups.add(tagPropertyGroup);
        }
    }

    /**
     * Returns null when no descriptor URI is given, because the tag lookup URI is resolved against
     * it, and also when the type has no tag-scheme modules.
     */
    private PropertyGroup getTagPropertyGroup(final ArticleType pArticleType, final URI pContentDescriptorURI) {
        if (pContentDescriptorURI == null) {
            return null;
        } else {
            final List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
            for (final Module module : pArticleType.getModules(Module.UI_MODULE_NAMESPACE,
                        "tag-scheme")) {
                // Each tag entry is a map of two properties: the tag itself and its relevance.
                final List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
                // The tag source is resolved relative to the descriptor URI by standard URI
                // resolution, so a descriptor path of /api/types/news gives /api/classification.
                propertyDescriptors.add(new CollectionPropertyDescriptor("tag", "Tag", null, "text/plain", // fixme:
                            // constant
                            null, // default value
                            null, // constraints
                            null, // modules
                            false, // readonly
                            pContentDescriptorURI.resolve("../classification"), Select.TITLE, null));
                // Relevance is a Double that defaults to 1.0.
                propertyDescriptors.add(new PropertyDescriptor("relevance", Double.class, "Tag relevance", // I18nize
                            null, // fieldDescription,
                            "text/plain", Double.valueOf(1.0), null, null, false));
                final MapPropertyDescriptor payload =
                            new MapPropertyDescriptor("Payload", null, propertyDescriptors, false);

                // Each tag-scheme module contributes one list property named tags whose elements
                // follow the payload map.
                final PropertyDescriptor listPropertyDescriptor =
                            new ListPropertyDescriptor("tags", "Tag",
                                        null, "text/plain", null, null,
                                        null, payload, false);

                list.add(listPropertyDescriptor);

            }
            if (list.isEmpty()) {
                return null;
            } else {
                return new PropertyGroup("COM.DRASATIA.TAGSCHEME", list);
            }

        }

    }

    /**
     * pssst! by default the suffix ignored. There is a system property "com.drasatia.relations.suffix" that must be set to
     * "true".
     *
     * @return the suffix to append to relation type names, or an empty string
     */
    String suffixHack() {
        // Only the exact string true in the system property enables the suffix; a missing property
        // or any other value gives an empty suffix and bare relation type names.
        boolean ignoreSuffix = true;
        if ("true".equals(System.getProperty("com.drasatia.relations.suffix"))) {
            ignoreSuffix = false;
        }

        return ignoreSuffix ? "" : DEFAULT_SUFFIX_OF_RELATION_TYPE_NAME;
    }

    /**
     * create property descriptors for relation types.
     */
    private void handleRelationTypes(final List<RelationType> pRelationTypes, final List<Locale> pRequestLocales,
                final List<PropertyDescriptor> pPropertyDescriptors, final String pSuffixToAdd) {

        // make a "relation descriptor" which will be the "template" for all relations from this field
        final PropertyDescriptor elementDescriptor = new PropertyDescriptor("relation", ContentSummary.class);

        for (final RelationType relationType : pRelationTypes) {

            // The label falls back to the relation type name capitalised, so RELATED becomes
            // Related.
            final String relationTypeLabel =
                        extractLocalizedFieldLabel(relationType, pRequestLocales, relationType.getName());
            final String relationTypeDescription = extractLocalizedFieldDescription(relationType, pRequestLocales);
            // With an empty suffix the property name equals the relation type name.
            final String relationTypePseudoName = relationType.getName().concat(pSuffixToAdd);

            final ListPropertyDescriptor listPropertyDescriptor =
                        new ListPropertyDescriptor(relationTypePseudoName, relationTypeLabel, relationTypeDescription,
                                    null, // mimetype
                                    null, // defaultvalue
                                    null, // constraints,
                                    extractModules(relationType), elementDescriptor,
                                    false // readonly
                        );

            // means that if relation type is for example RELATED the client will get a list of
            // contentsummaries in a property called RELATED
            pPropertyDescriptors.add(listPropertyDescriptor);

        }

    }

    /**
     * Builds the descriptor for one field, recursing through createComplexDescriptor for complex
     * fields. Pass a null title name when no field should be treated as the title.
     */
    public PropertyDescriptor createFieldDescriptor(final String pTitleFieldName, final Field pField,
                final List<Locale> pRequestedLocales) {

        final Class<?> type = getFieldType(pField);
        final List<Constraint> constraintsFromField = new ArrayList<Constraint>();
        // Constraints are always computed, but their use depends on the array flag below.
        populateFieldConstraints(pTitleFieldName, pField, type, constraintsFromField);
        // For array fields the element descriptor gets no constraints and the list wrapper gets
        // the full list, so required and element-count checks apply to the list as a whole.
        final List<Constraint> constraints = pField.isArray() ? null : constraintsFromField;
        // Falls back to the field name capitalised, so a field named BODY gets the label Body.
        final String fieldLabel =
                    extractLocalizedFieldLabel(pField, pRequestedLocales,
                                StringUtils.capitalize(pField.getName().toLowerCase()));

        final String fieldDescription = extractLocalizedFieldDescription(pField, pRequestedLocales);

        PropertyDescriptor propertyDescriptor;

        // todo define descriptor as different object, move the logic into those objects
        if (pField.getType().getType() == Type.COMPLEX) { // complex
            propertyDescriptor =
                        createComplexDescriptor(pTitleFieldName, pField.getName(), pField, fieldLabel, fieldDescription,
                                    pRequestedLocales);
        } else if (pField.getType().getType() == Type.ENUMERATION) { // enumeration
            propertyDescriptor =
                        createEnumerationDescriptor(pField.getName(), pField, type, constraints, fieldLabel,
                                    fieldDescription, pRequestedLocales);
        } else if (pField.getType().getType() == Type.BOOLEAN) { // boolean
            propertyDescriptor = createBooleanDescriptor(pField.getName(), pField, constraints, fieldLabel, fieldDescription);
        } else if (pField.getType().getType() == Type.LINK) { // link
            // createLinkDescriptor adds to the list it is given, so array link fields, whose
            // constraints are null, get a new list instead.
            propertyDescriptor = createLinkDescriptor(pField.getName(), pField,
                        constraints == null ? new ArrayList<Constraint>() : constraints, fieldLabel, fieldDescription);
        } else if (pField.getType().getType() == Type.SCHEDULE) { // schedule
            propertyDescriptor = createScheduleDescriptor(pField, constraints, fieldLabel, fieldDescription);
        } else if (pField.getType().getType() == Type.DATE) { // date
            propertyDescriptor = createDatePropertyDescriptor(pField, constraints, fieldLabel, fieldDescription);
        } else if (pField.getType().getType() == Type.COLLECTION) { // collection
            propertyDescriptor = createCollectionPropertyDescriptor(pField, constraints, fieldLabel, fieldDescription);
        } else {
            propertyDescriptor =
                        createSimpleDescriptor(pField.getName(), pField, type, constraints, fieldLabel, fieldDescription);
        }

        // An array field becomes a list with an empty default and the field's constraints and
        // modules; the list takes over the element descriptor's name, label, description and
        // mimetype.
        if (pField.isArray()) {

            propertyDescriptor =
                        new ListPropertyDescriptor(propertyDescriptor.getName(), propertyDescriptor.getLabel(),
                                    propertyDescriptor.getDescription(), propertyDescriptor.getMimetype(), Collections
                                                .emptyList(), constraintsFromField, extractModules(pField),
                                    propertyDescriptor, pField.isReadOnly());

        }

        return propertyDescriptor;
    }

    /**
     * Builds the descriptor for an option field of a base field. Unlike createFieldDescriptor, the
     * element always keeps its constraints, and schedule, date and collection options fall through
     * to a simple descriptor.
     */
    private PropertyDescriptor createOptionFieldDescriptor(final ArticleType pArticleType, final String pBaseFieldName,
                final Field pField, final List<Locale> pRequestedLocales) {

        // Option properties are named base:option so they cannot clash with the panel's own field
        // names.
        final String fieldName = pBaseFieldName + ":" + pField.getName();

        final Class<?> type = getFieldType(pField);
        final List<Constraint> constraints = new ArrayList<Constraint>();
        populateFieldConstraints(pArticleType.getTitle(), pField, type, constraints);
        final String fieldLabel = extractLocalizedFieldLabel(pField, pRequestedLocales, pField.getName());
        final String fieldDescription = extractLocalizedFieldDescription(pField, pRequestedLocales);

        PropertyDescriptor propertyDescriptor;

        // todo define descriptor as different object, move the logic into those objects
        if (pField.getType().getType() == Type.COMPLEX) { // complex
            propertyDescriptor =
                        createComplexDescriptor(pArticleType.getTitle(), fieldName, pField, fieldLabel,
                                    fieldDescription, pRequestedLocales);
        } else if (pField.getType().getType() == Type.ENUMERATION) { // enumeration
            propertyDescriptor =
                        createEnumerationDescriptor(fieldName, pField, type, constraints, fieldLabel, fieldDescription,
                                    pRequestedLocales);
        } else if (pField.getType().getType() == Type.BOOLEAN) { // boolean
            propertyDescriptor = createBooleanDescriptor(fieldName, pField, constraints, fieldLabel, fieldDescription);
        } else if (pField.getType().getType() == Type.LINK) { // link
            propertyDescriptor = createLinkDescriptor(fieldName, pField, constraints, fieldLabel, fieldDescription);
        } else {
            propertyDescriptor =
                        createSimpleDescriptor(fieldName, pField, type, constraints, fieldLabel, fieldDescription);
        }

        if (pField.isArray()) {

            // The list wrapper gets its own constraints instead of the element's. With a default
            // occurrence of 2 and a maximum of 5, the list must hold 2 to 5 elements and may not
            // be null.
            final ArrayList<Constraint> listPropertyConstraints = new ArrayList<Constraint>();
            listPropertyConstraints.add(new ElementCountConstraint("Wrong number of elements", Integer.valueOf(pField
                        .getDefaultOccurence()), Integer.valueOf(pField.getMaxOccurence())));

            if (pField.getDefaultOccurence() > 0) {
                listPropertyConstraints.add(new NotNullConstraint("May not be null"));
            }

            propertyDescriptor =
                        new ListPropertyDescriptor(propertyDescriptor.getName(), propertyDescriptor.getLabel(),
                                    propertyDescriptor.getDescription(), propertyDescriptor.getMimetype(), Collections
                                                .emptyList(), listPropertyConstraints, extractModules(pField),
                                    propertyDescriptor, pField.isReadOnly());

        }

        return propertyDescriptor;
    }

    /**
     * Always returns a new mutable list, even when there are no modules, because
     * createSimpleDescriptor adds an inherits-from module to the returned list.
     */
    private List<Module> extractModules(final CanContainModules pModuleContainer) {

        if (pModuleContainer.getModules() == null || pModuleContainer.getModules().size() == 0) {
            return new ArrayList<>();
        }

    	final List<Module> clientSideModules = new ArrayList<Module>();

        for (final Module module : pModuleContainer.getModules()) {
            clientSideModules.add(createClientSideModule(module));
        }

    	return clientSideModules;
    }

    /**
     * Copies a module and its children recursively, so nested html editor modules are rewritten
     * too.
     */
    private Module createClientSideModule(final Module pModule) {
        final List<Module> childModules = new ArrayList<>();

        for (final Module module : pModule.getModules()) {
            childModules.add(createClientSideModule(module));
        }

        Map<String, String> attributes = pModule.getAttributes();

        // Only ui-namespace editor modules of type html are rewritten: the name attribute is
        // resolved through the NamedServiceResolver and replaced by a src attribute holding the
        // URI.
        if (Module.UI_MODULE_NAMESPACE.equals(pModule.getURI()) && "editor".equals(pModule.getElementName())) {
            final String type = attributes.get("type");
            if ("html".equals(type)) {
                final String name = attributes.get("name");
                final URI src = mNamedServiceResolver.getValue(name);
                // The attributes are copied before being changed, so the source module's map is
                // left untouched. A name the resolver cannot resolve keeps its attributes as they
                // were.
                if (src != null) {
                    attributes = new LinkedHashMap<>(attributes);
                    attributes.remove("name");
                    attributes.put("src", src.toString());
                }
            }
        }

        return new ModuleImpl(pModule.getURI(), pModule.getElementName(), pModule.getContent(), attributes, childModules);
    }

    private String extractLocalizedFieldDescription(final CanContainModules pModuleContainer,
                final List<Locale> pRequestedLocales) {
        // Returns whatever localized description ModuleUtil finds for the request locales; there
        // is no fallback.
        return ModuleUtil.getLocalizedValue(pRequestedLocales, pModuleContainer.getModules(
                    ModuleUtil.UI_MODULE_NAMESPACE, DESCRIPTION_ELEMENT));
    }

    private String extractLocalizedFieldLabel(final CanContainModules pModuleContainer,
                final List<Locale> pRequestedLocales, final String pDefaultLabel) {

        // Validate.notEmpty throws IllegalArgumentException for a null or empty default label, so
        // every caller must pass a non-empty name.
        Validate.notEmpty(pDefaultLabel, "Default label may not be null or empty");

        String fieldLabel =
                    ModuleUtil.getLocalizedValue(pRequestedLocales, pModuleContainer.getModules(
                                ModuleUtil.UI_MODULE_NAMESPACE, LABEL_ELEMENT));
        // Only a null localized label triggers the fallback; a blank label found in the modules is
        // returned as it is.
        if (fieldLabel == null) {
            fieldLabel = StringUtils.capitalize(pDefaultLabel.toLowerCase());
        }
        return fieldLabel;
    }

    private PropertyDescriptor createSimpleDescriptor(final String pFieldName, final Field pField, final Class<?> pType,
                final List<Constraint> pConstraints, final String pFieldLabel, final String pFieldDescription) {
        // An inheriting field gets an extra inherits-from module whose content is the inherited
        // field's name.
        final List<Module> modules = extractModules(pField);
        if (pField.inherits() != null) {
            modules.add(new ModuleImpl(ModuleUtil.UI_MODULE_NAMESPACE, "inherits-from", pField.inherits().getName(),
                        null, null));
        }

        return new PropertyDescriptor(pFieldName, pType, pFieldLabel, pFieldDescription, pField.getMimetype(), getDefaultValue(
                    pField, pType), pConstraints, modules, pField.isReadOnly());
    }

    /**
     * Only plain-text strings, URIs and numbers get a default value; any other field type returns
     * null, as do unparsable values, which are logged.
     */
    private Object getDefaultValue(final Field pField, final Class<?> pType) {
        if (pField.getDefaultValue() == null) {
            return null;
        }

        // Text with any other mimetype, such as xhtml, gets no default here.
        if (pType == String.class && "text/plain".equals(pField.getMimetype())) {
            return pField.getDefaultValue();
        }

        // URI fields map to URI.class, not String, so they reach this branch and not the
        // plain-text one.
        if (pField.getType().getType() == Type.URI) { // uri
            try {
                return new URI(pField.getDefaultValue());
            } catch (final Exception e) {
                LOGGER.error("Default value \"" + pField.getDefaultValue() + "\" for field \"" + pField.getName()
                            + "\" is not an URI.");
                return null;
            }
        }

        // Parsed exactly as written, so a default of 12.50 becomes BigDecimal 12.50 with scale 2.
        if (pField.getType().getType() == Type.NUMBER) { // decimal
            try {
                return new BigDecimal(pField.getDefaultValue());
            } catch (final Exception e) {
                LOGGER.error("Default value \"" + pField.getDefaultValue() + "\" for field \"" + pField.getName()
                            + "\" is not a number.");
                return null;
            }
        }

        return null;
    }

    /**
     * Adds its constraints to the given list, so callers must pass a mutable list they own. The
     * default value is always null.
     */
    private PropertyDescriptor createLinkDescriptor(final String pFieldName, final Field pField,
                final List<Constraint> pConstraints, final String pLabel, final String pDescription) {
        final Link link = (Link) pField.getType();

        // FIXME: there's really no way of disabling this.
        // There needs to be a way of defining this in the
        // articletype.
        pConstraints.add(new NotNullConstraint("Link may not be null"));

        if (link.getAllowedMimeTypes().size() == 0) {
            pConstraints.add(new LinkContentTypeConstraint("%s is not an allowed mimetype", Collections
                        .singleton("*/*")));
        } else {
            pConstraints.add(new LinkContentTypeConstraint("%s is not an allowed mimetype", link.getAllowedMimeTypes()));
        }

        final PropertyDescriptor propertyDescriptor =
                    new PropertyDescriptor(pFieldName, com.drasatia.domain.Link.class, pLabel, pDescription, pField
                                .getMimetype(), null, pConstraints, extractModules(pField), pField.isReadOnly());
        return propertyDescriptor;
    }

    private PropertyDescriptor createScheduleDescriptor(final Field pField, final List<Constraint> pConstraints,
                final String pLabel, final String pDescription) {
        // Mimetype and default value are always null for schedule fields.
        return new SchedulePropertyDescriptor(pField.getName(), Schedule.class, pLabel, pDescription, null, null, pConstraints,
                    extractModules(pField), pField.isReadOnly());
    }

    private PropertyDescriptor createDatePropertyDescriptor(final Field pField, final List<Constraint> pConstraints,
                final String pFieldLabel, final String pFieldDescription) {

        Date defaultDate = null;
        if (pField.getDefaultValue() != null) {
            // The format is parsed in UTC because the pattern's trailing Z is literal text. An
            // unparsable default leaves the date null.
            final DateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                defaultDate = sdf.parse(pField.getDefaultValue());
            } catch (final ParseException e) {

            }
        }
        return new PropertyDescriptor(pField.getName(), java.util.Date.class, pFieldLabel, pFieldDescription, null,
                    defaultDate, pConstraints, extractModules(pField), pField.isReadOnly());
    }

    private CollectionPropertyDescriptor createCollectionPropertyDescriptor(final Field pField,
                final List<Constraint> pConstraints, final String pLabel, final String pDescription) {
        // The cast depends on createFieldDescriptor dispatching here only for the COLLECTION type
        // code.
        final CollectionType collectionType = (CollectionType) pField.getType();

        return new CollectionPropertyDescriptor(pField.getName(), pLabel, pDescription, pField.getMimetype(), pField
                    .getDefaultValue(), pConstraints, extractModules(pField), pField.isReadOnly(), collectionType
                    .getSource(), collectionType.getSelect(), collectionType.getLinkRelation());
    }

    /**
     * The default is null when blank, otherwise BooleanUtils.toBoolean, which gives true only for
     * true, on or yes in any case, so a default of 1 becomes false.
     */
    private PropertyDescriptor createBooleanDescriptor(final String pFieldName, final Field pField,
                final List<Constraint> pConstraints, final String pLabel, final String pDescription) {
        final List<EnumerationOption> localizedOptions = getLocalizedOptionsForBooleanFields(pField);

        final PropertyDescriptor propertyDescriptor =
                    new SingleSelectionPropertyDescriptor(pFieldName, Boolean.class, pLabel, pDescription, pField
                                .getMimetype(), StringUtils.isBlank(pField.getDefaultValue()) ? null : BooleanUtils
                                .toBoolean(pField.getDefaultValue()), pField.isReadOnly(), pConstraints,
                                extractModules(pField), // client
                                // side
                                // module
                                localizedOptions);
        return propertyDescriptor;
    }

    private PropertyDescriptor createEnumerationDescriptor(final String pFieldName, final Field pField,
                final Class<?> pType, final List<Constraint> pConstraints, final String pLabel,
                final String pDescription, final List<Locale> pRequestLocales) {
        // A single selection starts with a null option standing for no selection; multiple
        // selections have none.
        final List<EnumerationOption> options = new ArrayList<EnumerationOption>();

        final Enumeration enumeration = (Enumeration) pField.getType();
        if (!enumeration.isMultiple()) {
            options.add(null);
        }

        for (final Option option : enumeration.getOptions()) {
            final String optionValue = option.getValue();
            String optionLabel =
                        ModuleUtil
                                    .getLocalizedValue(pRequestLocales, option.getModules(
                                                ModuleUtil.UI_MODULE_NAMESPACE, LABEL_ELEMENT));
            if (StringUtils.isBlank(optionLabel)) {
                // A blank label falls back to the option value capitalised, so RED shows as Red.
                optionLabel = StringUtils.capitalize(option.getValue().toLowerCase());
            }
            final String optionDescription =
                        ModuleUtil.getLocalizedValue(pRequestLocales, option.getModules(
                                    ModuleUtil.UI_MODULE_NAMESPACE, DESCRIPTION_ELEMENT));
            options.add(new EnumerationOption(optionValue, optionLabel, optionDescription,
                        extractModules(option)));
        }

        PropertyDescriptor propertyDescriptor;

        if (!enumeration.isMultiple()) {
            propertyDescriptor =
                        new SingleSelectionPropertyDescriptor(pFieldName, pType, pLabel, pDescription, pField.getMimetype(),
                                    pField.getDefaultValue(), pField.isReadOnly(), pConstraints, extractModules(pField),
                                    new ArrayList<>(options));

        } else {
            // The multiple-selection default is a one-element list of the raw default string; a
            // default of a,b is not split and gives a list holding a,b.
            propertyDescriptor =
                        new MultipleSelectionPropertyDescriptor(pFieldName, pType, pLabel, pDescription, pField
                                    .getMimetype(), pField.getDefaultValue() == null ? null : Arrays.asList(pField
                                    .getDefaultValue()), pField.isReadOnly(), pConstraints, extractModules(pField),
                                    new ArrayList<>(options));
        }

        return propertyDescriptor;
    }

    /**
     * Child fields go through createFieldDescriptor with the same title name, so nested complex
     * and array children are built by the same rules.
     */
    private PropertyDescriptor createComplexDescriptor(final String pTitleFielddName, final String pFieldName,
                final Field pField, final String pLabel, final String pDescription, final List<Locale> pRequestLocales) {
        final List<PropertyDescriptor> complexFieldProperties = new ArrayList<PropertyDescriptor>();
        final Complex complexType = (Complex) pField.getType();
        for (final Field complexChildField : complexType.getFields()) {

            complexFieldProperties.add(createFieldDescriptor(pTitleFielddName, complexChildField, pRequestLocales));
        }

        final PropertyDescriptor propertyDescriptor =
                    new MapPropertyDescriptor(pFieldName, pLabel, pDescription, null, extractModules(pField),
                                complexFieldProperties, pField.isReadOnly());
        return propertyDescriptor;
    }

    /**
     * The order is fixed: null for no selection, then true, then false.
     */
    private List<EnumerationOption> getLocalizedOptionsForBooleanFields(final Field pBooleanField) {
        final List<EnumerationOption> localizedOptions = new ArrayList<EnumerationOption>();

        localizedOptions.add(null);
        localizedOptions.add(getLocalizedBooleanLabel(pBooleanField, "true", "True"));
        localizedOptions.add(getLocalizedBooleanLabel(pBooleanField, "false", "False"));

        return localizedOptions;
    }

    private EnumerationOption getLocalizedBooleanLabel(final Field pBooleanField, final String pValue,
                final String pDefaultValue) {

        // Looks for a boolean-label module whose value attribute matches, so a type can relabel
        // true and false separately.
        final Module optionLabel =
                    pBooleanField.getModule(ModuleUtil.UI_MODULE_NAMESPACE, "boolean-label", "value", pValue);
        final Boolean booleanValue = BooleanUtils.toBooleanObject(pValue);
        // The default label is used unless blank, in which case the value capitalised is used, so
        // true gives True.
        final String fallbackLabel =
                    StringUtils.isBlank(pDefaultValue) ? StringUtils.capitalize(pValue) : pDefaultValue;
        if (optionLabel == null) {
            return new EnumerationOption(booleanValue, fallbackLabel, // default
                        // to
                        // drasatia
                        // titles
                        null, null);
        }

        return new EnumerationOption(booleanValue, optionLabel.getContent(), null, null);
    }

    /**
     * Appends the field's constraints to the given list: a required check when the field disallows
     * empty or is the title, an element count for arrays, a range for numbers and a character
     * limit for text.
     */
    private void populateFieldConstraints(final String pTitleFieldName, final Field pField, final Class<?> pFieldType,
                final List<Constraint> pConstraints) {
        // XXX: fix me, this is a messy code...
        final int fieldType = pField.getType().getType();
        if (!pField.allowEmpty() || pField.getName().equals(pTitleFieldName)) {

            // Capitalize here does not lower-case first, so body gives Body but BODY stays BODY in
            // the messages.
            final String fieldLabel =
                        pField.getLabel() != null ? pField.getLabel() : StringUtils.capitalize(pField.getName());
            // Array fields get a list-required constraint whatever their element type.
            if (pField.isArray()) {
                pConstraints.add(CompositeConstraint.createRequiredConstraintForList(String.format(
                            "%s may not be empty", fieldLabel)));
            } else {
                switch (fieldType) {
                case Type.BASIC: // text
                    if ("application/xhtml+xml".equals(pField.getMimetype())) {
                        pConstraints.add(CompositeConstraint.createRequiredConstraintForXhtml(String.format(
                                    "%s may not be blank", fieldLabel)));
                    } else {
                        // Text that is the title uses Title in the message, so it reads Title may
                        // not be blank.
                        pConstraints.add(CompositeConstraint.createRequiredConstraintForText(String.format(
                                    "%s may not be blank", pField.getName().equals(pTitleFieldName) ? "Title"
                                                : fieldLabel)));
                    }
                    break;
                // Multiple enumerations are required as a list and single ones as text, matching
                // the List and String classes chosen by getFieldType.
                case Type.ENUMERATION: // enumeration
                    final Enumeration en = (Enumeration) pField.getType();
                    if (en.isMultiple()) {
                        pConstraints.add(CompositeConstraint.createRequiredConstraintForList(String.format(
                                    "%s may not be empty", fieldLabel)));
                    } else {
                        pConstraints.add(CompositeConstraint.createRequiredConstraintForText(String.format(
                                    "%s may not be empty", fieldLabel)));
                    }
                    break;
                default:
                    pConstraints.add(new NotNullConstraint(String.format("%s can not be empty", fieldLabel)));
                }
            }
        }
        // Arrays always get a count check from 0 to the maximum occurrence; option fields add a
        // stricter count on their list wrapper.
        if (pField.isArray()) {
            pConstraints.add(new ElementCountConstraint("Wrong number of elements", Integer.valueOf(0), Integer
                        .valueOf(pField.getMaxOccurence())));
        }

        // Every number field gets a range built from its min and max values, even when it may be
        // empty.
        if (fieldType == Type.NUMBER) { // decimal
            pConstraints.add(new RangeConstraint("%s was not between %s and %s", new BigDecimal(pField.getMinValue()),
                        new BigDecimal(pField.getMaxValue())));
        }

        if (fieldType == Type.BASIC) { // text
            // The character limit applies only with a positive maximum and a plain-text or xhtml
            // mimetype; a maximum of 80 on plain text gives a MaximumCharacterConstraint of 80.
            if (pField.getMaxChar() > 0 && pField.getMimetype() != null) {
                if ("text/plain".equals(pField.getMimetype())) {
                    pConstraints.add(new MaximumCharacterConstraint("%s is the maximum number of character",
                                pField.getMaxChar()));
                } else if ("application/xhtml+xml".equals(pField.getMimetype())) {
                    pConstraints.add(new MaximumCharacterXHTMLConstraint("%s is the maximum number of character",
                                pField.getMaxChar()));
                }
            }
        }
    }

    /**
     * Maps a type code to the Java class of its value. Link, complex, schedule, collection and
     * other codes fall to String, but most of those fields get their own descriptor class anyway.
     */
    private Class<?> getFieldType(final Field pField) {
        final int fieldType = pField.getType().getType();
        Class<?> type;
        switch (fieldType) {
        case Type.URI: // uri
            type = URI.class;
            break;
        case Type.BASIC: // text
            type = String.class;
            break;
        case Type.NUMBER: // decimal
            type = BigDecimal.class;
            break;
        case Type.BOOLEAN: // boolean
            type = Boolean.class;
            break;
        case Type.ENUMERATION: // enumeration
            final Enumeration en = (Enumeration) pField.getType();
            // A multiple enumeration holds a list of selected values, and a single one holds one
            // string.
            if (en.isMultiple()) {
                type = (Class<?>) List.class;
            } else {
                type = String.class;
            }
            break;
        case Type.DATE: // date
            type = Date.class;
            break;
        default:
            type = String.class;
        }
        return type;
    }
}
