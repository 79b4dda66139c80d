/*
 * Mutable Serializable implementation of Decorator whose parameters live in a Properties table.
 * The name, class and parameters are filled in through setters after construction.
 */
package neo.xredsys.content.layout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

import neo.util.StringUtil;

public class DecoratorImpl implements Decorator, Serializable {
    
    private String className, name, description;
    
    /**
     * Package-visible, so same-package code can read or fill the table directly; setting a
     * parameter again replaces its earlier value.
     */
    Properties parameters = new Properties();

    protected DecoratorImpl() {
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Collection getParameterNames() {
        // The key set is backed by the Properties table, so it reflects later setParameter calls.
        return parameters.keySet();
    }

    public String getParameter(String parameterName) {
        return parameters.getProperty(parameterName);
    }
    
    public void setParameter(String parameterName, String value) {
        parameters.setProperty(parameterName, value);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * An empty or null name prints as "unnamed decorator", for example "unnamed decorator (class
     * null)" when nothing has been set.
     */
    public String toString() {
        return (StringUtil.isEmpty(name) ? "unnamed decorator" : name)
            + " (class " + className + ")";
    }
}
