package neo.xredsys.api;

/**
 * Base class for an {@link IOEventListener} that registers itself, as its own filter,
 * with the event manager when the service is started and unregisters when it is stopped.
 */
public abstract class EventListenerService implements IOEventFilter, IOEventListener {

    /**
     * Fetched when the object is built, so IOAPI must be ready before a subclass is created.
     */
    private EventManager eventManager = IOAPI.getAPI().getEventManager();
    /**
     * Defaults to doing nothing.
     */
    protected void startService() {
    }

    /**
     * Registers only after startService returns. No events arrive during setup, and an exception
     * there leaves the service unregistered.
     */
    public final void doStartService() {
        startService();
        eventManager.registerListener(this, this);
    }

    /**
     * Defaults to doing nothing.
     */
    protected void stopService() {
    }

    /**
     * Unregisters before stopService, so no events reach a service that is shutting down.
     */
    public final void doStopService() {
        eventManager.unregisterListener(this);
        stopService();
    }
}
