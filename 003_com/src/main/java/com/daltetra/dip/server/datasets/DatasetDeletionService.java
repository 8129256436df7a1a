/*
 * Spring service that clears and deletes datasets on the server side. The clearing methods build
 * on each other: clearCache_NT empties the in-memory, disk sample, chart and statistics caches;
 * clearCacheAndStatus_NT adds flow timestamps; clearDatasetData_NT adds the Hive table and the
 * stored data; and clearDatasetForDeletion_NT picks one of these from the deletion options.
 * computeDeletionImpact walks the flow graph to list the recipes, labeling tasks, downstream
 * datasets, analyses and worksheets a deletion reaches, and performDeletion acts on that list.
 * Most steps catch their own failures: cache failures become warnings, and Hive or data failures
 * become fatal messages in the returned InfoMessages. The service also listens for dataset-change
 * events and clears the caches of the changed dataset.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.eda.compute.sampling.SampleMappingService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.MetastoreSynchronizationUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.AvailableDeletionOptions;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedAnalysis;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataset;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedLabelingTask;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedWorksheet;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TwitterConnectorsService;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

@Service
public class DatasetDeletionService implements DSSEventListener<DatasetChangedEvent> {

    private static final DKULogger logger = DKULogger.getLogger("dku.server.datasets");

    @Autowired private DatasetsDAO datasetsDAO;

    @Autowired private DatasetAccessService datasetAccessService;

    @Autowired private TransactionService transactionService;

    @Autowired private RecipesDAO recipesDAO;

    @Autowired private LabelingTasksDAO labelingTasksDAO;

    @Autowired private RecipeSaveService recipesSaveService;

    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;

    @Autowired private PivotTablesService pivotTablesService;

    @Autowired private ExploresService exploresService;

    @Autowired private AnalysisCRUDService analysisCRUDService;

    @Autowired private TwitterConnectorsService twitterConnectorsService;

    @Autowired private DataService dataService;

    @Autowired private PubSubService pubSub;

    @Autowired private FlowExecutionService2 flowExecService;

    @Autowired private FlowGraphService graphService;

    @Autowired private InsightsService insightsService;

    /**
     * Job records for a whole dataset or for one partition are cleared through this before the
     * data itself is dropped.
     */
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired private ScenariosService scenariosService;

    @Autowired private WorksheetsService worksheetsService;

    /**
     * A cleared dataset is registered here when canBeAdded accepts it.
     */
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    @Autowired private MetastoreInspectionService metastoreInspectionService;

    @Autowired private SampleMappingService sampleMappingService;

    /**
     * Sharing of a deleted dataset is removed through this during a standalone deletion.
     */
    @Autowired private ExposedObjectsService exposedObjectsService;

    /**
     * Starts from a new empty impact and merges each entry into it in list order; an empty list
     * gives an empty impact, and a null list throws NullPointerException in the loop.
     */
    public static TaggableObjectsDeletionService.DeletionImpact merge(List<TaggableObjectsDeletionService.DeletionImpact> impacts) {
        final TaggableObjectsDeletionService.DeletionImpact global = new TaggableObjectsDeletionService.DeletionImpact();
        for (TaggableObjectsDeletionService.DeletionImpact i : impacts) {
            global.merge(i);
        }
        return global;
    }

    /**
     * Runs after the fields are injected, because pubSub is only set by then; from then on, events
     * published under the dataset-change name are delivered to on.
     */
    @PostConstruct
    public void installListener() {
        pubSub.subscribe("dataset-change", this);
    }

    /**
     * Runs four independent cache clears, each in its own try block, so a failure in one still
     * lets the later ones run. Each failure is logged and added as a warning with
     * WARN_DATASET_DELETION_INTERNAL_ERROR, and all warnings are returned together in one
     * InfoMessages.
     */
    public InfoMessage.InfoMessages clearCache_NT(Dataset dataset) {
        // Checked before any work, so every clear below runs with no transaction attached.
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Clearing all caches for " + dataset.getFullName());
        InfoMessage.InfoMessages dr = new InfoMessage.InfoMessages();
        // 1/ clear RAM cache
        try {
            dataService.invalidateCache(DatasetLocUtils.resolveFull(dataset.getFullName()));
        } catch (Exception e) {
            logger.warn("Failed to clear RAM cache", e);
            dr.withWarningV(DatasetCodes.WARN_DATASET_DELETION_INTERNAL_ERROR, "Unable to clear RAM cache for dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
        }
        // 2/ clear disk sample cache
        try {
            SampleBuilder.clearSamples(dataset);
        } catch (Exception e) {
            logger.warn("Failed to clear disk cache", e);
            dr.withWarningV(DatasetCodes.WARN_DATASET_DELETION_INTERNAL_ERROR, "Unable to clear disk cache for dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
        }
        // 3/ chart caches
        try {
            pivotTablesService.invalidateCache(dataset);
        } catch (Exception e) {
            logger.warn("Failed to clear chart cache", e);
            dr.withWarningV(DatasetCodes.WARN_DATASET_DELETION_INTERNAL_ERROR, "Unable to clear chart cache for dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
        }

        // 4/ stats cache
        try {
            sampleMappingService.removeDatasetSamples(dataset.getLoc());
        } catch (Exception e) {
            logger.warn("Failed to clear statistics cache", e);
            dr.withWarningV(DatasetCodes.WARN_DATASET_DELETION_INTERNAL_ERROR, "Unable to clear statistics cache for dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
        }
        return dr;
    }

    /**
     * Appends to the object returned by clearCache_NT, so the caller gets cache and timestamp
     * warnings together. The timestamps are cleared for the whole dataset, not per partition.
     */
    public InfoMessage.InfoMessages clearCacheAndStatus_NT(Dataset dataset) {
        TransactionContext.assertNoAttachedTransaction();
        InfoMessage.InfoMessages ret = clearCache_NT(dataset);

        // 5/ clear timestamps
        try {
            flowExecService.clearTimestampsForDataset(DatasetLocUtils.resolveFull(dataset.getFullName()));
        } catch (Exception e) {
            logger.warn("Failed to clear timestamps", e);
            ret.withWarningV(DatasetCodes.WARN_DATASET_DELETION_INTERNAL_ERROR, "Unable to clear flow state for dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
        }
        return ret;
    }

    /**
     * Clears what the backend keeps about a dataset whose data is already gone: its caches, then
     * its flow timestamps, for all partitions when partitionIds is null, else for those given.
     */
    public InfoMessage.InfoMessages clearResources_NT(Dataset dataset, @Nullable List<String> partitionIds) throws Exception {
        if (partitionIds == null) {
            return clearCacheAndStatus_NT(dataset);
        }
        InfoMessage.InfoMessages ret = clearCache_NT(dataset);
        // In this partition branch, a failure while clearing timestamps is not caught and reaches
        // the caller, unlike in the whole-dataset branch.
        flowExecService.clearTimestampsForDatasetPartitions(DatasetLocUtils.resolveFull(dataset.getFullName()), partitionIds);
        return ret;
    }

    /**
     * Clears caches and timestamps first, then drops the Hive table and the stored data through a
     * handler built for the dataset. withStructure picks clearAllDataAndStructure over
     * clearAllData. Hive and data failures are recorded as fatal messages instead of being thrown,
     * while an Error is logged and rethrown.
     */
    public InfoMessage.InfoMessages clearDatasetData_NT(AuthCtx authCtx, Dataset dataset, boolean evenIfNotManaged, boolean withStructure) throws IOException {
        logger.infoV("Clearing dataset data  dataset=%s type=%s managed=%s evenIfNotManaged=%s withStructure=%s",
            dataset.getFullName(), dataset.getType(), dataset.isManaged(), evenIfNotManaged, withStructure);
        TransactionContext.assertNoAttachedTransaction();
        InfoMessage.InfoMessages ret = clearCacheAndStatus_NT(dataset);

        // Attributes the compute used here to clearing this dataset, but only if the thread has no
        // usage context yet; an existing context is kept.
        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forDatasetClearing(authCtx, dataset.getProjectKey(), dataset.getName()));

        // try-with-resources closes the handler on every exit, including the early return for
        // unmanaged datasets.
        try(DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
            // For example, an unmanaged dataset with evenIfNotManaged false and another handler
            // meta returns here with only its caches and timestamps cleared; with evenIfNotManaged
            // true it goes on to drop its data.
            if (!evenIfNotManaged && !dataset.isManaged() && datasetHandler.getMeta() != BuiltinFSDatasets.UPLOADED_FILES_META) {
                // this is not a managed dataset, we don't drop its data
                return ret;
            }
            // 6/ delete hive tables
            try {
                // The table is dropped only when all three checks hold: the type is tied to the
                // metastore, synchronization is requested for the dataset, and metastore support
                // is enabled for the project. The checks short-circuit from left to right.
                if (DatasetInspector.isMetastoreAssociatedType(dataset)
                    && MetastoreSynchronizationUtils.synchronizationRequested(authCtx, dataset).requested
                    && metastoreInspectionService.metastoreSupportEnabled(authCtx, dataset.getProjectKey())) {
                    HiveMetastoreSynchronizerFactory.getSynchronizer(authCtx).dropExternalTable(dataset);
                }
            } catch (Exception e) {
                logger.warn("Failed to drop Hive table", e);
                // Recorded as fatal, but the data clear below still runs.
                ret.withFatalV(DatasetCodes.ERR_DATASET_DELETION_HIVE_FAILED, "Unable to drop Hive table corresponding to dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
            }
            // 7/ delete all data and structure
            try {
                // Job records are cleared inside the same try as the data, so a failure here skips
                // the data clear and is reported as a data failure.
                jobsDatabaseService.clearForDataset(new DatasetLocUtils.DatasetLoc(dataset.getProjectKey(), dataset.getName()));

                if (withStructure) {
                    datasetHandler.clearAllDataAndStructure();
                } else {
                    datasetHandler.clearAllData();
                }
            } catch (Exception e) {
                logger.warn("Failed to drop data", e);
                ret.withFatalV(DatasetCodes.ERR_DATASET_DELETION_DATA_FAILED, "Unable to clear data for dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
            }

            // Reached whether or not the clear succeeded, because data failures are caught above.
            if (neverBuiltComputablesCacheService.canBeAdded(dataset)) {
                // register the cleared dataset in the never-built cache
                neverBuiltComputablesCacheService.add(new TaggableObjectRef(dataset.serialize()));
            }

            return ret;
        } catch (Error e) {
            logger.warn("Failed to delete dataset " + dataset.getFullName(), e);
            throw e;
        }
    }

    /**
     * Nothing in this method is caught. An id the schema rejects, or a failed data clear, ends the
     * method before caches and timestamps are touched. An empty list still clears the dataset
     * caches.
     */
    public InfoMessage.InfoMessages clearPartitions_NT(AuthCtx authCtx, Dataset ds, List<String> partitionIds) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forDatasetClearing(authCtx, ds.getProjectKey(), ds.getName()));

        try (DatasetHandler dih = DatasetHandlerFactory.build(authCtx, ds)) {
            final List<Partition> parts = new ArrayList<>();

            for (String pid : partitionIds) {
                // Parsing happens inside the loop, so an invalid id fails after the job records of
                // the ids before it have already been cleared.
                Partition p = PartitionFactory.fromIdentifier(ds.getPartitioningSchema(), pid);
                parts.add(p);
                jobsDatabaseService.clearForDataset(new DatasetLocUtils.DatasetLoc(ds.getProjectKey(), ds.getName()), pid); 
            }

            // Data for all partitions is cleared in one call. Then caches are cleared and
            // timestamps are reset for the given ids only. Cache warnings are returned.
            dih.clearPartitions(parts);
            InfoMessage.InfoMessages ret = clearCache_NT(ds);
            flowExecService.clearTimestampsForDatasetPartitions(DatasetLocUtils.resolveFull(ds.getFullName()), partitionIds);
            return ret;
        }
    }

    /**
     * A standalone deletion, with inProjectDeletion false, so the related recipes and labeling
     * tasks are deleted too.
     */
    public void performDeletion(Dataset dataset, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
        performDeletion(dataset, ignored, authCtx, false);
    }

    /**
     * Removes the objects that depend on the dataset, not the dataset or its data. A standalone
     * deletion recomputes the impact and deletes its recipes and labeling tasks, explores,
     * scenario steps and sharing. When inProjectDeletion is true those steps are skipped, and only
     * analyses, worksheets and insights are removed.
     */
    public void performDeletion(Dataset dataset, Set<TaggableObjectRef> ignored, AuthCtx authCtx, boolean inProjectDeletion) throws Exception {
        logger.info("Deleting dataset " + dataset.getFullName());
        // A dataset of this type is refused with an exception while its connector is started,
        // before anything is deleted.
        if ("Twitter".equals(dataset.getType())) {
            if (twitterConnectorsService.isStarted(dataset.getFullName()))
                throw ErrorContext.iaef("Stop streaming before deleting Twitter dataset %s", dataset.getFullName());
        }

        if (!inProjectDeletion) {
            // The impact is computed without a context project, so only flow-graph links are
            // followed. The downstream datasets it lists are not deleted by this method.
            DeletionImpact di = computeDeletionImpact(authCtx, dataset, ignored);
            for (ImpactedRecipe recipe: di.deletedRecipes) {
                recipesSaveService.delete(recipe.projectKey, recipe.name);
            }

            for (ImpactedLabelingTask labelingTask: di.deletedLabelingTasks) {
                // The ignored set is passed on to the task deletion.
                labelingTasksCRUDService.delete(authCtx, labelingTask.projectKey, labelingTask.id, ignored);
            }

            // clean dataset references in labeling tasks
            labelingTasksCRUDService.deleteLabelingTaskReference(dataset);

            // Explores
            exploresService.delete(dataset.getProjectKey(), dataset.getName());

            // scenario steps
            scenariosService.deleteStepsForSource(dataset.getProjectKey(), TaggableType.DATASET, dataset.getName());

            // A sharing failure is logged and skipped so the remaining removals still run; the
            // other removal steps in this method throw on failure.
            try {
                exposedObjectsService.removeExposedObject(authCtx, dataset.getProjectKey(), TaggableType.DATASET, dataset.getName());
            } catch (Exception e) {
                logger.warnV(e, "Unable to remove objet sharing for %s(%s) on project %s.", TaggableType.DATASET, dataset.getName(), dataset.getProjectKey());
            }
        }

        // Analysis
        analysisCRUDService.deleteAllAnalysisForDataset(dataset.getProjectKey(), dataset.getName());

        worksheetsService.deleteAllForDataset(dataset.getProjectKey(), dataset.getName());

        // Insights
        insightsService.deleteForSource(dataset.getProjectKey(), TaggableType.DATASET, dataset.getName());
    }

    /**
     * Chooses how much to clear before a dataset is deleted. With dropData, or for the
     * UploadedFiles type, data and structure are dropped through clearDatasetData_NT with
     * evenIfNotManaged false. Otherwise caches and timestamps are cleared, and with
     * dropMetastoreTable the Hive table too, but only for a managed dataset that passes the same
     * three metastore checks. Null options fail at once in checkNotNull.
     */
    public InfoMessage.InfoMessages clearDatasetForDeletion_NT(AuthCtx user, Dataset dataset, final TaggableObjectsDeletionService.DeletionOptions options) throws Exception {
        Preconditions.checkNotNull(options, "Deletion options not provided");
        logger.info("Pre-deletion cleanup of dataset " + dataset.getFullName() + " with opts: " + JSON.json(options));
        InfoMessage.InfoMessages ret;
        // An UploadedFiles dataset takes this branch even when dropData is false.
        if (options.dropData || "UploadedFiles".equals(dataset.getType())) {
            // explicitely dropping the dataset content, drop metastore table too, if any
            ret = clearDatasetData_NT(user, dataset, false, true);
        } else {
            // Both branches clear caches and timestamps the same way; they differ only in the
            // metastore drop.
            if (options.dropMetastoreTable) {
                ret = clearCacheAndStatus_NT(dataset);
                try {
                    if (dataset.isManaged()) { // Only drop metastore content in case of managed dataset
                        if (DatasetInspector.isMetastoreAssociatedType(dataset)
                            && MetastoreSynchronizationUtils.synchronizationRequested(user, dataset).requested
                            && metastoreInspectionService.metastoreSupportEnabled(user, dataset.getProjectKey())) {
                            HiveMetastoreSynchronizerFactory.getSynchronizer(user).dropExternalTable(dataset);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Hive drop failed", e);
                    // Recorded as fatal instead of thrown, so the caller still receives the cache
                    // messages.
                    ret.withFatalV(DatasetCodes.ERR_DATASET_DELETION_HIVE_FAILED, "Unable to drop Hive table corresponding to dataset %s: %s", dataset.getFullName(), getMessageWithCauses(e));
                }
            } else {
                ret = clearCacheAndStatus_NT(dataset);
            }
        }
        return ret;
    }

    /**
     * Same as the three-argument form, as a deletion result. The pre-deletion context changes
     * nothing in what is cleared for a dataset.
     */
    public TaggableObjectsDeletionService.DeletionResult clearDatasetForDeletion_NT(AuthCtx user, Dataset dataset, final TaggableObjectsDeletionService.DeletionOptions options,
            TaggableObjectsDeletionService.PreDeletionContext preDeletionContext) throws Exception {
        TaggableObjectsDeletionService.DeletionResult result = new TaggableObjectsDeletionService.DeletionResult();
        result.mergeFrom(clearDatasetForDeletion_NT(user, dataset, options));
        return result;
    }

    /**
     * Passes a null context project, so only recipes and labeling tasks linked in the flow graph
     * are found.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, Dataset dataset, Set<TaggableObjectRef> ignored) throws IOException {
        return computeDeletionImpact(authCtx, null, dataset, ignored);
    }

    /**
     * With deleteAndReconnect, the recipes and labeling tasks around the dataset are kept, as
     * performDeletion keeps them, so they are not part of the impact.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, @Nullable String contextProjectKey, Dataset dataset, Set<TaggableObjectRef> ignored, boolean deleteAndReconnect) throws IOException {
        DeletionImpact di = computeDeletionImpact(authCtx, contextProjectKey, dataset, ignored);
        if (deleteAndReconnect) {
            di.deletedRecipes.clear();
            di.deletedLabelingTasks.clear();
        }
        return di;
    }

    /**
     * Builds the impact in steps. First come recipes linked to the dataset in the flow graph
     * across projects, plus, with a context project, that project's recipes whose flattened inputs
     * or outputs resolve to the dataset. Then come successor labeling tasks, widened the same way,
     * then datasets produced by implicit recipes, then analyses and worksheets, then deletion
     * options. Objects in ignored are left out, and a null ignored set leaves nothing out.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, @Nullable String contextProjectKey, Dataset dataset, Set<TaggableObjectRef> ignored) throws IOException {
        DeletionImpact di = new DeletionImpact();
        String projectKey = dataset.getProjectKey();

        // A single resolved location is used for every comparison below, so a reference counts
        // only when it resolves to an equal AnyLoc.
        final AnyLoc datasetLoc = AnyLoc.resolveFull(dataset.getFullName());

        // Recipes
        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(datasetLoc);
        for (SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(sr, di, ignored);
        }

        if (contextProjectKey != null) {
            // also include recipes of the context project that read or write this dataset
            recipesDAO.listUnsafe(contextProjectKey).stream()
                .filter(sr -> sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(datasetLoc)) ||
                              sr.getFlatOutputs().stream().map(output -> output.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(datasetLoc)))
                .forEach(sr -> addRecipeToDeletionImpact(sr, di, ignored));
        }


        // Labeling Tasks
        List<LabelingTask> successorLabelingTask = graphService.getSuccessorLabelingTasksAcrossProjectsUnsafe(datasetLoc);
        for (LabelingTask labelingTask : successorLabelingTask){
            addLabelingTaskToDeletionImpact(authCtx, labelingTask, di, ignored);
        }

        if (contextProjectKey != null) {
            labelingTasksDAO.listUnsafe(contextProjectKey).stream()
                .filter(sr -> sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(datasetLoc)))
                .forEach(labelingTask -> addLabelingTaskToDeletionImpact(authCtx, labelingTask, di, ignored));
        }
        // Implicit recipes
        FlowGraph graphUnsafe = graphService.getProjectGraphUnsafe(projectKey);
        // The project graph is keyed by full dataset name; a dataset absent from it skips the
        // implicit-recipe step.
        FlowDataset fdsUnsafe = graphUnsafe.datasets.get(dataset.getFullName());
        if (fdsUnsafe != null) {
            addImplicitRecipesToDeletionImpact(authCtx, fdsUnsafe.getSuccessors(), di, ignored);
        }

        // Analyses
        for (AnalysisCoreParams.AnalysisListItem head : analysisCRUDService.listHeadsUnsafe(projectKey, dataset.getName())) {
            // An analysis is left out when the ignored set holds a ref built from its list item.
            if (ignored == null || !ignored.contains(new TaggableObjectRef(head))) {
                di.deletedAnalyses.add(new ImpactedAnalysis(projectKey, dataset.getName(), head.id, head.name));
            }
        }

        // Worksheets
        for (WorksheetsService.WorksheetHead head: worksheetsService.listWorksheetHeads(projectKey, dataset.getName())) {
            if (ignored == null || !ignored.contains(new TaggableObjectRef(head))) {
                di.deletedWorksheets.add(new ImpactedWorksheet(projectKey, head.id, head.name));
            }
        }
        // options for deletion
        final TaggableObjectsDeletionService.AvailableDeletionOptions availableOptions = new AvailableDeletionOptions();

        // Options are offered for managed datasets other than the JobsDB and ExperimentsDB types,
        // and for the uploaded-files type whether managed or not. For example, a managed
        // filesystem dataset with path "/" gets shouldGiveOptionToDropData true, then
        // isDropDataDangerous true, and loses the option unless allowClearRoot is set for its
        // connection.
        if ((dataset.isManaged() && !dataset.getType().equals("JobsDB") && !dataset.getType().equals("ExperimentsDB"))
            || dataset.getType().equals(BuiltinFSDatasets.UPLOADED_FILES_META.getType())) {
            if (DatasetInspector.isMetastoreAssociatedType(dataset)
                && MetastoreSynchronizationUtils.synchronizationRequested(authCtx, dataset).requested) {
                availableOptions.canDropMetastoreTable = true;
            }
            availableOptions.shouldGiveOptionToDropData = true;
            if (dataset.getParams() instanceof AbstractFSConfig) {
                AbstractFSConfig params = (AbstractFSConfig) dataset.getParams();
                // A blank path counts as the root, like "/"; any other path, such as "/data", is
                // not flagged.
                availableOptions.isDropDataDangerous = StringUtils.isBlank(params.path) || "/".equals(params.path);
                if (availableOptions.isDropDataDangerous) { // clearing the root needs the connection's allowClearRoot setting
                    // A blank connection name is looked up as no_connection, giving the key
                    // dku.datasets.managed.no_connection.allowClearRoot; a missing parameter reads
                    // as false.
                    String connectionName = StringUtils.defaultIfBlank(params.connection, "no_connection");
                    boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed." + connectionName + ".allowClearRoot", false);
                    if (!allowed) {
                        availableOptions.shouldGiveOptionToDropData = false;
                    }
                }
            }

        }
        // Options are stored under projectKey.name, for example P.orders for dataset orders in
        // project P.
        di.availableOptions.put(dataset.getProjectKey() + "." + dataset.getName(), availableOptions );
        return di;
    }

    /**
     * Adds the task unless it is ignored, then merges in the task's own deletion impact. A failure
     * computing that impact is only logged at info level, so the task stays listed without its
     * dependents.
     */
    private void addLabelingTaskToDeletionImpact(AuthCtx authCtx, LabelingTask labelingTask, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        if (ignored == null || !ignored.contains(new TaggableObjectRef(labelingTask.getProjectKey(), TaggableType.LABELING_TASK, labelingTask.id))) {
            di.deletedLabelingTasks.add(new ImpactedLabelingTask(labelingTask.getProjectKey(), labelingTask.id, labelingTask.name));
            try {
                di.merge(labelingTasksCRUDService.computeDeletionImpact(authCtx, labelingTask.getProjectKey(), labelingTask.id, ignored));
            } catch (Exception e) {
                logger.info("Failed to compute labeling task deletion impact: ", e);
            }
        }
    }

    /**
     * A recipe is matched against ignored by project key, RECIPE type and name; nothing further is
     * followed from a recipe.
     */
    private void addRecipeToDeletionImpact(SerializedRecipe sr, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        if (ignored == null || !ignored.contains(new TaggableObjectRef(sr.getProjectKey(), TaggableType.RECIPE, sr.name))) {
            di.deletedRecipes.add(new ImpactedRecipe(sr.getProjectKey(), sr.name, sr.type));
        }
    }

    /**
     * Follows each implicit recipe among the nodes to the datasets it produces, then lists each
     * one and merges in its full impact, computed without a context project. Other node kinds are
     * skipped. Each node has its own try, so a dataset that cannot be loaded is logged and the
     * remaining nodes are still handled.
     */
    private void addImplicitRecipesToDeletionImpact(AuthCtx authCtx, List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        for (GraphNode s : nodes) {
            try {
                if (s instanceof FlowImplicitRecipe) {
                    for (GraphNode ss : s.getSuccessors()) {
                        if (ss instanceof FlowDataset) {
                            FlowDataset fd = (FlowDataset) ss;
                            SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                            di.deletedDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                            // The recursive call uses the downstream dataset's own project graph
                            // and stops where that dataset has no implicit-recipe successors.
                            di.merge(computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignored));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get dataset info: ", e);
            }
        }
    }

    @Override
    public void on(DatasetChangedEvent dce) {
        try {
            Dataset ds;
            try (Transaction t = transactionService.beginRead()) {
                ds = datasetAccessService.getOrNull(dce.fullDatasetName);
            }
            // caches are cleared outside of the read transaction
            if (ds != null) {
                clearCache_NT(ds);
            }
        } catch (Exception e) {
            logger.error("Error when clearing caches", e);
        }
    }
}
