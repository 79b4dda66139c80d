/*
 * Holds the type name, JDBC type code and create parameters of one row from
 * DatabaseMetaData.getTypeInfo. It reads all such rows for a connection through a
 * ResultSetProcessor set up for this bean.
 */
package neo.xredsys.services.fossil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wrapper for rows retrieved from a TypeInfo-result;
 * to be used with the ResultSetProcessor.
 *
 * TYPE_NAME JDBC_TYPE COL-WIDTH PREFIX SUFFIX CREATE_PARAMS SQL-TYPE
 * java.sql.DatabaseMetaData#getTypeInfo()
 * DATA_TYPE is one of the java.sql.Types constants
 */
public class TypeInfo {

	public static final String CLASS_VERSION =
		"$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/TypeInfo.java#1 $";

	String mTYPE_NAME;
	int    mDATA_TYPE;
	String mCREATE_PARAMS;

	public String getCREATE_PARAMS() {
		return mCREATE_PARAMS;
	}//m

	public int getDATA_TYPE() {
		return mDATA_TYPE;
	}//m

	static ResultSetProcessor sResultSetProcessor;
	public synchronized static ResultSetProcessor getResultSetProcessor()
		{
			// Built once under the class lock and shared by every later call.
			if (sResultSetProcessor == null) {
				ResultSetProcessor rsp = new ResultSetProcessor();
				// Positions follow the getTypeInfo column order: TYPE_NAME is column 1, DATA_TYPE
				// is column 2, the null entries skip columns 3 to 5, and CREATE_PARAMS is column
				// 6.
				rsp.addProperty(new Property(TypeInfo.class,"TYPE_NAME"));
				rsp.addProperty(new Property(TypeInfo.class,"DATA_TYPE"));
				rsp.addProperty(null);
				rsp.addProperty(null);
				rsp.addProperty(null);
				rsp.addProperty(new Property(TypeInfo.class,"CREATE_PARAMS"));
				sResultSetProcessor = rsp;
			}
			return sResultSetProcessor;
		}//m

	public String getTYPE_NAME() {
		return mTYPE_NAME;
	}//m

	public static TypeInfo[] getTypeInfoList(Connection pConnection)
		throws SQLException
	{
		DatabaseMetaData md = pConnection.getMetaData();
		// The result set is closed even when processing fails, and the processor yields one
		// TypeInfo per row, which the copy below places in an array of the declared TypeInfo[]
		// type.
		ResultSet        rs = md.getTypeInfo();
		Object[] objects;
		try {
			ResultSetProcessor rsp = getResultSetProcessor();
			objects = rsp.processResultSet(rs);
		} finally {
			if (rs != null) rs.close();
		}//f
		TypeInfo[] result = new TypeInfo[objects.length];
		System.arraycopy(objects,0,
						 result,0,
						 objects.length);
		return result;
	}//m

	public void setCREATE_PARAMS(String pCREATE_PARAMS) {
		mCREATE_PARAMS = pCREATE_PARAMS;
	}//m

	public void setDATA_TYPE(int pDATA_TYPE) {
		mDATA_TYPE = pDATA_TYPE;
	}//m

	public void setTYPE_NAME(String pTYPE_NAME) {
		mTYPE_NAME = pTYPE_NAME;
	}//m

	public String toString()
		{
			StringBuilder b = new StringBuilder();
			b.append("TypeInfo");
			b.append('(');
			b.append("TYPE_NAME: ");
			b.append(mTYPE_NAME);
			b.append("  ");
			b.append("DATA_TYPE: ");
			b.append(mDATA_TYPE);
			b.append("  ");
			b.append(')');
			return b.toString();
		}//m
}//c
