/*
 * Describes an Elasticsearch or OpenSearch connection and turns its stored settings into ready
 * HTTP clients for index listing and mapping reads. getHttpClient picks a validating or
 * non-validating Apache client and applies proxy settings. It attaches headers from a JSON
 * connection property and from an optional pluggable provider class. It then wires authentication
 * by auth type: basic credentials, an OAuth2 bearer-header refresher, or an AWS SigV4 request
 * signer. Host and header values are expanded through VariablesService contexts per user and
 * optional project, and the password, OAuth2 client secret and custom AWS provider params are
 * encrypted and decrypted in place on params.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchHttpClient;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntityEnclosingRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpFullRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpMethod;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.auth.spi.signer.SignedRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * All configuration lives in the params field; most methods read it, and getAWSResolvedCredentials
 * and the encrypt and decrypt hooks also write to it.
 */
public class ElasticSearchConnection extends DSSConnection
        implements VectorStoreConnection, ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials, ConnectionWithAWSAuthCredentials {
    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.ELASTICSEARCH;
    }

    @Override
    public String getConnectionName() {
        return name;
    }

    public static class ElasticSearchManagedDatasetNamingRule {
        public String indexNameDatasetNamePrefix;
        public String indexNameDatasetNameSuffix;
    }

    /**
     * Every string here is variable-expanded in buildDefaultOAuth2Client, and clientSecret is
     * encrypted and decrypted alongside the password under the field label "OAuth2 client secret".
     */
    public static class OAuth2Params {
        public String clientId;
        public String clientSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        public boolean refreshTokenRotation;
    }

    /**
     * service.name becomes the SigV4 signing name and region is mandatory once an AWS auth type
     * builds a signer; the serverless default also switches the test URL to "_cat/indices".
     */
    public static class AWSParams extends AWSAuthParams {
        public AWSServiceType service = AWSServiceType.OPENSEARCH_SERVERLESS;
        public String region;
    }

    public static class Params extends DkuConnectionParams {
        public String host;
        public String username;
        public String password;

        /**
         * Together with host and ssl this forms the base URL in getServerAddress; 9200 applies
         * when nothing else is set.
         */
        public int port = 9200;
        public boolean ssl = false;

        /**
         * Read only when ssl is also true; with plain http the flag has no effect on the client
         * chosen.
         */
        public boolean trustAnySSLCertificate = false;

        public ElasticSearchDialect dialect = ElasticSearchDialect.ES_LE_2;
        /**
         * Source of the "dku.connection.elasticsearch.additionalRequestHeadersJson" and
         * "dku.connection.oauth.enableCache" properties, which are read through
         * getDkuPropertiesAsParams.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        // Specific to index management
        public ElasticSearchManagedDatasetNamingRule namingRule = new ElasticSearchManagedDatasetNamingRule();

        // Specific querying params
        public AuthType authType = AuthType.NONE;
        public OAuth2Params oauth = new OAuth2Params();
        public AWSParams aws = new AWSParams();

        // Specific advanced high-level settings
        public static final long DEFAULT_REFRESH_WAIT_MAX_DELAY_MS = 90_000;
        public static final long DEFAULT_REFRESH_WAIT_DELAY_MS = 20_000;
        public static final long DEFAULT_CONCURRENT_DELETE_DELAY_MS = 500;
        public static final long DEFAULT_MAX_RETRIES_ON_DELETE_INDEX = 5;
    }

    public Params params = new Params();

    /**
     * Each AWS constant carries the credential mode that getAWSResolvedCredentials copies into
     * params.aws; the three non-AWS constants carry null, which is exactly what isAwsSpecific
     * tests.
     */
    public enum AuthType {
        NONE(null),
        PASSWORD(null),
        OAUTH2_APP(null),
        AWS_KEYPAIR(AWSCredentialMode.KEYPAIR),
        AWS_ENVIRONMENT(AWSCredentialMode.ENVIRONMENT),
        AWS_STS(AWSCredentialMode.STS_ASSUME_ROLE),
        AWS_CUSTOM(AWSCredentialMode.CUSTOM_PROVIDER);

        public final AWSCredentialMode awsCredentialMode;

        AuthType(AWSCredentialMode awsCredentialMode) {
            this.awsCredentialMode = awsCredentialMode;
        }

        public boolean isAwsSpecific() {
            return awsCredentialMode != null;
        }
    }

    /**
     * The string is passed as the SigV4 service signing name, so it must be the value AWS expects
     * for that service.
     */
    public enum AWSServiceType {
        OPENSEARCH_SERVERLESS("aoss"),
        OPENSEARCH_HOSTED("es");

        public final String name;

        AWSServiceType(String name) {
            this.name = name;
        }
    }

    /**
     * Implementations are named by the "dku.connections.elasticsearch.headerProvider" property and
     * instantiated through a no-argument constructor on every getHttpClient call; header names are
     * used as returned, while values are variable-expanded.
     */
    public interface ElasticSearchConnectionHeaderProvider {
        List<Pair<String, String>> getHeaders(ElasticSearchConnection connection,
                                              AuthCtx authCtx, @Nullable String projectKey);
    }

    public ElasticSearchConnection() {

    }

    /**
     * Only name, host, port and dialect are set; ssl, auth type and every other parameter keep
     * their Params defaults.
     */
    public ElasticSearchConnection(String name, String host, int port, ElasticSearchDialect dialect) {
        this.name = name;
        this.params.host = host;
        this.params.port = port;
        this.params.dialect = dialect;
    }

    public String getServerAddress() {
        return (this.params.ssl ? "https" : "http") + "://" + this.params.host + ":" + this.params.port + "/";
    }

    public String getTestURL() {
        String url = getServerAddress();
        if(isAWSOpenSearchServerless())
            url += "_cat/indices";
        return url;
    }

    /**
     * Both conditions are needed, so a PASSWORD or OAUTH2_APP connection counts as non-serverless
     * even if the aws.service field still holds its serverless default.
     */
    public boolean isAWSOpenSearchServerless() {
        return this.params.authType.isAwsSpecific()
                && this.params.aws.service == AWSServiceType.OPENSEARCH_SERVERLESS;
    }

    /**
     * The caller owns the returned client and must close it, as listIndexes and
     * getKnowledgeBankSchema do with try-with-resources; the headers and any AWS credentials are
     * resolved once, here, rather than per request.
     */
    public ElasticSearchHttpClient getHttpClient(AuthCtx authCtx,
                                                 @Nullable String projectKey)
            throws DKUSecurityException, IOException {

        final DefaultHttpClient client;


        // Certificate validation is dropped only when both flags are set.
        if (this.params.ssl && this.params.trustAnySSLCertificate) {
            client = ConnectionUtils.newNonValidatingHttpClient();
        } else {
            client = new DefaultHttpClient();
        }

        // Any failure below, including a missing AWS region, a bad header JSON or an unresolvable
        // provider class, shuts down the connection manager before rethrowing the original
        // Throwable, so a half-built client does not keep connections open.
        try {
            client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);

            ProxyUtils.applyProxySettings(getProxySettings(), client);

            // JSON-property headers come first and provider headers follow; duplicates across the
            // two lists are both kept.
            final List<Header> headers = new ArrayList<>(getAdditionalHeaders(authCtx, projectKey));
            headers.addAll(getCustomHeaders(authCtx, projectKey));

            ElasticSearchHttpClient.CredentialsRefresher credentialsRefresher = null;
            ElasticSearchHttpClient.RequestSigner requestSigner = null;

            switch(this.params.authType) {
                case NONE:
                    break;
                // creds is null when no username is set, and then no credentials are registered.
                // The AuthScope is bound only to host and port, not to the scheme.
                case PASSWORD:
                    try {
                        ICredentialsService.BasicCredential creds = getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);

                        if (creds != null) {
                            final String username = creds.user;
                            final String password = creds.password;
                            final HttpHost httpHost = new HttpHost(this.params.host, this.params.port);
                            client.getCredentialsProvider().setCredentials(new AuthScope(httpHost),
                                    new UsernamePasswordCredentials(username, password));
                        }
                        break;
                    } catch (DKUSecurityException | IOException e) {
                        logger.warn("Couldn't refresh credentials", e);
                        break;
                    }
                // The lambda defers token retrieval to ElasticSearchHttpClient and captures
                // authCtx only; the getAccessToken overload it calls passes a null project key.
                case OAUTH2_APP:
                    credentialsRefresher = () -> {
                        OAuth2Client.AccessTokenResult accessTokenResult = getAccessToken(authCtx, getProxySettings());
                        return new BasicHeader("Authorization", "Bearer " + accessTokenResult.getAccessToken());
                    };
                    break;
                // Credentials are resolved before the signer exists; a null result raises
                // IOException and a blank region raises IllegalArgumentException, both handled by
                // the shutdown catch below.
                case AWS_KEYPAIR:
                case AWS_ENVIRONMENT:
                case AWS_STS:
                case AWS_CUSTOM:
                    requestSigner = getAWSRequestSigner(getAWSResolvedCredentials(authCtx, projectKey));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown auth type: " + this.params.authType);
            }

            return new ElasticSearchHttpClient(client, headers, credentialsRefresher, requestSigner);
        } catch (Throwable t) {
            client.getConnectionManager().shutdown();
            throw t;
        }
    }

    /**
     * The per-index counts from listIndicesWithCount are discarded, and only the index names
     * become list items.
     */
    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx,
                                           @Nullable String projectKey) throws IOException, DKUSecurityException {
        try (ElasticSearchHttpClient client = getHttpClient(authCtx, projectKey)) {
            Map<String, Integer> indices = ElasticSearchUtils.listIndicesWithCount(client, getServerAddress());
            return indices.keySet().stream().map(IndexListItem::new).toList();
        }
    }

    /**
     * A blank index name returns an empty mutable list without any network call.
     */
    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx,
                                              @Nullable String projectKey,
                                              String indexName)
            throws IOException, DKUSecurityException {

        if (StringUtils.isBlank(indexName)) {
            return new ArrayList<>();
        }

        try (ElasticSearchHttpClient client = getHttpClient(authCtx, projectKey)) {
            final HttpGet req = new HttpGet(getServerAddress() + indexName + "/_mapping");
            final HttpResponse resp = client.execute(req, false, "Mapping get failed on: /" + indexName + "/_mapping");
            try {
                final String response = ElasticSearchUtils.tryToGetString(resp.getEntity().getContent());
                return ElasticSearchIndex.parseFirstIndexMappingProperties(response);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        }
    }

    /**
     * The region check runs once when the signer is created, not on each request. For each
     * request, the lambda copies the URI, method, headers and body into an SDK request, signs it,
     * and then replaces the Apache request's headers with the signed set.
     */
    private ElasticSearchHttpClient.RequestSigner getAWSRequestSigner(AwsCredentials credentials) {
        if(StringUtils.isBlank(this.params.aws.region)) {
            throw new IllegalArgumentException("\"Region\" parameter is not defined for AWS Authentication");
        }

        return r -> {
            URI uri = r.getURI();
            AwsV4HttpSigner signer = AwsV4HttpSigner.create();
            SdkHttpFullRequest.Builder fullRequestBuilder = SdkHttpFullRequest.builder()
                    .uri(uri)
                    .method(SdkHttpMethod.fromValue(r.getMethod()));

            for (Header h : r.getAllHeaders()) {
                fullRequestBuilder.appendHeader(h.getName(), h.getValue());
            }

            String body = null;
            // Only requests that can carry a body are inspected, and the body is read fully as
            // UTF-8 so the signer can hash the payload.
            if (r instanceof HttpEntityEnclosingRequest reqWithBody) {
                HttpEntity entity = reqWithBody.getEntity();
                if (entity != null) {
                    body = new String(entity.getContent().readAllBytes(), StandardCharsets.UTF_8);
                }
            }

            // A copy is needed because body is reassigned and cannot be captured by the payload
            // lambda; the supplier recreates a fresh stream from the string each time it is
            // called.
            String finalBody = body;
            SignedRequest req = signer.sign(b ->
                    b.identity(credentials)
                            .request(fullRequestBuilder.build())
                            .payload(finalBody != null ? () -> IOUtils.toInputStream(finalBody, StandardCharsets.UTF_8) : null)
                            .putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, this.params.aws.service.name)
                            .putProperty(AwsV4HttpSigner.REGION_NAME, this.params.aws.region));

            // This replaces every header, not only adds new ones, so the result is the original
            // headers plus the SigV4 signature headers. A header with several values, e.g. ["a",
            // "b"], is flattened to "a,b".
            r.setHeaders(
                    req.request().headers().entrySet().stream()
                            .map(h -> new BasicHeader(h.getKey(), String.join(",", h.getValue())))
                            .toArray(BasicHeader[]::new));
        };
    }

    /**
     * This is the shape of one entry in the additionalRequestHeadersJson array, e.g. {"name":
     * "X-Tenant", "value": "${tenant}"}.
     */
    private static class AdditionalRequestHeader {
        public String name;
        public String value;
    }

    public JsonObject getResolvedParams(final AuthCtx authCtx, @Nullable String projectKey) {
        return getResolvedParams(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey));
    }

    /**
     * A null context becomes one with null authCtx and projectKey. The deep copy keeps host
     * expansion off this.params, and only host is expanded. The "additionalRequestHeaders" key is
     * added only when at least one header resolves.
     */
    public JsonObject getResolvedParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        ctx = ctx == null ? new ConnectionWithBasicCredential.CredentialResolutionContext(null, null) : ctx;
        Params resolvedParams = JSON.deepCopy(this.params);
        VariablesContext vc = getVariablesContext(ctx.authCtx, ctx.projectKey);
        resolvedParams.host = vc.expand(resolvedParams.host);

        JsonObject resolvedObject = JSON.toJsonObject(resolvedParams);
        Map<String, String> resolvedAdditionalHeaders = getResolvedAdditionalRequestHeaders(ctx);
        if (!resolvedAdditionalHeaders.isEmpty()) {
            resolvedObject.add("additionalRequestHeaders", JSON.toJsonObject(resolvedAdditionalHeaders));
        }
        return resolvedObject;
    }

    /**
     * Insertion order from the LinkedHashMap is kept, so headers go out in the order they appear
     * in the JSON array.
     */
    private List<Header> getAdditionalHeaders(final AuthCtx authCtx,
                                              @Nullable String projectKey) {
        Map<String, String> resolvedHeaders = getResolvedAdditionalRequestHeaders(authCtx, projectKey);
        final List<Header> headers = new ArrayList<>(resolvedHeaders.size());
        resolvedHeaders.forEach((name, value) -> headers.add(new BasicHeader(name, value)));
        return headers;
    }

    private Map<String, String> getResolvedAdditionalRequestHeaders(final AuthCtx authCtx,
                                                                    @Nullable String projectKey) {
        return getResolvedAdditionalRequestHeaders(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey));
    }

    /**
     * A blank property yields an empty map and a JSON literal null yields an empty map. Malformed
     * JSON, a null entry, or an entry with a blank name raises ERR_CONNECTION_INVALID_CONFIG, and
     * the message names the index of the bad entry.
     */
    private Map<String, String> getResolvedAdditionalRequestHeaders(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        String param = getDkuPropertiesAsParams(ctx)
                .getParamOrEmpty("dku.connection.elasticsearch.additionalRequestHeadersJson");

        if (StringUtils.isBlank(param)) {
            return new LinkedHashMap<>();
        }

        VariablesContext vc = getVariablesContext(ctx.authCtx, ctx.projectKey);

        Map<String, String> headers = new LinkedHashMap<>();

        final AdditionalRequestHeader[] parsedHeaders;
        try {
            parsedHeaders = JSON.parse(param, AdditionalRequestHeader[].class);
        } catch (JsonSyntaxException e) {
            throw new CodedRuntimeException(
                    ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                    "Invalid value for dku.connection.elasticsearch.additionalRequestHeadersJson: expected a JSON array of {\"name\": \"...\", \"value\": \"...\"} objects",
                    e);
        }

        if (parsedHeaders == null) {
            return headers;
        } else {
            for (int i = 0; i < parsedHeaders.length; i++) {
                AdditionalRequestHeader parsedHeader = parsedHeaders[i];
                if (parsedHeader == null || StringUtils.isBlank(parsedHeader.name)) {
                    throw new CodedRuntimeException(
                            ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                            String.format(
                                    "Invalid value for dku.connection.elasticsearch.additionalRequestHeadersJson: entry %d must define a non-empty \"name\"",
                                    i));
                }
                // Names go in unexpanded, while values are expanded after null becomes "". A
                // repeated name keeps its first position but takes the last value, e.g. X-A=1 then
                // X-A=2 gives {X-A: 2}.
                headers.put(parsedHeader.name, vc.expand(StringUtils.defaultString(parsedHeader.value)));
            }
        }

        return headers;
    }

    /**
     * A blank or null project key falls back to the connection-and-user context; otherwise project
     * variables are included as well.
     */
    private VariablesContext getVariablesContext(AuthCtx authCtx,
                                                 @Nullable String projectKey) {
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        return StringUtils.isBlank(projectKey) ?
                variablesService.getForConnectionAndUser(this, authCtx):
                variablesService.getForConnectionAndProjectAndUser(this, authCtx, projectKey);
    }

    /**
     * The property, class loading and instantiation all run on every call, so there is no caching.
     * Any failure to load, construct or cast the class is wrapped in a RuntimeException, which
     * getHttpClient propagates after shutting down its client.
     */
    private List<Header> getCustomHeaders(
            final AuthCtx authCtx, final String projectKey) {
        final String className =
                DKUApp.getProperty(
                        "dku.connections.elasticsearch.headerProvider",
                        "");

        if(StringUtils.isBlank(className))
            return new ArrayList<>();

        final ElasticSearchConnectionHeaderProvider provider;
        try {
            final Class<?> clazz = Class.forName(className);
            provider = (ElasticSearchConnectionHeaderProvider) clazz
                    .getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            throw new RuntimeException(
                    "Failed to resolve ElasticSearch custom header provider", t);
        }

        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        // This chooses between the connection-and-user and connection-project-user contexts in the
        // same way as getVariablesContext.
        VariablesContext vc = StringUtils.isBlank(projectKey) ?
                variablesService.getForConnectionAndUser(this, authCtx):
                variablesService.getForConnectionAndProjectAndUser(this, authCtx, projectKey);
        final List<Header> headers = new ArrayList<>();
        for (Pair<String, String> header : provider.getHeaders(this, authCtx, projectKey)) {
            String value = vc.expand(header.second);
            headers.add(new BasicHeader(header.first, value));
        }
        return headers;
    }

    /**
     * This returns the same string as the connectionType constant at the end of the class.
     */
    @Override
    public String getType() {
        return "ElasticSearch";
    }

    /**
     * Only host is expanded at this level, so OAuth2 fields and header values are expanded later
     * with per-user contexts.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        this.params.host = vc.expand(this.params.host);
    }

    /**
     * The password and OAuth2 client secret are encrypted only when secureSecretKeys is on, while
     * the custom AWS provider params are passed to encryptList regardless. The field labels match
     * those in decryptLocalFields.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx,
                                      PasswordEncryptionService cryptoService,
                                      GeneralSettingsDAO.SecuritySettings securitySettings) {
        if (securitySettings.secureSecretKeys) {
            this.params.password =
                    cryptoService.encryptIfNotEncryptedOrEmpty(
                            DKUSecretAccessCtx.forEncryption()
                                    .authCtx(authCtx)
                                    .connection(type, name)
                                    .field("Password")
                                    .build(),
                            this.params.password);

            this.params.oauth.clientSecret =
                    cryptoService.encryptIfNotEncryptedOrEmpty(
                            DKUSecretAccessCtx.forEncryption()
                                    .authCtx(authCtx)
                                    .connection(type, name)
                                    .field("OAuth2 client secret")
                                    .build(),
                            this.params.oauth.clientSecret);
        }
        AbstractSQLConnection.CustomDatabaseProperty.encryptList(authCtx, this,
                params.aws != null ? this.params.aws.customAWSCredentialsProviderParams : null,
                cryptoService);
    }

    /**
     * This runs regardless of secureSecretKeys and overwrites the params fields in place with the
     * results of decryptIfEncrypted.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx,
                                      PasswordEncryptionService cryptoService) {
        this.params.password =
                cryptoService.decryptIfEncrypted(
                        DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                                .authCtx(ctx.authCtx)
                                .connection(type, name)
                                .field("Password")
                                .build(),
                        this.params.password);

        this.params.oauth.clientSecret =
                cryptoService.decryptIfEncrypted(
                        DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                                .authCtx(ctx.authCtx)
                                .connection(type, name)
                                .field("OAuth2 client secret")
                                .build(),
                        this.params.oauth.clientSecret);

        AbstractSQLConnection.CustomDatabaseProperty.decryptList(this, ctx,
                params.aws != null ? this.params.aws.customAWSCredentialsProviderParams : null,
                cryptoService);
    }

    @Override
    public List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }

    /**
     * PASSWORD returns a BasicCredential built from the stored username and password only when a
     * username is set, and returns null otherwise. AWS types delegate to getResolvedCredential,
     * and every other auth type returns null. The asserts check the requested class only when
     * assertions are enabled.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException,IOException, SQLException {

        if (this.params.authType == AuthType.PASSWORD) {
            assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);

            if (StringUtils.isNotBlank(this.params.username)) {
                ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential(this.params.username, this.params.password);
                return clazz.cast(creds);
            }

            return null;

        } else if (this.params.authType.isAwsSpecific()) {
            assert clazz.isAssignableFrom(SerializableAWSCredential.class);

            SerializableAWSCredential creds = getResolvedCredential(ctx);

            return clazz.cast(creds);
        }
        return null;
    }

    /**
     * Both conditions must hold, so a per-user connection with PASSWORD or AWS auth reports false.
     */
    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        return this.credentialsMode == CredentialsMode.PER_USER
                && this.params.authType == AuthType.OAUTH2_APP;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return this.params.oauth.refreshTokenRotation;
    }

    /**
     * Variables come from the connection-and-user context, with no project, and PKCE is always
     * requested. The access-token cache is on unless the "dku.connection.oauth.enableCache"
     * property sets it to false.
     */
    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

        String scope = vc.expand(this.params.oauth.scope);
        String clientId = vc.expand(this.params.oauth.clientId);
        String clientSecret = vc.expand(this.params.oauth.clientSecret);
        String authorizationEndpoint = vc.expand(this.params.oauth.authorizationEndpoint);
        String tokenEndpoint = vc.expand(this.params.oauth.tokenEndpoint);

        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);

        boolean useCache = getDkuPropertiesAsParams(authCtx).getBoolParam(
                "dku.connection.oauth.enableCache", true);

        return new OAuth2Client.Builder()
                .authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .scope(scope)
                .usePkce(true)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        OAuth2Client.AccessTokenResult accessTokenResult = getAccessToken(authCtx, getProxySettings());
        return new ICredentialsService.OAuth2Credential(accessTokenResult.getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        OAuth2Client.AccessTokenResult accessTokenResult = getAccessToken(ctx, getProxySettings());
        return new ICredentialsService.OAuth2Credential(accessTokenResult.getAccessToken());
    }

    /**
     * The project key is null, so project-level properties and variables play no part in this
     * path.
     */
    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings);
    }

    /**
     * decryptFields is called on this object before the OAuth2 client is built. PER_USER mode
     * exchanges the user's refresh token, and every other mode uses the client-credentials grant
     * with the cache flag. A DKUSecurityException keeps its own code, while URI, parse and IO
     * errors map to ERR_CONNECTION_INVALID_CONFIG.
     */
    public OAuth2Client.AccessTokenResult getAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        boolean useCache = getDkuPropertiesAsParams(ctx).getBoolParam("dku.connection.oauth.enableCache", true);

        this.decryptFields(ctx, cryptoService);

        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            if (this.credentialsMode == CredentialsMode.PER_USER) {
                logger.infoV("Exchanging user '%s' refresh token for an access token", ctx.authCtx.getIdentifier());
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } else {
                logger.info("Get an access token using client credential flow");
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            }
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    /**
     * This converts the connection's custom properties into a Params lookup so flags can be read
     * with defaults, e.g. getBoolParam(name, true).
     */
    public com.daltetra.dip.utils.Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    public com.daltetra.dip.utils.Params getDkuPropertiesAsParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(ctx));
    }

    /**
     * This writes the auth type's credential mode into params.aws before resolving, which changes
     * the connection's stored AWS settings. For example, AWS_STS sets STS_ASSUME_ROLE. A null
     * result becomes an IOException.
     */
    private AwsCredentials getAWSResolvedCredentials(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        params.aws.credentialsMode = this.params.authType.awsCredentialMode;
        SerializableAWSCredential creds = getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey),  SerializableAWSCredential.class);

        if (creds == null) {
            throw new IOException("Failed to resolve credentials");
        }

        return creds.toAWSCredentials();
    }

    @Override
    public @NonNull IAWSAuthParams getIAWSAuthNonResolvedParams() {
        return params.aws;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public CredentialsMode getCredentialsMode() {
        // Global mode is always used for AWS Auth.
        assert(this.params.authType.isAwsSpecific());
        return CredentialsMode.GLOBAL;
    }

    @Override
    public boolean actuallyHasAWSAuthCredentials() {
        return this.params.authType.isAwsSpecific();
    }

    /**
     * This delegates to the test service, which receives this connection and can use getTestURL
     * and getHttpClient.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testElasticSearch(authCtx, this);
    }

    /**
     * This has the same value that getType returns.
     */
    public static final String connectionType = "ElasticSearch";

    private static final DKULogger logger = DKULogger.getLogger("dku.elasticsearch");
}
