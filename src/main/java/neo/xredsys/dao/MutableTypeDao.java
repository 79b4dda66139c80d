/*
 * A type DAO that can also create a type by name.
 */
package neo.xredsys.dao;

import java.sql.SQLException;

public interface MutableTypeDao
    extends TypeDao {

    void createType(String pTypeName) throws SQLException;

}
