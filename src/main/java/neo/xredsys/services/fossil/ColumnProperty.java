package neo.xredsys.services.fossil;

/**
 * This class adds to the general {@link
 * neo.xredsys.services.fossil.Property} class the names of the table and
 * the column which this property is to be stored within in the
 * database.
 * @see neo.xredsys.services.fossil.Fossil
 */

public class ColumnProperty extends Property {

    public static final String CLASS_VERSION = "$Id: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/ColumnProperty.java#1 $";

    String  mTableName;
    String  mColumnName;
    boolean mReadOnly;
    String  mInsertSQL;
    String  mUpdateSQL;
    /**
     * mJDBCType has meaning only when this is true. Only the eight-argument constructor sets
     * either of them.
     */
    boolean mJDBCTypeKnown = false;
    int     mJDBCType;

    String  mFullColumnName;

    public ColumnProperty(Class pBeanClass,
                          String pPropertyName,
                          String pTableName,
                          String pColumnName) {
	// Columns are writable by default.
	this(pBeanClass, pPropertyName, pTableName, pColumnName, false);
    }

    public ColumnProperty(Class pBeanClass, 
                          String pPropertyName,
                          String pTableName, 
                          String pColumnName,
                          boolean pReadOnly) {
	super(pBeanClass, pPropertyName);
	mTableName  = pTableName;
	mColumnName = pColumnName;
	mReadOnly   = pReadOnly;
    }

    /**
     * This is the only constructor that sets the insert and update SQL. The others leave them
     * null.
     */
    public ColumnProperty(Class pBeanClass,
                          String pPropertyName,
                          String pTableName,
                          String pColumnName,
                          boolean pReadOnly,
                          String pInsertSQL,
                          String pUdateSQL,
                          int pSQLType) {
	super(pBeanClass, pPropertyName);
	mTableName  = pTableName;
	mColumnName = pColumnName;
	mReadOnly   = pReadOnly;
	mInsertSQL  = pInsertSQL;
	mUpdateSQL  = pUdateSQL;
	mJDBCType   = pSQLType;
	mJDBCTypeKnown = true;
    }

    /**
     * The name of the column holding this property in the database.
     */
    public String getColumnName() {
	return mColumnName;
    }

    /**
     * The name is built once as "table.column", e.g. "Article.title". Later changes to mTableName
     * or mColumnName do not update it.
     */
    public String getFullColumnName() {
	if (mFullColumnName == null) {
	    synchronized(this) {
		if (mFullColumnName == null) {
		    mFullColumnName = getTableName() + '.' + getColumnName();
		}
	    }
	}
	return mFullColumnName;
    }

    public String getInsertSQL() {
	return mInsertSQL;
    }

    /**
     * This returns 0 unless isJDBCTypeKnown is true.
     */
    public int getJDBCType() {
	return mJDBCType;
    }

    /**
     * The name of the table holding this property in the database.
     */
    public String getTableName() {
	return mTableName;
    }

    public String getUpdateSQL() {
	return mUpdateSQL;
    }

    /**
     * Whether or not the {@link java.sql.Types JDBC type} of this
     * column is known.
     */
    public boolean isJDBCTypeKnown() {
	return mJDBCTypeKnown;
    }

    /**
     * Whether or not this column is read-only.
     */
    public boolean isReadOnly() {
	return mReadOnly;
    }
}
