package neo.xredsys.api;

/**
 * Dispatches posted events to registered listeners.
 */

public interface EventManager {
    
	/**
	 * A field in an interface is implicitly public static final. This makes it one ThreadLocal
	 * shared by every implementation, and each thread sees only its own value.
	 */
	ThreadLocal<Object> eventSource = new ThreadLocal<Object>();
	
    /**
     * A name for an event parameter. Like all interface fields it is a compile-time constant, so
     * callers keep the old value until they are recompiled.
     */
    final static String EVENT_TYPE_PARAMETER = "event-type-parameter";
    
    /**
     * A compile-time constant, inlined into the code that uses it.
     */
    final static String STAGED = "staged";
    
    /**
     * Registers a {@link IOEventListener listener} against a
     * {@link IOEventFilter filter}.
     * @param pListener The listener.
     * @param pFilter The filter.
     * @throws IllegalArgumentException if either argument is null.
     */
    void registerListener(IOEventListener pListener,
                          IOEventFilter pFilter)
        throws IllegalArgumentException;

    /**
     * Unregisters a <code>listener</code> registered with this manager.
     * Object identity matching is used to compare the listeners, and the original instance
     * must be used when removing.
     * Note that removing a listener that was never registered, will not generate any
     * error or warning.
     * @param pListener The listener to remove.
     * @throws IllegalArgumentException if the argument is null.
     */
    void unregisterListener(IOEventListener pListener)
        throws IllegalArgumentException;

    /**
     * Posts an {@link IOEvent event} to all registered
     * {@link IOEventListener listeners} whoese types match
     * the posted {@link IOEvent#getType event's}.
     * The thread posting the event is responsible for all dispatching.
     * @param pEvent The event to post.
     */
    void postEvent(IOEvent pEvent);
    
    /**
     * Posts an {@link IOEvent event} to all registered
     * {@link IOEventListener listeners} whoese types match
     * the posted {@link IOEvent#getType event's}.
     * The thread posting the event is responsible for all dispatching.
     * @param pEvent The event to post.
     * @param pAccessModeSpecified If this event propagates an access mode,
     * this parameter may explicitly specify it, or should be <code>false</code>
     * otherwise.
     * @param pNewAccessMode The access mode propagated by this event.
     * If <code>pAccessModeSpecified</code> is <code>false</code>,
     * this parameter is ignored.
     */
    void postEvent(IOEvent pEvent,
                   boolean pAccessModeSpecified,
                   boolean pNewAccessMode);
    
    
}
