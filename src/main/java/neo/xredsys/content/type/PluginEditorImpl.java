package neo.xredsys.content.type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>The domain plugin editor definition.</p>
 */
public class PluginEditorImpl implements PluginEditor, Serializable {
    private String type;
    private String className;
    /**
     * Starts as an empty map, so getParams returns an empty map before any parameters are set.
     */
    private HashMap params = new HashMap();
    private String page;

    /**
     * Set the type of the plugin editor: button|panel
     */
    public void setType(String s) {
        type = s;
    }

    /**
     * Definition of the plugin editor class name.
     */
    public void setClassName(String name) {
        className = name;
    }

    /**
     * set parameter values. The given map is copied.
     */
    public void setParams(Map par) {
        // Copying keeps later changes to the caller's map out of this editor. A null map throws
        // NullPointerException.
        this.params = new HashMap(par);
    }

    /**
     * retrieve the plugin editor type.
     * @return the type of editor: button|panel
     */
    public String getType() {
        return type;
    }

    /**
     * retrieve the plugin editor class name.
     * @return fully qualified class name for the plugin editor: <class-name>
     */
    public String getClassName() {
        return className;
    }

    /**
     * The parameters for this plugin editor.
     * @return a copy of this plugin editor instance's parameters.
     */
    public Map getParams() {
        // Returns a new copy on every call, so callers cannot change the stored parameters through
        // it.
        return new HashMap(params);
    }

    /**
     * retrieve the page for the plugin editor
     * @return the page of the plugin editor
     */
    public String getPage() {
        return page;
    }

    /**
     * Set the page for the plugin editor.
     */
    public void setPage(String page) {
        this.page = page;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PluginEditor:");
        buffer.append(" class:" + getClassName());
        buffer.append(" page:" + getPage());
        buffer.append(" type:" + getType());
        // Reads the field directly, so logging does not copy the map. Unset fields print as
        // "null".
        buffer.append(" Params:" + params);
        return buffer.toString();
    }
}
