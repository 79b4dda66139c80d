/*
 * Maps the current row of a result set to one object of type T.
 */
package neo.xredsys.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract interface ReadableMapper<T> {
  public abstract T read(ResultSet pResultSet) throws SQLException;
}
