/*
 * Checks pools through a PoolPermission on the pool's section id as a cached string, with the
 * action unchanged.
 */
package neo.xredsys.api.auth;

import java.security.Permission;

import neo.xredsys.api.Pool;
import neo.xredsys.auth.PoolPermission;

public class PoolPermissionFactory
    extends AbstractPermissionFactory<Pool>
{
    public Permission createPermission(final Pool pPool, final String pAction)
        throws IllegalArgumentException
    {
        return new PoolPermission(toString(pPool.getSectionId()), pAction);
    }
}
