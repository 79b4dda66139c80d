package neo.xredsys.api.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventListener;

import org.apache.log4j.Logger;

/**
 * Utility class that makes it easy to perform asynchronous event handling.
 * This class spawns a new thread to be responsible for handling the individual
 * events as they come in.  The intantiator of this listener simply wraps
 * their event listener as hands off the parameters of this constructor.
 * <p>
 * <em>Note that the parameters must be hard references, else this
 * thread might get gc'ed.</em>
 * </p>
 */
public final class AsyncEventListenerSupport implements IOEventListener
{
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * Underlying event listener.
     */
    private final IOEventListener mEventListener;

    /**
     * Worker thread handling the listener.
     */
    final WorkerThread mWorker;

    // //////////////////////////////////////////////////////////////////////
    // ctor
    // //////////////////////////////////////////////////////////////////////
    public AsyncEventListenerSupport(IOEventListener pEventListener)
    {
        if(pEventListener == null)
        {
            throw new IllegalArgumentException("event listener == null");
        }

        mEventListener = pEventListener;
        // The thread starts at construction and handles queued events in arrival order. Callers
        // must keep a strong reference to this object, because the worker holds it only weakly and
        // stops once it is collected.
        mWorker = new WorkerThread(this);
        mWorker.start();
    }

    // //////////////////////////////////////////////////////////////////////
    // public methods
    // //////////////////////////////////////////////////////////////////////
    public void doStopService()
    {
        // The worker leaves its loop when the interrupt reaches its wait on an empty queue.
        mWorker.interrupt();
    }

    // //////////////////////////////////////////////////////////////////////
    // overrides
    // //////////////////////////////////////////////////////////////////////
    /**
     * Interrupts the worker thread when this listener is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Runs when the collector finalizes this object, so a dropped listener does not leave its
        // worker waiting forever.
        if (!mWorker.isInterrupted())
        {
            mWorker.interrupt();
        }

        super.finalize();
    }

    // //////////////////////////////////////////////////////////////////////
    // IOEventListener
    // //////////////////////////////////////////////////////////////////////
    public final void handleEvent(IOEvent pEvent)
    {
        if (mLogger.isInfoEnabled())
        {
            mLogger.info("Enqueueing event: " + pEvent);
        }

        // Only queues the event and returns; the wrapped listener runs later on the worker thread.
        mWorker.enqueue(pEvent);
    }

    // //////////////////////////////////////////////////////////////////////
    // private methods
    // //////////////////////////////////////////////////////////////////////
    private void handleEventImpl(IOEvent pEvent) throws Exception
    {
        if (mLogger.isInfoEnabled())
        {
            mLogger.info("Handling event: " + pEvent);
        }

        mEventListener.handleEvent(pEvent);
    }

    private String getSimpleName()
    {
        String name = mEventListener.getClass().getName();
        int idx = name.lastIndexOf('.');

        if (idx >= 0)
        {
            name = name.substring(idx + 1);
        }

        return name;
    }

    // //////////////////////////////////////////////////////////////////////
    // static inner classes
    // //////////////////////////////////////////////////////////////////////
    /**
     * Simple worker thread, needs to be static
     * so it can get gc'ed, prevent circular reference...
     */
    static final class WorkerThread extends Thread
    {
        /**
         * The thread shares the owner's logger so it needs no strong reference to the owner.
         */
        private final Logger mLogger;

        /**
         * List guarded by its own monitor, used as a FIFO queue.
         */
        private final List mEventQueue = new ArrayList();

        /**
         * Weakly held owner; the thread stops once the owner is collected.
         */
        private WeakReference mOwner;

        // //////////////////////////////////////////////////////////////////////
        // ctor
        // //////////////////////////////////////////////////////////////////////
        WorkerThread(AsyncEventListenerSupport pOwner)
        {
            if(pOwner == null)
            {
                throw new IllegalArgumentException("owner == null");
            }

            setName(pOwner.getSimpleName() + "-WorkerThread");
            // As a daemon, a waiting worker never keeps the JVM from exiting. At the lowest
            // priority, event handling yields to other work.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);

            mLogger = pOwner.mLogger;
            mOwner = new WeakReference(pOwner);
        }

        private AsyncEventListenerSupport getListener()
        {
            return (AsyncEventListenerSupport)mOwner.get();
        }

        public boolean isRunning()
        {
            return getListener() != null;
        }

        /**
         * Enqueue event.
         *
         * @param pEvent reference to event
         */
        private void enqueue(IOEvent pEvent)
        {
            // The queue's own monitor guards every access, and notifyAll wakes a worker blocked in
            // dequeue.
            synchronized(mEventQueue)
            {
                mEventQueue.add(pEvent);
                mEventQueue.notifyAll();
            }
        }

        /**
         * Dequeue event. Will block until an event object is available or
         * thread is interrupted.
         *
         * @return an event object
         *
         * @throws InterruptedException   if thread is interrupted
         */
        private IOEvent dequeue() throws InterruptedException
        {
            synchronized(mEventQueue)
            {
                // The loop guards against spurious wakeups, and remove(0) keeps FIFO order.
                while(mEventQueue.size() == 0)
                {
                    mEventQueue.wait();
                }

                return (IOEvent)mEventQueue.remove(0);
            }
        }

        // //////////////////////////////////////////////////////////////////////
        // Thread
        // //////////////////////////////////////////////////////////////////////


        /**
         * Retrieves event from internal queue and invokes
         * {@link AsyncEventListenerSupport#handleEventImpl(IOEvent)}
         * until the thread is interrupted or the owner has been collected.
         */
        public void run()
        {
            // Stops when the owner has been collected or an interrupt ends a wait.
            while(isRunning())
            {
                try
                {
                    IOEvent event = dequeue();

                    if(event != null)
                    {
                        getListener().handleEventImpl(event);
                    }
                }
                catch(InterruptedException e)
                {
                    break;
                }
                catch(Throwable t)
                {
                    // Any error from the wrapped listener is logged and the loop goes on with the
                    // next event. The stack trace appears only at debug level.
                    mLogger.warn("Error while handling event: " + t);

                    if(mLogger.isDebugEnabled())
                    {
                        mLogger.debug("", t);
                    }
                }
            }
        }
    }
}
