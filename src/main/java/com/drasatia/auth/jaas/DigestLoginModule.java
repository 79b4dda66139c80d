/*
 * Checks an HTTP Digest login by recomputing the expected response from a stored hash.
 * authenticate reads the identifier, realm, algorithm, nonce, URI, HTTP method and client response
 * through a DigestCallbackParser. It then picks the user's stored hash for that realm and
 * algorithm from the UserRealmsDao and hashes it with the nonce and a hash of method and URI. The
 * login succeeds only when the recomputed value equals the response the client sent.
 */
package com.drasatia.auth.jaas;

import com.drasatia.auth.Algorithm;

import java.sql.SQLException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import neo.nursery.BusException;
import neo.xredsys.UserRealm;
import neo.xredsys.UserRealms;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.dao.UserRealmsDao;

/**
 * LoginModule that verifies hashed password credentials in HttpDigest
 * mode.
 *
 */
public class DigestLoginModule extends AbstractLoginModule {

	/**
	 * Takes its collaborators directly; DigestLoginModuleFactory uses this to hand over its own
	 * instances.
	 */
	protected DigestLoginModule(final PrincipalFactory pPrincipalFactory,
								final UserRealmsDao pUserRealmsDao,
								final ObjectLoader pObjectLoader) {
		super(pPrincipalFactory, pUserRealmsDao, pObjectLoader);
	}

	@SuppressWarnings("unused")
	public DigestLoginModule() throws BusException {
		super();
	}

	@Override
	protected boolean authenticate() throws LoginException {
		DigestCallbackParser callbackParser =
			new DigestCallbackParser();
		callbackParser.callback(mCallbackHandler);

		String username = callbackParser.getIdentifier();
		UserRealm realm;
		try {
			// A missing user or realm can surface either as NoSuchObjectException here or as a
			// null realm below; both end in the same FailedLoginException text.
			UserRealms realms = mUserRealmsDao.getUserRealms(username);
			realm = realms.get(callbackParser.getRealm(),
							   callbackParser.getAlgorithm());
		} catch (NoSuchObjectException e) {
			throw new FailedLoginException(
				String.format("User had no password for realm %s",
							  callbackParser.getRealm().getName()));
		} catch (SQLException e) {
			// The SQL detail goes only to the log; the caller sees a generic message.
			mLogger.warn(e.getMessage(), e);
			throw new FailedLoginException(
				"Error in login, see log for more info");
		}

		if (realm == null) {
			throw new FailedLoginException(
				String.format("User had no password for realm %s",
							  callbackParser.getRealm().getName()));
		}

		// HA1 is the hash as stored in the realm; no password is hashed here.
		String HA1 = realm.getHash();
		String response = calculateResponse(callbackParser, HA1);

		// loadUser runs before the comparison, so it is called whether or not the response
		// matches.
		loadUser(username);

		boolean authenticated = false;
		if (callbackParser.getResponse().equals(response)) {
			authenticated = true;
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Login successful as " + username);
			}
		}

		return authenticated;
	}

	private String calculateHA2(Algorithm pAlgorithm,
								String pUri,
								String pMethod) {
		// Hashes "method:uri"; for GET and /index.html the input is "GET:/index.html".
		return pAlgorithm.hash(String.format("%s:%s", pMethod, pUri));
	}

	/**
	 * The response is hash(HA1:nonce:HA2), using the parser's algorithm for both hashes; for HA1
	 * "a1", nonce "n1" and HA2 "h2" the final hash input is "a1:n1:h2".
	 */
	private String calculateResponse(DigestCallbackParser pParser,
									 String pHA1) {
		String HA2 = calculateHA2(pParser.getAlgorithm(),
								  pParser.getURI(), pParser.getHTTPMethod());
		return pParser.getAlgorithm().hash(String.format("%s:%s:%s",
														  pHA1,
														  pParser.getNonce(),
														  HA2));
	}


}
