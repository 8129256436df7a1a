/*
 * Creates, updates, renames and deletes labeling tasks, and keeps the flow around them in step:
 * zones, output labels datasets, tagging, change events and the cached metadata table.
 * upsertLabelingTask is the only place the DAO save is called here, and rename and
 * deleteLabelingTaskReference both go through it. After saving, it queues one change event,
 * notifies tagging, relinks each existing Labels output dataset, and invalidates the metadata
 * cache when a column it depends on changed. delete first builds a deletion impact from the task's
 * successors in the flow graph, cascade-deletes those datasets, then removes the task. Both upsert
 * and delete read the current write transaction, so they must run inside one.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.labeling.LabelsDatasetHandler;
import com.daltetra.dip.datasets.labeling.LabelsDatasetParams;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LabelingTasksCRUDService {
    
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private TaggingService taggingService;

    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private DatasetDeletionService datasetDeletionService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private LabelingInternalDBService labelingInternalDBService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LabelingService labelingService;

    /**
     * Keeps only the tasks of listAllUnsafe on which the user holds the READ labeling privilege,
     * in the same order; the result is empty when none qualify.
     */
    public List<LabelingTask> listAccessibleUnsafe(AuthCtx u, String projectKey) throws Exception {
        List<LabelingTask> ret = new ArrayList<>();
        for (LabelingTask task : listAllUnsafe(projectKey)) {
            if (permissionsService.hasLabelingTaskPrivilege(u, task, Privileges.LabelingLevelPrivilegeType.READ)) {
                ret.add(task);
            }
        }
        return ret;
    }

    public List<LabelingTask> listAllUnsafe(String projectKey) throws IOException {
        return labelingTasksDAO.listUnsafe(projectKey);
    }

    /**
     * Goes through upsertLabelingTask with no zone. Because the id is set and the name differs,
     * upsert takes its rename branch, publishes a rename event and invalidates the flow graph
     * cache. If the new name equals the old one, it is handled as a plain edit.
     */
    public void rename(String projectKey, String labelingTaskId, String newName) throws Exception {
        LabelingTask labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
        labelingTask.name = newName;
        upsertLabelingTask(labelingTask, null);
    }

    public void delete(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // The task may be absent; deletion still goes on, but zone cleanup is skipped and the
        // event carries no display name.
        LabelingTask labelingTask = labelingTasksDAO.getOrNull(projectKey, id);

        // The hook runs before any data is removed, and it receives null when the task was not
        // found.
        customPolicyHooksRegistry.onPreObjectDelete(authCtx, labelingTask);

        // The impact is built with the same ignored set, so datasets listed there are neither
        // reported nor deleted below.
        TaggableObjectsDeletionService.DeletionImpact di = computeDeletionImpact(authCtx, projectKey, id, ignored);

        // Cascade-delete outputs that are not ignored
        for (TaggableObjectsDeletionService.ImpactedDataset impactedDataset : di.deletedDatasets) {
            // Each impacted dataset is loaded, passed through the dataset deletion logic with the
            // ignored set, then its saved definition is removed.
            Dataset dataset = datasetAccessService.getMandatory(impactedDataset.projectKey, impactedDataset.name);
            datasetDeletionService.performDeletion(dataset, ignored, authCtx, false);
            datasetSaveService.delete(impactedDataset.projectKey, impactedDataset.name);
        }

        JsonObject details = new JsonObject();
        if (labelingTask != null) {
            flowZonesService.cleanupObjectFromZones(projectKey, labelingTask);
            details.addProperty("objectDisplayName", labelingTask.name);
        }

        labelingTasksDAO.delete(projectKey, id);
        // The event uses the transaction's user and is queued to publish after the transaction.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LABELING_TASK, projectKey, id, t.getUser(), TaggableObjectChangedEvent.ActionType.LABELING_TASK_DELETE)
                .withDetails(details));
    }


    /**
     * With an explicit zone, only the task is attached. Otherwise the task goes to the zone
     * returned by retrieveInputZone, and each output labels dataset that exists goes to that same
     * zone. Outputs whose dataset is missing are skipped.
     */
    public void attachLabelingTaskToZone(LabelingTask labelingTask, String zoneId) throws IOException {
        if (StringUtils.isNotBlank(zoneId)) {
            flowZonesService.attachObjectToZone(zoneId, labelingTask.projectKey, labelingTask, true);
        } else {
            zoneId = flowZonesService.retrieveInputZone(labelingTask);
            flowZonesService.attachObjectToZone(zoneId, labelingTask.projectKey, labelingTask);

            /* Attach the existing output labels datasets to the same zone */
            List<LabelingTask.LabelingTaskOutput> outputs = labelingTask.getFlatOutputs();
            for (LabelingTask.LabelingTaskOutput output: outputs) {
                Dataset labelsDataset = datasetAccessService.getOrNull(output.getLoc(labelingTask.projectKey));
                if (labelsDataset != null) {
                    flowZonesService.attachObjectToZone(zoneId, labelingTask.projectKey, labelsDataset.getModel());
                }
            }
        }
    }

    /**
     * Both fill steps write into the same stats object against the task's metadata dataset:
     * per-answer figures, optionally with per-annotator scores, then global per-record status
     * figures.
     */
    public LabelingTaskStats getStats_NT(AuthCtx authCtx, LabelingTask labelingTask, boolean includePerAnnotatorScore) throws Exception {
        final Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        final LabelingTaskStats stats = new LabelingTaskStats();

        labelingInternalDBService.fillPerAnswerStats(authCtx, labelingTask, metadataDataset, stats, includePerAnnotatorScore);
        labelingInternalDBService.fillPerRecordStatusGlobalStats(authCtx, labelingTask, metadataDataset, stats);

        return stats;
    }
    
    /* Do check if the input dataset and the prelabeling column is correct, if not raise an exception with details */
    public void check_NT(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        final Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        final LabelingTaskCheck labelingTaskCheck = labelingInternalDBService.checkLabelingTask_NT(authCtx, labelingTask, metadataDataset);

        // Only invalid prelabels fail the check. For example, 3 invalid records give "Failed to
        // import prelabels for 3 record(s)..." naming preLabelColumn, followed by the first error
        // when one was recorded.
        if (labelingTaskCheck.invalidPrelabelsCount > 0) {
            String errorMessage = "Failed to import prelabels for " + labelingTaskCheck.invalidPrelabelsCount 
                + " record(s). Make sure the column '" + labelingTask.preLabelColumn + "' contains valid labels.";
            if (labelingTaskCheck.invalidPrelabelError != null) {
                errorMessage += " First error: " + labelingTaskCheck.invalidPrelabelError;
            }
            throw new IllegalConfigurationException(errorMessage);
        }
    }


    /**
     * Project key, name and type must be non-null. Every later change, such as a new id or
     * defaults, is made on taskToSave, and that object is what gets saved and returned, so callers
     * should use the return value.
     */
    public LabelingTask upsertLabelingTask(LabelingTask labelingTask, @Nullable String zoneId) throws Exception {
        Preconditions.checkNotNull(labelingTask.projectKey);
        Preconditions.checkNotNull(labelingTask.name);
        Preconditions.checkNotNull(labelingTask.type);

        LabelingTask preExisting = null;
        LabelingTask taskToSave = JSON.deepCopy(labelingTask);

        // A null id means creation. A non-null id is looked up with getMandatory and treated as an
        // update.
        if (taskToSave.id != null) {
            preExisting = labelingTasksDAO.getMandatory(labelingTask.projectKey, taskToSave.id);
        }
        if (preExisting == null) {
            // New tasks get an id from SecretKeyGenerator.
            taskToSave.id = SecretKeyGenerator.generate(10);
        }

        // Must be called inside a write transaction; its user becomes the creator, the owner and
        // the event author.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Given the task to save and the previous version, which is null on creation.
        taggableObjectsService.handleUpdate(taskToSave, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        TaggableObjectChangedEvent.ActionType action;
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", taskToSave.name);

        // Creation only: creation tag and owner come from the transaction user, and
        // labelColumnName is set to the type's default. On later updates these fields are kept as
        // the caller supplies them. The zone is attached before saving.
        if (preExisting == null) {
            taskToSave.creationTag = new VersionTag(t.getUser().getIdentifier());
            taskToSave.owner = t.getUser().getIdentifier();
            taskToSave.labelColumnName = LabelingTask.getDefaultLabelColumnName(labelingTask.type);

            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(taskToSave);
            attachLabelingTaskToZone(taskToSave, zoneId);

            action = TaggableObjectChangedEvent.ActionType.LABELING_TASK_CREATE;
        } else if (!taskToSave.name.equals(preExisting.name)) {
            action = TaggableObjectChangedEvent.ActionType.LABELING_TASK_RENAME;
            details.addProperty("newName", taskToSave.name);
            details.addProperty("oldName", preExisting.name);
        } else {
            action = TaggableObjectChangedEvent.ActionType.LABELING_TASK_EDIT;
            // Only in the plain edit case is a collaborative metadata diff computed; if it reports
            // a change, it is published instead of the generic edit event.
            diff = colaborativeMetadataDiffService.diff(preExisting, taskToSave, t.getUser().getIdentifier());
        }

        // The hook runs after every field is set and before the save, so it sees the final object.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, taskToSave);

        if (action.equals(TaggableObjectChangedEvent.ActionType.LABELING_TASK_CREATE)) {
            logger.infoV("Saving new labeling task %s", taskToSave.id);
        } else {
            logger.infoV("Updating labeling task %s", taskToSave.id);
        }

        labelingTasksDAO.save(taskToSave);

        // Exactly one notification is queued: the metadata diff when it changed, otherwise the
        // create, rename or edit event.
        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        } else {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LABELING_TASK, taskToSave.projectKey, taskToSave.id, t.getUser(), action)
                    .withDetails(details));
        }

        // In any case (tags, title, anything), make sure we inform the tagging service
        taggingService.onObjectSaved(taskToSave.projectKey, taskToSave.tags);

        if (action == TaggableObjectChangedEvent.ActionType.LABELING_TASK_RENAME) {
            // The name is shown in the flow graph, so the cached graph is stale
            graphService.invalidateCache();
        }

        // Runs after the save so the output datasets point to the saved id and type.
        updateOutputLabelsDataset(taskToSave);

        // On creation preExisting is null, so no cache invalidation happens.
        onPostLabelingTaskSave(preExisting, taskToSave);

        return taskToSave;
    }

    /**
     * Invalidates the derived metadata table cache when the changes between the two versions require it.
     */
    private void onPostLabelingTaskSave(LabelingTask before, LabelingTask after) throws IOException {
        if (before == null || after == null) {
            return; // Nothing to compare, nothing to do 
        }
        // Only an update whose columns changed reaches invalidateMetadataTableCache.
        if (shouldInvalidateMetadata(before, after)) {
            logger.info("Invalidating metadata cache of task id=" + after.id);
            invalidateMetadataTableCache(after);
        }
    }

    /**
     * Returns true at the first difference found among four fields: id column, text data column,
     * extra columns and prelabel column. StringUtils.equals treats two nulls as equal. The text
     * column is compared only when both versions are TextLabelingTask. The extra columns are
     * compared by position, so reordering [a, b] into [b, a] also invalidates.
     */
    private static boolean shouldInvalidateMetadata(LabelingTask before, LabelingTask after) {
        if (!StringUtils.equals(before.idColumn, after.idColumn)) {
            logger.info("Id column of task id=" + after.id + " changed, must invalidate metadata cache");
            return true;
        }

        if (before instanceof TextLabelingTask
                && after instanceof TextLabelingTask
                && !StringUtils.equals(((TextLabelingTask) before).dataColumn, ((TextLabelingTask) after).dataColumn)) {
            logger.info("Text column of task id=" + after.id + " changed, must invalidate metadata cache");
            return true;
        }

        if (!Arrays.equals(before.extraColumns.toArray(), after.extraColumns.toArray())) {
            logger.info("Extra columns for task id=" + after.id + " changed, must invalidate metadata cache");
            return true;
        }

        if (!StringUtils.equals(before.preLabelColumn, after.preLabelColumn)) {
            logger.info("Prelabel column of task id=" + after.id + " changed, must invalidate metadata cache");
            return true;
        }

        return false;
    }

    /**
     * Relinks each flat output whose dataset exists and has type "Labels"; other outputs are
     * skipped. The params get the task's id and type. The schema is replaced only when the newly
     * computed one differs, but the dataset is saved in every case, under the transaction user.
     */
    private void updateOutputLabelsDataset(LabelingTask labelingTask) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        for (LabelingTask.LabelingTaskOutput output : labelingTask.getFlatOutputs()) {
            Dataset dataset = datasetAccessService.getOrNull(labelingTask.projectKey, output.ref);

            if (dataset != null && dataset.getType().equals("Labels")) {
                LabelsDatasetParams params = dataset.getParamsAs(LabelsDatasetParams.class);
                params.labelingTaskId = labelingTask.id;
                params.labelingTaskType = labelingTask.type;
                dataset.setParams(params);

                Schema newSchema = LabelsDatasetHandler.getSchema(params, labelingTask);
                Schema oldSchema = dataset.getSchema();
                if (!newSchema.equals(oldSchema)) {
                    logger.info("Updating schema of labels dataset " + dataset.getFullName());
                    dataset.setSchema(newSchema);
                }
                SerializedDataset sds = dataset.serialize();

                // This is needed to display the image path and annotations on the labels dataset's explore page
                if (labelingTask.type.dataType == LabelingTask.LabelingDataType.IMAGE) {
                    // Image tasks also get explore-page view settings on the serialized dataset
                    // before it is saved.
                    sds.imageViewSettings = getImageViewSettings(labelingTask);
                }

                logger.info("Connecting labels dataset: " + dataset.getFullName() + " to labeling task:" + labelingTask.id);
                datasetSaveService.save(dataset.getProjectKey(), dataset.getName(), sds, t.getUser());
            }
        }
    }

    /**
     * Turns on the image view and annotations, shown by default on explore. Image paths come from
     * idColumn inside the task's managed folder, and annotations come from labelColumnName.
     * Categories follow the order of the task's class keys; for example, classes with keys cat and
     * dog give [cat, dog].
     */
    private ImageViewSettings getImageViewSettings(LabelingTask labelingTask) {
        ImageViewSettings ret = new ImageViewSettings();
        ret.defaultViewOnExplore = true;
        ret.enabled = true;
        ret.managedFolderSmartId = labelingTask.getManagedFolderLoc().getSmartName(labelingTask.projectKey);
        ret.annotationParams.enabled = true;
        ret.annotationParams.annotationCategories = labelingTask.classes.stream()
                .map(c -> c.key)
                .collect(Collectors.toList());
        ret.annotationParams.annotationType = labelingTask.type.annotationType;
        ret.annotationParams.annotationColumn = labelingTask.labelColumnName;
        ret.pathColumn = labelingTask.idColumn;
        return ret;
    }

    /**
     * Non-dataset successors are skipped, and so are datasets in the ignored set; a null set
     * ignores nothing. An exception on one node is logged at info and that node is left out, so
     * the remaining nodes are still processed and delete will not cascade to the failed one.
     */
    private void addOutputDatasetsToDeletionImpact(AuthCtx authCtx, List<? extends GraphNode> nodes, TaggableObjectsDeletionService.DeletionImpact di, Set<TaggableObjectsService.TaggableObjectRef> ignored) {
        for (GraphNode s : nodes) {
            try {
                if (!(s instanceof FlowDataset)) {
                    continue;
                }
                FlowDataset fd = (FlowDataset) s;
                SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                if (ignored != null && ignored.contains(new TaggableObjectsService.TaggableObjectRef(sds.getProjectKey(), ITaggingService.TaggableType.DATASET, sds.name))) {
                    continue;
                }

                di.deletedDatasets.add(new TaggableObjectsDeletionService.ImpactedDataset(sds.projectKey, sds.name, sds.type));

                // Compute the deletion impact of the output
                // it will contain the deletion impact of the output's downstream
                di.merge(datasetDeletionService.computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignored));
            } catch(Exception e) {
                logger.info("Failed to compute dataset deletion impact: ", e);
            }
        }
    }

    /**
     * If the task is not found in the project graph, the impact lists no datasets. The options
     * entry is added in every case, keyed "projectKey.id", for example "PROJ.abc" for project PROJ
     * and id abc, and offers dropping data without marking it dangerous.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored) throws IOException {
        TaggableObjectsDeletionService.DeletionImpact di = new TaggableObjectsDeletionService.DeletionImpact();

        FlowGraph graphUnsafe = graphService.getProjectGraphUnsafe(projectKey);
        FlowLabelingTask fltUnsafe = graphUnsafe.getLabelingTask(projectKey, id);
        if (fltUnsafe != null) {
            addOutputDatasetsToDeletionImpact(authCtx, fltUnsafe.getSuccessors(), di, ignored);
        }

        TaggableObjectsDeletionService.AvailableDeletionOptions availableOptions = new TaggableObjectsDeletionService.AvailableDeletionOptions();
        availableOptions.shouldGiveOptionToDropData = true;
        availableOptions.isDropDataDangerous = false;
        di.availableOptions.put(projectKey + "." + id, availableOptions);

        return di;
    }

    public void clearLabelingTaskForDeletion(LabelingTask labelingTask) throws SQLException {
        logger.info("Pre-deletion cleanup of labeling " + labelingTask.getDisplayName());
        // Answers are removed by project key and task id only; the task definition and metadata
        // table are left alone.
        labelingInternalDBService.dropLabelingAnswers(labelingTask.projectKey, labelingTask.id);
    }

    public void dropMetadataTable(LabelingTask labelingTask) throws Exception {
        // Without an input metadata dataset there is no table to drop, so only a warning is
        // logged.
        if (labelingTask.hasInputMetadataDataset()) {
            Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
            labelingInternalDBService.dropMetadataTable(labelingTask, metadataDataset);
        } else {
            logger.warn("No metadata dataset to be dropped");
        }
    }

    /**
     * Acts only on "Labels" datasets whose params name a task that still exists. The dataset is
     * cleared from the task's "main" output and the task is saved again. Because the cleared
     * dataset is no longer an output, upsert's relinking does not touch it.
     */
    public void deleteLabelingTaskReference(Dataset dataset) throws Exception {
        if (dataset.getType().equals("Labels")) {
            LabelsDatasetParams params = dataset.getParamsAs(LabelsDatasetParams.class);
            if (params.labelingTaskId != null) {
                LabelingTask labelingTask = labelingTasksDAO.getOrNull(dataset.getProjectKey(), params.labelingTaskId);
                if (labelingTask != null) {
                    logger.info("Removing reference of labels dataset: " + dataset.getFullName() + " in labeling task:" + labelingTask.id);
                    labelingTask.clearOutput("main", dataset.getName());
                    upsertLabelingTask(labelingTask , null);
                }
            }
        }
    }

    /** Used when duplicating a labeling task */
    public void copyLabelingAnswers(AuthCtx authCtx, LabelingTask original, LabelingTask copy) throws Exception {
        logger.info("Copying labeling answers form labeling task: " + original.id + " to labeling task: " + copy.id);
        labelingInternalDBService.copyLabelingAnswers(authCtx, original, copy);
    }

    /**
     * Resolves the metadata dataset again on each call, then lets the internal DB service
     * invalidate its cached table.
     */
    public void invalidateMetadataTableCache(LabelingTask labelingTask) throws IOException {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        labelingInternalDBService.invalidateMetadataTableCache(labelingTask, metadataDataset);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.services.labelingTasksCRUD");

}
