/*
 * Checks that the named component is available on the global bus and records a failure reason when
 * it is not. A bus error is recorded and then rethrown unchecked, so it never comes back as false.
 */
package neo.xredsys.plugin;

import neo.nursery.BusException;
import neo.nursery.GlobalBus;

/**
 * Requirement matching the component element such as this:
 * <pre>
 * &lt;component name="registry"/&gt;
 *</pre>
 */
public class ComponentRequirement extends Requirement {

    @Override
    public boolean validate(final PluginManager pManager) {
        try {
            final boolean valid = GlobalBus.getGlobalBus().isAvailable(getName());
            if (!valid) {
                setReasonForFailure("Component " 
                        + getName() 
                        + " was not (yet) loaded from the configuration.  "
                        + "Consider placing it as an initial service in "
                        + "Initial.properties in your local configuration "
                        + "layer.");
            }
            return valid;
        } catch (BusException e) {
            setReasonForFailure(e.toString());
            // Because of this rethrow, the plugin's dependency loop stops here instead of counting
            // one failed requirement.
            throw new RuntimeException(e.toString());
        }
    }

}
