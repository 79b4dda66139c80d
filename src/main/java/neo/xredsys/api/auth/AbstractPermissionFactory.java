package neo.xredsys.api.auth;

import gnu.trove.TIntObjectHashMap;

import java.security.Permission;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

public abstract class AbstractPermissionFactory<C>
    implements PermissionFactory<C>
{
    protected final Logger mLogger = Logger.getLogger(this.getClass());

    public Collection<Permission> createPermissions(C pContent, String pAction)
        throws IllegalArgumentException
    {
        // Default is exactly one permission; subclasses needing an extra check override this.
        return Collections.singletonList(createPermission(pContent, pAction));
    }

    /**
     * Shared by all factories; entries are never removed, so it grows with each distinct id seen.
     */
    private static final TIntObjectHashMap<String> mPathMap = new TIntObjectHashMap();

    /**
     * Converts the int <code>pPath</code> to a String, using an internal
     * cache to speed up future lookups.
     *
     * @param	pPath int The path to convert to a String.
     * @return	String the path as a String.
     */
    static String toString(int pPath)
    {
        // Hits are read under the lock; a miss builds the string, e.g. 42 -> "42", and stores it
        // under the lock.
        String path;
        synchronized (mPathMap)
        {
            path = mPathMap.get(pPath);
        }

        if (path == null)
        {
            // Lock on the path map since we are making additions to it.
            synchronized (mPathMap)
            {
                path = String.valueOf(pPath);
                mPathMap.put(pPath, path);
            }
        }
        return path;
    }
}
