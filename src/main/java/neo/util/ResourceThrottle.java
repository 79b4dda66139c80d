package neo.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Limits how many callers use a resource, such as the database, at the same time. A caller
 * checks out a handle before its work and checks it in afterwards; when all handles are out, a
 * caller waits up to {@link #setWaitTime(long) waitTime} milliseconds for one, and then gets
 * none and must not go on.
 */
public class ResourceThrottle
{
    /** How many handles may be out at the same time. */
    private int mMaxResources = 50;

    /** How long checkout waits for a free handle, in milliseconds. */
    private long mWaitTime = 10000;

    /** The handles that are out, oldest first. */
    private final Set<Handle> mCheckedOut = new LinkedHashSet<Handle>();

    /**
     * A checked out handle: who took it and when.
     */
    private static final class Handle
    {
        final String mDescription;
        final long mTime = System.currentTimeMillis();

        Handle(String pDescription)
        {
            mDescription = pDescription;
        }
    }

    public void setMaxResources(int pMaxResources)
    {
        mMaxResources = pMaxResources;
    }

    public void setWaitTime(long pWaitTime)
    {
        mWaitTime = pWaitTime;
    }

    /**
     * Takes a handle, waiting for one while all are out.
     *
     * @param pDescription says who takes the handle; shown in the overload message
     * @return the handle to check in afterwards, or null when none came free in time
     */
    public synchronized Object checkout(String pDescription)
    {
        long deadline = System.currentTimeMillis() + mWaitTime;
        while (mCheckedOut.size() >= mMaxResources)
        {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0)
            {
                return null;
            }
            try
            {
                wait(remaining);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        Handle handle = new Handle(pDescription);
        mCheckedOut.add(handle);
        return handle;
    }

    /**
     * Gives a handle back. A handle that is not out, such as one already checked in, changes
     * nothing.
     *
     * @param pHandle a handle from {@link #checkout(String)}
     */
    public synchronized void checkin(Object pHandle)
    {
        if (mCheckedOut.remove(pHandle))
        {
            notify();
        }
    }

    /**
     * Tells why a checkout failed: how many handles are out, and who has held one longest.
     *
     * @return the message
     */
    public synchronized String getOverloadMessage()
    {
        StringBuilder message = new StringBuilder();
        message.append("The resource is overloaded: ").append(mCheckedOut.size()).append(" of ")
            .append(mMaxResources).append(" handles are in use");
        if (!mCheckedOut.isEmpty())
        {
            Handle oldest = mCheckedOut.iterator().next();
            message.append("; the oldest for ").append(System.currentTimeMillis() - oldest.mTime)
                .append(" ms by ").append(oldest.mDescription);
        }
        return message.toString();
    }
}
