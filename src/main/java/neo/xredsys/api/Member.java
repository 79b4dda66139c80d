package neo.xredsys.api;

/**
 * An interface that is shared between UserGroup and User
 * 
 * used to simplify the expression of the list hierarchy
 */

public interface Member extends IOObject {

    public String getName();

    /**
     * UserGroup shares this interface, so a group's own groups express nesting.
     */
    public UserGroup[] getUserGroups();

    public ProtectionDomain getProtectionDomain();

}
