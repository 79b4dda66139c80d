/*
 * Turns content and an action name into one permission or all of the permissions a check needs.
 */
package neo.xredsys.api.auth;

import java.security.Permission;
import java.util.Collection;

public interface PermissionFactory<C>
{
    public Permission createPermission(C pContent, String pAction)
        throws IllegalArgumentException;
    public Collection<Permission> createPermissions(C pContent, String pAction)
        throws IllegalArgumentException;
}
