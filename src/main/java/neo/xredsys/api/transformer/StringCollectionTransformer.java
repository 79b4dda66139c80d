/*
 * Converts between a stored collection-field XML string and a CollectionValue. Writing produces a
 * collection element with optional origin, value and title children, each emitted only when its
 * property is non-null; origin holds its URI in an href attribute. Reading looks up the same three
 * children by name under whatever root element it finds.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.collection.CollectionValue;

import java.net.URI;

import neo.util.collection.TwoWayTransformer;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts to/from a stored Collection field to a CollectionValue.
 *
 */
public final class StringCollectionTransformer extends TwoWayTransformer<String, CollectionValue> {
	
	// Parsing, node names and attributes
	private static final String COLLECTION = "collection";
	private static final String ORIGIN = "origin";
	private static final String HREF = "href";
	private static final String VALUE = "value";
	private static final String TITLE = "title";
	
    protected final Logger mLogger = LoggerFactory.getLogger(getClass());

	
	public StringCollectionTransformer() {
		super(String.class, CollectionValue.class);
	}

	@Override
	protected CollectionValue fromAtoB(String pStringValue) {
		// Blank input yields null without parsing.
		if (StringUtils.isBlank(pStringValue)) {
			return null;
		}
		
		try {
			CollectionValue collectionValue = new CollectionValue();
			
			Document document = XOMUtilities.build(pStringValue);
			Element rootElement = document.getRootElement();
			
			// origin -> href
			Element originElement = rootElement.getFirstChildElement(ORIGIN);
			if (originElement != null) {
				String origin = originElement.getAttributeValue(HREF);
				// An origin element without href leaves origin unset. An href that is not a valid
				// URI makes new URI throw, which turns the whole result into null.
				if (origin != null) {
					collectionValue.setOrigin(new URI(origin));
				}
			}
			
			// value -> value
			Element valueElement = rootElement.getFirstChildElement(VALUE);
			if (valueElement != null) {
				// getValue returns all text inside the element, so any nested markup is flattened
				// to text.
				collectionValue.setValue(valueElement.getValue());
			}
			
			// title -> title
			Element titleElement = rootElement.getFirstChildElement(TITLE);
			if (titleElement != null) {
				collectionValue.setTitle(titleElement.getValue());
			}
			
			return collectionValue;
			
		} catch (Exception e) {
            // Every parse or URI failure is logged with the raw input and reported as null instead
            // of being thrown.
            mLogger.error(String.format("Error while parsing collection field value: '%s'", pStringValue), e);	
			return null;
		}
	}

	@Override
	protected String fromBtoA(CollectionValue pCollectionValue) {
		if (pCollectionValue == null) {
			return null;
		}
		
		Element collectionElement = new Element(COLLECTION);
		
		// origin -> href
		URI origin = pCollectionValue.getOrigin();
		if (origin != null) {
			Element originElement = new Element(ORIGIN);
			originElement.addAttribute(new Attribute(HREF, origin.toString()));
			collectionElement.appendChild(originElement);
		}
		
		// value -> value
		String value = pCollectionValue.getValue();
		if (value != null) {
			Element valueElement = new Element(VALUE);
			valueElement.appendChild(value);
			collectionElement.appendChild(valueElement);
		}
		
		// title -> title
		String title = pCollectionValue.getTitle();
		if (title != null) {
			Element titleElement = new Element(TITLE);
			titleElement.appendChild(title);
			collectionElement.appendChild(titleElement);
		}
		
		// Example: a value with only the title "News" gives
		// <collection><title>News</title></collection>, which reads back with null origin and
		// value.
		return collectionElement.toXML();
	}
}
