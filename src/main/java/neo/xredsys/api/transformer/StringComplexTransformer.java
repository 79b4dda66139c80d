package neo.xredsys.api.transformer;

import neo.xredsys.content.type.Complex;
import neo.xredsys.content.type.Field;

import org.apache.commons.collections.Transformer;

/**
 * StringComplexTransformer transforms between Map<String, Object> and XML format for a field with one or
 * several complex nested fields.
 *
 */
public class StringComplexTransformer extends
		AbstractComplexTransfomer<Complex> {

	public StringComplexTransformer(Complex pComplex) {
		super(pComplex);
	}
	
	/**
	 * @see neo.xredsys.api.transformer.AbstractComplexTransfomer#getTransformer(java.lang.String)
	 */
	@Override
	protected Transformer getTransformer(String pName) {
		// Returns null when the complex has no field with this name.
		Field field = mComplex.getField(pName);

		if (field != null) {
			return getTransformerFactory().getTransformer(field);
		} else {
			return null;
		}
	}

	/**
	 * @see neo.xredsys.api.transformer.AbstractComplexTransfomer#getComplexFieldName(java.lang.String)
	 */
	@Override
	protected String getComplexFieldName(String pName) {
		Field field = mComplex.getField(pName);
		String name = null;
		
		// Returns the field's own name, or null for an unknown name.
		if (field != null) {
			name = field.getName(); 
		}
		
		return name;
	}
}
