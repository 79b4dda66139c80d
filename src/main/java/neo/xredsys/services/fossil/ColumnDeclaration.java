package neo.xredsys.services.fossil;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A simple class that holds the SQL declaration of a single column.
 */

public class ColumnDeclaration {

    public static final String CLASS_VERSION = "$Id: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/ColumnDeclaration.java#1 $";

    /**
     * The flags are independent of each other. Setting both null and not null emits both keywords.
     */
    String  mName;
    int     mType;
    int     mSize;
    boolean mSizeDeclared;
    boolean mNull;
    boolean mNotNull;
    boolean mUnique;
    boolean mPrimaryKey;
    String  mAdditionalConstraints;

    /**
     * No size is declared, so only the type name is emitted.
     */
    public ColumnDeclaration(String pName, int pType) {
	mName = pName;
	mType = pType;
    }

    public ColumnDeclaration(String pName, int pType, int pSize) {
	this(pName, pType);
	withSize(pSize);
    }

    public String getAdditionalConstraints() {
	return mAdditionalConstraints;
    }

    /**
     * Build a SQL column declaration from an object of this class.
     * @param pTypeInfo defines the SQL types that are supported by the
     * database server.
     * @exception SQLException when the {@link #getType} JDBC type has
     * no corresponding SQL type in the database.
     */
    String getDeclaration(TypeInfoMap pTypeInfo) throws SQLException {
	// Parts are appended in a fixed order: name, type, (size), NULL, NOT NULL, UNIQUE, PRIMARY
	// KEY, extra constraints. For example, "title" as VARCHAR with size 64 and withNotNull gives
	// "title VARCHAR(64) NOT NULL".
	StringBuilder builder = new StringBuilder();
	builder.append(getName());
	builder.append(' ');
	TypeInfo typeInfo = pTypeInfo.getTypeInfo(getType());
	// The product name must not be null, because it is lowercased below.
	String   database = pTypeInfo.getDatabaseProductName();

	// This is thrown before any output is used. The message shows the JDBC name, or "unknown" for
	// types not listed.
	if (typeInfo == null) {
	    throw new SQLException("No database type corresponding to " +
				   "JDBC type " +
				   getJDBCTypeName(getType()));
	}
	builder.append(typeInfo.getTYPE_NAME());

	// Only the flag counts, so withSize(0) still emits "(0)".
	if (isSizeDeclared()) {
	    builder.append('(');
	    builder.append(getSize());
	    builder.append(')');
	}

	database = database.toLowerCase();
	// "informix" is matched anywhere in the lowercased product name. There, NULL is left out and
	// the column relies on the default.
	if ((database.indexOf("informix") == -1) && isNull()) {
	    builder.append(" NULL");
	}

	if (isNotNull()) {
	    builder.append(" NOT NULL");
	}

	if (isUnique()) {
	    builder.append(" UNIQUE");
	}

	if (isPrimaryKey()) {
	    builder.append(" PRIMARY KEY");
	}

	String constraints = getAdditionalConstraints();
	if (constraints != null) {
	    // The constraints text is appended as given, after a single space.
	    builder.append(' ');
	    builder.append(constraints);
	}

	return builder.toString();
    }

    /**
     * Convert a JDBC type number to a string, e.g. Types.NUMERIC
     * ("2") to "NUMERIC". The latter string is used when explaining
     * to users that there is no database type corresponding to a
     * JDBC type.
     */
    public static String getJDBCTypeName(int pType) {
	// Types not listed here, such as Types.BLOB, map to "unknown".
	switch (pType) {
	case Types.BIGINT:
	    return "BIGINT";
	case Types.BINARY:
	    return "BINARY";
	case Types.BIT:
	    return "BIT";
	case Types.CHAR:
	    return "CHAR";
	case Types.DATE:
	    return "DATE";
	case Types.DECIMAL:
	    return "DECIMAL";
	case Types.DOUBLE:
	    return "DOUBLE";
	case Types.FLOAT:
	    return "FLOAT";
	case Types.INTEGER:
	    return "INTEGER";
	case Types.LONGVARBINARY:
	    return "LONGVARBINARY";
	case Types.LONGVARCHAR:
	    return "LONGVARCHAR";
	case Types.NUMERIC:
	    return "NUMERIC";
	case Types.REAL:
	    return "REAL";
	case Types.SMALLINT:
	    return "SMALLINT";
	case Types.TIME:
	    return "TIME";
	case Types.TIMESTAMP:
	    return "TIMESTAMP";
	case Types.TINYINT:
	    return "TINYINT";
	case Types.VARBINARY:
	    return "VARBINARY";
	case Types.VARCHAR:
	    return "VARCHAR";
	default:
	    return "unknown";
	}
    }

    /**
     * The name of this column.
     */
    public String getName() {
	return mName;
    }

    /**
     * The size of this column. Only relevant when {@link
     * #isSizeDeclared} returns <code>true</code>.
     */
    public int getSize() {
	return mSize;
    }

    /**
     * The JDBC type of this column, e.g. <code>Types.BIGINT</code>.
     */
    public int getType() {
	return mType;
    }

    /**
     * Whether or not this column is marked NOT NULL. See {@link #withNotNull}.
     */
    public boolean isNotNull() {
	return mNotNull;
    }

    /**
     * Whether or not this column allows NULLs to be stored.
     */
    public boolean isNull() {
	return mNull;
    }

    /**
     * Whether or not this column is the PRIMARY KEY for this table.
     * See {@link #withPrimaryKey}.
     */
    public boolean isPrimaryKey() {
	return mPrimaryKey;
    }

    /**
     * Whether or not {@link #getSize} returns a useful value.
     */
    public boolean isSizeDeclared() {
	return mSizeDeclared;
    }

    /**
     * Whether or not this column is marked UNIQUE. See {@link #withUnique}.
     */
    public boolean isUnique() {
	return mUnique;
    }

    /**
     * Extra constraints on this column, typically something like
     * <code>REFERENCES Table(Column) ON DELETE SET NULL</code>.
     */
    public ColumnDeclaration withAdditionalConstraints(String pContraints) {
	// Passing null removes any extra constraints.
	mAdditionalConstraints = pContraints;
	return this;
    }

    /**
     * Marks this column NOT NULL.
     */
    public ColumnDeclaration withNotNull() {
	mNotNull = true;
	return this;
    }

    /**
     * Marks this column NULL. Please note that Informix believes that
     * this should be the default, and therefore doesn't understand
     * the keyword <code>NULL</code>.
     */
    public ColumnDeclaration withNull() {
	mNull = true;
	return this;
    }

    /**
     * Marks this column the PRIMARY KEY.
     */
    public ColumnDeclaration withPrimaryKey() {
	mPrimaryKey = true;
	return this;
    }

    /**
     * Defines the size for this column. For instance, SQL types such
     * as VARCHAR require this parameter to be set.
     */
    public ColumnDeclaration withSize(int pSize) {
	mSizeDeclared = true;
	mSize = pSize;
	return this;
    }

    /**
     * Marks this column UNIQUE.
     */
    public ColumnDeclaration withUnique() {
	mUnique = true;
	return this;
    }

}
