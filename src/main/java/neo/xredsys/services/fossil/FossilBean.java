package neo.xredsys.services.fossil;

/**
 * Marker interface for beans handled by a {@link
 * neo.xredsys.services.fossil.Fossil}.
 * @see neo.xredsys.services.fossil.FossilIntrospector#getFossil
 */

public interface FossilBean {

    /**
     * Declares no methods. Implementing it only marks a class.
     */
    public static final String CLASS_VERSION = "$Id: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/FossilBean.java#1 $";

}
