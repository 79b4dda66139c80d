/*
 * Reads an XML content-type definition, with XInclude directives expanded, and builds ArticleType
 * objects keyed by name, along with the relation types and publication-level modules the document
 * declares. A parse pass first collects the document-wide field groups and relation type groups.
 * It then builds each content-type or teaser-type from its parameters, decorators, panels, fields,
 * relation type references, summary and URL pattern, and last links fields declared with
 * inherits-from to their parents. Many problems are appended to a shared error list and reported
 * together at the end, when the type map is emptied and a ValidationException is thrown; some
 * checks, such as a missing title field, throw at once. Field groups, relation type groups and
 * pending field-group references live in instance state that no pass clears, so a second parse
 * call on the same instance finds every field group name already present and records it as a
 * duplicate.
 */
package neo.xredsys.content.type;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.util.StreamUtil;
import neo.util.stream.ValidationException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.xinclude.XIncluder;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ContentTypeParser {

    /**
     * Elements are recognized only in this namespace; decorators and field-sets are looked up in
     * ModuleUtil's UI namespace instead.
     */
    private static final String CONTENT_TYPE_NAMESPACE_URI = "http://xmlns.drasatia.com/2008/content-type";

    private static final String CONTENT_TYPE = "content-type";
    private static final String REF_RELATION_TYPE_GROUP = "ref-relation-type-group";
    private static final String PANEL = "panel";
    private static final String REF_FIELD_GROUP = "ref-field-group";
    private static final String FIELD = "field";
    private static final String DECORATOR = "decorator";
    private static final String CLASS = "class";
    private static final String PARAMETER = "parameter";
    private static final String VALUE = "value";
    private static final String FIELD_GROUP = "field-group";
    private static final String RELATION_TYPE_GROUP = "relation-type-group";
    private static final String RELATION_TYPE = "relation-type";
    private static final String NAME = "name";
    private static final String INHERITS = "inherits-from";
    private static final String TEASER_TYPE = "teaser-type";
    private static final String SUMMARY = "summary";
    private static final String URL = "url";
    private static final String FIELD_SET = "field-set";
    /**
     * Delimiters that mark a name inside an error message: extractTagName searches for exactly
     * these strings, and createErrorBuilder swaps each marked name for the name plus a line-number
     * hint.
     */
    private static final String PREFIX = "{!@";
    private static final String SUFFIX = "@!}";
    private static final Logger LOGGER = Logger.getLogger(ContentTypeParser.class);
    private final Document mDocument;
    /**
     * Hash of the serialized document after XInclude resolution, stamped on every parsed type as
     * its version, so an edited definition normally yields a different version.
     */
    private final int mDocumentHashCode;
    private final Map<String, FieldGroup> mFieldGroups = new HashMap<String, FieldGroup>();
    /**
     * Field name to inherits-from target for fields declared inside field groups; each content
     * type starts its own queue as a copy of this one, so group fields get their inheritance
     * resolved inside every type that uses them.
     */
    private final LinkedHashMap<String, String> mGlobalInheritedFieldQueue = new LinkedHashMap<String, String>();
    /**
     * Type name to parsed type; the duplicate check relies on this map's key matching, which the
     * duplicate message describes as case-insensitive.
     */
    private final Map<String, ArticleType> mContentTypes = new CaseInsensitiveMapWrapper(new LinkedHashMap());
    /**
     * First relation type seen under each name across all groups; commons CaseInsensitiveMap folds
     * keys to lower case, so "Related" and "related" share one entry.
     */
    private final Map<String, RelationType> mRelationTypes = new CaseInsensitiveMap();
    private final CanContainModulesSupport mPublicationModules = new CanContainModulesSupport();
    private final Map<String, RelationTypeGroup> mRelationTypeGroups = new HashMap<String, RelationTypeGroup>();
    /**
     * Errors are collected here rather than thrown, so one run can report many problems; a
     * non-empty list at the end of a pass fails that pass.
     */
    private final List<String> mElementErrors = new ArrayList<String>();
    /**
     * Raw input bytes as read, before XInclude expansion, kept so error names can be traced back
     * to lines of the source text.
     */
    private byte[] mOriginalData;
    /**
     * Complex fields waiting for a field group by name; createField fills it and
     * resolveComplexFieldGroupReferences drains it.
     */
    private final Multimap<String, ComplexImpl> mUnresolvedFieldGroupReferences = ArrayListMultimap.create();
    /**
     * While false, a content-type field may not share its name with one of that type's relation
     * types.
     */
    private boolean enableSameNameForFieldAndRelationType = false;
    /**
     * Stays -1 when the no-argument constructor is used.
     */
    private final int publicationId;

    /**
     * Reads the whole stream into memory first, so the same bytes can be parsed now and re-read
     * for line lookup later. Any failure while reading, building or resolving includes, malformed
     * XML among them, is rethrown as IllegalArgumentException.
     */
    public ContentTypeParser(InputStream inputStream, int publicationId) {
        this.publicationId = publicationId;
        Builder builder = new Builder(XOMUtilities.createIDAttributeNodeFactory());
        try {
            mOriginalData = IOUtils.toByteArray(inputStream);
            InputStream byteInputStream = StreamUtil.makeByteInputStream(mOriginalData);
            mDocument = XIncluder.resolve(builder.build(byteInputStream));
            mDocumentHashCode = mDocument.toXML().hashCode();
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "XOM could not build a valid document from the inputstream", e);
        }
    }

    /**
     * Builds a parser with no document: the getters and the setter work, but a parse call fails on
     * the missing root element and that failure comes back wrapped in a ValidationException.
     */
    public ContentTypeParser() {
        mDocument = null;
        mDocumentHashCode = 0;
        publicationId = -1;
    }

    /**
     * Parses every content-type element into an ArticleTypeImpl. The name clash check, the title
     * check and inheritance run only after panels, relation references and summary have produced
     * the fields they compare. Any exception from these steps, the ValidationExceptions they throw
     * included, is wrapped in a new ValidationException.
     */
    public void parseContentTypes() throws ValidationException {
        try {
            // Only the global queue is reset; field groups, relation type groups and errors
            // already recorded by this instance are kept.
            mGlobalInheritedFieldQueue.clear();
            Element rootElement = mDocument.getRootElement();
            ModuleUtil.addModules(mPublicationModules, rootElement, CONTENT_TYPE_NAMESPACE_URI);

            Elements nodes = rootElement.getChildElements(CONTENT_TYPE, CONTENT_TYPE_NAMESPACE_URI);
            // global parsing of all field-groups and relation-type-groups since every
            // content/teaser type has access to them
            parseFieldGroups(rootElement, mGlobalInheritedFieldQueue);
            // Resolves the references met while parsing field-group fields, now that every group
            // name is known.
            resolveComplexFieldGroupReferences();
            parseRelationTypeGroups(rootElement);
            for (int i = 0; i < nodes.size(); i++) {
                // this queue contains fields and it's "inherits-from" field per each
                // parsed content-type, including the fields for this queue should
                // inherit from respective parents. Since it's per content type basis,
                // it might be reused, but every time it's purged out from all previous
                // content-type content/values
                LinkedHashMap<String, String> inheritedFields = new LinkedHashMap<String, String>(
                        mGlobalInheritedFieldQueue);
                // Summary fields keep their own queue because each child is looked up among the
                // summary's fields, while parents are still looked up among the type's fields.
                LinkedHashMap<String, String> inheritedFieldsInSummary = new LinkedHashMap<String, String>();

                Element contentTypeElement = nodes.get(i);
                String name = extractName(contentTypeElement);

                ArticleTypeImpl at = new ArticleTypeImpl(name, publicationId);
                at.setVersion(mDocumentHashCode);
                // A repeated name keeps the first type in the map; the later one is still parsed,
                // so its own errors are reported, and is then dropped.
                if (!mContentTypes.containsKey(name)) {
                    mContentTypes.put(name, at);
                } else {
                    String message = String.format(
                            "duplicate content-type found with name %s. Remember content-type names are case insensitive.",
                                    ParserUtil.wrapWithPrefixAndSuffix(name));
                    LOGGER.warn(message);
                    mElementErrors.add(message);
                }
                parseParameters(at, contentTypeElement);
                parseDecorators(at, contentTypeElement);
                parsePanels(at, contentTypeElement, inheritedFields);
                parseRelationTypeReferences(at, contentTypeElement);
                // The flag exempts only the content-type fields; the summary check below runs
                // regardless of it.
                if (!enableSameNameForFieldAndRelationType) {
                    lookupFieldsInRelationTypes(at.getRelationTypes(), at.getFields());
                }
                parseContentSummary(at, contentTypeElement
                        .getFirstChildElement(SUMMARY, CONTENT_TYPE_NAMESPACE_URI), inheritedFieldsInSummary);
                if (at.getSummary() != null) {
                    lookupFieldsInRelationTypes(at.getSummary().getRelationTypes()
                            .toArray(new RelationType[] {}), at.getSummary().getFields().toArray(
                            new Field[] {}));
                }
                parseURL(at, contentTypeElement
                        .getFirstChildElement(URL, CONTENT_TYPE_NAMESPACE_URI));
                // Runs after panels and summary so that every child and parent field named in the
                // queues already exists.
                handleInheritence(at, inheritedFields, inheritedFieldsInSummary, name);
                addModules(at, contentTypeElement);
                // A missing title throws at once instead of joining the error list; the second
                // branch rejects a title that names a field the type does not have.
                if (at.getTitle() == null) {
                    throw new ValidationException(String.format(
                            "<ui:title-field> or title field is missing in content-type %s",
                                    ParserUtil.wrapWithPrefixAndSuffix(name)));
                } else if (at.getTitle() != null && at.getField(at.getTitle()) == null) {
                    throw new ValidationException(String.format(
                            "title field is missing in content-type %s",
                                    ParserUtil.wrapWithPrefixAndSuffix(name)));
                }
                // Runs last for the type because it needs the relation types added by
                // parseRelationTypeReferences, including the default one.
                validateRelationTypeReferences(at);
            }
            // The complex fields of the content types refer to the field groups parsed above.
            resolveComplexFieldGroupReferences();
        } catch (Exception e) {
            throw new ValidationException(e);
        }
        // Errors are reported only after every type has been parsed; the map is emptied so
        // getContentTypes returns an empty map after a pass that fails on collected errors.
        if (mElementErrors.size() > 0) {
            List<String> lines = getOriginalLineText();
            String errorMessages = createErrorBuilder(lines);
            mContentTypes.clear();
            // The message leads with the count, for example "2 errors : " followed by one line per
            // distinct message.
            throw new ValidationException(String.format("%s errors : %s", mElementErrors.size(),
                    errorMessages));
        }
    }

    /**
     * Every ui ref-relation-type module in any panel must carry a ref attribute naming one of the
     * type's relation types; the first unknown name throws immediately rather than being
     * collected.
     */
    private void validateRelationTypeReferences(final ArticleTypeImpl articleType)
            throws ValidationException {
        List<Panel> panels = Arrays.asList(articleType.getPanels());
        for (Panel panel : panels) {
            List<Module> modules = panel.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "ref-relation-type");
            for (Module relationType : modules) {
                String ref = relationType.getAttributes().get("ref");
                if (articleType.getRelationType(ref) == null) {
                    throw new ValidationException("Relation type with name '"
                            + relationType.getAttributes().get("ref")
                            + "' is not defined in content type with name '"
                            + articleType.getName() + "'");
                }
            }
        }
    }

    private String createErrorBuilder(final List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String message : mElementErrors) {
            List<String> problematicNodes = extractTagName(message);
            for (String node : problematicNodes) {
                List<Integer> lineNumbers = getPossibleLineNumbers(lines, node);
                String formattedLineNumbers = formatPossibleLineNumberText(lineNumbers);
                message = StringUtils.replaceOnce(message, ParserUtil.wrapWithPrefixAndSuffix(node),
                        node + formattedLineNumbers);
            }
            String messageUnFixed = ParserUtil.unwrapWithPrefixAndSuffix(message);
            // A message is skipped when its final text already occurs anywhere in the builder, so
            // repeated messages, and any message that is a substring of an earlier one, appear
            // only once.
            if (builder.indexOf(messageUnFixed) == -1) {
                builder.append(messageUnFixed).append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Lines are counted from 1. A line matches when it contains the name wrapped between double
     * quotes or between single quotes, so a name written without quotes is never found, and every
     * matching line is listed.
     */
    private List<Integer> getPossibleLineNumbers(final List<String> lines, final String node) {
        List<Integer> lineNumbers = new ArrayList<Integer>();
        int lineNumber = 0;
        for (String lineItem : lines) {
            lineNumber++;
            if ((lineItem.indexOf(ParserUtil.wrapBetween(node, "\"")) != -1 || lineItem
                    .indexOf(ParserUtil.wrapBetween(node, "'")) != -1)) {
                lineNumbers.add(lineNumber);
            }
        }
        return lineNumbers;
    }

    /**
     * Builds the hint appended after a name: [5] gives " (possible line number 5) ", [3, 17] gives
     * " (possible line numbers 3, 17) ", and an empty list gives an empty string, which leaves the
     * name without a hint.
     */
    private String formatPossibleLineNumberText(final List<Integer> lineNumbers) {
        String suspectedText = StringUtils.EMPTY;
        if (!lineNumbers.isEmpty()) {
            suspectedText = "possible line number";
            if (lineNumbers.size() > 1) {
                suspectedText += "s";
            }
            suspectedText += " ";

            int size = lineNumbers.size();
            int count = 0;
            for (Integer lineNumber : lineNumbers) {
                suspectedText += lineNumber;
                count++;
                if (count < size) {
                    suspectedText += ", ";
                }
            }
            suspectedText = " (" + suspectedText + ") ";
        }
        return suspectedText;
    }

    /**
     * Re-reads the raw bytes with the platform default charset. The numbers therefore refer to the
     * main document only, not to included files. A read failure returns the lines gathered so far.
     */
    private List<String> getOriginalLineText() {
        List<String> lines = new ArrayList<String>();
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            isr = new InputStreamReader(StreamUtil.makeByteInputStream(mOriginalData));
            br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                lines.add(line);
                line = br.readLine();
            }
        } catch (Exception exp) {
            return lines;
        } finally {
            closeStreams(isr, br);
        }
        return lines;
    }

    /**
     * An IOException from either close is ignored; if the first close throws, the second one is
     * skipped.
     */
    private void closeStreams(final InputStreamReader isr, final BufferedReader br) {
        try {
            isr.close();
            br.close();
        } catch (IOException e) {
        }
    }

    /**
     * Parses each teaser-type element into an ArticleTypeImpl with one panel built from the teaser
     * element's own children. There is no summary, URL, decorator, parameter, title or inheritance
     * step. A later teaser whose name matches an earlier one replaces it in the map. Collected
     * errors are joined one per line without line hints.
     */
    public void parseTeaserTypes() throws ValidationException {
        try {
            mGlobalInheritedFieldQueue.clear();
            Element rootElement = mDocument.getRootElement();
            ModuleUtil.addModules(mPublicationModules, rootElement, CONTENT_TYPE_NAMESPACE_URI);

            Elements nodes = rootElement.getChildElements(TEASER_TYPE, CONTENT_TYPE_NAMESPACE_URI);
            // global parsing of all field-groups and relation-type-groups since every
            // content/teaser type has access to them
            parseFieldGroups(rootElement, mGlobalInheritedFieldQueue);
            parseRelationTypeGroups(rootElement);
            // Built once for all teaser types, so inherits-from entries added by one teaser's
            // fields are still present for the next; this pass never resolves them.
            LinkedHashMap<String, String> inheritedFields = new LinkedHashMap<String, String>(
                    mGlobalInheritedFieldQueue);
            for (int i = 0; i < nodes.size(); i++) {
                Element teaserTypeElement = nodes.get(i);
                String name = extractName(teaserTypeElement);

                ArticleTypeImpl at = new ArticleTypeImpl(name, publicationId);
                at.setVersion(mDocumentHashCode);
                mContentTypes.put(name, at); // need to check for duplicate names

                List<String> knownFieldNames = new ArrayList<String>();
                // PANEL + i names the panels panel0, panel1 and so on, by the element's position
                // among the teaser-type elements.
                PanelImpl panel = new PanelImpl(PANEL + i);
                parsePanel(teaserTypeElement, panel, inheritedFields, knownFieldNames);
                at.addPanel(panel);
                // teaser types can have relation type refs as well
                parseRelationTypeReferences(at, teaserTypeElement);
                addModules(at, teaserTypeElement);
            }
        } catch (Exception e) {
            throw new ValidationException(e);
        }
        if (mElementErrors.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String message : mElementErrors) {
                builder.append(message).append("\n");
            }
            mContentTypes.clear();
            throw new ValidationException(builder.toString());
        }
    }

    /**
     * References to group names that are not defined stay unresolved without any error. Only a
     * rejected addFieldGroup is recorded. Every reference is dropped once tried, so a later call
     * resolves only the references met since.
     */
    private void resolveComplexFieldGroupReferences() {
        for (Map.Entry<String, ComplexImpl> entry : mUnresolvedFieldGroupReferences.entries()) {
            if (mFieldGroups.containsKey(entry.getKey())) {
                try {
                    // The multimap keeps every referencing field under a name, so one group can be
                    // attached to several complex fields in a single run.
                    entry.getValue().addFieldGroup(mFieldGroups.get(entry.getKey()));
                } catch (IllegalArgumentException e) {
                    mElementErrors.add(e.getMessage());
                }
            }
        }
        // Cleared after the loop, not inside it, because the entries view is being iterated.
        mUnresolvedFieldGroupReferences.clear();
    }

    /**
     * Each queue entry maps a child field name to its parent name. The child map is rebuilt from
     * the type's fields for every entry, while summary entries look their child up among the
     * summary's fields. getSummary() is dereferenced only when the summary queue has entries,
     * which parseContentSummary fills only after creating the summary.
     */
    private void handleInheritence(final ArticleType articleType,
            final LinkedHashMap<String, String> inheritedFields,
            final LinkedHashMap<String, String> inheritedFieldsInSummary, final String contentType) {
        for (Map.Entry<String, String> entry : inheritedFields.entrySet()) {
            resolveInheritance(articleType, getFieldMap(Arrays.asList(articleType.getFields())),
                    contentType, entry);
        }
        for (Map.Entry<String, String> entry : inheritedFieldsInSummary.entrySet()) {
            resolveInheritance(articleType,
                    getFieldMap(articleType.getSummary().getFields()), contentType, entry);
        }
    }

    /**
     * Keyed by field name in field order; a later field with the same name overwrites the earlier
     * one.
     */
    private Map<String, Field> getFieldMap(final List<Field> fields) {
        LinkedHashMap<String, Field> map = new LinkedHashMap<String, Field>();
        for (Field field : fields) {
            map.put(field.getName(), field);
        }
        return map;
    }

    /**
     * For an entry lead -> body where both exist and differ, lead takes body's type, takes body's
     * mimetype only when body has a non-empty one, and records body as its parent. If the parent
     * lookup returns the child object itself, the self-inheritance error is recorded. If the
     * parent is missing, the non-existing-field error is recorded. If the child is missing, as for
     * group fields queued globally but unused by this type, the entry is skipped silently.
     */
    private void resolveInheritance(final ArticleType articleType,
            final Map<String, Field> childrenFieldMap, final String contentType, final Map.Entry<String, String> entry) {
        String childFieldName = entry.getKey();
        String parentFieldName = entry.getValue();

        FieldImpl childField = (FieldImpl) childrenFieldMap.get(childFieldName);
        FieldImpl parentField = (FieldImpl) articleType.getField(parentFieldName);
        if (parentField != null && childField != null) {
            if (parentField != childField) {
                childField.setType(parentField.getType());
                if (!StringUtils.isEmpty(parentField.getMimetype())) {
                    childField.setMimetype(parentField.getMimetype());
                }
                childField.setInherits(parentField);
            } else {
                mElementErrors.add(String.format(
                        "A field may not inherit from itself. '%s' is trying to inherit from itself.",
                        ParserUtil.wrapWithPrefixAndSuffix(childFieldName)));
            }
        } else if (childField != null) {
            mElementErrors
                    .add(String
                            .format(
                                    "You may not inherit from a non-existing field in '%s' content-type. '%s' may not inherit from '%s'",
                                    ParserUtil.wrapWithPrefixAndSuffix(contentType),
                                    ParserUtil.wrapWithPrefixAndSuffix(childFieldName),
                                    ParserUtil.wrapWithPrefixAndSuffix(parentFieldName)));
        }

    }

    /**
     * Every field-group's fields are parsed here once, and their inherits-from entries go into the
     * queue passed in. A repeated field name inside a group is reported and left out. A group
     * whose name repeats is still parsed, so its field errors show up, but only the first group
     * keeps the name.
     */
    private void parseFieldGroups(final Element rootElement, final LinkedHashMap<String, String> inheritedFields) {
        Elements nodes = rootElement.getChildElements(FIELD_GROUP, CONTENT_TYPE_NAMESPACE_URI);
        for (int i = 0; i < nodes.size(); i++) {
            List<String> knownFieldNames = new ArrayList<String>();
            Element fieldGroupElement = nodes.get(i);
            String name = extractName(fieldGroupElement);
            FieldGroupImpl fieldGroup = new FieldGroupImpl(name);
            Elements fieldElements = fieldGroupElement.getChildElements(FIELD,
                    CONTENT_TYPE_NAMESPACE_URI);
            for (Element element : XOMUtilities.iterable(fieldElements)) {
                Field field = createField(element, inheritedFields);
                if (!checkDuplicateField(knownFieldNames, field, fieldGroupElement)) {
                    fieldGroup.add(field);
                }
            }
            if (!mFieldGroups.containsKey(name)) {
                mFieldGroups.put(name, fieldGroup);
            } else {
                String message = String.format("Duplicate field-groups found with name %s",
                        ParserUtil.wrapWithPrefixAndSuffix(name));
                LOGGER.warn(message);
                mElementErrors.add(message);
            }
        }
    }

    /**
     * A repeated group name is collected as an error and the first group keeps the name; a
     * duplicate relation type inside one group throws from parseRelationTypes instead.
     */
    private void parseRelationTypeGroups(final Element rootElement) throws ValidationException {
        Elements nodes = rootElement
                .getChildElements(RELATION_TYPE_GROUP, CONTENT_TYPE_NAMESPACE_URI);
        for (int i = 0; i < nodes.size(); i++) {
            Element groupElement = nodes.get(i);
            String name = extractName(groupElement);
            RelationTypeGroupImpl relationTypeGroup = new RelationTypeGroupImpl(name);
            List<RelationType> relationTypes = parseRelationTypes(groupElement);
            for (RelationType rel : relationTypes) {
                relationTypeGroup.addRelationType(rel);
            }
            if (!mRelationTypeGroups.containsKey(name)) {
                mRelationTypeGroups.put(name, relationTypeGroup);
            } else {
                String message = String.format("Relation type group with duplicate name found: %s",
                        ParserUtil.wrapWithPrefixAndSuffix(name));
                LOGGER.warn(message);
                mElementErrors.add(message);
            }
        }
    }

    /**
     * Builds the group's relation types in document order, each with its modules. A name repeated
     * within the group, compared ignoring case, throws at once. Across groups each group keeps its
     * own instances, and mRelationTypes records only the first instance for each name.
     */
    private List<RelationType> parseRelationTypes(final Element groupElement)
            throws ValidationException {
        ArrayList<RelationType> list = new ArrayList<RelationType>();
        Elements elements = groupElement.getChildElements(RELATION_TYPE,
                CONTENT_TYPE_NAMESPACE_URI);
        for (int i = 0; i < elements.size(); i++) {
            Element child = elements.get(i);
            RelationTypeImpl relationType = new RelationTypeImpl(extractName(child));
            addModules(relationType, child);
            if (!isRelationIncluded(list, relationType)) {
                list.add(relationType);
                if (!mRelationTypes.containsKey(relationType.getName())) {
                    mRelationTypes.put(relationType.getName(), relationType);
                }
            } else {
                throw new ValidationException(
                        String
                                .format(
                                        "relation-type '%s' already added, please remove the redundant relation-type from relation-type-group: '%s'",
                                        relationType.getName(), extractName(groupElement)));
            }
        }
        return list;
    }

    /**
     * Linear scan comparing names ignoring case, so "Related" and "related" count as the same
     * relation type.
     */
    private boolean isRelationIncluded(final List<RelationType> relationTypes,
            final RelationType type) {
        for (RelationType relationType : relationTypes) {
            if (relationType.getName().equalsIgnoreCase(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the relation types of each referenced group onto the type; an
     * IllegalArgumentException from addRelationTypes is rethrown as a ValidationException naming
     * the group. An unknown group name is collected instead.
     */
    private void parseRelationTypeReferences(final ArticleTypeImpl articleType,
            final Element rootElement) throws ValidationException {
        Elements nodes = rootElement.getChildElements(REF_RELATION_TYPE_GROUP,
                CONTENT_TYPE_NAMESPACE_URI);
        for (int i = 0; i < nodes.size(); i++) {
            Element child = nodes.get(i);
            String name = extractName(child);
            RelationTypeGroup group = mRelationTypeGroups.get(name);
            if (group != null) {
                try {
                    articleType.addRelationTypes(group.getRelationTypes());
                } catch (IllegalArgumentException e) {
                    throw new ValidationException(String.format(
                            " Error parsing relation-group %s : %s", group.getName(), e
                                    .getMessage()), e);
                }
            } else {
                String message = String.format("Relation type group '%s' not found.",
                        ParserUtil.wrapWithPrefixAndSuffix(name));
                LOGGER.warn(message);
                mElementErrors.add(message);
            }
        }
        // A type left with no relation types, including one whose only references named unknown
        // groups, gets a default one named related. The name clash check then compares it against
        // the fields, so a field named related is reported unless the flag is set.
        if (articleType.getRelationTypes().length == 0) {
            articleType.addRelationType(new RelationTypeImpl("related"));
        }
    }

    /**
     * Decorators live in the UI module namespace. A missing name or class attribute leaves null,
     * since XOM's getAttributeValue returns null for an absent attribute. Each decorator parameter
     * needs a name attribute, while its value may be null.
     */
    private void parseDecorators(final ArticleTypeImpl articleType, final Element rootElement) {
        Elements elements = rootElement.getChildElements(DECORATOR, ModuleUtil.UI_MODULE_NAMESPACE.toString());
        for (Element decoratorElement : XOMUtilities.iterable(elements)) {
            DecoratorImpl decorator = new DecoratorImpl();
            decorator.setName(decoratorElement.getAttributeValue(NAME));
            decorator.setClassName(decoratorElement.getAttributeValue(CLASS));
            Elements parameters = decoratorElement.getChildElements(PARAMETER,
                    ModuleUtil.UI_MODULE_NAMESPACE.toString());
            for (Element parameter : XOMUtilities.iterable(parameters)) {
                decorator.setParameter(extractName(parameter), parameter
                        .getAttributeValue(VALUE));
            }
            articleType.addDecorator(decorator);
        }
    }

    /**
     * Each panel gets its own list of known names, so duplicate detection covers one panel at a
     * time. The shared inheritedFields map gathers inherits-from entries from all panels.
     */
    private void parsePanels(final ArticleTypeImpl articleType, final Element rootElement,
            final LinkedHashMap<String, String> inheritedFields) {
        Elements nodes = rootElement.getChildElements(PANEL, CONTENT_TYPE_NAMESPACE_URI);
        for (int i = 0; i < nodes.size(); i++) {
            List<String> knownFieldNames = new ArrayList<String>();
            Element panelElement = nodes.get(i);
            PanelImpl panel = new PanelImpl(extractName(panelElement));
            parsePanel(panelElement, panel, inheritedFields, knownFieldNames);
            articleType.addPanel(panel);
        }
    }

    /**
     * Content-type parameters need both attributes: a missing value makes getAttribute return null
     * and the call fails, which parseContentTypes wraps in a ValidationException. The panel
     * overload below accepts a missing value as null.
     */
    private void parseParameters(final ArticleTypeImpl articleType, final Element rootElement) {
        Elements nodes = rootElement.getChildElements(PARAMETER, CONTENT_TYPE_NAMESPACE_URI);
        for (int i = 0; i < nodes.size(); i++) {
            Element child = nodes.get(i);
            articleType.addParam(extractName(child), child.getAttribute(VALUE).getValue());
        }
    }

    /**
     * Without a summary element the type keeps no summary, which handleInheritence and the summary
     * clash check both rely on. Summary fields are created anew from the summary's own field
     * elements and are not shared with the panels.
     */
    private void parseContentSummary(final ArticleTypeImpl articleType,
            final Element contentSummaryElement, final LinkedHashMap<String, String> inheritedFields) {
        if (contentSummaryElement != null) {
            SummaryImpl summary = new SummaryImpl();
            addModules(summary, contentSummaryElement);
            List<Field> fields = lookupFieldsInPanel(contentSummaryElement, inheritedFields);
            summary.addFields(fields);
            parseRelationTypeRefs(summary, contentSummaryElement);
            articleType.setSummary(summary);
        }
    }

    /**
     * An absent or blank locale attribute falls back to the JVM default locale. Otherwise
     * commons-lang LocaleUtils.toLocale parses forms such as en or en_GB, and a value it rejects
     * is rethrown naming the content type.
     */
    private Locale getLocaleForPattern(final ArticleType articleType, final String lang)
            throws ValidationException {
        Locale locale = Locale.getDefault();
        if (StringUtils.isNotBlank(lang)) {
            try {
                locale = LocaleUtils.toLocale(lang);
            } catch (IllegalArgumentException e) {
                throw new ValidationException("Invalid locale \"" + lang
                        + "\" attribute specified in url pattern for content type "
                        + articleType.getName() + ".", e);
            }
        }
        return locale;
    }

    private void parseURL(final ArticleTypeImpl articleType, final Element urlElement)
            throws ValidationException {
        if (urlElement != null) {
            // XOM's getValue concatenates all text inside the element, so the whole text content
            // becomes the pattern; the white-space-replacement attribute may be null.
            String pattern = urlElement.getValue();
            String lang = urlElement.getAttributeValue("locale");
            String whitespaceReplacement = urlElement.getAttributeValue("white-space-replacement");
            URLPattern urlPattern = new URLPatternImpl(pattern, getLocaleForPattern(articleType,
                    lang), whitespaceReplacement);
            articleType.setURLPattern(urlPattern);
        }
    }

    /**
     * Unlike parseRelationTypeReferences, an unknown group name here is skipped without any error,
     * and no default relation type is added.
     */
    private void parseRelationTypeRefs(final SummaryImpl summary, final Element contentSummaryElement) {
        Elements childElements = contentSummaryElement.getChildElements(
                REF_RELATION_TYPE_GROUP, CONTENT_TYPE_NAMESPACE_URI);
        for (Element element : XOMUtilities.iterable(childElements)) {
            String name = extractName(element);
            RelationTypeGroup relationTypeGroup = mRelationTypeGroups.get(name);
            if (relationTypeGroup != null) {
                for (RelationType relationType : relationTypeGroup.getRelationTypes()) {
                    summary.addRelationType(relationType);
                }
            }
        }
    }

    /**
     * Modules and parameters are read before fields; the fields are added to the panel only after
     * the whole element, nested field-sets included, has been walked.
     */
    private void parsePanel(final Element panelElement, final PanelImpl panel,
            final LinkedHashMap<String, String> inheritedFields, final List<String> knownFieldNames) {
        addModules(panel, panelElement);
        parseParameters(panelElement, panel);
        List<Field> fields = new ArrayList<Field>();
        parseFields(panelElement, panel, inheritedFields, knownFieldNames, fields);
        panel.addFields(fields);
    }

    private void parseParameters(final Element panelElement, final PanelImpl panel) {
        Elements elements = panelElement.getChildElements(PARAMETER, CONTENT_TYPE_NAMESPACE_URI);
        for (Element element : XOMUtilities.iterable(elements)) {
            panel.addParam(extractName(element), element.getAttributeValue(VALUE));
        }
    }

    /**
     * Walks the element's children in document order and appends fields to panelFields.
     * Content-type ref-field-group and field elements add fields, and a UI field-set recurses into
     * itself. Every other element is ignored. knownFieldNames is shared through the recursion, so
     * a name repeated inside a field-set is checked against the whole panel.
     */
    private void parseFields(final Element panelElement, final PanelImpl panel,
            final LinkedHashMap<String, String> inheritedFields, final List<String> knownFieldNames,
            final List<Field> panelFields) {
        Elements elements = panelElement.getChildElements();
        for (int i = 0; i < elements.size(); i++) {
            Element child = elements.get(i);
            if (CONTENT_TYPE_NAMESPACE_URI.equals(child.getNamespaceURI())) {
                if (REF_FIELD_GROUP.equals(child.getLocalName())) {
                    String name = extractName(child);
                    FieldGroup group = mFieldGroups.get(name);
                    if (group != null) {
                        if (group.getFields() != null) {
                            // Each referencing panel gets its own copies, so the same group used
                            // by several panels or types does not share FieldImpl objects; fields
                            // of any other Field class are shared as they are.
                            List<Field> deepCopiedFields = getDeepCopiedFields(group.getFields(),
                                    inheritedFields);
                            for (Field field : deepCopiedFields) {
                                if (!checkDuplicateField(knownFieldNames, field, panelElement)) {
                                    panelFields.add(field);
                                }
                            }
                        }
                    } else {
                        String message = String.format("Field group '%s' not found.",
                                ParserUtil.wrapWithPrefixAndSuffix(name));
                        LOGGER.warn(message);
                        mElementErrors.add(message);
                    }
                } else if (FIELD.equals(child.getLocalName())) {
                    Field field = createField(child, inheritedFields);
                    if (!checkDuplicateField(knownFieldNames, field, panelElement)) {
                        panelFields.add(field);
                    }
                }
            } else if (Module.UI_MODULE_NAMESPACE.toString().equals(child.getNamespaceURI())) {
                if (FIELD_SET.equals(child.getLocalName())) {
                    String styleName = child.getAttributeValue("style");
                    // A field-set with a blank or unknown style is reported and skipped whole,
                    // fields included.
                    if (StringUtils.isBlank(styleName)) {
                        mElementErrors.add(String.format("No style specified for %s", FIELD_SET));
                        continue;
                    }
                    FieldSet.Style style = null;
                    try {
                        style = FieldSet.Style.valueOf(styleName.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        mElementErrors.add(String.format("Invalid style for %s '%s'", FIELD_SET,
                                ParserUtil.wrapWithPrefixAndSuffix(styleName)));
                        continue;
                    }

                    // The set's fields are the slice the recursive call appended: with 2 fields
                    // already present and 3 added inside the set, start is 2, end is 5 and the set
                    // gets subList(2, 5). The fields also stay in the panel's list.
                    final int start = panelFields.size();
                    parseFields(child, panel, inheritedFields, knownFieldNames, panelFields);
                    final int end = panelFields.size();

                    // A field-set that adds no fields creates no FieldSet.
                    if (start != end) {
                        final List<Field> fields = panelFields.subList(start, end);

                        FieldSetImpl fieldSet = new FieldSetImpl(style, fields);
                        // The set's modules are read from both the UI and the content-type
                        // namespaces.
                        ModuleUtil.addModules(fieldSet.getModulesSupport(), child,
                                Module.UI_MODULE_NAMESPACE.toString(), CONTENT_TYPE_NAMESPACE_URI);
                        panel.addFieldSet(fieldSet);
                    }
                }
            }

        }
    }

    /**
     * Returns true for a name already in knownFieldNames, compared with exact case, and records an
     * error; otherwise it remembers the name. Summary errors name only the element, while other
     * elements are named by their name attribute and local name.
     */
    private boolean checkDuplicateField(final List<String> knownFieldNames, final Field field,
            final Element element) {
        boolean duplicate = knownFieldNames.contains(field.getName());
        if (duplicate) {
            if (element.getLocalName().equalsIgnoreCase(SUMMARY)) {
                mElementErrors.add(String.format("Duplicate field with name %s found in %s.",
                        ParserUtil.wrapWithPrefixAndSuffix(field.getName()), ParserUtil
                                .wrapWithPrefixAndSuffix(element.getLocalName())));
            } else {
                mElementErrors.add(String.format(
                        "Duplicate field with name %s found in  %s %s.", ParserUtil
                                .wrapWithPrefixAndSuffix(field.getName()), ParserUtil
                                .wrapWithPrefixAndSuffix(extractName(element)), ParserUtil
                                .wrapWithPrefixAndSuffix(element.getLocalName())));
            }
        } else {
            knownFieldNames.add(field.getName());
        }
        return duplicate;
    }

    /**
     * FieldImpl instances are copied with copy(); fields of any other Field class go into the list
     * unchanged.
     */
    private List<Field> getDeepCopiedFields(final Field[] fields,
            final LinkedHashMap<String, String> inheritedFields) {
        List<Field> clonedFields = new ArrayList<Field>();
        for (Field field : fields) {
            if (field instanceof FieldImpl) {
                clonedFields.add(((FieldImpl) field).copy());
            } else {
                clonedFields.add(field);
            }
        }
        return clonedFields;
    }

    /**
     * Reads module elements from the content-type namespace into the component's module support.
     */
    private void addModules(final AbstractTypeComponent typeComponent, final Element element) {
        ModuleUtil.addModules(typeComponent.getModulesSupport(), element,
                CONTENT_TYPE_NAMESPACE_URI);
    }

    /**
     * XOM's getAttribute returns null when there is no name attribute, so a missing name fails
     * here with a NullPointerException. Inside a parse pass that failure comes back wrapped in a
     * ValidationException.
     */
    private String extractName(final Element child) {
        return child.getAttribute(NAME).getValue();
    }

    /**
     * This method checks if the field with the same name as a relation-type has been defined in
     * content-type. If a field name matches with the one defined in the relation-type, it shows an
     * error.
     * 
     * @param relationTypes
     * @param fieldArray
     */
    private void lookupFieldsInRelationTypes(final RelationType[] relationTypes,
            final Field[] fieldArray) {
        // Keys use exact case, so a field named Related and a relation type named related are not
        // reported as a clash.
        Map<String, Field> fields = new HashMap<String, Field>();
        for (Field field : fieldArray) {
            fields.put(field.getName(), field);
        }
        for (RelationType relationType : relationTypes) {
            // One error is recorded for each relation type whose name matches a field.
            if (fields.containsKey(relationType.getName())) {
                mElementErrors.add(String.format(
                        "Field and Relation Type may not have the same name. "
                                + "One or more Fields and Relation Types have the same name \"%s\".",
                        ParserUtil.wrapWithPrefixAndSuffix(relationType.getName())));
            }
        }
    }

    /**
     * Only direct field children are read, so ref-field-group and field-set elements inside a
     * summary add no fields. The name list is local, so summary duplicates are checked only among
     * summary fields.
     */
    private List<Field> lookupFieldsInPanel(final Element element,
            final LinkedHashMap<String, String> inheritedFields) {
        List<String> knownFieldNames = new ArrayList<String>();
        List<Field> fields = new ArrayList<Field>();
        Elements elements = element.getChildElements(FIELD, CONTENT_TYPE_NAMESPACE_URI);
        for (Element fieldElement : XOMUtilities.iterable(elements)) {
            Field field = createField(fieldElement, inheritedFields);
            if (!checkDuplicateField(knownFieldNames, field, element)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private List<String> extractTagName(final String message) {
        List<String> tags = new ArrayList<String>();
        // find the first occurrence of the delimiters wrapping the tag
        int startPosition = message.indexOf(PREFIX);
        int endPosition = message.indexOf(SUFFIX);
        // get node from the two delimiters
        while (startPosition != -1 && endPosition != -1) {
            String node = message.substring(startPosition + PREFIX.length(), endPosition);
            tags.add(node);
            // find the next occurrence of the delimiters wrapping a tag,
            // starting from the position of the current error tag
            startPosition = message.indexOf(PREFIX, endPosition + SUFFIX.length());
            // When no further PREFIX is found, startPosition is -1 and the loop ends whatever
            // endPosition holds.
            endPosition = message.indexOf(SUFFIX, startPosition + 1);
        }
        return tags;

    }

    /**
     * The actual field parsing is done by FieldParser. Its errors and unresolved field-group
     * references are merged into the parser-wide collections, which is how field problems reach
     * the end-of-pass report.
     */
    private Field createField(final Element element, final LinkedHashMap<String, String> inheritedFields) {
        FieldParser fieldParser = new FieldParser(element);
        final Field field = fieldParser.createField();
        mElementErrors.addAll(fieldParser.getErrors());
        mUnresolvedFieldGroupReferences.putAll(Multimaps.forMap(fieldParser.getUnresolvedFieldGroupReferences()));
        // A later field with the same name overwrites the earlier entry's target but keeps that
        // entry's position in the LinkedHashMap.
        if (element.getAttributeValue(INHERITS) != null) {
            inheritedFields.put(field.getName(), element.getAttributeValue(INHERITS));
        }
        return field;
    }

    /**
     * Returns the live map, not a copy; it is emptied when a pass fails on collected errors.
     */
    public Map<String, ArticleType> getContentTypes() {
        return mContentTypes;
    }

    /**
     * Holds modules from the root element; each parse call adds the root's modules again.
     */
    public CanContainModulesSupport getPublicationModules() {
        return mPublicationModules;
    }

    /**
     * Live map of the first relation type seen under each name, kept across passes and not cleared
     * on failure.
     */
    public Map<String, RelationType> getRelationTypes() {
        return mRelationTypes;
    }

    /**
     * Must be set before parseContentTypes to take effect; it has no effect on teaser types, which
     * are never checked for name clashes.
     */
    public void enableSameNameForFieldAndRelationType(boolean value) {
        this.enableSameNameForFieldAndRelationType = value;
    }
}
