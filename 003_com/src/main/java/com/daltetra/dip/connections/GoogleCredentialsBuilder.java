/*
 * Builds Google credential objects for a connection in either the older GoogleCredential form or
 * the newer GoogleCredentials form, from inline JSON key text, a .json or .p12 key file path, an
 * OAuth2 token pair, or application default credentials (ADC). buildGoogleCredentials classifies
 * the trimmed secret key and dispatches to an AbstractGoogleCredentialsBuilder subclass. Inside a
 * CDE process, file contents, environment credentials and token refreshes come from the DSS server
 * over intercom calls, carried base64-encoded in SerializableGoogleCredentials. The new builder
 * runs optional service account impersonation and then optional WIF token exchange on its local,
 * JSON, P12 and OAuth2 results, and the old builder hands off to it when either option is set. A
 * static map caches remotely fetched private key last-modified times for five minutes.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials.IGoogleAuth2Params;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.gcp.GoogleCredentialsTransformations;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.auth.oauth2.TokenResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.util.Utils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpTransportFactory;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.IdToken;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.IdTokenProvider;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.ServiceAccountCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.UserCredentials;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

// Helper class to build GoogleCredential instances based on several different approaches
public class GoogleCredentialsBuilder {
    /**
     * Patterns are used with matches(), so the whole trimmed string must end in the extension, in
     * any letter case; for example "/keys/sa.JSON" matches while "/keys/sa.json.bak" does not.
     */
    private static final Pattern JSON_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.json", Pattern.CASE_INSENSITIVE);
    private static final Pattern P12_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.p12", Pattern.CASE_INSENSITIVE);

    /**
     * One cache entry: timestamp is the local time in milliseconds when the value was fetched, and
     * lastModified is the value the remote endpoint returned.
     */
    public static class PrivateKeyLastModified {
        public long timestamp;
        public long lastModified;
    };

    /**
     * Static cache keyed by keyPath and shared by all callers; entries are overwritten when stale
     * and never removed.
     */
    private static final Map<String, PrivateKeyLastModified> privateKeyLastModifieds = new HashMap<>();

    /**
     * Returns the cached value while it is younger than five minutes; otherwise asks the remote
     * endpoint, stores a fresh entry and returns it. The cache key is keyPath, but the remote
     * lookup is made by conn.name.
     */
    public static long getLastModified(String keyPath, ProcessType rmiTo, DSSConnection conn) throws IOException {

        PrivateKeyLastModified current = privateKeyLastModifieds.get(keyPath);
        // 5 * 60 * 1000L is 300000 ms: an entry fetched at t=0 is reused by a call at t=299999 and
        // refetched by a call at t=300000.
        if (current != null && System.currentTimeMillis() - current.timestamp < 5 * 60 * 1000L) {
            return current.lastModified;
        }
        current = new PrivateKeyLastModified();
        CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchInfo(rmiTo);
        current.lastModified = CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo, "/connections/get-private-key-last-modified", Long.class, "name", conn.name);
        current.timestamp = System.currentTimeMillis();

        privateKeyLastModifieds.put(keyPath, current);

        return current.lastModified;
    }

    /**
     * Carries raw credential bytes as a base64 string together with the SDK form they are meant
     * for, so they can travel as JSON between the CDE process and the server; data stays null when
     * no credentials file was found.
     */
    public static class SerializableGoogleCredentials {
        private enum CredentialType {
            OLD,
            NEW
        }
        private final String data;
        private final CredentialType credentialType;

        /**
         * Produces the "no data" payload; buildGoogleCredentials tests data for null to switch to
         * per-refresh remote token fetching.
         */
        public SerializableGoogleCredentials(CredentialType credentialType) {
            data = null;
            this.credentialType = credentialType;
        }

        /**
         * Encodes the bytes once at construction so the object holds only a string and an enum.
         */
        public SerializableGoogleCredentials(byte[] data, CredentialType credentialType) {
            this.data = Base64.encodeBase64String(data);
            this.credentialType = credentialType;
        }

        /**
         * Decodes the stored base64 back to the original bytes; callers check data for null before
         * using this.
         */
        public InputStream toInputStream() {
            return new ByteArrayInputStream(Base64.decodeBase64(data));
        }
    }

    // Generic interface to build GoogleCredentials
    public static abstract class AbstractGoogleCredentialsBuilder<T> {
        /**
         * Sent to the server with each intercom request so it tags the returned payload with this
         * builder's SDK form (OLD or NEW).
         */
        SerializableGoogleCredentials.CredentialType credentialType;
        protected final CredentialResolutionContext ctx;
        protected final ConnectionWithGoogleAuthCredentials conn;

        public AbstractGoogleCredentialsBuilder(SerializableGoogleCredentials.CredentialType credentialType, CredentialResolutionContext ctx, ConnectionWithGoogleAuthCredentials conn) {
            this.credentialType = credentialType;
            this.ctx = ctx;
            this.conn = conn;
        }


        /**
         * Asks the server for its environment credentials for this execution, identified by the
         * DKU_EXECUTION_ID environment variable. The assert only runs when assertions are enabled,
         * and try-with-resources closes the intercom client after the single request.
         */
        protected SerializableGoogleCredentials getSerializableGoogleCredentialsFromJEK() throws IOException {
            assert (ApplicationConfigurator.getProcessType() == ProcessType.CDE);
            String executionId = System.getenv("DKU_EXECUTION_ID");
            try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                return apiClient.postFormToJSON("/tintercom/connections/get-google-credentials-from-environment", SerializableGoogleCredentials.class,
                        "executionId", executionId, "credentialType", credentialType);
            }
        }

        /**
         *
         * @param path private key path from local file system,
         *             could be local to DSS or to DSS running inside a CDE environment
         * @return InputStream from local file system
         * @throws IOException
         */
        public InputStream getInputStream(String path) throws IOException {
            // Pulls the Path from the local file system
            // When running inside a CDE environment, this input stream is retrieved through an intercom call to DSS server
            if (ApplicationConfigurator.getProcessType() == ProcessType.CDE) {
                // In CDE the path is resolved on the server side; the file comes back
                // base64-encoded and is decoded into an in-memory stream.
                String executionId = System.getenv("DKU_EXECUTION_ID");
                try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                    SerializableGoogleCredentials credentials = apiClient.postFormToJSON(
                            "/tintercom/connections/get-google-credentials-from-file",
                            SerializableGoogleCredentials.class,
                            "executionId",
                            executionId,
                            "path",
                            path,
                            "credentialType",
                            credentialType);
                    return credentials.toInputStream();
                }
            } else {
                // Outside CDE the file is opened directly; the caller owns and must close the
                // stream, as buildGoogleCredentials does with try-with-resources.
                return Files.newInputStream(Paths.get(path));
            }
        }

        // Build credentials from local environment (ie. ApplicationDefaultCredentials)
        abstract T buildFromLocalEnvironment() throws IOException;

        /**
         * Builds a credential that holds no secret itself and obtains every access token refresh
         * through tokenFetch.
         */
        abstract T buildFromRemoteEnvironment(RawTokenResponseFetcher tokenFetch) throws IOException;

        // Build from the Json key file content
        abstract T buildFromJson(InputStream stream) throws IOException;

        /**
         * Convenience overload that encodes inline JSON as UTF-8 and delegates to the stream
         * version.
         */
        T buildFromJson(String data) throws IOException {
            return buildFromJson(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        }

        // Build from the P12 file (Old google API)
        abstract T buildFromP12(InputStream stream, String serviceAccountId) throws GeneralSecurityException, IOException;

        /**
         * Decodes base64 text with the basic java.util.Base64 decoder, which throws
         * IllegalArgumentException on characters outside that alphabet, then delegates to the
         * stream version.
         */
        T buildFromP12(String base64Data, String serviceAccountId) throws GeneralSecurityException, IOException {
            return buildFromP12(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64Data)),serviceAccountId);
        }

        // Build from an OAuth2 token pair
        abstract T buildFromOauth2(String appId, String appSecret, String refreshToken, String accessToken, long accessTokenExpiresOn, String tokenEndpoint) throws IOException;
    }

    // SDK implementation based on com.google.api.client.googleapis.auth.oauth2.GoogleCredential class (deprecated)
    public static class OldGoogleCredentialsBuilder extends AbstractGoogleCredentialsBuilder<GoogleCredential> {
        /**
         * Transport used for token requests, and passed on to the new builder when it is delegated
         * to.
         */
        private final HttpTransport httpTransport;

        public OldGoogleCredentialsBuilder(HttpTransport httpTransport, CredentialResolutionContext ctx, ConnectionWithGoogleAuthCredentials conn) {
            super(SerializableGoogleCredentials.CredentialType.OLD, ctx, conn);
            this.httpTransport = httpTransport;
        }

        // Build credentials from local environment (ie. ApplicationDefaultCredentials)
        public GoogleCredential buildFromLocalEnvironment() throws IOException {
            // With impersonation or WIF configured, the new builder does all the work and only its
            // current access token string is kept, in a GoogleCredential built without transport,
            // client secrets or refresh token.
            IGoogleAuth2Params params = conn.getGoogleAuth2NonResolvedParams();
            if (params.isImpersonateServiceAccountAfterInitialAuth() || params.isPerformWIFTokenExchange()) {
                GoogleCredentials newCreds = new NewGoogleCredentialsBuilder(httpTransport, ctx, conn).buildFromLocalEnvironment();
                return new GoogleCredential.Builder().build().setAccessToken(newCreds.getAccessToken().getTokenValue());
            }
            // Otherwise plain ADC lookup through the old SDK, with the configured transport and
            // the default JSON factory.
            return GoogleCredential.getApplicationDefault(httpTransport, Utils.getDefaultJsonFactory());
        }

        public GoogleCredential buildFromRemoteEnvironment(RawTokenResponseFetcher tokenFetch) throws IOException {
            // Anonymous subclass whose refresh hook calls tokenFetch each time and converts the
            // raw response to the old SDK's TokenResponse.
            return new GoogleCredential(){
                @Override
                protected TokenResponse executeRefreshToken() throws IOException {
                    GoogleCredentialCache.RawTokenResponse rawTokenResponse = tokenFetch.get();
                    return rawTokenResponse.toTokenResponse();
                }
            };
        }

        // Build from the Json key file content
        public GoogleCredential buildFromJson(InputStream stream) throws IOException {
            // Same delegation rule as buildFromLocalEnvironment: the new builder consumes the
            // stream and only the token value is kept.
            IGoogleAuth2Params params = conn.getGoogleAuth2NonResolvedParams();
            if (params.isImpersonateServiceAccountAfterInitialAuth() || params.isPerformWIFTokenExchange()) {
                GoogleCredentials newCreds = new NewGoogleCredentialsBuilder(httpTransport, ctx, conn).buildFromJson(stream);
                return new GoogleCredential.Builder().build().setAccessToken(newCreds.getAccessToken().getTokenValue());
            }
            // The parsed credential is rebuilt so that token requests use the configured
            // transport.
            GoogleCredential credential = GoogleCredential
                .fromStream(stream)
                .toBuilder()
                .setTransport(httpTransport)
                .build();
            logger.debug("Built GoogleCredential with service account id: " + credential.getServiceAccountId()
                + " tokenServerURL= " + credential.getTokenServerEncodedUrl());
            // A JSON key without a client_email yields a null service account id, and it is
            // rejected with a coded configuration error.
            if (credential.getServiceAccountId() == null) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid private key. This is not a service account key or the 'client_email' field is missing.");
            }
            return credential;
        }

        // Build from the P12 file (Old google API)
        public GoogleCredential buildFromP12(InputStream stream, String serviceAccountEmail) throws GeneralSecurityException, IOException {
            // The email check runs before the delegation branch, so a blank email fails whatever
            // the impersonation and WIF settings are.
            if (StringUtils.isBlank(serviceAccountEmail)) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Service account email should be filled when using a .p12 file as secret key.");
            }
            // Same delegation rule as the other old builder methods.
            IGoogleAuth2Params params = conn.getGoogleAuth2NonResolvedParams();
            if (params.isImpersonateServiceAccountAfterInitialAuth() || params.isPerformWIFTokenExchange()) {
                GoogleCredentials newCreds = new NewGoogleCredentialsBuilder(httpTransport, ctx, conn).buildFromP12(stream, serviceAccountEmail);
                return new GoogleCredential.Builder().build().setAccessToken(newCreds.getAccessToken().getTokenValue());
            }
            // Service account credential from the P12 key with an empty scope list.
            return new GoogleCredential.Builder()
                .setTransport(httpTransport)
                .setJsonFactory(Utils.getDefaultJsonFactory())
                .setServiceAccountId(serviceAccountEmail)
                .setServiceAccountPrivateKeyFromP12File(stream)
                .setServiceAccountScopes(new ArrayList<>())
                .build();
        }

        // Build from an OAuth2 token pair
        GoogleCredential buildFromOauth2(String appId, String appSecret, String refreshToken, String accessToken, long accessTokenExpiresOn, String tokenEndpoint) throws IOException {
            // Same delegation rule as the other old builder methods.
            IGoogleAuth2Params params = conn.getGoogleAuth2NonResolvedParams();
            if (params.isImpersonateServiceAccountAfterInitialAuth() || params.isPerformWIFTokenExchange()) {
                GoogleCredentials newCreds = new NewGoogleCredentialsBuilder(httpTransport, ctx, conn).buildFromOauth2(appId, appSecret, refreshToken, accessToken, accessTokenExpiresOn, tokenEndpoint);
                return new GoogleCredential.Builder().build().setAccessToken(newCreds.getAccessToken().getTokenValue());
            }
            // Client secrets and token endpoint go to the builder; the refresh and access tokens
            // are set on the built credential.
            return new GoogleCredential.Builder().setTransport(httpTransport)
                .setJsonFactory(Utils.getDefaultJsonFactory())
                .setClientSecrets(appId, appSecret)
                .setTokenServerEncodedUrl(tokenEndpoint)
                .build()
                .setRefreshToken(refreshToken)
                .setAccessToken(accessToken);
        }
    }

    // SDK implementation based on com.google.auth.oauth2.GoogleCredentials class
    public static class NewGoogleCredentialsBuilder extends AbstractGoogleCredentialsBuilder<GoogleCredentials> {
        /**
         * The factory lambda hands out the same transport instance on every request.
         */
        private final HttpTransportFactory httpTransportFactory;

        public NewGoogleCredentialsBuilder(HttpTransport httpTransport, CredentialResolutionContext ctx, ConnectionWithGoogleAuthCredentials conn) {
            super(SerializableGoogleCredentials.CredentialType.NEW, ctx, conn);
            this.httpTransportFactory = () -> { return httpTransport; };
        }

        // Build credentials from local environment (ie. ApplicationDefaultCredentials)
        public GoogleCredentials buildFromLocalEnvironment() throws IOException {
            logger.debug("Building GoogleCredentials from local environment (ADC)");
            // Order matters: impersonation runs first, so a WIF exchange mints its ID token from
            // the impersonated identity.
            GoogleCredentials creds = GoogleCredentials.getApplicationDefault(httpTransportFactory);
            logger.debug("Got ADC credentials, universeDomain=" + creds.getUniverseDomain());
            creds = exchangeForServiceAccountTokenIfRequired(creds);
            creds = performWIFTokenExchangeIfRequired(creds);
            return creds;
        }

        public GoogleCredentials buildFromRemoteEnvironment(RawTokenResponseFetcher tokenFetch) throws IOException {
            return new GoogleCredentials() {
                private static final long serialVersionUID = 1L;

                @Override
                public AccessToken refreshAccessToken() throws IOException {
                    GoogleCredentialCache.RawTokenResponse rawTokenResponse = tokenFetch.get();
                    return rawTokenResponse.toAccessToken();
                }
            };
        }

        // Build from the Json key file content
        public GoogleCredentials buildFromJson(InputStream stream) throws IOException {
            logger.debug("Building GoogleCredentials from JSON key");
            // The type of credential returned depends on the JSON content; the debug line adds
            // email and token URI only for service account keys.
            GoogleCredentials creds = GoogleCredentials.fromStream(stream, httpTransportFactory);
            logger.debug("Read credentials type=" + creds.getAuthenticationType() +
                    " universeDomain=" + creds.getUniverseDomain() +
                    (creds instanceof ServiceAccountCredentials ?
                            (" serviceAccountEmail=" + ((ServiceAccountCredentials)creds).getClientEmail() +
                            " tokenServerURL=" + ((ServiceAccountCredentials)creds).getTokenServerUri())
                            : ""));
            creds = exchangeForServiceAccountTokenIfRequired(creds);
            creds = performWIFTokenExchangeIfRequired(creds);
            return creds;
        }

        // Build from the P12 file
        public GoogleCredentials buildFromP12(InputStream stream, String serviceAccountId) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
            // P12 parsing is delegated; the result then goes through the same impersonation and
            // WIF steps as the other builders.
            GoogleCredentials creds = GoogleCredentialsTransformations.readServiceAccountCredentialsFromP12(stream, serviceAccountId, httpTransportFactory);
            creds = exchangeForServiceAccountTokenIfRequired(creds);
            creds = performWIFTokenExchangeIfRequired(creds);
            return creds;
        }

        // Build from an OAuth2 token pair
        GoogleCredentials buildFromOauth2(String appId, String appSecret, String refreshToken, String accessToken, long accessTokenExpiresOn, String tokenEndpoint) throws IOException {
            // The endpoint is parsed first so that a malformed string surfaces as an IOException,
            // matching the method's declared exceptions.
            URI uri;
            try {
                uri = new URI(tokenEndpoint);
            } catch (URISyntaxException e) {
                throw new IOException("Bad token endpoint", e);
            }
            // A positive accessTokenExpiresOn is taken as epoch milliseconds; zero or a negative
            // value leaves the token without an expiry date.
            GoogleCredentials creds = UserCredentials.newBuilder()
                    .setHttpTransportFactory(httpTransportFactory)
                    .setAccessToken(new AccessToken(accessToken, accessTokenExpiresOn > 0 ? new Date(accessTokenExpiresOn) : null))
                    .setRefreshToken(refreshToken)
                    .setClientId(appId)
                    .setClientSecret(appSecret)
                    .setTokenServerUri(uri)
                    .build();
            creds = exchangeForServiceAccountTokenIfRequired(creds);
            creds = performWIFTokenExchangeIfRequired(creds);
            return creds;
        }

        /**
         * Returns creds unchanged unless impersonation is enabled. The target email is expanded
         * through the VariablesContext of the connection for the authenticating user in
         * ctx.authCtx before impersonating. A null or empty email is a configuration error.
         */
        private GoogleCredentials exchangeForServiceAccountTokenIfRequired(GoogleCredentials creds) throws IOException {
            IGoogleAuth2Params params = conn.getGoogleAuth2NonResolvedParams();
            if (params.isImpersonateServiceAccountAfterInitialAuth()) {
                String serviceAccountEmail = params.getServiceAccountToImpersonateAfterInitialAuth();
                if (serviceAccountEmail != null && !serviceAccountEmail.isEmpty()) {
                    VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForConnectionAndUser(null, ctx.authCtx);
                    serviceAccountEmail = vc.expandAllowUnresolved(serviceAccountEmail);
                    logger.info("Impersonating a service account after initial auth: " + serviceAccountEmail);
                    return GoogleCredentialsTransformations.impersonateServiceAccount(creds, serviceAccountEmail, params.getUniverseDomain());
                } else {
                    throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Service account email should be filled when 'Impersonate a service account after initial auth' is checked.");
                }
            }
            return creds;
        }

        /**
         * Returns creds unchanged unless WIF exchange is enabled. When enabled, audience and
         * endpoint must be non-blank, or an IllegalArgumentException (not a coded error) is
         * thrown. The incoming credential then supplies an ID token that is exchanged for new
         * credentials, which replace it.
         */
        private GoogleCredentials performWIFTokenExchangeIfRequired(GoogleCredentials creds) throws IOException {
            IGoogleAuth2Params params = conn.getGoogleAuth2NonResolvedParams();
            if (params.isPerformWIFTokenExchange()) {
                logger.info("Performing WIF token exchange (external -> WIF token)");
                if(StringUtils.isBlank(params.getWIFTokenAudience())) {
                    throw new IllegalArgumentException("Missing WIF token audience");
                }
                if(StringUtils.isBlank(params.getWIFTokenEndpoint())) {
                    throw new IllegalArgumentException("Missing WIF token endpoint");
                }

                // The cast requires creds to implement IdTokenProvider, or a ClassCastException
                // follows. The token is requested for the pool provider's incoming audience and
                // includes the email claim.
                IdToken idToken = ((IdTokenProvider)creds).idTokenWithAudience(params.getWIFPoolProviderIncomingAudience(), List.of(IdTokenProvider.Option.INCLUDE_EMAIL));
                String idTokenWithWithProviderIncomingAudience = idToken.getTokenValue();
                // The log line carries the token body without its signature part.
                logger.info("Got idTokenWithWithProviderIncomingAudience:  " + PerUserOAuth2Helper.extractTokenAsJWTMainPartWithoutSignature(idTokenWithWithProviderIncomingAudience));
                creds = GoogleCredentialsTransformations.exchangeIdTokenForWorkloadIdentity(idTokenWithWithProviderIncomingAudience, params.getWIFTokenAudience(), params.getWIFTokenEndpoint(), params.getUniverseDomain());
                logger.info("Obtained WIF creds: " + creds);
            }
            return creds;
        }
    }

    /**
     * Supplies a raw token response on demand; getRefreshAccessTokenFromJEK matches it as a method
     * reference.
     */
    public interface RawTokenResponseFetcher {
        GoogleCredentialCache.RawTokenResponse get() throws IOException;
    }

    /**
     * Each call makes a fresh intercom request for this execution's access token, so every
     * credential refresh reaches the server.
     */
    private static GoogleCredentialCache.RawTokenResponse getRefreshAccessTokenFromJEK() throws IOException {
        assert (ApplicationConfigurator.getProcessType() == ProcessType.CDE);
        String executionId = System.getenv("DKU_EXECUTION_ID");
        try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
            return apiClient.postFormToJSON(
                    "/tintercom/connections/refresh-google-credential-access-token",
                    GoogleCredentialCache.RawTokenResponse.class,
                    "executionId", executionId);
        }
    }

    /**
     * Public entry for the new SDK form: wraps the transport, context and connection in a
     * NewGoogleCredentialsBuilder and runs the shared dispatch.
     */
    public GoogleCredentials buildNewGoogleCredentials(HttpTransport httpTransport, String secretKey, String serviceAccountId, boolean useADC, CredentialResolutionContext ctx, ConnectionWithGoogleAuthCredentials conn) {
        NewGoogleCredentialsBuilder googleCredentialsBuilder = new NewGoogleCredentialsBuilder(httpTransport, ctx, conn);
        return buildGoogleCredentials(googleCredentialsBuilder, secretKey, serviceAccountId, useADC);
    }

    /**
     * Checks run in order: blank key without ADC, ADC, inline JSON, .json path, .p12 path,
     * otherwise error. ADC wins even when a key is present. A null key counts as blank. Every
     * failure is rethrown as a coded configuration error. For example, "  {...}  " is inline JSON,
     * "/k/sa.P12" is a P12 file, and "/k/sa.pem" is rejected.
     */
    private  <T> T buildGoogleCredentials(AbstractGoogleCredentialsBuilder<T> credentialsBuilder, String secretKey, String serviceAccountId, boolean useADC) {

        String trimmedSecretKey = (secretKey != null) ? secretKey.trim() : "";
        if (StringUtils.isBlank(trimmedSecretKey) && !useADC) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Secret key should not be left blank");
        } else if (useADC) {
            try {
                // In CDE the server's environment credentials are used rather than the CDE
                // process's own environment.
                if (ApplicationConfigurator.getProcessType() == ProcessType.CDE) {
                    SerializableGoogleCredentials credentials = credentialsBuilder.getSerializableGoogleCredentialsFromJEK();
                    // Null data means the server found no credentials file, so every token refresh
                    // is delegated to the server instead.
                    if (credentials.data == null){
                        return credentialsBuilder.buildFromRemoteEnvironment(GoogleCredentialsBuilder::getRefreshAccessTokenFromJEK);
                    }
                    return credentialsBuilder.buildFromJson(credentials.toInputStream());
                }
                // Outside CDE, ADC is resolved in this process.
                return credentialsBuilder.buildFromLocalEnvironment();
            } catch (IOException e) {
                // Any IOException raised on the ADC paths surfaces with this single message.
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied JSON string.", e);
            }
        } else if (isJson(trimmedSecretKey)) {
            try {
                // Inline JSON is read from the trimmed text encoded as UTF-8.
                return credentialsBuilder.buildFromJson(new ByteArrayInputStream(trimmedSecretKey.getBytes(Charsets.UTF_8)));
            } catch (IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied JSON string.", e);
            }
        } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(trimmedSecretKey).matches()) {
            /* Path to a file ending with '.json' */
            try (InputStream stream = credentialsBuilder.getInputStream(trimmedSecretKey)) {
                return credentialsBuilder.buildFromJson(stream);
            } catch (IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied JSON file.", e);
            }
        } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(trimmedSecretKey).matches()) {
            /* Path to a file ending with '.p12' */
            try (InputStream stream = credentialsBuilder.getInputStream(trimmedSecretKey)) {
                // serviceAccountId is needed because a P12 file holds only the key; the old
                // builder rejects it when blank.
                return credentialsBuilder.buildFromP12(stream, serviceAccountId);
            } catch (GeneralSecurityException | IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied P12 file.", e);
            }
        } else {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid secret key file path. Only .json files are accepted.");
        }
    }

    /**
     * Looks for the GOOGLE_APPLICATION_CREDENTIALS file first and falls back to the gcloud default
     * file under the user's home when that variable is blank or points to a missing file. valueOf
     * accepts only "OLD" or "NEW" and throws IllegalArgumentException for anything else.
     */
    public static SerializableGoogleCredentials getSerializableCredentialFromEnvironment(String credentialTypeStr) throws IOException {
        SerializableGoogleCredentials.CredentialType credentialType = SerializableGoogleCredentials.CredentialType.valueOf(credentialTypeStr);

        String filePath = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
        if (StringUtils.isBlank(filePath) || !new File(filePath).exists()) {
            // If user.home is unset, the empty default makes the path relative, and
            // getAbsolutePath resolves it against the working directory.
            filePath = new File(new File(System.getProperty("user.home", ""),".config"), "gcloud/application_default_credentials.json").getAbsolutePath();
        }
        if (new File(filePath).exists()) {
            try (FileInputStream is = new FileInputStream(filePath)){
                return new SerializableGoogleCredentials(IOUtils.toByteArray(is), credentialType);
            }
        }
        // No file at either location gives the empty payload, which callers treat as a signal to
        // fetch tokens remotely.
        return new SerializableGoogleCredentials(credentialType);
    }

    /**
     * Reads the whole file at the given path into a payload; a missing file throws
     * FileNotFoundException instead of returning an empty payload.
     */
    public static SerializableGoogleCredentials getSerializableCredentialFromPath(String filePath, String credentialTypeStr) throws IOException {
        SerializableGoogleCredentials.CredentialType credentialType = SerializableGoogleCredentials.CredentialType.valueOf(credentialTypeStr);

        try (FileInputStream is = new FileInputStream(filePath)){
            return new SerializableGoogleCredentials(IOUtils.toByteArray(is), credentialType);
        }
    }

    /**
     * Only the first and last non-blank characters are checked, with no parsing: "{x}" counts as
     * JSON, while a key path never does unless it is wrapped in braces.
     */
    public static boolean isJson(String text) {
        String trimmed = text.trim();
        return trimmed.startsWith("{") && trimmed.endsWith("}");
    }

    /**
     * Static logger shared by the nested builder classes for their debug and info output.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.google.credentials");
}
