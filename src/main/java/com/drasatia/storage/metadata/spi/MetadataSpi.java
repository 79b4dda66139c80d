package com.drasatia.storage.metadata.spi;

/**
 * Base class for metadata service providers, identified by vendor name and version.
 */
public abstract class MetadataSpi {
    
    /**
     * The vendor name.
     */
    private String mVendorName;
    
    /**
     * The version.
     */
    private String mVersion;
    
    /**
     * Constructor.
     * 
     * @param pVendorName e.g. the name of your company
     * @param pVersion Your MD library version
     */
    MetadataSpi(String pVendorName, String pVersion) {
        // Package-private, so only the Spi classes in this package can extend this class directly.
        // Null values are kept as given.
        mVendorName = pVendorName;
        mVersion = pVersion;
    }

    /**
     * @return The vendor name.
     */
    public final String getVendorName() {
        return mVendorName;
    }

    /**
     * @return The version.
     */
    public final String getVersion() {
        return mVersion;
    }
    
    @Override
    public String toString() {
        // Uses the runtime subclass name, so a concrete provider prints its own class name rather
        // than the name of this base class.
        return getClass().getSimpleName() + " version " + mVersion
                        + " provided by " + mVendorName;
    }
    
}
