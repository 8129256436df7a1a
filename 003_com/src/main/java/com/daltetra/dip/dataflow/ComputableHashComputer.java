/*
 * Computes two kinds of hash for flow items (datasets, saved models, model evaluation stores,
 * retrievable knowledge, managed folders and streaming endpoints) and checks whether a partition
 * exists. A settings hash is an MD5 base64 hash of the item's definition, computed by
 * TaggableObjectHashComputer. A content hash, returned inside a DatasetReadiness, starts with that
 * settings hash and appends "-" plus whatever the dataset or folder handler, or the upstream
 * propagated state, contributes. The constructor fills the injected DAOs through Spring. An
 * optional ReadinessComputationSession, which exists only after allowUseOfSession is called, is
 * passed to dataset handlers so SQL table lookups can be reused across calls.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.HashesModel;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComputableHashComputer {

    /**
     * Length of a safe MD5 base64 hash: two characters prefix ("s~") followed by the 22 characters of the hash
     */
    private static final int SAFE_MD5_BASE64_HASH_LENGTH = "s~".length() + 22;
    /**
     * This field and the two injected fields below are filled by the autowire call in the
     * constructor, not by normal construction.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetsDAO dao;
    @Autowired
    private FlowStateInternalDB flowStateInternalDB;

    /**
     * Used to build the dataset and managed folder handlers; partitionExists builds dataset
     * handlers with the write transaction's user instead.
     */
    private final AuthCtx authCtx;

    /**
     * Null until allowUseOfSession runs; getDatasetReadiness passes it to handlers as is, so they
     * may receive null.
     */
    private ReadinessComputationSession session;

    /**
     * Per-computation caches of SQL table existence and table readiness, backed by a plain HashSet
     * and HashMap with no synchronization.
     */
    public static class ReadinessComputationSession {
        private final Set<SQLTableCacheKey> knownExistingSQLTables = new HashSet<>();
        /**
         * Holds copies of readiness objects, so callers never share an instance with the cache.
         */
        private final Map<SQLReadinessCacheKey, DatasetReadiness> reusableSQLTableReadiness = new HashMap<>();

        /** When this flag is set, datasets are considered ready, and data is only accessed if a content hash can be provided */
        public boolean alwaysConsiderReadyAndOnlyAccessDataIfAContentHashCanBeProvided;

        public boolean isSQLTableKnownToExist(AnyLoc datasetLoc, SQLUtils.SQLTable sqlTable) {
            return knownExistingSQLTables.contains(new SQLTableCacheKey(datasetLoc, sqlTable));
        }

        public void rememberExistingSQLTable(AnyLoc datasetLoc, SQLUtils.SQLTable sqlTable) {
            knownExistingSQLTables.add(new SQLTableCacheKey(datasetLoc, sqlTable));
        }

        /**
         * Returns null when nothing is cached, otherwise a fresh copy, so callers may rewrite
         * fields such as hash without changing the cached entry.
         */
        public DatasetReadiness getReusableSQLTableReadiness(AnyLoc datasetLoc, SQLUtils.SQLTable sqlTable, @Nullable Partition partition) {
            DatasetReadiness readiness = reusableSQLTableReadiness.get(SQLReadinessCacheKey.from(datasetLoc, sqlTable, partition));
            return readiness == null ? null : readiness.copy();
        }

        public void cacheReusableSQLTableReadiness(AnyLoc datasetLoc, SQLUtils.SQLTable sqlTable, @Nullable Partition partition, DatasetReadiness readiness) {
            // Stores a copy, so later edits to the caller's object, such as prefixing its hash, do
            // not leak into the cache.
            reusableSQLTableReadiness.put(SQLReadinessCacheKey.from(datasetLoc, sqlTable, partition), readiness.copy());
        }

        /**
         * Record equality is component-wise, so the same table reached through two dataset
         * locations counts as two entries.
         */
        private record SQLTableCacheKey(AnyLoc datasetLoc, SQLUtils.SQLTable sqlTable) {}

        /**
         * Separates a table-wide lookup with no partition from partitioned ones, and reduces each
         * partition to flags plus dimension value ids, so partitions with equal flags and ids
         * share one cache entry.
         */
        private record SQLReadinessCacheKey(
            AnyLoc datasetLoc,
            SQLUtils.SQLTable sqlTable,
            boolean tableWide,
            boolean all,
            boolean nonPartitioned,
            Map<String, String> dimensionValues
        ) {
            private static SQLReadinessCacheKey from(AnyLoc datasetLoc, SQLUtils.SQLTable sqlTable, @Nullable Partition partition) {
                // No partition gives tableWide true with both other flags false and no dimensions,
                // which keeps it distinct from an "all" partition, whose tableWide is false.
                if (partition == null) {
                    return new SQLReadinessCacheKey(datasetLoc, sqlTable, true, false, false, Map.of());
                }
                Map<String, String> dimensionValues = new HashMap<>();
                // Only each dimension value's id is kept; Map.copyOf then makes the key immutable
                // and throws if any id is null.
                partition.getDimensionValues().forEach((name, value) -> dimensionValues.put(name, value.id()));
                return new SQLReadinessCacheKey(datasetLoc, sqlTable, false, partition.isAll(), partition.isNP(), Map.copyOf(dimensionValues));
            }
        }
    }

    public ComputableHashComputer(AuthCtx authCtx) {
        this.authCtx = authCtx;
        // Must run after authCtx is set and before any method that uses the DAOs or access
        // service.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Each call replaces the session, dropping every cached table and readiness entry.
     */
    public void allowUseOfSession() {
        this.session = new ReadinessComputationSession();
    }

    public void setAlwaysConsiderReadyAndOnlyAccessDataIfAContentHashCanBeProvided() {
        // The assert only runs with assertions enabled; otherwise a missing allowUseOfSession call
        // fails with a NullPointerException on the next line.
        assert this.session != null;
        this.session.alwaysConsiderReadyAndOnlyAccessDataIfAContentHashCanBeProvided = true;
    }

    /**
     * Hashes the recipe's full name built from project key and name, plus ":" and the type when
     * the type is not blank; a blank type hashes the full name alone.
     */
    public static String getRecipeIndexingHash(SerializedRecipe recipe) {
        StringBuilder value = new StringBuilder();

        value.append(new AnyLoc(recipe.projectKey, recipe.name).getFullName());
        if (StringUtils.isNotBlank(recipe.type)) {
            value
                    .append(":")
                    .append(recipe.type);
        }
        return DKUtils.md5Base64(value.toString());
    }

    public String getSettingsHash(FlowComputable computable) throws IOException {
        // Uses the SAFE format by default.
        return getSettingsHash(computable, HashFormat.SAFE);
    }

    public String getSettingsHash(FlowComputable computable, HashFormat format) throws IOException {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // computable type forces a new case here.
        return switch (computable.getType()) {
            case DATASET -> {
                // Datasets are loaded through the DAO and hashed by their serialized form, while
                // the other types are passed to the hasher directly.
                Dataset  dataset = ((FlowDataset) computable).getMandatory(dao);
                yield TaggableObjectHashComputer.getHash(dataset.serialize(), format, HashFunction.MD5_BASE64);
            }
            case SAVED_MODEL -> {
                FlowSavedModel fsm = (FlowSavedModel) computable;
                yield TaggableObjectHashComputer.getHash(fsm.getSavedModel(), format, HashFunction.MD5_BASE64);
            }
            case MODEL_EVALUATION_STORE -> {
                FlowModelEvaluationStore fsm = (FlowModelEvaluationStore) computable;
                yield TaggableObjectHashComputer.getHash(fsm.getModelEvaluationStore(), format, HashFunction.MD5_BASE64);
            }
            case RETRIEVABLE_KNOWLEDGE -> {
                FlowRetrievableKnowledge fsm = (FlowRetrievableKnowledge) computable;
                yield TaggableObjectHashComputer.getHash(fsm.getRetrievableKnowledge(), format, HashFunction.MD5_BASE64);
            }
            case MANAGED_FOLDER -> {
                FlowManagedFolder fodb = (FlowManagedFolder) computable;
                yield TaggableObjectHashComputer.getHash(fodb.getManagedFolder(), format, HashFunction.MD5_BASE64);
            }
            case STREAMING_ENDPOINT -> {
                FlowStreamingEndpoint fse = (FlowStreamingEndpoint) computable;
                yield TaggableObjectHashComputer.getHash(fse.getStreamingEndpoint(), format, HashFunction.MD5_BASE64);
            }
        };
    }

    /**
     * Covers four store types; any other Partitionable is rejected with IllegalArgumentException.
     */
    public String getSettingsHash(Partitionable dataStore, HashFormat hashFormat) {
        if (dataStore instanceof Dataset dataset) {
            return TaggableObjectHashComputer.getHash(dataset.serialize(), hashFormat, HashFunction.MD5_BASE64);
        } else if (dataStore instanceof ManagedFolder managedFolder) {
            return TaggableObjectHashComputer.getHash(managedFolder, hashFormat, HashFunction.MD5_BASE64);
        } else if (dataStore instanceof ModelEvaluationStore modelEvaluationStore) {
            return TaggableObjectHashComputer.getHash(modelEvaluationStore, hashFormat, HashFunction.MD5_BASE64);
        } else if (dataStore instanceof SavedModel savedModel) {
            return TaggableObjectHashComputer.getHash(savedModel, hashFormat, HashFunction.MD5_BASE64);
        } else {
            throw new IllegalArgumentException("Unexpected type: " + dataStore.getClass());

        }
    }

    /**
     * Datasets are resolved again by full name through the access service, not taken from the flow
     * node. Saved models, evaluation stores and retrievable knowledge are always reported ready
     * with only their settings hash, and the partition is ignored for them.
     */
    public DatasetReadiness getCurrentContentHash(DSSDBConnection session, FlowComputable computable, Partition p)
            throws Exception {

        switch (computable.getType()) {
            case DATASET: {
                FlowDataset dataset = (FlowDataset) computable;
                Dataset ds = datasetAccessService.getMandatory(DatasetLocUtils.resolveFull(dataset.getFullName()));
                return getCurrentContentHash(session, ds, p);
            }
            case SAVED_MODEL: {
                FlowSavedModel fsm = (FlowSavedModel) computable;
                SavedModel sm = fsm.getSavedModel();
                return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(sm, HashFunction.MD5_BASE64));
            }
            case MODEL_EVALUATION_STORE: {
                FlowModelEvaluationStore fsm = (FlowModelEvaluationStore) computable;
                ModelEvaluationStore mes = fsm.getModelEvaluationStore();
                return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(mes, HashFunction.MD5_BASE64));
            }
            case RETRIEVABLE_KNOWLEDGE: {
                FlowRetrievableKnowledge frk = (FlowRetrievableKnowledge) computable;
                RetrievableKnowledge rk = frk.getRetrievableKnowledge();
                return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(rk, HashFunction.MD5_BASE64));
            }
            case MANAGED_FOLDER: {
                FlowManagedFolder fodb = (FlowManagedFolder) computable;
                return getCurrentContentHash(fodb.getManagedFolder(), p);
            }
            case STREAMING_ENDPOINT: {
                // Streaming endpoints have no readiness in a build, so asking for one is treated
                // as a caller error.
                throw new IllegalStateException("Streaming endpoints are not built");
            }
            // Reached only for type values not listed above.
            default: throw new Error();
        }
    }

    /**
     * Only datasets and managed folders are actually checked; every other type is reported as
     * existing. Handlers are closed by try-with-resources after the check.
     */
    public boolean partitionExists(FlowComputable computable, Partition p) throws Exception {
        // resolving in the context of the current write transaction
        RWTransactionRef rwt = TransactionContext.retrieveWrite();
        // The write transaction is retrieved before the switch, so it is fetched for every type,
        // including those that do not use it.
        switch (computable.getType()) {
            case DATASET: {
                FlowDataset fds = (FlowDataset) computable;
                try (DatasetHandler dh = DatasetHandlerFactory.build(rwt.getUser(), fds.getMandatory(dao))) {
                    return dh.partitionExists(p);
                }
            }
            case MANAGED_FOLDER: {
                FlowManagedFolder fmf = (FlowManagedFolder) computable;
                try (ManagedFolderHandler fh = fmf.getManagedFolder().buildHandler(authCtx)) {
                    return fh.partitionExists(p);
                }
            }
            default: return true;
        }
    }

    /**
     * Dispatches on the concrete store type; for saved models and evaluation stores the partition
     * is not used.
     */
    public DatasetReadiness getCurrentContentHash(DSSDBConnection session, Partitionable dataStore, Partition p) throws Exception {
        if (dataStore instanceof Dataset dataset) {
            return getCurrentContentHash(session, dataset, p);
        } else if (dataStore instanceof ManagedFolder managedFolder) {
            return getCurrentContentHash(managedFolder, p);
        } else if (dataStore instanceof ModelEvaluationStore modelEvaluationStore) {
            return getCurrentContentHash(modelEvaluationStore);
        } else if (dataStore instanceof SavedModel savedModel) {
            return getCurrentContentHash(savedModel);
        } else {
            throw new IllegalArgumentException("Unexpected type: " + dataStore.getClass());
        }
    }

    /**
     * Keeps the handler's readiness flags and replaces only the hash, prefixing the folder's
     * settings hash.
     */
    public DatasetReadiness getCurrentContentHash(ManagedFolder mf, Partition p) throws Exception {
        String settingsHash = TaggableObjectHashComputer.getHash(mf, HashFunction.MD5_BASE64);

        try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
            DatasetReadiness ret = handler.getReadiness(p);

            // Example: settings hash S and handler hash H give "S-H"; a blank handler hash gives
            // just "S".
            if (StringUtils.isBlank(ret.hash)) {
                ret.hash = settingsHash;
            } else {
                ret.hash = settingsHash + "-" + ret.hash;
            }

            return ret;
        }
    }

    public DatasetReadiness getCurrentContentHash(SavedModel sm)  {
        return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(sm, HashFunction.MD5_BASE64));
    }

    public DatasetReadiness getCurrentContentHash(ModelEvaluationStore mes)  {
        return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(mes, HashFunction.MD5_BASE64));
    }

    public DatasetReadiness getCurrentContentHash(RetrievableKnowledge rk)  {
        return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(rk, HashFunction.MD5_BASE64));
    }

    public DatasetReadiness getCurrentContentHash(StreamingEndpoint se)  {
        return DatasetReadiness.ready(TaggableObjectHashComputer.getHash(se, HashFunction.MD5_BASE64));
    }

    /**
     * Picks one of four strategies: unreadable datasets use settings only, FS-like datasets
     * require a handler hash, managed non-FS datasets fold in upstream propagated hashes, and
     * other datasets use whatever the handler returns.
     */
    public DatasetReadiness getCurrentContentHash(DSSDBConnection session, Dataset dataset, Partition p) throws Exception {

        Objects.requireNonNull(dataset, "dataset to hash cannot null");
        String settingsHash = TaggableObjectHashComputer.getHash(dataset.serialize(), HashFunction.MD5_BASE64);

        DatasetHandler.DatasetMeta<?,?> meta = DatasetHandlerFactory.getMeta(dataset);

        DatasetReadiness ret;
        // Unreadable datasets are never opened and are always ready, so only a change of settings
        // changes their hash.
        if (!meta.isReadable()) {
            ret = DatasetReadiness.ready(settingsHash);
        } else if (meta.isFSLike()) {
            ret = getDatasetReadiness(authCtx, dataset, p);
            // An FS-like dataset counts as ready only when its handler supplies a content hash; a
            // ready result without one becomes not ready, and the hash falls back to the settings
            // hash in both cases.
            if (StringUtils.isBlank(ret.hash)) {
                if (ret.isReady()) {
                    ret = DatasetReadiness.notReady(new IOException("No hash provided for FSLike dataset"));
                }
                ret.hash = settingsHash;
            } else {
                ret.hash = settingsHash + "-" + ret.hash;
            }
        } else {
            if (dataset.isManaged()) {
                // The partition is dereferenced here and in the logging below, so this branch
                // needs a non-null partition.
                List<HashesModel.PropagatedHashInfo> propagated = flowStateInternalDB.getAllPropagatedFor(session, dataset.getFullName(), p.id());

                // With no propagated records, the dataset is treated like an unmanaged one and
                // only its handler readiness is used.
                if (propagated.size() == 0) {
                    logger.infoV("managed non-FS dataset %s/%s has no propagated state, only checking if it has data", dataset.getFullName(), p.id());
                    DatasetReadiness retNoPropagated = getDatasetReadiness(authCtx, dataset, p);

                    if (StringUtils.isBlank(retNoPropagated.hash)) {
                        retNoPropagated.hash = settingsHash;
                    } else {
                        retNoPropagated.hash = settingsHash + "-" + retNoPropagated.hash;
                    }

                    return retNoPropagated;
                }

                // Joins entries as "hash.isoTime" with "-", for example "h1.T1-h2.T2"; the joined
                // string follows the list order, so a different order gives a different final
                // hash.
                StringBuilder retHash = new StringBuilder();
                int i = 0;
                for (HashesModel.PropagatedHashInfo phi : propagated) {
                    if (i++ > 0) {
                        retHash.append("-");
                    }

                    retHash.append(phi.propagatedHash).append(".").append(DKUtils.isoFormat(phi.propagatedOn));
                }

                // When empty data must count as not ready, the handler is queried; otherwise the
                // dataset is ready without reading its data.
                if (dataset.getParams().isNotReadyIfEmpty()) {
                    ret = getDatasetReadiness(authCtx, dataset, p);
                    if (StringUtils.isBlank(ret.hash)) {
                        ret.hash = settingsHash;
                    } else {
                        ret.hash = settingsHash + "-" + ret.hash;
                    }
                } else {
                    ret = DatasetReadiness.ready(settingsHash);
                }

                // Example: settings S, handler hash H and joined upstream string J give "S-H-"
                // followed by the MD5 base64 of J, or "S-" followed by that MD5 when the handler
                // hash is blank.
                ret.hash = ret.hash + "-" + DKUtils.md5Base64(retHash.toString());

                logger.infoV("managed non-FS dataset, computed new hash for %s/%s: %s, based on %d propagated from upstream", dataset.getFullName(), p.id(), ret.hash, propagated.size());
            } else {
                // Unmanaged non-FS datasets rely entirely on the handler, whose hash may be blank.
                ret = getDatasetReadiness(authCtx, dataset, p);

                if (StringUtils.isBlank(ret.hash)) {
                    ret.hash = settingsHash;
                } else {
                    ret.hash = settingsHash + "-" + ret.hash;
                }
            }
        }

        return ret;
    }

    /**
     * Replaces the leading safe settings hash of a full hash with the given settings hash
     */
    public static String withSettingsHashPrefix(String safeHash, String settingsHash) {
        // Drops the first 24 characters, the "s~" prefix plus 22 hash characters, and keeps the
        // rest. Example: a safe hash of those 24 characters followed by "-H", with settings hash
        // N, becomes "N-H". A safeHash shorter than 24 characters throws
        // StringIndexOutOfBoundsException.
        return settingsHash+safeHash.substring(SAFE_MD5_BASE64_HASH_LENGTH);
    }

    /** Computes the dataset readiness and/or hash, at the current point in time */
    private DatasetReadiness getDatasetReadiness(AuthCtx authCtx, Dataset dataset, Partition p) throws IOException, InterruptedException {
        // Defaults to 0, which means no sleep; a positive value delays every dataset readiness
        // check by that many milliseconds, and an interrupt during the sleep propagates as
        // InterruptedException.
        int debugReadinessLatency = ApplicationConfigurator.getParams().getIntParam("dku.jobs.prune.datasetReadinessLatencyMS", 0);
        if (debugReadinessLatency > 0) {
            logger.debugV("Readiness debug sleep %d ms", debugReadinessLatency);
            Thread.sleep(debugReadinessLatency);
        }
        // The handler is closed once readiness is read; the session, possibly null, lets it reuse
        // SQL table results.
        try(DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
            return handler.getReadiness(p, session);
        }
    }

    /**
     * Shared by every instance; the infoV calls above log each hash computed for managed non-FS
     * datasets.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.dataset.hash");
}
