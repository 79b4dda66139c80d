package com.drasatia.search.index.spi;

import com.drasatia.search.index.IndexerPlugin;
import com.drasatia.services.AbstractNurseryServiceProvider;

import org.apache.commons.lang.Validate;

/**
 * <p>Service Provider Interface (SPI) for the
 * {@link IndexerPlugin}</p>.
 * <p>Name, version and vendor are required at construction; a missing
 * version or vendor is reported as "unspecified".</p>
 *
 */
public abstract class IndexerPluginSpi extends AbstractNurseryServiceProvider {

	protected IndexerPluginSpi(String pPluginName, String pPluginVersion, String pPluginVendor) {
		// Only the name is mandatory. A null name fails here with IllegalArgumentException before
		// any setter runs, so no half-named provider exists.
		Validate.notNull(pPluginName, "plug-in name may not be null");
		
		setName(pPluginName);
		// A null version or vendor is replaced so that the getters, toString and the start/stop
		// log lines never show null.
		setVersion(pPluginVersion != null ? pPluginVersion : "unspecified");
		setVendor(pPluginVendor != null ? pPluginVendor : "unspecified");
		
		// The description is not a constructor argument, so every provider starts with
		// "unspecified" until a subclass or caller sets it.
		setDescription("unspecified");
	}

	/**
	 * Creates an instance of the plug-in
	 *
	 * @return an instance of the plug-in.
	 */
	public abstract IndexerPlugin createPluginIndexer();

	/**
	 * @deprecated use {@link #getName()} instead
	 */
	@Deprecated
	public final String getPluginName() {
		return getName();
    }

	/**
	 * @deprecated use {@link #getVersion()} instead
	 */
	@Deprecated
	public final String getPluginVersion() {
		return getVersion();
    }

	/**
	 * @deprecated use {@link #getVendor()} instead
	 */
	@Deprecated
	public final String getPluginVendor() {
		return getVendor();
    }

	@Override
	public String toString() {
		// With a null version and vendor this gives, for a class FooSpi named "foo": "FooSpi: foo
		// version unspecified, by unspecified".
		return String.format("%s: %s version %s, by %s",
									this.getClass().getSimpleName(),
									getName(), getVersion(), getVendor());
	}

    protected void startServiceProvider() throws IllegalStateException, IllegalArgumentException, Exception {
		if (mLogger.isInfoEnabled()) mLogger.info("Starting the '" + getName() + "' (" + getVersion() + ") from '" + getVendor() + "'");
    }

    protected void stopServiceProvider() throws IllegalStateException, Exception {
		if (mLogger.isInfoEnabled()) mLogger.info("Stopping the '" + getName() + "' (" + getVersion() + ") from '" + getVendor() + "'");
    }
}
