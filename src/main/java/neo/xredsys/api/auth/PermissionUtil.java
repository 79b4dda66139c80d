package neo.xredsys.api.auth;

import gnu.trove.TIntObjectHashMap;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;

import neo.nursery.GlobalBus;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOObject;
import neo.xredsys.auth.PersonPermission;

import org.apache.log4j.Logger;

/**
 * Utility class to be used by other classes that wants and easy way to invoke
 * the auth functions in the framework.
 *
 */
public class PermissionUtil
{
    protected static final Logger mLogger = Logger.getLogger(PermissionUtil.class);
    /**
     * Filled once when the class loads; factories registered later are not picked up.
     */
    static TIntObjectHashMap mPermissionFactoryCache =
            new TIntObjectHashMap();

    // Keyed by object type id.
    static
    {
        mPermissionFactoryCache.put(
                IOAtom.OBJECTTYPE_ARTICLE,
                GlobalBus.lookupSafe("/io/api/auth/ArticlePermissionFactory"));

        mPermissionFactoryCache.put(
                IOAtom.OBJECTTYPE_PERSON,
                GlobalBus.lookupSafe("/io/api/auth/PersonPermissionFactory"));

        mPermissionFactoryCache.put(
                IOAtom.OBJECTTYPE_SECTION,
                GlobalBus.lookupSafe("/io/api/auth/SectionPermissionFactory"));

        mPermissionFactoryCache.put(
                IOAtom.OBJECTTYPE_POOL,
                GlobalBus.lookupSafe("/io/api/auth/PoolPermissionFactory"));
    }

    /**
     *
     * @param	pObject IOObject The object to check permissions for.
     * @param	pPermission String The requested permission.
     */
    public static boolean hasPermission(IOObject pObject, String pPermission)
    {
        PermissionFactory<Object> factory = (PermissionFactory<Object>)
                mPermissionFactoryCache.get(pObject.getObjectType());

        if (factory == null)
        {
            // No factory, so just print a notice and allow access.
            mLogger.debug("No factory available for object of type " + pObject.getObjectType());
            return true;
        }

        try
        {
            // All permissions must pass; a denial returns false, while IllegalArgumentException
            // from the factory still propagates.
            for (Permission permission : factory.createPermissions(pObject, pPermission))
            {
                AccessController.checkPermission(permission);
            }
            return true;
        }
        catch (AccessControlException ace)
        {
            return false;
        }
    }

    /**
     * Check the permission.
     *
     * @param pPermission a Permission object.
     */
    public static boolean hasPermission(Permission pPermission)
    {
        // A denial returns false instead of throwing.
        try
        {
            AccessController.checkPermission(pPermission);
            return true;
        }
        catch (AccessControlException ace)
        {
            return false;
        }
    }

    /**
     *
     * @param	pPath String
     * @param	pAction String
     * @return	PersonPermission
     */
    public static PersonPermission createPersonPermission(String pPath,
            String pAction)
    {
        return new PersonPermission(pPath, pAction);
    }

}
