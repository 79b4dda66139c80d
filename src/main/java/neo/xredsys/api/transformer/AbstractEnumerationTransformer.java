/*
 * Base for transformers that convert an enumeration between a usable value and stored XML text
 * made of ecs_selection elements. transform chooses the direction from its input. A string that
 * already contains a closing ecs_selection tag is read back through fromStoredValue. Any other
 * string, or a List, is written out through toStoredValue. Subclasses supply both conversions and
 * can use parseToList to read stored text.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Document;
import nu.xom.Node;
import nu.xom.Nodes;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractEnumerationTransformer implements Transformer {

	/** ECS elements. */
	protected static final String ENUMERATIONS_START_TAG = "<ecs_selections>";
	protected static final String ENUMERATIONS_END_TAG = "</ecs_selections>";
	protected static final String ECE_ENUM_START_TAG = "<" + "ecs_selection" + ">";
	protected static final String ECE_ENUM_END_TAG = "</" + "ecs_selection" + ">";
	protected static final String ENUMERATION_TAG = "ecs_selection";
	
	protected AbstractEnumerationTransformer() {	}
	
	/**
	 * Helper for parsing the list of enums.
	 */
	protected List<String> parseToList(final String pInput) {
		// Blank or null input yields null rather than an empty list.
		if (StringUtils.isBlank(pInput)) {
			return null;
		}
		try {
			final StringBuilder sb = new StringBuilder();
			// Stored text has no root, so one is added before parsing; for example
			// "<ecs_selection>a</ecs_selection><ecs_selection>b</ecs_selection>" gives the list
			// ["a", "b"].
			sb.append(ENUMERATIONS_START_TAG);
			sb.append(pInput);
			sb.append(ENUMERATIONS_END_TAG);
			final Document doc = XOMUtilities.build(sb.toString());
			// "//ecs_selection" matches selection elements at any depth, in document order; each
			// contributes its full text value.
			final Nodes nodes = doc.query("//" + ENUMERATION_TAG);
			
			final List<String> enums = new ArrayList<String>(nodes.size());
			for (int i = 0; i < nodes.size(); i++) {
				final Node node = nodes.get(i);
				enums.add(node.getValue());
			}
			return enums;
			
		} catch (Exception e) {
			// wrap in a runtimeexception.
			throw new IllegalArgumentException("Unable to parse enumeration", e);
		}
	}
	
	
	public Object transform(final Object input) {
		if (input == null) {
			return null;
		}
		if (String.class.isInstance(input)) {
			final String storedValue = String.class.cast(input);
			// Direction is chosen by a substring test, so a plain string that happens to contain
			// the closing tag text is treated as already stored.
			if (storedValue.contains(ECE_ENUM_END_TAG)) {
				return fromStoredValue(storedValue);
			}
			return toStoredValue(storedValue);
		} else if (List.class.isInstance(input)) {
			// Any input that is neither a String nor a List, such as an Integer, falls through to
			// the IllegalArgumentException below.
			return toStoredValue(input);
		} 
		// default case
		throw new IllegalArgumentException("I don't know how to handle this..." + input.getClass());
	}
	
	/**
	 * Write out a List or String value to its stored representation.
	 */
	protected abstract String toStoredValue(final Object pValue);
	
	/**
	 * Read the stored value back into usable objects.
	 */
	protected abstract Object fromStoredValue(final String pStoredValue);
	
	
}
