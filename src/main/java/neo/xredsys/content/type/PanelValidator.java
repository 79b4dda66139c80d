/*
 * Checks a panel's fields, passed as a raw HashMap, and may throw any exception.
 */
package neo.xredsys.content.type;

import java.util.HashMap;

public interface PanelValidator {
        void validate(HashMap fields)  throws Exception;
}
