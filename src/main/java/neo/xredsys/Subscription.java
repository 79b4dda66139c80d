/*
 * Abstract persistent record carrying one free-text information string, null until set.
 */
package neo.xredsys;

import neo.dbaccess.Persistent;

public abstract class Subscription extends Persistent {
  String info;
  public String getInformation() {return info;}
  public void   setInformation(String information) {info=information;}
}
