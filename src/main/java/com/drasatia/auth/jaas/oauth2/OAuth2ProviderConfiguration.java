/*
 * Holds the settings of one OAuth2 provider as a nursery service: the injected name, profile,
 * authorization and token URIs, the scope, and the profile property that names the user, plus
 * client credentials kept per application type. The add methods fill one lazily created entry per
 * application type. startService then checks that every injected setting is present and that at
 * least one entry exists, each with a non-blank client id and secret. getClientIdAndSecretFor
 * hands entries out only while the service reports itself running, so the add calls must come
 * before start for validation to see them.
 */
package com.drasatia.auth.jaas.oauth2;

import com.drasatia.nursery.Inject;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

public class OAuth2ProviderConfiguration extends AbstractNurseryService {
    @Inject private String mName;
    @Inject private URI mProfileUri;
    @Inject private URI mAuthorizationUrl;
    @Inject private URI mTokenUrl;
    @Inject private String mScope;
    @Inject private String mUserNameProperty;
    /**
     * No size limit or expiry is set, so entries stay until the object is gone; getUnchecked
     * creates an empty entry for a new application type, which lets the three add methods be
     * called in any order and merge into one entry.
     */
    private LoadingCache<String, ClientIdAndSecret> mClientIdsAndSecrets = CacheBuilder.newBuilder().build(
            new CacheLoader<String, ClientIdAndSecret>() {
                @Override
                public ClientIdAndSecret load(String key) throws Exception {
                    return new ClientIdAndSecret(key);
                }
            });

    @Override
    protected void startService() throws Exception {
        validateIsTrue(StringUtils.isNotBlank(mName), "Name may not be null");
        validateIsTrue(StringUtils.isNotBlank(mScope), "Scope may not be null");
        validateIsTrue(StringUtils.isNotBlank(mUserNameProperty), "UserNameProperty may not be empty");
        validateNotNull(mProfileUri, "ProfileUri");
        validateNotNull(mAuthorizationUrl, "AuthorizationUrl");
        validateNotNull(mTokenUrl, "TokenUrl may not be null");
        // size counts every entry any add call created, so an entry made only by
        // addAuthenticationParameters passes this check but then fails validate below for its
        // blank client id.
        validateIsTrue(mClientIdsAndSecrets.size() > 0, "No clientIds and secrets specified");
        for (ClientIdAndSecret clientIdAndSecret : mClientIdsAndSecrets.asMap().values()) {
            clientIdAndSecret.validate();
        }
    }

    @Override
    protected void stopService() throws Exception {
    }

    public void addAuthenticationParameters(String pApplicationType, Map<String, String> pAuthenticationParameters) {
        // Replaces any earlier map for this type instead of merging, and keeps the caller's map
        // itself, so later changes to it show through.
        mClientIdsAndSecrets.getUnchecked(pApplicationType).mAuthenticationParameters = pAuthenticationParameters;
    }

    public void addClientId(String pApplicationType, String pClientId) {
        mClientIdsAndSecrets.getUnchecked(pApplicationType).mClientId = pClientId;
    }

    public void addClientSecret(String pApplicationType, String pClientSecret) {
        mClientIdsAndSecrets.getUnchecked(pApplicationType).mClientSecret = pClientSecret;
    }

    public ClientIdAndSecret getClientIdAndSecretFor(String pApplicationType) {
        // getIfPresent does not create an entry, so an unknown type gives null, as does any call
        // made while the service is not running.
        return isServiceRunning() ? mClientIdsAndSecrets.getIfPresent(pApplicationType) : null;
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
        // Entries print through ClientIdAndSecret.toString, which leaves the client secret out.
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
     * Credentials for one application type; the constructor is private, so only the cache loader
     * above creates instances.
     */
    public static class ClientIdAndSecret {
        private String mApplicationType;
        private String mClientId;
        private String mClientSecret;
        private Map<String, String> mAuthenticationParameters = new HashMap<String, String>();

        private ClientIdAndSecret(String pApplicationType) {
            mApplicationType = pApplicationType;
        }

        public String getClientId() {
            return mClientId;
        }

        public String getClientSecret() {
            return mClientSecret;
        }

        /**
         * A read-only view of the stored map, not a copy, so changes made through the map given to
         * addAuthenticationParameters still appear.
         */
        public Map<String, String> getAuthenticationParameters() {
            return Collections.unmodifiableMap(mAuthenticationParameters);
        }

        /**
         * Called from startService for each entry; Validate.isTrue throws
         * IllegalArgumentException, stopping start at the first bad entry, and whitespace-only
         * values fail as well as null.
         */
        private void validate() {
            Validate.isTrue(StringUtils.isNotBlank(mClientId), "ClientId may not be null for type " + mApplicationType);
            Validate.isTrue(
                    StringUtils.isNotBlank(mClientSecret), "ClientSecret may not be null for type " + mApplicationType);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("applicationType", mApplicationType)
                    .append("authenticationParameters", mAuthenticationParameters)
                    .append("clientId", mClientId)
            .toString();
        }
    }
}
