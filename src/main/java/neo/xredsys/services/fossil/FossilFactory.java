package neo.xredsys.services.fossil;

/**
 * A {@link neo.xredsys.services.fossil.Fossil} is
 * coupled with a bean by the {@link
 * neo.xredsys.services.fossil.FossilIntrospector}, either by checking if
 * the bean implements this interface or by trying to load a fossil
 * class with the same name as the bean class with <code>"Fossil"</code>
 * appended.
 * @see neo.xredsys.services.fossil.FossilIntrospector
 * @see neo.xredsys.services.fossil.Fossil
 */

public interface FossilFactory {

    /**
     * Implementing bean classes need an accessible no-argument constructor, because
     * FossilIntrospectorImpl creates them with newInstance before calling createFossil.
     */
    public static final String CLASS_VERSION = "$Id: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/FossilFactory.java#1 $";

    /**
     * Construct a {@link neo.xredsys.services.fossil.Fossil} which can
     * then be used to set and get properties from beans.
     */
    public Fossil createFossil();
}
