package neo.util.bus;

/**
 * A bus that carries payloads between the terminals registered on it.
 */
public interface Bus {

    /**
     * Registers a terminal, so that it receives the payloads sent on this bus.
     * Registering a terminal twice has no further effect.
     */
    void registerTerminal(Terminal pTerminal);

    /**
     * Removes a terminal from the bus. It receives no payloads after this returns.
     */
    void unregisterTerminal(Terminal pTerminal);

    /**
     * Hands the payload to every registered terminal.
     */
    void distributePayload(Payload pPayload);

    /**
     * Hands the payload to every registered terminal but the source, which
     * becomes the payload's source terminal.
     *
     * @param pSource the sending terminal, or null
     * @param pPayload the payload
     */
    void distributePayload(Terminal pSource, Payload pPayload);

    /**
     * Hands the payload to the terminals with the given terminal ids, and to the
     * gateways.
     */
    void sendPayloadTo(Payload pPayload, String[] pTerminalIds);

    /**
     * Hands the payload to the terminals whose class has the given name, and to
     * the gateways.
     */
    void sendPayloadToClass(Payload pPayload, String pTerminalClassName);
}
