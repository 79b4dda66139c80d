/*
 * Startup checks the object updater and the filter name, runs the startFilter hook, then
 * addFilter. Shutdown runs removeFilter before stopFilter. The constructor, addFilter and
 * removeFilter are package-private, so concrete subclasses must sit in this package. isEnabled
 * just reports whether the service is running.
 */
package neo.xredsys.api.services;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.IOObjectUpdater;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Base class for services that add a filter when started and remove it when stopped.
 * Both the filter name and the object updater must be set before the service is started.
 */
public abstract class FilterService extends AbstractNurseryService
{
    public final static String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: sai $";
    
    private String filterName;
    private IOObjectUpdater objectUpdater;
    
    public final void setFilterName(final String pFilterName)
    {
        // Rejects null, empty and whitespace-only names with IllegalArgumentException.
        Validate.isTrue(StringUtils.isNotBlank(pFilterName), "An empty Filter Name is not allowed");
        this.filterName = pFilterName;
    }
    
    public final String getFilterName()
    {
        return this.filterName;
    }
    
    public final IOObjectUpdater getObjectUpdater()
    {
        return this.objectUpdater;
    }
    
    public final void setObjectUpdater(IOObjectUpdater pObjectUpdater)
    {
        Validate.notNull(pObjectUpdater, "An empty ObjectUpdater is not allowed");
        this.objectUpdater = pObjectUpdater;
    }
    
    
    FilterService() {}
    
    protected void startFilter()
    {}
    
    protected final void startService() throws Exception
    {
        // Checked again here because the setters may never have been called. A missing value fails
        // the start with IllegalArgumentException before any hook runs.
        Validate.notNull(getObjectUpdater(), "Object Updater is not set, will not start this '"+getClass().getName()+"' Service");
        Validate.notNull(getFilterName(), "Filter Name is not set, will not start this '"+getClass().getName()+"' Service");
        startFilter();
        addFilter();
    }
    
    abstract void addFilter();
    abstract void removeFilter();
    
    protected final void stopService() throws Exception
    {
        removeFilter();
        stopFilter();
    }
    
    protected void stopFilter() throws Exception
    {}
    
    public final boolean isEnabled()
    {
        return isServiceRunning();
    }
   
}
