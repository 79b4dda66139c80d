/*
 * Wraps an AbstractCache, forwarding every cache operation to it, and adds cross-node expiry: a
 * local expireObject also asks a RemoteExpireService to expire the key under this component's bus
 * name. Expiries arriving from elsewhere go through expireObjectFromRemote, which clears only the
 * wrapped cache. setWrappedCache must be called before any other method.
 */
package neo.util.cache;

import java.io.Serializable;
import java.util.Set;

import neo.nursery.GlobalBus;

import org.apache.log4j.Logger;

public class RemoteExpireCache<K, V> implements Cache<K, V> {
	protected final Logger mLogger = Logger.getLogger(getClass());

	private AbstractCache<K, V> mWrappedCache;

	RemoteExpireService remoteExpireService;

	public final AbstractCache<K, V> getWrappedCache() {
		return mWrappedCache;
	}

	public final void setWrappedCache(AbstractCache<K, V> pWrappedCache) {
		mWrappedCache = pWrappedCache;
	}

	public void setRemoteExpireService(RemoteExpireService pRemoteExpireService) {
		this.remoteExpireService = pRemoteExpireService;
	}

	public RemoteExpireService getRemoteExpireService() {
		return remoteExpireService;
	}

	public final V getObject(K pKey) {
		return mWrappedCache.getObject(pKey);
	}

	public final String toString() {
		return mWrappedCache.toString();
	}

	public final int getSize() {
		return mWrappedCache.getSize();
	}

	@SuppressWarnings("unchecked")
	public final void expireObjectFromRemote(int pKey) {
		// The int is boxed to Integer and passed on as K, unchecked.
		expireObjectFromRemote((K) Integer.valueOf(pKey));
	}

	public final void expireObjectFromRemote(K pKey) {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("expireObjectFromRemote removes " + pKey + " from " + GlobalBus.getComponentNameFor(this));
		}

		// The remote service is not called here, so an expiry received from another node is not
		// sent out again.
		mWrappedCache.expireObject(pKey);
	}

	public final void addObject(K pKey, V pValue) {
		mWrappedCache.addObject(pKey, pValue);
	}

	public final void expireObject(K pKey) {
		expireObject(pKey, false);
	}

	/**
	 * With onlyRemote true, the local entry stays and only the remote service is told to expire
	 * the key.
	 */
	public final void expireObject(K pKey, boolean onlyRemote) {
		if (!onlyRemote) {
			mWrappedCache.expireObject(pKey);
		}

		// With no service configured, expiry stays local; keys that are not Serializable are
		// logged as a warning and not sent.
		if (remoteExpireService != null) {
			if (pKey instanceof Serializable) {
				remoteExpireService.expire(GlobalBus.getComponentNameFor(this), pKey);
			} else {
				mLogger.warn(pKey.getClass().getName() + " is not serializable. Remote cache will not be expired.");
			}
		}
	}

	public final String getCacheType() {
		return mWrappedCache.getCacheType();
	}

	public final Number getStatistic(String pStatisticKey) {
		return mWrappedCache.getStatistic(pStatisticKey);
	}

	public final Set<String> getStatisticKeys() {
		return mWrappedCache.getStatisticKeys();
	}

	public final void setCacheType(String pCacheType) {
		mWrappedCache.setCacheType(pCacheType);
	}

	public final void setMaxSize(int pMaxSize) {
		mWrappedCache.setMaxSize(pMaxSize);
	}

	public final int getMaxSize() {
		return mWrappedCache.getMaxSize();
	}

	public final void setValidSeconds(int pValidSeconds) {
		mWrappedCache.setValidSeconds(pValidSeconds);
	}

	public final int getValidSeconds() {
		return mWrappedCache.getValidSeconds();
	}

	public final boolean hasObject(K pKey) {
		return mWrappedCache.hasObject(pKey);
	}

	public final void flushCache() {
		mWrappedCache.flushCache();
	}

	public String getReport(String type) {
		return mWrappedCache.getReport(type);
	}

	public void reset() {
		mWrappedCache.reset();
	}

	public Iterable<K> getKeys() {
		return mWrappedCache.getKeys();
	}

	public void remove(CacheFilter<K, V> pFilter) {
		mWrappedCache.remove(pFilter);
	}
}
