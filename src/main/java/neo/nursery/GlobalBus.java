package neo.nursery;

import org.apache.log4j.Logger;

/**
 * Gives access to the global bus, the root bus that the nursery builds at start.
 */
public final class GlobalBus {

    private static final Logger LOGGER = Logger.getLogger(GlobalBus.class);

    private static volatile Bus sGlobalBus;

    private GlobalBus() {
    }

    /**
     * Answers the global bus.
     *
     * @throws BusException if the nursery has not set one yet
     */
    public static Bus getGlobalBus() throws BusException {
        Bus bus = sGlobalBus;
        if (bus == null) {
            throw new BusException("The global bus has not been started");
        }
        return bus;
    }

    /**
     * Sets the global bus, or clears it with null.
     */
    public static void setGlobalBus(Bus pBus) {
        sGlobalBus = pBus;
    }

    /**
     * Answers the component at the given path on the global bus.
     *
     * @throws BusException if there is no global bus or no such component
     */
    public static Object lookup(String pName) throws BusException {
        return getGlobalBus().lookup(pName);
    }

    /**
     * Answers the component at the given path on the global bus, or null.
     */
    public static Object lookupSafe(String pName) {
        Bus bus = sGlobalBus;
        if (bus == null) {
            LOGGER.warn("No global bus, could not look up '" + pName + "'");
            return null;
        }
        return bus.lookupSafe(pName);
    }

    /**
     * Answers the path of a component on the global bus, or null if it is none.
     */
    public static String getComponentNameFor(Object pComponent) {
        Bus bus = sGlobalBus;
        if (bus == null) {
            return null;
        }
        try {
            return bus.getComponentNameFor(pComponent);
        } catch (BusException e) {
            LOGGER.debug(e.getMessage());
            return null;
        }
    }
}
