/*
 * Reads an XML layout-group definition, resolves its XIncludes, and turns it into GroupDescriptor
 * objects keyed by group name, plus a map from groups and areas to the modules declared inside
 * them. A caller builds the parser from a stream, calls parseLayoutGroupDefinitions once, then
 * reads getAllLayoutGroups and getAllModules. Content-type groups are parsed first into a
 * name-to-list map, which area parsing consults when it expands allowed content types. An area
 * that references another group gets a placeholder GroupCreatorImpl, which later resolves the real
 * group through findGroup, either from the parsed map or by parsing the matching group element on
 * demand.
 */
package neo.xredsys.content.layout;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.ElementDescriptor;
import com.drasatia.domain.index.GroupCreator;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.TeaserDescriptor;
import com.drasatia.module.CanContainModules;
import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.ModuleUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.content.type.ArticleTypeTranslator;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.FieldParser;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.XPathContext;
import nu.xom.xinclude.XIncluder;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Parser class for parsing layout group definition files and creating drasatia layout
 * group definitions.
 */
public class LayoutGroupDefinitionParser {

    private static final String ROOT_ATTRIBUTE = "root";
    /**
     * Group, area, ref-group and allow-content-types elements live in this namespace, while
     * options and field elements must be in the content-type namespace below; an element in the
     * wrong namespace is silently ignored.
     */
    private static final String LAYOUT_GROUP_DEFAULT_NS_URI = "http://xmlns.drasatia.com/2008/layout-group";
    private static final String CONTENT_TYPE_NS_URI = "http://xmlns.drasatia.com/2008/content-type";
    private static final String LAYOUT_GROUP_DEFAULT_NS_PREFIX = "lg";
    /**
     * Single area given to every GroupCreatorImpl placeholder, holding one teaser named "dummy"
     * with an empty default property group, so a placeholder still has an area list before it is
     * resolved.
     */
    private static final AreaDescriptor DUMMY = new AreaDescriptor("",
            "", "", Arrays.asList(
                    new ElementDescriptor[] { new TeaserDescriptor("dummy", "",
                            "",
                            new PropertyGroup("COM.DRASATIA.DEFAULT",
                                    Collections.<PropertyDescriptor>emptyList())) }),
            null);
    private static final String OPTIONS = "options";
    private static final String REF_GROUP = "ref-group";
    private static final String REF_CONTENT_TYPE = "ref-content-type";
    private static final String REF_CONTENT_TYPE_GROUP = "ref-content-type-group";
    private static final String ALLOW_CONTENT_TYPES = "allow-content-types";
    private static final String CONTENT_TYPE_GROUP = "content-type-group";

    private static final String ATTRIBUTE_NAME = "name";
    /**
     * Map key used for an area's options element when it carries no scope attribute.
     */
    private static final String DEFAULT_OPTIONS_SCOPE = "items";
    /**
     * Binds the "lg" prefix used in every query string in this class; without it the "lg:" steps
     * would match nothing.
     */
    private static final XPathContext DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT = new XPathContext(
            LAYOUT_GROUP_DEFAULT_NS_PREFIX, LAYOUT_GROUP_DEFAULT_NS_URI);

    private final Logger mLogger = Logger.getLogger(LayoutGroupDefinitionParser.class);

    private final Document mDocument;
    private final ArticleTypeTranslator mArticleTypeTranslator;
    /**
     * Insertion-ordered, so iteration follows the order that moveToEnd leaves the groups in.
     */
    private final Map<String, GroupDescriptor> mAllLayoutGroups;
    /**
     * Keyed by either a GroupDescriptor or an AreaDescriptor, so lookups depend on those classes'
     * equality.
     */
    private final Map<Object, CanContainModules> mAllModules;
    /**
     * Filled only by parseContentTypeGroups, and read by getAllowedContentTypesForArea to expand
     * group references into content-type names.
     */
    private final Map<String, List<String>> mAllContentTypeGroups;

    public LayoutGroupDefinitionParser(InputStream pLayoutGroupDefinitionStream,
            ArticleTypeTranslator pArticleTypeTranslator) {

        Validate.notNull(pLayoutGroupDefinitionStream,
                "You may not provide a null input stream.");

        mAllLayoutGroups = new LinkedHashMap<String, GroupDescriptor>();
        mAllModules = new LinkedHashMap<Object, CanContainModules>();
        mAllContentTypeGroups = new HashMap<String, List<String>>();
        mArticleTypeTranslator = pArticleTypeTranslator;

        try {

            // The ID-attribute node factory is applied while building, before XInclude resolution
            // merges included documents into the one tree that all later queries run against.
            mDocument = XIncluder.resolve(new Builder(
                    XOMUtilities.createIDAttributeNodeFactory())
                    .build(pLayoutGroupDefinitionStream));

        } catch (Exception ex) {

            // Parse, I/O and XInclude failures all surface here as one unchecked exception, so a
            // malformed file fails at construction rather than during parsing.
            throw new IllegalArgumentException("XOM can not build a valid "
                                               + "Document from InputStream.", ex);

        }
    }

    public void parseLayoutGroupDefinitions() throws Exception {

        // Must run before parseGroups, because building areas reads the content-type group map; in
        // the other order every ref-content-type-group reference would be dropped silently.
        parseContentTypeGroups(mDocument.getRootElement());
        parseGroups(mDocument.getRootElement());

    }

    private void parseGroups(Element pRootElement) {

        // A relative "lg:group" path selects only the root's direct child groups, unlike the
        // descendant search in findGroup.
        Nodes groupNodes = pRootElement.query(String.format("%s:group",
                LAYOUT_GROUP_DEFAULT_NS_PREFIX), DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

        for (Node groupNode : XOMUtilities.iterable(groupNodes)) {
            String name = extractNameAttribute((Element) groupNode);
            GroupDescriptor descriptor = null;
            // With a duplicate name, only the first element is parsed; later elements with that
            // name only move the existing entry to the end of the order.
            if (!mAllLayoutGroups.containsKey(name)) {
                descriptor = createGroup((Element) groupNode);
            }
            // For groups "a", "b", "a" in that order, the map ends up ordered b, a, because the
            // second "a" re-inserts the first one's descriptor.
            moveToEnd(name, descriptor);
        }
    }

    private void parseContentTypeGroups(Element pRootElement) {

        Nodes contentTypeGroupNodes = pRootElement.query(String.format("%s:%s",
                LAYOUT_GROUP_DEFAULT_NS_PREFIX, CONTENT_TYPE_GROUP),
                DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

        for (Node contentTypeGroupNode : XOMUtilities.iterable(contentTypeGroupNodes)) {

            Element contentTypeGroupElement = (Element) contentTypeGroupNode;
            String contentTypeGroupName = extractNameAttribute(contentTypeGroupElement);

            // A blank name, or a name already seen, skips the element, so the first definition of
            // a content-type group wins. A missing name attribute makes extractNameAttribute throw
            // a NullPointerException.
            if (StringUtils.isNotBlank(contentTypeGroupName)
                && !mAllContentTypeGroups.containsKey(contentTypeGroupName)) {

                Nodes refContentTypeNodes = contentTypeGroupElement.query(
                        String.format("%s:%s", LAYOUT_GROUP_DEFAULT_NS_PREFIX,
                                REF_CONTENT_TYPE), DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

                List<String> contentTypeNames = new ArrayList<String>();

                for (Node refContentTypeNode : XOMUtilities.iterable(refContentTypeNodes)) {

                    String refContentTypeNodeName = extractNameAttribute((Element)
                            refContentTypeNode);
                    // Blank references are dropped, so a group may map to an empty list; that list
                    // is still stored and later contributes nothing.
                    if (StringUtils.isNotBlank(refContentTypeNodeName)) {
                        contentTypeNames.add(refContentTypeNodeName);
                    }
                }

                mAllContentTypeGroups.put(contentTypeGroupName, contentTypeNames);
            }
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Found ContentTypeGroups: " + mAllContentTypeGroups);
        }
    }

    /**
     * Removing and then re-putting forces the name to the end of the LinkedHashMap's insertion
     * order, which a plain put on an existing key would not do. A null descriptor re-inserts
     * whatever is already stored under the name.
     */
    private void moveToEnd(String pName, GroupDescriptor pDescriptor) {

        if (pDescriptor != null) {
            pName = pDescriptor.getName();
        }
        final GroupDescriptor descriptor = mAllLayoutGroups.remove(pName);
        mAllLayoutGroups.put(pName, pDescriptor == null ? descriptor
                : pDescriptor);

    }

    private GroupDescriptor createGroup(Element pGroupElement) {

        Nodes areaNodes = pGroupElement.query(String.format("%s:area",
                LAYOUT_GROUP_DEFAULT_NS_PREFIX), DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

        String groupName = extractNameAttribute(pGroupElement);
        Attribute rootAttribute = pGroupElement.getAttribute(ROOT_ATTRIBUTE);

        // Areas are parsed before the group exists, so each area registers its modules under
        // itself first; the loop below re-keys them if needed.
        final List<AreaDescriptor> parsedAreas = parseAreas(areaNodes);
        List<PropertyDescriptor> optionDescriptors = Collections.emptyList();
        for (Element childElement : XOMUtilities.iterable(pGroupElement.getChildElements())) {

            String elementName = childElement.getLocalName();

            // When several options elements appear, the last one processed replaces the earlier
            // ones.
            if (OPTIONS.equals(elementName)
                && childElement.getNamespaceURI().equals(CONTENT_TYPE_NS_URI)) {
                optionDescriptors = parseOptionDescriptors(childElement);
            }
        }

        final CanContainModulesSupport modules = extractModules(pGroupElement);

        final GroupDescriptor groupDescriptor = new GroupDescriptor(groupName,
                null, null, rootAttribute != null
                                ? Boolean.parseBoolean(
                        rootAttribute.getValue())
                                : false, optionDescriptors, parsedAreas, modules.getModules());
        // For each area the descriptor reports that is not already a key in the module map, the
        // module stored under the same-named parsed area moves to it, so modules stay reachable
        // from the areas the group really holds.
        for (final AreaDescriptor newArea : groupDescriptor.getAreaDescriptors()) {
            if (!mAllModules.containsKey(newArea)) {
                for (AreaDescriptor oldArea : parsedAreas) {
                    if (oldArea.getName().equals(newArea.getName())) {
                        final CanContainModules module = mAllModules.remove(oldArea);
                        if (module != null) {
                            mAllModules.put(newArea, module);
                        }
                    }
                }
            }
        }
        addModules(groupDescriptor, modules);
        // Registered here and again by moveToEnd when called from parseGroups; when findGroup
        // calls this method, this put is the only registration.
        mAllLayoutGroups.put(groupName, groupDescriptor);
        return groupDescriptor;

    }

    /**
     * Parses the module declarations inside the element and stores them under the given key,
     * replacing any earlier entry for an equal key.
     */
    private void addModules(Element pElement, Object pObject) {

        final CanContainModulesSupport modules = extractModules(pElement);
        addModules(pObject, modules);

    }

    private void addModules(Object pObject, CanContainModulesSupport pModules) {

        mAllModules.put(pObject, pModules);

    }

    private CanContainModulesSupport extractModules(Element pElement) {

        final CanContainModulesSupport modules = new CanContainModulesSupport();
        ModuleUtil.addModules(modules, pElement, LAYOUT_GROUP_DEFAULT_NS_URI);
        return modules;

    }

    /**
     * Called when a placeholder is resolved. It first records pOrigin under its own name and fails
     * if another instance already had that name, though by then the put has already replaced it.
     */
    private GroupDescriptor findGroup(String pName, GroupDescriptor pOrigin) {

        GroupDescriptor old = mAllLayoutGroups.put(pOrigin.getName(), pOrigin);

        if (old != null && pOrigin != old) {
            throw new IllegalStateException("cannot create two different groups "
                                            + "with the same name");
        }

        // Groups parsed earlier are returned as they are; only unknown names cause a new search of
        // the document.
        final GroupDescriptor groupDescriptor = mAllLayoutGroups.get(pName);

        if (groupDescriptor != null) {

            return groupDescriptor;

        } else {

            // A descendant search ("//"), so groups nested anywhere in the document can be found,
            // not only the root's direct children. The name is placed into the XPath text as
            // given.
            final Nodes groupNodes = mDocument.getRootElement().query(String.format(
                    "//%s:group[@" + ATTRIBUTE_NAME + "='%s']",
                    LAYOUT_GROUP_DEFAULT_NS_PREFIX, pName), DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

            if (groupNodes.size() == 0) {

                throw new RuntimeException(String.format(
                        "No group found with name '%s'", pName));

            } else if (groupNodes.size() > 1) {

                throw new RuntimeException(String.format(
                        "%s groups found with the name '%s'", groupNodes.size(), pName));

            } else {
                // Exactly one match is parsed with createGroup, which also adds it to the group
                // map, so a later lookup of the same name takes the cached branch.
                return createGroup((Element) groupNodes.get(0));
            }
        }
    }

    /**
     * Keeps document order, and each area registers its modules as a side effect of createArea.
     */
    private List<AreaDescriptor> parseAreas(Nodes pAreaNodes) {

        final List<AreaDescriptor> areas = new ArrayList<AreaDescriptor>();

        for (Node areaNode : XOMUtilities.iterable(pAreaNodes)) {

            final AreaDescriptor createArea = createArea((Element) areaNode);
            areas.add(createArea);

        }

        return areas;
    }

    private AreaDescriptor createArea(Element pAreaNode) {

        final List<ElementDescriptor> allowedElements = new ArrayList<ElementDescriptor>();
        final Map<String, MapPropertyDescriptor> optionDescriptors = new HashMap<String,
                MapPropertyDescriptor>();

        for (Element childElement : XOMUtilities.iterable(pAreaNode.getChildElements())) {

            String elementName = childElement.getLocalName();

            if (OPTIONS.equals(elementName)
                && childElement.getNamespaceURI().equals(CONTENT_TYPE_NS_URI)) {

                Attribute scopeAttribute = childElement.getAttribute("scope");
                // An options element without a scope attribute is filed under "items"; two options
                // elements with the same scope keep only the later one.
                String scope = DEFAULT_OPTIONS_SCOPE;

                if (scopeAttribute != null) {
                    scope = scopeAttribute.getValue();
                }

                List<PropertyDescriptor> options = parseOptionDescriptors(childElement);
                optionDescriptors.put(scope, new MapPropertyDescriptor(scope,
                        Collections.<com.drasatia.domain.Constraint>emptyList(), options, false));

            }

            if (childElement.getNamespaceURI().equals(LAYOUT_GROUP_DEFAULT_NS_URI)
                    && REF_GROUP.equals(elementName)) {

                String name = extractNameAttribute(childElement);
                // Only a placeholder is stored; the referenced group is neither checked nor parsed
                // until something calls createGroup on it, so a bad name fails then rather than
                // now.
                GroupDescriptor referredGroup = new GroupCreatorImpl(name);
                allowedElements.add(referredGroup);
            }
        }

        AreaDescriptor areaDescriptor = new AreaDescriptor(extractNameAttribute(pAreaNode),
                null, null, optionDescriptors, allowedElements,
                getAllowedContentTypesForArea(pAreaNode));

        // Modules are keyed by this area instance; createGroup may later move them to another area
        // with the same name.
        addModules(pAreaNode, areaDescriptor);

        return areaDescriptor;
    }

    private List<PropertyDescriptor> parseOptionDescriptors(Element pOptionsElement) {

        List<PropertyDescriptor> optionDescriptors = new ArrayList<PropertyDescriptor>();

        for (Element fieldElement : XOMUtilities.iterable(pOptionsElement
                .getChildElements("field", CONTENT_TYPE_NS_URI))) {

            FieldParser fieldParser = new FieldParser(fieldElement);

            Field field = fieldParser.createField();

            // All parser errors are joined one per line into a single exception, so the first
            // invalid field stops parsing of the whole definition.
            if (fieldParser.getErrors().size() > 0) {

                final StringBuilder errorStringBuilder = new StringBuilder();

                CollectionUtils.forAllDo(fieldParser.getErrors(), new Closure() {

                    public void execute(Object pInput) {
                        errorStringBuilder.append((String) pInput);
                        errorStringBuilder.append("\n");
                    }
                });

                throw new RuntimeException(String.format(
                        "Error occured while parsing field element. "
                        + "Errors are: %s", errorStringBuilder.toString()));
            }

            if (fieldParser.getUnresolvedFieldGroupReferences().size() > 0) {

                throw new RuntimeException("Field group references are not allowed "
                                           + "in layout-group resource.");
            }

            // The translator is needed only when a field exists, so a parser built with a null
            // translator still works for definitions without option fields.
            if (mArticleTypeTranslator != null) {

                optionDescriptors.add(mArticleTypeTranslator.createFieldDescriptor(null,
                        field, null));

            } else {

                String errorMessage = "ArticleTypeTranslator property of "
                                      + "LayoutGroupDefinitionParser is null";
                mLogger.fatal(errorMessage);
                throw new IllegalStateException(errorMessage);
            }
        }

        return optionDescriptors;
    }

    private List<String> getAllowedContentTypesForArea(Element pAreaElement) {

        // Only ref-content-type elements directly under an allow-content-types child of this area
        // match; deeper nesting is not searched.
        Nodes allowedContentTypesNodes = pAreaElement.query(String.format("%s:%s/%s:%s",
                LAYOUT_GROUP_DEFAULT_NS_PREFIX, ALLOW_CONTENT_TYPES,
                LAYOUT_GROUP_DEFAULT_NS_PREFIX, REF_CONTENT_TYPE),
                DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

        List<String> allowedContentTypes = new ArrayList<String>();

        // parse allowed general content types
        for (Node allowedContentTypeNode : XOMUtilities.iterable(allowedContentTypesNodes)) {
            // Names are added as read, without the blank check applied to content-type groups.
            allowedContentTypes.add(extractNameAttribute((Element) allowedContentTypeNode));
        }

        // parse content-type-groups
        Nodes allowedContentTypeGroupsNodes = pAreaElement.query(String.format("%s:%s/%s:%s",
                LAYOUT_GROUP_DEFAULT_NS_PREFIX, ALLOW_CONTENT_TYPES,
                LAYOUT_GROUP_DEFAULT_NS_PREFIX, REF_CONTENT_TYPE_GROUP),
                DEFAULT_LAYOUT_GROUP_XPATH_CONTEXT);

        for (Node allowedContentTypeGroupNode : XOMUtilities.iterable(
                allowedContentTypeGroupsNodes)) {

            String allowedContentTypeGroupName = extractNameAttribute(
                    (Element) allowedContentTypeGroupNode);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found allowed content-type-group: "
                              + allowedContentTypeGroupName);
            }

            // A group name that is blank or not defined at the root level is skipped without
            // error.
            if (StringUtils.isNotBlank(allowedContentTypeGroupName)
                && mAllContentTypeGroups.containsKey(allowedContentTypeGroupName)) {

                List<String> allowedGroupContentTypes = mAllContentTypeGroups
                        .get(allowedContentTypeGroupName);

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("For content-type-group " + allowedContentTypeGroupName
                                  + " allowed content-types are: "
                                  + allowedGroupContentTypes);
                }

                if (!allowedGroupContentTypes.isEmpty()) {
                    // No duplicates are removed: a direct "article" plus a group holding "article"
                    // and "gallery" yields article, article, gallery.
                    allowedContentTypes.addAll(allowedGroupContentTypes);
                }
            }
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("For area " + extractNameAttribute(pAreaElement)
                          + " allowed content-types are: " + allowedContentTypes);
        }

        return allowedContentTypes;
    }

    private String extractNameAttribute(Element pElement) {
        // XOM returns null for a missing attribute, so any element without a name attribute causes
        // a NullPointerException here.
        return pElement.getAttribute(ATTRIBUTE_NAME).getValue();
    }

    /**
     * Non-static, so each placeholder resolves against the parser that created it and shares its
     * group and module maps.
     */
    private class GroupCreatorImpl extends GroupDescriptor implements GroupCreator {

        public GroupCreatorImpl(String pName) {
            // Marked as root with the shared DUMMY area until resolved.
            super(pName, "", "", true, Collections.singletonList(DUMMY));
        }

        public GroupDescriptor createGroup(GroupDescriptor pOriginGroup) {
            // Resolves by this placeholder's name, passing pOriginGroup so findGroup can register
            // it under its own name first.
            return findGroup(getName(), pOriginGroup);
        }
    }

    public Map<String, GroupDescriptor> getAllLayoutGroups() {
        // A read-only live view: groups added later by resolving placeholders show up in it.
        return Collections.unmodifiableMap(mAllLayoutGroups);
    }

    /**
     * @return the allModules
     */
    public Map<Object, CanContainModules> getAllModules() {
        // Returns the parser's own mutable map, so caller changes and later findGroup calls are
        // visible both ways.
        return mAllModules;
    }
}
