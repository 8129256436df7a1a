/*
 * Turns a connection's Google authentication settings into a serializable credential bundle, and
 * later turns that bundle into Google client credential objects. getResolvedCredential decrypts
 * the connection's fields, reads the non-resolved params and fills a
 * SerializableGoogleAuthCredentials for one of three modes: OAuth through a refresh-token exchange
 * with OAuth2Client, a service-account key given inline or as a .json/.p12 file, or the host's
 * default credentials found through an environment variable or the gcloud config file.
 * toGoogleCredential and toGoogleCredentials both go through toTypedGoogleCredential with a
 * different builder. That method re-resolves key data when the key file's modification time has
 * changed, and it fetches tokens remotely when a remote credentials provider is configured for the
 * connection. Implementers supply the params and the proxy settings, and must also be
 * DSSConnection instances, because buildOAuth2Client casts this.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Most default methods call decryptFields before reading params, so secrets such as the client
 * secret are in plaintext when they are copied or sent.
 */
public interface ConnectionWithGoogleAuthCredentials extends ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {
    String DEFAULT_GOOGLE_GCS_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    String DEFAULT_GOOGLE_AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";

    /**
     * Used as the fallback whenever a configured token endpoint is blank, both when building
     * OAuth2Client and when building credentials from a serialized OAuth bundle.
     */
    String DEFAULT_GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";

    /**
     * The OAuth Token Endpoint URL format to use when Private Service Connect is enabled.
     *
     * Expected format is `https://oauth2-{region}.p.googleapis.com/token`
     * - `{region}` is the name of the [region](https://cloud.google.com/compute/docs/regions-zones) you've configured.
     *
     * Note: Region is case sensitive.
     * Examples:
     * `https://oauth2-europe-west3.p.googleapis.com/token`
     * `https://oauth2-us-east1.p.googleapis.com/token`
     */
    String DEFAULT_GOOGLE_TOKEN_ENDPOINT_WITH_PSC_FORMAT = "https://oauth2-%s.p.googleapis.com/token";

    /**
     * Every switch in this interface handles all three values. KEYPAIR and ENVIRONMENT share the
     * key fields of the serialized bundle, while OAUTH uses the oauth fields.
     */
    enum AuthType {
        KEYPAIR,
        ENVIRONMENT,
        OAUTH
    }

    // Class used to serialize the credentials as needed by DSS
    class SerializableGoogleAuthCredentials {
        /**
         * Selects which group of fields is meaningful: the key fields for KEYPAIR and ENVIRONMENT,
         * the oauth fields for OAUTH; fields of the other group stay null or zero.
         */
        public AuthType authType;

        public String keyPath;
        /**
         * keyJsonData holds the JSON key text and keyBase64Data holds the Base64 of a .p12 file's
         * bytes; when both are set, the JSON is preferred by getLocalKeyPath and
         * toTypedGoogleCredential.
         */
        public String keyJsonData;
        public String keyBase64Data;
        public String keyEmail;
        /**
         * Modification time in milliseconds of the key file at resolution time, compared later
         * against the current file to decide whether the key data must be re-resolved.
         */
        public long keyLastModified;

        public String oauthAppId;
        public String oauthAppSecret;
        public String oauthRefreshToken;
        public String oauthAccessToken;
        public String oauthAuthorizationEndpoint;
        public String oauthTokenEndpoint;
        /**
         * Expiry as epoch milliseconds, or -1 when the token result carried no expiry date.
         */
        public long oauthAccessTokenExpiresOn;

        /**
         * Without a remote provider, returns keyPath unchanged, which is null for inline JSON
         * keys. With one, it writes the key bytes to creds.key in a temporary folder so the local
         * process has a real file: JSON text as UTF-8, or p12 bytes decoded back from Base64. It
         * throws IllegalArgumentException when neither is set and wraps write failures in
         * RuntimeException.
         */
        public String getLocalKeyPath(DSSConnection conn) {
            MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
            if (rmiTo == null) {
                return keyPath;
            } else {
                try {
                    AutoDelete folder = FlowJobUtils.getTmpFolder("google-creds", "key");
                    byte[] data;
                    if (StringUtils.isNotBlank(keyJsonData)) {
                        data = keyJsonData.getBytes(StandardCharsets.UTF_8);
                    } else if (StringUtils.isNotBlank(keyBase64Data)) {
                        data = Base64.getDecoder().decode(keyBase64Data);
                    } else {
                        throw new IllegalArgumentException("No key data available");
                    }

                    File file = new File(folder, "creds.key");
                    FileUtils.writeByteArrayToFile(file, data);
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to set key locally", e);
                }
            }
        }

        /**
         * Both public converters build the same proxy-aware HTTP transport and differ only in the
         * builder, which decides the returned credential type.
         */
        public GoogleCredential toGoogleCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException, DKUSecurityException {
            NetHttpTransport transport = ProxyUtils.getNetHttpTransport(conn.getProxySettings());
            return toTypedGoogleCredential(new GoogleCredentialsBuilder.OldGoogleCredentialsBuilder(transport), ctx, conn);
        }

        public GoogleCredentials toGoogleCredentials(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException, DKUSecurityException {
            NetHttpTransport transport = ProxyUtils.getNetHttpTransport(conn.getProxySettings());
            return toTypedGoogleCredential(new GoogleCredentialsBuilder.NewGoogleCredentialsBuilder(transport), ctx, conn);
        }

        /**
         * May mutate this object: when a key file changed, its key fields are overwritten with
         * freshly resolved values, so later calls see the new key.
         */
        private <T> T toTypedGoogleCredential(GoogleCredentialsBuilder.AbstractGoogleCredentialsBuilder<T> builder, ConnectionWithBasicCredential.CredentialResolutionContext ctx,
                                              DSSConnection conn) throws IOException, DKUSecurityException {
            switch (authType) {
                case OAUTH:
                    // A blank stored token endpoint falls back to the default Google one; the
                    // authorization endpoint is not needed to build credentials from existing
                    // tokens.
                    return builder.buildFromOauth2(oauthAppId, oauthAppSecret, oauthRefreshToken, oauthAccessToken,
                                                   StringUtils.defaultIfBlank(oauthTokenEndpoint, DEFAULT_GOOGLE_TOKEN_ENDPOINT));
                case KEYPAIR:
                case ENVIRONMENT:
                    // The staleness check only runs when the key came from a file; inline JSON
                    // keys have no keyPath and are used as stored.
                    if (StringUtils.isNotBlank(keyPath)) {
                        MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                        boolean refreshMe;
                        if (rmiTo == null) {
                            File keyFile = new File(keyPath);
                            // Locally, a deleted file or any change of modification time triggers
                            // a refresh, for example a value stored as 1000 against a file now
                            // reporting 2000.
                            refreshMe = !keyFile.exists() || (keyLastModified != keyFile.lastModified());
                        } else {
                            // With a remote provider, the file lives on another host, so its
                            // modification time is asked from there instead of read from the local
                            // disk.
                            refreshMe = keyLastModified != GoogleCredentialsBuilder.getLastModified(keyPath, rmiTo, conn);
                        }
                        if (refreshMe) {
                            // Re-resolves the whole credential through the connection but copies
                            // back only the key fields; authType and the oauth fields stay as they
                            // were.
                            SerializableGoogleAuthCredentials refreshed = conn.getFullyResolvedCredentials_fsLike(ctx, SerializableGoogleAuthCredentials.class);
                            keyPath = refreshed.keyPath;
                            keyLastModified = refreshed.keyLastModified;
                            keyJsonData = refreshed.keyJsonData;
                            keyBase64Data = refreshed.keyBase64Data;
                            keyEmail = refreshed.keyEmail;
                        }
                    }
                    // JSON is tried before p12, and a p12 key needs keyEmail as the service
                    // account identity.
                    if (StringUtils.isNotBlank(keyJsonData)) {
                        return builder.buildFromJson(keyJsonData);
                    } else if (StringUtils.isNotBlank(keyBase64Data)) {
                        try {
                            return builder.buildFromP12(keyBase64Data, keyEmail);
                        } catch (GeneralSecurityException e) {
                            throw new DKUSecurityException("Unable to create google credentials", e);
                        }
                    } else if (authType == AuthType.KEYPAIR) {
                        throw new DKUSecurityException("Unable to find private key");
                    } else {
                        MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                        if (rmiTo != null) {
                            CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);
                            // Token refresh is delegated to the remote process through an endpoint
                            // keyed by the connection name; the fetch is passed as a lambda, so it
                            // runs when the builder calls it rather than here.
                            return builder.buildFromRemoteEnvironment(() -> CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo,
                                                                                          "/connections/refresh-google-default-credential-access-token",
                                                                                          GoogleCredentialCache.RawTokenResponse.class,
                                                                                          "name",
                                                                                          conn.name));
                        }

                        // No remote provider, so the builder looks up default credentials in the
                        // local environment.
                        return builder.buildFromLocalEnvironment();
                    }
                default:
                    throw new DKUSecurityException("Unknown authentication type " + authType);
            }
        }

        /**
         * Packages the stored access token and its expiry; only meaningful for OAUTH bundles,
         * since the fields are null and 0 otherwise.
         */
        public ICredentialsService.OAuth2CredentialWithExpiry toOAuth2Credential() {
            return new ICredentialsService.OAuth2CredentialWithExpiry(oauthAccessToken, oauthAccessTokenExpiresOn);
        }
    }

    /**
     * Both patterns match the whole string case-insensitively by suffix, for example
     * "/keys/SA.JSON" matches the JSON pattern; they decide whether a key file is read as text or
     * as Base64 bytes.
     */
    Pattern JSON_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.json", Pattern.CASE_INSENSITIVE);
    Pattern P12_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.p12", Pattern.CASE_INSENSITIVE);

    DKULogger logger = DKULogger.getLogger("dku.google");

    /**
     * Read-only view of the auth settings, which lets SimpleGoogleAuth2Params copy any
     * implementation, including the default scope.
     */
    interface IGoogleAuth2Params {
        AuthType getAuthType();

        String getOauth2ClientId();

        String getOauth2ClientSecret();

        String getOauth2Scope();

        String getOauth2AuthorizationEndpoint();

        String getOauth2TokenEndpoint();

        String getAppSecretContent();

        String getServiceAccountEmail();

        String getDefaultOauth2Scope();

        boolean getRefreshTokenRotation();
    }

    /**
     *  Base class for google auth parameters.
     *
     *  If some properties are not found, the lib default will be used.
     *  @see {@link #getDefaultOauth2Scope()}
     */
    abstract class GoogleAuth2Params extends DSSConnection.DkuConnectionParams implements IGoogleAuth2Params {
        /**
         * Defaults to KEYPAIR when no type has been set.
         */
        public AuthType authType = AuthType.KEYPAIR;
        public String oauth2ClientId;
        public String oauth2ClientSecret;
        public String oauth2Scope;
        public String oauth2AuthorizationEndpoint;
        public String oauth2tokenEndpoint;
        public boolean refreshTokenRotation;

        /**
         * Holds either an inline JSON key or a path to a key file on the host; the methods below
         * tell the two apart with a JSON check on the trimmed value.
         */
        public String appSecretContent;
        public String serviceAccountEmail;

        public GoogleAuth2Params() {
        }

        /**
         * Copies every setting except the default scope, which this abstract class leaves to
         * subclasses; SimpleGoogleAuth2Params copies that as well.
         */
        public GoogleAuth2Params(IGoogleAuth2Params other) {
            this.authType = other.getAuthType();
            this.oauth2ClientId = other.getOauth2ClientId();
            this.oauth2ClientSecret = other.getOauth2ClientSecret();
            this.oauth2Scope = other.getOauth2Scope();
            this.oauth2AuthorizationEndpoint = other.getOauth2AuthorizationEndpoint();
            this.oauth2tokenEndpoint = other.getOauth2TokenEndpoint();
            this.refreshTokenRotation = other.getRefreshTokenRotation();
            this.appSecretContent = other.getAppSecretContent();
            this.serviceAccountEmail = other.getServiceAccountEmail();
        }

        public AuthType getAuthType() {
            return authType;
        }

        public String getOauth2ClientId() {
            return oauth2ClientId;
        }

        public String getOauth2ClientSecret() {
            return oauth2ClientSecret;
        }

        public String getOauth2Scope() {
            return oauth2Scope;
        }

        public String getOauth2AuthorizationEndpoint() {
            return oauth2AuthorizationEndpoint;
        }

        public String getOauth2TokenEndpoint() {
            return oauth2tokenEndpoint;
        }

        public String getAppSecretContent() {
            return appSecretContent;
        }

        public String getServiceAccountEmail() {
            return serviceAccountEmail;
        }

        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    /**
     * A concrete detached copy, used when params must be altered (for example replacing a path
     * with file content) without touching the connection's own settings.
     */
    class SimpleGoogleAuth2Params extends GoogleAuth2Params {
        private String defaultOauth2Scope;

        SimpleGoogleAuth2Params(IGoogleAuth2Params other) {
            super(other);
            this.defaultOauth2Scope = other.getDefaultOauth2Scope();
        }

        @Override
        public String getDefaultOauth2Scope() {
            return defaultOauth2Scope;
        }
    }

    @Nonnull IGoogleAuth2Params getGoogleAuth2NonResolvedParams();

    ProxySettings getProxySettingsFromConnection();

    /**
     * For KEYPAIR, returns the trimmed secret as a path without checking that it exists, so it can
     * be an empty string when unset. For ENVIRONMENT, it returns an existing file or null. For
     * OAUTH, it returns null.
     */
    default String getPrivateKeyPathOrNull() throws IOException {
        IGoogleAuth2Params params = getGoogleAuth2NonResolvedParams();

        switch (params.getAuthType()) {
            case OAUTH:
                return null;
            case KEYPAIR:
                String secretPathOrContent = StringUtils.defaultIfEmpty(params.getAppSecretContent(), "").trim();
                if (GoogleCredentialsBuilder.isJson(secretPathOrContent)) {
                    // private key is a json string
                    return null;
                } else {
                    // assume it's a path
                    return secretPathOrContent;
                }
            case ENVIRONMENT:
                String filePath = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
                if (StringUtils.isBlank(filePath) || !new File(filePath).exists()) {
                    // The fallback path for an unset or missing environment variable; with
                    // user.home set to /home/u it becomes
                    // /home/u/.config/gcloud/application_default_credentials.json.
                    filePath = new File(new File(System.getProperty("user.home", ""), ".config"), "gcloud/application_default_credentials.json").getAbsolutePath();
                }
                return new File(filePath).exists() ? filePath : null;
            default:
                throw new IOException("Unknown authentication type " + params.getAuthType());
        }
    }

    /**
     * Only a KEYPAIR secret whose value ends in .json is changed: the file is read and its content
     * put into a copy, so callers get an inline JSON key. Paths ending in .p12, inline JSON and
     * other auth types come back unchanged, and a read failure becomes an invalid-config
     * CodedRuntimeException.
     */
    @Nonnull default IGoogleAuth2Params getGoogleAuth2ResolvedPrivateKeyParams() {
        IGoogleAuth2Params params = getGoogleAuth2NonResolvedParams();

        switch (params.getAuthType()) {
            case KEYPAIR:
                String secretPathOrContent = StringUtils.defaultIfEmpty(params.getAppSecretContent(), "").trim();
                if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                    try {
                        File secretFile = DKUFileUtils.build(secretPathOrContent);
                        String secretContent = DKUFileUtils.fileToString(secretFile);
                        GoogleAuth2Params paramsCopy = new SimpleGoogleAuth2Params(params);
                        paramsCopy.appSecretContent = secretContent;
                        return paramsCopy;
                    } catch (Exception e) {
                        throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Error while getting the connection secret from json file.", e);
                    }
                } else {
                    return params;
                }
            default:
                return params;
        }
    }

    /**
     * Should be used if we want to download the credentials in the DSS environment
     * If user inputs the app secret content, then we can't have a file on the DSS host.
     **/
    default boolean mustResolveGoogleAuthOnDSSHost() {
        // True when the credentials depend on files on this host: a KEYPAIR secret that is not
        // inline JSON is taken as a path, and ENVIRONMENT always may point at a local file.
        IGoogleAuth2Params params = getGoogleAuth2NonResolvedParams();

        switch (params.getAuthType()) {
            case OAUTH:
                return false;
            case KEYPAIR:
                return !GoogleCredentialsBuilder.isJson(StringUtils.defaultIfBlank(params.getAppSecretContent(), ""));
            case ENVIRONMENT:
                // default application credentials might be .p12 and thus need to be downloaded locally
                return true;
            default:
                throw new IllegalArgumentException("Unkown authentication type " + params.getAuthType());
        }
    }

    /**
     * Decrypts fields first so params return plaintext secrets, then fills only the fields
     * relevant to the auth type.
     */
    default SerializableGoogleAuthCredentials getResolvedCredential(AuthCtx authCtx) throws IOException, DKUSecurityException {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(cryptoService);

        IGoogleAuth2Params params = getGoogleAuth2NonResolvedParams();

        SerializableGoogleAuthCredentials creds = new SerializableGoogleAuthCredentials();
        creds.authType = params.getAuthType();

        switch (params.getAuthType()) {
            case OAUTH:
                creds.oauthAppId = params.getOauth2ClientId();
                creds.oauthAppSecret = params.getOauth2ClientSecret();
                creds.oauthAuthorizationEndpoint = params.getOauth2AuthorizationEndpoint();
                creds.oauthTokenEndpoint = params.getOauth2TokenEndpoint();

                // OAUTH resolution does a network token exchange now, storing the refresh token as
                // well so the bundle can renew the access token later.
                OAuth2Client.AccessTokenResult tokens = getAccessToken(authCtx, getProxySettingsFromConnection());
                creds.oauthRefreshToken = tokens.getRefreshToken();
                creds.oauthAccessToken = tokens.getAccessToken();
                creds.oauthAccessTokenExpiresOn = (tokens.getExpiresOn() == null) ? -1 : tokens.getExpiresOn().getTime();
                break;
            case KEYPAIR:
                String secretPathOrContent = StringUtils.defaultIfEmpty(params.getAppSecretContent(), "").trim();
                creds.keyEmail = params.getServiceAccountEmail();

                // An inline JSON key is stored as is, with no path or modification time, so
                // toTypedGoogleCredential never re-resolves it.
                if (GoogleCredentialsBuilder.isJson(secretPathOrContent)) {
                    // private key is a json string
                    creds.keyJsonData = secretPathOrContent;
                    break;
                }

                // assume it's always a path
                File keyFile = new File(secretPathOrContent);

                // Anything that is not inline JSON must be a readable file; an empty secret gives
                // new File(""), which does not exist, so it also ends in FileNotFoundException.
                if(keyFile.exists() && keyFile.canRead()) {
                    creds.keyPath = secretPathOrContent;
                    creds.keyLastModified = keyFile.lastModified();

                    // A readable file with neither suffix gets keyPath and keyLastModified but no
                    // key data, so building credentials from this bundle later fails with "Unable
                    // to find private key".
                    if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                        creds.keyJsonData = FileUtils.readFileToString(keyFile, StandardCharsets.UTF_8);
                    } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                        creds.keyBase64Data = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(keyFile));
                    }
                } else {
                    throw new FileNotFoundException("Cannot read private key file, make sure you defined either " +
                                                    "the full path on the DSS server to the key file (.json or .p12) - Recommended, " +
                                                    "or the key as a JSON formatted string " );
                }

                break;
            case ENVIRONMENT:
                // A blank or null result means no default credentials file exists; then no key
                // data is set, and building credentials falls back to application default lookup.
                creds.keyPath = StringUtils.defaultIfBlank(getPrivateKeyPathOrNull(), null);

                if (creds.keyPath != null) {
                    File file = new File(creds.keyPath);
                    // The path was only checked for existence, not readability, so a read failure
                    // here propagates as IOException.
                    creds.keyLastModified = file.lastModified();

                    if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(creds.keyPath).matches()) {
                        creds.keyJsonData = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                    } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(creds.keyPath).matches()) {
                        creds.keyBase64Data = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file));
                    }
                }
                break;
        }

        // Fill in the service account email from the json key when it was not provided
        if (StringUtils.isNotBlank(creds.keyJsonData) && StringUtils.isBlank(creds.keyEmail)) {
            // An explicit service account email from the params is kept; the key's client_email
            // only fills it in when it is blank.
            JsonObject parsed = JSON.parse(creds.keyJsonData, JsonObject.class);
            if (parsed.has("client_email")) {
                creds.keyEmail = parsed.getAsJsonPrimitive("client_email").getAsString();
            }
        }

        return creds;
    }

    /**
     * specific to oauth2
     */
    default boolean hasRefreshTokenRotation() {
        // Reads the flag straight from the non-resolved params; no decryption is needed for a
        // boolean setting.
        IGoogleAuth2Params params = getGoogleAuth2NonResolvedParams();
        return params.getRefreshTokenRotation();
    }

    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Keeps only the access token, dropping the refresh token and expiry returned by the
        // exchange.
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettingsFromConnection()).getAccessToken());
    }

    /**
     * Exceptions are mapped to CodedRuntimeException: a DKUSecurityException keeps its own code,
     * while URI, parse and IO failures are reported as invalid connection configuration.
     */
    default OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(cryptoService);

        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2Client(proxySettings, authCtx);
            return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(authCtx, oAuth2Client, false);
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    @Override
    default OAuth2Client buildOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Requires the implementer to be a DSSConnection, since its custom properties are read
        // through a cast.
        return buildOAuth2Client(getGoogleAuth2NonResolvedParams(), proxySettings, ((DSSConnection) this).getDkuProperties());
    }

    /**
     * Blank endpoints fall back to the Google defaults and a blank scope falls back to
     * getDefaultOauth2Scope. Offline access with a forced consent prompt asks the provider to
     * issue a refresh token, which the token exchange above depends on.
     */
    static OAuth2Client buildOAuth2Client(IGoogleAuth2Params oAuth2Params, ProxySettings proxySettings, List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties) throws DKUSecurityException {
        String authorizationEndpoint = StringUtils.defaultIfBlank(oAuth2Params.getOauth2AuthorizationEndpoint(), DEFAULT_GOOGLE_AUTHORIZATION_ENDPOINT);
        String tokenEndpoint = StringUtils.defaultIfBlank(oAuth2Params.getOauth2TokenEndpoint(), DEFAULT_GOOGLE_TOKEN_ENDPOINT);
        logger.infoV("Using OAuth2 authorize endpoint '%s' and token endpoint '%s'", authorizationEndpoint, tokenEndpoint);

        Params dkuPropertiesAsParams = getDkuPropertiesAsParams(dkuProperties);
        // The access token cache is on unless the connection property
        // dku.connection.oauth.enableCache is set to false.
        boolean useCache = dkuPropertiesAsParams.getBoolParam("dku.connection.oauth.enableCache", true);

        return new OAuth2Client.Builder()
                .authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(oAuth2Params.getOauth2ClientId())
                .clientSecret(oAuth2Params.getOauth2ClientSecret())
                .scope(StringUtils.defaultIfBlank(oAuth2Params.getOauth2Scope(), oAuth2Params.getDefaultOauth2Scope()))
                .accessType(OAuth2Client.AccessType.OFFLINE)
                .prompt(OAuth2Client.PromptType.CONSENT)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }

    static Params getDkuPropertiesAsParams(List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(dkuProperties);
    }

    /**
     * Only checks for surrounding braces after trimming and does not validate the JSON: "
     * {\"a\":1} " gives true and "[1]" gives false.
     */
    static boolean isJson(String str) {
        String trimmed = str.trim();
        return trimmed.startsWith("{") && trimmed.endsWith("}");
    }

}
