package neo.util.bus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * A message on the {@link Bus}: a type, the publication it concerns (0 for
 * none), and string attributes. The bus records the terminal that sent it and,
 * for addressed payloads, the terminals or the terminal class it is addressed to.
 */
public class Payload {

    private final String mType;

    private final int mPublicationId;

    private final Properties mAttributes = new Properties();

    private Terminal mSourceTerminal;

    private String mDestinationTerminalClass;

    private Collection<String> mDestinationTerminals;

    public Payload(String pType) {
        this(pType, 0, null);
    }

    public Payload(String pType, Properties pAttributes) {
        this(pType, 0, pAttributes);
    }

    /**
     * @param pType the payload type, such as "com.drasatia.publication.resource-modified"
     * @param pPublicationId the publication the payload concerns, 0 for none
     * @param pAttributes the attributes, copied; may be null
     */
    public Payload(String pType, int pPublicationId, Properties pAttributes) {
        mType = pType;
        mPublicationId = pPublicationId;
        if (pAttributes != null) {
            mAttributes.putAll(pAttributes);
        }
    }

    public String getType() {
        return mType;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    /**
     * Answers the value of an attribute, or null if the payload has none by that name.
     */
    public String getAttribute(String pName) {
        return mAttributes.getProperty(pName);
    }

    /**
     * Answers the names of the attributes.
     */
    public Collection<String> getAttributeNames() {
        return mAttributes.stringPropertyNames();
    }

    /**
     * Answers the terminal that sent the payload, or null.
     */
    public Terminal getSourceTerminal() {
        return mSourceTerminal;
    }

    void setSourceTerminal(Terminal pSourceTerminal) {
        mSourceTerminal = pSourceTerminal;
    }

    /**
     * Answers the class name of the terminals the payload is addressed to, or null.
     */
    public String getDestinationTerminalClass() {
        return mDestinationTerminalClass;
    }

    void setDestinationTerminalClass(String pDestinationTerminalClass) {
        mDestinationTerminalClass = pDestinationTerminalClass;
    }

    /**
     * Answers the ids of the terminals the payload is addressed to, or null.
     */
    public Collection<String> getDestinationTerminals() {
        return mDestinationTerminals;
    }

    void setDestinationTerminals(String[] pTerminalIds) {
        // An ArrayList, so that a gateway can send the ids on to other servers.
        mDestinationTerminals = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(pTerminalIds)));
    }

    public String toString() {
        return "Payload [type=" + mType + ", publicationId=" + mPublicationId + ", attributes=" + mAttributes
                + (mDestinationTerminalClass != null ? ", destinationTerminalClass=" + mDestinationTerminalClass : "")
                + (mDestinationTerminals != null ? ", destinationTerminals=" + mDestinationTerminals : "") + "]";
    }
}
