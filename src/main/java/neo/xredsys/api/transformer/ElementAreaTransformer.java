/*
 * Converts an index layout Area to and from an area XML element, using the publication id and
 * locales carried by PublicationObject. Reading looks up the parent group's descriptor through the
 * LayoutGroupDefinitionManager and finds the named area descriptor in it. It then fills the area's
 * options and rebuilds each property child, passing group values to the group transformer and
 * teaser values to the teaser transformer. Writing produces the same shape: name and parent
 * attributes, an options element, and one property element per area element, holding a typed value
 * wrapper and that element's options. The three collaborators are injected through setters and are
 * called without null checks.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.xredsys.content.layout.LayoutGroupDefinitionManager;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.collections.FunctorException;
import org.apache.commons.lang.StringUtils;

public class ElementAreaTransformer extends ElementOptionsTransformer {

	private static final String TYPE_ATTRIBUTE = "type";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String PARENT_ATTRIBUTE = "parent";
	
	private static final String OPTIONS_ELEMENT = "options";
	private static final String AREA_ELEMENT = "area";
	private static final String PROPERTY_ELEMENT = "property";
	private static final String VALUE_WRAPPER_ELEMENT = "value";
	
	private static final String TEASER_TYPE_VALUE = "teaser";
	private static final String GROUP_TYPE_VALUE = "group";
	
	private LayoutGroupDefinitionManager mLayoutGroupDefinitionManager;
	private ElementTeaserTransformer mTeaserTransformer;
	private ElementGroupTransformer mGroupTransformer;
	
	public Area fromAtoB(final PublicationObject pParam) {
		final Element areaXMLElement = (Element) pParam.getData();
		final String areaName = areaXMLElement.getAttributeValue(NAME_ATTRIBUTE);
		final String parentGroupName = areaXMLElement.getAttributeValue(PARENT_ATTRIBUTE);
		final GroupDescriptor groupDescriptor = getGroupDescriptor(pParam.getPublicationID(), pParam.getLocales(), parentGroupName);
		// An unknown parent group stops reading with a warning, and the caller receives null
		// instead of an Area.
		if (groupDescriptor == null) {
			mLogger.warn(String.format("Unable to find the group '%s'. The area can not be de-serialized", parentGroupName));
			return null;
		}
		
		AreaDescriptor areaDescriptor = null;
		for (final AreaDescriptor descriptor : groupDescriptor.getAreaDescriptors()) {
			if (descriptor.getName().equals(areaName)) {
				areaDescriptor = descriptor;
				break;
			}
		}
		// A known group with no area of this name also yields null, but without any log message.
		if (areaDescriptor == null) return null;
		final Area area = new Area(areaDescriptor, new Group(groupDescriptor));
		
		// Area-level options are read against the "current" option descriptor, while per-property
		// options below use the area descriptor's no-argument option descriptor.
		final MapPropertyDescriptor optionsDescriptor = 
			areaDescriptor.getOptionPropertyDescriptor("current");
	
		final Map<String, Object> options = area.getOptions();
		addOptions(areaXMLElement, optionsDescriptor, options);
		
		// One PublicationObject is reused for every property; its data is overwritten before
		// either transformer reads it.
		final PublicationObject param = new PublicationObject(pParam.getPublicationID(), pParam.getLocales());
		final List<Property<com.drasatia.domain.index.Element>> areaElements = new ArrayList<Property<com.drasatia.domain.index.Element>>();
		for (final Element propertyXMLElement : XOMUtilities.iterable(areaXMLElement.getChildElements(PROPERTY_ELEMENT))) {
			try {
				Object element = null;
				Element valueWrapperXMLElement = propertyXMLElement.getFirstChildElement(VALUE_WRAPPER_ELEMENT);
				
				String type = valueWrapperXMLElement.getAttributeValue(TYPE_ATTRIBUTE);
				// A blank or missing type, or a type other than group or teaser, leaves element
				// null, and that null is then passed to canContain.
				if (!StringUtils.isBlank(type)) {
					// this wrapper can be empty..
					param.setData(valueWrapperXMLElement.getChild(0));
					if (GROUP_TYPE_VALUE.equals(type)) {
						element = getGroupTransformer().fromAtoB(param);
					} else if (TEASER_TYPE_VALUE.equals(type)) {
						element = mTeaserTransformer.fromAtoB(param);
					} 
				}
				
				// Per-property options are collected into a plain HashMap, unlike the
				// case-insensitive map used when writing them.
				final Map<String, Object> optionValues = new HashMap<String, Object>();
				addOptions(propertyXMLElement, 
							area.getDescriptor().getOptionPropertyDescriptor(),
							optionValues);
				
				// canContain decides whether each element is kept. Rejected elements are logged
				// and dropped, so the area can end up with fewer elements than the XML has
				// property children.
				if (area.getDescriptor().canContain((com.drasatia.domain.index.Element) element)) {
					final Property<com.drasatia.domain.index.Element> property =
						new Property<com.drasatia.domain.index.Element>((com.drasatia.domain.index.Element) element, optionValues);
					areaElements.add(property);
				} else {
					mLogger.error(String.format("Failed to add element %s to area %s. The element will be ignored.",
												element,
												area));
				}
				
			} catch (FunctorException e) {
				// Because we don't want a failure on a nested property to fail the
				// whole parsing, we catch transformer exceptions here.
				mLogger.error("Impossible to correctly read element " + propertyXMLElement.getLocalName() + ". " +
								"Contents of element ignored.", e);
			}
		}
		
		// The collected elements replace the area's list in one call, in XML order, minus any that
		// were skipped.
		area.setElements(areaElements);
		return area;
	}
	
	/**
	 * Looks the parent group up by name among the descriptors loaded for this publication and
	 * locale list.
	 */
	GroupDescriptor getGroupDescriptor(final int pPublicationID, final List<Locale> pLocales, final String pGroupName) {
		return mLayoutGroupDefinitionManager.getLayoutGroupDescriptors(pPublicationID, pLocales).get(pGroupName);
	}

	public Element fromBtoA(final PublicationObject pParam) {
		final Area area = (Area) pParam.getData();
		final Element areaXMLElement = new Element(AREA_ELEMENT);
		areaXMLElement.addAttribute(new Attribute(NAME_ATTRIBUTE, area.getDescriptor().getName()));
		areaXMLElement.addAttribute(new Attribute(PARENT_ATTRIBUTE, area.getParent().getDescriptor().getName()));
		
		final MapPropertyDescriptor optionsDescriptor = area.getDescriptor().getOptionPropertyDescriptor("current");
		final Element optionsElement = new Element(OPTIONS_ELEMENT);
		// Wrapped case-insensitively so that an option stored as "Width" is still found by a
		// descriptor named "width".
		final Map<String, Object> options = new CaseInsensitiveMapWrapper<Object>(area.getOptions());
		
		// The loop runs over descriptors rather than stored options. appendOptionValue is
		// therefore called for every "current" descriptor, with null where no value is stored, and
		// stored options that have no descriptor are not written.
		for (final PropertyDescriptor descriptor : optionsDescriptor) {
			appendOptionValue(descriptor, options.get(descriptor.getName()), optionsElement);
		}

		areaXMLElement.appendChild(optionsElement);
		
		// Case-insensitive lookup from option name to descriptor, used to write each element's own
		// options.
		final Map<String, PropertyDescriptor> optionDescriptors = getOptionDescriptorsMap(area);
		
		for (final Property<com.drasatia.domain.index.Element> property : area.getElements()) {
			final com.drasatia.domain.index.Element value = property.getValue();
			final Element propertyXMLElement = new Element(PROPERTY_ELEMENT);

			final PublicationObject param = new PublicationObject(pParam.getPublicationID(), pParam.getLocales());
			param.setData(value);
			final Element valueWrapperXMLElement = new Element(VALUE_WRAPPER_ELEMENT);
			Element valueXMLElement = null;
			if ((Object) value instanceof Group) {
				valueXMLElement = getGroupTransformer().fromBtoA(param);
			} else if ((Object) value instanceof Teaser || 
						(Object) value instanceof ListTeaser) {
				valueXMLElement = mTeaserTransformer.fromBtoA(param);
			}
			// A value that is neither a Group, a Teaser nor a ListTeaser gets an empty value
			// wrapper with no type attribute, which reading turns back into a null element.
			if (valueXMLElement != null) {
				// The type attribute comes from the same Group check, so it is always "group" or
				// "teaser", matching what fromAtoB dispatches on.
				valueWrapperXMLElement.addAttribute(new Attribute(TYPE_ATTRIBUTE, ((Object) value instanceof Group ? GROUP_TYPE_VALUE : TEASER_TYPE_VALUE)));
				valueWrapperXMLElement.appendChild(valueXMLElement);
			}
			propertyXMLElement.appendChild(valueWrapperXMLElement);
			
			final Element optionsXMLElement = new Element(OPTIONS_ELEMENT);
			final Map<String, Object> propertyOptionMap = property.getOptions();
			for (final Map.Entry<String, Object> entry : propertyOptionMap.entrySet()) {
				// Element options whose name has no descriptor are skipped without a log message.
				final PropertyDescriptor optionPropertyDescriptor = optionDescriptors.get(entry.getKey()); 
				if (optionPropertyDescriptor != null) {
					appendOptionValue(optionPropertyDescriptor, entry.getValue(), optionsXMLElement);
				}
				
			}
			propertyXMLElement.appendChild(optionsXMLElement);
			
			areaXMLElement.appendChild(propertyXMLElement);
		}
		
		return areaXMLElement;
	}
	
	private Map<String, PropertyDescriptor> getOptionDescriptorsMap(final Area area) {
		
		final Map<String, PropertyDescriptor> optionDescriptors = new CaseInsensitiveMapWrapper<PropertyDescriptor>();
		for (final PropertyDescriptor propertyDescriptor : area.getDescriptor().getOptionPropertyDescriptor()) {
			optionDescriptors.put(propertyDescriptor.getName(), propertyDescriptor);
		}
		return optionDescriptors;
	}
	
	public void setLayoutGroupDefinitionManager(final LayoutGroupDefinitionManager pLayoutGroupDefinitionManager) {
		mLayoutGroupDefinitionManager = pLayoutGroupDefinitionManager;
	}
	
	public void setElementGroupTransformer(final ElementGroupTransformer pElementGroupTransformer) {
		mGroupTransformer = pElementGroupTransformer;
	}
	
	/**
	 * The group transformer is reached through this overridable getter, while the teaser
	 * transformer is read directly from its field.
	 */
	protected ElementGroupTransformer getGroupTransformer() {
		return mGroupTransformer;
	}
	
	public void setTeaserTransformer(final ElementTeaserTransformer pTeaserTransformer) {
		mTeaserTransformer = pTeaserTransformer;
	}

	
}
