/*
 * Read side of a panel: named fields, icons, labels and descriptions with per-language variants,
 * custom editor, validator class, meta fields, parameters and field sets.
 */
package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

public interface Panel extends CanContainModules {

    boolean isOnTop();
    String getName();
    String getLabel();
    String getLabel(String language);
    String getDescription();
    String getDescription(String language);
    String getSmallIcon();
    String getSmallIcon(String language);
    String getBigIcon();
    String getBigIcon(String language);
    
    /**
     * Always the internal order.
     * @return the fields in the order they were added
     */
    Field[] getFields();
    /**
     * Looks up one field by name; PanelImpl returns null when none matches.
     */
    Field getField(String name);
    
    PluginEditor getCustomEditor();
    String getValidatorClass();
    
    MetaField[] getMeta();
    String toString();
    /**
     * PanelImpl's copy gets its own containers but shares the field objects.
     */
    Panel copy();
    public String[] getParameterNames();
    public String[] getParameters(String name);
    public String getParameter(String name);
    
    public String getDescriptionURL();
    
    FieldSet[] getFieldSets();
}
