/*
 * Binds one value to a JDBC PreparedStatement parameter by picking a typed setter from the value's
 * runtime class. One shared instance, created when the class loads, holds a table that maps each
 * class to a small Putter object. Each Putter casts the value and calls the matching setXxx
 * method. The static setObject entry point forwards to that instance. Null values go to setNull
 * when the caller supplies an SQL type, and a class with no table entry falls back to the driver's
 * generic setObject.
 */
package neo.xredsys.services.fossil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Provides optimized parameter installation in prepared statement.
 */
public class PreparedStatementPutter {

    public static final String CLASS_VERSION =
        "$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/PreparedStatementPutter.java#1 $";

    /**
     * Strategy for one Java type. The caller must pass a pBean of the type the putter was
     * registered under, because each implementation casts without checking.
     */
    static interface Putter {
        void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException ;
    }

    /**
     * These are inner, non-static classes, so they can only be created through an instance of the
     * enclosing class, which createPutters does.
     */
    class TimestampPutter implements Putter {
        public TimestampPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setTimestamp(pParamIndex, (Timestamp) pBean);
        }
    }
    class TimePutter implements Putter {
        public TimePutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setTime(pParamIndex, (Time) pBean);
        }
    }
    class DatePutter implements Putter {
        public DatePutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setDate(pParamIndex, (Date) pBean);
        }
    }
    class BytesPutter implements Putter {
        public BytesPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setBytes(pParamIndex, (byte[]) pBean);
        }
    }
    class DoublePutter implements Putter {
        public DoublePutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setDouble(pParamIndex, (Double) pBean);
        }
    }
    class FloatPutter implements Putter {
        public FloatPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setFloat(pParamIndex, (Float) pBean);
        }
    }
    class LongPutter implements Putter {
        public LongPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setLong(pParamIndex, (Long) pBean);
        }
    }
    class IntPutter implements Putter {
        public IntPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setInt(pParamIndex, (Integer) pBean);
        }
    }
    class ShortPutter implements Putter {
        public ShortPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setShort(pParamIndex, (Short) pBean);
        }
    }
    class BytePutter implements Putter {
        public BytePutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setByte(pParamIndex, (Byte) pBean);
        }
    }
    class BooleanPutter implements Putter {
        public BooleanPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setBoolean(pParamIndex, (Boolean) pBean);
        }
    }
    class StringPutter implements Putter {
        public StringPutter() {}
        public void putObject(PreparedStatement pStatement, int pParamIndex, Object pBean) throws SQLException {
            pStatement.setString(pParamIndex, (String) pBean);
        }
    }

    /**
     * The field initializer builds this, so the table is filled before the constructor body or any
     * lookup runs.
     */
    Dictionary mPutters = createPutters();
    PreparedStatementPutter() {}

    /**
     * Keys are Class objects compared by equality, so only exact runtime classes match. A
     * java.sql.Timestamp finds TimestampPutter, but a subclass of it or a plain java.util.Date
     * finds nothing and goes to setObject. Each wrapper class and its primitive class get separate
     * putter instances.
     */
    Dictionary createPutters() {
        Hashtable zDictionary = new Hashtable();
        zDictionary.put(String.class, new StringPutter());
        zDictionary.put(Boolean.class, new BooleanPutter());
        zDictionary.put(boolean.class, new BooleanPutter());
        zDictionary.put(Byte.class, new BytePutter());
        zDictionary.put(byte.class, new BytePutter());
        zDictionary.put(Short.class, new ShortPutter());
        zDictionary.put(short.class, new ShortPutter());
        zDictionary.put(Integer.class, new IntPutter());
        zDictionary.put(int.class, new IntPutter());
        zDictionary.put(Long.class, new LongPutter());
        zDictionary.put(long.class, new LongPutter());
        zDictionary.put(Float.class, new FloatPutter());
        zDictionary.put(float.class, new FloatPutter());
        zDictionary.put(Double.class, new DoublePutter());
        zDictionary.put(double.class, new DoublePutter());
        // The class of a zero-length byte array stands for byte[], so any byte array value is sent
        // through setBytes.
        zDictionary.put((new byte[0]).getClass(), new BytesPutter());
        zDictionary.put(Date.class, new DatePutter());
        zDictionary.put(Time.class, new TimePutter());
        zDictionary.put(Timestamp.class, new TimestampPutter());
        return zDictionary;
    }

    void putterSetObject(PreparedStatement pStatement, int pParamIndex,
                         Object pBean,
                         boolean pSQLTypeKnown, int pSQLType) throws SQLException {
        // A null value has no class to look up, so the SQL type decides. When the type is known
        // the value goes to setNull(index, type); otherwise it goes to setObject with null and the
        // driver handles it.
        if (pBean == null) {
            if (pSQLTypeKnown)
                pStatement.setNull(pParamIndex, pSQLType);
            else
                pStatement.setObject(pParamIndex, pBean);
        }
        else
        {
            // Example: a Long bean maps to LongPutter and is bound with setLong. A BigDecimal has
            // no entry and is passed to setObject unchanged.
            Putter zPutter = (Putter) mPutters.get(pBean.getClass());
            if (zPutter == null)
                pStatement.setObject(pParamIndex, pBean);
            else
                zPutter.putObject(pStatement, pParamIndex, pBean);
        }
    }

    /**
     * Instance created at class initialization and shared by every call to the static setObject.
     */
    static PreparedStatementPutter sPutter = new PreparedStatementPutter();
    static void setObject(PreparedStatement pStatement, int pParamIndex,
                          Object pBean,
                          boolean pSQLTypeKnown, int pSQLType) throws SQLException {
        sPutter.putterSetObject(pStatement, pParamIndex, pBean, pSQLTypeKnown, pSQLType);
    }

}
