package neo.xredsys.services.fossil;

/**
 * The responsibility of this service interface is to associate each
 * fossil bean with a {@link neo.xredsys.services.fossil.Fossil}
 * instance.
 * @see neo.xredsys.services.fossil.Fossil
 */

public interface FossilIntrospector {

    /**
     * FossilIntrospectorImpl returns null from getFossil when no registered, factory-made or named
     * fossil class is found.
     */
    public static final String CLASS_VERSION = "$Id: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/FossilIntrospector.java#1 $";

    /**
     * Given a bean class, the {@link neo.xredsys.services.fossil.Fossil}
     * instance which knows that particular bean is returned.
     */
    public Fossil getFossil(Class<?> pBeanClass);

    /**
     * Explicitly register a {@link neo.xredsys.services.fossil.Fossil}
     * instance.
     */
    public void registerFossil(Class<?> pBeanClass, Fossil pFossil);
}
