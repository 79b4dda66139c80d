/*
 * Starts a child Nursery bus on top of the test engine from the child-bus resources and puts one
 * entry into its ChildCache. It then posts two publication events on the engine's event manager.
 * OBJECT_MODIFIED must leave the child cache untouched, and OBJECT_CREATED must empty it.
 */
package com.drasatia.service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;

import neo.nursery.Nursery;
import neo.nursery.TestEngine;
import neo.util.cache.Cache;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;

import org.junit.Test;

/**
 * A new publication flushes the caches of the child buses.
 */
public class ClearAllCachesTest {

    @Test
    public void aCreatedPublicationFlushesEveryCacheOnTheChildBuses() throws Exception {
        Nursery child = new Nursery(TestEngine.start(), Collections.singletonList(new File("src/test/resources/child-bus")));
        Cache<String, String> cache = (Cache<String, String>) child.lookup("/test/ChildCache");
        cache.addObject("he", "cached");

        IOAPI.getAPI().getEventManager().postEvent(new IOEvent("he-clear", IOEvent.OBJECT_MODIFIED, new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, 990003, 990003)));
        // No change can be awaited here, so a fixed half-second pause gives the modified event
        // time to be handled before the size is checked.
        Thread.sleep(500);
        assertEquals("a modified publication flushes nothing", 1, cache.getSize());

        IOAPI.getAPI().getEventManager().postEvent(new IOEvent("he-clear", IOEvent.OBJECT_CREATED, new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, 990003, 990003)));
        // Polls every 100 ms for up to 20 seconds, because the flush reaches the child bus later
        // than the post.
        long end = System.currentTimeMillis() + 20000;
        while (cache.getSize() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(0, cache.getSize());
        child.stop();
    }
}
