/*
 * Editable user that can also change its login status.
 */
package neo.xredsys.api;

public interface UserTransaction extends User, PersonTransaction{
  public void setStatus(Type pStatus);
}
