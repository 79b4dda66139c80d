/*
 * Holds the generator class name and the string parameters read from a pluginGenerator element of
 * a version definition. The manager sets the class and parameters while parsing, and readers get
 * them back by name or list all parameter names.
 */
package neo.xredsys.content.multimedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class Plugin implements Serializable {
	private String pluginClass;
	
	private Properties params = new Properties();
	public String getPluginClass() {
		return pluginClass;
	}
	public void setPluginClass(String className) {
		this.pluginClass = className;
	}
	public String getParameter(String key) {
		return params.getProperty(key);
	}
	public void setParameter(String key, String value) {
		params.setProperty(key, value);
	}
	public Collection getParameterNames() {
		// Builds a new list on each call, so changing it does not affect the stored parameters.
		Collection tmp = new ArrayList();
		Iterator it = params.keySet().iterator();
		while(it.hasNext()) {
			tmp.add(it.next());
		}
		return tmp;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Plugin:" + getPluginClass());
		buffer.append(" Params:" + params);
		return buffer.toString();
	}
}
