package neo.dynamo;

import java.sql.Timestamp;
import java.sql.Types;

import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;

/**
 * This class is used to provide supporting functions for the Fossil classes.
 */
public class FossilUtil
{

	/** Lookup an SQL constant for a native Java type. */
	public static int lookupSqlType(Class c)
	{
		// Classes are compared by identity, so only primitives, String and Timestamp match.
		// Wrapper classes such as Integer fall through to OTHER.
		if (c == int.class)
			return Types.INTEGER;
		else if (c == long.class)
			return Types.BIGINT;
		else if (c == boolean.class)
			return Types.BIT;
		else if (c == byte.class)
			return Types.CHAR;
		else if (c == char.class)
			return Types.CHAR;
		else if (c == double.class)
			return Types.DOUBLE;
		else if (c == float.class)
			return Types.FLOAT;
		else if (c == short.class)
			return Types.SMALLINT;
		else if (c == String.class)
			return Types.VARCHAR;
		else if (c == Timestamp.class)
			return Types.TIMESTAMP;
		// unknown types fall back to OTHER
		System.err.println("Could not lookup SQL type for : "+c);
		return Types.OTHER;
	}



	/** Return column string for c */
	public static String getColumnString(Fossil c)
	{
		ColumnProperty[] cols=c.getColumnProperties();
		StringBuffer buf=new StringBuffer();
		// Names are joined with commas and no trailing comma. For example, columns a, b, c give
		// "a,b,c", and no columns give an empty string.
		for(int i=0; i<cols.length; i++) {
			if(i>0) {
				buf.append(",");
			}
			buf.append(cols[i].getFullColumnName());
		}
		return buf.toString();
	}

}
