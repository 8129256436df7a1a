package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.agents.tools.filtering.SimpleFilterClause;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.api.client.util.Lists;
import com.daltetra.j2py.annotations.PyModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import javax.annotation.Nullable;

@PyModel
public class RetrievableKnowledge
        extends TaggableObjectsService.TaggableObject implements ParamsWithSelectableCodeEnv {

    /**
     * These two are marked JSON.FileTransient and are filled in through setProjectKey and setId
     * below.
     */
    public @JSON.FileTransient String projectKey;
    public @JSON.FileTransient String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public static class RetrievableKnowledgeListItem extends TaggableObjectsService.TaggableListItem {
        public RetrievableKnowledgeListItem(RetrievableKnowledge rk) {
            super(rk);
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE;
        }
    }

    public enum RetrieverType {
        VECTOR_STORE_BACKED,
    }

    public static class RetrievableKnowledgeVersions {

        public String currentVersion;
    }

    public static class RetrievableKnowledgeVersionInfo {
        public long buildAt;
    }

    public RetrieverType retrieverType = RetrieverType.VECTOR_STORE_BACKED;
    public SerializedDataset.RebuildBehavior rebuildBehavior = SerializedDataset.RebuildBehavior.EXPLICIT;

    /**
     * Per-type capabilities. Example: ELASTICSEARCH and AZURE_AI_SEARCH set all three first flags,
     * VERTEX_AI_GCS_BASED lacks only hybrid search, and FAISS, CHROMA and QDRANT_LOCAL set none.
     * Stores that compute embeddings themselves (Databricks, Snowflake Cortex, Vertex agent
     * retrieval) need no embedding model and only back unmanaged knowledge banks, whose column
     * mapping must name the content column. Other unmanaged banks with a connection must map the
     * vector and content columns.
     */
    public enum VectorStoreType {
        FAISS(false, false, false, true, true, List.of()),
        CHROMA(false, false, false, true, true, List.of()),
        PINECONE(true, false, false, true, true, List.of("vector", "content")),
        ELASTICSEARCH(true, true, true, true, true, List.of("vector", "content")),
        AZURE_AI_SEARCH(true, true, true, true, true, List.of("vector", "content")),
        VERTEX_AI_GCS_BASED(true, true, false, true, true, List.of("vector", "content")),
        QDRANT_LOCAL(false, false, false, true, true, List.of()),
        MILVUS_LOCAL(false, false, false, true, true, List.of()),
        MILVUS_REMOTE(true, true, false, true, true, List.of("vector", "content")),
        PGVECTOR(true, true, false, true, true, List.of("vector", "content")),
        DATABRICKS_AI_SEARCH(true, true, false, false, false, List.of("content")),
        SNOWFLAKE_CORTEX_SEARCH(true, true, false, false, false, List.of("content")),
        VERTEX_AGENT_RETRIEVAL(true, true, false, false, false, List.of("content"))
        ;

        public final boolean hasConnection;
        public final boolean hasIndex;
        public final boolean supportsHybrid;
        public final boolean requiresEmbeddingModel;
        public final boolean supportsManagedKnowledgeBank;
        public final List<String> requiredColumnMappingKeys;
        public final List<SimpleFilterClause.Operator> supportedFiltersOperators = List.of(
                SimpleFilterClause.Operator.EQUALS, SimpleFilterClause.Operator.NOT_EQUALS,
                SimpleFilterClause.Operator.GREATER_THAN, SimpleFilterClause.Operator.LESS_THAN,
                SimpleFilterClause.Operator.GREATER_OR_EQUAL, SimpleFilterClause.Operator.LESS_OR_EQUAL,
                SimpleFilterClause.Operator.IN_ANY_OF, SimpleFilterClause.Operator.IN_NONE_OF);
        public final List<SimpleFilterClause.Operator> supportedBooleanOperators = List.of(
                SimpleFilterClause.Operator.AND, SimpleFilterClause.Operator.OR);

        VectorStoreType(boolean hasConnection, boolean hasIndex, boolean supportsHybrid, boolean requiresEmbeddingModel,
                        boolean supportsManagedKnowledgeBank, List<String> requiredColumnMappingKeys) {
            this.hasConnection = hasConnection;
            this.hasIndex = hasIndex;
            this.supportsHybrid = supportsHybrid;
            this.requiresEmbeddingModel = requiresEmbeddingModel;
            this.supportsManagedKnowledgeBank = supportsManagedKnowledgeBank;
            this.requiredColumnMappingKeys = requiredColumnMappingKeys;
        }
    }

    /**
     * A new knowledge bank defaults to CHROMA, which needs no connection or index name.
     */
    public VectorStoreType vectorStoreType = VectorStoreType.CHROMA;

    public String connection;
    public String indexName;
    public String resolvedIndexName;
    public String pineconeIndexName;
    // Catalog and schema of the index, for stores that have them; may hold variables
    public @Nullable String catalog;
    public @Nullable String schema;
    // Catalog, schema and index name with variables expanded: computed on read, never persisted
    public @Nullable String resolvedCatalog;
    public @Nullable String resolvedSchema;

    /**
     * A managed knowledge bank is built by DSS (embedding recipes). An unmanaged one reads an
     * existing external index through its column mapping.
     */
    public boolean managed = true;
    public @Nullable ColumnMapping columnMapping;
    public @Nullable DistanceMetric distanceMetric;
    // Index built in a remote Milvus collection; changing it requires clearing the collection
    public @Nullable VectorIndexType vectorIndexType;
    // Smart name of the dataset that an external index was created from
    public @Nullable String sourceDatasetRef;
    public @Nullable SnowflakeDatasetServiceDefinition snowflakeDatasetServiceDefinition;
    public @Nullable DatabricksDatasetIndexDefinition databricksDatasetIndexDefinition;
    // Filters that the store accepts, set from vectorStoreType when the knowledge bank is read
    public @JSON.FileTransient FilterCapabilities filterCapabilities;

    // Fixed embedding model ID
    public String embeddingLLMId;
    // Identify the records we update
    public String sourceIdColumn;
    public List<Field> metadataColumnsSchema;
    // Metadata columns as last written by the embedding, when they differ from the configured ones
    public @Nullable List<Field> effectiveMetadataColumnsSchema;

    public CodeEnvSelection envSelection = CodeEnvSelection.inherit();

    public ContainerExecSelection containerExecSelection = new ContainerExecSelection();

    public @Nullable String managedFolderId;

    public @Nullable String multimodalColumn;

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection envSelection) {
        this.envSelection = envSelection;
    }

    /**
     * Only an explicitly chosen env is reported. Inherited selections give an empty list. The
     * usage pairs this object's projectKey with the passed object's id.
     */
    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new CodeEnvModel.CodeEnvUsage(
                    CodeEnvModel.EnvLang.PYTHON,
                    envSelection.envName,
                    CodeEnvModel.EnvUsage.RETRIEVABLE_KNOWLEDGE,
                    projectKey,
                    object.getId()
            ));
        }

        return usages;
    }

    public boolean isCreatedFromDataset() {
        return StringUtils.isNotBlank(sourceDatasetRef);
    }

    /**
     * A column of the knowledge bank's metadata. storageName is the column's name in the store
     * when it differs from the name shown; filterable says whether agents may filter on it.
     */
    public static class Field extends SchemaColumn {
        public @Nullable String storageName;
        public boolean filterable = true;

        public Field() {
        }

        public Field(String name, Type type) {
            super(name, type);
        }

        public Field(SchemaColumn other) {
            super(other);
            if (other instanceof Field field) {
                this.storageName = field.storageName;
                this.filterable = field.filterable;
            }
        }

        public Field withStorageName(@Nullable String storageName) {
            this.storageName = storageName;
            return this;
        }

        public Field withFilterable(boolean filterable) {
            this.filterable = filterable;
            return this;
        }
    }

    /**
     * Which columns of an external index hold the record id, the embedding vector, the text
     * content and the metadata. A null entry is not mapped.
     */
    public static class ColumnMapping {
        public @Nullable String id;
        public @Nullable String vector;
        public @Nullable String content;
        public @Nullable String metadata;

        public @Nullable String get(String key) {
            return switch (key) {
                case "id" -> id;
                case "vector" -> vector;
                case "content" -> content;
                case "metadata" -> metadata;
                default -> throw new IllegalArgumentException("Unknown column mapping key: " + key);
            };
        }

        private void set(String key, @Nullable String column) {
            switch (key) {
                case "id" -> id = column;
                case "vector" -> vector = column;
                case "content" -> content = column;
                case "metadata" -> metadata = column;
                default -> throw new IllegalArgumentException("Unknown column mapping key: " + key);
            }
        }

        /**
         * The keys among requiredKeys whose column is blank, in the given order.
         */
        public List<String> getMissingRequiredKeys(List<String> requiredKeys) {
            List<String> missing = new ArrayList<>();
            for (String key : requiredKeys) {
                if (StringUtils.isBlank(get(key))) {
                    missing.add(key);
                }
            }
            return missing;
        }

        /**
         * Unmaps every entry whose column is not among availableColumns.
         */
        public void clearUnavailableFields(List<String> availableColumns) {
            for (String key : MAPPING_KEYS) {
                String column = get(key);
                if (column != null && !availableColumns.contains(column)) {
                    set(key, null);
                }
            }
        }

        private static final List<String> MAPPING_KEYS = List.of("id", "vector", "content", "metadata");
    }

    public enum VectorIndexType {
        FLAT,
        IVF_FLAT,
        HNSW,
        AUTOINDEX
    }

    public enum DistanceMetric {
        COSINE,
        DOT_PRODUCT
    }

    /**
     * Filter operators that a knowledge bank's store accepts.
     */
    public static class FilterCapabilities {
        public final List<SimpleFilterClause.Operator> supportedFiltersOperators;
        public final List<SimpleFilterClause.Operator> supportedBooleanOperators;

        public FilterCapabilities(List<SimpleFilterClause.Operator> supportedFiltersOperators,
                                  List<SimpleFilterClause.Operator> supportedBooleanOperators) {
            this.supportedFiltersOperators = supportedFiltersOperators;
            this.supportedBooleanOperators = supportedBooleanOperators;
        }

        /**
         * Names of all supported operators, filters first, as written in filter JSON.
         */
        public List<String> asStrOperators() {
            List<String> ret = new ArrayList<>();
            supportedFiltersOperators.forEach(o -> ret.add(o.name()));
            supportedBooleanOperators.forEach(o -> ret.add(o.name()));
            return ret;
        }
    }

    /**
     * State of a built knowledge bank, as written to kb_status.json by the embedding.
     */
    public static class RetrievableKnowledgeStatus {
        public long nbChunks;
        public long nbDocuments;
        public double fileSizeMb;
    }

    public enum SnowflakeCortexServiceRefreshMode {
        FULL,
        INCREMENTAL
    }

    /**
     * A column of the query behind a Snowflake Cortex Search service created from a dataset.
     */
    public static class SnowflakeProjectedColumn {
        public String sourceName;
        public String projectedName;
        public Type type;
        public boolean content;

        public SnowflakeProjectedColumn() {
        }

        public SnowflakeProjectedColumn(String sourceName, String projectedName, Type type, boolean content) {
            this.sourceName = sourceName;
            this.projectedName = projectedName;
            this.type = type;
            this.content = content;
        }
    }

    /**
     * How DSS created the Snowflake Cortex Search service of a knowledge bank, so that it can be
     * recreated when the dataset changes.
     */
    public static class SnowflakeDatasetServiceDefinition {
        public @Nullable SnowflakeCortexServiceRefreshMode refreshMode;
        public String warehouse;
        public @Nullable Integer targetLagValue;
        public @Nullable String targetLagUnit;
        public String embeddingModel;
        public List<SnowflakeProjectedColumn> projectedColumns;
    }

    public enum DatabricksAiSearchSyncMode {
        CONTINUOUS,
        TRIGGERED
    }

    /**
     * A column synced into a Databricks AI Search index.
     */
    public static class DatabricksIndexedColumn {
        public String name;
        public Type type;

        public DatabricksIndexedColumn() {
        }

        public DatabricksIndexedColumn(String name, Type type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * How DSS created the Databricks AI Search index of a knowledge bank, so that it can be synced
     * or rebuilt when the dataset changes.
     */
    public static class DatabricksDatasetIndexDefinition {
        public String baseIndexName;
        public String endpointName;
        public String primaryKey;
        public Type primaryKeyType;
        public String contentColumn;
        public String embeddingEndpoint;
        public DatabricksAiSearchSyncMode syncMode;
        // catalog.schema.table of the source table, as sent to Databricks
        public String sourceTable;
        public String sourceTableId;
        public List<DatabricksIndexedColumn> metadataColumns;
    }

    /**
     * The three-part name catalog.schema.index of a Databricks (Unity Catalog) object.
     */
    public static class DatabricksIndexName {
        public final String catalog;
        public final String schema;
        public final String indexName;

        public DatabricksIndexName(String catalog, String schema, String indexName) {
            this.catalog = catalog;
            this.schema = schema;
            this.indexName = indexName;
        }

        /**
         * Parses catalog.schema.index, each part optionally between backquotes. Returns null for
         * anything else, such as a bare index name.
         */
        public static @Nullable DatabricksIndexName parse(@Nullable String qualifiedName) {
            if (StringUtils.isBlank(qualifiedName)) {
                return null;
            }
            List<String> parts = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            boolean quoted = false;
            for (char c : qualifiedName.trim().toCharArray()) {
                if (c == '`') {
                    quoted = !quoted;
                } else if (c == '.' && !quoted) {
                    parts.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            parts.add(current.toString());
            if (quoted || parts.size() != 3 || parts.stream().anyMatch(StringUtils::isBlank)) {
                return null;
            }
            return new DatabricksIndexName(parts.get(0), parts.get(1), parts.get(2));
        }

        /**
         * Form for SQL statements: each part between backquotes.
         */
        public String toQualifiedName() {
            return quote(catalog) + "." + quote(schema) + "." + quote(indexName);
        }

        /**
         * Form for the Databricks REST APIs: catalog.schema.index.
         */
        public String toApiQualifiedName() {
            return catalog + "." + schema + "." + indexName;
        }

        private static String quote(String part) {
            return "`" + part.replace("`", "``") + "`";
        }
    }

    /**
     * The index name with variables expanded when known, else the configured one.
     */
    public static String getResolvedIndexName(RetrievableKnowledge rk) {
        return StringUtils.defaultIfBlank(rk.resolvedIndexName, rk.indexName);
    }

    /**
     * Index name given to a new managed knowledge bank. The variables are expanded when the
     * knowledge bank is read.
     */
    public static String getDefaultIndexName(VectorStoreType vectorStoreType) {
        String name = "${projectKey}_${knowledgeBankId}";
        return vectorStoreType == VectorStoreType.PINECONE ? name.replace('_', '-') : name;
    }

    public static String getDefaultIndexName(VectorStoreType vectorStoreType, @Nullable Object connection) {
        return getDefaultIndexName(vectorStoreType);
    }

    /**
     * Expands the variables of a catalog or schema name. A blank value stays as it is.
     */
    public static @Nullable String resolveIdentifierPart(VariablesContext variablesContext, @Nullable String value) {
        return StringUtils.isBlank(value) ? value : variablesContext.expand(value);
    }

    public static @Nullable String resolveIndexName(VariablesContext variablesContext, RetrievableKnowledge rk) {
        return resolveIndexName(variablesContext, rk,
                resolveIdentifierPart(variablesContext, rk.catalog), resolveIdentifierPart(variablesContext, rk.schema));
    }

    /**
     * Expands the variables of the index name. For Databricks, a name given as
     * catalog.schema.index whose catalog and schema are those resolved keeps only its index part,
     * since catalog and schema are carried separately.
     */
    public static @Nullable String resolveIndexName(VariablesContext variablesContext, RetrievableKnowledge rk,
                                                    @Nullable String resolvedCatalog, @Nullable String resolvedSchema) {
        if (StringUtils.isBlank(rk.indexName)) {
            return rk.indexName;
        }
        String expanded = variablesContext.expand(rk.indexName);
        if (rk.vectorStoreType == VectorStoreType.DATABRICKS_AI_SEARCH) {
            DatabricksIndexName parsed = DatabricksIndexName.parse(expanded);
            if (parsed != null && parsed.catalog.equals(resolvedCatalog) && parsed.schema.equals(resolvedSchema)) {
                return parsed.indexName;
            }
        }
        return expanded;
    }

    /**
     * The key under which a metadata column is stored: its storage name if set, else its name.
     */
    public static String getMetadataColumnKey(Field field) {
        return StringUtils.defaultIfBlank(field.storageName, field.getName());
    }

    /**
     * For an unmanaged knowledge bank, the columns mapped to id, vector or content are not
     * metadata: they are dropped from the metadata columns.
     */
    public static void syncMetadataColumnsWithMapping(RetrievableKnowledge rk) {
        if (rk.managed || rk.columnMapping == null || rk.metadataColumnsSchema == null) {
            return;
        }
        Set<String> mapped = mappedNonMetadataColumns(rk.columnMapping);
        rk.metadataColumnsSchema = new ArrayList<>(rk.metadataColumnsSchema.stream()
                .filter(f -> !mapped.contains(getMetadataColumnKey(f)))
                .toList());
    }

    /**
     * Rebuilds the metadata columns of an unmanaged knowledge bank from the index's schema: every
     * column not mapped to id, vector or content. A column already known keeps its filterable
     * choice.
     */
    public static void refreshMetadataColumnsFromSchema(RetrievableKnowledge rk, List<Field> indexColumns) {
        Map<String, Field> previous = new LinkedHashMap<>();
        if (rk.metadataColumnsSchema != null) {
            rk.metadataColumnsSchema.forEach(f -> previous.put(getMetadataColumnKey(f), f));
        }
        Set<String> mapped = rk.columnMapping == null ? Set.of() : mappedNonMetadataColumns(rk.columnMapping);
        List<Field> refreshed = new ArrayList<>();
        for (Field column : indexColumns) {
            String key = getMetadataColumnKey(column);
            if (mapped.contains(key)) {
                continue;
            }
            Field field = new Field(column);
            Field known = previous.get(key);
            if (known != null) {
                field.filterable = known.filterable;
            }
            refreshed.add(field);
        }
        rk.metadataColumnsSchema = refreshed;
    }

    private static Set<String> mappedNonMetadataColumns(ColumnMapping mapping) {
        Set<String> mapped = new HashSet<>();
        for (String key : List.of("id", "vector", "content")) {
            if (StringUtils.isNotBlank(mapping.get(key))) {
                mapped.add(mapping.get(key));
            }
        }
        return mapped;
    }
}
