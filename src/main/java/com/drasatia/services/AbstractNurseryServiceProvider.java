package com.drasatia.services;

import neo.nursery.AbstractNurseryService;

/**
 * Base of the service providers that plug into the engine (for example the
 * indexer plug-ins): a nursery service with a name, version, vendor and
 * description. A provider starts and stops in
 * {@link #startServiceProvider()} and {@link #stopServiceProvider()}.
 */
public abstract class AbstractNurseryServiceProvider extends AbstractNurseryService {

    private String mName;
    private String mVersion;
    private String mVendor;
    private String mDescription;

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String pVersion) {
        mVersion = pVersion;
    }

    public String getVendor() {
        return mVendor;
    }

    public void setVendor(String pVendor) {
        mVendor = pVendor;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    protected final void startService() throws Exception {
        startServiceProvider();
    }

    protected final void stopService() throws Exception {
        stopServiceProvider();
    }

    /**
     * Starts the provider.
     *
     * @throws Exception if the provider can not start
     */
    protected abstract void startServiceProvider() throws Exception;

    /**
     * Stops the running provider.
     *
     * @throws Exception if the provider can not stop cleanly
     */
    protected abstract void stopServiceProvider() throws Exception;
}
