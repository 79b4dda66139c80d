/*
 * Bridges the local component bus and the event network in both directions. Outgoing, the bus
 * hands each local payload to acceptPayload, which copies its attributes into a Properties object
 * and posts it as an OBJECT_STATE_CHANGED event, together with the payload type and an optional
 * destination. Incoming, accept lets through only remote-origin events flagged as bus traffic, and
 * handle rebuilds a Payload from them and routes it to local terminals. Incoming payloads are
 * stamped with a remote marker that acceptPayload checks, so they are not posted back to the
 * network. startEventListener must succeed, and so register this terminal, before any payloads
 * arrive.
 */
package com.drasatia.service.bus;

import java.util.Collection;
import java.util.Properties;

import neo.util.StringUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.Gateway;
import neo.util.bus.Payload;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.services.AsyncEventListenerService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Listens for component bus payloads and distribute them to 
 * the OpenEvents event network.
 */
public class RemoteTerminal extends AsyncEventListenerService implements Gateway {

  private String mTerminalId;
  private ComponentBus mComponentBus;

  public RemoteTerminal() {
    super(false);
  }

  // Property Injection ********************************************************

  public void setComponentBus(ComponentBus pComponentBus) {
    mComponentBus = pComponentBus;
  }

  /**
   * @return The ComponentBus that is being used for communication
   */
  public ComponentBus getComponentBus() {
    return mComponentBus;
  }

  @Override
  protected void startEventListener() throws IllegalStateException,
      IllegalArgumentException, Exception {

    // Both checks run before registration, so a missing bus or collector throws
    // IllegalArgumentException and the terminal is never registered.
    Validate.notNull(getComponentBus(), "Component bus is null, will not start the '"
        + getClass().getName() + "' service");
    Validate.notNull(getCollector(), "Collector is null, will not start the '"
        + getClass().getName() + "' service");

    // After registration the bus delivers every local payload to acceptPayload.
    mComponentBus.registerTerminal(this);
  }

  @Override
  protected void stopEventListener() throws IllegalStateException, Exception {
    // Stops bus delivery; incoming events are still handled by the listener until it is stopped.
    mComponentBus.unregisterTerminal(this);
  }

  public void acceptPayload(Payload p) {
    // Payloads that arrived from a remote server are not sent back out
    if (StringUtil.getBoolean(p.getAttribute("neo.util.bus.ComponentBus.remote"))) {
      return;
    }
    
    // Every attribute is copied as a string; Properties rejects null values, so an attribute with
    // a null value would throw here.
    Properties props = new Properties();

    for (String key : p.getAttributeNames()) {
      props.setProperty(key, p.getAttribute(key));
    }

    // The object key carries the payload's publication id, which handle reads back through
    // getObjectKey().getPublicationId().
    IOHashKey objectKey = new IOHashKey(0, 11, 
        p.getPublicationId());
    
    IOEvent event = new IOEvent(this, IOEvent.OBJECT_STATE_CHANGED, objectKey);
    
    // This "true" flag is the marker that accept on the receiving side requires.
    event.setParameter("neo.util.bus.ComponentBus", "true");
    event.setParameter("neo.util.bus.ComponentBus.properties", props);
    event.setParameter("neo.util.bus.ComponentBus.type", p.getType());

    // A destination class takes precedence: when both are set, only the class is sent, and handle
    // routes in the same order.
    if(p.getDestinationTerminalClass() != null) {    	
    	event.setParameter("neo.util.bus.ComponentBus.destinationTerminalClass", p.getDestinationTerminalClass());
    }else if(p.getDestinationTerminals() != null) {
    	event.setParameter("neo.util.bus.ComponentBus.destinationTerminals", p.getDestinationTerminals());    	    	
    }    
    
    getEventManager().postEvent(event, false, true);
  }

  public void setTerminalId(String pTerminalId) {
    mTerminalId = pTerminalId;
  }

  public String getTerminalId() {
    return mTerminalId;
  }

  public String getName() {
    // Fixed display name; it does not include the terminal id.
    return "Remote Terminal for this machine";
  }

  // EventListener Methods *****************************************************

  @Override
  public boolean accept(IOEvent pEvent) {
    // Only events originating from a remote server carrying a bus payload
    return pEvent.getOrigin() == IOEvent.ORIGIN_REMOTE &&
        StringUtil.getBoolean((String) pEvent.getParameter(
            "neo.util.bus.ComponentBus"));
  }

  @Override
  public void handle(IOEvent pEvent) {
    // Events without a payload type are dropped, because a Payload cannot be rebuilt without one.
    String type = (String) pEvent.getParameter("neo.util.bus.ComponentBus.type");

    if (StringUtils.isEmpty(type)) {
      return;
    }
    
    String destinationTerminalClass = (String) pEvent
        .getParameter("neo.util.bus.ComponentBus.destinationTerminalClass");

    // Unchecked cast: the sender stores the payload's destination terminals here as they are, and
    // they are read back as a collection of terminal ids.
    Collection<String> destinations = (Collection<String>) pEvent.getParameter("neo.util.bus.ComponentBus.destinationTerminals");
    
    // Stays 0 when the event has no object key, so the payload is then built with publication 0.
    int publicationId = 0;

    if (pEvent.getObjectKey() != null) {
      publicationId = pEvent.getObjectKey().getPublicationId();
    }

    Properties props = (Properties) pEvent.getParameter(
        "neo.util.bus.ComponentBus.properties");

    // A missing properties map yields an empty one, so the remote marker can still be added.
    if (props == null) {
      props = new Properties();
    }

    // So terminals know whether or not they have to reciprocate
    // the payload.
    props.put("neo.util.bus.ComponentBus.remote", "true");
    
    if (mLogger.isInfoEnabled()) {
      mLogger
          .info("Distributing payload from remote server to local terminals");
    }
    Payload p = new Payload(type, publicationId, props);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug(p);
    }
    
    // Routing order: the destination class wins, then named terminals (converted to an array), and
    // otherwise every terminal on the bus.
    if(destinationTerminalClass != null) {
    	mComponentBus.sendPayloadToClass(p, destinationTerminalClass);
    }else if(destinations != null) {
    	mComponentBus.sendPayloadTo(p, destinations.toArray(new String[destinations.size()]));
    }else {
    	mComponentBus.distributePayload(p);
    }
  }
}
