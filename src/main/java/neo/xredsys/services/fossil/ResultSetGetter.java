/*
 * Reads one column of the current ResultSet row as an object of a requested Java class. A table
 * built once per instance maps each supported class, boxed and primitive alike, to a small Getter
 * that calls the matching typed ResultSet method. The static getObject routes every call through
 * the single shared instance sGetter. Any class absent from the table falls back to
 * ResultSet.getObject, which leaves the choice of Java type to the driver.
 */
package neo.xredsys.services.fossil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * From a ResultSet a type-correct object is retrieved.
 * Each supported Java type maps to a getter that calls the matching
 * typed ResultSet method; other types fall back to getObject().
 */
public class ResultSetGetter {

	public static final String CLASS_VERSION =
		"$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/ResultSetGetter.java#1 $";

	/**
	 * Lookup is by exact Class key, so a subclass of a registered class is not found and takes the
	 * getObject fallback. The table is filled by an instance method because the getters are inner
	 * classes and need an enclosing instance.
	 */
	Dictionary mGetters = createGetters(); 
	/**
	 * Shared by all static getObject calls; after construction its table is only read.
	 */
	static ResultSetGetter sGetter = new ResultSetGetter();

	/**
	 * Reads the column at a 1-based JDBC index from the row the ResultSet currently points at.
	 */
	interface Getter {
		public Object getObject(ResultSet pResultSet,
								int pColumnIndex) throws SQLException;
	}

	class TimestampGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getTimestamp(pColumnIndex);
		}
	}//r

	class TimeGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getTime(pColumnIndex);
		}
	}//r

	class DateGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getDate(pColumnIndex);
		}
	}//r

	class BytesGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getBytes(pColumnIndex);
		}

	}//r

	class DoubleGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			// The typed numeric getters return 0 for SQL NULL, so the boxed results here and in
			// the other number and boolean getters are never null, and callers cannot tell NULL
			// from zero this way.
			return new Double(pResultSet.getDouble(pColumnIndex));
		}
	}//r

	class FloatGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return new Float(pResultSet.getFloat(pColumnIndex));
		}
	}//r

	class LongGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getLong(pColumnIndex);
		}
	}//r

	class IntGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getInt(pColumnIndex);
		}
	}//r

	class ShortGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getShort(pColumnIndex);
		}
	}//r

	class ByteGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getByte(pColumnIndex);
		}
	}//r

	class BooleanGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getBoolean(pColumnIndex);
		}
	}//r

	class StringGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			// Object-returning getters such as this one and the BigDecimal, byte-array and
			// date-time ones return null for SQL NULL.
			return pResultSet.getString(pColumnIndex);
		}
	}//r

	class BigDecimalGetter implements Getter {
		public Object
			getObject(ResultSet pResultSet, 
					  int pColumnIndex) throws SQLException
		{
			return pResultSet.getBigDecimal(pColumnIndex);
		}
	}//r

	ResultSetGetter() {}//ctor-
	Dictionary createGetters() {
		Hashtable h = new Hashtable();
			h.put(String.class, new StringGetter());
		
			h.put(Boolean.class, new BooleanGetter());
			// Primitive and boxed keys share a getter, so a bean property declared as int or as
			// Integer reads the column the same way.
			h.put(boolean.class, new BooleanGetter());
		
			h.put(Byte.class, new ByteGetter());
			h.put(byte.class, new ByteGetter());
			h.put(Short.class, new ShortGetter());
			h.put(short.class, new ShortGetter());
			h.put(Integer.class, new IntGetter());
			h.put(int.class, new IntGetter());
			h.put(Long.class, new LongGetter());
			h.put(long.class, new LongGetter());
		
			h.put(Float.class, new FloatGetter());
			h.put(float.class, new FloatGetter());
			h.put(Double.class, new DoubleGetter());
			h.put(double.class, new DoubleGetter());
			// The key is byte[].class, so byte-array properties read the raw column bytes.
			h.put((new byte[0]).getClass(), new BytesGetter());
		
			h.put(Date.class, new DateGetter());
			h.put(Time.class, new TimeGetter());
			h.put(Timestamp.class, new TimestampGetter());
			h.put(BigDecimal.class, new BigDecimalGetter());

		return h;
	}
	public static Object
		getObject(ResultSet pResultSet, 
				  int pColumnIndex,
				  Class pType) throws SQLException
		{
			return sGetter.getterGetObject(pResultSet,pColumnIndex,pType);
		}
	
	Object
		getterGetObject(ResultSet pResultSet,
						int pColumnIndex,
						Class pType) throws SQLException
		{
			// For example, a String.class request finds StringGetter and calls getString, while a
			// java.util.Date request finds no entry and returns whatever getObject gives.
			Getter g = (Getter)mGetters.get(pType);
			if (g == null)
				return pResultSet.getObject(pColumnIndex);
			return g.getObject(pResultSet,pColumnIndex);
		}
}//c
