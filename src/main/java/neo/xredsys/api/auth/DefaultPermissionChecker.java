/*
 * Checks an action on content by asking the configured factory for its permissions and passing
 * each one to AccessController.
 */
package neo.xredsys.api.auth;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;

import neo.xredsys.auth.PermissionChecker;

/**
 * The default permission checker. Simply forwards the calls to
 * the {@link AccessController}.
 *
 */
public class DefaultPermissionChecker
        implements PermissionChecker
{
    private PermissionFactory<Object> mPermissionFactory;
    /**
     * Default constructor.
     */
    public DefaultPermissionChecker()
    {
    }

    /**
     * Must be set before checkPermission is called, since that method uses the factory directly.
     */
    public void setPermissionFactory(PermissionFactory<Object> pPermissionFactory) {
        mPermissionFactory = pPermissionFactory;
    }

  public PermissionFactory<Object> getPermissionFactory() {
    return mPermissionFactory;
  }

  public void checkPermission(Object pContent, String pAction)
          throws IllegalArgumentException, AccessControlException
  {
      // The first failing permission throws AccessControlException and stops the loop. An empty
      // collection passes.
      for (Permission permission : mPermissionFactory.createPermissions(pContent, pAction))
      {
          AccessController.checkPermission(permission);
      }
  }
}
