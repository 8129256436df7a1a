/*
 * After a job activity finishes in the DONE state, this keeps Snowflake Cortex Search knowledge
 * banks in step with each dataset that activity built. A finished event is narrowed to dataset
 * targets, and each target becomes a resolved dataset context plus the knowledge banks created
 * from it, searched in the dataset's project and in the projects it is exposed to. For each such
 * bank, the persisted projected columns are compared with the dataset's current schema. The bank
 * is then skipped, or its Cortex service is replaced with the surviving columns and the bank saved
 * with a new version snapshot. After a replace, or when none is needed, suspended incremental
 * indexing may be resumed. Failures are logged per dataset target, so one bad target does not stop
 * the others in the same event.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.connections.SnowflakeCortexSearchVectorStoreConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.ActivityDoneEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-event state of its own; everything about an event is passed between methods as
 * parameters, so concurrent events do not share mutable fields here.
 */
@Service
public class SnowflakeDatasetCreatedKnowledgeBankMaintenanceService {
    private static final DKULogger logger = DKULogger.getLogger("dku.knowledgebank.snowflake.dataset.maintenance");

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private RetrievableKnowledgeCRUDService retrievableKnowledgeCRUDService;

    @Autowired
    private KnowledgeBankManagementService knowledgeBankManagementService;

    @Autowired
    private SnowflakeDatasetCreatedKnowledgeBankService snowflakeDatasetCreatedKnowledgeBankService;

    /**
     * Runs once at bean initialisation; from then on every event published on the
     * "job-activity-done" topic is handed to handleActivityDoneEvent through the method reference.
     */
    @PostConstruct
    public void register() {
        pubSubService.subscribe("job-activity-done", this::handleActivityDoneEvent);
    }

    /**
     * Filters the event, then its dataset targets, then resolves and maintains each target in
     * turn. An exception while maintaining one target is caught and logged with the dataset and
     * its linked banks, and the loop carries on with the next target. Resolution errors are
     * already turned into null by tryResolveEligibleDatasetMaintenanceTarget.
     */
    void handleActivityDoneEvent(ActivityDoneEvent event) {
        if (!isEligibleDoneEvent(event)) {
            return;
        }
        List<SerializedJobActivityStatus.SerializedTargetDS> datasetTargets = getEligibleDatasetTargets(event.status.targets);
        if (datasetTargets.isEmpty()) {
            return;
        }
        // One internal admin context is built per event and used for every target, every privilege
        // check and every Snowflake call below, not the identity of the job's requester.
        DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
        for (SerializedJobActivityStatus.SerializedTargetDS target : datasetTargets) {
            EligibleDatasetMaintenanceTarget eligibleTarget =
                    tryResolveEligibleDatasetMaintenanceTarget(authCtx, event.jobDef.projectKey, target);
            if (eligibleTarget == null) {
                continue;
            }
            try {
                maintainDatasetKnowledgeBanks(authCtx, event, eligibleTarget);
            } catch (Exception e) {
                logger.warnV(e,
                        "Failed Snowflake KB maintenance after dataset rebuild for dataset %s and linked KBs %s",
                        eligibleTarget.resolvedContext.datasetLoc.getFullName(),
                        eligibleTarget.linkedKnowledgeBanks.stream().map(TaggableObjectsService.TaggableObject::getFullId).toList());
            }
        }
    }

    /**
     * Wraps resolution so that any exception becomes a logged warning and a null result, which the
     * caller treats as "skip this target"; a null target is logged with a null id rather than
     * failing again.
     */
    @Nullable
    EligibleDatasetMaintenanceTarget tryResolveEligibleDatasetMaintenanceTarget(
            DSSAuthCtx authCtx,
            String projectKey,
            SerializedJobActivityStatus.SerializedTargetDS target) {
        try {
            return resolveEligibleDatasetMaintenanceTarget(authCtx, projectKey, target);
        } catch (Exception e) {
            // Any resolution failure is logged and skips this target.
            logger.warnV(e,
                    "Failed to resolve Snowflake KB maintenance target %s in project %s",
                    target == null ? null : target.id,
                    projectKey);
            return null;
        }
    }

    /**
     * Returns null rather than throwing for each reason a target is not maintained: null,
     * non-dataset or blank-id targets, datasets whose context cannot be resolved, datasets whose
     * config mode is not "table", and datasets with no linked knowledge bank. The first check
     * repeats the target filter, so this method can be called directly with unfiltered targets.
     */
    @Nullable
    EligibleDatasetMaintenanceTarget resolveEligibleDatasetMaintenanceTarget(
            DSSAuthCtx authCtx,
            String projectKey,
            SerializedJobActivityStatus.SerializedTargetDS target) throws Exception {
        if (target == null || target.type != FlowComputable.FCType.DATASET || StringUtils.isBlank(target.id)) {
            return null;
        }
        // The target id is resolved against the job's project key; from here on the dataset's own
        // project key and id from datasetLoc are used, not the job's.
        AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, target.id);
        SnowflakeDatasetCreatedKnowledgeBankService.ResolvedDatasetContext resolvedContext =
                resolveMaintenanceDatasetContext(authCtx, datasetLoc);
        if (resolvedContext == null || !"table".equals(resolvedContext.datasetConfig.mode)) {
            return null;
        }
        // Bank lookup comes after the mode check, so datasets in other modes never trigger the
        // cross-project scan.
        List<RetrievableKnowledge> linkedKnowledgeBanks = findLinkedKnowledgeBanks(datasetLoc);
        if (linkedKnowledgeBanks.isEmpty()) {
            return null;
        }
        return new EligibleDatasetMaintenanceTarget(resolvedContext, linkedKnowledgeBanks);
    }

    /**
     * Joins or opens a read transaction for the lookup, with READ_CONF checked against the given
     * auth context. An IllegalArgumentException from the lookup is turned into null, meaning "not
     * eligible"; any other exception propagates to tryResolveEligibleDatasetMaintenanceTarget,
     * which logs it.
     */
    SnowflakeDatasetCreatedKnowledgeBankService.@Nullable ResolvedDatasetContext resolveMaintenanceDatasetContext(
            DSSAuthCtx authCtx,
            AnyLoc datasetLoc) throws Exception {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return snowflakeDatasetCreatedKnowledgeBankService.resolveDatasetContext(
                    authCtx,
                    datasetLoc.getProjectKey(),
                    datasetLoc.getId(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The dataset's current schema is indexed by column name once and shared by all linked banks.
     * An exception from one bank stops the remaining banks of this dataset and skips the
     * "Finished" log; handleActivityDoneEvent catches it.
     */
    void maintainDatasetKnowledgeBanks(
            DSSAuthCtx authCtx,
            ActivityDoneEvent event,
            EligibleDatasetMaintenanceTarget eligibleTarget) throws Exception {
        logger.infoV(
                "Starting Snowflake KB maintenance after dataset rebuild: jobId=%s projectKey=%s activityId=%s dataset=%s linkedKnowledgeBanks=%s",
                getJobId(event),
                getProjectKey(event),
                event.status.activityId,
                eligibleTarget.resolvedContext.datasetLoc.getFullName(),
                eligibleTarget.linkedKnowledgeBanks.stream().map(TaggableObjectsService.TaggableObject::getFullId).toList());
        Map<String, SchemaColumn> currentSchemaByName =
                indexSchemaColumns(eligibleTarget.resolvedContext.serializedDataset.getSchema());
        for (RetrievableKnowledge knowledgeBank : eligibleTarget.linkedKnowledgeBanks) {
            maintainKnowledgeBank(authCtx, eligibleTarget.resolvedContext, currentSchemaByName, knowledgeBank);
        }
        logger.infoV(
                "Finished Snowflake KB maintenance after dataset rebuild: jobId=%s projectKey=%s activityId=%s dataset=%s",
                getJobId(event),
                getProjectKey(event),
                event.status.activityId,
                eligibleTarget.resolvedContext.datasetLoc.getFullName());
    }

    /**
     * Checks the dataset's own project first, then every project it is exposed to. The
     * LinkedHashSet keeps that order and drops the owner project if the exposition list repeats
     * it. In each project the expected reference is the dataset's smart name as seen from that
     * project. A bank in an exposed project therefore matches only if it stores exactly the name
     * getSmartName returns for that project.
     */
    List<RetrievableKnowledge> findLinkedKnowledgeBanks(AnyLoc datasetLoc) throws Exception {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            Set<String> candidateProjects = new LinkedHashSet<>();
            candidateProjects.add(datasetLoc.getProjectKey());
            candidateProjects.addAll(projectsService.getObjectExpositionTargetProjects(datasetLoc.getProjectKey(), datasetLoc.getId()));

            List<RetrievableKnowledge> knowledgeBanks = new ArrayList<>();
            for (String candidateProject : candidateProjects) {
                String expectedDatasetRef = datasetLoc.getSmartName(candidateProject);
                for (RetrievableKnowledge knowledgeBank : retrievableKnowledgeDAO.listUnsafe(candidateProject)) {
                    if (!isDatasetCreatedSnowflakeKnowledgeBank(knowledgeBank)) {
                        continue;
                    }
                    // trimToNull makes surrounding whitespace irrelevant and turns a blank
                    // reference into null, which never equals the non-null expected name.
                    if (!Objects.equals(StringUtils.trimToNull(knowledgeBank.sourceDatasetRef), expectedDatasetRef)) {
                        continue;
                    }
                    knowledgeBanks.add(knowledgeBank);
                }
            }
            return knowledgeBanks;
        }
    }

    /**
     * Per-bank maintenance in a fixed order: check the persisted config, decide, skip entirely if
     * the content column is unusable, recreate if needed, then always run the resume check. A
     * fresh vector store connection is built for each bank from the resolved context's Snowflake
     * connection.
     */
    private void maintainKnowledgeBank(
            DSSAuthCtx authCtx,
            SnowflakeDatasetCreatedKnowledgeBankService.ResolvedDatasetContext resolvedContext,
            Map<String, SchemaColumn> currentSchemaByName,
            RetrievableKnowledge knowledgeBank) throws Exception {
        logger.infoV(
                "Maintaining Snowflake KB %s for dataset %s",
                knowledgeBank.getFullId(),
                resolvedContext.datasetLoc.getFullName());
        // With no persisted projected columns there is nothing to compare against the schema, so
        // neither recreate nor resume runs. This guard also covers maybeResumeSuspendedIndexing
        // and updateKnowledgeBankProjectedSchema, which dereference
        // snowflakeDatasetServiceDefinition without checking it.
        if (knowledgeBank.snowflakeDatasetServiceDefinition == null
                || knowledgeBank.snowflakeDatasetServiceDefinition.projectedColumns == null
                || knowledgeBank.snowflakeDatasetServiceDefinition.projectedColumns.isEmpty()) {
            logger.warn("Skipping Snowflake KB maintenance for " + knowledgeBank.getFullId()
                    + ": persisted Snowflake service config is missing.");
            return;
        }
        logger.infoV(
                "Persisted Snowflake config for KB %s: refreshMode=%s projectedColumns=%s",
                knowledgeBank.getFullId(),
                knowledgeBank.snowflakeDatasetServiceDefinition.refreshMode,
                knowledgeBank.snowflakeDatasetServiceDefinition.projectedColumns.stream()
                        .map(column -> column.sourceName + "->" + column.projectedName + ":" + column.type
                                + (column.content ? "[content]" : ""))
                        .toList());

        // The persisted column records are converted to ProjectedColumn values so the decision
        // logic can compare them with the current schema columns.
        MaintenanceDecision decision = assessMaintenanceDecision(
                SnowflakeDatasetCreatedKnowledgeBankService.toProjectedColumns(
                        knowledgeBank.snowflakeDatasetServiceDefinition.projectedColumns),
                currentSchemaByName);
        logger.infoV(
                "Maintenance decision for KB %s: skip=%s recreate=%s contentColumn=%s survivingProjectedColumns=%s",
                knowledgeBank.getFullId(),
                decision.skipRecreateAndResume,
                decision.recreateNeeded,
                decision.contentSourceName,
                decision.survivingProjectedColumns.stream()
                        .map(column -> column.sourceName() + "->" + column.normalizedName() + ":" + column.type()
                                + (column.isContent() ? "[content]" : ""))
                        .toList());
        // A skip decision returns before the resume check too, so a bank whose content column
        // vanished or stopped being STRING is left untouched.
        if (decision.skipRecreateAndResume) {
            logger.warn("Skipping Snowflake KB maintenance for " + knowledgeBank.getFullId()
                    + ": content column '" + decision.contentSourceName + "' is missing or no longer usable on dataset "
                    + resolvedContext.datasetLoc.getFullName() + ".");
            return;
        }

        SnowflakeCortexSearchVectorStoreConnection vectorStoreConnection =
                new SnowflakeCortexSearchVectorStoreConnection(resolvedContext.snowflakeConnection);
        if (decision.recreateNeeded) {
            logger.infoV(
                    "Recreate is required for KB %s",
                    knowledgeBank.getFullId());
            recreateKnowledgeBankService(authCtx, resolvedContext, vectorStoreConnection, knowledgeBank, decision.survivingProjectedColumns);
        } else {
            logger.infoV(
                    "No recreate is needed for KB %s",
                    knowledgeBank.getFullId());
        }
        // Runs after any recreate, so the resume check sees the service state after the replace;
        // it also runs when no recreate was needed.
        maybeResumeSuspendedIndexing(authCtx, resolvedContext, vectorStoreConnection, knowledgeBank);
        logger.infoV(
                "Finished maintenance for KB %s",
                knowledgeBank.getFullId());
    }

    /**
     * Reads the live service first. The live warehouse, target lag and embedding model win; the
     * persisted values are used only where the live ones are blank. If the service is not found,
     * this returns without touching the bank, and the caller still runs the resume check. The
     * Snowflake statement runs before any in-memory or stored change, so if it throws, the bank is
     * neither modified nor saved.
     */
    private void recreateKnowledgeBankService(
            DSSAuthCtx authCtx,
            SnowflakeDatasetCreatedKnowledgeBankService.ResolvedDatasetContext resolvedContext,
            SnowflakeCortexSearchVectorStoreConnection vectorStoreConnection,
            RetrievableKnowledge knowledgeBank,
            List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> survivingProjectedColumns) throws Exception {
        logger.infoV(
                "Fetching live Cortex service details before recreate for KB %s service=%s",
                knowledgeBank.getFullId(),
                getConfiguredServiceName(knowledgeBank));
        SnowflakeCortexSearchVectorStoreConnection.CortexSearchServiceDetails serviceDetails = vectorStoreConnection.getServiceDetails(
                authCtx,
                resolvedContext.sourceProjectKey,
                getConfiguredServiceName(knowledgeBank),
                knowledgeBank.catalog,
                knowledgeBank.schema);
        if (serviceDetails == null) {
            logger.warn("Skipping Snowflake KB auto-recreate for " + knowledgeBank.getFullId()
                    + ": Cortex service '" + getConfiguredServiceName(knowledgeBank) + "' could not be found.");
            return;
        }
        logger.infoV(
                "Resolved live Cortex service details for KB %s: qualifiedName=%s warehouse=%s targetLag=%s embeddingModel=%s indexingState=%s indexingError=%s",
                knowledgeBank.getFullId(),
                serviceDetails.qualifiedName,
                serviceDetails.warehouse,
                serviceDetails.targetLag,
                serviceDetails.embeddingModel,
                serviceDetails.indexingState,
                serviceDetails.indexingError);

        // Example: a blank live target lag with no persisted lag value or unit falls back to
        // formatTargetLag(1, "hours").
        String targetLag = StringUtils.defaultIfBlank(serviceDetails.targetLag,
                getPersistedTargetLag(knowledgeBank.snowflakeDatasetServiceDefinition));
        // The same canonical list feeds both the create-or-replace statement and the persisted
        // columns written later, so the stored bank describes exactly what was sent to Snowflake.
        List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> canonicalProjectedColumns =
                SnowflakeDatasetCreatedKnowledgeBankService.canonicalizeProjectedColumns(survivingProjectedColumns);
        String embeddingModel = SnowflakeDatasetCreatedKnowledgeBankService.normalizeSupportedEmbeddingModel(
                StringUtils.defaultIfBlank(serviceDetails.embeddingModel,
                        knowledgeBank.snowflakeDatasetServiceDefinition.embeddingModel));
        // Unlike the warehouse, lag and model, the refresh mode comes only from the persisted
        // definition.
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode =
                SnowflakeDatasetCreatedKnowledgeBankService.normalizeSupportedRefreshMode(
                        knowledgeBank.snowflakeDatasetServiceDefinition.refreshMode);
        SnowflakeDatasetCreatedKnowledgeBankService.PreparedServiceStatement recreateStatement =
                snowflakeDatasetCreatedKnowledgeBankService.buildPreparedCreateOrReplaceServiceStatement(
                        resolvedContext,
                        serviceDetails.qualifiedName,
                        StringUtils.defaultIfBlank(serviceDetails.warehouse, knowledgeBank.snowflakeDatasetServiceDefinition.warehouse),
                        canonicalProjectedColumns,
                        targetLag,
                        embeddingModel,
                        refreshMode);
        logger.infoV(
                "Executing Cortex service recreate for KB %s: service=%s warehouse=%s targetLag=%s refreshMode=%s projectedColumns=%s",
                knowledgeBank.getFullId(),
                serviceDetails.qualifiedName,
                StringUtils.defaultIfBlank(serviceDetails.warehouse, knowledgeBank.snowflakeDatasetServiceDefinition.warehouse),
                targetLag,
                refreshMode,
                canonicalProjectedColumns.stream()
                        .map(column -> column.sourceName() + "->" + column.normalizedName() + ":" + column.type()
                                + (column.isContent() ? "[content]" : ""))
                        .toList());
        snowflakeDatasetCreatedKnowledgeBankService.executePreparedServiceStatement(
                authCtx,
                resolvedContext.sourceProjectKey,
                resolvedContext.sourceProjectKey,
                vectorStoreConnection.getConnectionName(),
                recreateStatement);
        logger.infoV(
                "Cortex service recreate completed for KB %s",
                knowledgeBank.getFullId());

        // Mutates the bank object loaded by findLinkedKnowledgeBanks; the save below writes that
        // mutated instance.
        updateKnowledgeBankProjectedSchema(knowledgeBank, canonicalProjectedColumns);
        logger.infoV(
                "Updated in-memory KB schema after recreate for %s: metadataColumns=%s",
                knowledgeBank.getFullId(),
                knowledgeBank.metadataColumnsSchema == null ? List.of() :
                        knowledgeBank.metadataColumnsSchema.stream().map(RetrievableKnowledge::getMetadataColumnKey).toList());
        RetrievableKnowledge savedKnowledgeBank;
        // The save and commit happen inside one write transaction. The version snapshot is taken
        // afterwards from the instance the save returned, outside the transaction.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            savedKnowledgeBank = retrievableKnowledgeCRUDService.save(knowledgeBank, false);
            t.commit("Updated Snowflake KB " + knowledgeBank.getFullId() + " after dataset rebuild");
        }
        knowledgeBankManagementService.saveNewVersionSnapshot(authCtx, savedKnowledgeBank);
        logger.infoV(
                "Persisted KB %s and wrote a new version snapshot after recreate",
                knowledgeBank.getFullId());
    }

    /**
     * Resumes indexing only when every check passes, in this order: refresh mode is INCREMENTAL,
     * change tracking inspection returns ENABLED, the live service is found, its indexing state is
     * SUSPENDED (case-insensitive), and its indexing error mentions change tracking. Each failed
     * check logs its reason and returns. A blank indexName throws IllegalStateException from
     * getConfiguredServiceName, and that propagates to the caller.
     */
    private void maybeResumeSuspendedIndexing(
            DSSAuthCtx authCtx,
            SnowflakeDatasetCreatedKnowledgeBankService.ResolvedDatasetContext resolvedContext,
            SnowflakeCortexSearchVectorStoreConnection vectorStoreConnection,
            RetrievableKnowledge knowledgeBank) throws Exception {
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode =
                SnowflakeDatasetCreatedKnowledgeBankService.normalizeSupportedRefreshMode(
                        knowledgeBank.snowflakeDatasetServiceDefinition.refreshMode);
        if (refreshMode != RetrievableKnowledge.SnowflakeCortexServiceRefreshMode.INCREMENTAL) {
            logger.infoV(
                    "Skipping resume check for KB %s because refresh mode is %s",
                    knowledgeBank.getFullId(),
                    refreshMode);
            return;
        }
        SnowflakeDatasetCreatedKnowledgeBankService.ChangeTrackingStatus changeTrackingStatus =
                snowflakeDatasetCreatedKnowledgeBankService.inspectIncrementalChangeTracking(authCtx, resolvedContext);
        logger.infoV(
                "Change tracking inspection result for KB %s on dataset %s: %s",
                knowledgeBank.getFullId(),
                resolvedContext.datasetLoc.getFullName(),
                changeTrackingStatus);
        if (changeTrackingStatus != SnowflakeDatasetCreatedKnowledgeBankService.ChangeTrackingStatus.ENABLED) {
            logger.infoV(
                    "Skipping resume for KB %s because change tracking is not enabled",
                    knowledgeBank.getFullId());
            return;
        }

        // Live details are fetched again here, even right after a recreate, so the decision uses
        // the service's current states.
        SnowflakeCortexSearchVectorStoreConnection.CortexSearchServiceDetails serviceDetails = vectorStoreConnection.getServiceDetails(
                authCtx,
                resolvedContext.sourceProjectKey,
                getConfiguredServiceName(knowledgeBank),
                knowledgeBank.catalog,
                knowledgeBank.schema);
        if (serviceDetails == null) {
            logger.infoV(
                    "Skipping resume for KB %s because live Cortex service details could not be retrieved",
                    knowledgeBank.getFullId());
            return;
        }
        logger.infoV(
                "Resume evaluation for KB %s: indexingState=%s servingState=%s indexingError=%s",
                knowledgeBank.getFullId(),
                serviceDetails.indexingState,
                serviceDetails.servingState,
                serviceDetails.indexingError);
        // defaultString turns a null state into "", which is never SUSPENDED, so an unknown state
        // means no resume.
        if (!"SUSPENDED".equalsIgnoreCase(StringUtils.defaultString(serviceDetails.indexingState))) {
            logger.infoV(
                    "Skipping resume for KB %s because indexing state is not SUSPENDED",
                    knowledgeBank.getFullId());
            return;
        }
        if (!isChangeTrackingRelatedIndexingError(serviceDetails.indexingError)) {
            logger.infoV(
                    "Skipping resume for KB %s because indexing error is not change-tracking-related",
                    knowledgeBank.getFullId());
            return;
        }
        logger.infoV(
                "Resuming indexing for KB %s service=%s",
                knowledgeBank.getFullId(),
                getConfiguredServiceName(knowledgeBank));
        vectorStoreConnection.resumeIndexing(
                authCtx,
                resolvedContext.sourceProjectKey,
                getConfiguredServiceName(knowledgeBank),
                knowledgeBank.catalog,
                knowledgeBank.schema);
        logger.infoV(
                "Resume indexing call completed for KB %s",
                knowledgeBank.getFullId());
    }

    /**
     * Rebuilds the content mapping, metadata schema and persisted projected columns from the
     * surviving columns, keeping the user's earlier filterable choices. A field with no earlier
     * entry keeps the builder's default. A field with an earlier entry stays filterable only if
     * its type is filterable by default and it was filterable before. Example: a field that was
     * filterable but whose new type is not filterable by default ends up not filterable.
     */
    private void updateKnowledgeBankProjectedSchema(
            RetrievableKnowledge knowledgeBank,
            List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> projectedColumns) {
        // Earlier choices must be captured before metadataColumnsSchema is replaced below; they
        // are keyed by getMetadataColumnKey, the same key used to look them up.
        Map<String, Boolean> selectedFilterableByStorageName = new LinkedHashMap<>();
        if (knowledgeBank.metadataColumnsSchema != null) {
            for (RetrievableKnowledge.Field field : knowledgeBank.metadataColumnsSchema) {
                selectedFilterableByStorageName.put(
                        RetrievableKnowledge.getMetadataColumnKey(field),
                        field.filterable);
            }
        }
        SnowflakeDatasetCreatedKnowledgeBankService.InitialKnowledgeBankSchema initialSchema =
                SnowflakeDatasetCreatedKnowledgeBankService.buildInitialKnowledgeBankSchema(projectedColumns);
        // An existing mapping keeps all of its other settings; only its content entry is replaced
        // with the one built for the new columns.
        if (knowledgeBank.columnMapping == null) {
            knowledgeBank.columnMapping = initialSchema.columnMapping;
        } else {
            knowledgeBank.columnMapping.content = initialSchema.columnMapping.content;
        }
        knowledgeBank.metadataColumnsSchema = initialSchema.metadataColumnsSchema.stream()
                .map(field -> {
                    Boolean previousSelection = selectedFilterableByStorageName.get(RetrievableKnowledge.getMetadataColumnKey(field));
                    if (previousSelection == null) {
                        return field;
                    }
                    return field.withFilterable(
                            SnowflakeCortexSearchVectorStoreConnection.isFilterableByDefault(field.getType())
                                    && previousSelection);
                })
                .toList();
        // The persisted projected columns are overwritten last, so later maintenance runs compare
        // against the columns just sent to Snowflake.
        knowledgeBank.snowflakeDatasetServiceDefinition.projectedColumns = projectedColumns.stream()
                .map(SnowflakeDatasetCreatedKnowledgeBankService::toPersistedProjectedColumn)
                .toList();
    }

    /**
     * Pure, static decision with no I/O. The content column is the first persisted column flagged
     * as content; if there is none, or it is absent from the schema or no longer STRING, the
     * result is a skip. Other columns that are missing or of an unsupported type are dropped, and
     * columns whose type changed are kept with the new type; either case sets recreateNeeded.
     * Example: persisted body (content), a and b; the schema has body STRING, a with a different
     * primitive type and no b. The survivors are body and a with its new type, and recreate is
     * set.
     */
    static MaintenanceDecision assessMaintenanceDecision(
            List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> persistedProjectedColumns,
            Map<String, SchemaColumn> currentSchemaByName) {
        SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn contentColumn = persistedProjectedColumns.stream()
                .filter(SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn::isContent)
                .findFirst()
                .orElse(null);
        if (contentColumn == null) {
            return MaintenanceDecision.skip(null);
        }

        SchemaColumn currentContentColumn = currentSchemaByName.get(contentColumn.sourceName());
        if (currentContentColumn == null || !isUsableContentColumn(currentContentColumn.getType())) {
            return MaintenanceDecision.skip(contentColumn.sourceName());
        }

        boolean recreateNeeded = false;
        List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> survivingProjectedColumns = new ArrayList<>();
        // The content column always comes first among the survivors and takes its current type; a
        // change in its recorded type alone never sets recreateNeeded.
        survivingProjectedColumns.add(new SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn(
                contentColumn.sourceName(),
                contentColumn.normalizedName(),
                currentContentColumn.getType(),
                true));

        for (SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn projectedColumn : persistedProjectedColumns) {
            // Every content-flagged column is skipped here, so only the first one found above is
            // carried over.
            if (projectedColumn.isContent()) {
                continue;
            }
            SchemaColumn currentColumn = currentSchemaByName.get(projectedColumn.sourceName());
            if (currentColumn == null || !isSupportedAttributeType(currentColumn.getType())) {
                recreateNeeded = true;
                continue;
            }
            if (!Objects.equals(currentColumn.getType(), projectedColumn.type())) {
                recreateNeeded = true;
            }
            // Normalized names are kept from the persisted columns, so a surviving column keeps
            // its projected name even when its type changes.
            survivingProjectedColumns.add(new SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn(
                    projectedColumn.sourceName(),
                    projectedColumn.normalizedName(),
                    currentColumn.getType(),
                    false));
        }

        return MaintenanceDecision.recreate(recreateNeeded, contentColumn.sourceName(), survivingProjectedColumns);
    }

    /**
     * Only STRING qualifies as content; a null type is rejected.
     */
    private static boolean isUsableContentColumn(@Nullable Type type) {
        return type == Type.STRING;
    }

    /**
     * Accepts only non-null primitive types that are not geo types; anything else drops the
     * attribute column and forces a recreate.
     */
    private static boolean isSupportedAttributeType(@Nullable Type type) {
        return type != null && type.isPrimitive() && !type.isGeo();
    }

    /**
     * Case-insensitive substring match on "change tracking"; a null error becomes "" and never
     * matches.
     */
    private static boolean isChangeTrackingRelatedIndexingError(@Nullable String indexingError) {
        return StringUtils.containsIgnoreCase(StringUtils.defaultString(indexingError), "change tracking");
    }

    /**
     * The bank's indexName is used as the Cortex Search service name. A blank value throws
     * IllegalStateException, which aborts that bank's maintenance and is logged by
     * handleActivityDoneEvent.
     */
    private static String getConfiguredServiceName(RetrievableKnowledge knowledgeBank) {
        if (StringUtils.isBlank(knowledgeBank.indexName)) {
            throw new IllegalStateException("Snowflake Cortex Search service name is missing.");
        }
        return knowledgeBank.indexName;
    }

    /**
     * Null-safe accessor used only for log messages, so logging cannot throw on a partial event.
     */
    private static @Nullable String getJobId(@Nullable ActivityDoneEvent event) {
        return event != null && event.jobDef != null ? event.jobDef.id : null;
    }

    private static @Nullable String getProjectKey(@Nullable ActivityDoneEvent event) {
        return event != null && event.jobDef != null ? event.jobDef.projectKey : null;
    }

    /**
     * Only events in the DONE state with both a job definition and a status pass; any other state
     * is ignored.
     */
    private static boolean isEligibleDoneEvent(@Nullable ActivityDoneEvent event) {
        return event != null
                && event.jobDef != null
                && event.status != null
                && event.status.state == ActivityState.DONE;
    }

    /**
     * Returns a new list of the DATASET targets with non-blank ids; null entries are dropped, and
     * null or empty input gives an immutable empty list.
     */
    private static List<SerializedJobActivityStatus.SerializedTargetDS> getEligibleDatasetTargets(@Nullable List<SerializedJobActivityStatus.SerializedTargetDS> targets) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }
        List<SerializedJobActivityStatus.SerializedTargetDS> datasetTargets = new ArrayList<>();
        for (SerializedJobActivityStatus.SerializedTargetDS target : targets) {
            if (target != null && target.type == FlowComputable.FCType.DATASET && StringUtils.isNotBlank(target.id)) {
                datasetTargets.add(target);
            }
        }
        return datasetTargets;
    }

    /**
     * Missing persisted values default to 1 and "hours", so a definition with neither set yields
     * formatTargetLag(1, "hours").
     */
    private static String getPersistedTargetLag(RetrievableKnowledge.SnowflakeDatasetServiceDefinition definition) {
        int targetLagValue = definition.targetLagValue == null ? 1 : definition.targetLagValue;
        String targetLagUnit = StringUtils.defaultIfBlank(definition.targetLagUnit, "hours");
        return SnowflakeDatasetCreatedKnowledgeBankService.formatTargetLag(targetLagValue, targetLagUnit);
    }

    /**
     * Null-safe; a bank must both use the Snowflake Cortex Search store type and report that it
     * was created from a dataset.
     */
    private static boolean isDatasetCreatedSnowflakeKnowledgeBank(RetrievableKnowledge knowledgeBank) {
        return knowledgeBank != null
                && knowledgeBank.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH
                && knowledgeBank.isCreatedFromDataset();
    }

    /**
     * If two columns share a name, the later one wins. A null schema or null column list gives an
     * empty map, so every linked bank is then skipped because its content column cannot be found.
     */
    private static Map<String, SchemaColumn> indexSchemaColumns(@Nullable Schema schema) {
        Map<String, SchemaColumn> schemaByName = new LinkedHashMap<>();
        if (schema == null || schema.getColumns() == null) {
            return schemaByName;
        }
        for (SchemaColumn column : schema.getColumns()) {
            schemaByName.put(column.getName(), column);
        }
        return schemaByName;
    }

    /**
     * Pairs a resolved dataset context with its linked banks; it is only built when that list is
     * non-empty.
     */
    static class EligibleDatasetMaintenanceTarget {
        final SnowflakeDatasetCreatedKnowledgeBankService.ResolvedDatasetContext resolvedContext;
        final List<RetrievableKnowledge> linkedKnowledgeBanks;

        EligibleDatasetMaintenanceTarget(
                SnowflakeDatasetCreatedKnowledgeBankService.ResolvedDatasetContext resolvedContext,
                List<RetrievableKnowledge> linkedKnowledgeBanks) {
            this.resolvedContext = resolvedContext;
            this.linkedKnowledgeBanks = linkedKnowledgeBanks;
        }
    }

    /**
     * skipRecreateAndResume set means nothing is done for the bank. Otherwise recreateNeeded
     * decides whether the service is replaced with survivingProjectedColumns before the resume
     * check.
     */
    static class MaintenanceDecision {
        final boolean recreateNeeded;
        final boolean skipRecreateAndResume;
        final @Nullable String contentSourceName;
        final List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> survivingProjectedColumns;

        private MaintenanceDecision(
                boolean recreateNeeded,
                boolean skipRecreateAndResume,
                @Nullable String contentSourceName,
                List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> survivingProjectedColumns) {
            this.recreateNeeded = recreateNeeded;
            this.skipRecreateAndResume = skipRecreateAndResume;
            this.contentSourceName = contentSourceName;
            this.survivingProjectedColumns = survivingProjectedColumns;
        }

        /**
         * Used for every non-skip outcome, including recreateNeeded false, where the surviving
         * columns are built but not used.
         */
        static MaintenanceDecision recreate(
                boolean recreateNeeded,
                @Nullable String contentSourceName,
                List<SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn> survivingProjectedColumns) {
            return new MaintenanceDecision(recreateNeeded, false, contentSourceName, survivingProjectedColumns);
        }

        /**
         * A skip carries an empty column list and only the content source name, which may be null,
         * for the warning message.
         */
        static MaintenanceDecision skip(@Nullable String contentSourceName) {
            return new MaintenanceDecision(false, true, contentSourceName, List.of());
        }
    }
}
