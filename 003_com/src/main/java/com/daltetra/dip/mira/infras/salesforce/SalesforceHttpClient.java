/*
 * Wraps a pooled Apache HTTP client for one Salesforce org: it sends authenticated GET requests
 * that ask for JSON and parses the replies with Gson. The constructors build the client with proxy
 * settings, an optional trust-all SSL connection manager, timeouts that never fall below 10
 * seconds, and a bearer-token interceptor. Every request goes through fetchResponseBody, which
 * reads the body, logs a truncated copy and throws on any non-2xx status. handleJSONResp parses
 * that body, queryAllRecords follows nextRecordsUrl pages, and listAgentforceAgents joins active
 * BotVersion rows onto BotDefinition rows. close releases the client and its pool, after which the
 * instance must not be used.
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
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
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

    /**
     * Caller timeouts can only raise these floors, because the constructor takes Math.max: a
     * connectTimeout of 3000 becomes 10000, while 30000 stays 30000.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10_000;
    /**
     * Bodies longer than this are cut before they reach logs or exception messages.
     */
    private static final int MAX_LOGGED_RESPONSE_BODY_CHARS = 4_000;

    private static final String DEFAULT_API_VERSION = "66.0";
    private static final String SERVICES_DATA_PATH = "/services/data/";
    /**
     * Pinned to DEFAULT_API_VERSION, so query paging starts on v66.0 whatever version the caller
     * uses elsewhere.
     */
    private static final String QUERY_PATH = "/services/data/v" + DEFAULT_API_VERSION + "/query";

    private static final String LIST_AGENTFORCE_BOT_DEFINITIONS_SOQL =
            "SELECT Id, DeveloperName, MasterLabel, Type, AgentType, CreatedDate, LastModifiedDate "
                    + "FROM BotDefinition "
                    + "ORDER BY LastModifiedDate DESC";

    /**
     * Has no WHERE clause, so every version is fetched and isBotVersionActive filters them on the
     * client.
     */
    private static final String LIST_AGENTFORCE_BOT_VERSIONS_SOQL =
            "SELECT Id, BotDefinitionId, VersionNumber, Status "
                    + "FROM BotVersion";

    /**
     * Anonymous TypeToken subclasses keep the generic argument at runtime, so Gson can deserialize
     * the records list into the concrete record class.
     */
    private static final TypeToken<QueryResponse<BotDefinitionRecord>> BOT_DEFINITION_QUERY_RESPONSE_TYPE =
            new TypeToken<QueryResponse<BotDefinitionRecord>>() {};
    private static final TypeToken<QueryResponse<BotVersionRecord>> BOT_VERSION_QUERY_RESPONSE_TYPE =
            new TypeToken<QueryResponse<BotVersionRecord>>() {};
    private static final TypeToken<JsonObject> JSON_OBJECT_TYPE = new TypeToken<JsonObject>() {};

    private final CloseableHttpClient httpClient;
    /**
     * Kept in a field so close can shut the pool explicitly after the client.
     */
    private final PoolingHttpClientConnectionManager cm;
    /**
     * Stored without trailing slashes, so appending paths that start with "/" never produces "//".
     */
    private final String baseUrl;

    /**
     * checkedFixedToken runs as an argument to this(...), so a blank token throws
     * IllegalArgumentException before any client or pool is created.
     */
    public SalesforceHttpClient(
            String baseUrl,
            ProxySettings proxySettings,
            String accessToken,
            boolean trustAllSSLCertificates,
            int connectTimeout,
            int socketTimeout) {
        this(baseUrl,
                proxySettings,
                checkedFixedToken(accessToken),
                trustAllSSLCertificates,
                connectTimeout,
                socketTimeout);
    }

    public SalesforceHttpClient(
            String baseUrl,
            ProxySettings proxySettings,
            BearerTokenProvider tokenProvider,
            boolean trustAllSSLCertificates,
            int connectTimeout,
            int socketTimeout) {
        // Rejects a blank URL before any connection manager exists, so a failed check leaves
        // nothing to close.
        if (StringUtils.isBlank(baseUrl)) {
            throw ErrorContext.iae("Missing Salesforce org URL");
        }
        HttpClientBuilder builder = HttpClientBuilder.create();
        ProxyUtils.applyProxySettings(proxySettings, builder);
        if (trustAllSSLCertificates) {
            // Only this branch uses the trust-all helper; the default manager keeps standard
            // certificate checks.
            cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(null, true);
        } else {
            cm = new PoolingHttpClientConnectionManager();
        }
        // All requests go to one org host, so the per-route limit equals the total and allows up
        // to 10 concurrent requests.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        builder.setConnectionManager(cm);
        // The connect timeout also bounds how long a request waits for a free pooled connection.
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(Math.max(connectTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setConnectionRequestTimeout(Math.max(connectTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setSocketTimeout(Math.max(socketTimeout, DEFAULT_READ_TIMEOUT_MILLIS))
                .build());
        // Runs first among the interceptors on every request, including page follow-ups, so each
        // call carries the provider's current bearer token.
        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());
        builder.setDefaultHeaders(List.of(new BasicHeader("Accept", "application/json")));
        httpClient = builder.build();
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
        // Failures are logged and not rethrown; if httpClient.close throws, cm.close is skipped.
        try {
            logger.infoV("Closing Salesforce HTTP client and connection pool manager.");
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.warn("Failed to close Salesforce HTTP client", e);
        }
    }

    /**
     * The parsed array is discarded, so the call only serves to throw when the request fails, the
     * status is not 2xx or the body is not a JSON array.
     */
    public void pingServicesData() throws IOException, URISyntaxException {
        JSON.parse(fetchResponseBody(new URI(baseUrl + SERVICES_DATA_PATH)), JsonArray.class);
    }

    /**
     * Versions are queried first and indexed by definition id; if one definition has several
     * active versions, the last one in result order wins.
     */
    public List<AgentforceAgentSummary> listAgentforceAgents() throws IOException, URISyntaxException {
        List<BotVersionRecord> botVersions = queryAllRecords(
                LIST_AGENTFORCE_BOT_VERSIONS_SOQL,
                BOT_VERSION_QUERY_RESPONSE_TYPE);
        Map<String, BotVersionRecord> activeVersionByBotDefinitionId = new HashMap<>();
        for (BotVersionRecord botVersion : botVersions) {
            if (botVersion == null || StringUtils.isBlank(botVersion.botDefinitionId)) {
                continue;
            }
            if (isBotVersionActive(botVersion)) {
                activeVersionByBotDefinitionId.put(botVersion.botDefinitionId, botVersion);
            }
        }

        List<BotDefinitionRecord> botDefinitions = queryAllRecords(
                LIST_AGENTFORCE_BOT_DEFINITIONS_SOQL,
                BOT_DEFINITION_QUERY_RESPONSE_TYPE);
        List<AgentforceAgentSummary> agentSummaries = new ArrayList<>();
        for (BotDefinitionRecord botDefinition : botDefinitions) {
            AgentforceAgentSummary agentSummary = new AgentforceAgentSummary();
            agentSummary.id = botDefinition.id;
            agentSummary.developerName = botDefinition.developerName;
            // A blank MasterLabel falls back to DeveloperName, and a blank AgentType falls back to
            // Type.
            agentSummary.name = StringUtils.defaultIfBlank(botDefinition.masterLabel, botDefinition.developerName);
            agentSummary.agentType = StringUtils.defaultIfBlank(botDefinition.agentType, botDefinition.type);
            agentSummary.createdDate = botDefinition.createdDate;
            agentSummary.lastModifiedDate = botDefinition.lastModifiedDate;
            // Definitions with no active version get null status and version fields, so status is
            // only ever null or a case variant of "Active".
            BotVersionRecord activeVersion = activeVersionByBotDefinitionId.get(agentSummary.id);
            agentSummary.status = activeVersion == null ? null : activeVersion.status;
            agentSummary.activeVersionNumber = activeVersion == null ? null : activeVersion.versionNumber;
            agentSummary.activeVersionId = activeVersion == null ? null : activeVersion.id;
            agentSummaries.add(agentSummary);
        }
        return agentSummaries;
    }

    /**
     * setPath replaces any path already in baseUrl, so path must be the full path from the host
     * root, such as "/services/data/v66.0/sobjects".
     */
    public JsonObject getJsonObject(String path) throws IOException, URISyntaxException {
        URI uri = new URIBuilder(baseUrl).setPath(path).build();
        return handleJSONResp(uri, JSON_OBJECT_TYPE);
    }

    private boolean isBotVersionActive(BotVersionRecord botVersion) {
        return botVersion != null && "Active".equalsIgnoreCase(botVersion.status);
    }

    /**
     * A parse failure logs the truncated body with the raw URI and then rethrows the original
     * exception.
     */
    private <T> T handleJSONResp(URI uri, TypeToken<T> targetType) throws IOException {
        String responseBody = fetchResponseBody(uri);
        try {
            return JSON.parse(responseBody, targetType);
        } catch (Exception e) {
            logger.error("Error while parsing the response '" + summarizeForLogs(responseBody) + "' when querying " + uri, e);
            throw e;
        }
    }

    private String fetchResponseBody(URI uri) throws IOException {
        // try-with-resources closes the response, which returns the connection to the pool even
        // when the status check throws.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(uri))) {
            // The body is read before the status check so that an error reply's body can go into
            // the exception; a missing entity counts as an empty string.
            String body = response.getEntity() == null ? "" : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            // Only the sanitized form reaches logs and exception text; the empty map is passed
            // unchanged to the redaction call.
            String sanitizedUri = UrlRedactionUtils.sanitizeUrlCredentialsAndParams(uri.toString(), Map.of());
            String summarizedResponseBody = summarizeForLogs(body);
            logger.debugV("Queried %s. Got reply: %s", sanitizedUri, summarizedResponseBody);
            // Any status outside 200–299, including redirects the client did not follow, becomes
            // an IOException carrying the status, the URI and the truncated body.
            if (status < 200 || status >= 300) {
                logger.errorV("Received error when querying %s httpcode %d", sanitizedUri, status);
                logger.error("Body " + summarizedResponseBody);
                throw ErrorContext.ioef("Salesforce request failed with HTTP %d for %s: %s", status, sanitizedUri, summarizedResponseBody);
            }
            return body;
        }
    }

    /**
     * A 5000-character body becomes its first 4000 characters followed by "... [truncated]"; null
     * stays null.
     */
    private String summarizeForLogs(String body) {
        if (body == null) {
            return null;
        }
        if (body.length() <= MAX_LOGGED_RESPONSE_BODY_CHARS) {
            return body;
        }
        return body.substring(0, MAX_LOGGED_RESPONSE_BODY_CHARS) + "... [truncated]";
    }

    private <T> List<T> queryAllRecords(String soql, TypeToken<QueryResponse<T>> responseType) throws IOException, URISyntaxException {
        List<T> records = new ArrayList<>();
        // URIBuilder percent-encodes the SOQL text in the q parameter.
        URI nextPageUri = new URIBuilder(baseUrl + QUERY_PATH)
                .addParameter("q", soql)
                .build();
        // Guards against a server returning the same next page URL again
        Set<String> seenPageKeys = new HashSet<>();
        while (nextPageUri != null) {
            String pageKey = nextPageUri.toString();
            // Set.add returns false for a URI already fetched, which stops a repeating
            // nextRecordsUrl from looping forever.
            if (!seenPageKeys.add(pageKey)) {
                throw ErrorContext.ioe("Detected a pagination loop while querying Salesforce records");
            }
            QueryResponse<T> response = handleJSONResp(nextPageUri, responseType);
            // An empty records list is accepted; only a null body or a missing records array is
            // treated as malformed.
            if (response == null || response.records == null) {
                throw ErrorContext.ioef("Malformed Salesforce response from %s: missing 'records' array.", nextPageUri);
            }
            records.addAll(response.records);
            // A null or blank nextRecordsUrl yields null and ends the loop after the current page.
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

    /**
     * Absolute URLs are used as they are; a relative one is appended to baseUrl, with a "/"
     * inserted only when it lacks one, so "services/data/x" and "/services/data/x" resolve alike.
     */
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
     * Gson fills these fields by their exact names, matching the records and nextRecordsUrl keys
     * of a query reply.
     */
    private static class QueryResponse<T> {
        public List<T> records;
        public String nextRecordsUrl;
    }

    private static class BotDefinitionRecord {
        @SerializedName("Id")
        public String id;
        @SerializedName("DeveloperName")
        public String developerName;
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

    private static class BotVersionRecord {
        @SerializedName("Id")
        public String id;
        @SerializedName("BotDefinitionId")
        public String botDefinitionId;
        /**
         * Boxed, so a missing or null VersionNumber stays null instead of becoming 0.
         */
        @SerializedName("VersionNumber")
        public Integer versionNumber;
        @SerializedName("Status")
        public String status;
    }

    /**
     * Public result type of listAgentforceAgents; the three version fields are null when the
     * definition has no active version.
     */
    public static class AgentforceAgentSummary {
        public String id;
        public String developerName;
        public String name;
        public String agentType;
        public String status;
        public String createdDate;
        public String lastModifiedDate;
        public Integer activeVersionNumber;
        public String activeVersionId;
    }

    /**
     * Static, so it is initialized when the class loads and is ready before any instance method
     * logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.salesforce");
}
