/*
 * Resolves the credentials of a Databricks connection in one of two modes chosen by its params: a
 * personal access token read as the password of the connection's basic credential, or an OAuth2
 * access token obtained through a client built from those params. The flag methods report which
 * credential kind applies by combining the auth type with the connection's credentials mode.
 * Several defaults cast this to DSSConnection, so implementers must be DSSConnection instances.
 * All OAuth2 token fetching goes through getAccessTokenResponse, which takes the per-user
 * refresh-token path for PER_USER connections and the client credentials grant otherwise.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;

/** Credentials of a Databricks connection: either a personal access token, or an OAuth2 app used
 * per-user or globally */
public interface ConnectionWithDatabricksCredentials extends ConnectionWithBasicCredential, ConnectionWithPerUserOAuth2Credentials, ConnectionWithGlobalOAuth2Credentials {
    static final Logger logger = Logger.getLogger("dku.databricks");

    /**
     * These defaults are used only when the params leave an endpoint blank; the ${tenantId}
     * placeholder is filled in buildDefaultOAuth2Client.
     */
    String BASE_AZURE_OAUTH2_AUTH_ENDPOINT  = "https://login.microsoftonline.com/${tenantId}/oauth2/v2.0/authorize";
    String BASE_AZURE_OAUTH2_TOKEN_ENDPOINT = "https://login.microsoftonline.com/${tenantId}/oauth2/v2.0/token";

    public enum AuthType {
        PERSONAL_ACCESS_TOKEN, OAUTH2_APP
    }

    /**
     * Holder of resolved secrets; getResolvedDatabricksCredentials fills only the fields matching
     * authType, so the others keep their Java defaults of null or 0.
     */
    public static class SerializableDatabricksCredentials
    implements ICredentialsService.BasicCredentialConvertible,
               OAuth2Client.AccessTokenCredentialConvertible {
        public AuthType authType;
        public String personalToken;
        public String oauth2RefreshToken;
        public String oauth2AccessToken;
        public long oauth2AccessTokenExpiresOn;

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            // The token is carried as the password, with an empty user name.
            return new ICredentialsService.BasicCredential("", personalToken);
        }

        public ICredentialsService.OAuth2CredentialWithExpiry toOAuth2Credential() {
            return new ICredentialsService.OAuth2CredentialWithExpiry(oauth2AccessToken, oauth2AccessTokenExpiresOn);
        }

        @Override
        public OAuth2Client.SerializableAccessTokenResult toSerializableAccessTokenResult() {
            return new OAuth2Client.SerializableAccessTokenResult(oauth2AccessToken, oauth2AccessTokenExpiresOn);
        }
    }

    public static interface IDatabricksParams {
        public AuthType getAuthType();
        public String getOAuth2ClientId();
        public String getOAuth2ClientSecret();
        public String getOAuth2AuthorizationEndpoint();
        public String getOAuth2TokenEndpoint();
        public String getOAuth2AzureTenantId();
        public String getOAuth2Scope();
        public boolean getRefreshTokenRotation();
    }

    /**
     * Each default method below fetches the params again through this call rather than caching
     * them.
     */
    @NonNull
    public IDatabricksParams getNonResolvedParams();

    /**
     * @return the proxy settings from the Connection in which this object is present
     */
    public ProxySettings getProxySettingsFromConnection();
    public Params getDkuPropertiesAsParams();
    public String getDefaultAuthScope();
    public boolean useOfflineConsentForOauth2();

    /**
     * Builds a fresh credentials object from the current params; the OAuth2 branch may contact the
     * token endpoint, while the token branch decrypts the stored basic credential.
     */
    public default SerializableDatabricksCredentials getResolvedDatabricksCredentials(CredentialResolutionContext ctx) throws DKUSecurityException, IOException, SQLException {
        IDatabricksParams params = getNonResolvedParams();
        SerializableDatabricksCredentials creds = new SerializableDatabricksCredentials();
        creds.authType = params.getAuthType();
        switch(creds.authType) {
            case OAUTH2_APP:
                OAuth2Client.AccessTokenResult accessTokenResponse = getAccessTokenResponse(ctx, getProxySettingsFromConnection());
                // The refresh token is copied only for per-user connections; for global ones
                // oauth2RefreshToken stays null.
                if(((DSSConnection)this).credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = accessTokenResponse.getRefreshToken();
                }
                creds.oauth2AccessToken = accessTokenResponse.getAccessToken();
                // An expiry is stored as epoch milliseconds from Date.getTime(); a result without
                // an expiry is stored as -1.
                creds.oauth2AccessTokenExpiresOn = accessTokenResponse.getExpiresOn() == null ? -1 : accessTokenResponse.getExpiresOn().getTime();
                break;
            case PERSONAL_ACCESS_TOKEN:
                ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN((DSSConnection)this, ctx);
                creds.personalToken = basicCreds.password;
                break;
        }
        return creds;
    }

    @Override
    default boolean actuallyHasPerUserOAuth2Credential() {
        IDatabricksParams params = getNonResolvedParams();
        // Needs both conditions, so a PERSONAL_ACCESS_TOKEN connection in PER_USER mode returns
        // false here but true from actuallyHasBasicCredential.
        return ((DSSConnection)this).credentialsMode == DSSConnection.CredentialsMode.PER_USER && params.getAuthType() == AuthType.OAUTH2_APP;
    }

    @Override
    default boolean hasRefreshTokenRotation() {
        IDatabricksParams params = getNonResolvedParams();
        return params.getRefreshTokenRotation();
    }

    @Override
    default boolean actuallyHasGlobalOAuth2Credential() {
        IDatabricksParams params = getNonResolvedParams();
        return ((DSSConnection)this).credentialsMode == DSSConnection.CredentialsMode.GLOBAL && params.getAuthType() == AuthType.OAUTH2_APP;
    }

    @Override
    default boolean actuallyHasBasicCredential() {
        IDatabricksParams params = getNonResolvedParams();
        // The credentials mode is not checked, so a personal token counts as a basic credential
        // whether the connection is global or per-user.
        return params.getAuthType() == AuthType.PERSONAL_ACCESS_TOKEN;
    }

    /**
     * Builds the OAuth2 client from the Databricks params, defaulting to the Azure endpoints and to the default scope
     */
    @Override
    default OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        IDatabricksParams params = getNonResolvedParams();
        String authorizationEndpoint = StringUtils.defaultIfBlank(params.getOAuth2AuthorizationEndpoint(), BASE_AZURE_OAUTH2_AUTH_ENDPOINT),
               tokenEndpoint         = StringUtils.defaultIfBlank(params.getOAuth2TokenEndpoint(), BASE_AZURE_OAUTH2_TOKEN_ENDPOINT);

        // The map always holds tenantId, so every ${tenantId} is replaced, including inside custom
        // endpoints; a blank tenant id becomes an empty string.
        StrSubstitutor subst = new StrSubstitutor(ImmutableMap.of("tenantId", StringUtils.defaultIfBlank(params.getOAuth2AzureTenantId(), "")));
        authorizationEndpoint = subst.replace(authorizationEndpoint);
        tokenEndpoint = subst.replace(tokenEndpoint);

        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);

        // The cache is on unless the property is set to false; getAccessTokenResponse reads the
        // same property for the client credentials grant.
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        OAuth2Client.Builder builder = new OAuth2Client.Builder()
                .authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(params.getOAuth2ClientId())
                .usePkce(true)
                .scope(StringUtils.defaultIfBlank(params.getOAuth2Scope(), getDefaultAuthScope()))
                .proxy(proxySettings)
                .useAccessTokenCache(useCache);
        // isNotEmpty, not isNotBlank, so a whitespace-only secret is still passed to the builder.
        if (StringUtils.isNotEmpty(params.getOAuth2ClientSecret())) {
            builder.clientSecret(params.getOAuth2ClientSecret());
        }
        if (useOfflineConsentForOauth2()) {
            // request offline access and always prompt the user for consent
            builder.accessType(OAuth2Client.AccessType.OFFLINE).prompt(OAuth2Client.PromptType.CONSENT);
        }
        return builder.build();
    }

    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Only the access token is kept; the expiry and any refresh token in the result are
        // dropped.
        return new ICredentialsService.OAuth2Credential(getAccessTokenResponse(authCtx, getProxySettingsFromConnection()).getAccessToken());
    }

    /**
     * Exceptions are rethrown as CodedRuntimeException, so callers see no checked exception from
     * this method.
     */
    public default OAuth2Client.AccessTokenResult getAccessTokenResponse(CredentialResolutionContext ctx, ProxySettings proxySettings) {
        final boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        final OAuth2Client.AccessTokenResult accessTokenResponse;
        logger.info("Exchanging user's refresh token for an access token");
        try {
            // The client comes from buildOAuth2ClientForTokenRequest, which by default delegates
            // to buildDefaultOAuth2Client.
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            if(((DSSConnection)this).credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                // false asks for the access token rather than an OIDC id token; the stored refresh
                // token is exchanged and, when rotation is on, the renewal runs under a named
                // lock.
                accessTokenResponse = getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } else {
                accessTokenResponse = oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            }
        } catch(DKUSecurityException e) {
            // A security failure keeps its own error code, while URI, parse and I/O failures are
            // all reported as invalid connection configuration.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
        return accessTokenResponse;
    }

    public default OAuth2Client.AccessTokenResult getAccessTokenResponse(AuthCtx authCtx, ProxySettings proxySettings) {
        // Wraps the auth context in a resolution context whose second argument is null.
        return getAccessTokenResponse(new CredentialResolutionContext(authCtx, null), proxySettings);
    }
}
