/*
 * Wraps a pooled HTTP client for an org's REST API. Each request carries the Accept JSON header,
 * and the token provider's interceptor runs first on it. GETs go through fetchResponseBody, which
 * rejects non-2xx codes, and handleJSONResp parses the body. queryAllRecords then follows
 * nextRecordsUrl page by page until none is left. listAgentforceAgents joins a bot version query
 * with a bot definition query into summaries keyed by definition Id. setBotVersionActive posts an
 * activation status and needs both a 2xx code and success true. The instance owns its connection
 * manager, and close releases the client and then the manager.
 */
package com.daltetra.dip.mira.infras.salesforce;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SalesforceHttpClient implements AutoCloseable {

    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10_000;
    private static final int MAX_LOGGED_RESPONSE_BODY_CHARS = 4_000;
    private static final String DEFAULT_API_VERSION = "66.0";
    private static final String SERVICES_DATA_PATH = "/services/data/";
    /**
     * The API version is fixed into the query path when the class loads, so query URLs are always
     * baseUrl followed by /services/data/v66.0/query.
     */
    private static final String QUERY_PATH = "/services/data/v" + DEFAULT_API_VERSION + "/query";
    /**
     * listAgentforceAgents rewrites the exact prefix "SELECT Id," to add Description and
     * CreatedById. If this prefix changes, the replace silently matches nothing.
     */
    private static final String LIST_AGENTFORCE_BOT_DEFINITIONS_SOQL =
            "SELECT Id, DeveloperName, MasterLabel, Type, AgentType, CreatedDate, LastModifiedDate " +
            "FROM BotDefinition " +
            "ORDER BY LastModifiedDate DESC";
    /**
     * Has no WHERE clause because listBotVersions appends one directly after the FROM.
     */
    private static final String LIST_AGENTFORCE_BOT_VERSIONS_SOQL =
            "SELECT Id, BotDefinitionId, VersionNumber, Status FROM BotVersion";

    /**
     * A null or blank nextRecordsUrl marks the last page.
     */
    private static class QueryResponse<T> {
        public List<T> records;
        public String nextRecordsUrl;
    }

    /**
     * Description and CreatedById stay null when the definitions come from the fallback query
     * without those columns.
     */
    private static class BotDefinitionRecord {
        @SerializedName("Id")
        public String id;
        @SerializedName("DeveloperName")
        public String developerName;
        @SerializedName("Description")
        public String description;
        @SerializedName("CreatedById")
        public String createdById;
        @SerializedName("MasterLabel")
        public String masterLabel;
        @SerializedName("Type")
        public String type;
        @SerializedName("AgentType")
        public String agentType;
        @SerializedName("CreatedDate")
        public String createdDate;
        @SerializedName("LastModifiedDate")
        public String lastModifiedDate;
    }

    public static class BotVersionRecord {
        @SerializedName("Id")
        public String id;
        @SerializedName("BotDefinitionId")
        public String botDefinitionId;
        /**
         * Integer rather than int, so a missing VersionNumber stays null; the latest-version
         * comparison in listAgentforceAgents treats null as lower than any number.
         */
        @SerializedName("VersionNumber")
        public Integer versionNumber;
        @SerializedName("Status")
        public String status;
    }

    /**
     * The active fields come from a version whose status is Active. The activation fields use that
     * same version, or else the highest-numbered non-Draft version.
     */
    public static class AgentforceAgentSummary {
        public String description;
        public String createdById;
        public boolean descriptiveMetadataAvailable;
        public String id;
        public String developerName;
        public String name;
        public String agentType;
        public String status;
        public String createdDate;
        public String lastModifiedDate;
        public Integer activeVersionNumber;
        public String activeVersionId;
        public Integer activationVersionNumber;
        public String activationVersionId;
    }

    /**
     * Anonymous TypeToken subclasses keep the generic argument, so Gson builds records of the
     * right element type instead of untyped maps.
     */
    private static final TypeToken<QueryResponse<BotDefinitionRecord>> BOT_DEFINITION_QUERY_RESPONSE_TYPE =
            new TypeToken<QueryResponse<BotDefinitionRecord>>() {};
    private static final TypeToken<QueryResponse<BotVersionRecord>> BOT_VERSION_QUERY_RESPONSE_TYPE =
            new TypeToken<QueryResponse<BotVersionRecord>>() {};
    private static final TypeToken<JsonObject> JSON_OBJECT_TYPE = new TypeToken<JsonObject>() {};

    private final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager cm;
    private final String baseUrl;

    public SalesforceHttpClient(String baseUrl, ProxySettings proxySettings, String accessToken,
            boolean trustAllSSLCertificates, int connectTimeout, int socketTimeout) {
        // The blank-token check sits in a static helper because this(...) has to be the first
        // statement of a constructor.
        this(baseUrl,
                proxySettings,
                checkedFixedToken(accessToken),
                trustAllSSLCertificates,
                connectTimeout,
                socketTimeout);
    }

    public SalesforceHttpClient(String baseUrl, ProxySettings proxySettings, BearerTokenProvider tokenProvider,
            boolean trustAllSSLCertificates, int connectTimeout, int socketTimeout) {
        // When no lease timeout is given, the connect timeout is reused for leasing a pooled
        // connection.
        this(baseUrl, proxySettings, tokenProvider, trustAllSSLCertificates, connectTimeout, socketTimeout, connectTimeout);
    }

    public SalesforceHttpClient(String baseUrl, ProxySettings proxySettings, BearerTokenProvider tokenProvider,
            boolean trustAllSSLCertificates, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        // A blank URL fails before any pool or client is built, so nothing is left open on this
        // error.
        if (StringUtils.isBlank(baseUrl)) {
            throw ErrorContext.iae("Missing Salesforce org URL");
        }

        HttpClientBuilder builder = HttpClientBuilder.create();
        ProxyUtils.applyProxySettings(proxySettings, builder);

        if (trustAllSSLCertificates) {
            this.cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(null, true);
        } else {
            this.cm = new PoolingHttpClientConnectionManager();
        }
        // All requests go to one host, so up to 10 run at once. Further requests wait for a lease
        // up to the connection-request timeout.
        this.cm.setMaxTotal(10);
        this.cm.setDefaultMaxPerRoute(10);
        builder.setConnectionManager(cm);

        // Timeouts are floored at 10 s. A caller's 3000 or 0 becomes 10000, so 0 never means an
        // infinite wait here. The pool-lease timeout is the given one, by default the connect value.
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(Math.max(connectTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setConnectionRequestTimeout(Math.max(connectionRequestTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setSocketTimeout(Math.max(socketTimeout, DEFAULT_READ_TIMEOUT_MILLIS))
                .build());

        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());
        builder.setDefaultHeaders(List.of(new BasicHeader("Accept", "application/json")));
        this.httpClient = builder.build();
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    private static BearerTokenProvider checkedFixedToken(String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            throw ErrorContext.iae("Missing Salesforce access token");
        }
        return BearerTokenProvider.fixed(accessToken);
    }

    public static String normalizeBaseUrl(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return StringUtils.stripEnd(value.trim(), "/");
    }

    @Override
    public void close() {
        try {
            logger.infoV("Closing Salesforce HTTP client and connection pool manager.");
            // The client is closed before its manager. An exception from either call is logged,
            // not rethrown, and if httpClient.close throws, cm.close is skipped.
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.warn("Failed to close Salesforce HTTP client", e);
        }
    }

    /**
     * Works as a connectivity check: the GET must return 2xx and a body that parses as a JSON
     * array. The parsed value is discarded.
     */
    public void pingServicesData() throws IOException, URISyntaxException {
        JSON.parse(fetchResponseBody(new URI(baseUrl + SERVICES_DATA_PATH)), JsonArray.class);
    }

    public List<AgentforceAgentSummary> listAgentforceAgents() throws IOException, URISyntaxException {
        // Versions are read first so that each definition can be matched to its versions by Id in
        // one pass.
        List<BotVersionRecord> botVersions = queryAllRecords(LIST_AGENTFORCE_BOT_VERSIONS_SOQL, BOT_VERSION_QUERY_RESPONSE_TYPE);
        Map<String, BotVersionRecord> activeVersionByBotDefinitionId = new HashMap<>();
        Map<String, BotVersionRecord> latestActivatableVersionByBotDefinitionId = new HashMap<>();

        for (BotVersionRecord botVersion : botVersions) {
            if (botVersion == null || StringUtils.isBlank(botVersion.botDefinitionId)) {
                continue;
            }

            // If several versions of one definition are Active, the one that comes last in query
            // order wins.
            if (isBotVersionActive(botVersion)) {
                activeVersionByBotDefinitionId.put(botVersion.botDefinitionId, botVersion);
            }

            // A null status also counts as non-Draft. A candidate replaces the current entry when
            // there is none yet, or when it has a number and the current one has no number or a
            // lower one. For example, non-Draft versions 2 then 3 give 3. Equal numbers keep the
            // first, and a null-numbered version never displaces an existing entry.
            if (!"Draft".equalsIgnoreCase(botVersion.status)) {
                BotVersionRecord current = latestActivatableVersionByBotDefinitionId.get(botVersion.botDefinitionId);
                if (current == null
                        || (botVersion.versionNumber != null
                                && (current.versionNumber == null
                                        || botVersion.versionNumber > current.versionNumber))) {
                    latestActivatableVersionByBotDefinitionId.put(botVersion.botDefinitionId, botVersion);
                }
            }
        }

        boolean descriptiveMetadataAvailable = true;
        List<BotDefinitionRecord> botDefinitions;
        // Any IOException from the fuller query triggers the narrower one, including HTTP errors,
        // pagination loops and malformed pages. A failure in the fallback query propagates.
        try {
            botDefinitions = queryAllRecords(LIST_AGENTFORCE_BOT_DEFINITIONS_SOQL.replace(
                    "SELECT Id,",
                    "SELECT Id, Description, CreatedById,"),
                    BOT_DEFINITION_QUERY_RESPONSE_TYPE);
        } catch (IOException e) {
            logger.warnV(e, "Could not query Agentforce descriptive metadata; falling back to the agent listing");
            descriptiveMetadataAvailable = false;
            botDefinitions = queryAllRecords(LIST_AGENTFORCE_BOT_DEFINITIONS_SOQL, BOT_DEFINITION_QUERY_RESPONSE_TYPE);
        }
        List<AgentforceAgentSummary> agentSummaries = new ArrayList<>();

        for (BotDefinitionRecord botDefinition : botDefinitions) {
            AgentforceAgentSummary agentSummary = new AgentforceAgentSummary();
            agentSummary.id = botDefinition.id;
            agentSummary.description = botDefinition.description;
            agentSummary.createdById = botDefinition.createdById;
            agentSummary.descriptiveMetadataAvailable = descriptiveMetadataAvailable;
            agentSummary.developerName = botDefinition.developerName;
            // The display name falls back from MasterLabel to DeveloperName, and the agent type
            // from AgentType to Type, when the first value is blank.
            agentSummary.name = StringUtils.defaultIfBlank(botDefinition.masterLabel, botDefinition.developerName);
            agentSummary.agentType = StringUtils.defaultIfBlank(botDefinition.agentType, botDefinition.type);
            agentSummary.createdDate = botDefinition.createdDate;
            agentSummary.lastModifiedDate = botDefinition.lastModifiedDate;

            BotVersionRecord activeVersion = activeVersionByBotDefinitionId.get(agentSummary.id);
            agentSummary.status = activeVersion == null ? null : activeVersion.status;
            agentSummary.activeVersionNumber = activeVersion == null ? null : activeVersion.versionNumber;
            agentSummary.activeVersionId = activeVersion == null ? null : activeVersion.id;
            // For example, if version 1 is Active and version 2 is Inactive, status is Active and
            // both id pairs point at version 1. If version 1 is Inactive and version 2 is Draft,
            // status and the active fields are null and activation points at version 1.
            BotVersionRecord activationVersion = activeVersion == null
                    ? latestActivatableVersionByBotDefinitionId.get(agentSummary.id)
                    : activeVersion;
            agentSummary.activationVersionNumber = activationVersion == null ? null : activationVersion.versionNumber;
            agentSummary.activationVersionId = activationVersion == null ? null : activationVersion.id;
            agentSummaries.add(agentSummary);
        }

        return agentSummaries;
    }

    /**
     * The given path replaces any path already on baseUrl rather than being appended to it, and
     * the body must parse as a JSON object.
     */
    public JsonObject getJsonObject(String path) throws IOException, URISyntaxException {
        URI uri = new URIBuilder(baseUrl).setPath(path).build();
        return handleJSONResp(uri, JSON_OBJECT_TYPE);
    }

    public List<BotVersionRecord> listBotVersions(String botDefinitionId) throws IOException, URISyntaxException {
        // The Id is limited to letters and digits before it is spliced into the quoted WHERE
        // literal, so it cannot contain a quote that would end the literal.
        if (StringUtils.isBlank(botDefinitionId) || !botDefinitionId.matches("[a-zA-Z0-9]+")) {
            throw ErrorContext.iae("Invalid Salesforce agent identifier");
        }
        List<BotVersionRecord> versions = queryAllRecords(
                LIST_AGENTFORCE_BOT_VERSIONS_SOQL + " WHERE BotDefinitionId = '" + botDefinitionId + "'",
                BOT_VERSION_QUERY_RESPONSE_TYPE);
        // A single incomplete row, or a row with a different definition Id, fails the whole call.
        // An empty result is returned as is.
        for (BotVersionRecord version : versions) {
            if (version == null
                    || StringUtils.isBlank(version.id)
                    || version.versionNumber == null
                    || StringUtils.isBlank(version.status)
                    || !botDefinitionId.equals(version.botDefinitionId)) {
                throw ErrorContext.ioef("Malformed Salesforce version for agent %s", botDefinitionId);
            }
        }
        return versions;
    }

    public void setBotVersionActive(String botVersionId, boolean active) throws IOException, URISyntaxException {
        URI uri = new URIBuilder(baseUrl)
                .setPath("/services/data/v" + DEFAULT_API_VERSION + "/connect/bot-versions/" + botVersionId + "/activation")
                .build();
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("status", active ? "Active" : "Inactive");

        HttpPost request = new HttpPost(uri);
        request.setEntity(new StringEntity(JSON.json(requestBody), ContentType.APPLICATION_JSON));

        // try-with-resources closes the response, which hands the pooled connection back even when
        // an exception is thrown.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = response.getEntity() == null
                    ? ""
                    : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            String sanitizedUri = UrlRedactionUtils.sanitizeUrlCredentialsAndParams(uri.toString(), Map.of());
            if (status < 200 || status >= 300) {
                throw ErrorContext.ioef(
                        "Salesforce request failed with HTTP %d for %s: %s",
                        status,
                        sanitizedUri,
                        summarizeForLogs(body));
            }

            JsonObject result = JSON.parse(body, JsonObject.class);
            // A 2xx code alone is not enough: the JSON must contain "success" and it must be true,
            // otherwise the call fails with the truncated body.
            if (result == null || !result.has("success") || !result.get("success").getAsBoolean()) {
                throw ErrorContext.ioef(
                        "Salesforce Agentforce activation request failed for %s: %s",
                        sanitizedUri,
                        summarizeForLogs(body));
            }
        }
    }

    private boolean isBotVersionActive(BotVersionRecord botVersion) {
        return botVersion != null
                && "Active".equalsIgnoreCase(botVersion.status);
    }

    /**
     * Parse failures are logged with the truncated body and the URI, then rethrown unchanged to
     * the caller.
     */
    private <T> T handleJSONResp(URI uri, final TypeToken<T> targetType) throws IOException {
        String responseBody = fetchResponseBody(uri);
        try {
            return JSON.parse(responseBody, targetType);
        } catch (Exception e) {
            logger.error("Error while parsing the response '" + summarizeForLogs(responseBody) + "' when querying " + uri, e);
            throw e;
        }
    }

    private String fetchResponseBody(URI uri) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(uri))) {
            // The body is read in full before the status is checked, so error responses can put
            // their body text into the exception. A missing entity is read as an empty string.
            String body = response.getEntity() == null
                    ? ""
                    : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            String sanitizedUri = UrlRedactionUtils.sanitizeUrlCredentialsAndParams(uri.toString(), Map.of());
            String summarizedResponseBody = summarizeForLogs(body);
            logger.traceV("Queried %s. Got reply: %s", sanitizedUri, summarizedResponseBody);
            if (status < 200 || status >= 300) {
                logger.errorV("Received error when querying %s httpcode %d", sanitizedUri, status);
                logger.error("Body " + summarizedResponseBody);
                throw ErrorContext.ioef(
                        "Salesforce request failed with HTTP %d for %s: %s",
                        status,
                        sanitizedUri,
                        summarizedResponseBody);
            }
            return body;
        }
    }

    /**
     * Bodies up to 4000 chars pass through unchanged. A 5000-char body becomes its first 4000
     * chars followed by "... [truncated]".
     */
    private String summarizeForLogs(String body) {
        if (body == null) {
            return null;
        } else if (body.length() <= MAX_LOGGED_RESPONSE_BODY_CHARS) {
            return body;
        } else {
            return body.substring(0, MAX_LOGGED_RESPONSE_BODY_CHARS) + "... [truncated]";
        }
    }

    private <T> List<T> queryAllRecords(String soql, TypeToken<QueryResponse<T>> responseType)
            throws IOException, URISyntaxException {
        List<T> records = new ArrayList<>();
        // URIBuilder URL-encodes the SOQL text as the q parameter of the first page.
        URI nextPageUri = new URIBuilder(baseUrl + QUERY_PATH).addParameter("q", soql).build();
        Set<String> seenPageKeys = new HashSet<>();

        while (nextPageUri != null) {
            String pageKey = nextPageUri.toString();
            // Each full page URI is remembered, so a server that repeats a nextRecordsUrl causes
            // an error instead of an endless loop.
            if (!seenPageKeys.add(pageKey)) {
                throw ErrorContext.ioe("Detected a pagination loop while querying Salesforce records");
            }

            QueryResponse<T> response = handleJSONResp(nextPageUri, responseType);
            // An empty records list is accepted; only a missing response or a missing records
            // array is rejected.
            if (response == null || response.records == null) {
                throw ErrorContext.ioef("Malformed Salesforce response from %s: missing 'records' array.", nextPageUri);
            }
            records.addAll(response.records);
            nextPageUri = getNextQueryPageUri(response.nextRecordsUrl);
        }

        return records;
    }

    private URI getNextQueryPageUri(String nextRecordsUrl) throws URISyntaxException {
        if (StringUtils.isNotBlank(nextRecordsUrl)) {
            return resolvePageUri(nextRecordsUrl);
        }
        return null;
    }

    private URI resolvePageUri(String pageUrl) throws URISyntaxException {
        URI uri = new URI(pageUrl);
        if (uri.isAbsolute()) {
            return uri;
        }
        if (pageUrl.startsWith("/")) {
            return new URI(baseUrl + pageUrl);
        }
        return new URI(baseUrl + "/" + pageUrl);
    }

    /**
     * Declared last, but as a static field it is initialized when the class loads, before any
     * constructor or close call can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.salesforce");
}
