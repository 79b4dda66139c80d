/*
 * Gives AbstractComplexTransfomer per-field transformers and names, looked up among the child
 * property descriptors of a MapPropertyDescriptor.
 */
package neo.xredsys.api.transformer;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;

/**
 * This transformer will perform in/out transformations complex r-fields.
 *
 */
public class StringMapPropertyDescriptorTransformer extends AbstractComplexTransfomer<MapPropertyDescriptor> {
    /**
     * Filled once in the constructor and keyed by descriptor name; if two children share a name,
     * the later one replaces the earlier.
     */
    private Map<String, PropertyDescriptor> mFields = new HashMap<String, PropertyDescriptor>();

	public StringMapPropertyDescriptorTransformer(MapPropertyDescriptor pComplex) {
		super(pComplex);
		for(PropertyDescriptor propertyDescriptor : pComplex.getChildPropertyDescriptors()) {
		    mFields.put(propertyDescriptor.getName(), propertyDescriptor);
		}
    }
	
	@Override
	protected Transformer getTransformer(String pName) {
	    PropertyDescriptor propertyDescriptor = mFields.get(pName);
        if (propertyDescriptor != null) {
            return getTransformerFactory().getTransformer(propertyDescriptor);
        } else {
            return null;
        }
	}

	@Override
	protected String getComplexFieldName(String pName) {
		// Entries are keyed by their own name, so this returns pName when such a child exists and
		// null otherwise.
		PropertyDescriptor field = mFields.get(pName);
		String name = null;

		if (field != null) {
			name = field.getName();
		}

		return name;
	}
}
