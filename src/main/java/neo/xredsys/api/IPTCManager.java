package neo.xredsys.api;

import java.util.HashMap;

/**
 * Two-way mapping between IPTC property keys and values. getPropKey and getPropertiesByValue are
 * the reverse lookups of getProp and getProperties.
 */
public interface IPTCManager {

    /**
     * Get the IPTC property value for a specific IPTC property key.
     *
     * @param pKey The property key.
     *
     * @return The property value.
     *
     * @throws NoSuchObjectException Will be thrown if no suitable property
     *            value is found.
     */
    String getProp(String pKey) throws NoSuchObjectException;

    /**
     * Get all properties. In a HashMap with the propKey as key and the
     * propValue as value.
     *
     * @return The HashMap.
     */
    HashMap getProperties();

    /**
     * Set the IPTC property value for a specific IPTC property key.
     *
     * @param pKey The property key.
     * @param pValue The property value.
     */
    void setProp(String pKey, String pValue);

    /**
     * Get the IPTC property key for a specific IPTC property value.
     *
     * @param pValue The property value.
     *
     * @return The property key.
     *
     * @throws NoSuchObjectException Will be thrown if no suitable property
     *            key is found.
     */
    String getPropKey(String pValue) throws NoSuchObjectException;

    /**
     * Get all properties. In a HashMap with the propValue as key and the
     * propKey as value.
     *
     * @return The HashMap.
     */
    HashMap getPropertiesByValue();

}
