/*
 * Talks to a KSQL server over its REST API: statements are posted to /ksql, command states are
 * polled under /status, the version is read from /info, and query results are read one element at
 * a time from a streamed JSON array. Every call goes through buildUrl, which puts a path and
 * name/value parameters on the server URL, and then through doCall, which sets the KSQL media type
 * and an optional Basic Authorization header and turns any status other than 200 or 201 into an
 * IOException. The nested classes are plain field holders that requests and replies are mapped
 * onto with JSON. The server version and two checks derived from it are fetched lazily and cached.
 * The client owns a pooled connection manager and must be closed to release it.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpStatus;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.Credentials;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.CredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.NoConnectionReuseStrategy;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContextBuilder;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class KsqlRESTClient implements AutoCloseable {

    /**
     * buildUrl keeps the scheme, host and port of this URL and replaces any path it carries with
     * the request path.
     */
    private final String serverUrl;
    private final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager connectionManager;
    /**
     * Holds "user:password" as given; doCall Base64-encodes it into the Authorization header of
     * every request.
     */
    private final String basicAuthenticationUserPassword; //null if none
    /**
     * Taken from the connection parameters and filled from /info by getServerVersion when blank; a
     * failed lookup leaves it blank, so the next call tries again.
     */
    private String serverVersion;
    /**
     * Null until usesOldStyleRowkeys first computes it; after that the cached answer is returned
     * without asking the server.
     */
    private Boolean oldStyleRowkeys;
    /**
     * Null until useOldStyleDescribe first computes it, then cached for the life of the client.
     */
    private Boolean oldStyleDescribe;

    /**
     * finished marks the three terminal states TERMINATED, SUCCESS and ERROR; waitForFinalStatus
     * stops polling on any of them, and runFullySingleStatement treats only SUCCESS as success.
     */
    public static enum KsqlCommandState {
        QUEUED(false),
        PARSING(false),
        EXECUTING(false),
        TERMINATED(true),
        SUCCESS(true),
        ERROR(true);

        private final boolean finished;

        private KsqlCommandState(boolean finished) {
            this.finished = finished;
        }

        public boolean finished() {
            return finished;
        }
    }

    /**
     * Body of a /status reply and the commandStatus member of a statement reply; status decides
     * whether polling continues, and message is only used in error texts.
     */
    public static class KsqlCommandStatus {
        public KsqlCommandState status;
        public String message;
    }


    public static enum KsqlFieldType {
        INTEGER,
        BIGINT,
        BOOLEAN,
        DOUBLE,
        STRING,
        MAP,
        ARRAY,
        STRUCT,
        DECIMAL,
        TIMESTAMP,
        DATE;
    }

    public static enum KsqlObjectType {
        STREAM,
        TABLE;
    }

    /**
     * Nested types form a tree: each member schema or struct field carries its own schema in turn.
     */
    public static class KsqlFieldSchema {
        public KsqlFieldType type;
        public KsqlFieldSchema memberSchema; //for arrays and maps
        public List<KsqlField> fields; //for structs
    }

    public static class KsqlField {
        public KsqlField() {
        }

        /**
         * Sets only the top-level type; memberSchema and fields stay null, and type stays null
         * until withKey is called.
         */
        public KsqlField(String name, KsqlFieldType fieldType) {
            this.name = name;
            this.schema = new KsqlFieldSchema();
            this.schema.type = fieldType;
        }

        /**
         * Returns the same instance so it can be chained, as in new KsqlField("ID",
         * KsqlFieldType.STRING).withKey().
         */
        public KsqlField withKey() {
            type = "KEY";
            return this;
        }

        public String name;
        public KsqlFieldSchema schema;
        public String type; // "KEY" for keys
    }

    //thrown when backend returns a failed statement
    public static class KsqlStatementException extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * Whole parsed error body; runFullySingleStatement reads its "message" member for the text
         * it reports.
         */
        public final JsonObject data;

        public KsqlStatementException(String message, JsonObject data) {
            super(message);
            this.data = data;
        }

    }

    public static class QueryRequest {
        public String ksql;
        public Map<String, String> streamsProperties;
    }

    //echoes schema
    public static class QueryResponseHeaderRow {
        public String queryId;
        public String schema; //looks like  '`F1` STRING, `F2` STRING'
    }

    public static class QueryResponseHeader {
        public QueryResponseHeaderRow header;
    }

    public static class QueryResponseRow {
        /**
         * Starts as an empty list, so a row whose JSON has no columns member still has a list to
         * read.
         */
        public List<Object> columns = Lists.newArrayList();
    }

    public static class QueryResponseItem {
        public QueryResponseRow row;
        public String finalMessage;
        public String errorMessage;
    }

    /**
     * Cursor over a streamed query reply: header() returns the element read when the cursor was
     * made, next() returns one element per call and null once the array ends, and close() releases
     * the stream.
     */
    public static interface QueryResponses extends AutoCloseable {
        QueryResponseHeader header();
        QueryResponseItem next() throws IOException;
    }

    /**
     * Request body for /ksql; runStatements and runFullySingleStatement set only ksql.
     */
    public static class StatementRequest {
        public String ksql;
        public Map<String, String> streamsProperties;
        public Long commandSequenceNumber;
    }

    public static class StatementResponseWarning {
        public String message;
    }

    public static class StatementResponseStream {
        public String name;
        public String topic;
        public String format;
        public String type;
    }

    public static class StatementResponseTable {
        public String name;
        public String topic;
        public String format;
        public String type;
        public boolean isWindowed;
    }

    public static class StatementResponseQuery {
        public String queryString; //"create stream TEMP as select * from \"ok\";"
        public List<String> sinks;
        public String id; //"CSAS_TEMP_30"
    }

    public static class StatementResponseDescribe {
        /*
    "name": "streamP",
    "readQueries": [],
    "writeQueries": [
      {
        "sinks": [],
        "id": "CSAS_STREAMP_21",
        "queryString": "create stream STREAMP as select * from \"ok\";"
      }],
    "fields": [{
        "name": "F1",
        "schema": {
          "type": "STRING",
          "fields": null,
          "memberSchema": null
        },
        "type": "KEY"
      },
      {
        "name": "F2",
        "schema": {
          "type": "STRING",
          "fields": null,
          "memberSchema": null
        },
        "type": "VALUE"
      }],
    "type": "STREAM",
    "key": "F1",
    "timestamp": "",
    "keyFormat": "STRING",
    "valueFormat": "DELIMITED",
    "topic": "STREAMP",
    "extended": false,
    statistics: less than 1 min ago
    errorStats:
    "replication": 0,
    "partitions": 0
         */
        public String name;
        public List<StatementResponseQuery> readQueries;
        public List<StatementResponseQuery> writeQueries;
        public List<KsqlField> fields;
        public KsqlObjectType type;
        public String key;
        public String timestamp;
        public String keyFormat;
        public String valueFormat;
        public String topic;
        public boolean extended;
        public String statistics;
        public String errorStats;
        public int replication;
        public int partitions;
        public String windowType;
    }

    public static class StatementResponseExplain {
        /*
        "statementText": "explain select * from myStream;",
        "sources": ["MYSTREAM"],
        "sinks": [],
        "fields": [{
          "name": "F1",
          "schema": {
            "type": "STRING",
            "fields": null,
            "memberSchema": null
          },
          "type": "KEY"
        },
            {
                "name": "F2",
                "schema": {
                "type": "STRING",
                "fields": null,
                "memberSchema": null
            },
                "type": "VALUE"
            }],
        "executionPlan": "Source Durations/NA Kafka Topic/:/STREAM/<MYSTREAM> Kafka Topic/NA/YES/",
        "topology": null,
        "overriddenProperties": {}
        */

        public String statementText;
        public List<String> sources;
        public List<String> sinks;
        public List<KsqlField> fields;
        public String executionPlan;
        public String topology;
        public String windowType;
        public Map<String, String> overriddenProperties;
    }

    /**
     * Members for each kind of reply sit side by side and stay null when a reply does not carry
     * them; runFullySingleStatement reads only commandId and commandStatus.
     */
    public static class StatementResponse {
        public String statementText;
        /**
         * Starts empty, so a reply without warnings still gives a list to iterate.
         */
        public List<StatementResponseWarning> warnings = Lists.newArrayList();

        public String commandId;
        public KsqlCommandStatus commandStatus;
        public Long commandSequenceNumber;

        public List<StatementResponseStream> streams;
        public List<StatementResponseTable> tables;

        public List<StatementResponseQuery> queries;
        public Map<String, String> properties;

        public StatementResponseDescribe sourceDescription;

        public StatementResponseExplain queryDescription;
    }

    /**
     * A concrete subclass lets the top-level JSON array of a /ksql reply be parsed with a plain
     * Class argument, which cannot carry a generic element type.
     */
    public static class StatementResponses extends ArrayList<StatementResponse>{
        private static final long serialVersionUID = -4095904646985301787L;
    }

    /**
     * Builds the HTTP client once; every later call reuses it, and any SSL setup failure is raised
     * here as an unchecked exception.
     */
    public KsqlRESTClient(KafkaConnection.KsqlConnectionParams connectionParams) {
        this.serverUrl = connectionParams.serverUrl;
        this.serverVersion = connectionParams.serverVersion;
        if (connectionParams.basicAuthentication) {
            this.basicAuthenticationUserPassword = String.format("%s:%s", connectionParams.basicAuthUser, connectionParams.basicAuthPassword);
        } else {
            this.basicAuthenticationUserPassword = null;
        }

        try {
            SSLContextBuilder sslContextBuilder = SSLContexts.custom();

            if (connectionParams.sslClientAuthEnabled) {
                // A missing secret becomes an empty password, so toCharArray is never called on
                // null.
                String sslKeystorePassword = Optional.ofNullable(SecretString.getSecretOrNull(connectionParams.sslKeystorePassword)).orElse("");
                String sslKeyPassword = Optional.ofNullable(SecretString.getSecretOrNull(connectionParams.sslKeyPassword)).orElse("");

                // Client key material is loaded only when client authentication is on; the store
                // and the key inside it each get their own password.
                sslContextBuilder.loadKeyMaterial(new File(connectionParams.sslKeystoreLocation), sslKeystorePassword.toCharArray(), sslKeyPassword.toCharArray());
            }

            // No trust material is added, so server certificates are checked by the JVM's default
            // trust managers.
            SSLContext sslContext = sslContextBuilder.build();

            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext))
                        .build();
            // The pool uses the registry to pick a plain or TLS socket from the URL scheme.
            connectionManager = new PoolingHttpClientConnectionManager(registry);
        } catch (Exception e) {
            throw new RuntimeException("Failed to trust certificates", e);
        }

        // With a single server there is one route, so both limits cap concurrent connections at
        // 50.
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(50);

        // Credentials whose principal and password are both null, registered for any scope; the
        // actual Basic header is added by hand in doCall.
        Credentials credentials = new Credentials() {
            @Override
            public Principal getUserPrincipal() {
                return null;
            }

            @Override
            public String getPassword() {
                return null;
            }
        };
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, credentials);

        // Automatic retries are off, so a failed statement POST is not sent again by the client;
        // NoConnectionReuseStrategy closes each connection after its response, so the pool bounds
        // concurrency rather than keeping connections alive.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .disableAutomaticRetries()
                .evictExpiredConnections()
                .setConnectionManager(connectionManager)
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setDefaultCredentialsProvider(credsProvider)
                .setUserAgent("dss")
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        httpClient = builder.build();
    }

    /**
     * Shuts the pool down before closing the client; each step logs its own failure so the other
     * still runs, and nothing is rethrown.
     */
    @Override
    public void close() throws Exception {
        try {
            connectionManager.shutdown();
        } catch(Exception e) {
            logger.warn("Failed to close REST connection manager", e);
        }

        try {
            if (httpClient != null)
                httpClient.close();
        } catch(Exception e) {
            logger.warn("Failed to close REST client", e);
        }
    }

    /**
     * Parameters are read as name/value pairs and a trailing unpaired name is skipped, e.g.
     * buildUrl("/status/abc", "a", "1", "b") gives the server's scheme and authority plus
     * /status/abc?a=1; a URISyntaxException is wrapped in an IOException.
     */
    private String buildUrl(String path, String... parameters) throws MalformedURLException, IOException {
        try {
            URIBuilder uriBuilder = new URIBuilder(new URI(serverUrl));
            uriBuilder = uriBuilder.setPath(path);
            for (int i = 0; i + 1 < parameters.length; i += 2) {
                uriBuilder = uriBuilder.addParameter(parameters[i], parameters[i + 1]);
            }

            String url = uriBuilder.build().toURL().toString();
            return url;
        } catch (URISyntaxException e) {
            throw new IOException("Could not build Ksql url", e);
        }
    }

    private CloseableHttpResponse executeOnClient(final HttpRequestBase request) throws ClientProtocolException, IOException {
        return httpClient.execute(request);
    }

    /**
     * The response is closed before returning, so only the parsed object leaves this method; with
     * Void.class the body is never read, which is what delete relies on.
     */
    private <T> T doCall(HttpRequestBase request, Class<? extends T> clazz) throws IOException {
        try (CloseableHttpResponse resp = doCall(request);) {
            if (clazz.equals(Void.class)) {
                return null;
            }
            String data = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    /**
     * Returns the response still open only for 200 and 201, leaving the caller to read and close
     * it; every other status ends in an IOException.
     */
    private CloseableHttpResponse doCall(HttpRequestBase request) throws IOException {
        // Both headers are set on every method, GET and DELETE included.
        request.setHeader("Accept", "application/vnd.ksql.v1+json");
        request.setHeader("Content-Type", "application/vnd.ksql.v1+json");
        if (basicAuthenticationUserPassword != null) {
            request.setHeader("Authorization", "Basic " + Base64.encodeBase64String(basicAuthenticationUserPassword.getBytes(StandardCharsets.UTF_8)));
        }

        CloseableHttpResponse resp;
        try {
            resp = executeOnClient(request);
        } catch(NullPointerException e) {
            // the client fails with an NPE inside BasicScheme when the server asks for basic auth we don't provide
            boolean wasInBasicAuth = false;
            // Only stack frames are inspected: a frame whose class name contains BasicScheme turns
            // the exception into a readable IOException, and any other NullPointerException is
            // rethrown unchanged.
            StackTraceElement[] st = e.getStackTrace();
            if (st != null) {
                for (StackTraceElement elm : st) {
                    wasInBasicAuth |= elm.getClassName().contains("BasicScheme");
                }
            }
            if (wasInBasicAuth) {
                throw new IOException("KSQL server expects basic authentication");
            }
            throw e;
        }
        int code = resp.getStatusLine().getStatusCode();

        // Checked before the success test, so an empty 204 reply is rejected instead of reaching
        // callers that expect a body.
        if (code == HttpStatus.SC_NO_CONTENT) {
            throw new IOException("Unexpected status code 204 for : " + request.getURI().getPath());
        }

        // Closed before throwing, because no caller ever sees this response.
        if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
            String message = "Unauthorized access to : " + request.getURI().getPath() + " -> " + resp.getStatusLine();
            resp.close();
            throw new IOException(message);
        }

        if (code == HttpStatus.SC_OK || code == HttpStatus.SC_CREATED) {
            return resp;
        }

        // For any other status the whole body is read and parsed as a JSON object to look for a
        // KSQL error.
        String data = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        try {
            JsonObject parsed = JSON.parse(data, JsonObject.class);
            String type = (parsed.has("@type") && !parsed.get("@type").isJsonNull()) ? parsed.get("@type").getAsString() : null;
            // A "statement_error" body becomes a KsqlStatementException whose text has the HTTP
            // status, error_code and message, and which keeps the parsed object for callers.
            if ("statement_error".equals(type)) {
                int errorCode = parsed.get("error_code").getAsInt();
                String message = parsed.get("message").getAsString();
                throw new KsqlStatementException("Ksql call failed (HTTP status " + code + "): " + errorCode + " : " + message, parsed);
            } else {
                logger.warn("Ksql returned an error, but the body isn't an error");
                String reason = resp.getStatusLine().getReasonPhrase();
                throw new IOException("Ksql call failed (HTTP status " + code + ", reason " + reason + ", response:  " + data + ")");
            }
        } catch(IOException e) {
            throw e;
        } catch(Exception e) {
            logger.warn("Ksql returned an error without json response", e);
            String reason = resp.getStatusLine().getReasonPhrase();
            throw new IOException("Ksql call failed (HTTP status " + code + ", reason " + reason + ", response:  " + data + ")");
        }
    }

    /**
     * Serialises jsonRequest as the request entity and maps the reply onto clazz through doCall.
     */
    public <T> T post(String path, JsonObject jsonRequest, Class<? extends T> clazz, String... parameters) throws IOException {
        logger.info("Post '" + path + "' (parameters = " + JSON.log(parameters) + ") on " + serverUrl);
        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.setEntity(JSON.toHttpEntity(jsonRequest));
        return doCall(post, clazz);
    }

    /**
     * Returns the live body of a 200 or 201 reply; the response object is not kept, so closing
     * this stream is the caller's only handle on it, as postToQuery does in close().
     */
    public InputStream postToStream(String path, JsonObject jsonRequest, String... parameters) throws IOException {
        logger.info("Post '" + path + "' (parameters = " + JSON.log(parameters) + ") on " + serverUrl);
        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.setEntity(JSON.toHttpEntity(jsonRequest));


        return doCall(post).getEntity().getContent();
    }

    public <T> T get(String path, Class<? extends T> clazz, String... parameters) throws IOException {
        logger.info("Get '" + path + "' (parameters = " + JSON.log(parameters) + ") on " + serverUrl);
        String url = buildUrl(path, parameters);
        HttpGet get = new HttpGet(url);
        return doCall(get, clazz);
    }

    /**
     * The reply body is ignored; only the status checks in doCall can make this fail.
     */
    public void delete(String path, String... parameters) throws IOException {
        logger.info("Delete '" + path + "' (parameters = " + JSON.log(parameters) + ") on " + serverUrl);
        String url = buildUrl(path, parameters);
        HttpDelete delete = new HttpDelete(url);
        doCall(delete, Void.class);
    }

    /**
     * Sends code in one request and returns every reply element as received, without waiting for
     * any command to finish.
     */
    public StatementResponses runStatements(String code) throws IOException {
        StatementRequest request = new StatementRequest();
        request.ksql = code;
        return this.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
    }

    /**
     * The opening bracket and first element are read before returning, so a reply that is not an
     * array or has no header fails here; later elements are parsed only as next is called.
     */
    public QueryResponses postToQuery(String path, JsonObject jsonRequest, String... parameters) throws IOException {
        InputStream is = this.postToStream(path, jsonRequest, parameters);
        SafeGsonWrapper safeGsonWrapper = JSON.gson();
        TypeAdapter<QueryResponseHeader> queryResponseHeaderAdapter = safeGsonWrapper.getAdapter(QueryResponseHeader.class);
        TypeAdapter<QueryResponseItem> queryResponseItemAdapter = safeGsonWrapper.getAdapter(QueryResponseItem.class);

        JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        reader.beginArray();
        QueryResponseHeader header = queryResponseHeaderAdapter.read(reader);

        return new QueryResponses() {
            @Override
            public QueryResponseHeader header() {
                return header;
            }

            @Override
            public QueryResponseItem next() throws IOException {
                // At the end of the array the closing bracket is consumed and null tells the
                // caller to stop.
                if (reader.hasNext()) {
                    return queryResponseItemAdapter.read(reader);
                } else {
                    reader.endArray();
                    return null; //break loop
                }
            }

            @Override
            public void close() throws Exception {
                // The reader is closed first, then the body stream of the HTTP reply.
                reader.close();
                is.close();
            }
        };
    }

    /**
     * Requires exactly one reply element and waits until its command finishes; returns true only
     * for SUCCESS, while TERMINATED, ERROR or a null status return false when silent and throw
     * otherwise. silent does not cover a wrong element count, a missing command id or a failed
     * HTTP call, which always throw.
     */
    public boolean runFullySingleStatement(String code, boolean silent, String action) throws IOException {
        try {
            StatementRequest request = new StatementRequest();
            request.ksql = code;
            logger.info("Running script:\n" + request.ksql);
            StatementResponses responses = this.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
            if (responses.size() == 1) {
                StatementResponse response = responses.get(0);
                KsqlCommandStatus status = response.commandStatus;
                // A reply with no status or an unfinished one needs a command id to poll, e.g.
                // QUEUED with id "abc" polls /status/abc until a terminal state comes back.
                if (status == null || !status.status.finished()) {
                    if (StringUtils.isBlank(response.commandId)) {
                        throw new IOException("Unfinished " + action + ", but no command id");
                    }
                    status = waitForFinalStatus(response.commandId);
                }
                if (status != null && status.status == KsqlCommandState.SUCCESS) {
                    return true;
                } else {
                    String errorMessage = "Unable to " + action + ", command status is " + (status == null ? "null" : (status.status + " : " + status.message));
                    if (!silent) {
                        throw new IOException(errorMessage);
                    } else {
                        logger.warn(errorMessage);
                        return false;
                    }
                }
            } else {
                throw new IOException("Unable to " + action + ", no response from ksql");
            }
        } catch (KsqlStatementException e) {
            String errorMessage = "Unable to " + action + ", command failed : " + e.data.get("message").getAsString();
            if (silent) {
                logger.warn(errorMessage);
                return false;
            } else {
                throw new IOException(errorMessage);
            }
        }
    }

    public KsqlCommandStatus getCommandStatus(String commandId) throws IOException {
        return this.get("/status/" + commandId, KsqlCommandStatus.class);
    }

    /**
     * The first poll happens at once, then one per second while the state is unfinished; the
     * status with the terminal state is returned.
     */
    public KsqlCommandStatus waitForFinalStatus(String commandId) throws IOException {
        KsqlCommandStatus status = null;
        while (!(status = getCommandStatus(commandId)).status.finished()) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException,
                // so code further up still sees it.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for command status", e);
            }
        }
        return status;
    }

    /**
     * Returns the configured or cached version when present, otherwise reads
     * KsqlServerInfo.version from /info; a failed lookup is only logged, and the caller then gets
     * "0.1.0".
     */
    public String getServerVersion() {
        if (StringUtils.isNotBlank(serverVersion)) return serverVersion;

        try {
            JsonObject info = get("/info", JsonObject.class);
            this.serverVersion = JsonUtils.getOrNullStr(info, "KsqlServerInfo", "version");
        } catch (IOException e) {
            logger.warn("Unable to get info", e );
        }

        return StringUtils.defaultIfBlank(serverVersion, "0.1.0");
    }

    public boolean usesOldStyleRowkeys() {
        if (oldStyleRowkeys == null) {
            // The result is cached even when it came from the "0.1.0" fallback, which counts as
            // old style.
            oldStyleRowkeys = usesPre0_10Rowkeys(getServerVersion());
        }
        return this.oldStyleRowkeys;
    }

    /**
     * Blank versions, 4.1.x, 5.0.x to 5.5.x and 0.1.x to 0.9.x give true; e.g. "5.3.1" gives true,
     * while "0.10.0" gives false because the pattern allows a single digit after "0." followed by
     * a dot, and "6.0.0" also gives false.
     */
    public static boolean usesPre0_10Rowkeys(String version) {
        if (StringUtils.isBlank(version)) return true;
        // 4.1.x and maybe later on ...
        if (Pattern.matches("^4\\.1\\..*$", version)) return true;
        if (Pattern.matches("^5\\.[0-5]\\..*$", version)) return true; // 5.0.x, 5.1.x, 5.2.x, 5.3.x, 5.4.x, 5.5.x

        if (Pattern.matches("^0\\.[1-9]\\..*$", version)) return true;
        return false;
    }

    public boolean useOldStyleDescribe() {
        if (oldStyleDescribe == null) {
            // Like usesOldStyleRowkeys, this caches whatever answer the current version gives,
            // fallback included.
            oldStyleDescribe = usesPre0_16Describe(getServerVersion());
        }

        return this.oldStyleDescribe;
    }

    /**
     * Blank versions, every 1.x to 5.x, 6.0.x, 6.1.x and 0.1.x to 0.15.x give true; e.g. "0.15.0"
     * and "6.1.2" give true, while "0.16.0" and "7.0.0" give false.
     */
    public static boolean usesPre0_16Describe(String version) {
        if (StringUtils.isBlank(version)) return true;
        // 1.x to 5.x
        if (Pattern.matches("^[1-5]\\..*$", version)) return true;
        // 6.0.x and 6.1.x
        if (Pattern.matches("^6\\.[0-1]\\..*$", version)) return true;

        if (Pattern.matches("^0\\.[1-9]\\..*$", version)) return true;
        if (Pattern.matches("^0\\.1[0-5]\\..*$", version)) return true; // 0.10 - 0.15 included
        return false;
    }

    private static final Logger logger = Logger.getLogger("dip.ksql.rest.client");
}
