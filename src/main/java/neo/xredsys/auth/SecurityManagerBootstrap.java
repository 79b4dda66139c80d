package neo.xredsys.auth;

import neo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * A simple class that allows you to set your own security manager by giving
 * its class name to the setSecurityManager method.
 */
public class SecurityManagerBootstrap {

    /**
     * Cached instance of the class logger.
     */
    private static final Logger LOGGER =
        Logger.getLogger(SecurityManagerBootstrap.class.getName());

    /**
     * The Java class name of the security manager that will be set to the
     * default security manager for the system.
     */
    private String mSecurityManager;

    /**
     * Sets the security manager.
     *
     * @param pSecurityManager the string containing the class name of the
     *               security manager.  You can use the class.getName() method
     *               to return the fully qualified name of the class.
     */
    public void setSecurityManager(final String pSecurityManager) {
        mSecurityManager = pSecurityManager;
    }

    /**
     * Returns the requested Java class name of the security manager that will
     * be or already has been set as the default security manager for the app.
     *
     * @return Returns the requested Java class name of the security manager.
     */
    public String getSecurityManager() {
        return mSecurityManager;
    }

    /**
     * Returns the Java class name of the security manager that currently is
     * installed as the default security manager.
     *
     * @return the class name of the security manager.
     */
    public String getInstalledSecurityManager() {
        // Returns null when no security manager is installed.
        if (System.getSecurityManager() != null) {
            return System.getSecurityManager().getClass().getName();
        }

        return null;
    }

    /**
     * Sets the default security manager as specified in
     * {@link #setSecurityManager(String)}.
     */
    public void doStartService() {
        LOGGER.info("Security Manager Bootstrap starting");

        // With no class configured, the current security manager is left in place.
        if (StringUtil.isEmpty(mSecurityManager)) {
            return;
        }

        LOGGER.debug("Setting security manager to  " + mSecurityManager);

        try {
            SecurityManager sm = System.getSecurityManager();

            LOGGER.debug("Old security manager: " + sm);

            Class smc;

            try {
                // Class.forName uses this class's loader first. The thread context loader is tried
                // only when that fails.
                smc = Class.forName(getSecurityManager());
            } catch (ClassNotFoundException e1) {
                LOGGER.info("Class " + mSecurityManager + " not found in my " +
                                 "class path.  Attempting context loader. " +
                                 e1);

                LOGGER.debug("Details: ", e1);
                smc = Thread.currentThread().getContextClassLoader().
                    loadClass(getSecurityManager());
            }

            // The class needs an accessible no-arg constructor. A SecurityException from a manager
            // that forbids replacement, or a ClassCastException, is not caught here and goes to
            // the caller.
            System.setSecurityManager((SecurityManager)smc.newInstance());

            LOGGER.info("Security Manager Initialized successfully");
        }catch (ClassNotFoundException e) {
            LOGGER.error("Class " + mSecurityManager + " not found in "
                              + "class path or context class loader. ", e);
        }catch (InstantiationException e) {
            LOGGER.error("Error while instantiating class " +
                              mSecurityManager + ".", e);
        }catch (IllegalAccessException e) {
            LOGGER.error("Non-public security manager " + mSecurityManager +
                              ": ", e);
        }
    }
}
