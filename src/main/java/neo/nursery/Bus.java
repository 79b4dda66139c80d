package neo.nursery;

import java.util.Iterator;

/**
 * A bus holds components by their absolute path, such as
 * <code>/neo/io/managers/ContentManager</code>. A component is created from the
 * configuration the first time it is looked up.
 */
public interface Bus {

    /**
     * Answers the component at the given path, creating and starting it if needed.
     *
     * @param pName the absolute path of the component
     * @return the component
     * @throws BusException if there is no such component or it can not be created
     */
    Object lookup(String pName) throws BusException;

    /**
     * Like {@link #lookup(String)}, but answers null instead of throwing.
     */
    Object lookupSafe(String pName);

    /**
     * Answers true if the component at the given path exists or can be created.
     */
    boolean isAvailable(String pName) throws BusException;

    /**
     * Answers the path of a component on this bus.
     *
     * @throws BusException if the object is not a component of this bus
     */
    String getComponentNameFor(Object pComponent) throws BusException;

    /**
     * Answers the paths of the components created on this bus so far.
     */
    Iterator<String> getComponentNames();

    /**
     * Answers the buses that have this bus as their parent.
     */
    Bus[] getChildren();
}
