/*
 * Maps the current result-set row to one key and value pair, held in a simple Entry holder.
 */
package neo.xredsys.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract interface ReadableMapMapper<K, V> {
  public abstract Entry<K, V> read(ResultSet pResultSet) throws SQLException;

  public static class Entry<K, V> {
    protected K key;
    protected V value;

    public Entry(K pKey, V pValue) {
      this.key = pKey;
      this.value = pValue;
    }
  }
}
