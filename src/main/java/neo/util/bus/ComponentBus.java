package neo.util.bus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The bus that the components of one server share. There is one instance,
 * answered by {@link #getInstance()}: components that register their terminals
 * on an injected bus and those that send through getInstance() must meet on the
 * same object.
 * <p>
 * Payloads are handed to the terminals on the sender's thread. A terminal that
 * throws is logged, and the other terminals still get the payload. A payload
 * that came from another server carries the attribute
 * <code>neo.util.bus.ComponentBus.remote</code>, so that the gateways do not send
 * it out again.
 */
public class ComponentBus implements Bus {

    private static final Logger LOGGER = Logger.getLogger(ComponentBus.class);

    private static final ComponentBus INSTANCE = new ComponentBus();

    private final List<Terminal> mTerminals = new CopyOnWriteArrayList<Terminal>();

    /**
     * Not public: the bus is reached through {@link #getInstance()}.
     */
    protected ComponentBus() {
    }

    /**
     * Answers the component bus.
     */
    public static ComponentBus getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a terminal. A terminal without an id, or with the id of another
     * registered terminal, gets one made from its name: the name itself, or the
     * name followed by "#2", "#3", ... if that is taken.
     */
    public synchronized void registerTerminal(Terminal pTerminal) {
        if (pTerminal == null || indexOf(pTerminal) >= 0) {
            return;
        }
        String id = pTerminal.getTerminalId();
        if (id == null || findById(id) != null) {
            String name = pTerminal.getName() != null ? pTerminal.getName() : pTerminal.getClass().getName();
            id = name;
            for (int n = 2; findById(id) != null; n++) {
                id = name + "#" + n;
            }
            pTerminal.setTerminalId(id);
        }
        mTerminals.add(pTerminal);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Registered terminal '" + id + "'");
        }
    }

    public synchronized void unregisterTerminal(Terminal pTerminal) {
        int index = indexOf(pTerminal);
        if (index >= 0) {
            mTerminals.remove(index);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unregistered terminal '" + pTerminal.getTerminalId() + "'");
            }
        }
    }

    public void distributePayload(Payload pPayload) {
        distributePayload(null, pPayload);
    }

    public void distributePayload(Terminal pSource, Payload pPayload) {
        pPayload.setSourceTerminal(pSource);
        for (Terminal terminal : mTerminals) {
            if (terminal != pSource) {
                deliver(terminal, pPayload);
            }
        }
    }

    public void sendPayloadTo(Payload pPayload, String[] pTerminalIds) {
        pPayload.setDestinationTerminals(pTerminalIds);
        Set<String> ids = new HashSet<String>(Arrays.asList(pTerminalIds));
        for (Terminal terminal : mTerminals) {
            if (terminal instanceof Gateway || ids.contains(terminal.getTerminalId())) {
                deliver(terminal, pPayload);
            }
        }
    }

    public void sendPayloadToClass(Payload pPayload, String pTerminalClassName) {
        pPayload.setDestinationTerminalClass(pTerminalClassName);
        for (Terminal terminal : mTerminals) {
            if (terminal instanceof Gateway || terminal.getClass().getName().equals(pTerminalClassName)) {
                deliver(terminal, pPayload);
            }
        }
    }

    private void deliver(Terminal pTerminal, Payload pPayload) {
        try {
            pTerminal.acceptPayload(pPayload);
        } catch (RuntimeException e) {
            LOGGER.error("Terminal '" + pTerminal.getTerminalId() + "' failed to accept " + pPayload, e);
        }
    }

    private int indexOf(Terminal pTerminal) {
        for (int i = 0; i < mTerminals.size(); i++) {
            if (mTerminals.get(i) == pTerminal) {
                return i;
            }
        }
        return -1;
    }

    private Terminal findById(String pId) {
        for (Terminal terminal : mTerminals) {
            if (pId.equals(terminal.getTerminalId())) {
                return terminal;
            }
        }
        return null;
    }

    public String toString() {
        return "ComponentBus [" + mTerminals.size() + " terminals]";
    }
}
