/*
 * Describes one table by a name and an ordered list of column declarations. It uses that list
 * against a JDBC connection to build and run CREATE TABLE, check whether the table exists, and run
 * DROP TABLE. Columns keep the order in which addColumn received them, and that is the column
 * order in the generated DDL.
 */
package neo.xredsys.services.fossil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * This class contains all information needed for a table.
 */
public class TableDeclaration {

	public static final String CLASS_VERSION =
		"$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/TableDeclaration.java#1 $";

	String mName;
	ColumnDeclaration[] mColumns = new ColumnDeclaration[4];
	int mColumnCount;
	Dictionary mColumnMap;
	
	public TableDeclaration(String pName) {
		mName = pName;
	}//ctor

	public void addColumn(ColumnDeclaration pColumnDeclaration) {
		if (mColumnCount >= mColumns.length) {
			// Capacity doubles from the initial four, so adding a fifth column copies into an
			// array of eight.
			ColumnDeclaration[] temp = new ColumnDeclaration[mColumns.length*2];
			System.arraycopy(mColumns,0,temp,0,mColumns.length);
			mColumns = temp;
		}//if
		mColumns[mColumnCount++] = pColumnDeclaration;
	}//m

	public void createTable(Connection pConnection,TypeInfoMap pTypeInfoMap) throws SQLException
	{
		String sql = getCreateTableStatement(pConnection,pTypeInfoMap);
		Statement st = null;
		try {
			st = pConnection.createStatement();
			st.executeUpdate(sql);
		} finally {
			if (st != null) st.close();
		}//f
	}//m

	public boolean isCreated(Connection pConnection)
	throws SQLException
	{
		DatabaseMetaData md = pConnection.getMetaData();
		ResultSet      rs = null;
		try {
			// The name is passed as a pattern to DatabaseMetaData.getTables, so true means at
			// least one table in any catalog or schema matches it.
			rs = md.getTables(null, null, getName(), null);
			return rs.next();
		} finally {
			if (rs != null) rs.close();
		}//f
	}//m

	public void dropTable(Connection pConnection)
	throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("DROP TABLE ");
		sql.append(getName());
		Statement st = null;
		try {
			st = pConnection.createStatement();
			st.executeUpdate(sql.toString());
		} finally {
			if (st != null) st.close();
		}//f
	}//m

	public ColumnDeclaration getColumn(int pIndex) {
		return mColumns[pIndex];
	}//m

	public ColumnDeclaration getColumn(String pColumnName) {
		// The name map is built once on first use, so all columns should be added before the first
		// lookup by name; if two columns share a name, the later one wins.
		if (mColumnMap == null) {
			synchronized(this) {
				if (mColumnMap == null) {
					Dictionary map = new Hashtable();
					for (int i=0;i<getColumnCount();i++) {
						ColumnDeclaration cd = getColumn(i);
						map.put(cd.getName(),cd);
					}//f
					mColumnMap = map;
				}//if
			}//synchronized
		}//if
		// should check that we get a column from the map
		return (ColumnDeclaration)mColumnMap.get(pColumnName);
	}//m

	public int getColumnCount() {
		return mColumnCount;
	}//m

	public String getCreateTableStatement(Connection pConnection,
										  TypeInfoMap pTypeInfoMap) throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("CREATE TABLE ");
		b.append(getName());
		b.append(" (\n");
		int m = getColumnCount();
		// With columns a and b on table T the text reads CREATE TABLE T and an opening
		// parenthesis, then one indented line per column with a comma after all but the last, then
		// a closing parenthesis on its own line.
		for (int i=0;i<m;i++) {
			b.append("  ");
			b.append(getColumn(i).getDeclaration(pTypeInfoMap));
			if (i < m-1)
				b.append(',');
			b.append("\n");
		}//f
		b.append(')');
		return b.toString();
	}//m

	public String getName() {
		return mName;
	}//m
}//c
