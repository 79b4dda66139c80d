/*
 * Multi-valued string map: each key holds a list of values in the order added, while key order
 * follows the HashMap and is unspecified.
 */
package neo.xredsys.content.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ParamHolder implements Serializable {
        private HashMap props = new HashMap();
        public ParamHolder() {
        }
        public void addParam(String key, String value) {
                // The list is created on first use; duplicate values are kept.
                ArrayList c = (ArrayList) props.get(key);
                if (c == null) {
                        c = new ArrayList();
                        props.put(key, c);
                }
                c.add(value);
        }
        public void removeKey(String key) {
                props.remove(key);
        }
        public void removeParam(String key, String value) {
                ArrayList c = (ArrayList) props.get(key);
                if (c != null) {
                        // ArrayList.remove(Object) drops only the first equal value. A key whose
                        // list becomes empty is removed, so it no longer appears in
                        // getParameterNames.
                        c.remove(value);
                        if (c.size() == 0)
                                props.remove(key);
                }
        }
        public String[] getParameterNames() {
                return getArray(props.keySet());
        }
        /**
         * Copies into a new array, so callers can't change the stored lists through it.
         */
        protected String[] getArray(Collection c) {
                String[] s = new String[c.size()];
                s = (String[]) c.toArray(s);
                return s;
        }
        public String[] getParameters(String parameterName) {
                ArrayList c = (ArrayList) props.get(parameterName);
                if (c != null)
                        return getArray(c);
                // An unknown name gives null, not an empty array.
                return null;
        }
        public String getParameter(String parameterName) {
                ArrayList c = (ArrayList) props.get(parameterName);
                // The first value added for the name, or null.
                if (c != null && c.size() > 0)
                        return (String) c.get(0);
                return null;
        }

}
