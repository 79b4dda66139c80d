/*
 * Base for event listeners that handle events off the caller's thread. acceptEvent filters events,
 * optionally keeping only local ones, before the subclass's accept decides. handleEvent queues
 * handle() on a single-thread executor with an unbounded queue, so events run one at a time in
 * submission order, each timed into an optional HitCollector. startService needs an EventManager,
 * builds the executor and registers this object as both listener and filter. stopService
 * unregisters before shutting the executor down.
 */
package neo.xredsys.api.services;

import com.drasatia.common.util.ExecutorUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neo.nursery.AbstractNurseryService;
import neo.util.NameThreadFactory;
import neo.util.stats.HitCollector;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventFilter;
import neo.xredsys.api.IOEventListener;

import org.apache.commons.lang.Validate;

public abstract class AsyncEventListenerService extends AbstractNurseryService
	implements IOEventListener, IOEventFilter
{
	public final static String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: sai $";

	/**
	 * Builds the executor's threads, named after the concrete class.
	 */
	private final ThreadFactory factory;
	/**
	 * Single-thread executor built in startService; null before the first start.
	 */
	private ThreadPoolExecutor service;
	private EventManager eventManager;
	private HitCollector collector;

	protected AsyncEventListenerService(boolean pLocalOnly)
	{
		factory = new NameThreadFactory(getClass(), "EventListener");
		setLocalOnly(pLocalOnly);
	}
	
    protected final ThreadPoolExecutor getService()
    {
    	return this.service;
    }
    
    /**
     * Counts events queued but not yet started.
     */
    public final int getBacklog()
    {
    	return getService().getQueue().size();
    }
    
	public final void setEventManager(final EventManager pEventManager)
    {
        this.eventManager = pEventManager;
    }

	public final EventManager getEventManager()
    {
        return this.eventManager;
    }
	
	public final void setCollector(final HitCollector pCollector)
    {
        this.collector = pCollector;
    }

	public final HitCollector getCollector()
    {
        return this.collector;
    }
	
	/**
	 * Records elapsed milliseconds and the outcome when a collector is set; without one, the
	 * timing is dropped.
	 */
	private void addHit(final long pStartTime, final boolean pSuccess)
	{
		if (getCollector() != null) 
			getCollector().hit((System.currentTimeMillis() - pStartTime), pSuccess);
	}
	
	private boolean localOnly = false;
	final void setLocalOnly(final boolean pLocalOnly)
	{
		this.localOnly = pLocalOnly;
	}
	
	public final boolean isLocalOnly()
	{
		return this.localOnly;
	}

	/**
	 * When localOnly is set, events of any other origin are refused without calling accept.
	 */
	public final boolean acceptEvent(final IOEvent pEvent) throws Exception
    {
		assertServiceRunning();
		
		// origin 0 marks an event raised locally
		if (isLocalOnly()) { 
			if (IOEvent.ORIGIN_LOCAL == pEvent.getOrigin()) 
				return accept(pEvent);
			else return false;
		}
		
		return accept(pEvent);
    }

    protected abstract boolean accept(IOEvent pEvent) throws Exception;
	
	public final void handleEvent(final IOEvent pEvent) throws Exception
    {
		assertServiceRunning();
		
		// The task is queued and the method returns at once. Any Throwable from handle is caught
		// in the task, logged and counted as a failed hit, so it never reaches the event manager.
		getService().submit(new Runnable() {

			public void run()
			{
				final long startTime = System.currentTimeMillis();
				try
				{   
					handle(pEvent);
					addHit(startTime, true);
				}
				catch (Throwable pCaught)
				{
					addHit(startTime, false);
					mLogger.error("The '"+AsyncEventListenerService.this.getClass().getName()+"' service was not able to handle the '"+pEvent+"' event", pCaught);
				}
			}
			
		});
    }
	
	protected abstract void handle(IOEvent pEvent) throws Exception;
	
    protected final void startService() throws IllegalStateException, IllegalArgumentException, Exception
	{
		Validate.notNull(getEventManager(), "Event Manager is not set, will not start the '"+getClass().getName()+"' service");
		// startEventListener runs first, and the executor exists before registration, so the first
		// delivered event already has a queue.
		startEventListener();

        this.service = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), this.factory);
		getEventManager().registerListener(this, this);
	}
    
    protected void startEventListener() throws IllegalStateException, IllegalArgumentException, Exception
    {
	
	}

    protected void stopEventListener() throws IllegalStateException, Exception
    {
    
    }

    protected final void stopService() throws IllegalStateException, Exception
	{
		// Unregistering first stops new events from being submitted while the executor shuts down.
		// stopEventListener runs last.
		getEventManager().unregisterListener(this);
		ExecutorUtil.shutdown(getService(), 10, mLogger, getClass());
        stopEventListener();
	}

}
