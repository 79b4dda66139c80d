/*
 * Binds one object's fields onto a prepared statement's parameters.
 */
package neo.xredsys.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface WriteableMapper<T> {
	void write(T pObject, PreparedStatement pStatement) throws SQLException;
}
