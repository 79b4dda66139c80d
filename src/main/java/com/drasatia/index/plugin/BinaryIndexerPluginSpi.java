/*
 * Configures and starts binary indexing: holds the storage, the hit collector, the accepted MIME
 * types and the size and time limits, and hands itself to each BinaryIndexerPlugin it creates.
 * startServiceProvider validates these settings and creates the cached thread pool used for
 * extraction, so the executor is null until start; stopServiceProvider shuts it down again.
 */
package com.drasatia.index.plugin;

import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.domain.MIMEType;
import com.drasatia.search.index.IndexerPlugin;
import com.drasatia.search.index.spi.IndexerPluginSpi;
import com.drasatia.storage.Storage;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neo.util.NameThreadFactory;
import neo.util.stats.CompositeHitCollector;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Provider which gives the {@link BinaryIndexerPlugin} access to the storage, the hit collector, the executor and the
 * configured limits needed to handle the binary indexing.
 *
 * @see #createPluginIndexer()
 */
public class BinaryIndexerPluginSpi extends IndexerPluginSpi {

	public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";
	protected final Logger mLogger = Logger.getLogger(getClass());

	private Storage mStorage;
	private CompositeHitCollector mCollector;

	public BinaryIndexerPluginSpi() {
		super("Binary Indexer", "1.0", "Example Vendor");
	}

	/**
	 * An empty list, the default, accepts every MIME type.
	 */
	private List<MIMEType> mMimeTypes = Collections.emptyList();
	/**
	 * Both limits default to Long.MAX_VALUE, which sets no practical limit; the plugin reads the
	 * wait time as milliseconds.
	 */
	private long mMaxFileSize = Long.MAX_VALUE;
	private long mMaxWaitTime = Long.MAX_VALUE;

	private ExecutorService mExecutorService;

	public Storage getStorage() {
		return mStorage;
	}

	public void setStorage(Storage pStorage) {
		mStorage = pStorage;
	}

	public CompositeHitCollector getCollector() {
		return mCollector;
	}

	public void setCollector(CompositeHitCollector pCollector) {
		mCollector = pCollector;
	}

	/**
	 * Lists.transform returns a live view that converts on each access rather than copying.
	 */
	public List<String> getMimeTypes() {
		return Lists.transform(mMimeTypes, new Function<MIMEType, String>() {
			@Override public String apply(MIMEType pInput) {
				return pInput == null ? null : pInput.toString();
			}
		});
	}

	/**
	 * Because the view is lazy, MIMEType.valueOf runs on each iteration in acceptsMimeType, so a
	 * malformed type string fails there rather than in this setter, and later changes to the
	 * passed list show through.
	 */
	public void setMimeTypes(List<String> pMimeTypes) {
		mMimeTypes = Lists.transform(pMimeTypes, new Function<String, MIMEType>() {
			@Override public MIMEType apply(String pInput) {
				return pInput == null ? null : MIMEType.valueOf(pInput);
			}
		});
	}

	/**
	 * A configured type accepts pMIMEType when its includes method returns true, which covers
	 * wildcard types as well as exact matches.
	 */
	public boolean acceptsMimeType(MIMEType pMIMEType) {
		// If our list is empty, we always return 'true'
		if (mMimeTypes.isEmpty()) {
			return true;
		}
		// The list isn't empty, either we support this wildcard mime type, or the full mime type
		for (MIMEType mimeType : mMimeTypes) {
			if (mimeType.includes(pMIMEType)) {
				return true;
			}
		}
		return false;
	}

	public long getMaxFileSize() {
		return mMaxFileSize;
	}

	public void setMaxFileSize(long pMaxFileSize) {
		this.mMaxFileSize = pMaxFileSize;
	}

	public long getMaxWaitTime() {
		return mMaxWaitTime;
	}

	public void setMaxWaitTime(long pMaxWaitTime) {
		mMaxWaitTime = pMaxWaitTime;
	}

	public ExecutorService getExecutorService() {
		return mExecutorService;
	}

	/**
	 * Settings are validated before the pool is created, so a misconfigured provider starts no
	 * threads; the executor exists before the superclass start runs.
	 */
	@Override protected void startServiceProvider() throws Exception {
		Validate.notNull(getStorage(), "Storage is not set");
		Validate.notNull(getCollector(), "Collector is not set");
		Validate.isTrue(getMaxFileSize() > 0, "Max file size is not positive: ", getMaxFileSize());
		Validate.isTrue(getMaxWaitTime() > 0, "Max wait time is not positive: ", getMaxWaitTime());
		mExecutorService = Executors.newCachedThreadPool(new NameThreadFactory(getClass(), "Tika"));
		super.startServiceProvider();
	}

	/**
	 * Stops the superclass first, then shuts down the pool through ExecutorUtil.shutdown with the
	 * value 10.
	 */
	@Override protected void stopServiceProvider() throws Exception {
		super.stopServiceProvider();
		ExecutorUtil.shutdown(mExecutorService, 10, mLogger, getClass());
	}

	/**
	 * Each call builds a new plugin that shares this provider's executor, collector and settings.
	 */
	@Override public IndexerPlugin createPluginIndexer() {
		if (mLogger.isInfoEnabled()) {
			mLogger.info("Creating a BinaryIndexerPlugin");
		}
		return new BinaryIndexerPlugin(this);
	}
}
