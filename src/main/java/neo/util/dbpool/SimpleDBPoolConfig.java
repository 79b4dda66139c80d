/*
 * Holds settings for a named database pool: a name, an auto-commit flag that starts true, and a
 * map of string properties whose "max" entry starts as "0".
 */
package neo.util.dbpool;

import java.util.HashMap;
import java.util.Map;

public class SimpleDBPoolConfig {
  private String name;
  private boolean autoCommit = true;
  private Map properties = new HashMap();

  public SimpleDBPoolConfig() {
    // default value for max
    properties.put("max", "0");
  }

  public void setName(String name) {
    this.name = name;
  }
  public String getName() {
    return this.name;
  }

  public void setAutoCommit(boolean pAutoCommit) {
    autoCommit = pAutoCommit;
  }
  public boolean getAutoCommit() {
    return autoCommit;
  }
  public boolean isAutoCommit() {
    return autoCommit;
  }

  public void addProp(String pName, String pValue) {
    properties.put(pName, pValue);
  }

  /**
   * Returns null for a name that was never added.
   */
  String getProp(String pName) {
    return  (String) properties.get(pName);
  }

  /**
   * Returns the live map, so changes made through it show up in getProp and the reverse.
   */
  Map getProperties() {
    return properties;
  }
}
