/*
 * Talks to a Google Cloud vector search REST API for one project and region, to list, inspect and
 * query collections and indexes and to check long-running operations. Callers pass short
 * collection IDs, which resourceId normalizes and collectionResourceName/indexResourceName turn
 * into relative resource paths under baseUrl. Every request goes through an inherited raw call
 * whose response is handed to read, which parses the JSON body into one of the nested DTO classes
 * and closes the response. The list methods follow nextPageToken until it is null or empty.
 * Existence checks turn a 404 ResponseException into false.
 */
package com.daltetra.dip.analysis.ml.vectorstore;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class VertexAgentRetrievalVectorStoreRestClient extends VectorStoreConnectionRestClient {

    private static final String API_ROOT = "https://vectorsearch.googleapis.com/v1";
    // Maximum length of a generated resource ID
    static final int MAX_COLLECTION_ID_LENGTH = 57;
    private final String baseUrl;

    /**
     * Public DTO filled by JSON.parse from field names; any field absent from the response stays
     * null.
     */
    public static class Collection {
        public String name;
        public String displayName;
        public JsonObject dataSchema;
        public Map<String, JsonObject> vectorSchema;
    }

    public static class Index {
        public String name;
        public String indexField;
        public String distanceMetric;
    }

    /**
     * One page of a paged list response; an empty or null nextPageToken ends the paging loops.
     */
    private static class CollectionPage {
        List<Collection> collections;
        String nextPageToken;
    }

    private static class IndexPage {
        List<Index> indexes;
        String nextPageToken;
    }

    private static class ErrorResponse {
        ErrorDetails error;
    }

    private static class ErrorDetails {
        String message;
    }

    private static class OperationMetadata {
        String createTime;
        String target;
        String verb;
        String statusMessage;
    }

    /**
     * Raw long-running operation as returned by the operations endpoint; done is false when the
     * JSON omits it.
     */
    private static class Operation {
        OperationMetadata metadata;
        boolean done;
        ErrorDetails error;
    }

    private static class OperationPage {
        List<Operation> operations;
        String nextPageToken;
    }

    /**
     * Flattened result for callers: error holds only the message text, and statusMessage comes
     * from the operation metadata.
     */
    public static class OperationStatus {
        public boolean done;
        public String error;
        public String statusMessage;
    }

    public VertexAgentRetrievalVectorStoreRestClient(String projectId, String region, BasicHeader authHeader, ProxySettings proxySettings) {
        super("VertexAgentRetrieval", authHeader, proxySettings);
        baseUrl = String.format("%s/projects/%s/locations/%s", API_ROOT, projectId, region);
    }

    @Override
    protected String getClientEndpointUrl() {
        return baseUrl + "/collections";
    }

    @Override
    protected String parseErrorResponse(String response) {
        // When the body has no error.message (or parses to null), the raw response text is
        // returned so the caller still gets some message.
        ErrorResponse parsed = JSON.parse(response, ErrorResponse.class);
        return parsed != null && parsed.error != null && parsed.error.message != null ? parsed.error.message : response;
    }

    public List<Collection> listCollections() throws IOException {
        List<Collection> collections = new ArrayList<>();
        String pageToken = null;
        // The first request carries no pageToken; each later one passes the previous page's token,
        // URL-encoded.
        do {
            String url = getClientEndpointUrl();
            if (pageToken != null) {
                url += "?pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
            }
            CollectionPage page = read(rawCall(url), CollectionPage.class);
            if (page != null && page.collections != null) {
                collections.addAll(page.collections);
            }
            // A null page (empty entity) stops the loop rather than retrying.
            pageToken = page == null ? null : page.nextPageToken;
        } while (pageToken != null && !pageToken.isEmpty());
        return collections;
    }

    public Collection getCollection(String name) throws IOException {
        String resourceName = collectionResourceName(name);
        // collectionResourceName yields a relative "projects/…/collections/{id}" path, so the API
        // root is prefixed here.
        return read(rawCall(resourceName.startsWith("http") ? resourceName : "https://vectorsearch.googleapis.com/v1/" + resourceName), Collection.class);
    }

    public List<Index> listIndexes(String collectionName) throws IOException {
        List<Index> indexes = new ArrayList<>();
        String pageToken = null;
        do {
            // Rebuilt on every iteration so the token query parameter is never appended twice.
            String url = "https://vectorsearch.googleapis.com/v1/" + collectionResourceName(collectionName) + "/indexes";
            if (pageToken != null) {
                url += "?pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
            }
            IndexPage page = read(rawCall(url), IndexPage.class);
            if (page != null && page.indexes != null) {
                indexes.addAll(page.indexes);
            }
            pageToken = page == null ? null : page.nextPageToken;
        } while (pageToken != null && !pageToken.isEmpty());
        return indexes;
    }

    public boolean collectionExists(String collectionName) throws IOException {
        try {
            return getCollection(collectionName) != null;
        } catch (ResponseException e) {
            // Only 404 means "absent"; any other HTTP failure is rethrown so callers do not
            // mistake an outage for a missing collection.
            if (e.getStatusCode() == 404) return false;
            throw e;
        }
    }

    public boolean indexExists(String collectionName) throws IOException {
        try {
            // The index is looked up by its derived name (collection ID plus "-index"), not by
            // listing indexes; any non-null body counts as existing.
            return read(rawCall("https://vectorsearch.googleapis.com/v1/" + indexResourceName(collectionName)), JsonObject.class) != null;
        } catch (ResponseException e) {
            if (e.getStatusCode() == 404) return false;
            throw e;
        }
    }

    public OperationStatus getIndexCreationOperation(String collectionName) throws IOException {
        return getLatestOperation(indexCreationOperationFilter(collectionName));
    }

    public OperationStatus getCollectionDeletionOperation(String collectionName) throws IOException {
        return getLatestOperation(collectionDeletionOperationFilter(collectionName));
    }

    /**
     * Scans every page of operations matching the filter and returns the one that best describes
     * the current state, or null when none match.
     */
    private OperationStatus getLatestOperation(String filter) throws IOException {
        String pageToken = null;
        Operation latest = null;
        do {
            // The filter is URL-encoded because it contains quotes and spaces; pageToken is then
            // added with "&" since "?" is already used.
            String url = baseUrl + "/operations?filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8);
            if (pageToken != null) {
                url += "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
            }
            OperationPage page = read(rawCall(url), OperationPage.class);
            if (page != null && page.operations != null) {
                for (Operation operation : page.operations) {
                    // An unfinished operation always beats a finished one; within the same done
                    // state the later createTime wins. Example: done op at 10:05 and running op at
                    // 10:00 yields the running one. Missing or unparseable times count as
                    // Instant.MIN, so they never replace a dated operation.
                    if (latest == null || (!operation.done && latest.done) || (operation.done == latest.done && creationTime(operation).isAfter(creationTime(latest)))) {
                        latest = operation;
                    }
                }
            }
            pageToken = page == null ? null : page.nextPageToken;
        } while (pageToken != null && !pageToken.isEmpty());
        return toOperationStatus(latest);
    }

    public JsonObject queryOne(String collectionName) throws IOException {
        String resourceName = collectionResourceName(collectionName);
        // Asks for a single data object with all data and metadata fields, enough to inspect the
        // stored shape.
        String body = "{\"pageSize\":1,\"outputFields\":{\"dataFields\":[\"*\"],\"metadataFields\":[\"*\"]}}";
        return read(rawPostWithBody("https://vectorsearch.googleapis.com/v1/" + resourceName + "/dataObjects:query", body), JsonObject.class);
    }

    private String collectionResourceName(String name) {
        // Example: baseUrl ".../v1/projects/p/locations/us" and name "Docs" give
        // "projects/p/locations/us/collections/docs-" followed by an 8-character digest.
        return baseUrl.substring(API_ROOT.length() + 1) + "/collections/" + resourceId(name);
    }

    private String indexResourceName(String collectionName) {
        String collection = collectionResourceName(collectionName);
        String collectionId = collection.substring(collection.lastIndexOf('/') + 1);
        // Re-running resourceId on an ID it already produced returns it unchanged (lowercase,
        // starts with a letter, at most 57 characters), so the index name is that ID plus
        // "-index".
        return collection + "/indexes/" + resourceId(collectionId) + "-index";
    }

    String indexCreationOperationFilter(String collectionName) {
        return indexCreationOperationFilterForTarget(indexResourceName(collectionName));
    }

    static String indexCreationOperationFilterForTarget(String indexName) {
        return operationFilterForTarget(indexName, "create");
    }

    String collectionDeletionOperationFilter(String collectionName) {
        return collectionDeletionOperationFilterForTarget(collectionResourceName(collectionName));
    }

    static String collectionDeletionOperationFilterForTarget(String collectionName) {
        return operationFilterForTarget(collectionName, "delete");
    }

    /**
     * Builds a filter string such as metadata.target="projects/…/indexes/x-index" AND
     * metadata.verb="create"; target is inserted without escaping.
     */
    private static String operationFilterForTarget(String target, String verb) {
        return "metadata.target=\"" + target + "\" AND metadata.verb=\"" + verb + "\"";
    }

    private static Instant creationTime(Operation operation) {
        // Instant.MIN makes undated operations sort as oldest in getLatestOperation.
        if (operation.metadata == null || operation.metadata.createTime == null) return Instant.MIN;
        try {
            return Instant.parse(operation.metadata.createTime);
        } catch (DateTimeParseException e) {
            return Instant.MIN;
        }
    }

    private static OperationStatus toOperationStatus(Operation operation) {
        // Null here means no operation matched the filter.
        if (operation == null) return null;
        OperationStatus result = new OperationStatus();
        result.done = operation.done;
        result.error = operation.error == null ? null : operation.error.message;
        result.statusMessage = operation.metadata == null ? null : operation.metadata.statusMessage;
        return result;
    }

    static String resourceId(String value) {
        // A slash would mean a full resource path, which would produce a wrong nested path once
        // prefixed.
        if (value.contains("/"))
            throw new IllegalArgumentException("The Agent Retrieval collection must be specified by its ID, not its full resource path");
        String source = value;
        // Lowercases, turns every character outside a-z, 0-9 and "-" into "-", collapses hyphen
        // runs and trims one leading and one trailing hyphen, e.g. "My_Docs!" becomes "my-docs".
        String resourceId = source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-").replaceAll("-+", "-").replaceFirst("^-", "").replaceFirst("-$", "");
        if (resourceId.isEmpty()) resourceId = "collection";
        // IDs must start with a letter, so "9lives" becomes "c-9lives".
        if (!resourceId.matches("^[a-z].*")) resourceId = "c-" + resourceId;
        // The input is kept as is only if normalization left it unchanged and it fits in 57
        // characters; otherwise a digest keeps distinct inputs that normalize alike apart.
        if (resourceId.equals(source) && resourceId.length() <= MAX_COLLECTION_ID_LENGTH) return resourceId;
        String digest = DigestUtils.sha256Hex(source).substring(0, 8);
        // 57 − 8 − 1 = 48 characters of prefix remain for the normalized text, leaving room for
        // "-" and the digest; a trailing hyphen from truncation is dropped to avoid "--".
        int prefixLength = MAX_COLLECTION_ID_LENGTH - digest.length() - 1;
        return resourceId.substring(0, Math.min(resourceId.length(), prefixLength)).replaceFirst("-$", "") + "-" + digest;
    }

    private static <T> T read(CloseableHttpResponse response, Class<T> clazz) throws IOException {
        // try-with-resources closes the response even when reading or parsing throws; a response
        // without an entity yields null.
        try (CloseableHttpResponse toClose = response) {
            HttpEntity entity = response.getEntity();
            return entity == null ? null : JSON.parse(IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8), clazz);
        }
    }
}
