/*
 * Lists Vertex AI vector search indexes and infers a knowledge-bank schema from them, reusing the
 * project id, buckets, managed path, credentials and proxy settings of a wrapped GCS connection.
 * Both public operations first resolve a region from the location of the GCS bucket, then open
 * gRPC clients against that region's Vertex API endpoint and close them when done. Schema
 * inference finds the index by display name or resource name, works out its vector length and
 * finds an endpoint where it is deployed. It then queries with an all-zero vector for one
 * neighbor, re-reads that neighbor's full datapoint and turns its metadata keys and restrict
 * namespaces into fields. A content column is added when a JSON document stored in the GCS bucket
 * for that datapoint has page text.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.GCSclient;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployedIndex;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.FindNeighborsRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.FindNeighborsResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Index;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.IndexDatapoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.IndexEndpoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.IndexEndpointServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.IndexEndpointServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.IndexServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.IndexServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.MatchServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.MatchServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ReadIndexDatapointsRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ReadIndexDatapointsResponse;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.ListValue;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.Value;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class VertexAISearchConnection implements VectorStoreConnection {
    public static final String connectionType = "VertexAISearch";

    private static final DKULogger logger = DKULogger.getLogger("dku.vertexAiSearch");

    /**
     * The region is substituted into the host, so "us-central1" gives
     * "us-central1-aiplatform.googleapis.com:443".
     */
    private static final String VERTEX_AI_GRPC_ENDPOINT_FORMAT = "%s-aiplatform.googleapis.com:443";
    /**
     * Schema probing sends one query asking for a single neighbor, so the inferred columns come
     * from at most one datapoint's metadata and restricts.
     */
    private static final int SCHEMA_INFERENCE_NEIGHBOR_COUNT = 1;

    /**
     * Name of the column added when stored document text is found; also checked against existing
     * field names so the column is never added twice.
     */
    static final String MANAGED_CONTENT_COLUMN_NAME = "content";
    /**
     * Source of the connection name, project id, bucket names, managed path, credentials and proxy
     * settings used throughout.
     */
    private final GCSConnection gcsConnection;

    public VertexAISearchConnection(GCSConnection gcsConnection) {
        this.gcsConnection = gcsConnection;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.VERTEX_AI_GCS_BASED;
    }

    @Override
    public String getConnectionName() {
        // The name is taken from the wrapped GCS connection; this class keeps no name of its own.
        return gcsConnection.name;
    }

    /**
     * Metadata fields go in first as non-filterable. Restrict namespaces then mark an existing field
     * of that name filterable, or are added where none exists yet. LinkedHashMap keeps first-seen order, so metadata columns
     * come before restrict-only ones.
     */
    static List<RetrievableKnowledge.Field> mergeDisplayFields(List<IndexDatapoint> datapoints) {
        // Example: metadata {"year": 2020} gives year as DOUBLE, non-filterable; a numeric
        // restrict with namespace "year" then flips that entry to filterable and keeps DOUBLE. A
        // token restrict "lang" with no metadata key becomes a new STRING filterable field at the
        // end.
        Map<String, RetrievableKnowledge.Field> byName = new LinkedHashMap<>();
        mergeMetadataFields(byName, datapoints);
        // Passing true makes restricts only change the filterable flag of an entry that already
        // exists, so the type inferred from metadata is kept.
        mergeFilterableFields(byName, datapoints, true);
        return new ArrayList<>(byName.values());
    }

    /**
     * Document text may be stored in GCS rather than in Vector Search metadata. When a sampled stored document
     * has text, a virtual {@code content} column is added to the schema.
     */
    static List<RetrievableKnowledge.Field> addManagedDocumentStorageContentField(List<RetrievableKnowledge.Field> columns,
            @Nullable String sampleContent) {
        // A null, empty or whitespace-only sample returns the caller's list itself, unchanged.
        if (StringUtils.isBlank(sampleContent)) {
            return columns;
        }
        // A metadata key already named "content" wins, and its inferred type is left alone.
        boolean alreadyPresent = columns.stream().anyMatch(c -> MANAGED_CONTENT_COLUMN_NAME.equals(c.getName()));
        if (alreadyPresent) {
            return columns;
        }
        // The input list is copied, so the caller's list is never modified.
        List<RetrievableKnowledge.Field> enriched = new ArrayList<>(columns);
        enriched.add(new RetrievableKnowledge.Field(MANAGED_CONTENT_COLUMN_NAME, Type.STRING).withFilterable(false));
        return enriched;
    }

    /**
     * put() on a key that already exists keeps its first-seen position in the LinkedHashMap but
     * replaces the field. The type therefore comes from the last datapoint holding that key.
     */
    private static void mergeMetadataFields(Map<String, RetrievableKnowledge.Field> byName, List<IndexDatapoint> datapoints) {
        if (datapoints == null) {
            return;
        }
        for (IndexDatapoint datapoint : datapoints) {
            // Datapoints without embedding metadata add nothing here, but their restricts are
            // still read by mergeFilterableFields.
            if (datapoint == null || !datapoint.hasEmbeddingMetadata()) {
                continue;
            }
            for (Map.Entry<String, Value> entry : datapoint.getEmbeddingMetadata().getFieldsMap().entrySet()) {
                byName.put(entry.getKey(), inferSchemaColumnFromValue(entry.getKey(), entry.getValue()).withFilterable(false));
            }
        }
    }

    /**
     * With keepExisting true, a namespace marks an existing field filterable or inserts a new one.
     * With false, the restrict-derived field replaces whatever entry had that name.
     */
    private static void mergeFilterableFields(Map<String, RetrievableKnowledge.Field> byName,
                                              List<IndexDatapoint> datapoints,
                                              boolean keepExisting) {
        if (datapoints == null) {
            return;
        }
        for (IndexDatapoint datapoint : datapoints) {
            if (datapoint == null) {
                continue;
            }
            for (IndexDatapoint.Restriction restriction : datapoint.getRestrictsList()) {
                // A blank namespace cannot name a column, so that restrict is ignored.
                if (StringUtils.isBlank(restriction.getNamespace())) {
                    continue;
                }
                // Token restricts always become STRING columns; the numeric restricts below become
                // DOUBLE columns.
                RetrievableKnowledge.Field column = new RetrievableKnowledge.Field(restriction.getNamespace(), Type.STRING)
                        .withFilterable(true);
                if (keepExisting) {
                    markColumnFilterable(byName, restriction.getNamespace(), column);
                } else {
                    byName.put(restriction.getNamespace(), column);
                }
            }
            for (IndexDatapoint.NumericRestriction restriction : datapoint.getNumericRestrictsList()) {
                if (StringUtils.isBlank(restriction.getNamespace())) {
                    continue;
                }
                RetrievableKnowledge.Field column = new RetrievableKnowledge.Field(restriction.getNamespace(), Type.DOUBLE)
                        .withFilterable(true);
                if (keepExisting) {
                    markColumnFilterable(byName, restriction.getNamespace(), column);
                } else {
                    byName.put(restriction.getNamespace(), column);
                }
            }
        }
    }

    private static void markColumnFilterable(Map<String, RetrievableKnowledge.Field> byName,
                                             String columnName,
                                             RetrievableKnowledge.Field fallbackColumn) {
        // Inserts the fallback when the name is absent. An existing entry, such as a metadata field
        // of the same name, keeps its type and is marked filterable.
        byName.compute(columnName, (k, existing) -> existing == null
                ? fallbackColumn.withFilterable(true)
                : existing.withFilterable(true));
    }

    /**
     * Flattens neighbors from every query into one list in response order and drops neighbors that
     * carry no datapoint. A null response yields an empty list, never null.
     */
    private static List<IndexDatapoint> extractNeighborDatapoints(@Nullable FindNeighborsResponse nearestNeighborsResponse) {
        List<IndexDatapoint> datapoints = new ArrayList<>();
        if (nearestNeighborsResponse == null) {
            return datapoints;
        }
        for (FindNeighborsResponse.NearestNeighbors nearestNeighbors : nearestNeighborsResponse.getNearestNeighborsList()) {
            for (FindNeighborsResponse.Neighbor neighbor : nearestNeighbors.getNeighborsList()) {
                if (neighbor.hasDatapoint()) {
                    datapoints.add(neighbor.getDatapoint());
                }
            }
        }
        return datapoints;
    }

    private static List<String> extractNeighborDatapointIds(@Nullable FindNeighborsResponse nearestNeighborsResponse) {
        // The LinkedHashSet removes repeated ids while keeping first-seen order, and blank ids are
        // skipped, so the read request holds each id once.
        Set<String> ids = new LinkedHashSet<>();
        for (IndexDatapoint datapoint : extractNeighborDatapoints(nearestNeighborsResponse)) {
            if (StringUtils.isNotBlank(datapoint.getDatapointId())) {
                ids.add(datapoint.getDatapointId());
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Maps a protobuf Value kind to a column type: null or unset becomes STRING, struct becomes
     * OBJECT, a list becomes an array of its inferred element type, bool becomes BOOLEAN and
     * number becomes DOUBLE. A string, or any other kind, becomes STRING.
     */
    static RetrievableKnowledge.Field inferSchemaColumnFromValue(String name, @Nullable Value value) {
        if (value == null || value.getKindCase() == Value.KindCase.NULL_VALUE || value.getKindCase() == Value.KindCase.KIND_NOT_SET) {
            return new RetrievableKnowledge.Field(name, Type.STRING);
        }
        if (value.getKindCase() == Value.KindCase.STRUCT_VALUE) {
            return new RetrievableKnowledge.Field(name, Type.OBJECT);
        }
        if (value.getKindCase() == Value.KindCase.LIST_VALUE) {
            Type innerType = inferArrayContentType(value.getListValue());
            RetrievableKnowledge.Field column = new RetrievableKnowledge.Field(SchemaColumn.simpleArray(name, innerType));
            if (innerType == Type.STRING) {
                // Arrays of text get the meaning "BagOfWordsMeaning"; numeric arrays get no
                // meaning.
                column.setMeaning("BagOfWordsMeaning");
            }
            return column;
        }
        if (value.getKindCase() == Value.KindCase.BOOL_VALUE) {
            return new RetrievableKnowledge.Field(name, Type.BOOLEAN);
        }
        if (value.getKindCase() == Value.KindCase.NUMBER_VALUE) {
            return new RetrievableKnowledge.Field(name, Type.DOUBLE);
        }
        return new RetrievableKnowledge.Field(name, Type.STRING);
    }

    /**
     * One numeric element is enough to type the array as DOUBLE: ["a", 3] gives DOUBLE. An empty
     * list, a null list or an all-text list gives STRING.
     */
    private static Type inferArrayContentType(@Nullable ListValue values) {
        if (values == null) {
            return Type.STRING;
        }
        for (Value item : values.getValuesList()) {
            if (item != null && item.getKindCase() == Value.KindCase.NUMBER_VALUE) {
                return Type.DOUBLE;
            }
        }
        return Type.STRING;
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        // A blank project id fails before any region lookup or network call; schema probing
        // instead returns null in the same case.
        String projectId = gcsConnection.params.projectId;
        if (StringUtils.isBlank(projectId)) {
            throw new IllegalArgumentException("GCS connection project id is missing");
        }
        String region = resolveVertexRegion(authCtx);
        GoogleCredentials googleCredentials = getVertexGoogleCredentials(authCtx, projectKey);
        try (IndexServiceClient client = createIndexServiceClient(googleCredentials, region)) {
            List<Index> indexes = new ArrayList<>();
            // iterateAll pages through every result in the location. Null entries and entries
            // without a resource name are dropped so every item has an id.
            for (Index index : client.listIndexes(buildVertexLocation(projectId, region)).iterateAll()) {
                if (index != null && StringUtils.isNotBlank(index.getName())) {
                    indexes.add(index);
                }
            }
            return toIndexListItems(indexes);
        }
    }

    /**
     * Counts trimmed display names first so that only display names shared by several indexes get
     * disambiguated in the second pass.
     */
    private List<IndexListItem> toIndexListItems(List<Index> indexes) {
        Map<String, Integer> displayNameCounts = new LinkedHashMap<>();
        for (Index index : indexes) {
            String displayName = StringUtils.trimToNull(index.getDisplayName());
            if (displayName != null) {
                displayNameCounts.merge(displayName, 1, Integer::sum);
            }
        }

        List<IndexListItem> items = new ArrayList<>();
        for (Index index : indexes) {
            String id = index.getName();
            String displayName = StringUtils.trimToNull(index.getDisplayName());
            // Example: two indexes shown as "docs" with names ending "/indexes/111" and
            // "/indexes/222" get labels "docs (111)" and "docs (222)". An index with a blank
            // display name is labelled by its full resource name and gets a null display name.
            String label = id;
            if (displayName != null) {
                label = displayName;
                if (displayNameCounts.getOrDefault(displayName, 0) > 1) {
                    label = displayName + " (" + extractVertexResourceId(id) + ")";
                }
            }
            items.add(new IndexListItem(id, displayName, label));
        }
        return items;
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey,
            String indexName) throws Exception {
        VertexSchemaProbe probe = probeVertexSchema(authCtx, projectKey, indexName);
        // Any failed step of the probe gives an empty schema rather than an exception.
        if (probe == null) {
            return new ArrayList<>();
        }
        List<RetrievableKnowledge.Field> columns = mergeDisplayFields(probe.datapoints);
        // The full index resource name is passed so the GCS storage path can use its final
        // segment.
        return addManagedDocumentStorageContentField(columns,
                readManagedDocumentStorageContentSample(authCtx, probe.index.getName(), probe.datapoints));
    }

    private @Nullable VertexSchemaProbe probeVertexSchema(AuthCtx authCtx, @Nullable String projectKey,
            String indexName) throws Exception {
        // Each lookup step returns null on failure, so callers treat blank names, unknown indexes,
        // unknown vector length and undeployed indexes the same way. Errors from region or
        // credential resolution and from the neighbor query still propagate.
        if (StringUtils.isBlank(indexName)) {
            return null;
        }

        VertexSchemaRequestContext requestContext = buildVertexSchemaRequestContext(authCtx, projectKey);
        if (requestContext == null) {
            return null;
        }

        // Both clients are closed by try-with-resources once the probe has finished, including on
        // early returns.
        try (IndexServiceClient indexClient = createIndexServiceClient(requestContext.googleCredentials, requestContext.region);
             IndexEndpointServiceClient endpointClient = createIndexEndpointServiceClient(requestContext.googleCredentials, requestContext.region)) {
            Index index = findVertexIndex(indexClient, requestContext.projectId, requestContext.region, indexName);
            if (index == null) {
                return null;
            }

            // The vector length is needed to build a zero query vector of matching size; zero or
            // negative means it could not be found.
            int dimensions = resolveIndexDimensions(indexClient, index);
            if (dimensions <= 0) {
                logger.warn("Could not resolve vector dimensions for Vertex index " + index.getName());
                return null;
            }

            VertexSchemaDeployment deployment = resolveVertexSchemaDeployment(endpointClient, requestContext.projectId,
                    requestContext.region, index);
            if (deployment == null) {
                return null;
            }

            FindNeighborsResponse nearestNeighborsResponse = findNeighborsForSchema(requestContext, deployment.endpoint,
                    deployment.deployedIndex, dimensions);
            List<IndexDatapoint> datapoints = readDatapointsForSchema(requestContext, deployment.endpoint, deployment.deployedIndex,
                    nearestNeighborsResponse);
            return new VertexSchemaProbe(index, datapoints);
        }
    }

    private @Nullable VertexSchemaRequestContext buildVertexSchemaRequestContext(AuthCtx authCtx,
            @Nullable String projectKey) throws IOException, DKUSecurityException {
        // Returns null only for a blank project id; a missing bucket or bucket location, or a
        // credential failure, throws instead.
        String projectId = gcsConnection.params.projectId;
        if (StringUtils.isBlank(projectId)) {
            return null;
        }

        String region = resolveVertexRegion(authCtx);
        GoogleCredentials googleCredentials = getVertexGoogleCredentials(authCtx, projectKey);
        return new VertexSchemaRequestContext(projectId, region, googleCredentials);
    }

    private int resolveIndexDimensions(IndexServiceClient client, Index index) {
        // When the listed index yields no usable vector length, the index is fetched again by
        // resource name and read a second time.
        int dimensions = getIndexDimensions(index);
        if (dimensions <= 0 && !StringUtils.isBlank(index.getName())) {
            Index fullIndex = client.getIndex(index.getName());
            return getIndexDimensions(fullIndex);
        }
        return dimensions;
    }

    private @Nullable VertexSchemaDeployment resolveVertexSchemaDeployment(IndexEndpointServiceClient client,
            String projectId, String region, Index index) {
        // The deployed index id is needed for the match calls; without it no query can be sent.
        IndexEndpoint endpoint = findEndpointForIndex(client, projectId, region, index.getName());
        if (endpoint == null) {
            logger.warn("Could not find a deployed endpoint for Vertex index " + index.getName());
            return null;
        }

        DeployedIndex deployedIndex = findDeployedIndex(endpoint, index.getName());
        if (deployedIndex == null || StringUtils.isBlank(deployedIndex.getId())) {
            logger.warn("Could not find deployed index id for Vertex index " + index.getName());
            return null;
        }

        return new VertexSchemaDeployment(endpoint, deployedIndex);
    }

    private FindNeighborsResponse findNeighborsForSchema(VertexSchemaRequestContext requestContext,
            IndexEndpoint endpoint, DeployedIndex deployedIndex, int dimensions) throws Exception {
        // The match call uses the region named in the endpoint resource, falling back to the
        // bucket's region when the name has no location part.
        String endpointRegion = extractVertexLocationFromResourceName(endpoint.getName());
        String matchRegion = StringUtils.isBlank(endpointRegion) ? requestContext.region : endpointRegion;
        try (MatchServiceClient matchClient = createMatchServiceClient(requestContext.googleCredentials, matchRegion,
                endpoint.getPublicEndpointDomainName())) {
            return matchClient.findNeighbors(buildFindNeighborsRequest(endpoint.getName(),
                    deployedIndex.getId(), dimensions));
        }
    }

    private List<IndexDatapoint> readDatapointsForSchema(VertexSchemaRequestContext requestContext,
            IndexEndpoint endpoint, DeployedIndex deployedIndex,
            @Nullable FindNeighborsResponse nearestNeighborsResponse) throws Exception {
        // The neighbor response may already carry datapoints. Those are used when no usable id can
        // be re-read, when the read returns nothing, or when the read throws. Read errors are
        // logged, not thrown.
        List<String> datapointIds = extractNeighborDatapointIds(nearestNeighborsResponse);
        if (datapointIds.isEmpty()) {
            return extractNeighborDatapoints(nearestNeighborsResponse);
        }

        String endpointRegion = extractVertexLocationFromResourceName(endpoint.getName());
        String matchRegion = StringUtils.isBlank(endpointRegion) ? requestContext.region : endpointRegion;
        try (MatchServiceClient matchClient = createMatchServiceClient(requestContext.googleCredentials, matchRegion,
                endpoint.getPublicEndpointDomainName())) {
            // Requests every neighbor id at once from the same endpoint and deployed index as the
            // neighbor query.
            ReadIndexDatapointsResponse response = matchClient.readIndexDatapoints(ReadIndexDatapointsRequest.newBuilder()
                    .setIndexEndpoint(endpoint.getName())
                    .setDeployedIndexId(deployedIndex.getId())
                    .addAllIds(datapointIds)
                    .build());
            if (response.getDatapointsCount() > 0) {
                return response.getDatapointsList();
            }
        } catch (Exception e) {
            logger.warn("Could not read Vertex datapoints for schema inference on index " + deployedIndex.getId(), e);
        }
        return extractNeighborDatapoints(nearestNeighborsResponse);
    }

    private @Nullable String readManagedDocumentStorageContentSample(AuthCtx authCtx,
                                                                    String indexResourceName,
                                                                    List<IndexDatapoint> datapoints) {
        // With no index name or no datapoints there is nothing to look up, so no GCS client is
        // created.
        if (StringUtils.isBlank(indexResourceName) || datapoints == null || datapoints.isEmpty()) {
            return null;
        }
        try {
            GCSclient client = gcsConnection.getClient(authCtx, "vertex-ai-indexes");
            // Uses the same bucket choice as region resolution.
            GCSclient.GCSBucket bucket = client.getBucket(getVertexBucketName());
            if (bucket == null) {
                return null;
            }
            // Tries datapoints in order and returns the first non-blank page text. Blank ids and
            // absent objects are skipped, but an exception while reading or parsing any object
            // reaches the outer catch and ends the search with null.
            for (IndexDatapoint datapoint : datapoints) {
                if (datapoint == null || StringUtils.isBlank(datapoint.getDatapointId())) {
                    continue;
                }
                String blobPath = buildManagedDocumentStorageBlobPath(indexResourceName, datapoint.getDatapointId());
                GCSclient.GCSBlobFile blob = bucket.getObject(blobPath);
                if (blob == null) {
                    continue;
                }
                try (InputStream inputStream = blob.getInputStream()) {
                    JsonObject storedDocument = JSON.parse(inputStream, JsonObject.class);
                    String pageContent = extractStoredDocumentPageContent(storedDocument);
                    if (StringUtils.isNotBlank(pageContent)) {
                        return pageContent;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Could not read managed Vertex LangChain storage while inferring schema for index " + indexResourceName, e);
        }
        return null;
    }

    private String buildManagedDocumentStorageBlobPath(String indexResourceName, String datapointId) {
        // chroot takes precedence over defaultManagedPath. For index ".../indexes/123" and
        // datapoint "dp-1", root "dss/" gives "dss/vertexIndexStorage/123/dp-1"; a blank root
        // gives "vertexIndexStorage/123/dp-1".
        String managedRoot = StringUtils.defaultIfBlank(gcsConnection.params.chroot, gcsConnection.params.defaultManagedPath);
        String indexId = extractVertexResourceId(indexResourceName);
        String storagePrefix = StringUtils.isBlank(managedRoot)
                ? "vertexIndexStorage/" + indexId
                : StringUtils.removeEnd(managedRoot, "/") + "/vertexIndexStorage/" + indexId;
        return storagePrefix + "/" + datapointId;
    }

    /**
     * Returns the last path segment, so ".../indexes/123" gives "123". A blank input, including
     * null, is returned as it is.
     */
    private String extractVertexResourceId(String resourceName) {
        if (StringUtils.isBlank(resourceName)) {
            return resourceName;
        }
        int lastSlash = resourceName.lastIndexOf('/');
        return lastSlash >= 0 ? resourceName.substring(lastSlash + 1) : resourceName;
    }

    private @Nullable String extractStoredDocumentPageContent(@Nullable JsonObject storedDocument) {
        if (storedDocument == null) {
            return null;
        }
        // The snake_case key is tried first and the camelCase key only when the first is absent or
        // JSON null; when both are absent, null is returned.
        JsonElement pageContent = storedDocument.get("page_content");
        if (pageContent == null || pageContent.isJsonNull()) {
            pageContent = storedDocument.get("pageContent");
        }
        if (pageContent == null || pageContent.isJsonNull()) {
            return null;
        }
        return pageContent.getAsString();
    }

    /**
     * Matches either the display name or the full resource name and returns the first listed
     * match, so with duplicate display names the earlier index wins. Returns null when nothing
     * matches.
     */
    private Index findVertexIndex(IndexServiceClient client, String projectId, String region, String indexName) {
        for (Index index : client.listIndexes(buildVertexLocation(projectId, region)).iterateAll()) {
            if (indexName.equals(index.getDisplayName()) || indexName.equals(index.getName())) {
                return index;
            }
        }
        return null;
    }

    /**
     * Reads metadata.config.dimensions. A number is truncated to int (768.0 gives 768) and a
     * numeric string is parsed. Anything else, including absent fields, gives -1.
     */
    private int getIndexDimensions(@Nullable Index index) {
        if (index == null || !index.hasMetadata()) {
            return -1;
        }
        Value config = getStructField(index.getMetadata(), "config");
        // getStructField returns an unset Value rather than null, so this chain of lookups cannot
        // fail when "config" is absent.
        Value dimensions = getStructField(config, "dimensions");
        if (dimensions.getKindCase() == Value.KindCase.NUMBER_VALUE) {
            return (int) dimensions.getNumberValue();
        }
        if (dimensions.getKindCase() == Value.KindCase.STRING_VALUE) {
            try {
                return Integer.parseInt(dimensions.getStringValue());
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Scans every endpoint in the location and returns the first one hosting the index, or null
     * when none does.
     */
    private IndexEndpoint findEndpointForIndex(IndexEndpointServiceClient client, String projectId, String region,
            String indexResourceName) {
        if (StringUtils.isBlank(indexResourceName)) {
            return null;
        }
        for (IndexEndpoint endpoint : client.listIndexEndpoints(buildVertexLocation(projectId, region)).iterateAll()) {
            DeployedIndex deployedIndex = findDeployedIndex(endpoint, indexResourceName);
            if (deployedIndex != null) {
                return endpoint;
            }
        }
        return null;
    }

    private DeployedIndex findDeployedIndex(@Nullable IndexEndpoint endpoint, String indexResourceName) {
        if (endpoint == null || StringUtils.isBlank(indexResourceName)) {
            return null;
        }
        // Entries without an index reference are skipped; the first deployed index that refers to
        // the same index is returned.
        for (DeployedIndex deployedIndex : endpoint.getDeployedIndexesList()) {
            if (StringUtils.isBlank(deployedIndex.getIndex())) {
                continue;
            }
            if (isSameVertexIndex(indexResourceName, deployedIndex.getIndex())) {
                return deployedIndex;
            }
        }
        return null;
    }

    /**
     * Reduces any form to the bare index id: "projects/p/locations/r/indexes/123" and "123" both
     * give "123", and blank input gives "".
     */
    private String normalizeVertexIndexResourceName(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        int idx = name.lastIndexOf("/indexes/");
        if (idx >= 0) {
            return name.substring(idx + "/indexes/".length());
        }
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /**
     * An exact match is tried first; otherwise the bare ids are compared, so a full resource name
     * matches a short or differently prefixed reference.
     */
    private boolean isSameVertexIndex(String lhs, String rhs) {
        if (StringUtils.equals(lhs, rhs)) {
            return true;
        }
        return StringUtils.equals(normalizeVertexIndexResourceName(lhs), normalizeVertexIndexResourceName(rhs));
    }

    /**
     * "projects/p/locations/europe-west4/indexEndpoints/9" gives "europe-west4". Null is returned
     * when the marker is absent or no slash follows the location.
     */
    private String extractVertexLocationFromResourceName(@Nullable String resourceName) {
        if (resourceName == null || StringUtils.isBlank(resourceName)) {
            return null;
        }
        String marker = "/locations/";
        int idx = resourceName.indexOf(marker);
        if (idx < 0) {
            return null;
        }
        int start = idx + marker.length();
        int end = resourceName.indexOf('/', start);
        if (end < 0) {
            return null;
        }
        return resourceName.substring(start, end);
    }

    /**
     * The region is the bucket's location lowercased, so "US-CENTRAL1" gives "us-central1". A
     * missing bucket name throws IllegalArgumentException; a missing bucket or location throws
     * IOException.
     */
    String resolveVertexRegion(AuthCtx authCtx) throws IOException, DKUSecurityException {
        String bucketName = getVertexBucketName();
        if (StringUtils.isBlank(bucketName)) {
            throw new IllegalArgumentException("GCS connection bucket is missing");
        }
        GCSclient client = gcsConnection.getClient(authCtx, "vertex-ai-indexes");
        GCSclient.GCSBucket bucket = client.getBucket(bucketName);
        if (bucket == null || StringUtils.isBlank(bucket.location)) {
            throw new IOException("Unable to resolve GCS bucket location");
        }
        return bucket.location.toLowerCase();
    }

    /**
     * Precedence is chbucket, then defaultManagedBucket, then bucket; the last may itself be
     * blank.
     */
    private String getVertexBucketName() {
        if (StringUtils.isNotBlank(gcsConnection.params.chbucket)) {
            return gcsConnection.params.chbucket;
        }
        if (StringUtils.isNotBlank(gcsConnection.params.defaultManagedBucket)) {
            return gcsConnection.params.defaultManagedBucket;
        }
        return gcsConnection.params.bucket;
    }

    /**
     * Credentials are resolved through the GCS connection for the given user and project. A null
     * result throws IOException, and credentials that require scoping are given the cloud-platform
     * scope.
     */
    GoogleCredentials getVertexGoogleCredentials(AuthCtx authCtx, @Nullable String projectKey)
            throws IOException, DKUSecurityException {
        ConnectionWithBasicCredential.CredentialResolutionContext ctx =
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey);
        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds =
                gcsConnection.getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
        GoogleCredentials googleCredentials = creds.toGoogleCredentials(ctx, gcsConnection);
        if (googleCredentials == null) {
            throw new IOException("Failed to resolve Google Cloud credentials for Vertex AI");
        }
        if (googleCredentials.createScopedRequired()) {
            googleCredentials = googleCredentials.createScoped(new String[]{"https://www.googleapis.com/auth/cloud-platform"});
        }
        return googleCredentials;
    }

    /**
     * Each client factory combines the fixed credentials, the regional endpoint and the
     * connection's proxy settings. The returned client must be closed by the caller.
     */
    private IndexServiceClient createIndexServiceClient(GoogleCredentials googleCredentials, String region) throws IOException {
        IndexServiceSettings settings = IndexServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(googleCredentials))
                .setEndpoint(buildVertexApiEndpoint(region))
                .setTransportChannelProvider(buildGrpcTransportChannelProvider(IndexServiceSettings.defaultGrpcTransportProviderBuilder()))
                .build();
        return IndexServiceClient.create(settings);
    }

    private IndexEndpointServiceClient createIndexEndpointServiceClient(GoogleCredentials googleCredentials, String region) throws IOException {
        IndexEndpointServiceSettings settings = IndexEndpointServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(googleCredentials))
                .setEndpoint(buildVertexApiEndpoint(region))
                .setTransportChannelProvider(buildGrpcTransportChannelProvider(IndexEndpointServiceSettings.defaultGrpcTransportProviderBuilder()))
                .build();
        return IndexEndpointServiceClient.create(settings);
    }

    private MatchServiceClient createMatchServiceClient(GoogleCredentials googleCredentials, String region,
            @Nullable String publicEndpointDomainName) throws IOException {
        MatchServiceSettings settings = MatchServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(googleCredentials))
                .setEndpoint(buildMatchServiceEndpoint(region, publicEndpointDomainName))
                .setTransportChannelProvider(buildGrpcTransportChannelProvider(MatchServiceSettings.defaultGrpcTransportProviderBuilder()))
                .build();
        return MatchServiceClient.create(settings);
    }

    private InstantiatingGrpcChannelProvider buildGrpcTransportChannelProvider(
            InstantiatingGrpcChannelProvider.Builder channelProviderBuilder) {
        // The proxy settings are applied to the builder before build(), so the channel provider
        // carries them.
        ProxyUtils.applyProxySettings(gcsConnection.getProxySettings(), channelProviderBuilder);
        return channelProviderBuilder.build();
    }

    private FindNeighborsRequest buildFindNeighborsRequest(String indexEndpointResourceName, String deployedIndexId, int dimensions) {
        // Asking for full datapoints makes the neighbor carry its restricts and metadata, which
        // the schema is built from.
        IndexDatapoint datapoint = IndexDatapoint.newBuilder()
                .addAllFeatureVector(createZeroVector(dimensions))
                .build();
        return FindNeighborsRequest.newBuilder()
                .setIndexEndpoint(indexEndpointResourceName)
                .setDeployedIndexId(deployedIndexId)
                .setReturnFullDatapoint(true)
                .addQueries(FindNeighborsRequest.Query.newBuilder()
                        .setNeighborCount(SCHEMA_INFERENCE_NEIGHBOR_COUNT)
                        .setDatapoint(datapoint)
                        .build())
                .build();
    }

    /**
     * dimensions 3 gives [0.0, 0.0, 0.0]. The probe only calls this with a positive length.
     */
    private List<Float> createZeroVector(int dimensions) {
        List<Float> vector = new ArrayList<>(dimensions);
        for (int i = 0; i < dimensions; i++) {
            vector.add(0.0f);
        }
        return vector;
    }

    private String buildVertexLocation(String projectId, String region) {
        // "my-proj" and "us-central1" give "projects/my-proj/locations/us-central1", the parent
        // used for listing indexes and endpoints.
        return String.format("projects/%s/locations/%s", projectId, region);
    }

    private String buildVertexApiEndpoint(String region) {
        return String.format(VERTEX_AI_GRPC_ENDPOINT_FORMAT, region);
    }

    private String buildMatchServiceEndpoint(String region, @Nullable String publicEndpointDomainName) {
        if (StringUtils.isBlank(publicEndpointDomainName)) {
            return buildVertexApiEndpoint(region);
        }
        // A domain without a port gets ":443", while one that already contains a colon is used as
        // given. A blank domain falls back to the regional API host.
        return publicEndpointDomainName.contains(":") ? publicEndpointDomainName : publicEndpointDomainName + ":443";
    }

    /**
     * Returns the default Value, whose kind is unset, instead of null when the input is not a
     * struct or lacks the field.
     */
    private static Value getStructField(@Nullable Value value, String fieldName) {
        if (value == null || value.getKindCase() != Value.KindCase.STRUCT_VALUE) {
            return Value.getDefaultInstance();
        }
        return value.getStructValue().getFieldsOrDefault(fieldName, Value.getDefaultInstance());
    }

    /**
     * Project id, region and credentials resolved once per probe and shared by the index, endpoint
     * and match clients.
     */
    private static final class VertexSchemaRequestContext {
        private final String projectId;
        private final String region;
        private final GoogleCredentials googleCredentials;

        private VertexSchemaRequestContext(String projectId, String region, GoogleCredentials googleCredentials) {
            this.projectId = projectId;
            this.region = region;
            this.googleCredentials = googleCredentials;
        }
    }

    /**
     * Pairs the endpoint hosting the index with the deployment entry whose id the match calls
     * need.
     */
    private static final class VertexSchemaDeployment {
        private final IndexEndpoint endpoint;
        private final DeployedIndex deployedIndex;

        private VertexSchemaDeployment(IndexEndpoint endpoint, DeployedIndex deployedIndex) {
            this.endpoint = endpoint;
            this.deployedIndex = deployedIndex;
        }
    }

    /**
     * Result of a successful probe: the matched index and the datapoints the schema is inferred
     * from.
     */
    private static final class VertexSchemaProbe {
        private final Index index;
        private final List<IndexDatapoint> datapoints;

        private VertexSchemaProbe(Index index, List<IndexDatapoint> datapoints) {
            this.index = index;
            this.datapoints = datapoints;
        }
    }
}
