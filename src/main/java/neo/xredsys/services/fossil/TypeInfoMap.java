/*
 * Indexes a connection's getTypeInfo rows by java.sql.Types code and records the database product
 * name; both are read once, in the constructor.
 */
package neo.xredsys.services.fossil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * A wrapper for java.sql.DatabaseMetaData.getTypeInfo().
 */

public class TypeInfoMap {

	public static final String CLASS_VERSION =
		"$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/TypeInfoMap.java#1 $";

	Dictionary mMap = new Hashtable();
	String mDatabaseProductName;

	public TypeInfoMap(Connection pConnection) throws SQLException
	{
		TypeInfo[] typeInfos = TypeInfo.getTypeInfoList(pConnection);
		for (int i=0;i<typeInfos.length;i++) {
			TypeInfo ti = typeInfos[i];
			Integer datatype = ti.getDATA_TYPE();
			// Only the first row for each type code is kept, and since getTypeInfo orders rows by
			// DATA_TYPE and then by closeness of match, that row is the closest native type.
			if (mMap.get(datatype) == null) 
				mMap.put(datatype,ti);
		}//f (typeInfo)

		DatabaseMetaData md = pConnection.getMetaData();
		setDatabaseProductName(md.getDatabaseProductName()); 
	}//ctor

	public String getDatabaseProductName() {
		return mDatabaseProductName;
	}//m

	public TypeInfo getTypeInfo(int pDataType) {
		// Returns null when the database reported no type for the code.
		return (TypeInfo)mMap.get(pDataType);
	}//m

	public void setDatabaseProductName(String pDatabaseProductName) {
		mDatabaseProductName = pDatabaseProductName;
	}//m
}//c
