/*
 * Flushes every Cache registered on the child buses of the global bus whenever an accepted event
 * arrives, as an asynchronous event listener. accept admits only object-created events on
 * publications, handle walks each child bus's component names and flushes those that resolve to a
 * Cache, and startEventListener refuses to start without a collector.
 */
package com.drasatia.service;

import java.util.Iterator;

import neo.nursery.Bus;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;
import neo.util.cache.Cache;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.services.AsyncEventListenerService;

import org.apache.commons.lang.Validate;

/**
 * Service that will clear ALL caches on all child buses of the global bus
 * when an accepted event is received.
 */
public class ClearAllCaches extends AsyncEventListenerService {

    public ClearAllCaches() {
        super(false);
    }

    @Override
    protected void handle(IOEvent pEvent) throws BusException {
        Bus globalBus = GlobalBus.getGlobalBus();
        // Only the direct children are scanned; components on the global bus itself are never
        // flushed.
        for (Bus bus : globalBus.getChildren()) {
            Iterator<String> componentNames = bus.getComponentNames();
            while (componentNames.hasNext()) {
                String name = componentNames.next();
                Object o = bus.lookupSafe(name);
                // A null or non-cache lookup result fails this test and is skipped.
                if (o instanceof Cache) {
                    ((Cache) o).flushCache();
                }
            }
        }
    }

    @Override
    protected boolean accept(IOEvent pEvent) {
        // only events of type 1 on objects of type 16 are of interest
        if (pEvent.getType() == IOEvent.OBJECT_CREATED && pEvent.getObjectKey()
                .getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION) {
            return true;
        }
        return false;
    }

    @Override
    protected void startEventListener()
            throws IllegalStateException, IllegalArgumentException, Exception {
        // A null collector makes Validate throw IllegalArgumentException, so the service does not
        // start.
        Validate.notNull(getCollector(),
                "Collector is null, will not start the '" + this.getClass()
                        .getName() + "' service");
    }

}
