/*
 * Binds query parameters onto a prepared statement before it runs.
 */
package neo.xredsys.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract interface Selector {
	public abstract void select(PreparedStatement paramPreparedStatement)
			throws SQLException;
}
