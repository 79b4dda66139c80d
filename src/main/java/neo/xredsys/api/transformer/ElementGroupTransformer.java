package neo.xredsys.api.transformer;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.xredsys.content.layout.LayoutGroupDefinitionManager;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.collections.FunctorException;
import org.apache.commons.lang.Validate;

/**
 * Converts between group XML and Group objects; option reading and writing are inherited.
 */
public class ElementGroupTransformer extends ElementOptionsTransformer {
    private static final String NAME_ATTRIBUTE = "name";
    private static final String AREAS_ELEMENT_NAME = "areas";
    private static final String AREA_ELEMENT_NAME = "area";

    private static final String GROUP_ELEMENT_NAME = "group";
    private static final String GROUP_LABEL_ATTRIBUTE_NAME = "label";

    private ElementAreaTransformer mAreaTransformer;
    private LayoutGroupDefinitionManager mLayoutGroupDefinitionManager;

    public void setElementAreaTransformer(final ElementAreaTransformer pElementAreaTransformer) {
        this.mAreaTransformer = pElementAreaTransformer;
        // The area transformer is given a reference back to this transformer, so the two refer to
        // each other once this setter has run.
        this.mAreaTransformer.setElementGroupTransformer(this);
    }

    public void setLayoutGroupDefinitionManager(final LayoutGroupDefinitionManager pLayoutGroupDefinitionManager) {
        mLayoutGroupDefinitionManager = pLayoutGroupDefinitionManager;
    }

    /**
     * Create an Drasatia Group object from an XML Group element.
     *
     * @param pParam The publication object containing the XML Group element to transform.
     *
     * @return An Drasatia Group object.
     */
    public Group fromAtoB(final PublicationObject pParam) {
        Validate.notNull(pParam, "Parameter may not be null");
        final Element groupElement = (Element) pParam.getData();
        Validate.notNull(groupElement, "Group element may not be null");
        Validate.isTrue(groupElement.getLocalName().equals(GROUP_ELEMENT_NAME),
                "Group element name must be ".concat(GROUP_ELEMENT_NAME));
        int publicationID = pParam.getPublicationID();
        String groupName = groupElement.getAttributeValue(NAME_ATTRIBUTE);
        GroupDescriptor groupDescriptor = getGroupDescriptor(publicationID, pParam.getLocales(), groupName);
        // A group name the publication does not define fails the whole conversion with
        // FunctorException.
        if (groupDescriptor == null) {
            throw new FunctorException("Layout group " + groupName + " does not exist. Skipping group");
        }
        Group group = new Group(groupDescriptor);

        // Cache all of the areas from the group descriptor. Later we'll override each one that matches the
        // area in the xml.
        Map<String, Area> areaMap = new HashMap<>();
        // Areas are keyed by descriptor name. The XML can therefore only fill areas the group
        // descriptor defines.
        for (Area area : group.getAreas()) {
            areaMap.put(area.getDescriptor().getName(), area);
        }
        // if label is not specified -> leave it null;
        String groupLabel = groupElement.getAttributeValue(GROUP_LABEL_ATTRIBUTE_NAME);
        if (groupLabel != null) {
            group.setLabel(groupLabel);
        }

        // Add all of the options from the xml.
        MapPropertyDescriptor optionsDescriptor = groupDescriptor.getOptionsDescriptor();
        Map<String, Object> options = group.getOptions();
        addOptions(groupElement, optionsDescriptor, options);

        // Add all of the elements to the areas.
        PublicationObject param = new PublicationObject(publicationID, pParam.getLocales());
        // The areas element is required; without it the loop throws NullPointerException.
        Element areasElement = groupElement.getFirstChildElement(AREAS_ELEMENT_NAME);
        for (Element areaElement : XOMUtilities.iterable(areasElement.getChildElements())) {
            // Children other than area are ignored.
            if (AREA_ELEMENT_NAME.equals(areaElement.getLocalName())) {
                param.setData(areaElement);
                Area transformedArea = mAreaTransformer.fromAtoB(param);
                if (transformedArea != null) {
                    // Each area name in the XML must match a descriptor area; otherwise area is
                    // null here and the next line throws.
                    Area area = areaMap.get(transformedArea.getDescriptor().getName());
                    // Elements are replaced outright. Options are merged, so matching keys take
                    // the XML value and other keys keep their defaults.
                    area.setElements(transformedArea.getElements());
                    area.getOptions().putAll(transformedArea.getOptions());
                }
            }
        }
        return group;
    }

    GroupDescriptor getGroupDescriptor(final int pPublicationID, final List<Locale> pLocales,
            final String pGroupName) {
        return mLayoutGroupDefinitionManager.getLayoutGroupDescriptors(pPublicationID, pLocales)
                .get(pGroupName);
    }

    /**
     * Create an XML Group element from an Drasatia Group object.
     *
     * @param pParam The publication object containing the Drasatia Group object to transform.
     *
     * @return An XML Group element.
     */
    public Element fromBtoA(final PublicationObject pParam) {
        Validate.notNull(pParam, "Parameter may not be null");
        Group group = (Group) pParam.getData();
        Validate.notNull(group, "Group may not be null");

        Element groupElement = new Element(GROUP_ELEMENT_NAME);
        // An empty label is left out just like null, and reading the group back then leaves the
        // label null.
        if (group.getLabel() != null && group.getLabel().length() > 0) {
            groupElement.addAttribute(new Attribute(GROUP_LABEL_ATTRIBUTE_NAME, group.getLabel()));
        }
        groupElement.addAttribute(new Attribute(NAME_ATTRIBUTE, group.getDescriptor().getName()));

        // Add an option element for every option the group descriptor defines.
        MapPropertyDescriptor optionsDescriptor = group.getDescriptor().getOptionsDescriptor();
        Element optionsElement = new Element(OPTIONS_ELEMENT_NAME);
        // Lookups ignore case, so an option key that differs only in case from its descriptor name
        // is still found.
        Map<String, Object> options = new CaseInsensitiveMapWrapper(group.getOptions());
        // Options are written in descriptor order and only when declared. Extra keys in the map
        // are never written.
        for (PropertyDescriptor descriptor : optionsDescriptor) {
            appendOptionValue(descriptor, options.get(descriptor.getName()), optionsElement);
        }
        groupElement.appendChild(optionsElement);

        // Append all of the areas to the group element.
        PublicationObject param = new PublicationObject(pParam.getPublicationID(), pParam.getLocales());
        Element areasElement = new Element(AREAS_ELEMENT_NAME);
        // Every area is written, including those with no elements.
        for (Area area : group.getAreas()) {
            param.setData(area);
            Element areaXMLElement = mAreaTransformer.fromBtoA(param);
            areasElement.appendChild(areaXMLElement);
        }
        groupElement.appendChild(areasElement);
        return groupElement;
    }
}
