/*
 * Fossil subclass that writes arrays of objects by calling the single-object insert and update of
 * Fossil for each element, and builds an UPDATE statement from two maps keyed by property name. It
 * also reads a numeric property through its getter. The UPDATE path gets table, column and
 * property data from the Fossil metadata.
 */
package neo.dynamo;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.Property;

public class SearchFossil extends Fossil
{

	public void addSearchProperty(String property)
	{
	}

    public void setKeyProperty(String keyProperty)
    {
    }


	/**
	 * Runs the single-object insert for each element in array order; the count returned is the
	 * array length, not rows reported by the database, and the third argument is not read.
	 */
	public int insert(Object[] pObjects, Connection pConnection,int dummy)
			throws SQLException
	{
		for (int i = 0; i < pObjects.length; i++) {
			insert(pObjects[i], pConnection);
		}
		return pObjects.length;
	}

	/**
	 * Upper-cases only the first character, so "price" becomes "Price"; an empty name throws
	 * StringIndexOutOfBoundsException.
	 */
	protected String capitalize(String name)
	{
		String first = name.substring(0, 1);
		return (first.toUpperCase() + name.substring(1));
	}

	public int getPropertyValue(Object o, String property)
			throws SQLException
	{
		Method method = null;
		String methodName = "get" + capitalize(property);
		try {
			method = o.getClass().getMethod(methodName, null);
		} catch (NoSuchMethodException e) {
			throw new SQLException("Could not find \"get\" method for property = " + property);
		}
		try {
			// The getter must return a BigDecimal; intValue drops any fraction, so 12.7 gives 12,
			// and a null or other return type ends in the SQLException below.
			BigDecimal res = (BigDecimal) method.invoke(o, null);
			return (res.intValue());
		} catch (Exception e) {
			throw new SQLException("Exception when invoking method " + methodName);

		}
	}


	@Override
	public int update(Object[] pObjects, Connection pConnection)
			throws SQLException
	{
		for (int i = 0; i < pObjects.length; i++) {
			update(pObjects[i], pConnection);
		}
		return pObjects.length;
	}

	public int update(HashMap pSelector, boolean isAnd, HashMap pUpdateValues,
	                  Connection pConnection)
			throws SQLException
	{

		StringBuffer updateSQL = new StringBuffer("UPDATE " + getTableName() + " SET ");
		int propCount = getPropertyCount();
		boolean firstProp = true;
		// Placeholders follow property order for keys present in pUpdateValues; keys that match no
		// property are skipped. For props [id, title, views], values {views, title} and selector
		// {id} on table t, the text becomes "UPDATE t SET title= ? , views= ? WHERE id = ? ".
		for (int i = 0; i < propCount; i++) {
			Property prop = getProperty(i);
			if (pUpdateValues.containsKey(prop.getPropertyName())) {
				if (firstProp)
					firstProp = false;
				else
					updateSQL.append(" , ");
				ColumnProperty cProp = getColumnFromProperty(prop.getPropertyName());
				updateSQL.append(cProp.getColumnName() + "= ? ");
			}
		}
		updateSQL.append(" WHERE ");
		Iterator iter = pSelector.keySet().iterator();
		boolean first = true;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (!first) {
				if (isAnd)
					updateSQL.append(" AND ");
				else
					updateSQL.append(" OR ");
			}
			first = false;
			updateSQL.append(getColumnNameFromProperty(key) + " = ? ");
		}
		PreparedStatement pstmt = null;
		try {
			pstmt = pConnection.prepareStatement(updateSQL.toString());
			int pIndex = 1;
			// Binding walks the same property order and the same selector keySet order used to
			// build the text, so each index lands on its placeholder.
			for (int i = 0; i < propCount; i++) {
				Property prop = getProperty(i);
				Object key = prop.getPropertyName();
				if (pUpdateValues.containsKey(key)) {
					Object tObj = pUpdateValues.get(key);
					if (tObj == null) {
						// Set as null with correct SQL type
						try {
							// A null value is bound with the SQL type mapped from the property's
							// Java type by FossilUtil.
							pstmt.setNull(pIndex++, FossilUtil.lookupSqlType(prop.getPropertyType()));
						} catch (IntrospectionException e) {
							throw new SQLException("Introspection error for property = " + prop.getPropertyName());
						}
					} else {
						pstmt.setObject(pIndex++, tObj);
					}
				}
			}
			// Set selector values
			iter = pSelector.keySet().iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				pstmt.setObject(pIndex++, pSelector.get(o));
			}
			return (pstmt.executeUpdate());
		} finally {
			// The statement is closed in finally, so it is released even when binding or execution
			// throws.
			if (pstmt != null)
				pstmt.close();
		}
	}
}
