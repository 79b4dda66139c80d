package com.drasatia.content;

import java.net.URI;

import neo.xredsys.api.IOHashKey;

/**
 * This interface is responsible for translating internal URIs to something else, and
 * other URIs to internal URIs.
 */
public interface URIHashKeyTranslator {

	/**
	 * This operation translates an internal hashkey into an external URI.
	 * It is used for finding the representation of an internal resource to something that an external
	 * system will understand. If this method returns {@code null} then the internal reference is dropped.
	 *
	 * @param pHashKey	the hash key that should be translated to an external URI.
	 * @param pBinary	the hashkey represents a binary resource of some sort.
	 *
	 * @return	new external URI, or {@code null}.
	 */
	URI toExternal(IOHashKey pHashKey, boolean pBinary);

	/**
	 * This operation translates an external URI to an internal hashkey.
	 *
	 * @param pURI    an external URI to translate, never {@code null}.
	 * @param pBinary the URI represents a binary resource of some sort.
	 *
	 * @return a new hashkey or {@code null} if the URI couldn't be translated.
	 */
	IOHashKey toInternal(URI pURI, boolean pBinary);
}
