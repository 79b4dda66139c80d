/*
 * Extends Properties with a replaceable defaults table, splitting of one value into a string
 * array, and loading from a file that prints errors instead of throwing them.
 */
package neo.util.param;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;
import java.util.StringTokenizer;

public class NeoProperties extends Properties implements Serializable {

    public static final String ARRAYDELIMITER = ",";

    public void setDefaults(Properties defaultProps) {
         defaults = defaultProps;
    }

    /**
     * Casts the inherited defaults table, so it throws ClassCastException if setDefaults was given
     * a plain Properties, and returns null when none is set.
     */
    public NeoProperties  getDefaults() {
        return (NeoProperties) defaults;
    }

    public String[] getArrayProperty(String key) {
        return getArrayProperty(key, ARRAYDELIMITER);
    }

    /**
     * getProperty also consults the defaults table. StringTokenizer merges adjacent delimiters and
     * returns none of them, so "a,,b" yields {"a","b"}. A missing key gives null, not an empty
     * array.
     */
    public String[] getArrayProperty(String key, String delim) {
        String property = getProperty(key);
        if (property == null)  return null;
        StringTokenizer st = new StringTokenizer(property, delim,false);

        String[] propertyArray = new String[st.countTokens()];
        int i=0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            propertyArray[i] = token;
            i++;
        }
        return propertyArray;
    }

     /**
      * Failures are printed to the console and never thrown. The stream is closed in finally even
      * when parsing fails.
      */
     public synchronized void load(File file) {
        try {
            FileInputStream is = new FileInputStream(file);
            try {
                super.load(is);
            } finally {
                is.close();
            }
        } catch(FileNotFoundException e) {
            System.out.println("ERROR: NeoProperties.load() FileNotFoundException while loading " + file);
            e.printStackTrace();
        } catch(IOException ioe) {
            System.out.println("ERROR: NeoProperties.load() IOExcption while loading " + file);
            ioe.printStackTrace();
        }
    }

}
