/*
 * Holds one OAuth provider's settings: its name, authorization, token and profile endpoints,
 * scope, the profile property that names the user, and named client id and secret pairs. Pairs are
 * filled through addClientId and addClientSecret in either order, because both go through a
 * loading cache that creates an empty entry the first time a name is used. startService rejects
 * the configuration unless the fixed settings are present and every pair has both values. Client
 * pairs are handed out only while the service runs.
 */
package com.drasatia.auth.jaas.oauth;

import com.drasatia.nursery.Inject;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.URI;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

public class OAuthProviderConfiguration extends AbstractNurseryService {

    @Inject private String mName;
    @Inject private URI mProfileUri;

    @Inject private URI mAuthorizationUrl;
    @Inject private URI mTokenUrl;
    @Inject private String mScope;
    /**
     * Name of the JSON property in the profile response whose value becomes the local username.
     */
    @Inject private String mUserNameProperty;
    /**
     * No size limit or expiry is set, so entries are kept for the object's lifetime; a name given
     * only to addClientId still gets an entry, which then fails validation for its missing secret.
     */
    private LoadingCache<String, ClientIdAndSecret> mClientIdsAndSecrets = CacheBuilder.newBuilder().build(
            new CacheLoader<String, ClientIdAndSecret>() {
                @Override
                public ClientIdAndSecret load(String pName) throws Exception {
                    return new ClientIdAndSecret(pName);
                }
            });

    protected void startService() throws Exception {
        validateIsTrue(StringUtils.isNotBlank(mName), "Name may not be null");
        validateIsTrue(StringUtils.isNotBlank(mScope), "Scope may not be null");
        validateIsTrue(StringUtils.isNotBlank(mUserNameProperty), "UserNameProperty may not be empty");
        validateNotNull(mProfileUri, "ProfileUri");
        validateNotNull(mAuthorizationUrl, "AuthorizationUrl");
        validateNotNull(mTokenUrl, "TokenUrl may not be null");
        // At least one named pair must exist, and the loop then requires each to have a non-blank
        // id and secret.
        validateIsTrue(mClientIdsAndSecrets.size() > 0, "No clientIds and secrets specified");
        for (ClientIdAndSecret clientIdAndSecret : mClientIdsAndSecrets.asMap().values()) {
            clientIdAndSecret.validate();
        }
    }

    /**
     * Nothing to release on stop; stored values are kept.
     */
    protected void stopService() throws Exception {

    }

    public void addClientId(String pName, String pClientId) {
        // getUnchecked creates the entry if it is absent; addClientId("web", "id1") followed by
        // addClientSecret("web", "s1") fills the single entry named web.
        mClientIdsAndSecrets.getUnchecked(pName).mClientId = pClientId;
    }

    public void addClientSecret(String pName, String pClientSecret) {
        mClientIdsAndSecrets.getUnchecked(pName).mClientSecret = pClientSecret;
    }

    public ClientIdAndSecret getClientIdAndSecretFor(String pName) {
        // getIfPresent never creates an entry, so an unknown name gives null, as does any name
        // while the service is not running.
        return isServiceRunning() ? mClientIdsAndSecrets.getIfPresent(pName) : null;
    }

    public String getName() {
        return mName;
    }

    public URI getProfileUri() {
        return mProfileUri;
    }

    public URI getAuthorizationUrl() {
        return mAuthorizationUrl;
    }

    public URI getTokenUrl() {
        return mTokenUrl;
    }

    public String getScope() {
        return mScope;
    }

    public String getUserNameProperty() {
        return mUserNameProperty;
    }

    @Override
    public String toString() {
        // Client pairs print through their own toString, which leaves out the secret.
        return new ToStringBuilder(this)
                .append("name", getName())
                .append("profileUri", getProfileUri())
                .append("authorizationUrl", mAuthorizationUrl)
                .append("tokenUrl", mTokenUrl)
                .append("scope", mScope)
                .append("userNameProperty", mUserNameProperty)
                .append("clientIdsAndSecrets", mClientIdsAndSecrets.asMap())
                .toString();
    }


    /**
     * Mutable holder whose fields are written by the enclosing class; the private constructor
     * means only the cache loader creates instances.
     */
    public static class ClientIdAndSecret {

        private String mName;
        private String mClientId;
        private String mClientSecret;

        private ClientIdAndSecret(String pName) {
            mName = pName;
        }

        public String getClientId() {
            return mClientId;
        }

        public String getClientSecret() {
            return mClientSecret;
        }

        private void validate() {
            // Validate.isTrue throws IllegalArgumentException, so startService fails when either
            // value is blank.
            Validate.isTrue(StringUtils.isNotBlank(mClientId), "ClientId may not be null for " + mName);
            Validate.isTrue(StringUtils.isNotBlank(mClientSecret), "ClientSecret may not be null for " + mName);
        }

        @Override
        public String toString() {
            // The secret is left out of the output.
            return new ToStringBuilder(this)
                    .append("name", mName)
                    .append("clientId", mClientId)
                    .toString();
        }
    }

}
