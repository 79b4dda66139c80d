package neo.util.bus;

/**
 * A terminal that ignores every payload. Subclasses override
 * {@link #acceptPayload(Payload)} for the payloads they handle, and may override
 * {@link #getName()}.
 */
public class NopTerminal implements Terminal {

    private String mTerminalId;

    /**
     * Does nothing.
     */
    public void acceptPayload(Payload pPayload) {
    }

    /**
     * Answers the name of the class.
     */
    public String getName() {
        return getClass().getName();
    }

    public String getTerminalId() {
        return mTerminalId;
    }

    public void setTerminalId(String pTerminalId) {
        mTerminalId = pTerminalId;
    }

    public String toString() {
        return getName() + " [" + mTerminalId + "]";
    }
}
