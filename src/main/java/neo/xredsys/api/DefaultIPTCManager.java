package neo.xredsys.api;

import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * Keeps a forward map (key to value) and a reverse map (value to key), both updated only by
 * setProp.
 */
public class DefaultIPTCManager implements IPTCManager{
    private HashMap env ;
    private HashMap revEnv;
    static DefaultIPTCManager manager;
    Category cat = Category.getInstance(DefaultIPTCManager.class.getName());
 
    public DefaultIPTCManager(){
        env = new HashMap();
        revEnv = new HashMap();
    }
    /** 
     * Return the String value of the property as defined in the IPTCManager
     *  properties file
     * 
     * @param key the String value of the index of the property
     * @return String the value of the property
     * @throws NoSuchObjectException if the property is not set in the 
     * description document
     */
    @Override
    public String getProp(String key) throws NoSuchObjectException {
        String value = (String)env.get(key);
        // An empty value counts as missing, the same as an absent key.
        if (value == null|| "".equals(value)){
            throw new NoSuchObjectException("Property: " + key +
               " did not exist in IPTCManager.properties.");
        }   
        return value;
    }
    
    /** 
     * Returns all the properties set in the description document as a HashMap
     * @return HashMap contains all the settings
     */
    @Override
    public HashMap getProperties(){
        // Returns the live map, so changes made through it are seen by getProp but not by the
        // reverse map.
        return env;
    }
    /** 
     * Return the key of the property with the given value as defined in
     *  the IPTCManager properties file
     * 
     * @param value the String value of the property
     * @return String the key of the property
     * @throws NoSuchObjectException if no property with this value is set
     * in the description document
     */
    @Override
    public String getPropKey(String value) throws NoSuchObjectException {
        String key = (String)revEnv.get(value);
        if (key == null|| "".equals(key)){
            throw new NoSuchObjectException("Property value: " + value +
               " did not exist in IPTCManager.properties.");
        }   
        return key;
    }
    
    /** 
     * Returns all the properties set in the description document as a HashMap
     * keyed by property value
     * @return HashMap mapping each value to its key
     */
    @Override
    public HashMap getPropertiesByValue(){
        return revEnv;
    }

    @Override
    public void setProp(String key, String value){
        if (cat.isDebugEnabled()){
            cat.debug("Adding property " + key + " with value " + value);
        }
        env.put(key, value);
        // If two keys share a value, the reverse map keeps the last one. Changing a key's value
        // leaves the old value still mapped to that key.
        revEnv.put(value,key);
    }
}
