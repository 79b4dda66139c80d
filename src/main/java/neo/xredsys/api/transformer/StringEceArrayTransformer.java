/*
 * Converts between a stored string of sibling ecearrayelement elements and a List, passing each
 * element's text through the wrapped Transformer in both directions.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neo.util.collection.TwoWayTransformer;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;

import org.apache.commons.collections.Transformer;

public class StringEceArrayTransformer extends TwoWayTransformer<String, List>{
	
	public static final String ARRAYS_START_TAG = "<ecearrayelements>";
	public static final String ARRAYS_END_TAG = "</ecearrayelements>";
	private final Transformer mTransformer;
	
	public StringEceArrayTransformer(Transformer pTransformer) {
		super(String.class, List.class);
		mTransformer = pTransformer;
	}


	@Override
	protected List<Object> fromAtoB(String pA) {
		// The stored string has no single root, so it is wrapped before parsing. Two elements
		// holding 1 and 2 give a list of mTransformer applied to "1" and "2", and an empty string
		// gives an empty list.
		String string = ARRAYS_START_TAG;
		string+=pA;
		string+=ARRAYS_END_TAG;
		
		try {
			Document doc = XOMUtilities.build(new StringReader(string));
			Nodes nodes = doc.query("/*/ecearrayelement");

			List<Object> array = new ArrayList<Object>(nodes.size());
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);
				array.add(mTransformer.transform(node.getValue()));
			}
			return array;
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to parse array field", e);
		}

	}


	@SuppressWarnings("unchecked")
	@Override
	protected String fromBtoA(List pB) {
		StringBuilder stringBuilder = new StringBuilder();
		Object value = null;
		
		try {
			for (Iterator it = pB.iterator(); it.hasNext();) {
				value = it.next();
				Element newElement = new Element("ecearrayelement");
				// The wrapped transformer must return a String for each item; if it does not, the
				// cast fails and the exception is rethrown inside a RuntimeException.
				String objectAsString = (String) mTransformer.transform(value);
				newElement.appendChild(objectAsString);
				stringBuilder.append(newElement.toXML());
			}
			
			return stringBuilder.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
