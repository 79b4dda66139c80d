package neo.util.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Payloads addressed by terminal id and distributed from a source terminal.
 */
public class ComponentBusTest {

    static class Recording extends NopTerminal {
        final List<Payload> mPayloads = new ArrayList<Payload>();

        public String getName() {
            return "recording";
        }

        public void acceptPayload(Payload pPayload) {
            mPayloads.add(pPayload);
        }
    }

    static class RecordingGateway extends Recording implements Gateway {
    }

    @Test
    public void payloadToATerminalIdReachesThatTerminalAndTheGatewayOnly() {
        ComponentBus bus = new ComponentBus();
        Recording first = new Recording();
        Recording second = new Recording();
        RecordingGateway gateway = new RecordingGateway();
        bus.registerTerminal(first);
        bus.registerTerminal(second);
        bus.registerTerminal(gateway);
        assertFalse("same names, different ids", first.getTerminalId().equals(second.getTerminalId()));

        Payload payload = new Payload("addressed");
        bus.sendPayloadTo(payload, new String[] { second.getTerminalId() });

        assertTrue(first.mPayloads.isEmpty());
        assertEquals(Collections.singletonList(payload), second.mPayloads);
        assertEquals(Collections.singletonList(payload), gateway.mPayloads);
        assertEquals(Collections.singletonList(second.getTerminalId()),
                new ArrayList<String>(payload.getDestinationTerminals()));

        bus.unregisterTerminal(second);
        bus.sendPayloadTo(new Payload("addressed"), new String[] { second.getTerminalId() });
        assertEquals(1, second.mPayloads.size());
    }

    @Test
    public void distributedPayloadSkipsItsSourceAndSurvivesAFailingTerminal() {
        ComponentBus bus = new ComponentBus();
        Recording source = new Recording();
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

        assertTrue(source.mPayloads.isEmpty());
        assertEquals(Collections.singletonList(payload), last.mPayloads);
        assertSame(source, payload.getSourceTerminal());
    }
}
