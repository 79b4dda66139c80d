package neo.dynamo;

import neo.nursery.BusException;
import neo.nursery.GlobalBus;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * This class should be extended by custom components instead of AbstractXOService.
 * Documentation in AbstractXOService applies equally well to this base class.
 */

public abstract class CustomGenericService
{

    /**
     * Used for logging messages. Could not be created statically since it depends on what class
     * that extends this class.
     */
    Category cat;


    /**
     * Creates a new CustomGenericService and initiates logging.
     */
    public CustomGenericService() {
        // The logger is looked up per instance from the runtime class, so each subclass logs under
        // its own class name rather than under this base class.
        cat=Category.getInstance(getClass());
    }

    public void logDebug(String pMessage)
    {
        cat.debug(pMessage);
    }

    public void logDebug(Throwable pThrowable)
    {
        cat.debug(pThrowable);
    }


    public void logDebug(String pMessage, Throwable pThrowable)
    {
        cat.debug(pMessage, pThrowable);
    }


    public void logError(String pMessage)
    {
        cat.error(pMessage);
    }


    public void logError(Throwable pThrowable)
    {
        cat.error(pThrowable);
    }


    public void logError(String pMessage, Throwable pThrowable)
    {
        cat.error(pMessage, pThrowable);
    }


    public void logInfo(String pMessage)
    {
        cat.info(pMessage);
    }

    public void logInfo(Throwable pThrowable)
    {
        cat.info(pThrowable);
    }

    public void logInfo(String pMessage, Throwable pThrowable)
    {
        cat.info(pMessage, pThrowable);
    }

    public void logWarning(String pMessage)
    {
        cat.warn(pMessage);
    }

    public void logWarning(Throwable pThrowable)
    {
        cat.warn(pThrowable);
    }

    public void logWarning(String pMessage, Throwable pThrowable)
    {
        cat.warn(pMessage, pThrowable);
    }



    /**
     * These checks let a caller skip building an expensive message when the level is disabled.
     */
    public boolean isLoggingDebug()
    {
        return cat.isDebugEnabled();
    }

    public boolean isLoggingError()
    {
        return cat.isEnabledFor(Priority.ERROR);
    }

    public boolean isLoggingInfo()
    {
        return cat.isEnabledFor(Priority.INFO);
    }

    public boolean isLoggingWarning()
    {
        return cat.isEnabledFor(Priority.WARN);
    }

    /**
     * Returns the deployment specific name of the given component, as returned by
     * method getComponentNameFor of neo.nursery.GlobalBus. Returns null if the
     * lookup fails.
    */
    public String getAbsoluteName(Object object)
    {
        try {
            // A BusException is logged here and turned into a null return, so callers must handle
            // a null name instead of an exception.
            return GlobalBus.getGlobalBus().getComponentNameFor(object);
        } catch (BusException e) {
            cat.error(e);
            return null;
        }
    }

}
