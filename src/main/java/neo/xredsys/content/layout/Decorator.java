/*
 * Read-only view of a decorator: its class name, its name, and its string parameters by name.
 */
package neo.xredsys.content.layout;

import java.util.Collection;

public interface Decorator {
    public String getClassName();
    public String getName();
    public Collection getParameterNames();
    public String getParameter(String parameterName);
}
