/*
 * Keeps Databricks AI Search knowledge banks in step with the dataset they were built from, once a
 * job finishes building that dataset. A "job-activity-done" subscription hands each built dataset
 * to a two-thread background pool. The pool finds each linked knowledge bank in the dataset's
 * project and in the projects the dataset is exposed to, then runs maintenance passes per bank,
 * coalescing requests that overlap for the same bank. A pass either triggers a sync of the active
 * index or, when the source table, location, key type or metadata columns have changed, builds a
 * replacement index, waits for it to become ready, rechecks the source, and swaps the bank over in
 * a write transaction before deleting the old index. While a replacement is being built, the
 * bank's full id maps to the active index name so isReplacementBuildInProgress can report it.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DatabricksAiSearchVectorStoreConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.ActivityDoneEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; all per-bank state lives in the concurrent collections below, which the
 * publisher's thread and the pool's two workers share.
 */
@Service
public class DatabricksDatasetCreatedKnowledgeBankMaintenanceService {
    private static final DKULogger logger = DKULogger.getLogger(
            "dku.knowledgebank.databricks.dataset.maintenance");
    /**
     * Read once at construction through DKUApp params; awaitReady turns it into a deadline, so
     * with the default of 120 a replacement index gets two hours to become ready.
     */
    public static final String INDEX_REBUILD_TIMEOUT_MINUTES_PROPERTY =
            "dku.knowledgebank.databricks.indexRebuildTimeoutMinutes";
    /**
     * Pause between readiness polls in awaitReady; with both defaults a build is polled at most
     * about 720 times (7200 seconds / 10 seconds).
     */
    public static final String INDEX_REBUILD_POLLING_INTERVAL_SECONDS_PROPERTY =
            "dku.knowledgebank.databricks.indexRebuildPollingIntervalSeconds";
    private static final long DEFAULT_INDEX_REBUILD_TIMEOUT_MINUTES = 120L;
    private static final long DEFAULT_INDEX_REBUILD_POLLING_INTERVAL_SECONDS = 10L;
    /**
     * Length argument passed to SecretKeyGenerator.generate for the random part of a replacement
     * index name; buildReplacementIndexName prefixes it with an underscore.
     */
    private static final int REPLACEMENT_INDEX_SUFFIX_LENGTH = 5;
    public static final String REPLACEMENT_INDEX_BUILD_MESSAGE =
            "The source schema has changed. A new Databricks AI Search index is being built. "
                    + "The current index remains available for queries until the new index is ready.";

    @Autowired private PubSubService pubSubService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private RetrievableKnowledgeCRUDService retrievableKnowledgeCRUDService;
    @Autowired private KnowledgeBankManagementService knowledgeBankManagementService;
    @Autowired private DatabricksDatasetCreatedKnowledgeBankService databricksDatasetService;

    /**
     * Both settings are final fields set when the bean is created, so a changed property only
     * takes effect in a new instance.
     */
    private final long indexRebuildTimeoutMinutes = DKUApp.getParams().getLongParam(
            INDEX_REBUILD_TIMEOUT_MINUTES_PROPERTY, DEFAULT_INDEX_REBUILD_TIMEOUT_MINUTES);
    private final long indexRebuildPollingIntervalSeconds =
            DKUApp.getParams().getLongParam(
                    INDEX_REBUILD_POLLING_INTERVAL_SECONDS_PROPERTY,
                    DEFAULT_INDEX_REBUILD_POLLING_INTERVAL_SECONDS);

    // The completion callback must not wait for Databricks index readiness.
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        // Daemon threads, so a readiness wait in progress cannot keep the JVM from exiting; the
        // two threads bound how many datasets are handled at once, and further tasks queue.
        Thread thread = new Thread(runnable, "dss-databricks-ai-search-maintenance");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Full ids of banks with a maintenance loop running; a successful add() is the claim that lets
     * one thread at a time maintain a given bank.
     */
    private final Set<String> runningKnowledgeBanks = ConcurrentHashMap.newKeySet();
    /**
     * At most one rerun request per bank: a later request overwrites an earlier one, so any number
     * of completions during a pass collapse into a single extra pass run as the most recent
     * identity.
     */
    private final Map<String, AuthCtx> pendingRerunAuthContexts = new ConcurrentHashMap<>();
    /**
     * Bank full id to the API-qualified name of the index that a replacement is being built for;
     * removal passes the value too, so a finished build cannot clear a newer registration.
     */
    private final Map<String, String> replacementBuildsByKnowledgeBank = new ConcurrentHashMap<>();

    /**
     * Column name and type as a value, so lists of these compare element by element through record
     * equality.
     */
    record IndexedColumnIdentity(String name, Type type) {}

    /**
     * Mirror of DatabricksDatasetIndexDefinition with its column list turned into records, so two
     * definitions compare equal only when every field and every metadata column name and type, in
     * order, are equal.
     */
    record DatabricksIndexDefinitionIdentity(
            String baseIndexName,
            String endpointName,
            String primaryKey,
            Type primaryKeyType,
            String contentColumn,
            String embeddingEndpoint,
            RetrievableKnowledge.DatabricksAiSearchSyncMode syncMode,
            String sourceTable,
            String sourceTableId,
            @Nullable List<IndexedColumnIdentity> metadataColumns) {}

    /**
     * Fields that an edit made during a rebuild could change; persistCutover compares a snapshot
     * of them against the stored bank. A blank source reference is normalised to null, so
     * whitespace-only differences do not count.
     */
    record KnowledgeBankIdentity(
            String projectKey,
            String id,
            RetrievableKnowledge.VectorStoreType vectorStoreType,
            boolean datasetCreated,
            @Nullable String sourceDatasetRef,
            String connection,
            @Nullable String catalog,
            @Nullable String schema,
            String indexName,
            @Nullable DatabricksIndexDefinitionIdentity definition) {
        /**
         * True when the bank still has exactly the values captured by identityOf; any edit to
         * these fields since the snapshot makes it false.
         */
        boolean matches(RetrievableKnowledge knowledgeBank) {
            return equals(identityOf(knowledgeBank));
        }
    }

    @PostConstruct
    public void register() {
        // Subscribed once after injection; every completed job activity reaches
        // handleActivityDoneEvent on the publisher's thread, which therefore only filters events
        // and hands off work.
        pubSubService.subscribe("job-activity-done", this::handleActivityDoneEvent);
    }

    @PreDestroy
    public void shutdown() {
        // Dropping queued reruns first keeps finishing loops from submitting follow-ups;
        // shutdownNow then interrupts the workers, ending any sleep in awaitReady with
        // InterruptedException, and later execute calls are rejected and logged.
        pendingRerunAuthContexts.clear();
        executor.shutdownNow();
    }

    /**
     * Only DONE activities with a target list are considered; each dataset target becomes its own
     * background task, so two targets of one activity may be handled by both workers in parallel.
     */
    void handleActivityDoneEvent(ActivityDoneEvent event) {
        if (event == null || event.jobDef == null ||
                event.status == null || event.status.state != ActivityState.DONE ||
                event.status.targets == null) {
            return;
        }
        // Each pass runs its permission checks and Databricks calls as the activity's run-as
        // identity, so an event without one is dropped.
        if (event.authCtx == null) {
            logger.warnV("Skipping Databricks AI Search maintenance for job %s " +
                    "because the activity has no run-as identity.",
                    event.jobDef.projectKey);
            return;
        }
        AuthCtx runAs = event.authCtx;
        for (SerializedJobActivityStatus.SerializedTargetDS target : event.status.targets) {
            // Null entries, targets that are not datasets, and blank ids are skipped.
            if (target == null || target.type != FlowComputable.FCType.DATASET || StringUtils.isBlank(target.id)) {
                continue;
            }
            String projectKey = event.jobDef.projectKey;
            String datasetId = target.id;
            try {
                // execute throws RejectedExecutionException once the pool is shut down; catching
                // it per target lets the remaining targets still be tried.
                executor.execute(() -> discoverAndEnqueue(runAs, projectKey, datasetId));
            } catch (RuntimeException e) {
                logger.warnV(e, "Failed to enqueue Databricks AI Search maintenance for dataset %s.%s",
                        projectKey, datasetId);
            }
        }
    }

    /**
     * Runs on a pool thread. Datasets whose context cannot be resolved as a Databricks dataset are
     * ignored; the linked banks are then maintained one after another on this same thread.
     */
    private void discoverAndEnqueue(AuthCtx authCtx, String projectKey, String datasetId) {
        try {
            AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, datasetId);
            boolean databricksInternalDataset;
            // resolveDatasetContext serves as a test: reaching the next line means the dataset
            // qualifies, and an IllegalArgumentException means it does not. Any other exception
            // goes to the outer catch and is logged.
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                databricksDatasetService.resolveDatasetContext(authCtx, projectKey, datasetId,
                        Privileges.ProjectLevelPrivilegeType.READ_CONF);
                databricksInternalDataset = true;
            } catch (IllegalArgumentException e) {
                databricksInternalDataset = false;
            }
            if (!databricksInternalDataset) {
                return;
            }
            // Listed in its own read transaction; each bank found here supplies only its project,
            // id and full id, because runMaintenancePass reloads it.
            List<RetrievableKnowledge> linked = findLinkedKnowledgeBanks(datasetLoc);
            for (RetrievableKnowledge knowledgeBank : linked) {
                maintainCoalesced(authCtx, datasetLoc, knowledgeBank);
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to schedule Databricks AI Search maintenance for dataset %s.%s",
                    projectKey, datasetId);
        }
    }

    /**
     * Per-bank coalescing: the first caller claims the key and loops over passes; callers arriving
     * meanwhile only leave their identity in pendingRerunAuthContexts and return at once. A rerun
     * reuses this call's dataset location and bank object, whichever dataset asked for it.
     */
    void maintainCoalesced(AuthCtx authCtx, AnyLoc datasetLoc, RetrievableKnowledge knowledgeBank) {
        String key = knowledgeBank.getFullId();
        if (!runningKnowledgeBanks.add(key)) {
            pendingRerunAuthContexts.put(key, authCtx);
            return;
        }

        logger.infoV("Starting Databricks AI Search maintenance task for Knowledge Bank %s " +
                        "after dataset rebuild: dataset=%s",
                key, datasetLoc.getFullName());

        // Starts with the caller's identity and switches to each pending identity taken, so each
        // rerun runs as the most recent requester.
        AuthCtx passAuthCtx = authCtx;
        try {
            while (true) {
                try {
                    runMaintenancePass(passAuthCtx, datasetLoc, knowledgeBank);
                } catch (Exception e) {
                    logger.warnV(e, "Databricks AI Search maintenance task failed for Knowledge Bank %s " +
                                    "after dataset rebuild: dataset=%s",
                            key, datasetLoc.getFullName());
                }
                // remove() takes and clears the request in one atomic step, so each request is
                // consumed by one pass.
                AuthCtx pendingAuthCtx = pendingRerunAuthContexts.remove(key);
                if (pendingAuthCtx != null) {
                    passAuthCtx = pendingAuthCtx;
                    continue;
                }
                break;
            }
        } finally {
            // A rerun request may arrive between the last check and releasing the running flag.
            runningKnowledgeBanks.remove(key);
            // Taken after the flag is released, so a request that slipped in is not lost; if
            // another thread claims the flag meanwhile, the resubmitted call just records itself
            // as pending again.
            AuthCtx followUpAuthCtx = pendingRerunAuthContexts.remove(key);
            logger.infoV("Finished Databricks AI Search maintenance task for Knowledge Bank %s " +
                            "after dataset rebuild: dataset=%s",
                    key, datasetLoc.getFullName());
            if (followUpAuthCtx != null) {
                try {
                    // Submitted instead of run here because this thread has already released the
                    // flag; the new task claims it afresh.
                    executor.execute(() -> maintainCoalesced(followUpAuthCtx, datasetLoc, knowledgeBank));
                } catch (RuntimeException e) {
                    logger.warnV(e, "Failed to enqueue follow-up Databricks AI Search maintenance " +
                                    "for Knowledge Bank %s after dataset rebuild: dataset=%s",
                            key, datasetLoc.getFullName());
                }
            }
        }
    }

    /**
     * Reloads the bank by project and id instead of trusting the object from discovery, so edits
     * saved since then are seen; both lookups share one read transaction that closes before any
     * Databricks work.
     */
    private void runMaintenancePass(AuthCtx authCtx, AnyLoc datasetLoc, RetrievableKnowledge knowledgeBank) throws Exception {
        RetrievableKnowledge current;
        DatabricksDatasetCreatedKnowledgeBankService.ResolvedDatasetContext context;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            current = retrievableKnowledgeDAO.getMandatory(AnyLoc.resolveSmart(knowledgeBank.projectKey, knowledgeBank.id));
            context = databricksDatasetService.resolveDatasetContext(authCtx, datasetLoc.getProjectKey(),
                    datasetLoc.getId(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        maintainKnowledgeBank(authCtx, context, current);
    }

    /**
     * Candidate projects are the dataset's own project plus the projects it is exposed to; the
     * LinkedHashSet drops duplicates, so each project is scanned once, own project first.
     */
    private List<RetrievableKnowledge> findLinkedKnowledgeBanks(AnyLoc datasetLoc) throws Exception {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            Set<String> candidateProjects = new LinkedHashSet<>();
            candidateProjects.add(datasetLoc.getProjectKey());
            candidateProjects.addAll(projectsService.getObjectExpositionTargetProjects(
                    datasetLoc.getProjectKey(), datasetLoc.getId()));
            List<RetrievableKnowledge> result = new ArrayList<>();
            for (String candidateProject : candidateProjects) {
                // The expected reference is computed relative to each candidate project, because a
                // bank refers to the dataset by its name as seen from the bank's own project.
                String expectedRef = datasetLoc.getSmartName(candidateProject);
                for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(candidateProject)) {
                    // Only Databricks AI Search banks with a persisted dataset index definition
                    // qualify; the reference is trimmed, and a blank one becomes null and so
                    // matches no dataset.
                    if (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH &&
                            rk.databricksDatasetIndexDefinition != null &&
                            Objects.equals(StringUtils.trimToNull(rk.sourceDatasetRef), expectedRef)) {
                        result.add(rk);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Decides between a sync and a full rebuild. A missing precondition (no definition, missing
     * key, unusable content column) logs and returns without changing any index.
     */
    void maintainKnowledgeBank(AuthCtx authCtx,
                               DatabricksDatasetCreatedKnowledgeBankService.ResolvedDatasetContext context,
                               RetrievableKnowledge knowledgeBank) throws Exception {
        logger.infoV("Maintaining Databricks AI Search Knowledge Bank %s for dataset %s",
                knowledgeBank.getFullId(), context.datasetLoc.getFullName());
        RetrievableKnowledge.DatabricksDatasetIndexDefinition definition = knowledgeBank.databricksDatasetIndexDefinition;
        // A null metadata list counts as an incomplete definition, since the rebuild logic below
        // iterates it.
        if (definition == null || definition.metadataColumns == null) {
            logger.warn("Skipping Databricks AI Search maintenance for " + knowledgeBank.getFullId() +
                    ": persisted Databricks index configuration is missing.");
            return;
        }
        // Supplies the Delta table id; comparing it alongside the qualified name catches a
        // different table behind an unchanged name as well as a moved source.
        DatabricksDatasetCreatedKnowledgeBankService.DeltaTableDetails sourceTableDetails =
                databricksDatasetService.inspectDeltaTable(authCtx, context);
        String currentSourceTable = context.source.toApiQualifiedName();
        // Persisted values may be null in a definition that never recorded them; null against a
        // current value counts as a change and forces a rebuild.
        boolean sourceTableChanged = sourceTableChanged(
                definition.sourceTableId, definition.sourceTable,
                sourceTableDetails.id, currentSourceTable);
        if (sourceTableChanged) {
            logger.infoV("Databricks source Delta table identity changed for Knowledge Bank %s: " +
                            "previousTableId=%s currentTableId=%s",
                    knowledgeBank.getFullId(), definition.sourceTableId, sourceTableDetails.id);
        }

        // Columns keyed by name from the dataset's schema; the persisted primary key and content
        // column names are looked up here.
        Map<String, SchemaColumn> currentSchema = indexSchema(context.serializedDataset.getSchema().getColumns());
        SchemaColumn primaryKey = currentSchema.get(definition.primaryKey);
        SchemaColumn content = currentSchema.get(definition.contentColumn);
        if (primaryKey == null) {
            logger.warn("Skipping Databricks AI Search maintenance for " + knowledgeBank.getFullId() +
                    ": primary key is missing.");
            return;
        }
        // The content column must stay a string; a content column that is missing or of another
        // type is skipped, not rebuilt around.
        if (content == null || content.getType() != Type.STRING) {
            logger.warn("Skipping Databricks AI Search maintenance for " + knowledgeBank.getFullId() +
                    ": content column is missing or not a string.");
            return;
        }

        // A different table, connection, catalog or schema, or a changed primary key type, each
        // need a new index; the metadata loop below can only turn this to true, never back.
        boolean rebuild = sourceTableChanged
                || !Objects.equals(knowledgeBank.connection, context.datasetConfig.connection)
                || !Objects.equals(knowledgeBank.catalog, context.source.catalog)
                || !Objects.equals(knowledgeBank.schema, context.source.schema)
                || !Objects.equals(primaryKey.getType(), definition.primaryKeyType);
        // Metadata columns still present with a supported type survive into the new index; a
        // missing or unsupported column is dropped and forces a rebuild, and a changed type keeps
        // the column but forces a rebuild. Example: persisted columns a and b, with b gone from
        // the schema, give survivors [a] and rebuild true.
        List<RetrievableKnowledge.DatabricksIndexedColumn> survivingMetadata = new ArrayList<>();
        for (RetrievableKnowledge.DatabricksIndexedColumn persisted : definition.metadataColumns) {
            SchemaColumn current = currentSchema.get(persisted.name);
            if (current == null || !DatabricksDatasetCreatedKnowledgeBankService.isSupportedMetadataType(current.getType())) {
                rebuild = true;
            } else {
                if (!Objects.equals(current.getType(), persisted.type)) {
                    rebuild = true;
                }
                // Name and type come from the current schema, so the rebuilt definition records
                // today's types.
                survivingMetadata.add(new RetrievableKnowledge.DatabricksIndexedColumn(
                        current.getName(), current.getType()));
            }
        }

        // Built on the dataset's current connection; the old index may live on another connection,
        // which deleteOldIndex handles.
        DatabricksAiSearchVectorStoreConnection vectorStore = new DatabricksAiSearchVectorStoreConnection(
                context.connection);
        String oldConnectionName = knowledgeBank.connection;
        // Qualified name of the index queries use now, built from the bank's stored location; it
        // is the value registered while a replacement builds.
        String activeQualifiedName = new RetrievableKnowledge.DatabricksIndexName(
                knowledgeBank.catalog, knowledgeBank.schema, knowledgeBank.indexName)
                .toApiQualifiedName();
        if (!rebuild) {
            // With no rebuild needed, only TRIGGERED indexes get a sync request; other sync modes
            // return without one.
            if (definition.syncMode == RetrievableKnowledge.DatabricksAiSearchSyncMode.TRIGGERED) {
                logger.infoV("Triggering Databricks AI Search sync for Knowledge Bank %s",
                        knowledgeBank.getFullId());
                vectorStore.syncIndex(authCtx, context.sourceProjectKey, activeQualifiedName);
            }
            return;
        }

        String replacementName = null;
        String replacementQualifiedName = null;
        // Try a few random suffixes until one names no existing index.
        for (int attempt = 0; attempt < 5; attempt++) {
            // The candidate lives in the dataset's current catalog and schema, which may differ
            // from the active index's; a null from getIndexDetails is read as the name being free.
            String candidateName = buildReplacementIndexName(definition.baseIndexName);
            String candidateQualifiedName = new RetrievableKnowledge.DatabricksIndexName(
                    context.source.catalog, context.source.schema, candidateName)
                    .toApiQualifiedName();
            if (vectorStore.getIndexDetails(
                    authCtx, context.sourceProjectKey, candidateQualifiedName) == null) {
                replacementName = candidateName;
                replacementQualifiedName = candidateQualifiedName;
                break;
            }
        }
        // After five taken names the pass fails before anything is created or registered.
        if (replacementName == null || replacementQualifiedName == null) {
            throw new IllegalStateException(
                    "Could not allocate a collision-free Databricks AI Search replacement index name.");
        }
        logger.infoV("Rebuilding Databricks AI Search index for Knowledge Bank %s: " +
                        "activeIndex=%s replacementIndex=%s",
                knowledgeBank.getFullId(), activeQualifiedName, replacementQualifiedName);
        // Insertion order puts the primary key, then content, then metadata; the set keeps a
        // column named twice only once, e.g. a metadata column that is also the primary key.
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        columns.add(definition.primaryKey);
        columns.add(definition.contentColumn);
        survivingMetadata.forEach(column -> columns.add(column.name));
        List<String> columnsToSync = new ArrayList<>(columns);
        // Both validations run before any index is created or registered, so a bad column set
        // fails with nothing to clean up.
        DatabricksDatasetCreatedKnowledgeBankService.validateIndexColumnNames(columnsToSync);
        DatabricksDatasetCreatedKnowledgeBankService.validateIndexColumnCount(columnsToSync.size());
        // Snapshot of the bank as loaded for this pass; persistCutover refuses to save if the
        // stored bank no longer equals it.
        KnowledgeBankIdentity expectedIdentity = identityOf(knowledgeBank);
        // Copied so the bank object loaded for this pass is not changed before the cutover
        // succeeds.
        RetrievableKnowledge.DatabricksDatasetIndexDefinition updatedDefinition = copyDefinition(definition);
        updatedDefinition.primaryKeyType = primaryKey.getType();
        updatedDefinition.metadataColumns = copyIndexedColumns(survivingMetadata);
        updatedDefinition.sourceTable = currentSourceTable;
        updatedDefinition.sourceTableId = sourceTableDetails.id;
        // Query-side metadata fields mirror the surviving columns under the same storage name;
        // only columns with a primitive type are marked filterable, and a null type is not.
        List<RetrievableKnowledge.Field> updatedMetadata = survivingMetadata.stream()
                .map(column -> new RetrievableKnowledge.Field(column.name, column.type)
                        .withStorageName(column.name)
                        .withFilterable(column.type != null && column.type.isPrimitive()))
                .toList();

        // These two flags steer cleanup: a failure deletes the replacement only if it was created
        // and the bank does not yet point to it.
        boolean replacementCreated = false;
        boolean cutoverComplete = false;
        // Marks the active index as being replaced while the new one is built.
        registerReplacementBuild(knowledgeBank.getFullId(), activeQualifiedName);
        try {
            // The replacement syncs from the current source table with the persisted endpoint,
            // key, content column, embedding endpoint and sync mode; only the location, name and
            // column list come from this pass.
            vectorStore.createDeltaSyncIndex(
                    authCtx, context.sourceProjectKey, definition.endpointName, replacementQualifiedName,
                    definition.primaryKey, currentSourceTable, definition.syncMode.name(),
                    definition.contentColumn, definition.embeddingEndpoint, columnsToSync);
            replacementCreated = true;
            // Blocks this worker until ready, failed or timed out; meanwhile the active index
            // stays registered on the bank.
            awaitReady(vectorStore, authCtx, context.sourceProjectKey, replacementQualifiedName);

            // The source is re-read after the wait; if its table, location or indexed columns
            // moved on, the replacement is stale, the pass fails and the replacement is deleted.
            verifySchemaStillMatches(authCtx, context, definition, sourceTableDetails.id, currentSourceTable,
                    context.datasetConfig.connection,
                    primaryKey, content, survivingMetadata);
            // Written as the service identity, not the run-as user, and only if the bank is
            // unchanged since expectedIdentity was taken.
            RetrievableKnowledge saved = persistCutover(
                    expectedIdentity, context.datasetConfig.connection, context.source.catalog,
                    context.source.schema, replacementName, updatedDefinition, updatedMetadata);
            // Cleared right after cutover so the bank stops reporting a build once it points to
            // the new index; the finally block repeats it for failure paths.
            clearReplacementBuild(knowledgeBank.getFullId(), activeQualifiedName);
            cutoverComplete = true;

            // Failures from here on come after cutover, so the replacement is kept: a snapshot
            // failure is rethrown and skips deleting the old index, while a deletion failure is
            // only logged.
            knowledgeBankManagementService.saveNewVersionSnapshot(authCtx, saved);
            try {
                deleteOldIndex(authCtx, context, oldConnectionName, activeQualifiedName, vectorStore);
            } catch (Exception e) {
                logger.warnV(e, "Failed to delete old Databricks AI Search index %s after cutover",
                        activeQualifiedName);
            }
        } catch (Exception e) {
            // A cleanup failure is attached as suppressed to the original error, which is rethrown
            // and then logged by maintainCoalesced.
            if (replacementCreated && !cutoverComplete) {
                try {
                    vectorStore.deleteIndex(authCtx, context.sourceProjectKey, replacementQualifiedName);
                } catch (Exception cleanupFailure) {
                    e.addSuppressed(cleanupFailure);
                }
            }
            throw e;
        } finally {
            // Only removes the registration if it still refers to this build's active index.
            clearReplacementBuild(knowledgeBank.getFullId(), activeQualifiedName);
        }
    }

    /**
     * Reads the stored bank inside the write transaction, compares it with the pre-build snapshot,
     * and only then sets location, index name, definition and metadata; a deleted or edited bank
     * throws before commit is called.
     */
    RetrievableKnowledge persistCutover(
            KnowledgeBankIdentity expectedIdentity,
            String connection,
            @Nullable String catalog,
            @Nullable String schema,
            String replacementName,
            RetrievableKnowledge.DatabricksDatasetIndexDefinition updatedDefinition,
            List<RetrievableKnowledge.Field> updatedMetadata) throws Exception {
        try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
            RetrievableKnowledge latest = retrievableKnowledgeDAO.getOrNullUnsafe(
                    expectedIdentity.projectKey(), expectedIdentity.id());
            if (latest == null || !expectedIdentity.matches(latest)) {
                throw new IllegalStateException(
                        "Knowledge Bank changed while its replacement Databricks AI Search index was being built.");
            }
            latest.connection = connection;
            latest.catalog = catalog;
            latest.schema = schema;
            latest.indexName = replacementName;
            latest.databricksDatasetIndexDefinition = updatedDefinition;
            latest.metadataColumnsSchema = updatedMetadata;
            RetrievableKnowledge saved = retrievableKnowledgeCRUDService.save(latest, false);
            transaction.commit("Updated Databricks AI Search index for " + latest.getFullId());
            return saved;
        }
    }

    /**
     * Snapshot of the compared fields; called before the build and again through matches inside
     * persistCutover, so both sides go through the same normalisation.
     */
    static KnowledgeBankIdentity identityOf(RetrievableKnowledge knowledgeBank) {
        return new KnowledgeBankIdentity(
                knowledgeBank.projectKey,
                knowledgeBank.id,
                knowledgeBank.vectorStoreType,
                knowledgeBank.isCreatedFromDataset(),
                StringUtils.trimToNull(knowledgeBank.sourceDatasetRef),
                knowledgeBank.connection,
                knowledgeBank.catalog,
                knowledgeBank.schema,
                knowledgeBank.indexName,
                definitionIdentityOf(knowledgeBank.databricksDatasetIndexDefinition));
    }

    /**
     * A null definition maps to null; a null metadata list stays null instead of empty, so null
     * and empty lists compare as different.
     */
    private static @Nullable DatabricksIndexDefinitionIdentity definitionIdentityOf(
            RetrievableKnowledge.DatabricksDatasetIndexDefinition definition) {
        if (definition == null) {
            return null;
        }
        List<IndexedColumnIdentity> metadataColumns = definition.metadataColumns == null ? null :
                definition.metadataColumns.stream()
                        .map(column -> new IndexedColumnIdentity(column.name, column.type))
                        .toList();
        return new DatabricksIndexDefinitionIdentity(
                definition.baseIndexName,
                definition.endpointName,
                definition.primaryKey,
                definition.primaryKeyType,
                definition.contentColumn,
                definition.embeddingEndpoint,
                definition.syncMode,
                definition.sourceTable,
                definition.sourceTableId,
                metadataColumns);
    }

    /**
     * Field-by-field copy; metadata columns are rebuilt as new objects so edits to the copy do not
     * reach the original list.
     */
    private static RetrievableKnowledge.DatabricksDatasetIndexDefinition copyDefinition(
            RetrievableKnowledge.DatabricksDatasetIndexDefinition definition) {
        RetrievableKnowledge.DatabricksDatasetIndexDefinition copy =
                new RetrievableKnowledge.DatabricksDatasetIndexDefinition();
        copy.baseIndexName = definition.baseIndexName;
        copy.endpointName = definition.endpointName;
        copy.primaryKey = definition.primaryKey;
        copy.primaryKeyType = definition.primaryKeyType;
        copy.contentColumn = definition.contentColumn;
        copy.embeddingEndpoint = definition.embeddingEndpoint;
        copy.syncMode = definition.syncMode;
        copy.sourceTable = definition.sourceTable;
        copy.sourceTableId = definition.sourceTableId;
        copy.metadataColumns = copyIndexedColumns(definition.metadataColumns);
        return copy;
    }

    /**
     * Null stays null; otherwise the result comes from Stream.toList and is unmodifiable.
     */
    private static @Nullable List<RetrievableKnowledge.DatabricksIndexedColumn> copyIndexedColumns(
            @Nullable List<RetrievableKnowledge.DatabricksIndexedColumn> columns) {
        return columns == null ? null : columns.stream()
                .map(column -> new RetrievableKnowledge.DatabricksIndexedColumn(
                        column.name, column.type))
                .toList();
    }

    /**
     * Public check for callers holding a bank's stored location: true only while this instance has
     * a replacement build registered for exactly that index, after the name is qualified by
     * toApiQualifiedIndexName for comparison.
     */
    public boolean isReplacementBuildInProgress(String knowledgeBankFullId,
                                               @Nullable String catalog, @Nullable String schema,
                                               String indexName) {
        String activeQualifiedName = toApiQualifiedIndexName(catalog, schema, indexName);
        return Objects.equals(
                replacementBuildsByKnowledgeBank.get(knowledgeBankFullId), activeQualifiedName);
    }

    /**
     * put overwrites, so a later build for the same bank replaces the registration.
     */
    void registerReplacementBuild(String knowledgeBankFullId, String activeQualifiedName) {
        replacementBuildsByKnowledgeBank.put(knowledgeBankFullId, activeQualifiedName);
    }

    /**
     * The two-argument remove deletes only if the entry still maps to this active name, so
     * clearing twice, as maintainKnowledgeBank does, has no further effect.
     */
    void clearReplacementBuild(String knowledgeBankFullId, String activeQualifiedName) {
        replacementBuildsByKnowledgeBank.remove(knowledgeBankFullId, activeQualifiedName);
    }

    /**
     * An index name that already parses as qualified wins over the separate catalog and schema;
     * otherwise both must be non-blank to qualify it, else the bare name is returned unchanged.
     */
    private static String toApiQualifiedIndexName(@Nullable String catalog,
                                                  @Nullable String schema,
                                                  String indexName) {
        RetrievableKnowledge.DatabricksIndexName parsed =
                RetrievableKnowledge.DatabricksIndexName.parse(indexName);
        if (parsed != null) {
            return parsed.toApiQualifiedName();
        }
        if (!StringUtils.isBlank(catalog) && !StringUtils.isBlank(schema)) {
            return new RetrievableKnowledge.DatabricksIndexName(catalog, schema, indexName)
                    .toApiQualifiedName();
        }
        return indexName;
    }

    /**
     * Re-resolves the dataset in a new read transaction and re-reads table details, then requires
     * the same table id, qualified name and connection, key and content columns with the same name
     * and type, and each surviving metadata column with the same type. Columns added since the
     * first read are not examined.
     */
    private void verifySchemaStillMatches(AuthCtx authCtx,
                                          DatabricksDatasetCreatedKnowledgeBankService.ResolvedDatasetContext previousContext,
                                          RetrievableKnowledge.DatabricksDatasetIndexDefinition definition,
                                          String expectedSourceTableId,
                                          String expectedSourceTable,
                                          String expectedConnection,
                                          SchemaColumn expectedPrimaryKey,
                                          SchemaColumn expectedContent,
                                          List<RetrievableKnowledge.DatabricksIndexedColumn> expectedMetadata) throws Exception {
        DatabricksDatasetCreatedKnowledgeBankService.ResolvedDatasetContext current;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            current = databricksDatasetService.resolveDatasetContext(authCtx, previousContext.datasetLoc.getProjectKey(),
                    previousContext.datasetLoc.getId(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        DatabricksDatasetCreatedKnowledgeBankService.DeltaTableDetails sourceTableDetails =
                databricksDatasetService.inspectDeltaTable(authCtx, current);
        // Checked first, as it catches a different table behind an unchanged name.
        if (!Objects.equals(sourceTableDetails.id, expectedSourceTableId)) {
            throw new IllegalStateException(
                    "Databricks source table identity changed while the replacement index was being created.");
        }
        if (!Objects.equals(current.source.toApiQualifiedName(), expectedSourceTable)
                || !Objects.equals(current.datasetConfig.connection, expectedConnection)) {
            throw new IllegalStateException(
                    "Databricks source table location changed while the replacement index was being created.");
        }
        // Keyed by name, so a column is found under its name regardless of its position.
        Map<String, SchemaColumn> schema = indexSchema(current.serializedDataset.getSchema().getColumns());
        if (!sameColumn(schema.get(definition.primaryKey), expectedPrimaryKey) ||
                !sameColumn(schema.get(definition.contentColumn), expectedContent)) {
            throw new IllegalStateException(
                    "Databricks source schema changed while the replacement index was being created.");
        }
        for (RetrievableKnowledge.DatabricksIndexedColumn expected : expectedMetadata) {
            SchemaColumn actual = schema.get(expected.name);
            if (actual == null || !Objects.equals(actual.getType(), expected.type)) {
                throw new IllegalStateException(
                        "Databricks source schema changed while the replacement index was being created.");
            }
        }
    }

    /**
     * Null on either side counts as different, so a column removed since the first read fails the
     * check.
     */
    private static boolean sameColumn(@Nullable SchemaColumn left, @Nullable SchemaColumn right) {
        return left != null && right != null
                && Objects.equals(left.getName(), right.getName())
                && Objects.equals(left.getType(), right.getType());
    }

    /**
     * Polls until the index reports ready; null details, a detailed state containing FAIL or ERROR
     * in any letter case, or the deadline passing each throw. The deadline is checked only before
     * each poll, so the last sleep can overrun it by up to one interval.
     */
    private void awaitReady(DatabricksAiSearchVectorStoreConnection vectorStore,
                            AuthCtx authCtx,
                            String projectKey,
                            String qualifiedIndexName) throws Exception {
        Instant deadline = Instant.now().plus(Duration.ofMinutes(indexRebuildTimeoutMinutes));
        while (Instant.now().isBefore(deadline)) {
            DatabricksHTTPClient.DatabricksAiSearchIndexDetails details =
                    vectorStore.getIndexDetails(authCtx, projectKey, qualifiedIndexName);
            if (details == null) {
                throw new IllegalStateException(
                        "Replacement Databricks AI Search index disappeared during creation.");
            }
            if (details.status != null &&
                    (StringUtils.containsIgnoreCase(details.status.detailedState, "FAIL") ||
                     StringUtils.containsIgnoreCase(details.status.detailedState, "ERROR"))) {
                throw new IllegalStateException(StringUtils.defaultIfBlank(details.status.message,
                        "Replacement Databricks AI Search index failed to become ready."));
            }
            if (details.status != null && Boolean.TRUE.equals(details.status.ready)) {
                return;
            }
            // An InterruptedException from shutdownNow leaves here and fails the pass like any
            // other error, which leads to an attempt to delete the unfinished replacement.
            TimeUnit.SECONDS.sleep(indexRebuildPollingIntervalSeconds);
        }
        throw new IllegalStateException(
                "Timed out waiting for replacement Databricks AI Search index to become ready.");
    }

    /**
     * Example: base "docs" gives "docs_" followed by the generated characters; a blank base
     * becomes "index", and the base is cut to 128 minus the suffix length, keeping at least one
     * base character.
     */
    static String buildReplacementIndexName(String baseName) {
        String suffix = "_" + SecretKeyGenerator.generate(REPLACEMENT_INDEX_SUFFIX_LENGTH);
        String base = StringUtils.defaultIfBlank(baseName, "index");
        int maxBaseLength = Math.max(1, 128 - suffix.length());
        return StringUtils.left(base, maxBaseLength) + suffix;
    }

    /**
     * Deletes the old index through the connection it was built on: the current store when the
     * connection name is unchanged, else the old connection looked up by name; both use the
     * dataset's source project key.
     */
    private void deleteOldIndex(AuthCtx authCtx,
                                DatabricksDatasetCreatedKnowledgeBankService.ResolvedDatasetContext context,
                                String oldConnectionName,
                                String activeQualifiedName,
                                DatabricksAiSearchVectorStoreConnection currentVectorStore) throws Exception {
        if (Objects.equals(oldConnectionName, context.datasetConfig.connection)) {
            currentVectorStore.deleteIndex(authCtx, context.sourceProjectKey, activeQualifiedName);
            return;
        }
        DatabricksConnection oldConnection = databricksDatasetService.getDatabricksConnection(
                authCtx, oldConnectionName);
        new DatabricksAiSearchVectorStoreConnection(oldConnection).deleteIndex(
                authCtx, context.sourceProjectKey, activeQualifiedName);
    }

    /**
     * True if either the Delta table id or the qualified table name differs; a null compares equal
     * only to null.
     */
    static boolean sourceTableChanged(@Nullable String persistedTableId,
                                      @Nullable String persistedSourceTable,
                                      String currentTableId,
                                      String currentSourceTable) {
        return !Objects.equals(persistedTableId, currentTableId)
                || !Objects.equals(persistedSourceTable, currentSourceTable);
    }

    /**
     * Name to column in schema order; a null list gives an empty map, and a repeated name keeps
     * the last column.
     */
    private static Map<String, SchemaColumn> indexSchema(List<SchemaColumn> columns) {
        Map<String, SchemaColumn> result = new LinkedHashMap<>();
        if (columns != null) {
            columns.forEach(column -> result.put(column.getName(), column));
        }
        return result;
    }
}
