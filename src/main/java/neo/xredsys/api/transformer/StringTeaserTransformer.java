/*
 * Converts between a teaser XML string and a map of the teaser's field names to their text values,
 * one method for each direction of a TwoWayTransformer. Parsing checks the root's descriptor
 * attribute against the configured teaser descriptor, then stores the parsed content type and
 * content id in this instance, where the getters expose them. Serializing writes those same stored
 * values back out, so after a parse the same instance re-emits the parsed content type and id.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.index.TeaserDescriptor;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import neo.util.collection.TwoWayTransformer;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * Transforms Strings containing Teasers to Maps and back again.
 * Class implemented as AtoB towards Map
 */

public class StringTeaserTransformer extends TwoWayTransformer {
    private static final String FIELDS_ELEMENT = "fields";
    private static final String CONTENT_ID_ELEMENT = "content-id";
    private static final String DESCRIPTOR_ATTRIBUTE = "descriptor";
    private static final String TEASER_ELEMENT = "teaser";
    private static final String CONTENT_TYPE_ELEMENT = "content-type";
    /**
     * Never reassigned after construction; its name must match the descriptor attribute of any
     * string being parsed.
     */
    private TeaserDescriptor mTeaserDescriptor;
    /**
     * Starts as the constructor value and is overwritten by each parse that reaches the
     * content-type element.
     */
    private String mContentType;
    private String mContentID;

    /**
     * Declares String and Map as the two sides, so fromAtoB parses and fromBtoA serializes.
     */
    public StringTeaserTransformer(TeaserDescriptor pTeaserDescriptor, String pContentType, String pContentID) {
        super(String.class, Map.class);
        mTeaserDescriptor = pTeaserDescriptor;
        mContentType = pContentType;
        mContentID = pContentID;
    }

    protected Object fromAtoB(Object pInput) {
        String strValue = (String) pInput;
        Map<String, String> valueMap = new HashMap<String, String>();

        try {
            Document doc = XOMUtilities.build(new StringReader(strValue));
            Element rootElement = doc.getRootElement();
            String descriptor = rootElement.getAttributeValue(DESCRIPTOR_ATTRIBUTE);

            // A teaser written for another descriptor yields null instead of a map. A root without
            // the attribute throws a NullPointerException here, which the catch below also turns
            // into null.
            if (!descriptor.equals(mTeaserDescriptor.getName())) {
                return null;
            }

            // Children are looked up in the root's own namespace, so they must share it.
            Element contentTypeElement = rootElement.getFirstChildElement(
                CONTENT_TYPE_ELEMENT, rootElement.getNamespaceURI());
            if (contentTypeElement == null) {
                return null;
            }
            mContentType = contentTypeElement.getValue();

            Element contentIdElement = rootElement.getFirstChildElement(
                CONTENT_ID_ELEMENT, rootElement.getNamespaceURI());
            // A missing content-id element throws here and the result becomes null, but
            // mContentType has already been replaced by then.
            mContentID = contentIdElement.getValue();

            Element fieldsElement = rootElement.getFirstChildElement(
                FIELDS_ELEMENT, rootElement.getNamespaceURI());

            // Each direct child of the fields element becomes one entry keyed by its local name.
            // With duplicate names, the last one wins. A missing fields element ends in the catch
            // and gives null.
            for (Element fieldElement : XOMUtilities.iterable(fieldsElement.getChildElements())) {
                String fieldName = fieldElement.getLocalName();
                valueMap.put(fieldName, fieldElement.getValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure yields null rather than a partly filled map.
            valueMap = null;
        }

        return valueMap;
    }

    protected Object fromBtoA(Object pInput) {
        Map<String, Object> valueMap = (Map<String, Object>) pInput;

        // The root and every child use the same fixed namespace, which is what parsing finds
        // through the root's namespace.
        Element rootElement = new Element(TEASER_ELEMENT, "http://xmlns.drasatia.com/2008/layout-group-instance");
        rootElement.addAttribute(new Attribute(DESCRIPTOR_ATTRIBUTE, mTeaserDescriptor.getName()));

        Element contentTypeElement = new Element(CONTENT_TYPE_ELEMENT, "http://xmlns.drasatia.com/2008/layout-group-instance");
        contentTypeElement.appendChild(mContentType);
        rootElement.appendChild(contentTypeElement);

        Element uriElement = new Element(CONTENT_ID_ELEMENT, "http://xmlns.drasatia.com/2008/layout-group-instance");
        uriElement.appendChild(mContentID);
        rootElement.appendChild(uriElement);

        Element propertiesElement = new Element(FIELDS_ELEMENT, "http://xmlns.drasatia.com/2008/layout-group-instance");
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            Object teaserValue = entry.getValue();

            // Null values are left out, so after a round trip the key is absent rather than mapped
            // to null.
            if (teaserValue == null) {
                continue;
            }

            // The map key becomes the element's local name, so it must be a legal XML name or XOM
            // throws.
            Element propertyElement = new Element(entry.getKey(), "http://xmlns.drasatia.com/2008/layout-group-instance");
            // Values become text, so an Integer 5 parses back as the String "5".
            propertyElement.appendChild(String.valueOf(teaserValue));
            propertiesElement.appendChild(propertyElement);
        }

        rootElement.appendChild(propertiesElement);

        // Serializes the element tree alone, with no XML declaration.
        return rootElement.toXML();
    }

    public String getContentType() {
        return mContentType;
    }

    public String getContentID() {
        return mContentID;
    }
}
