/*
 * Chooses a delegate permission factory by the content's object type and forwards both calls to
 * it. Factories are registered under a type name, which is converted to the int type id that
 * getObjectType returns. Registering a second factory for the same type replaces the first.
 */
package neo.xredsys.api.auth;

import gnu.trove.TIntObjectHashMap;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import neo.xredsys.api.IOObject;
import neo.xredsys.api.IOObjectImpl;

public class CompositePermissionFactory<C extends IOObject>
    implements PermissionFactory<C>
{
    private TIntObjectHashMap<PermissionFactory<IOObject>> mPermissionFactories =
        new TIntObjectHashMap<PermissionFactory<IOObject>>();

    public void addFactory(String pObjectType, PermissionFactory<IOObject> pFactory)
    {
        mPermissionFactories.put(IOObjectImpl.stringToObjectType(pObjectType), pFactory);
    }

    /**
     * Values come from a hash map, so the list has no defined order.
     */
    public List getFactories()
    {
        return Arrays.asList(mPermissionFactories.getValues());
    }

    private PermissionFactory<IOObject> getPermissionFactoryFor(C pContent)
    {
        PermissionFactory<IOObject> factory =
            mPermissionFactories.get(pContent.getObjectType());

        // Content whose type has no registered factory fails with IllegalArgumentException instead
        // of being allowed.
        if (factory == null)
            throw new IllegalArgumentException(
                    "No factory for object of type " + pContent.getObjectType() + " available");

        return factory;
    }

    public Permission createPermission(C pContent, String pAction)
        throws IllegalArgumentException
    {
        return getPermissionFactoryFor(pContent).createPermission(pContent, pAction);
    }
    public Collection<Permission> createPermissions(C pContent, String pAction)
        throws IllegalArgumentException
    {
        return getPermissionFactoryFor(pContent).createPermissions(pContent, pAction);
    }
}
