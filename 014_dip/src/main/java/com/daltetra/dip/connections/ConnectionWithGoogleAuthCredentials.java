/*
 * Turns a connection's Google authentication settings into usable credentials, for one of three
 * modes: a service-account key given inline or as a file, the environment's default credentials,
 * or per-user OAuth2 refresh tokens. getResolvedCredential decrypts the connection, reads its
 * parameters through IGoogleAuth2Params and packs the key data or tokens into a
 * SerializableGoogleAuthCredentials. That object is later turned into a library credential by
 * toGoogleCredential or toGoogleCredentials, which share one dispatch over the auth type. Before
 * building, a file-based key is re-resolved if its modification time has changed. Key material is
 * written to a temporary file when the connection says credentials are fetched remotely.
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

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Implementers supply the raw parameters and proxy settings, and the default methods here derive
 * every credential form from them. Implementers are also cast to DSSConnection in several places,
 * so they must extend it.
 */
public interface ConnectionWithGoogleAuthCredentials extends ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {
    public static final String DEFAULT_GOOGLE_GCS_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    public static final String DEFAULT_GOOGLE_AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";
    public static final String DEFAULT_GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    /**
     * Format string with one %s placeholder, filled in with String.format.
     */
    public static final String DEFAULT_GOOGLE_TOKEN_ENDPOINT_WITH_PSC_FORMAT = "https://oauth2-%s.p.googleapis.com/token";

    /**
     * KEYPAIR uses an explicit service-account key, ENVIRONMENT uses the default credential file
     * or locator, and OAUTH uses per-user refresh tokens.
     */
    public enum AuthType {KEYPAIR, ENVIRONMENT, OAUTH}

    /**
     * The whole path must match and case is ignored, so "/keys/SA.JSON" matches while
     * "/keys/sa.json.bak" does not. The extension alone picks JSON over P12 handling.
     */
    public static final Pattern JSON_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.json", Pattern.CASE_INSENSITIVE);
    public static final Pattern P12_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.p12", Pattern.CASE_INSENSITIVE);

    /**
     * Flat holder of resolved credential material that can be serialized. Only the fields of one
     * auth type are filled; the others stay null, or 0 for the longs.
     */
    public static class SerializableGoogleAuthCredentials {
        public AuthType authType;

        // For key pair and environment
        public String keyPath;
        /**
         * Modification time of the file at keyPath, in epoch milliseconds, taken when it was
         * resolved. It is compared later to detect a changed key file.
         */
        public long keyLastModified;
        /**
         * JSON service-account key text, taken from inline JSON or read from a .json file.
         */
        public String keyJsonData;
        /**
         * Raw bytes of a .p12 key file, Base64-encoded so they stay a String.
         */
        public String keyBase64Data;
        /**
         * Service account email; needed for P12 keys and filled from the JSON "client_email" when
         * blank.
         */
        public String keyEmail;

        // For OAuth2
        public String oauthAppId;
        /**
         * Holds the client secret as read after decryptFields ran in getResolvedCredential.
         */
        public String oauthAppSecret;
        public String oauthRefreshToken;
        public String oauthAccessToken;
        public String oauthAuthorizationEndpoint;
        public String oauthTokenEndpoint;
        /**
         * Access token expiry in epoch milliseconds, or -1 when the token result carried no
         * expiry.
         */
        public long oauthAccessTokenExpiresOn;

        /**
         * Returns a path on this host where the key can be read. In the local case it is just
         * keyPath, which can be null for environment credentials without a file.
         */
        public String getLocalKeyPath(DSSConnection conn) {
            // A non-null process type means credentials are fetched remotely, so keyPath may not
            // exist here and the key bytes are rewritten locally instead.
            final MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
            if (rmiTo == null) {
                return keyPath;
            }
            try {
                final AutoDelete folder = FlowJobUtils.getTmpFolder("google-creds", "key");
                final byte[] data;
                // JSON data wins over P12 data when both are present. With neither, the call fails
                // instead of returning a path to an empty file.
                if (StringUtils.isNotBlank(keyJsonData)) {
                    data = keyJsonData.getBytes(StandardCharsets.UTF_8);
                } else if (StringUtils.isNotBlank(keyBase64Data)) {
                    data = Base64.getDecoder().decode(keyBase64Data);
                } else {
                    throw new IllegalArgumentException("No key data available");
                }
                // The file name is fixed; only the temporary folder from FlowJobUtils differs
                // between calls.
                final File file = new File(folder, "creds.key");
                FileUtils.writeByteArrayToFile(file, data);
                return file.getAbsolutePath();
            } catch (IOException e) {
                // IOExceptions are rethrown unchecked, so callers see no checked exception from
                // this method.
                throw new RuntimeException("Unable to set key locally", e);
            }
        }

        /**
         * Builds the older GoogleCredential type. The connection must implement
         * ConnectionWithGoogleAuthCredentials, or the cast throws ClassCastException.
         */
        public GoogleCredential toGoogleCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException, DKUSecurityException {
            final NetHttpTransport transport = ProxyUtils.getNetHttpTransport(conn.getProxySettings(), ((ConnectionWithGoogleAuthCredentials)conn).trustAnySSLCertificate());
            return toTypedGoogleCredential(new GoogleCredentialsBuilder.OldGoogleCredentialsBuilder(transport, ctx, (ConnectionWithGoogleAuthCredentials)conn), ctx, conn);
        }

        /**
         * Same as toGoogleCredential but builds the newer GoogleCredentials type. Both routes
         * share the proxy-aware transport and the same dispatch.
         */
        public GoogleCredentials toGoogleCredentials(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException, DKUSecurityException {
            final NetHttpTransport transport = ProxyUtils.getNetHttpTransport(conn.getProxySettings(), ((ConnectionWithGoogleAuthCredentials)conn).trustAnySSLCertificate());
            return toTypedGoogleCredential(new GoogleCredentialsBuilder.NewGoogleCredentialsBuilder(transport, ctx, (ConnectionWithGoogleAuthCredentials)conn), ctx, conn);
        }

        /**
         * Picks the builder call from authType and the fields present. Every case returns or
         * throws, so no case falls through into the default branch.
         */
        private <T> T toTypedGoogleCredential(GoogleCredentialsBuilder.AbstractGoogleCredentialsBuilder<T> builder, ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException, DKUSecurityException {
            switch (authType) {
                case OAUTH:
                    // A blank stored token endpoint falls back to the default Google token
                    // endpoint, matching the default used by buildOAuth2Client.
                    return builder.buildFromOauth2(
                            oauthAppId,
                            oauthAppSecret,
                            oauthRefreshToken,
                            oauthAccessToken,
                            oauthAccessTokenExpiresOn,
                            StringUtils.defaultIfBlank(oauthTokenEndpoint, DEFAULT_GOOGLE_TOKEN_ENDPOINT)
                    );
                case KEYPAIR:
                case ENVIRONMENT:
                    // Only file-based keys can go stale; inline JSON leaves keyPath null and skips
                    // the check.
                    if (StringUtils.isNotBlank(keyPath)) {
                        final MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                        final boolean refreshMe;
                        if (rmiTo == null) {
                            // Local, check the local file
                            final File keyFile = new File(keyPath);
                            // For example, a stored time of 1000 against a file now stamped 2000,
                            // or a deleted file, both trigger a refresh.
                            refreshMe = !keyFile.exists() || keyLastModified != keyFile.lastModified();
                        } else {
                            // Remote, fetch the last modified time of the key file and compare it
                            refreshMe = keyLastModified != GoogleCredentialsBuilder.getLastModified(keyPath, rmiTo, conn);
                        }
                        if (refreshMe) {
                            // Re-resolves the whole credential and copies only the key fields into
                            // this object, updating it in place. authType and the OAuth fields are
                            // left as they are.
                            final SerializableGoogleAuthCredentials refreshed = conn.getFullyResolvedCredentials_fsLike(ctx, SerializableGoogleAuthCredentials.class);
                            keyPath = refreshed.keyPath;
                            keyLastModified = refreshed.keyLastModified;
                            keyJsonData = refreshed.keyJsonData;
                            keyBase64Data = refreshed.keyBase64Data;
                            keyEmail = refreshed.keyEmail;
                        }
                    }
                    // The order matches getLocalKeyPath: JSON first, then P12 with its email.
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
                    } else { // Default credentials locator
                        final MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                        if (rmiTo != null) {
                            final CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);
                            // The supplier runs each time a token is needed, asking the remote
                            // process to refresh a default-credential access token for this
                            // connection, keyed by its name.
                            return builder.buildFromRemoteEnvironment(() -> CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo,
                                    "/connections/refresh-google-default-credential-access-token",
                                    GoogleCredentialCache.RawTokenResponse.class,
                                    "name", conn.name));
                        } else {
                            return builder.buildFromLocalEnvironment();
                        }
                    }
                default:
                    throw new DKUSecurityException("Unknown authentication type " + authType);

            }
        }

        /**
         * Exposes only the OAuth access token and its expiry, which is -1 when unknown; it is
         * meaningful only for OAUTH credentials.
         */
        public ICredentialsService.OAuth2CredentialWithExpiry toOAuth2Credential() {
            return new ICredentialsService.OAuth2CredentialWithExpiry(oauthAccessToken, oauthAccessTokenExpiresOn);
        }
    }

    /**
     * Read-only view shared by the generic and LLM parameter classes, so the resolution and
     * client-building code accepts either.
     */
    public interface IGoogleAuth2Params {

        public AuthType getAuthType();

        public String getOauth2ClientId();

        public String getOauth2ClientSecret();

        public String getOauth2Scope();

        public String getOauth2AuthorizationEndpoint();

        public String getOauth2TokenEndpoint();

        public String getAppSecretContent();

        public String getServiceAccountEmail();

        public String getDefaultOauth2Scope();

        public boolean getRefreshTokenRotation();

        public String getUniverseDomain();

        public boolean isImpersonateServiceAccountAfterInitialAuth();

        public String getServiceAccountToImpersonateAfterInitialAuth();

        public boolean isPerformWIFTokenExchange();

        public String getWIFPoolProviderIncomingAudience();
        public String getWIFTokenAudience();
        public String getWIFTokenEndpoint();



    }

    /**
     * Plain connection parameters holding the Google auth settings. It stays abstract because
     * getDefaultOauth2Scope is left to subclasses.
     */
    static abstract class GoogleAuth2Params extends DSSConnection.DkuConnectionParams implements IGoogleAuth2Params {
        /**
         * New parameters default to key-pair authentication.
         */
        public AuthType authType = AuthType.KEYPAIR;

        public String oauth2ClientId;
        public String oauth2ClientSecret;
        public String oauth2Scope;
        public String oauth2AuthorizationEndpoint;
        public String oauth2tokenEndpoint;

        public boolean refreshTokenRotation;

        /**
         * Holds either the key as inline JSON text or a path to a .json or .p12 key file; the code
         * below tells them apart by content and extension.
         */
        public String appSecretContent;
        public String serviceAccountEmail;

        public String universeDomain;

        public boolean impersonateServiceAccountAfterInitialAuth = false;
        public String serviceAccountToImpersonateAfterInitialAuth;

        public boolean performWIFTokenExchange = false;
        public String wifPoolProviderIncomingAudience;
        public String wifTokenAudience;
        public String wifTokenEndpoint;

        public GoogleAuth2Params() {
        }
        /**
         * Copies every field exposed by the interface except the default scope, which subclasses
         * provide.
         */
        public GoogleAuth2Params(final IGoogleAuth2Params other) {
            this.authType = other.getAuthType();
            this.oauth2ClientId = other.getOauth2ClientId();
            this.oauth2ClientSecret = other.getOauth2ClientSecret();
            this.oauth2Scope = other.getOauth2Scope();
            this.oauth2AuthorizationEndpoint = other.getOauth2AuthorizationEndpoint();
            this.oauth2tokenEndpoint = other.getOauth2TokenEndpoint();
            this.appSecretContent = other.getAppSecretContent();
            this.serviceAccountEmail = other.getServiceAccountEmail();
            this.refreshTokenRotation=other.getRefreshTokenRotation();
            this.universeDomain = other.getUniverseDomain();

            this.impersonateServiceAccountAfterInitialAuth = other.isImpersonateServiceAccountAfterInitialAuth();
            this.serviceAccountToImpersonateAfterInitialAuth = other.getServiceAccountToImpersonateAfterInitialAuth();

            this.performWIFTokenExchange = other.isPerformWIFTokenExchange();
            this.wifPoolProviderIncomingAudience = other.getWIFPoolProviderIncomingAudience();
            this.wifTokenAudience = other.getWIFTokenAudience();
            this.wifTokenEndpoint = other.getWIFTokenEndpoint();
        }

        @Override public AuthType getAuthType() { return authType; }
        @Override public String getOauth2ClientId() { return oauth2ClientId; }
        @Override public String getOauth2ClientSecret() { return oauth2ClientSecret; }
        @Override public String getOauth2Scope() { return oauth2Scope; }
        @Override public String getOauth2AuthorizationEndpoint() { return oauth2AuthorizationEndpoint; }
        @Override public String getOauth2TokenEndpoint() { return oauth2tokenEndpoint; }
        @Override public String getAppSecretContent() { return appSecretContent; }
        @Override public String getServiceAccountEmail() { return serviceAccountEmail; }
        @Override public boolean getRefreshTokenRotation() { return refreshTokenRotation; }
        @Override public String getUniverseDomain() { return universeDomain; }

        @Override
        public boolean isImpersonateServiceAccountAfterInitialAuth() {
            return impersonateServiceAccountAfterInitialAuth;
        }

        @Override
        public String getServiceAccountToImpersonateAfterInitialAuth() {
            return serviceAccountToImpersonateAfterInitialAuth;
        }

        @Override
        public boolean isPerformWIFTokenExchange() {
            return performWIFTokenExchange;
        }

        @Override
        public String getWIFPoolProviderIncomingAudience() {
            return wifPoolProviderIncomingAudience;
        }

        @Override
        public String getWIFTokenAudience() {
            return wifTokenAudience;
        }

        @Override
        public String getWIFTokenEndpoint() {
            return wifTokenEndpoint;
        }
    }

    /**
     * Same fields and copy logic as GoogleAuth2Params, but built on the online LLM connection
     * parameters base class.
     */
    static abstract class GoogleAuth2LLMParams extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams implements IGoogleAuth2Params {
        public AuthType authType = AuthType.KEYPAIR;

        public String oauth2ClientId;
        public String oauth2ClientSecret;
        public String oauth2Scope;
        public String oauth2AuthorizationEndpoint;
        public String oauth2tokenEndpoint;

        public boolean refreshTokenRotation;

        public String appSecretContent;
        public String serviceAccountEmail;

        public String universeDomain;

        public boolean impersonateServiceAccountAfterInitialAuth = false;
        public String serviceAccountToImpersonateAfterInitialAuth;

        public boolean performWIFTokenExchange = false;
        public String wifPoolProviderIncomingAudience;
        public String wifTokenAudience;
        public String wifTokenEndpoint;

        public GoogleAuth2LLMParams() {
        }
        /**
         * Copies every interface field except the default scope, which stays with subclasses.
         */
        public GoogleAuth2LLMParams(final IGoogleAuth2Params other) {
            this.authType = other.getAuthType();
            this.oauth2ClientId = other.getOauth2ClientId();
            this.oauth2ClientSecret = other.getOauth2ClientSecret();
            this.oauth2Scope = other.getOauth2Scope();
            this.oauth2AuthorizationEndpoint = other.getOauth2AuthorizationEndpoint();
            this.oauth2tokenEndpoint = other.getOauth2TokenEndpoint();
            this.appSecretContent = other.getAppSecretContent();
            this.serviceAccountEmail = other.getServiceAccountEmail();
            this.refreshTokenRotation=other.getRefreshTokenRotation();
            this.universeDomain = other.getUniverseDomain();
            this.impersonateServiceAccountAfterInitialAuth = other.isImpersonateServiceAccountAfterInitialAuth();
            this.serviceAccountToImpersonateAfterInitialAuth = other.getServiceAccountToImpersonateAfterInitialAuth();
            this.performWIFTokenExchange = other.isPerformWIFTokenExchange();
            this.wifPoolProviderIncomingAudience = other.getWIFPoolProviderIncomingAudience();
            this.wifTokenAudience = other.getWIFTokenAudience();
            this.wifTokenEndpoint = other.getWIFTokenEndpoint();
        }

        @Override public AuthType getAuthType() { return authType; }
        @Override public String getOauth2ClientId() { return oauth2ClientId; }
        @Override public String getOauth2ClientSecret() { return oauth2ClientSecret; }
        @Override public String getOauth2Scope() { return oauth2Scope; }
        @Override public String getOauth2AuthorizationEndpoint() { return oauth2AuthorizationEndpoint; }
        @Override public String getOauth2TokenEndpoint() { return oauth2tokenEndpoint; }
        @Override public String getAppSecretContent() { return appSecretContent; }
        @Override public String getServiceAccountEmail() { return serviceAccountEmail; }
        @Override public boolean getRefreshTokenRotation() { return refreshTokenRotation; }
        @Override public String getUniverseDomain() { return universeDomain; }
        @Override
        public boolean isImpersonateServiceAccountAfterInitialAuth() {
            return impersonateServiceAccountAfterInitialAuth;
        }
        @Override
        public String getServiceAccountToImpersonateAfterInitialAuth() {
            return serviceAccountToImpersonateAfterInitialAuth;
        }
        @Override
        public boolean isPerformWIFTokenExchange() {
            return performWIFTokenExchange;
        }
        @Override
        public String getWIFPoolProviderIncomingAudience() {
            return wifPoolProviderIncomingAudience;
        }
        @Override
        public String getWIFTokenAudience() {
            return wifTokenAudience;
        }
        @Override
        public String getWIFTokenEndpoint() {
            return wifTokenEndpoint;
        }
    }

    /**
     * Concrete copy that also freezes the source's default scope.
     * getGoogleAuth2ResolvedPrivateKeyParams uses it so it can swap the secret without touching
     * the source.
     */
    static class SimpleGoogleAuth2Params extends GoogleAuth2Params {

        private String defaultOauth2Scope;

        SimpleGoogleAuth2Params(IGoogleAuth2Params other) {
            super(other);
            this.defaultOauth2Scope =other.getDefaultOauth2Scope();
        }

        @Override
        public String getDefaultOauth2Scope() {
            return defaultOauth2Scope;
        }
    }

    /**
     * Parameters as configured: appSecretContent may still be a file path and the secrets may
     * still be encrypted.
     */
    @NonNull
    public IGoogleAuth2Params getGoogleAuth2NonResolvedParams();

    ProxySettings getProxySettingsFromConnection();

    /*
       Returns path to the private key file if it exists, else returns null
     */
    default String getPrivateKeyPathOrNull() throws IOException {
        final IGoogleAuth2Params params = getGoogleAuth2NonResolvedParams();
        switch (params.getAuthType()) {
            case OAUTH:
                return null;
            case KEYPAIR:
                // Null becomes "" and surrounding whitespace is dropped before the JSON test.
                @NonNull String secretPathOrContent = StringUtils.defaultIfEmpty(params.getAppSecretContent(),"").trim();

                if (GoogleCredentialsBuilder.isJson(secretPathOrContent)) {
                    return null;
                }

                // Anything that is not JSON is treated as a path and returned without checking it
                // exists. A blank setting therefore yields "" rather than null.
                return secretPathOrContent;
            case ENVIRONMENT:
                // The environment variable is tried first. If it is unset, blank or points to a
                // missing file, the code falls back to the gcloud application default credentials
                // file in the user's home.
                String filePath = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");

                if (StringUtils.isBlank(filePath) || !(new File(filePath).exists())) {
                    // If user.home is unset the base is "", so the path resolves against the
                    // working directory.
                    filePath = new File(new File(System.getProperty("user.home", ""), ".config"), "gcloud/application_default_credentials.json").getAbsolutePath();
                }

                // Only an existing file is returned, so null means neither location exists.
                if (new File(filePath).exists()) {
                    return filePath;
                } else {
                    return null;
                }
            default:
                throw new IOException("Unknown authentication type " + params.getAuthType());
        }
    }


    /**
     * Returns parameters in which a KEYPAIR .json key path has been replaced by the file's
     * contents. Every other case, including .p12 paths and inline JSON, returns the same params
     * object unchanged.
     */
    default @NonNull IGoogleAuth2Params getGoogleAuth2ResolvedPrivateKeyParams() {
        final IGoogleAuth2Params params = this.getGoogleAuth2NonResolvedParams();

        switch (params.getAuthType()) {
            case KEYPAIR:
                @NonNull String secretPathOrContent = StringUtils.defaultIfEmpty(params.getAppSecretContent(),"").trim();

                if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                    try {
                        final File secretFile= DKUFileUtils.build(secretPathOrContent);
                        // Reads the file through the connection-utils check, which is given
                        // whether the connection is personal.
                        final String secretContent = ConnectionUtils.getStringContentsAndCheckKeyFile(secretFile, ((DSSConnection)this).isPersonal(), "private key");
                        // Works on a copy so the connection's own params keep the path.
                        final GoogleAuth2Params paramsCopy=new SimpleGoogleAuth2Params(params);
                        paramsCopy.appSecretContent=secretContent;
                        return paramsCopy;
                    }catch(Exception e) {
                        // Any failure while reading or checking the file is reported as an
                        // invalid-config error with the cause attached.
                        throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Error while getting the connection secret from json file.", e);
                    }
                }
                return params;
            default:
                return params;
        }
    }

    /**
     * True when resolution needs a file on the server host (a key path or the environment), and
     * false when everything is in the configuration (OAuth or inline JSON key).
     */
    default boolean mustResolveGoogleAuthOnDSSHost() {
        final IGoogleAuth2Params params = this.getGoogleAuth2NonResolvedParams();
        switch (params.getAuthType()) {
            case OAUTH:
                return false;
            case KEYPAIR:
                return !GoogleCredentialsBuilder.isJson(StringUtils.defaultIfBlank(params.getAppSecretContent(), ""));
            case ENVIRONMENT:
                return true;
            default:
                throw new IllegalArgumentException("Unkown authentication type " + params.getAuthType());
        }
    }

    /**
     * Main resolution entry. It decrypts the connection's fields, then fills the credential fields
     * for its auth type, so the result can be built into a Google credential elsewhere.
     */
    default SerializableGoogleAuthCredentials getResolvedCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
        final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Decryption runs before the params are read, so the secrets copied below come from the
        // decrypted state.
        this.decryptFields(ctx, cryptoService);
        final IGoogleAuth2Params params = this.getGoogleAuth2NonResolvedParams();
        SerializableGoogleAuthCredentials creds = new SerializableGoogleAuthCredentials();
        creds.authType = params.getAuthType();

        switch (params.getAuthType()) {
            case KEYPAIR:
                @NonNull String secretPathOrContent = StringUtils.defaultIfEmpty(params.getAppSecretContent(),"").trim();
                creds.keyEmail = params.getServiceAccountEmail();

                // Inline JSON keys are stored directly, with no path and no modification time, so
                // the staleness check in toTypedGoogleCredential never runs for them.
                if (GoogleCredentialsBuilder.isJson(secretPathOrContent)) {
                    creds.keyJsonData = secretPathOrContent;
                } else {
                    final File keyFile = new File(secretPathOrContent);
                    // A blank or unreadable path ends here with FileNotFoundException, since new
                    // File("") does not exist.
                    if (keyFile.exists() && keyFile.canRead()) {
                        // Remember the path and the last modified
                        creds.keyPath = secretPathOrContent;
                        creds.keyLastModified = keyFile.lastModified();

                        // The extension decides the format. Any other extension keeps only the
                        // path and time, which later fails for KEYPAIR when the credential is
                        // built.
                        if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                            creds.keyJsonData = ConnectionUtils.getStringContentsAndCheckKeyFile(keyFile, ((DSSConnection)this).isPersonal(), "private key");
                        } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                            creds.keyBase64Data = Base64.getEncoder().encodeToString(ConnectionUtils.getByteContentsAndCheckKeyFile(keyFile, ((DSSConnection)this).isPersonal(), "private key"));
                        }
                    } else {
                        throw new FileNotFoundException("Cannot read private key file, make sure you defined either the full path on the DSS server to the key file (.json or .p12) - Recommended, or the key as a JSON formatted string ");
                    }
                }
                break;
            case OAUTH:
                creds.oauthAppId = params.getOauth2ClientId();
                creds.oauthAppSecret = params.getOauth2ClientSecret();
                creds.oauthAuthorizationEndpoint = params.getOauth2AuthorizationEndpoint();
                creds.oauthTokenEndpoint = params.getOauth2TokenEndpoint();
                // Exchanges the stored refresh token, so resolving OAuth credentials makes a token
                // request every time.
                final OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx, getProxySettingsFromConnection(),false);
                creds.oauthRefreshToken = tokens.getRefreshToken();
                creds.oauthAccessToken = tokens.getAccessToken();
                // For example, an expiry Date of epoch millisecond 1700000000000 is stored as that
                // long, and a missing expiry is stored as -1.
                creds.oauthAccessTokenExpiresOn = tokens.getExpiresOn() == null ? -1 : tokens.getExpiresOn().getTime();
                break;
            case ENVIRONMENT:
                // The defaultIfBlank call turns the "" or null result into null, meaning no key
                // file; the default credential locator is then used when the credential is built.
                creds.keyPath = StringUtils.defaultIfBlank(getPrivateKeyPathOrNull(), null);

                if (creds.keyPath != null) {
                    final File keyFile = new File(creds.keyPath);
                    // The file exists here, because getPrivateKeyPathOrNull returns only existing
                    // ENVIRONMENT paths.
                    creds.keyLastModified = keyFile.lastModified();

                    if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(creds.keyPath).matches()) {
                        creds.keyJsonData = ConnectionUtils.getStringContentsAndCheckKeyFile(keyFile, ((DSSConnection)this).isPersonal(), "private key");
                    } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(creds.keyPath).matches()) {
                        creds.keyBase64Data = Base64.getEncoder().encodeToString(ConnectionUtils.getByteContentsAndCheckKeyFile(keyFile, ((DSSConnection)this).isPersonal(), "private key"));
                    }
                }
                break;
            // OAUTH, KEYPAIR and ENVIRONMENT are all handled above, so only authType is set here.
            default:
                break;
        }

        // For keyJsonData, we try to set the email as well
        if (StringUtils.isNotBlank(creds.keyJsonData) && StringUtils.isBlank(creds.keyEmail)) {
            final JsonObject parsed = JSON.parse(creds.keyJsonData, JsonObject.class);
            if (parsed.has("client_email")) {
                creds.keyEmail = parsed.getAsJsonPrimitive("client_email").getAsString();
            }
        }

        return creds;
    }

    /**
     * Read from the non-resolved params, since the flag needs no decryption or file access.
     */
    @Override
    default boolean hasRefreshTokenRotation() {
        final IGoogleAuth2Params params = this.getGoogleAuth2NonResolvedParams();
        return params.getRefreshTokenRotation();
    }

    /**
     * Fetches a fresh access token through getAccessToken without the OIDC ID token. Each call
     * decrypts and runs the token exchange.
     */
    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettingsFromConnection(),false).getAccessToken());
    }

    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettingsFromConnection(),false).getAccessToken());
    }

    /**
     * Decrypts the fields, builds a client for the token request, and then exchanges the user's
     * refresh token. The helper named getAccessTokenFromRefreshTokenAndUpdateIfNeeded may also
     * store an updated token. Failures come back unchecked as CodedRuntimeException.
     */
    default OAuth2Client.AccessTokenResult getAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings, boolean useOIDCIdToken) {
        final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        this.decryptFields(ctx, cryptoService);

        logger.info("Exchanging user's refresh token for an access token");

        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, useOIDCIdToken);
        } catch (DKUSecurityException e) {
            // Re-wrap with context
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            // Bad endpoint URIs, unparsable responses and IO errors are all reported as invalid
            // connection configuration.
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    /**
     * Convenience overload that wraps the auth context in a resolution context whose second
     * argument is null.
     */
    default OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings, boolean useOIDCIdToken) {
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings, useOIDCIdToken);
    }

    /**
     * Defaults to normal certificate checks. Implementers can override it, and the value is passed
     * both to the Google HTTP transport and to the OAuth2 client.
     */
    default boolean trustAnySSLCertificate() { return false; }

    @Override
    default OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Takes its cache setting from the connection's custom properties resolved for authCtx.
        return buildOAuth2Client(this.getGoogleAuth2NonResolvedParams(), proxySettings, ((DSSConnection)this).getDkuProperties(authCtx), this.trustAnySSLCertificate());
    }

    /**
     * Overload that keeps certificate checks on.
     */
    public static OAuth2Client buildOAuth2Client(IGoogleAuth2Params oAuth2Params, ProxySettings proxySettings, List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties) throws DKUSecurityException {
        return buildOAuth2Client(oAuth2Params, proxySettings, dkuProperties, false);
    }

    /**
     * Builds the OAuth2 client from the params. Blank endpoints fall back to the Google defaults,
     * and a blank scope falls back to the params' default scope.
     */
    public static OAuth2Client buildOAuth2Client(IGoogleAuth2Params oAuth2Params, ProxySettings proxySettings, List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties, boolean trustAllSSLCertificates) throws DKUSecurityException {
        final String authorizationEndpoint = StringUtils.defaultIfBlank(oAuth2Params.getOauth2AuthorizationEndpoint(), DEFAULT_GOOGLE_AUTHORIZATION_ENDPOINT);
        final String tokenEndpoint = StringUtils.defaultIfBlank(oAuth2Params.getOauth2TokenEndpoint(), DEFAULT_GOOGLE_TOKEN_ENDPOINT);

        logger.infoV("Using OAuth2 authorize endpoint '%s' and token endpoint '%s'", authorizationEndpoint, tokenEndpoint);

        final Params dkuPropertiesAsParams = getDkuPropertiesAsParams(dkuProperties);
        // Token caching is on unless the connection property "dku.connection.oauth.enableCache" is
        // set to false.
        final boolean useCache = dkuPropertiesAsParams.getBoolParam(
                "dku.connection.oauth.enableCache",
                true
        );

        // Offline access together with the consent prompt asks Google to issue a refresh token,
        // which the token exchange in getAccessToken depends on.
        return new OAuth2Client.Builder().authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(oAuth2Params.getOauth2ClientId())
                .clientSecret(oAuth2Params.getOauth2ClientSecret())
                .scope(StringUtils.defaultIfBlank(oAuth2Params.getOauth2Scope(), oAuth2Params.getDefaultOauth2Scope()))
                .accessType(OAuth2Client.AccessType.OFFLINE)
                .prompt(OAuth2Client.PromptType.CONSENT)
                .proxy(proxySettings)
                .trustAllSSLCertificates(trustAllSSLCertificates)
                .useAccessTokenCache(useCache)
                .build();
    }

    /**
     * Converts the custom properties into a Params lookup, so flags such as the cache toggle can
     * be read with defaults.
     */
    public static Params getDkuPropertiesAsParams(List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(dkuProperties);
    }

    /**
     * Treats a string as JSON when, after trimming, it starts with "{" and ends with "}". For
     * example, "  {\"a\":1} " is true and "key.json" is false; the content is not parsed.
     */
    public static boolean isJson(String s) {
        s = s.trim();
        return s.startsWith("{") && s.endsWith("}");
    }

    /**
     * Interface fields are implicitly static and final, so this single logger serves the default
     * and static methods above.
     */
    static final DKULogger logger = DKULogger.getLogger("dku.google");
}
