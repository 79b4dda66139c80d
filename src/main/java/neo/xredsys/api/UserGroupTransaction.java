/*
 * Editable user group that adds a name setter and an initial member.
 */
package neo.xredsys.api;

public interface UserGroupTransaction extends UserGroup, IOTransaction{
  public void setName(String pGroupName);
  public void setInitialMember(Person pPerson);
  public Person getInitialMember();
}
