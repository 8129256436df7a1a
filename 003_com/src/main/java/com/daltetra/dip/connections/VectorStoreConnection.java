package com.daltetra.dip.connections;

import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A connection exposes one or more vector store adapters keyed by type. Most overloads taking
 * catalog, schema or a context fall back by default to a simpler overload and drop those extra
 * arguments, so implementations only override the variants they support.
 */
public interface VectorStoreConnection {

    int MAX_SCHEMA_INFERENCE_SAMPLES = 100;

    /**
     *
     * @return the vector store type for this vector store
     */
    RetrievableKnowledge.VectorStoreType getVectorStoreType();

    /**
     *
     * @return the name of the underlying connection
     */
    String getConnectionName();

    /**
     *
     * @return the actual sanitised connection instance that the client gets back
     * i.e. only connection name and vector store type
     */
    default SanitisedConnectionForKB getSanitisedConnection() {
        return new SanitisedConnectionForKB(getConnectionName(), getVectorStoreType());
    }

    /**
     * If this returns more than one entry, the connection subsumes several vector store adapters.
     * Otherwise, the connection will have a single vector store type adapter
     *
     * @return a vector store type -> vector store connection map of the connection adapters that this connection subsumes
     */
    default Map<RetrievableKnowledge.VectorStoreType, VectorStoreConnection> getVectorStoreAdapters() {
        // Default is a single adapter, this connection itself. Map.of rejects a null key, so
        // getVectorStoreType must not return null here.
        return Map.of(getVectorStoreType(), this);
    }

    /**
     * Resolves the adapter based on a specific type
     * @param type the vector store type to resolve the adapter for
     *
     * @return the vector store connection adapter
     */
    default VectorStoreConnection resolveAdapter(RetrievableKnowledge.VectorStoreType type) {
        // An unsupported type fails with IllegalArgumentException. With the default Map.of map, a
        // null type throws NullPointerException instead, because that map rejects null lookups.
        final VectorStoreConnection adapter = getVectorStoreAdapters().get(type);
        if (adapter == null) {
            throw new IllegalArgumentException("Connection does not support vector store type " + type);
        }
        return adapter;
    }

    /**
     * Gets all sanitised connections for this connection
     *
     * @return a list of sanitised connections leveraging all the vector store adapters that this connection supports
     */
    default List<SanitisedConnectionForKB> getSanitisedConnections() {
        // Map.of iteration order is unspecified, so sorting by enum ordinal gives callers a stable
        // order of entries.
        return getVectorStoreAdapters().values().stream()
            .sorted(Comparator.comparingInt(adapter -> adapter.getVectorStoreType().ordinal()))
            .map(VectorStoreConnection::getSanitisedConnection)
            .toList();
    }

    /**
     * Returns true if the provided vector store type is supported by the connection
     * @param type the vector store type to test support for
     *
     * @return true if the vector store type is supported
     */
    default boolean supportsVectorStoreType(RetrievableKnowledge.@Nullable VectorStoreType type) {
        // The null check must come first: containsKey(null) on the default Map.of map throws
        // rather than returning false.
        return type != null && getVectorStoreAdapters().containsKey(type);
    }

    /**
     * Lists the knowledge bank indexes available within the vector store service
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     *
     * @return List of knowledge bank references (for e.g. index/table names)
     */
    List<IndexListItem> listIndexes(
        AuthCtx authCtx,
        @Nullable String project
    ) throws Exception;

    /**
     * Lists the knowledge bank indexes available within the vector store service
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param knowledgeBankRef The knowledge bank ref to retrieve connection info (for e.g. folderId, managed etc.)
     *
     * @return List of knowledge bank references (for e.g. index/table names)
     */
    default List<IndexListItem> listIndexes(
        AuthCtx authCtx,
        @Nullable String project,
        @Nullable String knowledgeBankRef
    ) throws Exception {
        // Default ignores knowledgeBankRef, so unless overridden the result matches the
        // two-argument call.
        return listIndexes(authCtx, project);
    }

    /**
     * Lists the knowledge bank indexes available within the vector store service.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param context the vector store index context
     *
     * @return List of knowledge bank references (for e.g. index/table names)
     */
    default List<IndexListItem> listIndexes(
        AuthCtx authCtx,
        @Nullable String project,
        VectorStoreIndexContext context
    ) throws Exception {
        // The knowledge bank ref is used when neither connection defaults, catalog nor schema are specified
        if (!context.useConnectionDefaults()
            && !StringUtils.isNotBlank(context.catalog())
            && !StringUtils.isNotBlank(context.schema())) {
            // Only reached when connection defaults are off and both catalog and schema are null,
            // empty or whitespace. With catalog "" and schema "s", the next branch runs instead
            // and passes the blank catalog through unchanged.
            return listIndexes(authCtx, project, context.knowledgeBankRef());
        }
        return listIndexes(authCtx, project, context.catalog(), context.schema());
    }

    /**
     * Lists the knowledge bank indexes available within the vector store service.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param catalog The catalog-like name if applicable
     * @param schema The schema-like name if applicable
     *
     * @return List of knowledge bank references (for e.g. index/table names)
     */
    default List<IndexListItem> listIndexes(
        AuthCtx authCtx,
        @Nullable String project,
        @Nullable String catalog,
        @Nullable String schema
    ) throws Exception {
        // Default ignores catalog and schema.
        return listIndexes(authCtx, project);
    }

    /**
     * Gets the schema for a knowledge bank.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param knowledgeBankRef The knowledge bank ref to retrieve connection info (for e.g. folderId, managed etc.)
     *
     * @return List of fields of the knowledge bank
     */
    List<RetrievableKnowledge.Field> getKnowledgeBankSchema(
        AuthCtx authCtx,
        @Nullable String project,
        String knowledgeBankRef
    ) throws Exception;

    /**
     * Gets the distance metric of an unmanaged knowledge bank field.
     * Default implementation doesn't support unmanaged distance metric
     */
    default RetrievableKnowledge.@Nullable DistanceMetric getUnmanagedKnowledgeBankDistanceMetric(
        AuthCtx authCtx,
        @Nullable String project,
        String knowledgeBankRef,
        String vectorField
    ) throws Exception {
        // A null result means the metric is unknown or unsupported, not that the lookup failed.
        return null;
    }

    /**
     * Gets the schema for an existing (possibly remote) knowledge bank.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param knowledgeBankRef The knowledge bank ref to retrieve connection info (for e.g. folderId, managed etc.)
     * @param catalog The catalog-like name if applicable
     * @param schema The schema-like name if applicable
     *
     * @return List of fields of the knowledge bank
     */
    default List<RetrievableKnowledge.Field> getKnowledgeBankSchema(
        AuthCtx authCtx,
        @Nullable String project,
        String knowledgeBankRef,
        @Nullable String catalog,
        @Nullable String schema
    ) throws Exception {
        // Default ignores catalog and schema and resolves the schema from knowledgeBankRef alone.
        return getKnowledgeBankSchema(authCtx, project, knowledgeBankRef);
    }

    /**
     * Gets the indexing & serving status information about an existing (possibly remote) index.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param indexRef The index ref to get the status for
     *
     * @return the indexing and serving statuses for the specified index
     */
    default IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String project, String indexRef) throws Exception {
        // Only the message is set; supported, exists and ready keep their false defaults, so
        // callers can tell "unsupported" apart from an error.
        IndexStatus status = new IndexStatus();
        status.message = "Index status is not supported for this vector store.";
        return status;
    }

    /**
     * Gets the indexing & serving status information about an existing (possibly remote) index.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param indexRef The index ref to get the status for
     * @param catalog The catalog-like name if applicable
     * @param schema The schema-like name if applicable
     *
     * @return the indexing and serving statuses for the specified index
     */
    default IndexStatus getIndexStatus(
        AuthCtx authCtx,
        @Nullable String project,
        String indexRef,
        @Nullable String catalog,
        @Nullable String schema
    ) throws Exception {
        // Default ignores catalog and schema.
        return getIndexStatus(authCtx, project, indexRef);
    }

    /**
     * Gets the indexing & serving status information about an existing (possibly remote) index.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param indexRef The index ref to get the status for
     * @param context the vector store index context
     *
     * @return the indexing and serving statuses for the specified index
     */
    default IndexStatus getIndexStatus(
        AuthCtx authCtx,
        @Nullable String project,
        String indexRef,
        VectorStoreIndexContext context
    ) throws Exception {
        // Unlike listIndexes, this overload never uses knowledgeBankRef or useConnectionDefaults
        // from the context; it always forwards catalog and schema.
        return getIndexStatus(authCtx, project, indexRef, context.catalog(), context.schema());
    }

    /**
     * Starts the indexing process on an existing (possibly remote) managed index.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param knowledgeBankInfo The knowledge bank info used to create the index.
     */
    default void startIndexing(AuthCtx authCtx, @Nullable String project, RetrievableKnowledge knowledgeBankInfo)
        throws Exception {
        throw new UnsupportedOperationException("Starting indexing is not supported for this vector store.");
    }

    /**
     * Resumes the indexing process on an existing (possibly remote) unmanaged index or table.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param indexName The name of the index (or table) to add the new elements to.
     */
    default void resumeIndexing(AuthCtx authCtx, @Nullable String project, String indexName) throws Exception {
        throw new UnsupportedOperationException("Resume indexing is not supported for this vector store.");
    }

    /**
     * Resumes the indexing process on an existing (possibly remote) unmanaged index or table.
     *
     * @param authCtx the auth context
     * @param project The project key to use for the request, null for no project
     * @param indexRef The index ref to add the new elements to.
     * @param catalog The catalog-like name if applicable
     * @param schema The schema-like name if applicable
     */
    default void resumeIndexing(
        AuthCtx authCtx,
        @Nullable String project,
        String indexRef,
        @Nullable String catalog,
        @Nullable String schema
    ) throws Exception {
        // Default ignores catalog and schema, so unless overridden this throws
        // UnsupportedOperationException from the three-argument variant.
        resumeIndexing(authCtx, project, indexRef);
    }

    class IndexListItem {
        public String id;
        public @Nullable String displayName;
        public String label;
        public @Nullable String embeddingModel;
        public @Nullable String catalog;
        public @Nullable String schema;
        public @Nullable String name;

        /**
         * The label defaults to the id and displayName stays null. No constructor sets catalog,
         * schema or name; they stay null unless assigned afterwards.
         */
        public IndexListItem(String id) {
            this(id, null, id);
        }

        public IndexListItem(String id, @Nullable String displayName, String label) {
            this(id, displayName, label, null);
        }

        public IndexListItem(String id, @Nullable String displayName, String label, @Nullable String embeddingModel) {
            this.id = id;
            this.displayName = displayName;
            this.label = label;
            this.embeddingModel = embeddingModel;
        }
    }

    class IndexStatus {

        public boolean supported = false;
        public boolean exists = false;
        public boolean ready = false;
        public @Nullable String indexingState;
        public @Nullable String servingState;
        public @Nullable String indexingError;
        public @Nullable String message;

        /**
         * Maps the textual states reported by a vector store. Only ACTIVE and RUNNING count as
         * operational.
         */
        public enum State {

            ACTIVE(true),
            RUNNING(true),
            BUILDING(false),
            DELETING(false),
            STARTING(false),
            SUSPENDED(false),
            FAILED(false),
            NOT_CREATED(false);

            private final boolean operational;

            State(boolean operational) {
                this.operational = operational;
            }

            public String value() {
                // Underscores become spaces, e.g. NOT_CREATED gives "NOT CREATED".
                return name().replace('_', ' ');
            }

            public boolean isOperational() {
                return this.operational;
            }

            public boolean matches(@Nullable String value) {
                // Comparison ignores case and trims the input. " not created " matches
                // NOT_CREATED, but "NOT_CREATED" written with an underscore does not.
                return value != null && value().equalsIgnoreCase(value.trim());
            }

            /**
             * Returns the first match in declaration order. Null or unrecognised text gives null,
             * never an exception.
             */
            public static @Nullable State fromValue(@Nullable String value) {
                for (State state : values()) {
                    if (state.matches(value)) {
                        return state;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Client-facing view that carries only the connection name and vector store type. Its fields
     * are package-private.
     */
    class SanitisedConnectionForKB {

        String connectionName;
        RetrievableKnowledge.VectorStoreType vectorStoreType;

        SanitisedConnectionForKB(String connectionName, RetrievableKnowledge.VectorStoreType vectorStoreType) {
            this.connectionName = connectionName;
            this.vectorStoreType = vectorStoreType;
        }
    }
}
