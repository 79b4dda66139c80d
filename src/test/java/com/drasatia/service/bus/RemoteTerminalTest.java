/*
 * Checks relaying of ComponentBus payloads through a second server. A payload put on the local bus
 * must come back marked with the REMOTE attribute, and a payload sent to a terminal class must
 * reach only terminals of exactly that class. Recorder terminals keep payloads of one type in a
 * list and count those marked remote. Each test starts SecondServer and unregisters its recorders
 * in finally, so they do not collect later tests' payloads.
 */
package com.drasatia.service.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import neo.util.bus.ComponentBus;
import neo.util.bus.NopTerminal;
import neo.util.bus.Payload;
import neo.xredsys.api.SecondServer;

import org.junit.Test;

/**
 * Component bus payloads relayed between the servers of a cluster.
 */
public class RemoteTerminalTest {

    /**
     * This attribute is "true" on payloads that came from another server; the payload delivered
     * locally has none.
     */
    private static final String REMOTE = "neo.util.bus.ComponentBus.remote";

    /**
     * Records the payloads of one type that reach it.
     */
    public static class Recorder extends NopTerminal {
        /**
         * A copy-on-write list, because bus threads add payloads while the test thread iterates
         * and reads them.
         */
        final List<Payload> mPayloads = new CopyOnWriteArrayList<Payload>();
        private final String mType;

        Recorder(String pType) {
            mType = pType;
        }

        @Override
        public void acceptPayload(Payload pPayload) {
            // Payloads of any other type are ignored, so the recorder counts only its own test's
            // payloads.
            if (mType.equals(pPayload.getType())) {
                mPayloads.add(pPayload);
            }
        }

        int countRemote() {
            int count = 0;
            for (Payload payload : mPayloads) {
                if ("true".equals(payload.getAttribute(REMOTE))) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Polls for up to 20 seconds until pCount remote payloads have arrived. It then waits 2.5
         * seconds more so any extra relay would show, and asserts exactly pCount, not at least.
         */
        void awaitRemote(int pCount) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (countRemote() < pCount && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            Thread.sleep(2500);
            assertEquals(pCount, countRemote());
        }
    }

    /** A terminal of another class. */
    public static class OtherRecorder extends Recorder {
        OtherRecorder(String pType) {
            super(pType);
        }
    }

    @Test
    public void aLocalPayloadReachesTheTerminalsOfTheOtherServerOnce() throws Exception {
        SecondServer.start();
        Recorder recorder = new Recorder("he.relay");
        ComponentBus.getInstance().registerTerminal(recorder);
        try {
            Properties attributes = new Properties();
            attributes.setProperty("he", "relayed");
            ComponentBus.getInstance().distributePayload(new Payload("he.relay", attributes));
            // Local delivery has already happened when distributePayload returns, and that copy
            // has no REMOTE attribute.
            assertEquals(1, recorder.mPayloads.size());
            assertNull(recorder.mPayloads.get(0).getAttribute(REMOTE));

            // each of the two servers relays it to the other, and neither sends it back
            recorder.awaitRemote(2);
            // Index 1 is the first relayed copy, and it keeps the original "he" attribute.
            assertEquals("relayed", recorder.mPayloads.get(1).getAttribute("he"));
        } finally {
            ComponentBus.getInstance().unregisterTerminal(recorder);
        }
    }

    @Test
    public void aPayloadForATerminalClassReachesOnlyThatClassOnTheOtherServer() throws Exception {
        SecondServer.start();
        Recorder addressed = new Recorder("he.relay-class");
        // OtherRecorder is a subclass of Recorder that is registered for the same payload type.
        Recorder other = new OtherRecorder("he.relay-class");
        ComponentBus.getInstance().registerTerminal(addressed);
        ComponentBus.getInstance().registerTerminal(other);
        try {
            // The payload is addressed by Recorder's class name. OtherRecorder receiving nothing
            // shows that class delivery matches the exact class, not subclasses.
            ComponentBus.getInstance().sendPayloadToClass(new Payload("he.relay-class"), Recorder.class.getName());
            addressed.awaitRemote(2);
            assertTrue(other.mPayloads.isEmpty());
        } finally {
            ComponentBus.getInstance().unregisterTerminal(addressed);
            ComponentBus.getInstance().unregisterTerminal(other);
        }
    }
}
