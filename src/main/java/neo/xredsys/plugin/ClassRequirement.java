package neo.xredsys.plugin;

/**
 * Requirement matching the class element such as this:
 * <pre>
 * &lt;class name="com.drasatia.api.SomeClass"/&gt;
 *</pre>
 */
public class ClassRequirement extends Requirement {

    /**
     * True only when java.awt.HeadlessException cannot be loaded. In that case validate resolves
     * the class through the system class loader instead of the loader of this class.
     */
    private static final boolean USE_SYSTEM_CLASSLOADER = !is14();

    private static final boolean is14() {
        try {
            Class.forName("java.awt.HeadlessException");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean validate(final PluginManager pManager) {
        try {
            ClassLoader loader;
            if (USE_SYSTEM_CLASSLOADER) {
                // Use the System Class loader when java.awt.HeadlessException
                // is not available.
                loader = ClassLoader.getSystemClassLoader();
            } else {
                loader = getClass().getClassLoader();
            }
            // This only checks that the class exists. The loaded class is discarded, and a missing
            // class records the exception text as the failure reason.
            loader.loadClass(getName());
            return true;
        } catch (ClassNotFoundException e) {
            setReasonForFailure(e.toString());
            return false;
        }
    }

}
