/*
 * Turns one XOM field element, and any fields nested in it, into a Field object tree. createField
 * reads the name and modules and resolves the type attribute through TypeManager. A helper for
 * each type kind fills in the type from attributes and children, and then the children are walked
 * for defaults, read-only, constraints, parameters, array bounds and option fields. Problems that
 * are caught rather than thrown go into one shared error list. Ref-field-group names from complex
 * fields go into a shared map. Both grow across every recursive call, so read getErrors and
 * getUnresolvedFieldGroupReferences after createField has returned.
 */
package neo.xredsys.content.type;

import com.drasatia.abdera.vdf.Select;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.module.ModuleUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.util.StringUtil;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Builds object domain model for fields.
 *
 * Modules are read from the field elements using the content-type namespace
 * <code>http://xmlns.drasatia.com/2008/content-type</code>.
 */
public class
FieldParser {
    /**
     * The module lookup uses this namespace, and so does the matching of constraints, parameter,
     * array, options, format, enumeration, complex and ref-field-group children; children in other
     * namespaces are skipped.
     */
    private static final String CONTENT_TYPE_NAMESPACE_URI = "http://xmlns.drasatia.com/2008/content-type";

    /**
     * The one relation in the restricted prefix that validateRealation accepts.
     */
    private static final String EDIT_MEDIA_RELATION = "com.drasatia.edit-media";

    private static final String RESTRICTED_RELATION_PREFIX = "com.drasatia.";

    private static final String COMPLEX = "complex";

    private static final String FIELD = "field";

    private static final String PARAMETER = "parameter";

    private static final String FORMAT = "format";

    private static final String VALUE = "value";

    private static final String NAME = "name";

    private static final String TYPE = "type";

    private static final String MIME_TYPE = "mime-type";

    private static final String CONSTRAINTS = "constraints";

    private static final String REQUIRED = "required";

    private static final String MAXIMUM = "maximum";

    private static final String MINIMUM = "minimum";

    private static final String ENUMERATION = "enumeration";

    private static final String VALUE_IF_UNSET = "value-if-unset";

    private static final String READ_ONLY = "read-only";

    private static final String ENUMERATION_MULTIPLE = "multiple";

    private static final String ARRAY = "array";

    private static final String DEFAULT = "default";

    private static final String MAX = "max";

    private static final String MAXCHARS = "maxchars";

    private static final String RELATION = "relation";

    private static final String OPTIONS = "options";

    private static final String REF_FIELD_GROUP = "ref-field-group";

    private final Element mFieldElement;

    /**
     * Shared by every recursive createField call on this parser and never cleared, so messages
     * from repeated createField calls pile up.
     */
    private final List<String> mElementErrors = new ArrayList<String>();

    // Field group references found in complex fields, keyed by field group name
    private final Map<String, ComplexImpl> mUnresolvedFieldGroupReferences = new HashMap<String, ComplexImpl>();

    /**
     * The element is only stored; nothing is parsed until createField is called.
     */
    public FieldParser(Element pFieldElement) {
        super();
        this.mFieldElement = pFieldElement;
    }

    private void addModules(final AbstractTypeComponent pTypeComponent, final Element pElement) {
        ModuleUtil.addModules(pTypeComponent.getModulesSupport(), pElement, CONTENT_TYPE_NAMESPACE_URI);
    }

    private String extractName(Element pChild) {
        // The name attribute must be present: getAttribute returns null when it is missing, and
        // getValue on that throws NullPointerException.
        return pChild.getAttribute(NAME).getValue();
    }

    public Field createField() {
        return createField(mFieldElement);
    }

    /**
     * Recursive worker for the root element, for the fields of a complex type and for each option,
     * so all of them share this parser's error list and reference map.
     */
    private Field createField(Element pElement) {
        String name = extractName(pElement);
        FieldImpl field = new FieldImpl(name);

        addModules(field, pElement);

        // With no type attribute the field keeps no type, and only the child elements below are
        // read.
        if (pElement.getAttribute(TYPE) != null) {
            Type type = TypeManager.getFieldType(pElement.getAttribute(TYPE).getValue());

            // The kinds are int codes. Each branch configures the type object in place before it
            // is stored on the field, and a kind with no branch is stored as it came from
            // TypeManager.
            if (type.getType() == Type.BASIC) {
                // Basic fields read mime-type with getAttribute(...).getValue(), so the attribute
                // is needed here. The collection branch instead uses getAttributeValue and stores
                // null when the attribute is absent.
                field.setMimetype(pElement.getAttribute(MIME_TYPE).getValue());
            } else if (type.getType() == Type.ENUMERATION) {
                parseEnumerationField((EnumerationImpl) type, pElement);
            } else if (type.getType() == Type.COMPLEX) {
                parseComplexField((ComplexImpl) type, pElement);
            } else if (type.getType() == Type.NUMBER) {
                field.setFormat(parseFieldFormat(pElement));
            } else if (type.getType() == Type.LINK) {
                parseLinkField((LinkImpl) type, pElement);
            } else if (type.getType() == Type.COLLECTION) {
                parseCollectionField((CollectionTypeImpl) type, pElement);
                field.setMimetype(pElement.getAttributeValue(MIME_TYPE));
            }

            // Set before the children are read, because the mime-type constraint below reads it
            // back through getType.
            field.setType(type);
        }

        Elements children = pElement.getChildElements();

        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);


            // Compared against the string form of the UI module namespace; value-if-unset and
            // read-only live there, while structural settings use the content-type namespace.
            if (ModuleUtil.UI_MODULE_NAMESPACE.toString().equals(child.getNamespaceURI())) {
                if (VALUE_IF_UNSET.equals(child.getLocalName())) {
                    // An empty value-if-unset element leaves the default value unset rather than
                    // storing an empty string.
                    if (!StringUtils.isEmpty(child.getValue())) {
                        field.setDefaultValue(child.getValue());
                    }
                } else if (READ_ONLY.equals(child.getLocalName())) {
                    // Presence alone marks the field read-only; the element's content is not read.
                    field.setReadOnly(true);
                }
            } else if (CONTENT_TYPE_NAMESPACE_URI.equals(child.getNamespaceURI())) {
                if (CONSTRAINTS.equals(child.getLocalName())) {
                    Elements constraints = child.getChildElements();

                    for (int j = 0; j < constraints.size(); j++) {
                        Element constraint = constraints.get(j);

                        if (REQUIRED.equals(constraint.getLocalName())) {
                            // allowEmpty is the negation of the parsed required flag, so
                            // <required>true</required> gives allowEmpty false.
                            field.setAllowEmpty(!StringUtil.getBoolean(constraint.getValue(), false));
                        } else if (MAXIMUM.equals(constraint.getLocalName())) {
                            // NumberUtils.toLong falls back to its default on text it can't parse,
                            // so <maximum>abc</maximum> gives Long.MAX_VALUE, the same as no upper
                            // limit.
                            field.setMaxValue(NumberUtils.toLong(constraint.getValue(), Long.MAX_VALUE));
                        } else if (MINIMUM.equals(constraint.getLocalName())) {
                            // A non-numeric minimum likewise becomes Long.MIN_VALUE, leaving the
                            // lower end open.
                            field.setMinValue(NumberUtils.toLong(constraint.getValue(), Long.MIN_VALUE));
                        } else if (MIME_TYPE.equals(constraint.getLocalName())) {
                            // Casts the field's type to LinkImpl, so a mime-type constraint
                            // expects the type attribute to have resolved to a link; each such
                            // element adds one allowed type.
                            LinkImpl link = (LinkImpl) field.getType();

                            link.addAllowedMimeType(constraint.getValue());
                        } else if (MAXCHARS.equals(constraint.getLocalName())) {
                            // A non-numeric maxchars becomes Integer.MAX_VALUE.
                            field.setMaxChar(NumberUtils.toInt(constraint.getValue(), Integer.MAX_VALUE));
                        }
                    }
                }

                // These checks are separate ifs, but each compares the same local name against a
                // different constant, so at most one matches per child.
                if (PARAMETER.equals(child.getLocalName())) {
                    // Both the name and value attributes are read with
                    // getAttribute(...).getValue(), so a parameter element needs both.
                    field.addParam(extractName(child), child.getAttribute(VALUE).getValue());
                }

                if (ARRAY.equals(child.getLocalName())) {
                    // Missing or non-numeric bounds fall back to defaults. <array default="2"/>
                    // gives a default of 2 and a maximum of Integer.MAX_VALUE, while <array/>
                    // gives 1 and Integer.MAX_VALUE.
                    int defaultOccurrence = NumberUtils.toInt(child.getAttributeValue(DEFAULT), 1);
                    int max = NumberUtils.toInt(child.getAttributeValue(MAX), Integer.MAX_VALUE);

                    field.setDefaultOccurence(defaultOccurrence);
                    field.setMaxOccurence(max);
                    field.setArray(true);
                }

                if (OPTIONS.equals(child.getLocalName())) {
                    for (Element element : XOMUtilities.iterable(child.getChildElements())) {
                        // Each option child is parsed as a complete field through the recursive
                        // createField, so it needs its own name attribute and may carry its own
                        // type and constraints.
                        field.addFieldOption(createField(element));
                    }
                }
            }
        }

        return field;
    }

    private void parseLinkField(LinkImpl pLink, Element pElement) {
        for (Element element : XOMUtilities.iterable(pElement.getChildElements())) {
            // Relation children are matched by local name in any namespace. Each valid one
            // overwrites the one before, so the last valid relation wins, and rejected ones only
            // leave an error.
            if (RELATION.equals(element.getLocalName()) && validateRealation(element.getValue())) {
                pLink.setRelation(element.getValue());
            }
        }
    }

    private void parseCollectionField(CollectionTypeImpl pCollectionType, Element pElement) {
        // Each of the three settings may be null: a missing src or select attribute gives null,
        // and a bad one gives null plus an error.
        pCollectionType.setSource(getSourceURI(pElement));
        pCollectionType.setSelect(getSelect(pElement));
        pCollectionType.setLinkRelation(getLinkRelation(pElement));
    }

    private URI getSourceURI(Element pElement) {
        String source = pElement.getAttributeValue("src");

        if (source == null) {
            return null;
        }

        try {
            return new URI(source);
        } catch (final URISyntaxException e) {
            mElementErrors.add(String.format("Invalid src URI '%s' for collection field with name %s : %s", source,
                    extractName(pElement), e.getMessage()));

            return null;
        }
    }

    private Select getSelect(Element pElement) {
        String select = pElement.getAttributeValue("select");

        if (select == null) {
            return null;
        }

        try {
            // Upper-cased so that a lowercase attribute matches the enum constant's name. An
            // unknown name makes valueOf throw IllegalArgumentException, which is turned into an
            // error.
            return Select.valueOf(select.toUpperCase());
        } catch (IllegalArgumentException e) {
            mElementErrors.add(String.format("Invalid select value '%s' for collection field with name %s : %s", select,
                    extractName(pElement), e.getMessage()));

            return null;
        }
    }

    private String getLinkRelation(Element pElement) {
        // Returned as written, with no validation; null when linkrel is absent.
        return pElement.getAttributeValue("linkrel");
    }

    private boolean validateRealation(String value) {
        // Only com.drasatia.edit-media may use the com.drasatia. prefix. For example,
        // "com.drasatia.foo" is rejected and not set, while "related" passes.
        if (!value.equals(EDIT_MEDIA_RELATION) && value.startsWith(RESTRICTED_RELATION_PREFIX)) {
            mElementErrors.add("Relation types that start with 'com.drasatia.' is restricted to " + EDIT_MEDIA_RELATION);

            return false;
        }

        return true;
    }

    private String parseFieldFormat(Element pElement) {
        Elements formatElements = pElement.getChildElements(FORMAT, CONTENT_TYPE_NAMESPACE_URI);

        // Two or more format children are an error and yield no format at all, rather than the
        // first one.
        if (formatElements.size() > 1) {
            mElementErrors.add(String.format(
                    "A field can contain only one %s element. Error while parsing field with name %s", FORMAT,
                    extractName(pElement)));

            return null;
        }

        // No format child simply means no format, with no error.
        if (formatElements.size() == 0) {
            return null;
        }

        return formatElements.get(0).getValue();
    }

    private void parseComplexField(ComplexImpl pComplexImpl, Element pElement) {
        // Expects a complex child in the content-type namespace. Its field children become the
        // complex type's fields, and its ref-field-group children are recorded for later
        // resolution.
        Element complexElement = pElement.getFirstChildElement(COMPLEX, CONTENT_TYPE_NAMESPACE_URI);
        Elements fieldElements = complexElement.getChildElements(FIELD, CONTENT_TYPE_NAMESPACE_URI);

        for (int i = 0; i < fieldElements.size(); i++) {
            Element fieldElement = fieldElements.get(i);
            // Nested fields go through the same recursive createField, so their errors and
            // references land in this parser's shared collections.
            Field field = createField(fieldElement);

            try {
                pComplexImpl.addField(field);
            } catch (IllegalArgumentException e) {
                // A field the complex type refuses with IllegalArgumentException is skipped and
                // its message kept, and the loop goes on with the next field.
                mElementErrors.add(e.getMessage());
            }
        }

        Elements fieldGroupRefElements = complexElement
                .getChildElements(REF_FIELD_GROUP, CONTENT_TYPE_NAMESPACE_URI);

        for (int i = 0; i < fieldGroupRefElements.size(); i++) {
            Element fieldElement = fieldGroupRefElements.get(i);

            // Keyed by group name, so if two complex fields reference the same group, only the
            // complex type recorded last stays in the map.
            mUnresolvedFieldGroupReferences.put(extractName(fieldElement), pComplexImpl);
        }
    }

    private void parseEnumerationField(EnumerationImpl pType, Element pElement) {
        Attribute attribute = pElement.getAttribute(ENUMERATION_MULTIPLE);

        // Without a multiple attribute the enumeration allows a single choice.
        if (attribute == null) {
            pType.setMultiple(false);
        } else {
            pType.setMultiple(StringUtil.getBoolean(attribute.getValue(), false));
        }

        Elements children = pElement.getChildElements(ENUMERATION, CONTENT_TYPE_NAMESPACE_URI);
        List<Option> options = new ArrayList<Option>();

        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            // The value attribute must be present; an empty one is reported below and skipped.
            String childValue = child.getAttribute(VALUE).getValue();

            if (!StringUtils.isEmpty(childValue)) {
                OptionImpl option = new OptionImpl();

                option.setValue(childValue);

                options.add(option);
                addModules(option, child);
            } else {
                // The message carries an HTML line break and the offending element's XML, so the
                // hint reaches callers as written.
                mElementErrors.add(String.format(
                        "invalid enumeration option with empty value in '%s' field (Hint: Look for enumerations "
                                + "having %s.)<br/>", wrapFieldNameWithPrefixAndSuffix(child), child.toXML()));
            }
        }

        // Options keep document order; if no option is valid, the type gets an empty array.
        pType.setOptions(options.toArray(new Option[options.size()]));
    }

    private String wrapFieldNameWithPrefixAndSuffix(Element pChild) {
        return ParserUtil.wrapWithPrefixAndSuffix(resolveFieldName(pChild));
    }

    private String resolveFieldName(Element pChild) {
        // Prefers the parent's name attribute, which is the field's name. An enumeration inside
        // <field name="color"> resolves to color, while one without a named parent falls back to
        // its own local name, enumeration.
        Element parentElement = (Element) pChild.getParent();
        String fieldName = pChild.getLocalName();

        if (parentElement != null) {
            String parentName = parentElement.getAttributeValue(NAME);

            if (parentName != null) {
                fieldName = parentName;
            }
        }

        return fieldName;
    }

    /**
     * Get the list of errors found while parsing.
     *
     * @return {@link List} for errors from the {@link FieldParser}, never <code>null</code>.
     */
    public List<String> getErrors() {
        // Returns the live list, not a copy, so later parsing adds to what a caller already holds.
        return this.mElementErrors;
    }

    /**
     * Returns a {@link Map} where the key is a field group name and the value is the associated field as a
     * {@link ComplexImpl}.
     *
     * @return those field groups unresolvable at the time of parsing.
     */
    public Map<String, ComplexImpl> getUnresolvedFieldGroupReferences() {
        // Also the live map, so callers resolving references see and can change the parser's own
        // state.
        return mUnresolvedFieldGroupReferences;
    }
}
