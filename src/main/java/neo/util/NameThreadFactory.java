package neo.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the class that owns them and their task, with a running number:
 * "DatabaseEventManager-Local-1", "DatabaseEventManager-Local-2", ... so that thread dumps and
 * log lines tell which service a thread works for.
 */
public class NameThreadFactory implements ThreadFactory
{
    private final String mPrefix;
    private final boolean mDaemon;
    private final AtomicInteger mCount = new AtomicInteger();

    /**
     * Makes a factory of threads that are not daemons.
     *
     * @param pOwner the class whose threads these are
     * @param pName what the threads do
     */
    public NameThreadFactory(Class<?> pOwner, String pName)
    {
        this(pOwner, pName, false);
    }

    /**
     * @param pOwner the class whose threads these are
     * @param pName what the threads do
     * @param pDaemon whether the threads are daemons, which do not keep the program running
     */
    public NameThreadFactory(Class<?> pOwner, String pName, boolean pDaemon)
    {
        String owner = pOwner.getSimpleName();
        if (owner.length() == 0)
        {
            // an anonymous class has no simple name
            owner = pOwner.getName();
        }
        mPrefix = owner + "-" + pName + "-";
        mDaemon = pDaemon;
    }

    public Thread newThread(Runnable pRunnable)
    {
        Thread thread = new Thread(pRunnable, mPrefix + mCount.incrementAndGet());
        thread.setDaemon(mDaemon);
        return thread;
    }
}
