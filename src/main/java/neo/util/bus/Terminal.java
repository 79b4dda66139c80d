package neo.util.bus;

/**
 * An end point on a {@link Bus}. A terminal receives the payloads that the bus
 * distributes to it, and is addressed by its terminal id or by its class.
 */
public interface Terminal {

    /**
     * Receives a payload from the bus. Called on the sender's thread.
     *
     * @param pPayload the payload
     */
    void acceptPayload(Payload pPayload);

    /**
     * Answers a readable name for this terminal, used in logs and to derive its id.
     */
    String getName();

    /**
     * Answers the id the bus knows this terminal by, or null before it is registered.
     */
    String getTerminalId();

    /**
     * Sets the id of this terminal. The bus sets it on registration unless the
     * terminal already carries an id no other registered terminal has.
     */
    void setTerminalId(String pTerminalId);
}
