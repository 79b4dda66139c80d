package neo.xredsys.services.externalcontent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import neo.nursery.GlobalBus;
import neo.util.GetUrl;
import neo.util.StringUtil;
import neo.util.cache.Cache;
import neo.xredsys.api.services.SingleThreadedExecutor;

/**
 * Fetches URL content and caches it per URL, includeAll flag and cookies. singleExecute runs in
 * the background, dropping idle entries and refetching failed or old ones.
 */
public class ExternalContentManager extends SingleThreadedExecutor {
	
	public String getRevision() {
		return "$Revision: #1 $";
	}
	
	private Cache<String,ExternalContent> cache = null;
	private int defaultTimeout = 2000;
	private int refreshTimeout = 6000;
	private int validTime = 600;
	private int refreshTime = 600;
	
	/**
	 * will never return null, throws exception if problem
	 */
	public static ExternalContentManager getExternalContentManager() {
		return (ExternalContentManager)GlobalBus.lookupSafe("/neo/io/services/ExternalContentManager");
	}
	
	/**
	 * Both timeouts are in milliseconds and must be non-negative, and a cache must be set before
	 * startup.
	 */
	protected void startExecutor() throws Exception{
		validateIsTrue(getDefaultTimeout() >=0,"defaultTimeout property should not be negative.");
		validateIsTrue(getRefreshTimeout() >=0,"refreshTimeout property should not be negative.");
		validateNotNull(cache,"cache");
		if (mLogger.isInfoEnabled()) {
			mLogger.info("Starting ExternalContentManager");
		}
	}
	
	protected void stopExecutor() throws Exception {
		if (mLogger.isInfoEnabled()) {
			mLogger.info("Stopping ExternalContentManager");
		}
	}
	
	/**
	 * Purpose is to update both which cached objects that should be released
	 * and which objects that should be reCached.
	 */
	protected void singleExecute() {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Number of items in cache:"+cache.getSize());
		}
		for (String cacheId : cache.getKeys()) {
			ExternalContent ec = cache.getObject(cacheId);
			// An entry can disappear between getKeys and getObject, so a missing one is skipped.
			if (ec == null) {continue;}
			// Idle time is counted in whole seconds since the last access. With validTime 600, an
			// entry last read 600999 ms ago counts as 600 s and stays; at 601000 ms it is dropped.
			if (((System.currentTimeMillis()-ec.getLastAccess().getTime())/1000) > validTime) {
				mLogger.debug("Url content was last accessed "+((System.currentTimeMillis()-ec.getLastAccess().getTime())/1000)
						+" seconds ago. Throwing it out of cache. Url:" +ec.getUrl()+",cacheId"+cacheId.toString());
				cache.expireObject(cacheId);
			} else if (!ec.getSuccess() || 
					((System.currentTimeMillis()-ec.getFirstAccess().getTime())/1000)
							>refreshTime) {
				// Failed entries are refetched on every pass. Successful ones are refetched once
				// their fetch time (first access) is more than refreshTime seconds old.
				mLogger.debug("Retriving new version of url "+ec.getUrl()+",cacheId:"+cacheId);
				try {
					// Background fetches wait at least refreshTimeout ms. With the default of
					// 6000, a stored timeout of 2000 becomes 6000, while 8000 stays 8000.
					int timeout = ec.getTimeout() > refreshTimeout ? 
							ec.getTimeout() : refreshTimeout;
					ExternalContent freshContent = 
						getExternalContent(ec.getUrl(), timeout, ec.getIncludeAll(),ec.getCookies());
					// Keeping the old last access keeps the idle clock running. Without it, each
					// refresh would count as a read and the entry would never expire.
					freshContent.setLastAccess(ec.getLastAccess());
					cache.addObject(cacheId, freshContent);
				} catch (Exception e) {
					mLogger.debug("Error when refreshing externalContentCache. Throwing it out of cache "
							+e.getMessage()+"url:"+ec.getUrl()+",cacheId:"+cacheId.toString());
					cache.expireObject(cacheId);
				}
			}
		}
	}
	
	/**
	 * This method is to be used when interesting in getting the content of a
	 * url either from the cache (if this exist and the param useCache == true)
	 * or from the url itself.
	 * 
	 * @param pUrlString
	 *          the url string to be retrived
	 * @param pUseCache
	 *          whether or not to get the content from the cache
	 * @param pIncludeAll
	 * 	if the whole content is to be returned instead of only the body part
	 * @param pTimeout
	 *          the number of millies to wait before the request to <b>
	 *          pUrlString </b> expires.
	 * 				When the cache is used and it is less then 0, defaultTimeout will be used;
	 * 				otherwise it is raised to at least defaultTimeout.
	 * @param pCookies
	 * 	array of cookies to send in the Get request to url
	 * @return the content of the url
	 * @throws Exception
	 */
	public String get(String pUrlString, boolean pUseCache, boolean pIncludeAll,
			int pTimeout,Cookie[] pCookies) 
		throws Exception {
		mLogger.debug("Retriving content of url:"+pUrlString
				+",cacheId:"+createCacheId(pUrlString, pIncludeAll,pCookies));
		String result = null;
		if (pUseCache) {
			mLogger.debug("Looking up in cache");
			String cacheId = createCacheId(pUrlString, pIncludeAll,pCookies);
			ExternalContent cachedContent = cache.getObject(cacheId);
			if (cachedContent != null) {
				mLogger.debug("Found content in cache");
				// A read keeps the entry alive past validTime, even when the cached fetch had
				// failed.
				cachedContent.setLastAccess(new Date());
				if (cachedContent.getSuccess()) {
					return cachedContent.getContent();
				}
				else {		//content is cached but without success
					//throw exception, but only if content is cached with failure
					//so there is always one real try to get the content.
					//the background refresh will try to get it so true content will eventually
					//be returned
					mLogger.debug("Content is cached without success");
					throw new Exception(
							"Content is cached without success, background job will try to update content:"
							+ pUrlString+",cacheId:"+createCacheId(pUrlString, pIncludeAll,pCookies));
				}
			}
			else {
				mLogger.debug("Did not find content in cache");
				// A negative timeout becomes defaultTimeout in getExternalContent. Values from 0
				// up to defaultTimeout are used as given, unlike the uncached path.
				ExternalContent freshContent = getExternalContent(pUrlString, pTimeout, pIncludeAll,pCookies);
				// A failure is cached too, so later calls with the same key throw at once until a
				// background refresh succeeds.
				cache.addObject(cacheId, freshContent);
				if (!freshContent.getSuccess()) {
					throw new Exception(
							"Could not retrieve content,background job will try to update content "
							+ pUrlString+",cacheId:"+cacheId);
				}
				result = freshContent.getContent();
			}
		}
		else {
			mLogger.debug("Not using cache");
			// The timeout is raised to at least defaultTimeout, so 500 becomes 2000 with the
			// default.
			result =	getUrlContent(pUrlString,
					(pTimeout<defaultTimeout?defaultTimeout:pTimeout),
					pIncludeAll,pCookies);
			if (result == null) {
				throw new Exception("Could not retrieve content:"+pUrlString);
			}
		}
		mLogger.debug("returning result");
		return result;
	}
	
	/**
	 * Used to create externalContent instances
	 */
	private ExternalContent getExternalContent(String pUrl,int pTimeout,boolean pIncludeAll, Cookie[] pCookies) {
		int resolvedTimeOut = pTimeout < 0 ? defaultTimeout : pTimeout;
		String result = getUrlContent(pUrl, resolvedTimeOut,pIncludeAll, pCookies);
		// The unresolved pTimeout is stored, so a later refresh applies its own minimum. A null
		// result marks the entry unsuccessful, and both access times start now.
		return new ExternalContent(pUrl,
				result, new Date(), new Date(),pTimeout,pIncludeAll,result!=null,
				pCookies);
	}
	
	/**
	 * Returns null if the content of the url could not be retrieved.
	 */
	private String getUrlContent(String pUrlString, int pTimeout,boolean pIncludeAll, Cookie[] pCookies) {
		GetUrl.Request request = new GetUrl.Request(pUrlString);
		if (pCookies != null) {
			mLogger.debug(pCookies.length+" cookies found");
			// Each cookie is bound to the request host with path "/", max age -1 and not secure.
			org.apache.commons.httpclient.Cookie[] commonCookies = new org.apache.commons.httpclient.Cookie[pCookies.length];
			URL thisUrl;
			try {
				thisUrl = new URL(pUrlString);
			} catch (MalformedURLException e) {
				mLogger.error("Malformed URL,"+e.getMessage());
				// A malformed URL yields null, which callers treat as a failed fetch.
				return null;
			}
			for (int i = 0; i < pCookies.length; i++) {
				commonCookies[i] = new org.apache.commons.httpclient.Cookie(
						thisUrl.getHost(),
										pCookies[i].getName(), pCookies[i].getValue(), "/",
										-1, false);
			}
			request.setCookies(commonCookies);
		}
		request.setTimeout(pTimeout);
		GetUrl.Response response = null; 
		try {
			response = GetUrl.service(request);	
		} catch (Exception e) {
			mLogger.debug("Exception thrown when getting url content, "+e.getMessage());
			return null;
		}
		mLogger.debug("Response Code:"+response.getResponseCode());
		// Any status below 400 is accepted. An empty or missing body counts as a failure, the same
		// as an error status.
		if (response.getResponseCode() < 400) {
			if ((response.getContent() == null) || response.getContent().length() == 0) {
				mLogger.debug("COULD NOT RETRIEVE CONTENT OF URL");
				return null;
			}
			final String temp = response.getContent();
			final String finalContent;
			if (pIncludeAll) {
				finalContent = temp;
			}
			else {
				try {
					finalContent = stripContent(temp);
				} catch (Exception e) {
					mLogger.debug("Error when stripping content: "+e.getMessage());
					return null;
				}
			}
			return finalContent;
		} else {
			mLogger.debug("response code >= 400");
			return null;
		}
	}
	
	/**
	 * If content starts close to body-tag, strip away this by first looking for and strip beyond the the
	 * opening body-tag if exisiting, then strip down to first > (opening body-tag)
	 * and from the closing body-tag.
	 * Should be fast, since we use "indexOf" search in string.
	 */
	private String stripContent(String pContent) throws Exception {
		if (StringUtil.isEmpty(pContent)) {
			return pContent;
		}
		// Tags are found case-insensitively. Indexes from the lowercased copy are applied to the
		// original, so both must have the same length.
		String lowerCaseContent = toLowerCaseSameLength(pContent); //do a copy since we need this on two places
		int startIndex = lowerCaseContent.indexOf("<body");
		if (startIndex == -1) {
			startIndex = 0;
		}
		int endIndex = lowerCaseContent.indexOf("</body");
		if (endIndex == -1) {
			endIndex = pContent.length(); //this index is not used for tag search so no lowerCase needed
		}
		// For "<html><BODY class=x>Hi</body>", this takes the text from "<BODY" up to "</body",
		// then everything after the first ">", giving "Hi". If "</body" comes before "<body",
		// substring throws and the caller returns null.
		String tempContent =  pContent.substring(startIndex, endIndex);
		// With no ">" at all, -1 becomes 0 and the slice is kept whole. Without a body tag,
		// everything up to the first ">" is still dropped.
		startIndex = tempContent.indexOf(">");
		startIndex++;
		return tempContent.substring(startIndex);
	}

	/**
	 * Lowercases character by character, so the result always has the same length as the input.
	 */
	private static String toLowerCaseSameLength(String pContent) {
		char[] chars = pContent.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
		return new String(chars);
	}

	
	/**
	 * The key is url:includeAll:sum of cookie hash codes. With no cookies it ends in ":0", and a
	 * null or empty array gives the same key.
	 */
	private String createCacheId(String pUrlString, boolean pIncludeAll, Cookie[] pCookies) {
		long code = 0;
		if (pCookies != null) {
			for (int i = 0; i < pCookies.length; i++) {
				// Summing makes the key independent of cookie order.
				code = (code + (pCookies[i].getName()+"="+pCookies[i].getValue()).hashCode())%Long.MAX_VALUE;
			}
		}
		String key = String.valueOf(code);
		return pUrlString+":"+pIncludeAll+":"+key;
	}

	/**
	 * Number of seconds an object is valid without being accessed
	 */
	public int getValidTime() {
		return validTime;
	}
	
	/**
	 * In seconds. The value is not checked.
	 */
	public void setValidTime(int pValidTime) {
		validTime = pValidTime;
	}
	
	/**
	 * Number of seconds to wait before next refresh attempt
	 */
	public int getRefreshTime() {
		return refreshTime;
	}
	
	public void setRefreshTime(int pRefreshTime) {
		refreshTime = pRefreshTime;
	}
	
	/**
	 * Number of millisecs to wait before timout on get requests, used when
	 * no usable timeout is given
	 */
	public int getDefaultTimeout() {
		return defaultTimeout;
	}
	
	/**
	 * Checked for a negative value only when the executor starts.
	 */
	public void setDefaultTimeout(int pDefaultTimeout) {
		defaultTimeout = pDefaultTimeout; 
	}
	
	/**
	 * Minimum number of millisecs to wait before timout on a background refresh process
	 */
	public int getRefreshTimeout() {
		return refreshTimeout;
	}
	
	public void setRefreshTimeout(int pRefreshTimeout) {
		refreshTimeout = pRefreshTimeout;
	}
	
	/**
	 * The cache containing the various external content items. The key is 
	 * a combination of the url, the includeAll param and a hash of the cookies
	 */
	public Cache<String,ExternalContent> getCache() {
		return cache;
	}
	
	public void setCache(Cache<String,ExternalContent> pCache) {
		  cache = pCache;
	}
	
}
