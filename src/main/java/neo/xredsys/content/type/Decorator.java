package neo.xredsys.content.type;

import java.util.Collection;

public interface Decorator {
    /** Returns the class name of this decorator */
    
    public String getClassName();
    /**
     * Parameters are looked up by the names from getParameterNames.
     */
    public String getName();
    public Collection getParameterNames();
    public String getParameter(String name);
}
