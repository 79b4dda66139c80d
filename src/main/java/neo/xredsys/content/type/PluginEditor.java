package neo.xredsys.content.type;

import java.util.Map;

/**
 * Define the Plugin Editor component. Represents the custom
 * edit component for a field.
 * @see neo.xredsys.content.type.Field
 */
public interface PluginEditor {
    /**
     * plugin editor is represented on a button.
     */
    public final static String TYPE_BUTTON = "button";

    /**
     * plugin editor is represented on a panel.
     */
    public final static String TYPE_PANEL = "panel";

    /**
     * retrieve the type of the plugin editor.
     * @return the type of editor: button|panel
     */
    public String getType();

    /**
     * retrieve the plugin editor class name.
     * @return fully qualified class name for the plugin editor: <class-name>
     */
    public String getClassName();

    /**
     * retrieve the page for the plugin editor
     * @return the page of the plugin editor
     */
    public String getPage();

    /**
     * Retrieve the parameters for the plugin editor
     * @return key-value pairs, representing the parameters for the plugin editor
     */
    public Map getParams();
}
