/*
 * Turns ResultSet rows into beans using the inherited property list. Property i is filled from
 * column i+1 through ResultSetGetter, and a null property skips its column. Each row becomes one
 * new bean or, with several bean classes, an Object[] of beans. processResultSet walks the rows,
 * processResultSetRow(ResultSet) creates the beans, and the overloads that take beans fill them.
 */
package neo.xredsys.services.fossil;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Specilized class for processing ResultSet instances.
 */
public class ResultSetProcessor extends PropertyList {

	public static final String CLASS_VERSION =
		"$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/ResultSetProcessor.java#1 $";

	public Object[] processResultSet(ResultSet pResultSet) throws SQLException
		{
			// Offset 0 and a negative length read every remaining row.
			return processResultSet(pResultSet,0,-1);
		}//m
	
	public Object[] processResultSet(ResultSet pResultSet,
									 int pOffset,
									 int pLength) throws SQLException
		{
			Class returnClass = getReturnClass();
			int i;
			// Skipped rows are consumed with next(), and if the set runs out first the result is
			// an empty array; with offset 2 and length 3 over ten rows, rows 3 to 5 are returned.
			for (i=0;i<pOffset;i++) {
				if (pResultSet.next() == false) {
					return (Object[])(Array.newInstance(returnClass,0));
				}
			}//f
			List resultList = new ArrayList();
			i = 0;
			while ((pLength < 0 || i < pLength) && pResultSet.next()) {
				resultList.add(processResultSetRow(pResultSet));
				i += 1;
			}//w
			if (i == 0) 
				return (Object[])(Array.newInstance(returnClass,0));
			// The array is created with the bean class, or Object[] for several classes, as its
			// component type, so callers can cast it to that array type.
			return 
				resultList.toArray((Object[])Array.newInstance(returnClass,
															   resultList.size()));
		}//m

	public Object
		processResultSetRow(ResultSet pResultSet) throws SQLException
		{
			Class[] bc = getBeanClasses();
			if (bc == null || bc.length < 1)
				return null;
			try {
				if (bc.length == 1) {
					Object bean = bc[0].newInstance();
					return processResultSetRow(pResultSet,bean);					
				} else {
					Object[] beans = new Object[bc.length];
					for (int i=0;i<bc.length;i++) {
						beans[i] = bc[i].newInstance();
					}//f
					return processResultSetRow(pResultSet,beans);
				}//if
			} catch (InstantiationException e) {
				// The cause is kept only as text in the message.
				throw new SQLException("Unable to create object for result set element: "
									   +e);
			} catch (IllegalAccessException e) {
				throw new SQLException("Unable to create object for result set element: "
									   +e);
			}//catch
		}//m

	public Object processResultSetRow(ResultSet pResultSet,
										Object pBean) throws SQLException
		{
			int cnt = getPropertyCount();
			for (int i=0;i<cnt;i++) {
				Property property = getProperty(i);
				if (property == null)
					continue;
				try {
					Object resultSetValue = 
						ResultSetGetter.getObject(pResultSet,i+1,
												  property.getPropertyType());
					// A null value is written only to non-primitive properties, so a primitive
					// field keeps its current value rather than receiving null.
					if (resultSetValue != null || !property.isPrimitive())
						property.writePropertyValue(pBean,resultSetValue);
				} catch (IntrospectionException e) {
					throw new SQLException("Unable to set value: "+e);
				}//catch
			}//f
			return pBean;
		}//m

	public Object[]
		processResultSetRow(ResultSet pResultSet,
							Object[] pBeans) throws SQLException
		{
			int cnt = getPropertyCount();
			int[] typemap = getPropertyToClassTable();
			for (int i=0;i<cnt;i++) {
				Property property = getProperty(i);
				if (property == null)
					continue;
				try {
					Object resultSetValue = 
						ResultSetGetter.getObject(pResultSet,i+1,
												  property.getPropertyType());
					// typemap[i] picks which of the beans receives property i.
					property.writePropertyValue(pBeans[typemap[i]],resultSetValue);
				} catch (IntrospectionException e) {
					throw new SQLException("Unable to set value: "+e);
				}//catch
			}//f
			return pBeans;
		}//m

	private Class getReturnClass()
		{
			Class[] bc = getBeanClasses();
			if (bc == null || bc.length < 1)
				return null;
			if (bc.length == 1) {
				return bc[0];
			}
			// several bean classes: each row becomes an Object[]
			Object[] beans = new Object[bc.length];
			return beans.getClass();
		}//m
}//c
