/*
 * Converts between a serialized complex field, which is a run of XML elements with no root, and a
 * map of field values. Reading wraps the text in a complex root and parses it. For each child
 * element it then asks the subclass for a value transformer and a map key. Writing goes the other
 * way, producing one element per map entry named after that entry's key. In both directions, names
 * for which the subclass returns no transformer are skipped with a warning.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.common.util.xom.XOMUtilities;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import neo.util.collection.TwoWayTransformer;

import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

public abstract class AbstractComplexTransfomer<T> extends TwoWayTransformer<String, Map> {

	/**
	 * Serialized values carry no root element, so these tags are added around the text before it
	 * is parsed.
	 */
	public static final String COMPLEX_START_TAG = "<complex>";
	public static final String COMPLEX_END_TAG = "</complex>";
	
	protected final Logger mLogger = Logger.getLogger(getClass());
	
	protected final T mComplex;
	
	public AbstractComplexTransfomer(final T pComplex) {
		super(String.class, Map.class);
		mComplex = pComplex;
	}
	
	protected Map fromAtoB(final String pSerialized) {
		String string = COMPLEX_START_TAG;
		string += pSerialized;
		string += COMPLEX_END_TAG;
		
		// Case-insensitive and insertion-ordered, so a lookup for "Title" finds a field stored as
		// "title", and entries iterate in element order.
		final Map<String, Object> map = new CaseInsensitiveMapWrapper<Object>(new LinkedHashMap<String, Object>());
		try {
			final Document doc = XOMUtilities.build(new StringReader(string));
			// Only direct children of the root are visited. getValue flattens any markup nested
			// inside a child into its text.
			for (final Element element : XOMUtilities.iterable(doc.getRootElement().getChildElements())) {
				final Transformer transformer = getTransformer(element.getLocalName());
				if (transformer != null) {
					// The transformer is found by the raw element name, while the map key comes
					// from getComplexFieldName, so the two can differ.
					map.put(getComplexFieldName(element.getLocalName()), transformer.transform(element.getValue()));
				} else {
					mLogger.warn("Failed to create transformer for " + element.getLocalName());
				}
			}
		} catch (Exception e) {
			// wrap in a runtimeexception.
			throw new IllegalArgumentException("Unable to parse complex field", e);
		}
		
		return map;
	}
	protected abstract Transformer getTransformer(final String pElementName);
	
	protected abstract String getComplexFieldName(final String pElementName);
	
	@Override
	protected String fromBtoA(final Map pMap) {
		@SuppressWarnings("unchecked")
		final Map<String, Object> map = pMap;
		final StringBuilder builder = new StringBuilder();
		for (final Map.Entry<String, Object> entry : map.entrySet()) {
			// In this direction the map key both selects the transformer and becomes the element
			// name. The transformer's result is cast to String for the element text.
			final Transformer transformer = getTransformer(entry.getKey());
			if (transformer == null) {
				mLogger.warn("Failed to create transformer for " + entry.getKey());
				continue;
			}
			final Element element = new Element(entry.getKey());
			element.appendChild((String) transformer.transform(entry.getValue()));
			builder.append(element.toXML());
		}
		return builder.toString();
	}
	
	TransformerFactory getTransformerFactory() {
		return TransformerFactory.getTransformerFactory();
	}
}
