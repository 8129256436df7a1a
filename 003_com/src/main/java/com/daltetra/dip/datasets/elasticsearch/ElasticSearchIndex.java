/*
 * Manages one Elasticsearch or OpenSearch index, alias or set of partition indices for a dataset
 * over the REST API. It creates and deletes indices, aliases and documents, writes and reads
 * mappings, counts documents, streams documents as rows and runs paged interactive searches with
 * highlighting. The constructor fixes the root index, the type path segment and the partitioning
 * mode, and reads timing parameters from the connection. Reads go through executePush: it counts
 * first to size the pages, then pages hits with a scroll or search_after iterator into
 * ElasticSearchResultsReader. ESQueryBuilder builds every request body, all HTTP calls pass
 * through execute, and close releases the owned client.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.HighlightedMemRow;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.HttpDeleteWithBody;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jspecify.annotations.Nullable;

public class ElasticSearchIndex implements AutoCloseable {
    /**
     * JSON with UTF-8 encoding, set on every request body sent by this class.
     */
    public static final ContentType REQ_CONTENT_TYPE = ContentType.create("application/json", "UTF-8");
    /**
     * Numeric mapping types that isMappingFieldFilterable always reports as filterable.
     */
    private static final Set<String> FILTERABLE_NUMERIC_ES_TYPES =
            Set.of("long", "integer", "short", "byte", "double", "float", "half_float", "scaled_float", "unsigned_long");
    /**
     * Keyword-like mapping types; they are filterable directly, and they also decide whether a
     * text field's "keyword" sub-field makes that text field filterable.
     */
    private static final Set<String> FILTERABLE_KEYWORD_ES_TYPES =
            Set.of("keyword", "constant_keyword", "wildcard");
    /**
     * Full-text mapping types; isMappingFieldFilterable treats them as filterable only through a
     * keyword-typed "keyword" sub-field.
     */
    private static final Set<String> TEXT_LIKE_ES_TYPES =
            Set.of("text", "match_only_text", "search_as_you_type");
    /**
     * Largest number of index names joined into one comma-separated DELETE by
     * deleteIndicesForAlias. With the default 10, an alias over 23 indices gives three requests of
     * 10, 10 and 3 names. Like the next two settings, it is read once when the class loads.
     */
    public static final int BULK_INDEX_ACTION_SIZE = ApplicationConfigurator.getParams().getIntParam("dku.datasets.elasticsearch.bulkIndexActionSize", 10);
    public static final long DEFAULT_FRAME = ApplicationConfigurator.getParams().getLongParam("dku.datasets.elasticsearch.defaultFrame", 10000L);
    /**
     * Keep-alive sent as the scroll parameter when a scroll is opened and on each scroll batch
     * request, so the server keeps the scroll context alive between batches.
     */
    public static final String SCROLL_TIMEOUT = ApplicationConfigurator.getParams().getParam("dku.datasets.elasticsearch.scrollTimeout", "1m");
    /**
     * Sent as the highlight pre and post tags; extractHighlightedMatches finds these markers in
     * returned text and converts them to offsets. Any occurrence of these strings in the text is
     * treated as a marker.
     */
    static final String ELASTIC_SEARCH_HIGHLIGHT_START_TAG = "__dku_hls";
    static final String ELASTIC_SEARCH_HIGHLIGHT_END_TAG = "__dku_hle";

    /**
     * Server base address. URLs are built by plain concatenation, such as address + index and
     * address + "_search/scroll", so the address is expected to end with the path separator.
     */
    public final String address;
    public final ElasticSearchDialect dialect;
    public final String rootIndex;
    public final String type;
    /**
     * "/" plus the URL-encoded type for dialects that have types, otherwise empty, so it can
     * always be appended to a path such as index + "/_mapping" + typeUrl.
     */
    public final String typeUrl;
    /**
     * Maximum hits per page before executePush divides it by the shard count; the constructor
     * rejects zero and negative values.
     */
    public final long frameSize;
    /**
     * Raw JSON text of the configured custom query; countWithShards strips its _source key before
     * counting.
     */
    private final String customQueryDSL;
    private final ElasticSearchDatasetHandler.ReadTemporalMode readTemporalMode;
    public final boolean isManaged;

    final Dataset dataset;
    final boolean partitioned;
    final PartitioningScheme partitioningScheme;
    /**
     * Set only for unmanaged partitioned datasets: partitioningColumn in COLUMN mode,
     * partitioningIndexPattern in INDEX mode. Whichever does not apply is null, and so is
     * unmanagedPartitioningType for managed or unpartitioned datasets.
     */
    final String partitioningColumn;
    final String partitioningIndexPattern;
    final ElasticSearchDatasetHandler.UnmananagedPartitioningType unmanagedPartitioningType;

    final ElasticSearchConnection connection;
    /**
     * Obtained in the constructor and owned by this instance; close releases it.
     */
    final ElasticSearchHttpClient client;

    // The following values are read from the connection's DKU properties
    public final long refreshWaitDelayMs;
    /**
     * refreshWaitDelayMs (default 20000) is the sleep awaitIfNeeded adds after deletions when
     * flush and refresh are not supported. The other defaults are 90000 ms, 500 ms and 5 retries.
     */
    public final long refreshWaitMaxDelayMs;
    public final long concurrentDeleteDelayMs;
    public final long maxRetriesOnDeleteIndex;

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.elasticsearch");

    public ElasticSearchIndex(AuthCtx authCtx, ElasticSearchConnection esConnection, ElasticSearchDatasetHandler.Config config, Dataset dataset) {
        connection = esConnection;
        try {
            // The HTTP client is created before anything else. Security and IO failures are
            // wrapped in an unchecked exception, so the constructor declares no checked
            // exceptions.
            client = connection.getHttpClient(authCtx,dataset.getProjectKey());
        } catch (DKUSecurityException | IOException e) {
            throw new RuntimeException("Failed to init ES client", e);
        }
        this.address = connection.getServerAddress();
        this.dialect = connection.params.dialect;
        this.dataset = dataset;
        this.isManaged = dataset.isManaged();

        this.type = config.type;
        this.customQueryDSL = config.customQueryDsl;
        this.readTemporalMode = config.readTemporalMode;
        // For dialects with types, the type becomes a URL-encoded path segment. If the charset is
        // unsupported, typeUrl keeps the raw type, without a leading slash.
        if (dialect.hasType) {
            String typeUrl = type;
            try {
                typeUrl = "/" + URLEncoder.encode(type, ElasticSearchUtils.CHARSET.name());
            }
            catch (UnsupportedEncodingException ex) {
                // ignore
            }
            this.typeUrl = typeUrl;
        } else {
            this.typeUrl = "";
        }

        this.frameSize = config.frameSize;
        if (frameSize <= 0) {
            throw new IllegalArgumentException("Frame size must be > 0, is " + frameSize);
        }

        partitioningScheme = dataset.getPartitioningSchema();
        partitioned = partitioningScheme != null && partitioningScheme.isPartitioned();
        // For unmanaged datasets, partitioning in the dataset schema must match the config flag.
        // Like the asserts below, this is checked only when assertions are enabled.
        assert dataset.isManaged() || partitioned == config.partitioned;
        if (partitioned && !dataset.isManaged()) {
            switch(config.unmanagedPartitioningType) {
                // COLUMN mode: a single index in which each partition is a value of one field. The
                // asserts require exactly one dimension, named like the partitioning column, and
                // all partitions share config.index.
                case COLUMN:
                    partitioningIndexPattern = null;
                    partitioningColumn = config.partitioningColumn;
                    assert partitioningScheme.getDimensionNames().size() == 1;
                    assert StringUtils.isNotBlank(partitioningColumn):"partitioning column is empty";
                    assert StringUtils.isNotBlank(partitioningScheme.getDimensionNames().get(0)) :"first partition dimension is empty";
                    assert partitioningScheme.getDimensionNames().get(0).equals(partitioningColumn):"first partition dimension and partition columns are different";
                    this.rootIndex = config.index;
                    break;
                // INDEX mode: each partition is its own index named from the pattern. rootIndex
                // becomes the pattern with partition identifiers substituted for a suggested name,
                // then normalized.
                case INDEX:
                    partitioningColumn = null;
                    partitioningIndexPattern = config.partitioningIndexPattern;
                    assert StringUtils.isNotBlank(partitioningIndexPattern):"partitioning index pattern is empty";
                    String expandedPattern = ElasticSearchUnmanagedPartitionUtils.substitutePartitionIdentifierInPathForSuggestedName(config.partitioningIndexPattern, partitioningScheme);
                    this.rootIndex = ElasticSearchUtils.normalizeName(expandedPattern, false);
                    break;
                // The config switch covers only COLUMN and INDEX; any other value stops
                // construction.
                default:
                    throw new IllegalArgumentException("Unsupported partitioning type: "+ config.unmanagedPartitioningType);
            }
            this.unmanagedPartitioningType = config.unmanagedPartitioningType;
        } else {
            // Managed or unpartitioned datasets use config.index directly. Managed partitions
            // later append encoded dimensions to it in getPartitionIndex.
            partitioningColumn = null;
            partitioningIndexPattern = null;
            unmanagedPartitioningType = null;
            this.rootIndex = config.index;
        }

        // Connection properties are resolved with the caller's auth context; a missing key falls
        // back to the default given in each call.
        Params params = connection.getDkuPropertiesAsParams(authCtx);
        refreshWaitMaxDelayMs = params.getLongParam("dku.connection.elasticsearch.refreshMaxWaitDelayMs", 90000L);
        refreshWaitDelayMs = params.getLongParam("dku.connection.elasticsearch.refreshWaitDelayMs", 20000L);
        concurrentDeleteDelayMs = params.getLongParam("dku.connection.elasticsearch.concurrentDeleteDelayMs", 500L);
        maxRetriesOnDeleteIndex = params.getLongParam("dku.connection.elasticsearch.maxRetriesOnDeleteIndex", 5L);
    }

    /* Index methods */
    public boolean isManaged() {
        return isManaged;
    }

    /**
     * GET on the name with ignore_unavailable=false. 404 is passed to execute as accepted, so a
     * missing index or alias yields false rather than an error. The entity is consumed in finally
     * so the connection is released even if checking fails.
     */
    public boolean indexOrAliasExist(String index) throws Exception {
        HttpResponse check = execute(new HttpGet(address + index + "?ignore_unavailable=false"), false, "Couldn't fetch index or alias " + index, 404);
        try {
            return checkIndexAliasExistResponse(check);
        } finally {
            EntityUtils.consume(check.getEntity());
        }
    }

    /**
     * Only status 200 counts as existing; every other accepted status, such as 404, gives false.
     */
    private boolean checkIndexAliasExistResponse(HttpResponse check) {
        // If both index and alias exist, HTTP response is 200
        // If index doesn't exist, we're in 404
        // If an alias is involved, only alias name is returned in the HTTP response and :
        //   - If the alias points to an existing index, HTTP response is 200
        //   - If the alias points to a non existing index, we are in 404
        return check.getStatusLine().getStatusCode() == 200;
    }

    // Test for existence of an index or alias and return whether index and whether alias (pointing to this index) exist
    // If alias is null or blank, return a null alias result
    public Pair<Boolean, Boolean> indexExistsWithAlias(String index, @Nullable String alias) throws Exception {
        boolean wantsAlias = !StringUtils.isBlank(alias);
        boolean indexExists = false;
        // Stays null when no alias was asked for; otherwise false until the response shows the
        // alias.
        Boolean aliasExists = (wantsAlias) ? false : null;
        // Reads the aliases listing for the name. The keys of the JSON response are the names it
        // resolved to.
        HttpResponse check = execute(new HttpGet(address + index + "/" + dialect.getAliasesURLSuffix + "?ignore_unavailable=false"),
                false, "Couldn't fetch alias list for index " + index, 404);
        try {
            indexExists = checkIndexAliasExistResponse(check);
            if (indexExists) {
                // Check the index is not actually an alias
                JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(check.getEntity().getContent()));
                // A single key equal to the requested name means it is a concrete index, and its
                // "aliases" object is checked for the alias. Any other key set means the name was
                // resolved through an alias.
                if (jresp.length() == 1 && jresp.keys().next().equals(index)) {
                    if (wantsAlias) {
                        aliasExists = jresp.getJSONObject(index).getJSONObject("aliases").has(alias);
                    }
                } else {
                    // If the name is itself an alias, asking for a different alias throws. Asking
                    // for the same name as alias leaves aliasExists false.
                    if (wantsAlias && !alias.equals(index)) {
                        throw new IOException("Index " + index + " is already an alias");
                    }
                }
            }
        } finally {
            EntityUtils.consume(check.getEntity());
        }
        return new Pair<>(indexExists, aliasExists);
    }

    /**
     * Returns true when it changed something: either it added the alias to an existing index, or
     * it created the index with the alias in the same body. It returns false when the index exists
     * and the alias is present or none was wanted. Example: index "ds_p1" exists without alias
     * "ds", so PUT ds_p1/_alias/ds and true.
     */
    public boolean createIndex(String index, @Nullable String alias) throws Exception {
        boolean wantsAlias = !StringUtils.isBlank(alias);
        Pair<Boolean, Boolean> hasIndexAndAlias = indexExistsWithAlias(index, alias);
        if (hasIndexAndAlias.first) {
            // Compared with Boolean.FALSE so that a null result, meaning no alias was wanted,
            // falls to the false branch and adds nothing.
            if (hasIndexAndAlias.second == Boolean.FALSE) {
                execute(new HttpPut(address + index + "/_alias/" + alias), true, "Couldn't add alias " + alias + " to index "+ index);
                return true;
            } else {
                return false;
            }
        } else {
            // The index and its alias are created in one PUT, so no window exists where the index
            // is there without the alias.
            HttpPut req = new HttpPut(address + index);
            if (wantsAlias) {
                JSONObject body = new JSONObject()
                        .put("aliases", new JSONObject()
                                .put(alias, new JSONObject())
                        );
                req.setEntity(new StringEntity(body.toString(), REQ_CONTENT_TYPE));
            }
            execute(req, true,"Could not create index " + index);
            return true;
        }
    }

    /**
     * An alias is resolved to all indices behind it, which are deleted; a plain name deletes that
     * one index.
     */
    public boolean deleteIndexOrIndicesForAlias(String name, boolean isAlias) throws IOException, InterruptedException {
        if (isAlias) {
            return deleteIndicesForAlias(name);
        } else {
            return deleteIndex(name);
        }
    }

    /**
     * 404 is accepted, so a missing index returns false instead of throwing. Only an actual
     * deletion triggers the wait for services that lack explicit refresh.
     */
    public boolean deleteIndex(String index) throws IOException, InterruptedException {
        HttpDelete req = new HttpDelete(address + index);
        HttpResponse resp = execute(req, true,"Could not delete index " + index, 404);
        boolean success = resp.getStatusLine().getStatusCode()!= 404;
        if(success) { // Awaiting the doc to be fully deleted from ES
            awaitIfNeeded();
        }
        return success;
    }

    /**
     * Returns false only when the alias resolves to no index. Otherwise it returns true, even if
     * every batch came back 404. It waits once, after all batches, if any batch deleted something.
     */
    public boolean deleteIndicesForAlias(String alias) throws IOException, InterruptedException {
        Iterator<String> indices = getIndicesForAlias(alias).iterator();
        boolean indexDeleted;
        if(!indices.hasNext()) {
            return false;
        }
        indexDeleted = false;
        while(indices.hasNext()) {
            StringBuilder buf = new StringBuilder();
            // Up to BULK_INDEX_ACTION_SIZE names are joined with commas into one DELETE path,
            // which keeps URLs bounded for aliases over many indices.
            for (int i = 0; i < BULK_INDEX_ACTION_SIZE && indices.hasNext(); ++i) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(indices.next());
            }
            String indexBatch = buf.toString();

            HttpDelete req = new HttpDelete(address + indexBatch);
            HttpResponse resp = execute(req, true,"Could not delete indices " + indexBatch, 404);
            if(resp.getStatusLine().getStatusCode()!= 404) {
                indexDeleted = true;
            }
        }
        if(indexDeleted) {
            awaitIfNeeded();
        }
        return true;
    }

    /**
     * A 404 for the alias gives an empty list. Otherwise, the keys of the response are the index
     * names the alias points to.
     */
    public List<String> getIndicesForAlias(String alias) throws IOException {
        HttpResponse resp = execute(new HttpGet(address + dialect.getAliasesURLSuffix + "/" + alias), false, "Can't fetch index aliases", 404);
        try {
            if (resp.getStatusLine().getStatusCode() == 404) {
                return Lists.newLinkedList();
            } else {
                JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                return Lists.newArrayList(jresp.keys());
            }
        }  finally {
            EntityUtils.consume(resp.getEntity());
        }
    }
    /**
     * For unmanaged INDEX-partitioned datasets, documents are deleted in every listed partition
     * index, and the result is true if any index lost documents. Every other case deletes
     * documents in rootIndex only. Indices themselves are kept.
     */
    public boolean deleteDocsExternal() throws Exception {
        if (dataset.getPartitioningSchema().isPartitioned() && ElasticSearchDatasetHandler.UnmananagedPartitioningType.INDEX.equals(unmanagedPartitioningType)) {
            boolean someDeleted = false;
            for (Partition p: listPartitions()) {
                String index = getPartitionIndex(p);
                boolean deleted = deleteDocs(index);
                someDeleted = deleted || someDeleted;
            }
            return someDeleted;
        } else {
            return deleteDocs(rootIndex);
        }
    }

    /**
     * Streams every document of the index in META_ONLY mode, so each row holds only _id and
     * _index, into the delete processor. lastRowEmitted is called after the push returns so the
     * processor sees the end of the stream. Success means at least one document was read for
     * deletion. The count that executePush does first uses the configured custom query, while hits
     * are fetched with the empty builder passed here.
     */
    public boolean deleteDocs(String index) throws Exception {

        ColumnFactory cf = new StreamColumnFactory();
        ElasticSearchDeleteOutputProcessor deleter = new ElasticSearchDeleteOutputProcessor(this, index, cf);
        long del = executePush(index, typeUrl, PushMode.META_ONLY, null, deleter, cf, new StreamRowFactory(), null, null, new WarningsContext(), new ESQueryBuilder());
        deleter.lastRowEmitted();
        logger.infoV("Deleted %d rows from /%s%s", del, index, typeUrl);
        boolean success = del > 0;
        if(success) { // Awaiting the doc to be fully deleted from ES
            awaitIfNeeded();
        }
        return success;
    }

    /**
     * Managed datasets only, checked by an assert. It PUTs the mapping derived from the dataset
     * schema, with the type in the path for typed dialects and ignore_conflicts where the dialect
     * has it. Any status that execute does not accept throws.
     */
    public void updateMapping(String index) throws Exception {
        assert dataset.isManaged();
        HttpPut req = new HttpPut(address + index + "/_mapping" + typeUrl + (dialect.hasIgnoreMappingConflicts ? "?ignore_conflicts=true" : ""));
        SerializedDataset.TypeSystemVersion version = dataset.getTypeSystemVersion();
        String mapping = ElasticSearchUtils.getMappingDefinition(dataset, dialect).toString();
        req.setEntity(new StringEntity(mapping, REQ_CONTENT_TYPE));
        logger.debug("Set mapping: " + mapping);
        execute(req, true, "Mapping update failed on: " + "/"+ index + typeUrl);
    }

    /**
     * Result of inferSchemaFromMapping. multipleFieldTypes lists fields whose type differs between
     * the matched indices; those fields become STRING columns.
     */
    public static class InferredSchemaWithStats {
        public ElasticSearchMappingStats mappingStats;
        public List<String> multipleFieldTypes = new ArrayList<>();
        public Schema inferredSchema = new Schema();
    }

    /**
     * Makes one column per top-level field name seen in any matched index, in first-seen order.
     * One distinct type and format maps through getDSSTypeFromESType with the configured temporal
     * mode. OBJECT fields with recorded properties also get nested objectFields. Example: "ts" is
     * a date with format "epoch_millis" in one index and a plain date in another, so two
     * TypeAndFormat values give a STRING column and an entry in multipleFieldTypes.
     */
    public InferredSchemaWithStats inferSchemaFromMapping(String index) throws IOException {
        InferredSchemaWithStats inferredSchemaWithStats = new InferredSchemaWithStats();
        inferredSchemaWithStats.mappingStats = getMappingDefinitionFromIndex(index);
        for (Map.Entry<String, FieldTypeMappingStats> entry : inferredSchemaWithStats.mappingStats.fieldStats.entrySet()) {
            FieldTypeMappingStats fieldStats = entry.getValue();
            SchemaColumn col;
            if (fieldStats.types.size() == 1) {
                ElasticSearchIndex.TypeAndFormat fieldType = fieldStats.types.iterator().next();
                Type schemaType = ElasticSearchUtils.getDSSTypeFromESType(fieldType,readTemporalMode);
                col = new SchemaColumn(entry.getKey(), schemaType);
                if (schemaType == Type.OBJECT && fieldStats.objectType != null) {
                    col.objectFields = parseObjectFields(fieldStats.objectType, readTemporalMode);
                }
            } else {
                logger.info("Multiple ElasticSearch types for field '" + entry.getKey() + "' on index '" + index + "'");
                inferredSchemaWithStats.multipleFieldTypes.add(entry.getKey());
                col = new SchemaColumn(entry.getKey(), Type.STRING);
            }
            inferredSchemaWithStats.inferredSchema.getColumns().add(col);
        }
        return inferredSchemaWithStats;
    }

    /**
     * fieldStats is keyed by top-level property name in encounter order. indexCount is the number
     * of indices in the mapping response, including indices later skipped for having no
     * properties.
     */
    static class ElasticSearchMappingStats {
        public Map<String, FieldTypeMappingStats> fieldStats = new LinkedHashMap<>();
        public int indexCount;
    }

    /**
     * A mapping type paired with its optional format. equals and hashCode cover both, so a HashSet
     * keeps one entry per distinct pair. fromField leaves the format null when the field has none,
     * and it throws if "type" is absent, so callers check has("type") first.
     */
    static class TypeAndFormat {
        public String type, format;
        TypeAndFormat(String type, String format) {
          this.type = type;
          this.format = format;
        }
        static TypeAndFormat fromField(JSONObject field) {
            String type = field.getString("type");
            String format = field.has("format") ? field.getString("format") : null;
            return new TypeAndFormat(type, format);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypeAndFormat that = (TypeAndFormat) o;
            return Objects.equals(type, that.type) && Objects.equals(format, that.format);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, format);
        }
    }
    /**
     * Flattens the properties into dotted field names and reads temporal types AS_IS.
     */
    public static List<RetrievableKnowledge.Field> parseMappingProperties(JSONObject properties) {
        return parseMappingProperties(properties, null);
    }

    /**
     * Parses a raw _mapping response and uses only the first key returned by the JSONObject
     * iterator, which need not be the first in the text. An empty response, or a root mapping
     * without "properties", gives an empty list. The index's "mappings" object must exist, or
     * getJSONObject throws.
     */
    public static List<RetrievableKnowledge.Field> parseFirstIndexMappingProperties(String mappingResponse) {
        JSONObject mapping = new JSONObject(mappingResponse);
        if (mapping.isEmpty()) {
            return new ArrayList<>();
        }
        String indexKey = mapping.keys().next();
        JSONObject rootMapping = mapping.getJSONObject(indexKey).getJSONObject("mappings");
        if (!rootMapping.has("properties")) {
            return new ArrayList<>();
        }
        return parseMappingProperties(rootMapping.getJSONObject("properties"));
    }

    /**
     * Null or empty properties give an empty list. Fields that are neither typed nor objects are
     * dropped, and the result of Stream.toList cannot be modified.
     */
    private static List<SchemaColumn> parseObjectFields(JSONObject properties, ElasticSearchDatasetHandler.ReadTemporalMode readTemporalMode) {
        if (properties == null || properties.isEmpty()) {
            return new ArrayList<>();
        }

        return properties.keySet().stream().map(name -> {
            return parseMappingFieldAsSchemaColumn(name, properties.getJSONObject(name), readTemporalMode);
        }).filter(Objects::nonNull).toList();
    }

    /**
     * "properties" wins over "type", so a field with both becomes an OBJECT column with nested
     * objectFields. It returns null when the field has neither key, which callers filter out.
     */
    private static SchemaColumn parseMappingFieldAsSchemaColumn(String name, JSONObject field, ElasticSearchDatasetHandler.ReadTemporalMode readTemporalMode) {
        if (field == null) {
            return null;
        }
        if (field.has("properties")) {
            SchemaColumn column = new SchemaColumn(name, Type.OBJECT);
            column.objectFields = parseObjectFields(field.getJSONObject("properties"), readTemporalMode);
            return column;
        } else if (field.has("type")) {
            return new SchemaColumn(name, ElasticSearchUtils.getDSSTypeFromESType(ElasticSearchIndex.TypeAndFormat.fromField(field), readTemporalMode));
        } else {
            return null;
        }
    }

    /**
     * Emits each field, then its sub-fields, depth first, with dotted names. Example:
     * {"user":{"properties":{"name":{"type":"keyword"}}}} gives "user", an OBJECT column that is
     * not filterable because it has no "type", then "user.name", which is filterable as a keyword.
     */
    private static List<RetrievableKnowledge.Field> parseMappingProperties(JSONObject properties, @Nullable String prefix) {
        if (properties == null || properties.isEmpty()) {
            return new ArrayList<>();
        }

        return properties.keySet().stream().flatMap(propertyName -> {
            JSONObject mappingField = properties.getJSONObject(propertyName);
            String fieldName = buildFieldName(prefix, propertyName);
            SchemaColumn column = parseMappingFieldAsSchemaColumn(fieldName, mappingField, ElasticSearchDatasetHandler.ReadTemporalMode.AS_IS);
            // Fields with neither "type" nor "properties" contribute nothing, and neither do their
            // children.
            if (column == null) {
                return Stream.empty();
            }
            RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(column)
                    .withFilterable(isMappingFieldFilterable(mappingField));
            List<RetrievableKnowledge.Field> flattened = new ArrayList<>();
            flattened.add(field);
            if (mappingField.has("properties")) {
                flattened.addAll(parseMappingProperties(mappingField.getJSONObject("properties"), fieldName));
            }
            return flattened.stream();
        }).toList();
    }

    /**
     * A blank prefix means a top-level field, so no leading dot is added.
     */
    private static String buildFieldName(@Nullable String prefix, String name) {
        return StringUtils.isBlank(prefix) ? name : prefix + "." + name;
    }

    /**
     * The type is trimmed before lookup. Example:
     * {"type":"text","fields":{"keyword":{"type":"keyword"}}} is filterable through its sub-field,
     * while a text field without "fields", or any date, boolean or object field, is not. optString
     * returns an empty string for a missing sub-type, which matches no keyword type.
     */
    private static boolean isMappingFieldFilterable(JSONObject field) {
        if (!field.has("type")) {
            return false;
        }
        String esType = field.getString("type").trim();
        if (FILTERABLE_NUMERIC_ES_TYPES.contains(esType) || FILTERABLE_KEYWORD_ES_TYPES.contains(esType)) {
            return true;
        }
        if (TEXT_LIKE_ES_TYPES.contains(esType)) {
            if (!field.has("fields")) {
                return false;
            }
            JSONObject fields = field.getJSONObject("fields");
            return fields.has("keyword") && FILTERABLE_KEYWORD_ES_TYPES.contains(fields.getJSONObject("keyword").optString("type"));
        }
        return false;
    }

    /**
     * Accumulated over all indices of a mapping response. types keeps distinct pairs, while
     * inIndexCount counts every add, so it equals the number of indices that define the field.
     * objectType holds the properties from the last index that had them.
     */
    static class FieldTypeMappingStats {
        Set<ElasticSearchIndex.TypeAndFormat> types = new HashSet<>();
        JSONObject objectType = null;
        int inIndexCount = 0;
        void add(ElasticSearchIndex.TypeAndFormat type) {
            types.add(type);
            ++inIndexCount;
        }
    }

    /**
     * GETs the mapping for the index, or for every index matching an index pattern or alias, with
     * no extra accepted status codes, so any failure throws. For typed dialects it descends into
     * the type object, which must exist in every index. Indices with no "properties" are logged
     * and skipped. Fields with neither "type" nor "properties" are counted as "object" without
     * sub-properties.
     */
    private ElasticSearchMappingStats getMappingDefinitionFromIndex(String index) throws IOException {
        HttpGet req = new HttpGet(address + index + "/_mapping" + typeUrl);
        HttpResponse resp = execute(req, false, "Mapping get failed on: " + "/"+ index + typeUrl);
        try {
            JSONObject mapping = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
            Iterator<String> indexesIter = mapping.keys();
            ElasticSearchMappingStats ret = new ElasticSearchMappingStats();
            ret.indexCount = mapping.length();
            while (indexesIter.hasNext()) {
                String currentIndex =  indexesIter.next();
                JSONObject rootMapping = mapping.getJSONObject(currentIndex).getJSONObject("mappings");
                if (dialect.hasType) {
                    rootMapping = rootMapping.getJSONObject(type);
                }
                if (!rootMapping.has("properties")) {
                    logger.warn("No mapping found for '"+ currentIndex + "', skipping");
                    continue;
                }
                JSONObject properties = rootMapping.getJSONObject("properties");
                Iterator<String> it = properties.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Creates the stats entry the first time a field name appears, so later
                    // indices add to the same entry.
                    FieldTypeMappingStats stats = ret.fieldStats.computeIfAbsent(key, ignored -> {return new FieldTypeMappingStats();});
                    JSONObject field = properties.getJSONObject(key);
                    if (field.has("type")) {
                        stats.add(TypeAndFormat.fromField(field));
                    } else if (field.has("properties")) {
                        stats.objectType = field.getJSONObject("properties");
                        stats.add(new TypeAndFormat("object", null));
                    } else {
                        stats.add(new TypeAndFormat("object", null));
                    }
                }
            }
            return ret;
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * Managed datasets lose their index. When partitioned, rootIndex is treated as the alias that
     * addPartitions put on every partition index, and all of those indices are deleted. Unmanaged
     * datasets keep their indices and only lose documents.
     */
    public void empty() throws Exception {
        if (this.dataset.isManaged()) {
            deleteIndexOrIndicesForAlias(rootIndex,dataset.getPartitioningSchema().isPartitioned());
        } else {
            this.deleteDocsExternal();
        }
    }

    /* Flush and refresh */


    public boolean supportsFlushAndRefresh() {
        // False only on AWS OpenSearch Serverless. flush and refresh then skip their requests, and
        // awaitIfNeeded sleeps instead.
        return !connection.isAWSOpenSearchServerless();
    }

    /**
     * When false, DatasetIterator.from reads with search_after instead of a scroll.
     */
    public boolean supportsScrollSearch() {
        return !connection.isAWSOpenSearchServerless();
    }

    public boolean supportsConcurrentDeleteIndex() {
        return !connection.isAWSOpenSearchServerless();
    }

    /**
     * With ignoreNotExist, 404 is passed to execute as accepted in addition to success. Without
     * it, only 200 is passed. On serverless the call is skipped.
     */
    private void flush(String index, boolean ignoreNotExist) throws IOException {
        if(supportsFlushAndRefresh()) {
            execute(new HttpPost(address + index + "/_flush"), true, "Couldn't flush index " + index, ignoreNotExist ? 404 : 200);
        }
    }

    private void refresh(String index, boolean ignoreNotExist) throws IOException {
        if(supportsFlushAndRefresh()) {
            execute(new HttpPost(address + index + "/_refresh"), true, "Couldn't refresh index " + index, ignoreNotExist ? 404 : 200);
        }
    }

    /**
     * Refresh runs before flush.
     */
    public void refreshAndFlush(String index, boolean ignoreNotExist) throws IOException {
        refresh(index,ignoreNotExist);
        flush(index,ignoreNotExist);
    }

    /* Partitioning methods */
    public void addPartitions(List<Partition> partitions) throws Exception {
        // Unmanaged datasets are left untouched. Each partition index is created with rootIndex as
        // its alias, then given the dataset mapping. The mapping update runs even when createIndex
        // finds the index already there.
        if (!dataset.isManaged()) return;
        for (Partition p : partitions) {
            createIndex(getPartitionIndex(p), rootIndex);
            updateMapping(getPartitionIndex(p));
        }
    }

    /**
     * Managed partitions are dropped as whole indices. Unmanaged partitions only lose documents:
     * in INDEX mode, those of the partition's index; in COLUMN mode, those in rootIndex whose
     * partition field matches, because the partition is passed to executePush as a filter.
     */
    public void removePartitions(List<Partition> partitions) throws Exception {
        if (dataset.isManaged()) {
            for (Partition p : partitions)
                deleteIndex(getPartitionIndex(p));
        } else {
            ColumnFactory cf = new StreamColumnFactory();
            for (Partition p : partitions) {
                String index = getPartitionIndex(p);
                ElasticSearchDeleteOutputProcessor deleter = new ElasticSearchDeleteOutputProcessor(this, index, cf);
                executePush(index, typeUrl, PushMode.META_ONLY, p, deleter, cf, new StreamRowFactory(), null, null, new WarningsContext(), new ESQueryBuilder());
                deleter.lastRowEmitted();
            }
        }
    }

    public Map<String, Integer> listIndicesWithCount() throws Exception {
        return ElasticSearchUtils.listIndicesWithCount(client, address, rootIndex);
    }

    /**
     * An unpartitioned dataset has exactly one partition, Partition(null). Unmanaged listing asks
     * for one more than the limit so that going over it can be detected. Any list longer than
     * MAX_PARTITIONS throws instead of being truncated.
     */
    public List<Partition> listPartitions() throws Exception {
        List<Partition> partitions;
        if (!partitioned) {
            partitions = Lists.newArrayList(new Partition(null));
        } else if (dataset.isManaged()) {
            partitions = ElasticSearchManagedPartitionUtils.listPartitionsManaged(this);
        } else {
            partitions = ElasticSearchUnmanagedPartitionUtils.listPartitionsExternal(this, PartitionableHandler.MAX_PARTITIONS + 1L);
        }
        if (partitions.size() > PartitionableHandler.MAX_PARTITIONS) {
            throw new DataStoreIOException("Maximum number of partitions has been reached (current limit is " + PartitionableHandler.MAX_PARTITIONS + " partitions).");
        }
        return partitions;
    }

    /* Count methods */
    public long count() throws Exception {
        // Counts the whole root index with no partition filter; the configured custom query still
        // applies.
        return count(rootIndex);
    }

    public long count(String index) throws Exception {
        return count(index, new ArrayList<>());
    }

    /**
     * Managed: counts the partition's own index. Unmanaged COLUMN: counts rootIndex, filtered on
     * the partition field. Unmanaged INDEX: counts the partition index with no filter. A null
     * partition, or an unpartitioned dataset, counts the whole root index.
     */
    public long count(Partition partition) throws Exception {
        if (partitioned && partition != null) {
            if (dataset.isManaged()) {
                return count(getPartitionIndex(partition), new ArrayList<>());
            } else {
                List<Partition> partitionsAsField = new ArrayList<>();
                if (ElasticSearchDatasetHandler.UnmananagedPartitioningType.COLUMN.equals(unmanagedPartitioningType)) {
                    partitionsAsField.add(partition);
                }
                return count(getPartitionIndex(partition), partitionsAsField);
            }
        }
        return count();
    }
    /**
     * shards stays 0 when the count is 0 or the index was not found.
     */
    private static class ElasticSearchCount {
        long count;
        int shards;
    }

    /**
     * Sends the configured custom query, with its _source key removed, plus any partition field
     * filter to the _count endpoint. It returns both the document count and the total shard count.
     */
    private ElasticSearchCount countWithShards(String index, List<Partition> partitionsAsField, @Nullable WarningsContext warningsContext) throws Exception {
        String queryDSL = removeSourceIfPresent(customQueryDSL);
        ESQueryBuilder queryBuilder = new ESQueryBuilder(null, queryDSL);

        JSONObject query = queryBuilder.buildQueryString(partitionsAsField, this);
        String countUri = dialect.getBaseUrl(address, index, typeUrl) + "/_count";
        ElasticSearchUtils.HttpGetWithEntity req = new ElasticSearchUtils.HttpGetWithEntity(countUri);
        req.setEntity(new StringEntity(query.toString(), REQ_CONTENT_TYPE));
        logger.info("Sending count to index with parsed custom query: " + query);
        // Managed datasets, or calls with a warnings context, pass 404 as accepted; unmanaged
        // calls without a context pass -1 instead. An accepted 404 is reported as a warning or a
        // log line, and a zero count is returned.
        int allowedStatusCodes = !this.dataset.isManaged() && warningsContext == null? -1 : 404;
        HttpResponse resp = execute(req, false, "Couldn't get count for index " + index, allowedStatusCodes);
        try {
            ElasticSearchCount res = new ElasticSearchCount();
            if (resp.getStatusLine().getStatusCode() == 404) {
                String message = "Elasticsearch index or type not found: " + countUri;
                if (warningsContext != null) {
                    warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_INDEX_NOT_FOUND,
                        message, logger);
                    return res;
                }
                logger.warn(message);
                return res;
            }
            JSONObject response = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
            res.count = response.getLong("count");
            if (res.count > 0) { // deactivate sharding if empty  result to avoid divide by 0
                res.shards = response.getJSONObject("_shards").getInt("total");
            }
            return res;
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    private long count(String index, List<Partition> partitionsAsField) throws Exception {
        return countWithShards(index, partitionsAsField, null).count;
    }

    /**
     * Blank input is returned unchanged, so null stays null. Otherwise the JSON is parsed and
     * written back, which can reorder keys.
     */
    private String removeSourceIfPresent(String queryDSL) {
        if (StringUtils.isBlank(queryDSL)) {
            return queryDSL;
        } else {
            JSONObject obj = new JSONObject(queryDSL);
            if (obj.has("_source")) {
                obj.remove("_source");
            }
            return obj.toString();
        }
    }

    @Override
    public void close() throws IOException {
        if (client != null) {
            client.close();
        }
    }


    /* Data reader methods */
    public enum PushMode {
        /**
         * ALL_COLUMNS takes column names from the index mapping. SCHEMA_COLUMNS takes the dataset
         * schema's names and types when a schema exists. META_ONLY pushes only _id and _index.
         */
        ALL_COLUMNS, SCHEMA_COLUMNS, META_ONLY
    }
    /**
     * Counts, then pages hits into the reader until the limit, the count or the pages run out. It
     * returns the rows pushed, which may differ from the count. rowsBefore continues progress
     * reporting from rows the listener already saw. A missing limit, or maxRecords of zero, means
     * no limit.
     */
    protected long executePush(String index, String typeUrl, PushMode pushMode,  @Nullable Partition partitionField,  ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext, ESQueryBuilder esQueryBuilder) throws Exception {
        long rowsBefore = listener == null ? 0 : listener.getReadRecords();
        long maxRows = limit != null && limit.maxRecords > 0 ? limit.maxRecords : Long.MAX_VALUE;
        long frameRows = Math.min(maxRows, frameSize);
        String baseUri = dialect.getBaseUrl(address, index, typeUrl);
        if (esQueryBuilder.customQueryDSL != null && dialect == ElasticSearchDialect.ES_LE_2) {
            throw new IllegalArgumentException("Custom Queries are not supported for this ES version");
        }
        List<Partition> partitionsAsFields = new ArrayList<>();
        // A partition filter on the column is added only for unmanaged COLUMN-partitioned
        // datasets; other partitioning picks the index instead.
        if (partitioned && partitionField != null && !dataset.isManaged() && ElasticSearchDatasetHandler.UnmananagedPartitioningType.COLUMN.equals(unmanagedPartitioningType)) {
            partitionsAsFields.add(partitionField);
        }
        // The count is done with the index's configured custom query, not with esQueryBuilder. A
        // zero count returns before any search request is made.
        ElasticSearchCount countResult = countWithShards(index, partitionsAsFields, warningsContext);
        long rowsCounted = countResult.count;
        if (rowsCounted == 0) {
            logger.info("No document in index " + index + (dialect.hasType ? " for type " + typeUrl : ""));
            return 0;
        }
        // Spreads the page size over the shards. Example: frameSize 10000 with no limit and 5
        // shards gives pages of 2000. If there are more shards than frame rows, for example 3
        // shards with a frame of 2, the integer division gives 0, which is raised to 1.
        frameRows = frameRows / Math.max(countResult.shards, 1);
        if (frameRows == 0) {
            logger.warn("Sharding bigger than frame size");
            frameRows = 1;
        }

        logger.info("Fetching up to " + maxRows + " records in " + countResult.shards + " shards");

        // Try-with-resources closes the iterator, which clears the server-side scroll.
        try (DatasetIterator datasetIterator = DatasetIterator.from(this, baseUri, frameRows, esQueryBuilder, partitionsAsFields)) {
            ElasticSearchResultsReader reader = new ElasticSearchResultsReader(pushMode, rowsBefore, cf);
            reader.parseColumns(dataset, this, index);
            // The stop point is the smaller of the iterator's own total and the limit. pushHits
            // returns true once it is reached, ending the loop before the hits run out.
            long max = Math.min(datasetIterator.totalHits(), maxRows);
            boolean done = false;
            while (!done && datasetIterator.hasNextHits()) {
                JSONArray hits = datasetIterator.nextHits();
                done = reader.pushHits(out, rf, hits, max, listener, false);
            }
            // Warns only when the pushed rows match neither the count nor the stop point, for
            // example when documents changed between count and read.
            if (reader.rowsPushed != rowsCounted && reader.rowsPushed != max) {
                if (warningsContext != null) {
                    warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_COUNT_MISMATCH,
                            "Count reported " + rowsCounted + " rows but pushed " + reader.rowsPushed, logger);
                } else {
                    logger.warn("Count reported " + rowsCounted + " rows but pushed " + reader.rowsPushed);
                }
            }
            return reader.rowsPushed;
        }
    }

    /**
     * Pages through search hits. totalHits gives the expected hit count, hasNextHits says whether
     * to call nextHits again, and close releases server-side state. from chooses scroll when
     * supported, and search_after otherwise.
     */
    private interface DatasetIterator extends AutoCloseable {
        boolean hasNextHits() throws IOException;
        JSONArray nextHits() throws IOException;
        long totalHits() throws IOException;

        static DatasetIterator from(ElasticSearchIndex index, String baseUri, long frameRows,
                                    ESQueryBuilder esQueryBuilder, List<Partition> partitionsAsFields) {
            if (index.supportsScrollSearch()) {
                return new DatasetScrollIterator(index, baseUri, frameRows, esQueryBuilder, partitionsAsFields);
            }
            return new DatasetSearchAfterIterator(index, baseUri, frameRows, esQueryBuilder, partitionsAsFields);
        }
    }

    /**
     * Opens the scroll lazily on the first totalHits or hasNextHits call. Scan dialects return no
     * hits in the opening response. Other dialects keep the first page in firstHits, and the first
     * nextHits returns it without a request. hasNextHits is true while fewer hits have been
     * returned than totalHits. If opening does not return 200, scrollId stays null and totalHits
     * 0, so no pages are read.
     */
    private static class DatasetScrollIterator implements DatasetIterator {
        private final ElasticSearchIndex index;
        private final ESQueryBuilder esQueryBuilder;
        private final List<Partition> partitionsAsFields;
        private final String initUri;
        private final String nextUri;
        private String scrollId;
        private long totalHits = 0;
        private long scrolledHits = 0;
        private JSONArray firstHits;

        DatasetScrollIterator(ElasticSearchIndex index, String baseUri,
                              long frameRows, ESQueryBuilder esQueryBuilder, List<Partition> partitionsAsFields) {
            this.index = index;
            this.esQueryBuilder = esQueryBuilder;
            this.partitionsAsFields = partitionsAsFields;
            // The page size is the per-shard frame size computed by executePush, and scan dialects
            // add search_type=scan.
            this.initUri = baseUri + "/_search?" + (index.dialect.hasScan ? "search_type=scan&" : "") + "scroll=" + SCROLL_TIMEOUT + "&size=" + frameRows;
            // Scan dialects pass the keep-alive in the URL; other dialects pass it in the JSON
            // body built in nextHits.
            this.nextUri = index.address + "_search/scroll" + (index.dialect.hasScan ? "?scroll=" + SCROLL_TIMEOUT : "");
        }

        public void initScroll() throws IOException {
            HttpPost initialRequest =  new HttpPost(initUri);
            JSONObject body = esQueryBuilder.buildQueryString(partitionsAsFields, index);
            if(!index.dialect.hasScan) {
                // Dialects without scan sort by _doc, an order with no scoring cost.
                body.put("sort", new JSONArray().put("_doc"));
            }
            initialRequest.setEntity(new StringEntity(body.toString(), REQ_CONTENT_TYPE));
            // Managed datasets pass 404 as accepted, and other datasets pass -1; only a 200
            // response starts the scroll.
            HttpResponse resp = index.execute(initialRequest, false, "Couldn't fetch " +  initUri, index.dataset.isManaged() ? 404 : -1);
            try{
                if (resp.getStatusLine().getStatusCode() == 200 ) {
                    JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                    scrollId = jresp.getString("_scroll_id");
                    totalHits = ElasticSearchUtils.getTotal(index.dialect,jresp);
                    if (totalHits > 0 && !index.dialect.hasScan) {
                        firstHits = jresp.getJSONObject("hits").getJSONArray("hits");
                    }
                }
            }   finally{
                EntityUtils.consume(resp.getEntity());
            }
        }

        @Override
        public long totalHits() throws IOException {
            if (scrollId == null) {
                initScroll();
            }
            return totalHits;
        }

        @Override
        public boolean hasNextHits() throws IOException {
            if(scrollId == null) {
                initScroll();
            }
            return totalHits > scrolledHits;
        }

        @Override
        public JSONArray nextHits() throws IOException {
            JSONArray hits;
            if(firstHits != null) {
                hits = firstHits;
                firstHits = null;
            } else {
                HttpResponse resp = null;
                try {
                    HttpPost req =  new HttpPost(nextUri);
                    // Scan dialects send the bare scroll id as the body; newer dialects send JSON
                    // carrying both scroll and scroll_id.
                    String scrollIdParam = index.dialect.hasScan ? scrollId : new JSONObject().put("scroll", SCROLL_TIMEOUT ).put("scroll_id", scrollId).toString() ;
                    req.setEntity(new StringEntity(scrollIdParam, REQ_CONTENT_TYPE));
                    resp = index.execute(req, false, "Couldn't fetch scroll batch" );
                    JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                    hits = jresp.getJSONObject("hits").getJSONArray("hits");
                } finally {
                    if(resp != null) {
                        EntityUtils.consume(resp.getEntity());
                    }
                }
            }
            // Counting what was returned is what eventually makes hasNextHits false; an empty page
            // adds nothing.
            if(hits != null) {
                scrolledHits += hits.length();
            }
            return hits;
        }

        @Override
        public void close()  {
            if (StringUtils.isEmpty(scrollId)) {
                return;
            }

            try {
                HttpDeleteWithBody req =  new HttpDeleteWithBody(index.address + "_search/scroll");
                String scrollIdParam = index.dialect.hasScan ? scrollId : new JSONObject().put("scroll_id", scrollId).toString() ;
                req.setEntity(new StringEntity(scrollIdParam, REQ_CONTENT_TYPE));
                index.execute(req, true, "Could not clear scroll_id");
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Used when scroll is unsupported. Each page resends the same query sorted by _doc, with
     * search_after set to the last hit's sort values. Paging stops at the first empty page or
     * non-200 response. totalHits runs a separate _count once and caches it; a non-200 count
     * leaves it 0.
     */
    private static class DatasetSearchAfterIterator implements DatasetIterator {
        private final ElasticSearchIndex index;
        private final ESQueryBuilder esQueryBuilder;
        private final List<Partition> partitionsAsFields;
        private final String searchUri;
        private final String countUri;
        private long totalHits = 0;
        private boolean totalHitsCounted = false;
        private boolean stop = false;
        private JSONObject lastHit = null;

        DatasetSearchAfterIterator(ElasticSearchIndex index, String baseUri, long frameRows,
                                   ESQueryBuilder esQueryBuilder, List<Partition> partitionsAsFields) {
            this.index = index;
            this.esQueryBuilder = esQueryBuilder;
            this.partitionsAsFields = partitionsAsFields;
            this.searchUri = baseUri + "/_search?size=" + frameRows;
            this.countUri = baseUri + "/_count";
        }

        @Override
        public long totalHits() throws IOException {
            if (!totalHitsCounted) {
                HttpPost countRequest = new HttpPost(countUri);
                JSONObject body = esQueryBuilder.buildQueryString(partitionsAsFields, index);
                countRequest.setEntity(new StringEntity(body.toString(), REQ_CONTENT_TYPE));
                HttpResponse resp = index.execute(countRequest, false, "Couldn't fetch " + countUri, index.dataset.isManaged() ? 404 : -1);
                try {
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                        totalHits = jresp.getLong("count");
                    }
                    totalHitsCounted = true;
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
            return totalHits;
        }

        @Override
        public boolean hasNextHits() {
            return !stop;
        }

        private StringEntity makeSearchAfterEntity() {
            JSONObject body = esQueryBuilder.buildQueryString(partitionsAsFields, index);
            body.put("sort",  new JSONArray().put("_doc"));
            if (lastHit != null) {
                // The sort values of the previous page's last hit make the next request start
                // after that hit. The first page sends none.
                body.put("search_after",  lastHit.get("sort"));
            }
            return new StringEntity(body.toString(), REQ_CONTENT_TYPE);
        }

        @Override
        public JSONArray nextHits() throws IOException {
            HttpPost req = new HttpPost(searchUri);
            req.setEntity(makeSearchAfterEntity());
            HttpResponse resp = index.execute(req, false, "Couldn't fetch " + searchUri, index.dataset.isManaged() ? 404 : -1);
            JSONArray hits = null;
            try {
                if (resp.getStatusLine().getStatusCode() == 200) {
                    JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                    hits = jresp.getJSONObject("hits").getJSONArray("hits");
                    if (!hits.isEmpty()) {
                        lastHit = hits.getJSONObject(hits.length() - 1);
                    }
                }
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
            // A failed request or an empty page ends the iteration; the caller may still receive
            // null or an empty array from this call.
            if (hits == null || hits.isEmpty()) {
                stop = true;
            }
            return hits;
        }

        @Override
        public void close()  {
        }
    }

    /**
     * Builds request bodies from an optional paged query string and an optional custom query DSL;
     * with neither set, the body is an empty object or a bare partition filter. The same builder
     * may be used for count, search and highlight bodies.
     */
    public static class ESQueryBuilder {

        PaginatedInteractiveSearchQuery searchQuery;
        JSONObject customQueryDSL;

        /**
         * Adds sort parameters and paging bounds to the interactive search query; from and size
         * are written into the search body by getSearchDocumentsFrom.
         */
        public static class PaginatedInteractiveSearchQuery extends DatasetExploreSettings.InteractiveSearchQuery {
            public static class SortParameter {
                String column, order;
            }
            public List<SortParameter> sortParameters;
            public int size;
            public int from;
        };
        public ESQueryBuilder() {}

        /**
         * Blank arguments leave the fields null. The DSL is parsed here, so malformed JSON fails
         * at construction.
         */
        public ESQueryBuilder(String searchQuery, String customQueryDSL) {
            if (StringUtils.isNotBlank(customQueryDSL)) {
                this.customQueryDSL = new JSONObject(customQueryDSL);
            }
            if (StringUtils.isNotBlank(searchQuery)) {
                this.searchQuery = new PaginatedInteractiveSearchQuery();
                this.searchQuery.queryString = searchQuery;
            }
        }

        /**
         * Keeps both arguments as given, without copying them; null means absent.
         */
        public ESQueryBuilder(ESQueryBuilder.PaginatedInteractiveSearchQuery searchQuery, JSONObject customQueryDSL) {
            this.searchQuery = searchQuery;
            this.customQueryDSL = customQueryDSL;
        }

        private boolean isEmpty() {
            return customQueryDSL == null && searchQuery == null;
        }

        /**
         * An empty query becomes match_all; otherwise the text is passed to a query_string query.
         * searchQuery must be non-null.
         */
        private JSONObject buildSearchQueryString() {
            if (searchQuery.isEmpty()) {
                 return new JSONObject().put("match_all", new JSONObject());
            } else {
                return new JSONObject().put("query_string", new JSONObject().put("query", searchQuery.queryString));
            }
        }

        /**
         * Merges the custom DSL, the partition field filters and the query string. Example: custom
         * {"query":{"term":{"a":1}}}, one partition and text "foo" give query.bool.filter =
         * [{"term":{"a":1}}, partition filter] and query.bool.must = query_string "foo". Filters
         * restrict without affecting scores, while must scores the text query.
         */
        JSONObject buildQueryString(List<Partition> partitionsAsField,ElasticSearchIndex elasticSearchIndex) {

            // With only partitions and a dialect that has root filters, the partition filter alone
            // is the whole body.
            if (!partitionsAsField.isEmpty() && isEmpty() && elasticSearchIndex.dialect.hasRootFilter) {
                assert !elasticSearchIndex.dataset.isManaged() && ElasticSearchDatasetHandler.UnmananagedPartitioningType.COLUMN.equals(elasticSearchIndex.unmanagedPartitioningType):"field-based partitioned is not supported on managed dataset";
                return elasticSearchIndex.getPartitionFilter(partitionsAsField, elasticSearchIndex.dialect.hasRootFilter);
            }
            JSONObject jcustomQuery = new JSONObject();
            if (customQueryDSL != null) {
                assert !elasticSearchIndex.dataset.isManaged():"custom DSL is not supported on managed dataset";
                // Works on a copy, so the rewrites below never change the stored DSL and the
                // builder can be reused.
                jcustomQuery = new JSONObject(customQueryDSL.toString());
            }
            // Add partition filters if needed
            boolean queryMovedToFilterArray = false;
            if (!partitionsAsField.isEmpty()) {
                queryMovedToFilterArray = true;
                JSONArray boolQuery = moveQueryAsBoolFilter(jcustomQuery);
                addPartitionsFieldToFilterArray(boolQuery, partitionsAsField, elasticSearchIndex);
            }
            // Without a query string, the custom DSL plus any partition filters is returned; that
            // can be {}, which leaves the query to the server.
            if (this.searchQuery == null) {
                return jcustomQuery;
            }
            if (elasticSearchIndex.dialect != ElasticSearchDialect.ES_7) {
                throw new IllegalArgumentException("Only ES_7 dialect is supported, found: " + elasticSearchIndex.dialect);
            }
            JSONObject searchQuery = buildSearchQueryString();
            // Without a query section, the text query becomes the query. Otherwise the existing
            // query is wrapped in bool.filter, unless partitions already did it, and the text
            // query goes into bool.must.
            if (!jcustomQuery.has("query")) {
                jcustomQuery.put("query", searchQuery);
            } else {
                if (!queryMovedToFilterArray) {
                    moveQueryAsBoolFilter(jcustomQuery);
                }
                assert jcustomQuery.getJSONObject("query").keySet().size() == 1 && jcustomQuery.getJSONObject("query").has("bool") : "query String has invalid format: " + jcustomQuery;
                jcustomQuery.getJSONObject("query").getJSONObject("bool").put("must", searchQuery);
            }
            return jcustomQuery;
        }

        /**
         * Takes the "filter" entry of the root-style partition filter and appends it to the array.
         * The array is the one already placed in the body by moveQueryAsBoolFilter, so the body
         * changes too.
         */
        private void addPartitionsFieldToFilterArray(JSONArray boolQuery, List<Partition> partitions,ElasticSearchIndex elasticSearchIndex)throws JSONException {
            // add the filter partitions parameters to the dataset selection
            assert elasticSearchIndex.partitioned && !elasticSearchIndex.dataset.isManaged():"field-based partitioned is not supported on managed or unpartitioned dataset";
            JSONObject boolPartitionFilter = elasticSearchIndex.getPartitionFilter(partitions, true);
            assert boolPartitionFilter != null;
            logger.info("Adding with partition filter on field to query: " + boolPartitionFilter);
            boolQuery.put(boolPartitionFilter.get("filter"));
        }

        /**
         * Each top-level clause of "query" becomes one element of a bool.filter array, and other
         * body keys are left alone. Example: {"query":{"match":{"x":"y"}}} becomes
         * {"query":{"bool":{"filter":[{"match":{"x":"y"}}]}}}. A missing query gives an empty
         * filter array.
         */
        private JSONArray moveQueryAsBoolFilter(JSONObject body) {
            if (!body.has("query")) {
                body.put("query", new JSONObject());
            }
            JSONObject query = body.getJSONObject("query");
            // create the filter array
            JSONArray array = new JSONArray();
            Iterator<String> it = query.keys();
            while (it.hasNext()) {
                String queryKey = it.next();
                array.put(new JSONObject().put(queryKey, query.get(queryKey)));
            }
            body.put("query", new JSONObject().put("bool", new JSONObject().put("filter", array)));
            logger.info("ES Query after moving sub-queries in filter is now:" + body);

            return array; // filter array is now in query.bool.filter and returned here
        }

        /**
         * Requires searchQuery to be set. Pairs with a blank column or order are skipped, and
         * _score is always appended last as a tiebreaker. With no parameters, the body's sort is
         * left alone.
         */
        public void addSortParams(JSONObject jcustomQuery) {
            if(searchQuery.sortParameters == null || searchQuery.sortParameters.isEmpty()) {
                return;
            }
            JSONArray sortParams = new JSONArray();
            for (ESQueryBuilder.PaginatedInteractiveSearchQuery.SortParameter sortParameter : searchQuery.sortParameters) {
                if (!StringUtils.isBlank(sortParameter.column) && !StringUtils.isBlank(sortParameter.order)) {
                    sortParams.put(new JSONObject().put(sortParameter.column, sortParameter.order));
                }
            }
            sortParams.put("_score");
            jcustomQuery.put("sort", sortParams);
        }

        /**
         * Asks for highlighting on all fields with the marker tags. number_of_fragments 0 returns
         * each field whole rather than cut into fragments. When the body's query differs from the
         * plain text query, highlight_query limits the highlights to the user's text. The body
         * must already contain "query", which buildQueryString ensures when a search query is set.
         */
        public void addHighlightParams(JSONObject jcustomQuery) {
            if(searchQuery == null || searchQuery.isEmpty()) {
                // If the query string is empty, we have nothing to highlight
                return;
            }
            JSONObject highlightParams = new JSONObject()
                    .put("fields", new JSONObject().put("*", new JSONObject() ));
            highlightParams.put("pre_tags", new JSONArray(new String[]{ELASTIC_SEARCH_HIGHLIGHT_START_TAG}));
            highlightParams.put("post_tags", new JSONArray(new String[]{ELASTIC_SEARCH_HIGHLIGHT_END_TAG}));
            highlightParams.put("number_of_fragments", 0);
            // highlighting only on the query string, this will highlight results from the query DSL as well
            JSONObject query = jcustomQuery.getJSONObject("query");
            JSONObject searchQuery = buildSearchQueryString();
            if (!query.toString().equals(searchQuery.toString())) {
                highlightParams.put("highlight_query", searchQuery);
            }
            jcustomQuery.put("highlight", highlightParams);
        }
    }

    /**
     * Turns search hits into rows. parseColumns must run first to fix the column list. rowsPushed
     * accumulates across pushHits calls and is read by executePush.
     */
    public static class ElasticSearchResultsReader {
        public static final String INDEX_COLUMN = "__index";
        ColumnFactory cf;
        private final Map<String, Type> columns = new LinkedHashMap();
        long rowsPushed = 0;
        private final PushMode pushMode;
        private final long rowsBefore;

        public ElasticSearchResultsReader(PushMode pushMode, long rowsBefore, ColumnFactory cf) {
            this.pushMode = pushMode;
            this.rowsBefore = rowsBefore;
            this.cf = cf;
        }

        /**
         * SCHEMA_COLUMNS with a schema uses the schema's names and types. Otherwise the names come
         * from the index mapping with a null type, and this costs one mapping request. Columns are
         * registered with the factory in map order, except in META_ONLY mode, where only _id and
         * _index are created later.
         */
        public void parseColumns(Dataset dataset, ElasticSearchIndex esIndex, String index) throws IOException {
            Schema schema = dataset.getSchema();
            List<SchemaColumn> cols = pushMode == PushMode.SCHEMA_COLUMNS && schema != null ? schema.getColumns() : null;
            if (cols != null) {
                for (SchemaColumn c : cols) {
                    columns.put(c.getName(), c.getType());
                }
            } else {
                // In push mode META_ONLY, we should not need full columns, but we need the list
                for (String col : esIndex.getMappingDefinitionFromIndex(index).fieldStats.keySet()) {
                    columns.put(col, (Type) null);
                }
            }

            if (pushMode != PushMode.META_ONLY) {
                for (String column : columns.keySet()) {
                    cf.column(column);
                }
            }
        }

        /**
         * Builds one row per hit and emits it. It returns true as soon as rowsPushed reaches
         * maxHits, so the caller stops paging, and false when the page ran out first. A missing
         * field becomes doc.opt's null before conversion. With addIndexInfo, each row also carries
         * the hit's index name in __index.
         */
        public boolean pushHits(ProcessorOutput out, RowFactory rf, JSONArray hits, long maxHits, @Nullable InputSplitProgressListener listener, final boolean addIndexInfo) throws Exception {
            checkSchemaAndResultsHaveColumns(hits);
            for (int i = 0; i < hits.length(); ++i) {
                JSONObject hit = hits.getJSONObject(i);
                // Every hit must carry _source, including META_ONLY hits, or this throws.
                JSONObject doc = hit.getJSONObject("_source");
                Row r = rf.row();
                if (pushMode == PushMode.META_ONLY) {
                    r.put(cf.column("_id"), hit.getString("_id"));
                    r.put(cf.column("_index"), hit.getString("_index"));
                } else {
                    for (Map.Entry<String, Type> column : columns.entrySet()) {
                        final Type t = column.getValue();
                        final String columnName = column.getKey();
                        final JSONObject highlight = hit.optJSONObject("highlight");
                        Column col = cf.column(columnName);
                        Object value = doc.opt(columnName);
                        String v = ElasticSearchUtils.getValueAsDSSString(value, t);
                        // Only rows that support highlights, with a highlight for this column, get
                        // match offsets. The first highlight fragment is used, and a null
                        // conversion falls back to the plain value.
                        if (r instanceof HighlightedMemRow && highlight != null && highlight.has(columnName)) {
                          // highlighted mem row forces us to put value and highlight array in one call
                          HighlightedMemRow hlr = (HighlightedMemRow)r;
                          Object hlValue = highlight.getJSONArray(columnName).get(0);
                          String highlightedValue = ElasticSearchUtils.getValueAsDSSString(hlValue, t);
                          if (highlightedValue == null) {
                            r.put(col, v);
                          } else {
                            List<int[]> indices = extractHighlightedMatches(highlightedValue);
                            hlr.put(col, v, indices);
                          }
                        } else {
                          r.put(col, v);
                        }
                    }
                }

                if(addIndexInfo) {
                    Column indexColumn = cf.column(INDEX_COLUMN);
                    r.put(indexColumn, hit.getString("_index"));
                }
                ++rowsPushed;
                // Progress is reported every 50 rows, offset by earlier rows. Example: rowsBefore
                // 1000 after 50 rows here reports 1050.
                if (listener != null && (rowsPushed % 50) == 0) {
                    listener.setData(0, 0, rowsBefore + rowsPushed);
                }
                out.emitRow(r);
                // Checked after emitting, so exactly maxHits rows go out and the rest of the page
                // is dropped.
                if (rowsPushed >= maxHits) return true;
            }
            return false;
        }


        /**
         * Fails when no columns are known but the first hit's _source has fields, since those
         * values would be silently lost. Only the first hit is checked, and META_ONLY skips the
         * check.
         */
        private void checkSchemaAndResultsHaveColumns(JSONArray hits) {
            if (hits.length() == 0) {
                return; // no records ES returns {"total":0,"hits":[] }
            }

            if (columns.isEmpty() && pushMode != PushMode.META_ONLY) {
                // check that no schema doc
                JSONObject doc = hits.getJSONObject(0).getJSONObject("_source");
                if (doc.length() > 0) {
                    throw new IllegalArgumentException("Invalid number of columns: no column in schema while " + doc.length() + " found in _source");
                }
            }
        }

        /**
         * Returns [start, end) offsets of each marked match in the text with all markers removed.
         * Each marker shifts later positions left by its length, which relativeIndexDelta
         * accumulates. Example: "x" + start + "ab" + end + "y" + start + "c" + end gives [1,3] and
         * [4,5] in "xabyc".
         */
        static List<int[]> extractHighlightedMatches(String value) {
            int start = value.indexOf(ELASTIC_SEARCH_HIGHLIGHT_START_TAG, 0);
            int relativeIndexDelta = 0;
            List<int[]> indices = new ArrayList();
            while(start != -1) {
                int end = value.indexOf(ELASTIC_SEARCH_HIGHLIGHT_END_TAG, start);
                int startIndex = start-relativeIndexDelta;
                relativeIndexDelta += ELASTIC_SEARCH_HIGHLIGHT_START_TAG.length(); // highlight start
                int endIndex = end-relativeIndexDelta;
                relativeIndexDelta += ELASTIC_SEARCH_HIGHLIGHT_END_TAG.length(); // highlight end
                indices.add(new int[]{startIndex, endIndex});
                start = value.indexOf(ELASTIC_SEARCH_HIGHLIGHT_START_TAG,end + ELASTIC_SEARCH_HIGHLIGHT_END_TAG.length());
            }
            return indices;
        }
    }

    /**
     * Holds either the "hits" object of a search response or the warnings derived from its
     * "error". hits stays null when an error was parsed.
     */
    public static class InteractiveSearchResults {
        WarningsContext warningsContext = new WarningsContext();
        public JSONObject hits;

        public void parse(JSONObject r) throws IOException {
            if (!r.has("error")) {
                this.hits = r.getJSONObject("hits");
            } else {
                JSONObject error = r.getJSONObject("error");
                parseError(error);
            }
        }

        /**
         * A missing index becomes a warning. For a search-phase failure, each failed shard is
         * inspected, and a parse exception or an oversized result window is recorded once each. A
         * shard entry that cannot be read is logged and skipped. If the context holds no warning
         * at all, counting any added before parse, the error is thrown as an IOException.
         */
        private void parseError(JSONObject error) throws IOException {
            String errorType = error.getString("type");
            if (StringUtils.equals("index_not_found_exception", errorType)) {
                warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_INDEX_NOT_FOUND, error.getString("reason"), logger);
            } else if (StringUtils.equals("search_phase_execution_exception", errorType)) {
                JSONArray failedShards = error.getJSONArray("failed_shards");
                for (int i=0; i< failedShards.length(); i++) {
                    JSONObject failedShard = failedShards.getJSONObject(i);
                    try {
                        JSONObject reason = failedShard.getJSONObject("reason");
                        if (reason.has("caused_by")) {
                            JSONObject cause = reason.getJSONObject("caused_by");
                            if (StringUtils.equals("parse_exception", cause.getString("type"))
                                    && !warningsContext.hasWarningType(WarningsContext.WarningType.INPUT_ELASTICSEARCH_BAD_QUERY)) {
                                warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_BAD_QUERY, cause.getString("reason"), logger);
                            }
                        }
                        else if (reason.getString("reason").startsWith("Result window is too large")
                                && !warningsContext.hasWarningType(WarningsContext.WarningType.INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE)) {
                            String warningText = "The request returned an error: " + reason.getString("reason");
                            warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE, warningText, logger);
                        }
                    } catch (Exception e) {
                        logger.warn("Error while parsing JSON object: " + failedShard, e);
                    }
                }
            }
            // fail on errors that did not produce any warning above
            if (warningsContext.getTotalCount() == 0) {
                throw new IOException("Couldn't get results for query: " + error);
            }
        }
    }

    /**
     * Resolves the partition selection into an index or a field filter, then builds the body with
     * highlighting, sort and paging, and searches. 400 is accepted, so query errors come back as
     * warnings instead of failures. A blank resolved index returns results with null hits and no
     * request. Any failure is logged with the query and rethrown.
     */
    public InteractiveSearchResults getSearchDocumentsFrom(DSSAuthCtx user,
                                                           ESQueryBuilder queryBuilder,
                                                           boolean trackTotalHits) throws Exception {
        if (dialect != ElasticSearchDialect.ES_7) {
            throw new IllegalArgumentException("Only ES_7 dialect is supported, found: " + dialect);
        }
        InteractiveSearchResults results = new InteractiveSearchResults();
        String index = rootIndex;

        List<Partition> partitionsAsField = new ArrayList<>();

        ESQueryBuilder.PaginatedInteractiveSearchQuery searchQuery = queryBuilder.searchQuery;
        // searchQuery must be set. Selecting ALL, or no selection, searches rootIndex without a
        // partition filter.
        if (searchQuery.datasetSelection != null
                && searchQuery.datasetSelection.partitionSelectionMethod != DatasetSelection.PartitionSelectionMethod.ALL) {
           if (this.dataset.isManaged()) {
                index = ElasticSearchManagedPartitionUtils.buildSearchPartitionIndex(this, user, searchQuery,results);
            } else {
                switch (unmanagedPartitioningType) {
                    case COLUMN:
                        assert this.partitioned:"a partition scheme was given on a non partitioned dataset";
                        List<String> partitionsStrs = searchQuery.datasetSelection.getPartitionIds(user, dataset);
                        // The selected partition ids are joined with commas into one spec and
                        // parsed against the dataset's partitioning scheme.
                        partitionsAsField = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), String.join(",", partitionsStrs));
                        break;
                    case INDEX:
                        index = ElasticSearchUnmanagedPartitionUtils.buildSearchPartitionIndex(this, user, searchQuery, results);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown partitioning type:" + unmanagedPartitioningType );
                }
           }
        }

        if(StringUtils.isBlank(index)) {
            return results;
        }

        JSONObject jcustomQuery = queryBuilder.buildQueryString(partitionsAsField,this);
        // Add HL params
        queryBuilder.addHighlightParams(jcustomQuery);
        // add Sort params
        queryBuilder.addSortParams(jcustomQuery);
        // Add pagination
        jcustomQuery.put("from", searchQuery.from);
        jcustomQuery.put("size", searchQuery.size);
        // The exact total is requested only for the first page, when the caller asks for it.
        if (searchQuery.from == 0 && trackTotalHits) {
            jcustomQuery.put("track_total_hits", trackTotalHits);
        }
        try {
            ElasticSearchUtils.HttpGetWithEntity req = new ElasticSearchUtils.HttpGetWithEntity(dialect.getBaseUrl(address, index, typeUrl) + "/_search");
            req.setEntity(new StringEntity(jcustomQuery.toString(), ElasticSearchIndex.REQ_CONTENT_TYPE));

            HttpResponse resp = execute(req, false, "Couldn't get results for index '" + index + "' and query: " + jcustomQuery, dataset.isManaged() ? 404 : -1, 400);
            try {
                JSONObject jsonResult = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                results.parse(jsonResult);
                return results;
            } finally{
                EntityUtils.consume(resp.getEntity());
            }
        } catch (Exception e) {
            logger.info("Couldn't get results for index '" + index + "' and query: " + jcustomQuery, e);
            throw e;
        }
    }

    /**
     * Await if the client doesn't support explicit flush or refresh
     *
     * @throws InterruptedException
     */
    private void awaitIfNeeded() throws InterruptedException {
        // Sleeps the full refreshWaitDelayMs only on services without flush and refresh;
        // interruption propagates to the caller.
        if(!supportsFlushAndRefresh()) {
            Thread.sleep(refreshWaitDelayMs);
        }
    }

    /**
     * Every request goes through the owned client. okStatusCodes are passed on, and callers that
     * pass 404 then test for it themselves, as deleteIndex does.
     */
    HttpResponse execute(HttpUriRequest req, boolean consume, String errorPrefix, int... okStatusCodes) throws IOException {
        return client.execute(req,consume,errorPrefix,okStatusCodes);
    }

    /**
     * A null, ALL or unpartitioned partition maps to rootIndex. Unmanaged COLUMN partitions share
     * rootIndex. Unmanaged INDEX partitions resolve the pattern with the partition's identifiers.
     * Managed partitions append their encoded dimensions to rootIndex.
     */
    public String getPartitionIndex(@Nullable Partition p) {
        if (p == null || !partitioned || p.isAll()) {
            return rootIndex;
        } else if (!dataset.isManaged()) {
            switch(unmanagedPartitioningType) {
                case COLUMN:
                    return rootIndex;
                case INDEX:
                    return ElasticSearchUnmanagedPartitionUtils.resolvePartitionIdentifierInPattern(partitioningIndexPattern, p, dataset.getPartitioningSchema());
                default: throw new IllegalArgumentException("Unsupported partition type: "+ unmanagedPartitioningType);
            }
        }
        return rootIndex + ElasticSearchManagedPartitionUtils.encodePartitionDimensions(p);
    }

    public Partition getCanonicalPartition(Partition p) {
        // Maps the partition to its index name, then parses that name back into a partition
        // through the managed naming rules.
        return ElasticSearchManagedPartitionUtils.getIndexPartition(this,  getPartitionIndex(p));
    }

    /**
     * Builds a field filter only for unmanaged COLUMN-partitioned datasets with at least one
     * partition, and returns null in every other case. addToRoot is passed through to the filter
     * builder unchanged.
     */
    public JSONObject getPartitionFilter(List<Partition> partitions, boolean addToRoot) throws JSONException {
        if (!partitions.isEmpty() && partitioned && !dataset.isManaged() && ElasticSearchDatasetHandler.UnmananagedPartitioningType.COLUMN.equals(unmanagedPartitioningType)) {
            return ElasticSearchUnmanagedPartitionUtils.getPartitionFilter(partitions, partitioningColumn, addToRoot);
        } else {
            return null;
        }
    }
}
