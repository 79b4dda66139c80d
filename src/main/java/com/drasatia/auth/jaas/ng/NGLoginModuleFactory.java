/*
 * Builds login modules that hand the password check to an HTTP endpoint. Each NGLoginModule is an
 * inner instance of the factory, so it reads the factory's injected HttpClient, endpoint and query
 * parameter names. authenticate sends the identifier and secret as query parameters in a GET
 * request. A 200 status loads the local user and succeeds, while any other status, a URI syntax
 * error or an I/O error is logged and yields false.
 */
package com.drasatia.auth.jaas.ng;

import com.drasatia.auth.jaas.AbstractLoginModule;
import com.drasatia.auth.jaas.AbstractLoginModuleFactory;
import com.drasatia.auth.jaas.BasicCallbackParser;
import com.drasatia.auth.jaas.PrincipalFactory;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.nursery.BusException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.dao.UserRealmsDao;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class NGLoginModuleFactory extends AbstractLoginModuleFactory {
	
	/**
	 * One client shared by all modules this factory creates.
	 */
	@Inject private HttpClient mHttpClient;
	/**
	 * Parsed with URI.create on each login, so it must be valid URI syntax.
	 */
	@Inject private String mEndpoint;
	/**
	 * Query parameter names under which the identifier and the secret are sent.
	 */
	@Inject private String mUsernameParam;
	@Inject private String mTokenParam;

	@Override
	protected LoginModule createLoginModuleImpl() {
		return new NGLoginModule(mPrincipalFactory,
									 mUserRealmsDao,
									 mObjectLoader);
	}
	
	/**
	 * Non-static, so each module keeps a reference to the factory that created it and reads its
	 * fields.
	 */
	public class NGLoginModule extends AbstractLoginModule {
		final private Logger LOG = Logger.getLogger(this.getClass());
		
		protected NGLoginModule () throws BusException {
			super();
		}

		protected NGLoginModule(PrincipalFactory pPrincipalFactory, UserRealmsDao pUserRealmsDao, ObjectLoader pObjectLoader) {
			super(pPrincipalFactory, pUserRealmsDao, pObjectLoader);
		}

		@Override
		protected boolean authenticate() throws LoginException {
			BasicCallbackParser parser =
					new BasicCallbackParser();
				parser.callback(mCallbackHandler);
			
			try {
				URIBuilder builder = new URIBuilder(URI.create(mEndpoint));
				// With parameter names user and token, identifier alice and secret s3, the query
				// becomes user=alice&token=s3; URIBuilder encodes special characters.
				builder
					.addParameter(mUsernameParam, parser.getIdentifier())
					.addParameter(mTokenParam,parser.getSecret());
				HttpGet request = new HttpGet(builder.build());
				
				HttpResponse response = mHttpClient.execute(request);
				try {
				
				LOG.debug(String.format("Response : %s %s",response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
				
				// Only exactly 200 counts as success; redirects and other 2xx codes fall to the
				// default branch.
				switch (response.getStatusLine().getStatusCode()) {
					case 200 :
						// loadUser runs inside the inner try, so the entity is still consumed if
						// it throws.
						loadUser(parser.getIdentifier());
						return true;
					default : {
						StringBuilder error = new StringBuilder();
						error.append(String.format("Authorization failed %s ", response.getStatusLine()));
						LOG.error(error.toString());
					}
						
				}
				} finally {
					// Drains the response body so the client can release the connection; this runs
					// on every path, including return true.
					EntityUtils.consumeQuietly(response.getEntity());
				}
			} catch (URISyntaxException | IOException e) {
				LOG.error(e.getMessage(), e);
			} 
			// Reached after any non-200 status or caught exception.
			return false;
		}
	
	}
}
