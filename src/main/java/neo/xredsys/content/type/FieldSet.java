/*
 * Read-only view of a labelled, styled group of fields; BOX is the only style.
 */
package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

import java.util.List;

public interface FieldSet extends CanContainModules {

    Style getStyle();

    String getLabel();

    String getDescription();

    List<Field> getFields();

    public static enum Style {
        BOX;
    }
}
