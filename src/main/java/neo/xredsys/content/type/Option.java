/*
 * Enumeration choice: a value plus labels and descriptions, either default or per language code.
 */
package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

public interface Option extends CanContainModules {

    String getValue();

    String getLabel();

    String getLabel(String pLanguageCode);

    String getDescription();

    String getDescription(String pLanguageCode);

}
