/*
 * Registers three terminals on a ComponentBus (a recording source, one that throws, and a
 * recording last one) and distributes a payload from the source. The payload must not come back to
 * the source, must still reach the last terminal despite the exception, and must name the source
 * as its sender.
 */
package neo.util.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Payloads distributed from a source terminal, as a changed resource is announced.
 */
public class ComponentBusTest {

    /**
     * Keeps the payloads it receives in the order they arrive and answers a fixed name.
     */
    static class Recording extends NopTerminal {
        final List<Payload> mPayloads = new ArrayList<Payload>();

        public String getName() {
            return "recording";
        }

        public void acceptPayload(Payload pPayload) {
            mPayloads.add(pPayload);
        }
    }

    @Test
    public void distributedPayloadSkipsItsSourceAndSurvivesAFailingTerminal() {
        ComponentBus bus = new ComponentBus();
        Recording source = new Recording();
        // Throws on every payload, to show that one failing terminal does not end a distribution.
        NopTerminal failing = new NopTerminal() {
            public void acceptPayload(Payload pPayload) {
                throw new IllegalStateException("fails");
            }
        };
        Recording last = new Recording();
        bus.registerTerminal(source);
        bus.registerTerminal(failing);
        bus.registerTerminal(last);

        Payload payload = new Payload("changed", 7, null);
        bus.distributePayload(source, payload);

        // The sending terminal does not receive its own payload.
        assertTrue(source.mPayloads.isEmpty());
        assertEquals(Collections.singletonList(payload), last.mPayloads);
        // distributePayload records the sender on the payload itself.
        assertSame(source, payload.getSourceTerminal());
    }
}
