package neo.xredsys.api;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import neo.nursery.NurseryService;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * DefaultEventManager class.
 * Implements some part of the EventManager interface.
 */
public class DefaultEventManager extends UnicastRemoteObject implements EventManager, RemoteEventService, NurseryService {
    static private final Category cat = Category.getInstance(DefaultEventManager.class.getName());

    /**
     * URLs passed to Naming.lookup; the URL at index i is the one whose stub is cached in res[i].
     */
    String[] remoteManagers;
    /**
     * Stub cache parallel to remoteManagers. A null slot means not yet connected or dropped after
     * a failed send, and it is looked up again on the next event.
     */
    RemoteEventService[] res = new RemoteEventService[0];

    String serverName;
    int port;
    String serviceName;
    Registry registry;
        
    public DefaultEventManager() throws RemoteException{
    }

    public void init(){
	try {
	    // Create the registry first
	    registry = LocateRegistry.createRegistry(getPort());

	    String urlString = "rmi://" + getServerName() + ":" + getPort() + "/" + getServiceName();
	    
	    if (cat.isInfoEnabled())		
		cat.info("DefaultEventManager: binding event service to url: " + urlString);
	    
	    // rebind replaces any object already bound under this name instead of failing.
	    Naming.rebind(urlString, this);
	}
	catch (Exception e) {
	    // Failures are only printed; init returns normally and the service may be left unbound.
	    e.printStackTrace();
	}
    }

    /**
     * Binds this object as the container starts it; see init().
     */
    public void doStartService(){
	init();
    }

    /**
     * Unbinds this object as the container stops it; see stop().
     */
    public void doStopService(){
	stop();
    }

    public void stop(){
	try {
	    String urlString = "//" + getServerName() + ":" + getPort() + "/" + getServiceName();
	    // A failed unbind is printed but does not stop the registry from being unexported below.
	    Naming.unbind(urlString);
	}
	catch (Exception e){
	    e.printStackTrace();
	}
	if (registry != null){
	    try {
		// Passing true unexports even while calls are in progress. Clearing the field afterwards
		// lets a later init create a fresh registry.
		UnicastRemoteObject.unexportObject(registry, true);
	    }
	    catch (Exception e){
		e.printStackTrace();
	    }
	    registry = null;
	}
    }
    
    /**
     * Maps each listener to exactly one filter; registering the same listener again replaces its
     * filter.
     */
    Hashtable listeners = new Hashtable();

    @Override
    public void registerListener(IOEventListener listener, IOEventFilter filter) 
    throws IllegalArgumentException {

        if (listeners==null) listeners = new Hashtable();
        // Hashtable rejects null keys and values anyway; this check reports the problem with a
        // clearer message.
        if (listener==null || filter==null) throw new IllegalArgumentException
            ("null parameters to registerListener");
	listeners.put(listener, filter);
    }

    @Override
    public void unregisterListener(IOEventListener listener) 
    throws IllegalArgumentException {

        if (listeners==null) listeners = new Hashtable();
        if (listener==null) throw new IllegalArgumentException
            ("null parameter to unregisterListener");
	// Removing a listener that was never registered does nothing.
	listeners.remove(listener);
    }

    public String[] getRemotemanagers(){
	return remoteManagers;
    }

    public void setRemotemanagers(String[] remoteManagers){
	this.remoteManagers = remoteManagers;

	// Replacing the URLs discards every cached stub; the new array starts all null, so each
	// manager is looked up on its first event.
	if (remoteManagers != null) 
	    res = new RemoteEventService[remoteManagers.length];
	else res = new RemoteEventService[0];
    }

    public String getServerName(){
	return serverName;
    }

    public void setServerName(String serverName){
	this.serverName = serverName;
    }

    public int getPort(){
	return port;
    }

    public void setPort(int port){
	this.port = port;
    }

    public String getServiceName(){
	return serviceName;
    }

    public void setServiceName(String serviceName){
	this.serviceName = serviceName;
    }
    
    // RemoteEventService interface implementation
    
    @Override
    public void sendObjectEvent(int eventType,
				int pubId,
				int type,
				int id,
				HashMap pMap) throws RemoteException {
	
	// Receiving side of remote delivery: an incoming event is only printed here and is not passed
	// on to local listeners.
	System.out.println("ObjectEvent: " + 
			   "type = " + eventType +
			   " object = " + object(type, id));
    }

    @Override
    public void sendObjectEvent(int eventType,
				int pubId,
				int[] type,
				int[] id,
				HashMap pMap) throws RemoteException {
	System.out.println("ObjectEvent: " + 
			   "type = " + eventType +
			   " objects = " + objectList(type, id));
    }

    @Override
    public void sendRelationEvent(int eventType,
				  int pubId,
				  int type1,
				  int id1,
				  int type2,
				  int id2,
				  HashMap pMap) throws RemoteException{
	System.out.println("RelationEvent: " + 
			   "type = " + eventType +
			   " object1 = " + object(type1, id1) +
			   " object2 = " + object(type2, id2));
    }

    @Override
    public void sendRelationEvent(int eventType,
				  int pubId,
				  int[] type1,
				  int[] id1,
				  int type2,
				  int id2,
				  HashMap pMap) throws RemoteException{
	System.out.println("RelationEvent: " + 
			   "type = " + eventType +
			   " objects = " + objectList(type1, id1) +
			   " relationobject = " + "(" + type2 + ", " + id2 + ")");
    }
    
    /**
     * Formats parallel type and id arrays, e.g. type {1, 9} with id {5, 7} gives [(1, 5), (9, 7)].
     * Null arrays give [] and unequal lengths give [invalid objects].
     */
    private String objectList(int[] type, int[] id){
	if (type == null || id == null) return "[]";

	if (type.length != id.length) return "[invalid objects]";
	
	StringBuffer sb = new StringBuffer("[");
	for (int i = 0; i < type.length; i++){
	    sb.append(object(type[i], id[i]));
	    if (i != type.length-1) sb.append(", ");
	}
	sb.append("]");
	return sb.toString();
    }
    
    private String object(int type, int id){
	return "(" + type + ", " + id + ")";
    }

    @Override
    public void postEvent(IOEvent event){
	// Sends to local listeners first, then to every remote manager.
	distributeEvent(event);
    }

    @Override
    public void postEvent(IOEvent event, boolean locally, boolean remotely){
	if (locally) distributeEventLocally(event);
	if (remotely) distributeEventRemotely(event);
    }
    
    protected synchronized void distributeEvent(IOEvent event){
	distributeEventLocally(event);
        distributeEventRemotely(event);
    }

    protected synchronized void distributeEventLocally(IOEvent event){
	IOEventListener listener;
	IOEventFilter filter;
        // Each listener whose filter accepts the event receives it; an exception from one filter
        // or listener is logged and the loop carries on with the rest.
        for (Enumeration e = listeners.keys(); e.hasMoreElements();) {
	    listener = (IOEventListener)e.nextElement();
	    filter = (IOEventFilter)listeners.get(listener);

	    try {
		if (filter.acceptEvent(event)) listener.handleEvent(event);
	    }
	    catch (Exception exception){
		if (cat.isEnabledFor(Priority.ERROR))
		    cat.error("Error when sending event to " + listener);
		exception.printStackTrace();
	    }
	}
    }

    protected synchronized void distributeEventRemotely(IOEvent event){
	// Each remote manager gets at most two send attempts: a cached stub that fails is cleared and
	// reconnected once, while a stub that was just looked up gets a single try.
	for (int i = 0; i < res.length; i++){	    
	    boolean connectRetried = false;
	    boolean done = false;
	    while (!done){
		if (res[i] == null){
		    res[i] = connect(remoteManagers[i]);
		    // Marks that this pass used a fresh lookup, so the loop ends after it whether or not
		    // the send works.
		    connectRetried = true;
		}
		
		// If the lookup failed, res[i] stays null and the next event tries again.
		if (res[i] != null){
		    try {
			// The relation and multiple flags choose which of the four remote overloads is called.
			if (event.isRelationEvent()){
			    if (event.isRelationMultiple()){
				res[i].sendRelationEvent(event.getType(),
							 event.getObjectKey().getPublicationId(),
							 event.getObjectTypes(),
							 event.getObjectIds(),
							 event.getRelationObjectKey().getObjectType(),
							 event.getRelationObjectKey().getObjectId(),
							 event.getParameter());
			    }
			    else {
				res[i].sendRelationEvent(event.getType(),
							 event.getObjectKey().getPublicationId(),
							 event.getObjectKey().getObjectType(),
							 event.getObjectKey().getObjectId(),
							 event.getRelationObjectKey().getObjectType(),
							 event.getRelationObjectKey().getObjectId(),
							 event.getParameter());
			    }
			}
			else {
			    if (event.isMultiple()){
				// A multiple-object event sends only one publication id, taken from the first
				// object key.
				res[i].sendObjectEvent(event.getType(),
						       event.getObjectKeys()[0].getPublicationId(),
						       event.getObjectTypes(),				   
						       event.getObjectIds(),
						       event.getParameter());
			    }
			    else {
				res[i].sendObjectEvent(event.getType(),
						       event.getObjectKey().getPublicationId(),
						       event.getObjectKey().getObjectType(),				   
						       event.getObjectKey().getObjectId(),
						       event.getParameter());
			    }
			}
			done = true;
		    }
		    catch (RemoteException re){
			System.err.println("Couldn't send event to " + remoteManagers[i]);
			System.err.println(re.getMessage());
			// Clearing the stub makes the loop look it up again on its next pass, unless this pass
			// already used a fresh lookup.
			res[i] = null;
		    }
		}
		// Trace: a stale stub throws, the slot is cleared, the loop repeats, connect sets
		// connectRetried, the send is tried, and then done; if connect returns null the loop also
		// ends.
		if (connectRetried) done = true;
	    }
	}
    }

    /**
     * Returns null instead of throwing when the lookup fails, so callers test the result for null.
     */
    private static RemoteEventService connect(String url){
	RemoteEventService res;
	
	try {
	    res = (RemoteEventService) Naming.lookup(url);
	}
	catch (Exception e){
	    System.err.println("Couldn't connect to event server at " + url);
	    System.err.println(e.getMessage());
	    res = null;
	}
	return res;
    }

}
