/*
 * Lists Pinecone indexes and infers a metadata column schema for one index by sending it a sample
 * similarity query. Calls go to the current global indexes API, or for the older API version to an
 * environment-specific controller host. The base class adds the Api-Key header, the blacklist
 * check and status handling. getIndexMetadataSchema first fetches the index description for its
 * dimension and host, then queries that host with a constant vector. It merges the types seen in
 * each returned match's metadata into one column per key.
 */
package com.daltetra.dip.analysis.ml.vectorstore;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class PineconeRestClient extends VectorStoreConnectionRestClient {
    private static final String PINECONE_INDEXES_ENDPOINT = "https://api.pinecone.io/indexes";
    private static final String PINECONE_LEGACY_CONTROLLER_PREFIX = "https://controller.";

    private final PineconeConnection.PineconeApiVersion apiVersion;
    /**
     * The legacy environment is either a full URL used as the controller base or a bare name
     * placed into the controller hostname; only legacy calls read it.
     */
    private final @Nullable String env;

    public PineconeRestClient(@Nullable String apiKey, PineconeConnection.PineconeApiVersion apiVersion,
                              @Nullable String env, ProxySettings proxySettings,
                              boolean trustAnySSLCertificate) {
        // A null key still builds the header, and the base class then refuses GET requests with an
        // IOException because the header value is null.
        super("Pinecone", new BasicHeader("Api-Key", apiKey), proxySettings, trustAnySSLCertificate);
        this.apiVersion = apiVersion;
        this.env = env;
    }

    protected String getClientEndpointUrl() {
        return apiVersion == PineconeConnection.PineconeApiVersion.POST_APRIL_2024 ?
            PINECONE_INDEXES_ENDPOINT :
            getLegacyEndpointUrl() + "/databases";
    }

    @Override
    protected String parseErrorResponse(String responseEntityData) {
        try {
            final JsonElement response = JSON.parseSilent(responseEntityData, JsonElement.class);
            if (response == null || !response.isJsonObject()) {
                return responseEntityData;
            }
            final JsonElement error = response.getAsJsonObject().get("error");
            if (error == null || error.isJsonNull()) {
                return responseEntityData;
            }
            return error.isJsonPrimitive() ? error.getAsString() : error.toString();
        } catch (JsonParseException e) {
            return responseEntityData;
        }
    }

    public List<String> listIndexes() throws IOException {
        final String url = getClientEndpointUrl();
        try (CloseableHttpResponse resp = rawCall(url)) {
            final String data = readResponseData(resp);
            // The Indexes mapping accepts the list under either "indexes" or "databases", so one
            // parse serves both endpoint versions.
            final Indexes indexes = JSON.parse(data, Indexes.class);
            if (indexes == null) {
                return List.of();
            }
            return indexes.list.stream()
                    .map(index -> index.name)
                    .toList();
        }
    }

    /**
     * Holds a subset of an index description: dimension sizes the sample query vector, and host is
     * where queries for this index are sent.
     */
    private static class Index {
        String name;
        int dimension;
        String host;
    }

    private static class Indexes {
        @SerializedName(value = "indexes", alternate="databases")
        List<Index> list;
    }

    public List<SchemaColumn> getIndexMetadataSchema(String indexName, @Nullable String namespace) throws IOException {
        final Index index = getIndex(indexName);
        // A missing host leaves nowhere to send the sample query, so the result is an empty schema
        // rather than an error.
        if (index == null || StringUtils.isBlank(index.host)) {
            return List.of();
        }
        return inferMetadataSchemaFromSampleQuery(index, namespace);
    }

    private String getLegacyEndpointUrl() {
        // Reached only for the legacy API version; a blank environment makes every legacy call
        // fail before any request is made.
        if (StringUtils.isBlank(env)) {
            throw new IllegalArgumentException("Missing Pinecone environment for legacy API calls.");
        }
        if (isURL(env)) {
            return env;
        }
        return PINECONE_LEGACY_CONTROLLER_PREFIX + env + ".pinecone.io";
    }

    private static String readResponseData(CloseableHttpResponse resp) throws IOException {
        final HttpEntity respEntity = resp.getEntity();
        if (respEntity == null) {
            return "";
        }
        return IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
    }

    /**
     * Non-200 responses already raise ResponseException in the base class, so null here comes only
     * from the parse result.
     */
    private @Nullable Index getIndex(String indexName) throws IOException {
        final String url = getClientEndpointUrl() + "/" + indexName;
        try (CloseableHttpResponse resp = rawCall(url)) {
            final String data = readResponseData(resp);
            return JSON.parse(data, Index.class);
        }
    }

    private static String getIndexHostUrl(Index index) {
        if (!index.host.startsWith("http://") && !index.host.startsWith("https://")) {
            index.host = "https://" + index.host;
        }
        return StringUtils.stripEnd(index.host, "/");
    }

    /**
     * Serialized as the query's JSON body; it requests metadata and no vector values, so each
     * match carries only id, score and metadata.
     */
    private static class Query {
        float[] vector;
        int topK=1;
        boolean includeMetadata=true;
        boolean includeValues=false;
        @Nullable String namespace;

        public Query(float[] vector, int topK, @Nullable String namespace) {
            this.vector = vector;
            this.topK = topK;
            this.namespace = namespace;
        }

        @Override
        public String toString() {
            return JSON.json(this);
        }
    }

    private class Record {
        String id;
        float score;
        Map<String, Object> metadata;
    }

    private static class QueryResponse {
        List<Record> matches;
    }

    private List<SchemaColumn> inferMetadataSchemaFromSampleQuery(Index index, @Nullable String namespace) throws IOException {
        // The vector has the index's own dimension and the same value in every slot.
        final float[] vector = new float[index.dimension];
        Arrays.fill(vector, 0.1f);
        // Asks for up to 10 matches, so the schema reflects at most 10 sampled records; a key
        // absent from all of them gets no column.
        final Query body = new Query(vector, 10, normalizeNamespace(namespace));

        final String url = getIndexHostUrl(index) + "/query";
        try (CloseableHttpResponse resp = rawPostWithBody(url, body.toString())) {
            final String data = readResponseData(resp);
            final QueryResponse queryResponse = JSON.parse(data, QueryResponse.class);
            if (queryResponse == null || queryResponse.matches == null) {
                return List.of();
            }

            // The LinkedHashMap keeps columns in the order their keys are first seen across
            // matches.
            final Map<String, Type> fieldTypes = new LinkedHashMap<>();
            for (Record match : queryResponse.matches) {
                if (match.metadata == null) {
                    continue;
                }
                for (Map.Entry<String, Object> entry : match.metadata.entrySet()) {
                    final String key = entry.getKey();
                    if (StringUtils.isNotBlank(key)) {
                        // A repeated key combines its types: a key that is 3 in one record and 2.5
                        // in another ends as DOUBLE. Blank keys are dropped.
                        fieldTypes.merge(key, inferDssType(entry.getValue()), PineconeRestClient::mergeDssTypes);
                    }
                }
            }

            final List<SchemaColumn> columns = new ArrayList<>();
            for (Map.Entry<String, Type> entry : fieldTypes.entrySet()) {
                columns.add(new SchemaColumn(entry.getKey(), entry.getValue()));
            }
            return columns;
        }
    }

    /**
     * Numbers with no fractional part, such as 3 or 3.0, become BIGINT, while 2.5 becomes DOUBLE.
     * Lists become ARRAY. Null, strings and any other shape fall back to STRING.
     */
    private static Type inferDssType(@Nullable Object value) {
        if (value == null) {
            return Type.STRING;
        }
        if (value instanceof Boolean) {
            return Type.BOOLEAN;
        }
        if (value instanceof Number number) {
            final double doubleValue = number.doubleValue();
            return Math.rint(doubleValue) == doubleValue ? Type.BIGINT : Type.DOUBLE;
        }
        if (value instanceof List) {
            return Type.ARRAY;
        }
        return Type.STRING;
    }

    /**
     * Symmetric: equal types stay as they are, a mix of BIGINT and DOUBLE widens to DOUBLE, and
     * any other mix, such as BOOLEAN with BIGINT, collapses to STRING.
     */
    private static Type mergeDssTypes(Type left, Type right) {
        if (left == right) {
            return left;
        }
        if ((left == Type.BIGINT && right == Type.DOUBLE) || (left == Type.DOUBLE && right == Type.BIGINT)) {
            return Type.DOUBLE;
        }
        return Type.STRING;
    }

    private static @Nullable String normalizeNamespace(@Nullable String namespace) {
        // An empty or whitespace-only namespace becomes null, and other names lose surrounding
        // spaces, so " ns1 " becomes "ns1".
        final String trimmedNamespace = StringUtils.trimToNull(namespace);
        if (trimmedNamespace == null || "".equals(trimmedNamespace)) {
            return null;
        }
        return trimmedNamespace;
    }
}
