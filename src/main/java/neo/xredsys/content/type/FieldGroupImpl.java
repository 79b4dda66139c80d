/*
 * Keeps a named group of fields in insertion order, indexed by name so each can be read by
 * position or name.
 */
package neo.xredsys.content.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FieldGroupImpl implements FieldGroup, Serializable {

	private ArrayList mFields = new ArrayList();
	/**
	 * Keyed by field name; a repeated name keeps both list entries but maps only to the last one
	 * added.
	 */
	private HashMap mFieldMap = new HashMap();
	private String mName = null;

	public FieldGroupImpl() {}

	public FieldGroupImpl(String pName) {
		mName = pName;
	}
	
	public void setName(String pName) {
		mName = pName;
	}

	public String getName() {
		return mName;
	}

	public void add(Field pField) {
		mFields.add(pField);
		mFieldMap.put(pField.getName(),pField);
	}

	public void add(Field[] pFields) {
		add(Arrays.asList(pFields));
	}

	public void add(Collection pFields) {
		for (Iterator it = pFields.iterator(); it.hasNext();) {
			add((Field)it.next());
		}
	}

	/**
	 * Every stored field must be a FieldImpl, since the list is copied into a FieldImpl array.
	 */
	public Field[] getFields() {
		return (FieldImpl[])mFields.toArray(new FieldImpl[mFields.size()]);
	}

	public Field getField(int pIndex) {
		return (Field)mFields.get(pIndex);
	}
	
	public Field getField(String pName) {
		return (Field)mFieldMap.get(pName);
	}

	public int size() {
		return mFields.size();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getName());
		buffer.append(": [");
		// Each field is followed by a comma, so fields a and b in group main give "main: [a, b,
		// ]".
		for(int i=0; i<mFields.size(); i++) {
			buffer.append(mFields.get(i).toString());
			buffer.append(", ");
		}
		buffer.append("]");

		return buffer.toString();
	}
}
