/*
 * REST client for the Vertex AI vector search API of one project and region. The constructor fixes
 * two roots: the regional API root for full resource names, and a project/location base for short
 * names and listings. The listing methods follow nextPageToken until it is null or empty and
 * gather every page. getIndex fetches one index description, and findNeighbors sends one
 * zero-vector query to a deployed index and returns the JSON reply as is. Errors reach callers as
 * ResponseException from the base class, with the message taken from error.message when present.
 */
package com.daltetra.dip.analysis.ml.vectorstore;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class VertexAIVectorStoreRestClient extends VectorStoreConnectionRestClient {
    private final String apiRoot;
    private final String baseUrl;

    /**
     * Shape of an error body, {"error":{"message":...}}, read only by parseErrorResponse.
     */
    public static class VertexAIResponseErrorDetails {
        String message;
    }

    public static class VertexAIResponseError {
        VertexAIResponseErrorDetails error;
    }

    /**
     * Index description, in which metadata.config.dimensions gives the vector size that a
     * findNeighbors call takes.
     */
    public static class VertexAIIndex {
        public String name;
        public String displayName;
        public String metadataSchemaUri;
        public VertexAIIndexMetadata metadata;
    }

    public static class VertexAIIndexMetadata {
        public String contentsDeltaUri;
        public VertexAIIndexConfig config;
    }

    public static class VertexAIIndexConfig {
        public String contentsDeltaUri;
        public Integer dimensions;
    }

    public static class VertexAIDeployedIndex {
        public String id;
        public String index; // resource name
    }

    /**
     * deployedIndexes links an endpoint to indexes by resource name, and a non-blank
     * publicEndpointDomainName changes where findNeighbors sends its query.
     */
    public static class VertexAIIndexEndpoint {
        public String name; // resource name;
        public String displayName;
        public List<VertexAIDeployedIndex> deployedIndexes;
        public String publicEndpointDomainName;
        public VertexAIIndexPrivateEndpoints indexPrivateEndpoints;
    }

    public static class VertexAIIndexPrivateEndpoints {
        public String matchGrpcAddress;
        public String serviceAttachment;
    }


    /**
     * One page of a listing, where a null or empty nextPageToken marks the last page.
     */
    public static class VertexAIIndexEndpointList {
        public List<VertexAIIndexEndpoint> indexEndpoints;
        public String nextPageToken;
    }

    public static class VertexAIIndexList {
        public List<VertexAIIndex> indexes;
        public String nextPageToken;
    }

    public VertexAIVectorStoreRestClient(String projectId, String region, BasicHeader authHeader) {
        // Uses the application-wide proxy settings and never trusts arbitrary SSL certificates.
        super("VertexAI", authHeader, ApplicationConfigurator.getProxySettings());
        this.apiRoot = String.format("https://%s-aiplatform.googleapis.com/v1", region);
        this.baseUrl = String.format(
            "%s/projects/%s/locations/%s",
            apiRoot,
            projectId,
            region);
    }

    protected String getClientEndpointUrl() {
        return baseUrl + "/indexes";
    }

    @Override
    protected String parseErrorResponse(String responseEntityData) {
        // A body such as {"error":{"message":"Permission denied"}} gives "Permission denied"; any
        // other body is returned unchanged.
        final VertexAIResponseError parsedError = JSON.parse(responseEntityData, VertexAIResponseError.class);
        if (parsedError != null && parsedError.error != null && parsedError.error.message != null) {
            return parsedError.error.message;
        }
        return responseEntityData;
    }


    public List<VertexAIIndex> listIndexes() throws IOException {
        final List<VertexAIIndex> indexes = new ArrayList<>();
        String pageToken = null;
        // Each pass fetches one page and appends it, and a page without a body ends the loop early
        // with what has been gathered. Example: a first page with token "t1" and a second page
        // with no token make two requests, the second to ".../indexes?pageToken=t1".
        do {
            String url = baseUrl + "/indexes";
            if(pageToken != null) {
                url += "?pageToken=" + pageToken;
            }
            try (CloseableHttpResponse resp = rawCall(url)) {
                final HttpEntity respEntity = resp.getEntity();
                if(respEntity == null) {
                    return indexes;
                }
                final String data = IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
                final VertexAIIndexList page = JSON.parse(data, VertexAIIndexList.class);
                if(page != null && page.indexes != null) {
                    indexes.addAll(page.indexes);
                }
                // A page that parses to null clears the token, which stops the loop after that
                // page.
                pageToken = page == null ? null : page.nextPageToken;
            }
        } while(pageToken != null && !pageToken.isEmpty());
        return indexes;
    }

    public VertexAIIndex getIndex(String indexResourceName) throws IOException {
        // Full resource names such as "projects/p/locations/r/indexes/42" resolve against apiRoot,
        // while a bare id such as "42" goes under this client's own baseUrl.
        final String url = indexResourceName.startsWith("projects/") ?
            apiRoot + "/" + indexResourceName :
            baseUrl + "/indexes/" + indexResourceName;
        try (CloseableHttpResponse resp = rawCall(url)) {
            final HttpEntity respEntity = resp.getEntity();
            if (respEntity == null) {
                // Only a missing body yields null, because error statuses have already raised in
                // rawCall.
                return null;
            }
            final String data = IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, VertexAIIndex.class);
        }
    }

    /**
     * Returns all index endpoints within the currently targeted project, following pagination.
     */
    public List<VertexAIIndexEndpoint> listIndexEndpoints() throws IOException {
        final List<VertexAIIndexEndpoint> endpoints = new ArrayList<>();
        String pageToken = null;
        do {
            String url = baseUrl + "/indexEndpoints";
            if (pageToken != null) {
                url += "?pageToken=" + pageToken;
            }
            try (CloseableHttpResponse resp = rawCall(url)) {
                final HttpEntity respEntity = resp.getEntity();
                if (respEntity == null) {
                    return endpoints;
                }
                final String data = IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
                final VertexAIIndexEndpointList page = JSON.parse(data, VertexAIIndexEndpointList.class);
                if (page != null && page.indexEndpoints != null) {
                    endpoints.addAll(page.indexEndpoints);
                }
                pageToken = page == null ? null : page.nextPageToken;
            }
        } while (pageToken != null && !pageToken.isEmpty());
        return endpoints;
    }


    /**
     * Mirrors the findNeighbors JSON body: deployedIndexId, returnFullDatapoint and a queries
     * list, each entry with neighborCount and a datapoint holding featureVector.
     */
    private static class Request {

        String deployedIndexId;
        boolean returnFullDatapoint;
        List<Query> queries;

        public Request(String deployedIndexId, boolean returnFullDatapoint, float[] vector, int neighborCount) {
            this.deployedIndexId = deployedIndexId;
            this.returnFullDatapoint = returnFullDatapoint;
            this.queries = List.of(new Query(vector, neighborCount));
        }

        private static class Query {
            int neighborCount = 1;
            Datapoint datapoint;

            private static class Datapoint {
                float[] featureVector;

                Datapoint(float[] featureVector) {
                    this.featureVector = featureVector;
                }
            }

            public Query(float[] vector, int neighborCount) {
                this.neighborCount = neighborCount;
                this.datapoint = new Datapoint(vector);
            }
        }
    }


    public JsonObject findNeighbors(String indexEndpointResourceName,
                                    String deployedIndexId,
                                    int dimensions,
                                    @Nullable String publicEndpointDomainName) throws IOException {
        final String url;
        if (publicEndpointDomainName != null && !publicEndpointDomainName.isBlank()) {
            url = "https://" + publicEndpointDomainName + "/v1/" + indexEndpointResourceName + ":findNeighbors";
        }
        else {
            url = apiRoot + "/" + indexEndpointResourceName + ":findNeighbors";
        }
        // Sends one all-zero query vector of the given size, asks for a single neighbor and
        // requests its full datapoint.
        final float[] vector = new float[dimensions];
        Arrays.fill(vector, 0.0f);
        final Request queries = new Request(deployedIndexId, true, vector, 1);
        try (CloseableHttpResponse resp = rawPostWithBody(url, JSON.json(queries))) {
            final HttpEntity respEntity = resp.getEntity();
            if (respEntity == null) {
                return null;
            }
            final String data = IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
            // The reply is kept as a generic JsonObject so callers can read whatever fields it
            // holds; the result is null when the response has no body.
            return JSON.parse(data, JsonObject.class);
        }
    }
}
