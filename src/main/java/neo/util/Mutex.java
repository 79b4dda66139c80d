package neo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A lock per key: while one thread holds the lock on a key, other threads that aquire an equal
 * key wait, and threads with other keys go on. The holder may aquire its key again and must
 * release it as often.
 */
public class Mutex
{
    /** The holders of the locks, by key. */
    private final Map<Object, Holder> mHolders = new HashMap<Object, Holder>();

    private static final class Holder
    {
        final Thread mThread;
        int mCount;

        Holder(Thread pThread)
        {
            mThread = pThread;
        }
    }

    /**
     * Takes the lock on a key, waiting while another thread holds it.
     *
     * @param pKey the key; keys are compared with equals
     * @throws InterruptedException if the thread is interrupted while waiting; it holds no lock then
     */
    public void aquire(Object pKey) throws InterruptedException
    {
        Thread current = Thread.currentThread();
        synchronized (mHolders)
        {
            Holder holder = mHolders.get(pKey);
            while (holder != null && holder.mThread != current)
            {
                mHolders.wait();
                holder = mHolders.get(pKey);
            }
            if (holder == null)
            {
                holder = new Holder(current);
                mHolders.put(pKey, holder);
            }
            holder.mCount++;
        }
    }

    /**
     * Gives back the lock on a key. A thread that does not hold the lock changes nothing, so
     * release may be called in a finally block after a failed aquire.
     *
     * @param pKey the key
     */
    public void release(Object pKey)
    {
        synchronized (mHolders)
        {
            Holder holder = mHolders.get(pKey);
            if (holder == null || holder.mThread != Thread.currentThread())
            {
                return;
            }
            if (--holder.mCount == 0)
            {
                mHolders.remove(pKey);
                mHolders.notifyAll();
            }
        }
    }
}
