/*
 * Creates, reads, saves, duplicates and deletes visual analyses and the ML task settings stored
 * under them, using the transaction that TransactionContext holds for the current thread. Analysis
 * core params go through AnalysisCoreDAO. ML task params are params.json files under
 * projects/<key>/analysis/<id>/ml/<taskId>, and extra analysis data sits in a separate folder
 * resolved through ApplicationConfigurator. Saving an ML task first runs a check chosen by the
 * task's class. That check can reject custom code or inconsistent feature roles, or rewrite roles
 * in place when fixupRoles is set. Most writes queue a TaggableObjectChangedEvent through
 * publishAfterTransaction.
 */
package com.daltetra.dip.analysis.coreservices;

import static com.daltetra.dip.analysis.ml.SavedModelCodes.ERR_ML_INVALID_STEP_CONFIG;
import static com.google.common.base.Preconditions.checkArgument;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.ClusteringCustomPythonParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.SplitParams.TrainTestPolicy;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisListItem;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CustomPythonParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.GridSearchCrossValidationMode;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.CausalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.DeepHubPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.WeightParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.CategoryHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams.NumericalHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams.TextHandlingMethod;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.AnalysisCoreDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.AnalysisColumnData;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all injected fields. MLBaseService is the exception: it
 * is looked up through SpringUtils at each use.
 */
@Service
public class AnalysisCRUDService {

    @Autowired private AnalysisCoreDAO dao;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ITaggingService taggingService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private PubSubService pubSub;
    /**
     * Used by saveCore both to compute the metadata diff between stored and new params and to
     * publish that diff.
     */
    @Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private ExploresService exploresService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private TaggableObjectsService taggableObjectsService;

    static {
        // Runs once when the class loads, so DKUMLUtils.loadClasses has already run before any
        // method of this service executes.
        DKUMLUtils.loadClasses();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");

    /**
     * Summary of one ML task, built by listMLTasks from its params.json. modelCount and
     * sessionCount stay 0 unless model counting was requested. predictionType stays null for tasks
     * that are not PREDICTION.
     */
    public static class MLTaskHead {
        public String mlTaskId;
        public MLTask.MLTaskType taskType;
        public String name;
        /**
         * Counts distinct (session, derived preprocessing key) pairs among completed models, not
         * raw model ids; see listMLTasks.
         */
        public int modelCount;
        public int sessionCount;
        public PredictionMLTask.PredictionType predictionType; /* for prediction tasks only */

        /**
         * Last-modified time of the task's params.json, as reported by the read transaction.
         */
        public long lastModifiedOn;
        
        public MLTask.BackendType backendType;
    }

    public boolean exists(String projectKey, String analysisId) throws IOException {
        return dao.exists(projectKey, analysisId);
    }

    public AnalysisCoreParams getCoreOrNullUnsafe(String projectKey, String analysisId) throws IOException {
        return dao.getOrNullUnsafe(projectKey, analysisId);
    }

    public AnalysisCoreParams getCoreMandatory(String projectKey, String analysisId) throws IOException {
        return dao.getMandatory(projectKey, analysisId);
    }

    public AnalysisCoreParams getCoreMandatoryUnsafe(String projectKey, String analysisId) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, analysisId);
    }

    /**
     * Loads the analysis through the DAO's mandatory reader and turns it into a list item with
     * makeHead. withMLTasks also loads each ML task summary, with model counts.
     */
    public AnalysisListItem getHeadMandatory(String projectKey, String analysisId, boolean withMLTasks) throws IOException {
        AnalysisCoreParams cp = dao.getMandatory(projectKey, analysisId);
        return makeHead(cp, withMLTasks);
    }

    public AnalysisListItem getHeadMandatoryUnsafe(String projectKey, String analysisId, boolean withMLTasks) throws IOException {
        AnalysisCoreParams cp = dao.getMandatoryUnsafe(projectKey, analysisId);
        return makeHead(cp, withMLTasks);
    }

    public int approximateCount(String projectKey) throws IOException {
        return dao.approximateCount(projectKey);
    }

    /**
     * Overload that never loads ML task summaries. A null restrictToDatasetSM keeps every analysis
     * of the project.
     */
    public List<AnalysisListItem> listHeadsUnsafe(String projectKey, String restrictToDatasetSM) throws IOException {
        return listHeadsUnsafe(projectKey, restrictToDatasetSM, false);
    }

    /**
     * Filters on the stored input dataset smart name. A head whose construction throws IOException
     * is logged and dropped, so one unreadable analysis does not fail the whole listing.
     */
    public List<AnalysisListItem> listHeadsUnsafe(String projectKey, String restrictToDatasetSM, boolean withMLTasks) throws IOException {
        List<AnalysisListItem> ret = new ArrayList<>();

        for (AnalysisCoreParams acp : dao.listUnsafe(projectKey)) {
            // The filter is exact string equality against inputDatasetSmartName as stored; a null
            // filter disables it.
            if (restrictToDatasetSM!=null && !acp.inputDatasetSmartName.equals(restrictToDatasetSM)) {
                continue;
            }
            try {
                AnalysisListItem head = makeHead(acp, withMLTasks);
                ret.add(head);
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return ret;
    }

    /**
     * Same filtering as listHeadsUnsafe, but returns the raw core params without building heads.
     * No dataset lookups or folder scans happen here.
     */
    public List<AnalysisCoreParams> listCoreUnsafe(String projectKey, String restrictToDatasetSM) throws IOException {
        List<AnalysisCoreParams> ret = new ArrayList<>();
        for (AnalysisCoreParams acp : dao.listUnsafe(projectKey)) {
            if (restrictToDatasetSM!=null && !acp.inputDatasetSmartName.equals(restrictToDatasetSM)) {
                continue;
            }
            ret.add(acp);
        }
        return ret;
    }

    /**
     * Builds a list item from core params. It adds the input dataset type when the dataset
     * resolves, and sets nbMLTasks to the number of entries listed in the ml folder. nbMLTasks
     * counts every entry, while listMLTasks keeps only directories holding a parsable params.json,
     * so nbMLTasks can exceed mlTasks.size().
     */
    public AnalysisListItem makeHead(AnalysisCoreParams acp, boolean withMLTasks) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        AnalysisListItem head = new AnalysisListItem(acp);
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(acp.projectKey, head.inputDatasetSmartName);

        // A missing input dataset leaves inputDatasetType unset instead of failing, so an analysis
        // whose dataset was removed still appears in listings.
        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(loc);
        if (dataset != null) {
            head.inputDatasetType = dataset.type;
        }

        RelFile mlFolder = mlFolder(head.projectKey, head.id);
        // Without an ml folder, nbMLTasks keeps its default value.
        if (t.isDirectory(mlFolder)) {
            head.nbMLTasks = t.listFiles(mlFolder).size();
        }
        if (withMLTasks) {
            // Model counting is always requested here, which queries MLBaseService once for each
            // task.
            head.mlTasks = listMLTasks(head.projectKey, head.id, true);
        }
        return head;
    }

    /**
     * Validates the params and checks the user may run the script's code. It then decides which
     * change event to emit, updates taggable-object state and tags, runs the pre-save policy hook
     * and finally saves. A renamed analysis yields ANALYSIS_RENAME with old and new names; any
     * other save yields ANALYSIS_EDIT plus a collaborative metadata diff.
     */
    public AnalysisCoreParams saveCore(final AnalysisCoreParams acp, boolean summaryOnly) throws IOException, UnauthorizedException, CodedException {
        Preconditions.checkNotNull(acp, "Analysis params are empty");
        Preconditions.checkNotNull(acp.id, "Analysis id is not specified");
        Preconditions.checkNotNull(acp.projectKey, "Project key is not specified");
        Preconditions.checkNotNull(acp.script, "Analysis script is empty");
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Throws before anything is published or saved when the script holds code the user may not
        // run.
        ShakerUtils.checkScriptCodePermission(t.getUser(), acp.script);
        ActionType action = ActionType.ANALYSIS_EDIT;
        JsonObject details = new JsonObject();
        TaggableObjectsDiff diff = new TaggableObjectsDiff();
        // Read before the save, so rename detection and diffing compare against the stored version
        // rather than the new one.
        AnalysisCoreParams preExisting = dao.getOrNullUnsafe(acp.projectKey, acp.id);
        try {
            if (preExisting != null) {
                // A stored null name never counts as a rename, and a rename skips the diff, so no
                // metadata notification goes out for that save. Example: stored name "A" and new
                // name "B" give ANALYSIS_RENAME with details oldName=A and newName=B.
                if (preExisting.name != null && !preExisting.name.equals(acp.name)) {
                    logger.infoV("Analysis rename: %s -> %s", preExisting.name, acp.name);
                    action = ActionType.ANALYSIS_RENAME;
                    details.addProperty("oldName", preExisting.name);
                    details.addProperty("newName", acp.name);
                } else {
                    diff = colaborativeMetadataDiffService.diff(preExisting, acp, t.getUser().getIdentifier());
                }
            }
        } catch (Exception e) {
            // A failure here is only logged. The save goes on with the default ANALYSIS_EDIT
            // action and an empty diff, which reports no metadata change.
            logger.error("Failed to get analysis diff", e);
        }

        taggableObjectsService.handleUpdate(acp, preExisting);
        // Published only when the diff found metadata changes; like the event below, it is queued
        // until after the transaction.
        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }
        // summaryOnly saves skip the change event. Tagging, the policy hook and the save itself
        // still run.
        if (!summaryOnly) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.ANALYSIS, acp.projectKey, acp.id, t.getUser(), action).withDetails(details));
        }
        taggingService.onObjectSaved(acp.projectKey, acp.tags);
        // The hook gets the stored version, read again through getOrNull rather than the unsafe
        // read above, together with the new params. It runs before dao.save, so any exception it
        // throws stops the save.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(acp.projectKey, acp.id), acp);
        dao.save(acp);

        return acp;
    }

    /**
     * Removes the whole task folder, params.json and everything else under it, through the write
     * transaction. No change event is published.
     */
    public void deleteMLTask(String projectKey, String analysisId, String mlTaskId) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteDirectory(mlTaskFolder(projectKey, analysisId, mlTaskId));
    }

    /**
     * Queues ANALYSIS_DELETE, removes the analysis folder through the transaction, and then
     * deletes the analysis data folder directly on disk.
     */
    public void delete(String projectKey, String analysisId) throws IOException, SQLException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();
        try {
            // This lookup only supplies the display name for the event. Any exception is
            // swallowed, so deletion goes ahead even for unreadable params.
            AnalysisCoreParams acp = dao.getOrNullUnsafe(projectKey, analysisId);
            if (acp != null) {
                details.addProperty("objectDisplayName", acp.name);
            }
        } catch (Exception e) {}
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.ANALYSIS, projectKey, analysisId, t.getUser(), ActionType.ANALYSIS_DELETE).withDetails(details));
        t.deleteDirectory(baseFolder(projectKey, analysisId));
        // This step works on java.io.File paths directly rather than through the transaction t.
        deleteData(projectKey, analysisId);
    }

    /**
     * Deletes the analysis data folder on disk.
     * Can be called without transaction.
     */
    public void deleteData(String projectKey, String analysisId) throws IOException {
        // A missing data folder makes this a no-op.
        File analysisDataFolder = analysisDataFolder(projectKey, analysisId);
        if (analysisDataFolder.isDirectory()) {
            // The ACL mask is removed before the recursive delete runs.
            FilesystemACLUtils.removeACLRestrictiveMask(analysisDataFolder);
            DKUFileUtils.deleteDirectory(analysisDataFolder);
        }
    }

    /**
     * Deletes every analysis whose stored input smart name equals the given one. A null name
     * matches every analysis in the project.
     */
    public void deleteAllAnalysisForDataset(String projectKey, String restrictToDatasetSM) throws IOException, SQLException {
        List<AnalysisListItem> analyses = listHeadsUnsafe(projectKey, restrictToDatasetSM);
        for (AnalysisListItem head : analyses) {
            delete(projectKey, head.id);
        }
    }

    /**
     * Creates an analysis on the given dataset, with an id from SecretKeyGenerator.generate(8). It
     * seeds per-column comment, meaning and custom fields from the dataset schema and copies the
     * dataset's exploration sampling. It then runs the pre-save hook with no previous version,
     * saves, and queues ANALYSIS_CREATE. Returns the new id.
     */
    public String create(String projectKey, String datasetSmartName, String name) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AnalysisCoreParams acp = new AnalysisCoreParams();
        acp.id = SecretKeyGenerator.generate(8);
        acp.projectKey = projectKey;
        acp.inputDatasetSmartName = datasetSmartName;

        // A blank or null name falls back to "Analyse " plus the smart name; for example, dataset
        // "orders" gives "Analyse orders".
        if (StringUtils.isBlank(name)) {
            name = "Analyse " + datasetSmartName;
        }
        acp.name = name;
        taggableObjectsService.handleCreate(acp);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(acp);

        // getMandatory is reached after tagging and custom-field setup but before any save, so a
        // missing dataset aborts creation without writing params.
        SerializedDataset dataset = datasetsDAO.getMandatory(AnyLoc.resolveSmart(projectKey, datasetSmartName));
        for (SchemaColumn col : dataset.getSchema().getColumns()) {
            // Only columns with a meaning, a non-blank comment or custom fields get an entry.
            // Blank comment and meaning are stored as null, and custom fields go through
            // JSON.deepCopy.
            if (col.getMeaning() != null || !StringUtils.isBlank(col.comment) || col.customFields != null) {
                AnalysisColumnData acd = new AnalysisColumnData();
                acd.comment = com.daltetra.dip.utils.StringUtils.nullIfBlank(col.comment);
                acd.meaning = com.daltetra.dip.utils.StringUtils.nullIfBlank(col.getMeaning());
                if (col.customFields != null) {
                    acd.customFields = JSON.deepCopy(col.customFields);
                }
                acp.script.analysisColumnData.put(col.getName(), acd);
            }
        }

        // The explore settings are looked up by the same project and smart name, and their
        // sampling is copied with JSON.deepCopy into the new script.
        final DatasetExploreSettings exploreSettings = exploresService.get(projectKey, datasetSmartName);
        acp.script.explorationSampling = JSON.deepCopy(exploreSettings.script.explorationSampling);

        // null is passed as the previous version because nothing is stored yet for this id.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, acp);
        dao.save(acp);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.ANALYSIS, projectKey, acp.id, t.getUser(), ActionType.ANALYSIS_CREATE));
        return acp.id;
    }

    /**
     * Dispatches on the task's concrete class to its check. The check may throw, or may mutate the
     * task when fixupRoles is set. Then the task, with any fixes, is written as params.json and
     * ANALYSIS_EDIT is queued for the owning analysis.
     */
    public void saveMLTask(MLTaskLoc loc, MLTask task, boolean fixupRoles) throws IOException, UnauthorizedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // run specific checks for different ML task types
        if (task instanceof ClassicalPredictionMLTask) {
            checkClassicalPredictionMLTask(t, (ClassicalPredictionMLTask) task, fixupRoles);
        } else if (task instanceof ClusteringMLTask) {
            checkClusteringMLTask(t, (ClusteringMLTask) task);
        } else if (task instanceof DeepHubPredictionMLTask) {
            checkDeepHubPredictionMLTask(t, (DeepHubPredictionMLTask)task, fixupRoles);
        } else if (task instanceof CausalPredictionMLTask) {
        	checkCausalPredictionMLTask(t, (CausalPredictionMLTask) task, fixupRoles);
        } else if (task instanceof TimeseriesForecastingMLTask) {
            checkTimeseriesForecastingMLTask(t, (TimeseriesForecastingMLTask) task, fixupRoles);
        } else if (task instanceof MultiTargetRegressionPredictionMLTask) {
            checkMultiTargetRegressionPredictionMLTask(t, (MultiTargetRegressionPredictionMLTask) task, fixupRoles);
        } else {
        	// A task class not listed above is rejected before anything is written.
        	throw new IllegalArgumentException("Unsupported ML Task: " + task.getClass().getSimpleName());
        }
        // Written after the check, so role fixes, the k-fold reset and target sorting all end up
        // in the stored file.
        t.writeObject(mlTaskParamsFile(loc), task);
        TaggableObjectChangedEvent evt = new TaggableObjectChangedEvent(TaggableType.ANALYSIS, loc.analysisProjectKey, loc.analysisId, t.getUser(), ActionType.ANALYSIS_EDIT);
        pubSub.publishAfterTransaction(evt);
    }

    /**
     * Only asserts the backend type; the assert runs only when JVM assertions are on. No
     * custom-code or role checks apply to this task type.
     */
    private void checkDeepHubPredictionMLTask(RWTransactionRef t, DeepHubPredictionMLTask task, boolean fixupRoles) {
        assert task.backendType == BackendType.DEEP_HUB;
    }

    /**
     * Returns at once for users allowed unsafe code. For other users, each custom-code use is
     * passed to failIfNoSafeCode with its own reason: custom per-feature preprocessing, a KERAS
     * backend, an enabled custom Python model, CUSTOM grid-search mode, a CUSTOM evaluation
     * metric, or a non-empty custom metric list. Null params blocks are skipped.
     */
    private void checkAllowedCustomCodePredictionMLTask(RWTransactionRef t, BackendType backendType, PredictionModelingParams modelingParams, PredictionPreprocessingParams preprocessingParams) throws UnauthorizedException {
        if (t.getUser().isUnsafeCodeAllowed()) return;

        if (preprocessingParams != null && preprocessingParams.per_feature != null) {
            for (Map.Entry<String, FeaturePreprocessingParams> feat : preprocessingParams.per_feature.entrySet()) {
                // The feature's own usesCustomHandling decides; the feature's role is not
                // considered here.
                if (feat.getValue().usesCustomHandling()) {
                    t.getUser().failIfNoSafeCode("use a custom Python preprocessing for feature: " + feat.getKey());
                }
            }
        }

        // The KERAS backend is tested on its own, whatever the modeling and preprocessing params
        // hold.
        if (backendType == BackendType.KERAS) {
            t.getUser().failIfNoSafeCode("use a custom Keras architecture");
        }

        if (modelingParams != null && modelingParams.custom_python != null) {
            for (CustomPythonParams cp : modelingParams.custom_python) {
                // Null and disabled custom model entries are ignored.
                if (cp != null && cp.enabled) {
                    t.getUser().failIfNoSafeCode("use a custom Python model");
                }
            }
        }

        if (modelingParams != null && modelingParams.gridSearchParams != null &&
                modelingParams.gridSearchParams.mode == GridSearchCrossValidationMode.CUSTOM)  {
            t.getUser().failIfNoSafeCode("use a custom cross-validation function");
        }

        if (modelingParams != null && modelingParams.metrics != null) {
            if (modelingParams.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM) {
                t.getUser().failIfNoSafeCode("use a custom Python scoring function");
            }
            // A non-empty custom metric list is enough, even when the evaluation metric itself is
            // built in.
            if (modelingParams.metrics.getCustomMetrics().size() > 0) {
                t.getUser().failIfNoSafeCode("use a custom Python evaluation function");
            }
        }

    }

    /**
     * Runs the custom-code check, then checks only the outcome and treatment columns. Each must
     * hold TARGET or TREATMENT respectively, or is given that role when fixupRoles is set. Other
     * columns are not checked here.
     */
    private void checkCausalPredictionMLTask(RWTransactionRef t, CausalPredictionMLTask mlTask, boolean fixupRoles) throws UnauthorizedException, CodedIOException{
        assert mlTask.backendType == BackendType.PY_MEMORY;
        checkAllowedCustomCodePredictionMLTask(t, mlTask.backendType, mlTask.modeling, mlTask.getPreprocessingParams());

        if (mlTask.preprocessing != null && mlTask.preprocessing.per_feature != null) {
            for (Map.Entry<String, FeaturePreprocessingParams> e : mlTask.getPreprocessingParams().per_feature.entrySet()) {
                String featureName = e.getKey();
                FeaturePreprocessingParams featurePreprocessingParams = e.getValue();
                // The target test runs first, so a column named as both target and treatment is
                // only required to hold TARGET.
                if (featureName.equals(mlTask.targetVariable)) {
                	checkOrFixRole(Role.TARGET, featurePreprocessingParams, fixupRoles,
                			"Inconsistent setup per-feature: outcome column must have role TARGET");
                } else if (featureName.equals(mlTask.treatmentVariable)) {
                	checkOrFixRole(Role.TREATMENT, featurePreprocessingParams, fixupRoles,
                			"Inconsistent setup per-feature: treatment variable column must have role TREATMENT");
                }
            }
        }
    }

    /**
     * Checks custom code, then per-feature roles, then quantiles. Identifier columns are tested
     * first, so a column listed as identifier and also named as target or time must hold
     * TIMESERIES_IDENTIFIER; when fixed, it is also switched to TEXT. All other columns may not
     * hold TIMESERIES_IDENTIFIER, TARGET or TIME, and are reset to INPUT when fixing.
     */
    private void checkTimeseriesForecastingMLTask(RWTransactionRef t, TimeseriesForecastingMLTask mlTask, boolean fixupRoles) throws UnauthorizedException, CodedIOException {
        checkAllowedCustomCodePredictionMLTask(t, mlTask.backendType, mlTask.modeling, mlTask.getPreprocessingParams());

        if (mlTask.preprocessing != null && mlTask.preprocessing.per_feature != null) {
            for (Map.Entry<String, FeaturePreprocessingParams> e : mlTask.getPreprocessingParams().per_feature.entrySet()) {
                String featureName = e.getKey();
                FeaturePreprocessingParams preprocessingParams = e.getValue();

                if (mlTask.timeseriesIdentifiers.contains(featureName)) {
                    checkOrFixRoleAndType(Role.TIMESERIES_IDENTIFIER, preprocessingParams, fixupRoles,
                            FeaturePreprocessingParams.FeatureType.TEXT,
                            "Inconsistent setup per-feature: time-series identifier column must have role TIMESERIES_IDENTIFIER");
                } else if (featureName.equals(mlTask.targetVariable)) {
                	checkOrFixRole(Role.TARGET, preprocessingParams, fixupRoles,
                			"Inconsistent setup per-feature: target column must have role TARGET");
                } else if (featureName.equals(mlTask.timeVariable)) {
                    checkOrFixRole(Role.TIME, preprocessingParams, fixupRoles,
                            "Inconsistent setup per-feature: time variable column must have role TIME");
                } else {
                    checkOrFixForbiddenRole(Role.TIMESERIES_IDENTIFIER, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role TIMESERIES_IDENTIFIER but is not the timeseries identifier variable of this task", featureName));
                    checkOrFixForbiddenRole(Role.TARGET,preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role TARGET but is not the target of this task", featureName));
                    checkOrFixForbiddenRole(Role.TIME, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role TIME but is not the time variable of this task", featureName));
                }
            }
        }

        // check the quantiles
        HashSet<Double> uniqueQuantiles = new HashSet<>(mlTask.quantilesToForecast);
        // The set compares with Double.equals, so [0.5, 0.5, 0.9] has 3 entries against a set of 2
        // and is rejected.
        if (mlTask.quantilesToForecast.size() != uniqueQuantiles.size()) {
            throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, "Duplicate quantiles were specified");
        }
        for (Double quantile: mlTask.quantilesToForecast) {
            // Rounding to four decimals and comparing with the original catches any fifth
            // decimal. For example, 0.25 gives round(2500)/10000 = 0.25 and passes, while 0.12345
            // gives round(1234.5)/10000 = 0.1235, a gap of 0.00005, and is rejected. The 1e-8
            // slack absorbs rounding in the division.
            if (Math.abs(quantile - Math.round(quantile * 10000) / 10000.0) > 1e-8)
                throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, "Can only specify quantiles with up to 4 decimals. Got value: " + quantile);
            // The bounds are inclusive: 0.0001 and 0.9999 pass, while 0.0 and 1.0 are rejected.
            if (quantile < 0.0001 || quantile > 0.9999)
                throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, "Quantile values must be between 0.0001 and 0.9999. Got value: " + quantile);
        }
        // contains uses Double.equals, so the exact value 0.5 must be present. For example, [0.1,
        // 0.9] passes the checks above but is rejected here.
        if (!mlTask.quantilesToForecast.contains(0.5)) {
            throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, "Quantile 0.5 must be one of the quantiles to forecast");
        }

    }

    /**
     * Checks custom code, then the Spark license, then resets k-fold where needed and checks
     * per-feature roles. The target column must hold TARGET. When sample weighting is enabled with
     * a non-blank column, that column must hold WEIGHT and is switched to NUMERIC when fixed.
     * Every other column may not hold TARGET or WEIGHT.
     */
    private void checkClassicalPredictionMLTask(RWTransactionRef t, ClassicalPredictionMLTask pmlTask, boolean fixupRoles) throws UnauthorizedException, CodedIOException {
        checkAllowedCustomCodePredictionMLTask(t, pmlTask.backendType, pmlTask.modeling, pmlTask.getPreprocessingParams());

        // A Spark-based backend without the license flag throws SecurityException rather than a
        // coded error.
        if (pmlTask.backendType.isSparkBased() && !licenseEnforcementService.getFeaturesStatus().sparkMLLibAllowed) {
            throw new SecurityException("Spark MLLib is not allowed by your license");
        }

        // fixup some things
        if (pmlTask.splitParams != null && pmlTask.splitParams.kfold && pmlTask.splitParams.ttPolicy != TrainTestPolicy.SPLIT_SINGLE_DATASET) {
            // This reset happens whatever fixupRoles says. For example, kfold=true under any other
            // train/test policy is stored as kfold=false.
            pmlTask.splitParams.kfold = false; // allowed only with one dataset split
        }

        if (pmlTask.preprocessing != null && pmlTask.preprocessing.per_feature != null) {
            // A weight column counts only when weighting is enabled and the variable is non-blank.
            // Otherwise that column falls to the last branch and may not keep WEIGHT.
            boolean hasActiveSampleWeightColumn = pmlTask.weight.isSampleWeightEnabled() && StringUtils.isNotBlank(pmlTask.weight.sampleWeightVariable);
            for (Map.Entry<String, FeaturePreprocessingParams> e : pmlTask.preprocessing.per_feature.entrySet()) {
                FeaturePreprocessingParams preprocessingParams = e.getValue();
                String featureName = e.getKey();

                // The target test runs first, so a column named both target and weight must hold
                // TARGET.
                if (featureName.equals(pmlTask.targetVariable)) {
                	checkOrFixRole(Role.TARGET, preprocessingParams, fixupRoles, 
                			"Inconsistent setup per-feature: target column must have role TARGET");
                } else if (hasActiveSampleWeightColumn && featureName.equals(pmlTask.weight.sampleWeightVariable)) {
                	checkOrFixRoleAndType(Role.WEIGHT, preprocessingParams, fixupRoles, 
                			FeaturePreprocessingParams.FeatureType.NUMERIC,
                			"Inconsistent setup per-feature: weight column must have role WEIGHT");
                } else {
                    checkOrFixForbiddenRole(Role.TARGET, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role TARGET but is not the target of this task", featureName));
                    checkOrFixForbiddenRole(Role.WEIGHT, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role WEIGHT but is not the sample weight of this task", featureName));
                }
            }
        }
    }

    /**
     * Custom-code gate for clustering tasks; no role checks run. Users allowed unsafe code skip
     * every test.
     */
    private void checkClusteringMLTask(RWTransactionRef t, ClusteringMLTask cmlTask) throws UnauthorizedException {
        if (t.getUser().isUnsafeCodeAllowed()) return;

        if (cmlTask.modeling != null && cmlTask.modeling.metrics != null &&
            cmlTask.modeling.metrics.evaluationMetric == ClusteringModelingParams.EvaluationMetric.CUSTOM) {
            t.getUser().failIfNoSafeCode("use a custom Python scoring function");
        }

        if (cmlTask.modeling != null && cmlTask.modeling.custom_python != null) {
            for (ClusteringCustomPythonParams cp : cmlTask.modeling.custom_python) {
                if (cp != null && cp.enabled) {
                    t.getUser().failIfNoSafeCode("use a custom Python model");
                }
            }
        }

        if (cmlTask.preprocessing != null && cmlTask.preprocessing.per_feature != null) {
            for (Map.Entry<String, FeaturePreprocessingParams> feat : cmlTask.preprocessing.per_feature.entrySet()) {
                String featureName = feat.getKey();
                FeaturePreprocessingParams param = feat.getValue();
                // Only INPUT and PROFILING features are checked; features with any other role are
                // skipped even when they carry custom code.
                if (! (param.role == Role.INPUT || param.role == Role.PROFILING) ) {
                    continue;
                }

                // Only non-blank code together with a CUSTOM handling method for the feature's
                // type is flagged. Code with a non-CUSTOM method, or a feature class other than
                // the three below, passes.
                boolean hasCustomCode = !StringUtils.isBlank(param.customHandlingCode);
                boolean useCustomHandling = false;
                if (hasCustomCode) {
                    if (param instanceof NumFeaturePreprocessingParams) {
                        useCustomHandling = ((NumFeaturePreprocessingParams)param).numerical_handling == NumericalHandlingMethod.CUSTOM;
                    }
                    if (param instanceof CatFeaturePreprocessingParams) {
                        useCustomHandling = ((CatFeaturePreprocessingParams)param).category_handling == CategoryHandlingMethod.CUSTOM;
                    }
                    if (param instanceof TextFeaturePreprocessingParams) {
                        useCustomHandling = ((TextFeaturePreprocessingParams)param).text_handling == TextHandlingMethod.CUSTOM;
                    }
                    if (useCustomHandling) {
                        t.getUser().failIfNoSafeCode("use a custom Python preprocessing for feature: " + featureName);
                    }
                }
            }
        }
    }

    /**
     * Requires at least two targets and sorts them in place. It then runs the custom-code check
     * and resets k-fold as in the classical check. Last come the weight checks and per-feature
     * role checks, with every target column required to hold TARGET.
     */
    private void checkMultiTargetRegressionPredictionMLTask(RWTransactionRef t, MultiTargetRegressionPredictionMLTask pmlTask, boolean fixupRoles) throws UnauthorizedException, CodedIOException {
        assert pmlTask.backendType == BackendType.PY_MEMORY;
        assert pmlTask.predictionType == PredictionType.MULTI_TARGET_REGRESSION;
        // Null or single-target lists are rejected whatever fixupRoles says. For example, ["y1"]
        // fails, while ["y2", "y1"] passes and is stored as ["y1", "y2"].
        if (pmlTask.multiTargetVariables==null || pmlTask.multiTargetVariables.size()<2) {
            throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, "Inconsistent setup: a multi-target task must have at least 2 targets");
        }
        // order the target variables
        Collections.sort(pmlTask.multiTargetVariables);
        // The sorted list is the caller's own list, so the later target lookups and the file
        // written by saveMLTask both see the sorted order.
        checkAllowedCustomCodePredictionMLTask(t, pmlTask.backendType, pmlTask.modeling, pmlTask.preprocessing);

        // fixup some things
        if (pmlTask.splitParams != null && pmlTask.splitParams.kfold && pmlTask.splitParams.ttPolicy != TrainTestPolicy.SPLIT_SINGLE_DATASET) {
            // Reset whatever fixupRoles says, as in the classical check.
            pmlTask.splitParams.kfold = false; // allowed only with one dataset split
        }

        if (pmlTask.preprocessing != null) {
            boolean hasActiveSampleWeightColumn = pmlTask.weight.isSampleWeightEnabled() && StringUtils.isNotBlank(pmlTask.weight.sampleWeightVariable);
            // A weight column that is also a target is an error. With fixupRoles it is resolved by
            // turning weighting off; the target list is left unchanged.
            if (hasActiveSampleWeightColumn && pmlTask.multiTargetVariables.contains(pmlTask.weight.sampleWeightVariable)) {
                if (!fixupRoles) {
                    throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, "Inconsistent setup: the sample weight column cannot also be one of the targets");
                } else {
                    // disable the weight
                    pmlTask.weight.weightMethod = WeightParams.WeightMethod.NO_WEIGHTING;
                    pmlTask.weight.sampleWeightVariable = null;
                    // Cleared so the weight branch in the loop below is never taken for this save.
                    hasActiveSampleWeightColumn = false;
                }
            }

            // Without a per-feature map the check ends here, after the weight handling above has
            // already run.
            if (pmlTask.preprocessing.per_feature == null) {
                return;
            }
            for (Map.Entry<String, FeaturePreprocessingParams> e : pmlTask.preprocessing.per_feature.entrySet()) {
                String featureName = e.getKey();
                FeaturePreprocessingParams preprocessingParams = e.getValue();
                // Membership in the sorted target list decides; target columns are tested before
                // the weight column.
                if (pmlTask.multiTargetVariables.contains(featureName)) {
                    checkOrFixRole(Role.TARGET, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' must have role TARGET", featureName));
                } else if (hasActiveSampleWeightColumn && featureName.equals(pmlTask.weight.sampleWeightVariable)) {
                    checkOrFixRoleAndType(Role.WEIGHT, preprocessingParams, fixupRoles,
                            FeaturePreprocessingParams.FeatureType.NUMERIC,
                            "Inconsistent setup per-feature: weight column must have role WEIGHT");
                } else {
                    checkOrFixForbiddenRole(Role.TARGET, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role TARGET but is not the target of this task", featureName));
                    checkOrFixForbiddenRole(Role.WEIGHT, preprocessingParams, fixupRoles, String.format("Inconsistent setup per-feature: column '%s' has role WEIGHT but is not the sample weight of this task", featureName));
                }
            }
        }
    }

    /**
     * Shared by the task checks. With fixupRoles false, a wrong role throws
     * ERR_ML_INVALID_STEP_CONFIG with the given message; otherwise the role is overwritten in
     * place. A matching role leaves the params untouched.
     */
    private static void checkOrFixRole(Role expectedRole, FeaturePreprocessingParams preprocessingParams, boolean fixupRoles, String errorMessage) throws CodedIOException {
        if (preprocessingParams.role != expectedRole) {
            if (!fixupRoles) {
                throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, errorMessage);
            } else {
                preprocessingParams.role = expectedRole;
            }
        }
    }

    /**
     * Like checkOrFixRole, but fixing also sets the feature type. For example, a weight column
     * with role INPUT becomes WEIGHT with type NUMERIC. When the role already matches, the type is
     * neither checked nor changed.
     */
    private static void checkOrFixRoleAndType(Role expectedRole, FeaturePreprocessingParams preprocessingParams, boolean fixupRoles, FeatureType fixupType, String errorMessage) throws CodedIOException {
        if (preprocessingParams.role != expectedRole) {
            if (!fixupRoles) {
                throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, errorMessage);
            } else {
                preprocessingParams.role = expectedRole;
                preprocessingParams.type = fixupType;
            }
        }
    }

    /**
     * Inverse of checkOrFixRole: it acts only when the feature holds the forbidden role. Fixing
     * always demotes that feature to INPUT, whatever role was forbidden.
     */
    private static void checkOrFixForbiddenRole(Role forbiddenRole, FeaturePreprocessingParams preprocessingParams, boolean fixupRoles, String errorMessage) throws CodedIOException {
        if (preprocessingParams.role == forbiddenRole) {
            if (!fixupRoles) {
                throw new CodedIOException(ERR_ML_INVALID_STEP_CONFIG, errorMessage);
            } else {
                preprocessingParams.role = Role.INPUT;
            }
        }
    }

    /**
     * Loads the analysis and serializes its input dataset from DatasetAccessService, then passes
     * both with the new task to the model-creation policy hook. Nothing is saved here.
     */
    public void prepareMLTaskCreation(MLTaskLoc loc, MLTask mlTask, AuthCtx authCtx) throws CodedException, IOException {
        AnalysisCoreParams analysis = dao.getMandatory(loc.analysisProjectKey, loc.analysisId);
        SerializedDataset sd = datasetAccessService.getMandatory(
                AnyLoc.resolveSmart(analysis.projectKey, analysis.inputDatasetSmartName)).serialize();
        customPolicyHooksRegistry.onPreMLModelCreation(authCtx, sd, analysis, mlTask);
    }

    /**
     * Reads the task snapshot kept in a session folder's mltask.json, which can differ from the
     * current params.json. With forceInstanceIdRefresher, the snapshot's instanceIdRefresher is
     * replaced by the current task's value. The cast throws ClassCastException when the session
     * holds a task that is not a PredictionMLTask.
     */
    public PredictionMLTask getPMLSessionTask(MLTaskLoc loc, String sessionId, boolean forceInstanceIdRefresher) throws IOException {
        File sessionFolder = loc.getSessionFolder(sessionId);
        File f = new File(sessionFolder, "mltask.json");
        PredictionMLTask sessionMlTask = (PredictionMLTask) JSON.parseFile(f, MLTask.class);
        if (forceInstanceIdRefresher) {
            PredictionMLTask task = getPMLTaskUnsafe(loc);
            sessionMlTask.splitParams.instanceIdRefresher = task.splitParams.instanceIdRefresher;
        }
        return sessionMlTask;
    }

    /**
     * Replaces the analysis script with the script.json stored in a session folder, saves the
     * analysis, and commits t itself with a message naming the analysis and session.
     */
    public SerializedShakerScript revertScriptToMLSession_T(String projectKey, String analysisId, String mlTaskId,
                                                            String sessionId, RWTransaction t) throws IOException {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        File sessionFolder = loc.getSessionFolder(sessionId);
        File f = new File(sessionFolder, "script.json");
        SerializedShakerScript script = (SerializedShakerScript) JSON.parseFile(f, SerializedShakerScript.class);
        AnalysisCoreParams coreParams = dao.getOrNull(projectKey, analysisId);
        coreParams.script = script;
        dao.save(coreParams);
        t.commit("Reverted script of analysis " + projectKey + "." + analysisId +
                " to version corresponding to ML session " + sessionId);
        return script;
    }

    public ActualModelParameters getPMLActualSessionParams(MLTaskLoc loc, String sessionId, String preProcessingId, String modelId) throws IOException {
        File sessionFolder = loc.getSessionFolder(sessionId);
        // Resolves <session folder>/<preProcessingId>/<modelId>/actual_params.json, with the
        // session folder given to getWithin as the base.
        File f = DKUFileUtils.getWithin(sessionFolder, "/" + preProcessingId + "/" + modelId + "/actual_params.json");
        ActualModelParameters actualModelParameters = (ActualModelParameters) JSON.parseFile(f, ActualModelParameters.class);
        return actualModelParameters;
    }

    /**
     * Clustering counterpart of getPMLSessionTask; here the refreshed instanceIdRefresher sits
     * under sampling rather than splitParams.
     */
    public ClusteringMLTask getCMLSessionTask(MLTaskLoc loc, String sessionId, boolean forceInstanceIdRefresher) throws IOException {
        File sessionFolder = loc.getSessionFolder(sessionId);
        File f = new File(sessionFolder, "mltask.json");
        ClusteringMLTask sessionMlTask = (ClusteringMLTask) JSON.parseFile(f, ClusteringMLTask.class);
        if (forceInstanceIdRefresher) {
            ClusteringMLTask task = getCMLTaskUnsafe(loc);
            sessionMlTask.sampling.instanceIdRefresher = task.sampling.instanceIdRefresher;
        }
        return sessionMlTask;
    }

    /**
     * The two prediction readers differ only in readObjectUnsafe versus readObject. Both first
     * require the params file to exist (NotFoundException otherwise), then reject a task of
     * another type with IllegalArgumentException.
     */
    public PredictionMLTask getPMLTaskUnsafe(MLTaskLoc loc) throws IOException {
    	RelFile file = getMLTaskParamsFile(loc, "Prediction ML task");
        TransactionRef t = TransactionContext.retrieveRead();
        PredictionMLTask task = (PredictionMLTask) t.readObjectUnsafe(file, MLTask.class);
        checkMLTaskType(task, MLTaskType.PREDICTION);
        return task;
    }

    public PredictionMLTask getPMLTask(MLTaskLoc loc) throws IOException {
    	RelFile file = getMLTaskParamsFile(loc, "Prediction ML task");
        TransactionRef t = TransactionContext.retrieveRead();
        PredictionMLTask task = (PredictionMLTask) t.readObject(file, MLTask.class);
        checkMLTaskType(task, MLTaskType.PREDICTION);
        return task;
    }

    /**
     * Parses with ClusteringMLTask.class directly, while the prediction readers parse as MLTask
     * and cast.
     */
    public ClusteringMLTask getCMLTaskUnsafe(MLTaskLoc loc) throws IOException {
        RelFile file = getMLTaskParamsFile(loc, "Clustering ML task");
    	TransactionRef t = TransactionContext.retrieveRead();
        ClusteringMLTask task = (ClusteringMLTask) t.readObjectUnsafe(file, ClusteringMLTask.class);
        checkMLTaskType(task, MLTaskType.CLUSTERING);
        return task;
    }

    public ClusteringMLTask getCMLTask(MLTaskLoc loc) throws IOException {
        RelFile file = getMLTaskParamsFile(loc, "Clustering ML task");
        TransactionRef t = TransactionContext.retrieveRead();
        ClusteringMLTask task = (ClusteringMLTask) t.readObject(file, ClusteringMLTask.class);
        checkMLTaskType(task, MLTaskType.CLUSTERING);
        return task;
    }

    /**
     * Reads any task type: there is no type check, and the returned object is whatever MLTask
     * subtype the file parses to.
     */
    public MLTask getMLTask(MLTaskLoc loc) throws IOException {
        RelFile file = getMLTaskParamsFile(loc, "ML task");
        TransactionRef t = TransactionContext.retrieveRead();
        return (MLTask) t.readObject(file, MLTask.class);
    }

    /**
     * Scans the analysis ml folder and builds one head per subfolder that holds params.json, using
     * the folder name as mlTaskId. Other entries are skipped silently. A task that fails to parse
     * or to count is logged and left out, so the list can be shorter than nbMLTasks.
     */
    public List<MLTaskHead> listMLTasks(String projectKey, String analysisId, boolean withModelCount) throws IOException {
        List<MLTaskHead> ret = new ArrayList<>();

        TransactionRef t = TransactionContext.retrieveRead();

        RelFile mlFolder = mlFolder(projectKey, analysisId);
        // A missing ml folder gives an empty list instead of an error.
        if (! t.isDirectory(mlFolder)) {
            return ret;
        }

        for (RelFile rf : t.listFiles(mlFolder)) {
            try {
                RelFile prf = new RelFile(rf, "params.json");
                if (t.isDirectory(rf) && t.isFile(prf)) {
                    MLTask task = (MLTask) t.readObjectUnsafe(prf, MLTask.class);
                    MLTaskHead head = new MLTaskHead();
                    head.mlTaskId = rf.getLeafName();
                    head.name = task.name;
                    head.taskType = task.taskType;
                    head.backendType = task.backendType;
                    if (task.taskType == MLTaskType.PREDICTION) {
                        head.predictionType = ((PredictionMLTask) task).predictionType;
                    }
                    head.lastModifiedOn = t.getLastModified(prf);
                    if (withModelCount) {
                        // MLBaseService is looked up from the Spring context once for each task.
                        List<FullModelId> modelIds = SpringUtils.getBean(MLBaseService.class).listCompletedModelIds(new MLTaskLoc(projectKey, analysisId, head.mlTaskId));
                        Set<String> sessionsIds = new HashSet<>();
                        Set<String> baseModelIds = new HashSet<>();
                        for (FullModelId modelId : modelIds) {
                            sessionsIds.add(modelId.getSessionId());
                            // Models are keyed by session id plus the value extractPrefixAndId
                            // returns for the preprocessing id, and sessions are counted
                            // separately. For example, models s1/pp1/m1, s1/pp1/m2 and s2/pp1/m1
                            // give modelCount 2 and sessionCount 2.
                            baseModelIds.add(modelId.getSessionId() + WorkSetPreparator.extractPrefixAndId(modelId.getPreprocessingId()));
                        }
                        head.modelCount = baseModelIds.size();
                        head.sessionCount = sessionsIds.size();
                    }
                    ret.add(head);
                }
            } catch (Exception e) {
                logger.error("Failed to parse ML task " + rf.getFullPath(), e);
            }
        }
        return ret;
    }

    /**
     * Same folder scan as listMLTasks, but returns the parsed tasks themselves. Null results are
     * skipped and parse failures are logged.
     */
    public List<MLTask> listRawMLTasks(String projectKey, String analysisId) throws IOException {
        List<MLTask> ret = new ArrayList<>();

        TransactionRef t = TransactionContext.retrieveRead();

        RelFile mlFolder = mlFolder(projectKey, analysisId);
        if (! t.isDirectory(mlFolder)) {
            return ret;
        }

        for (RelFile rf : t.listFiles(mlFolder)) {
            try {
                RelFile prf = new RelFile(rf, "params.json");
                if (t.isDirectory(rf) && t.isFile(prf)) {
                    MLTask task = (MLTask) t.readObjectUnsafe(prf, MLTask.class);
                    if (task != null) {
                        ret.add(task);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to parse ML task " + rf.getFullPath(), e);
            }
        }
        return ret;
    }

    /**
     * Lists the completed full model ids of an ML task, through {@link MLBaseService}
     */
    public List<FullModelId> listMLTaskModels(String projectKey, String analysisId, String taskId) {
        return SpringUtils.getBean(MLBaseService.class).listCompletedModelIds(new MLTaskLoc(projectKey, analysisId, taskId));
    }

    /**
     * Joins the completed model ids of every parsable task. A task whose params fail to parse adds
     * nothing.
     */
    public List<FullModelId> listAnalysisCompletedFMI(String projectKey, String analysisId) throws IOException {
        List<FullModelId> ret = new ArrayList<>();
        for (MLTask curMLTask: listRawMLTasks(projectKey, analysisId)) {
            ret.addAll(listMLTaskModels(projectKey, analysisId, curMLTask.id));
        }
        return ret;
    }

    /**
     * Copies the stored params with JSON.deepCopy under a new generated id, names the copy "Copy
     * of " plus the old name, and saves it. It then copies each task's params.json into the new ml
     * folder, copies the analysis data folder on disk and restricts its permissions, and queues
     * ANALYSIS_CREATE. From each task folder only params.json is copied.
     */
    public Id duplicate(String projectKey, String analysisId) throws Exception {

        RWTransactionRef t = TransactionContext.retrieveWrite();

        AnalysisCoreParams oldA = dao.getMandatoryUnsafe(projectKey, analysisId);

        AnalysisCoreParams acp = JSON.deepCopy(oldA);
        // The copy stays in the source project.
        acp.projectKey = projectKey;
        acp.id = SecretKeyGenerator.generate(8);
        acp.name = "Copy of " + oldA.name;
        taggableObjectsService.handleCreate(acp);

        // The hook sees the copy as a creation, with a null previous version.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, acp);
        dao.save(acp);

        // MLTasks
        RelFile oldMlFolder = mlFolder(oldA.projectKey, oldA.id);
        // Task folder names are reused, so the copied tasks keep their ids: the target is <new ml
        // folder>/<task id>/params.json.
        RelFile newMlFolder = mlFolder(acp.projectKey, acp.id);
        if (t.isDirectory(oldMlFolder)) {
            for (RelFile rf : t.listFiles(oldMlFolder)) {
                RelFile newParamsFile = new RelFile(newMlFolder, rf.getLeafName(), "params.json");
                t.copyFile(new RelFile(rf, "params.json"), newParamsFile);
            }
        }

        // AnalysisData
        File srcDataFolder = analysisDataFolder(projectKey, analysisId);
        if (srcDataFolder.isDirectory()) {
            File tgtDataFolder =  analysisDataFolder(acp.projectKey, acp.id);
            // Copied on disk outside the transaction; permissions on the copy are restricted
            // afterwards.
            DKUFileUtils.copyDirectory(srcDataFolder, tgtDataFolder);
            MLPaths.restrictPermissionsAnalysisFolder(tgtDataFolder);
        }

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.ANALYSIS, projectKey, acp.id, t.getUser(), ActionType.ANALYSIS_CREATE));
        return new Id(acp.id);
    }

    /**
     * Each path helper rejects a blank key or id with IllegalArgumentException, so a blank value
     * fails at once instead of producing a path with an empty component.
     */
    private RelFile baseFolder(String projectKey, String analysisId) {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        checkArgument(StringUtils.isNotBlank(analysisId), "Analysis id is not specified");
        return new RelFile("projects", projectKey, "analysis", analysisId);
    }

    private RelFile mlFolder(String projectKey, String analysisId) {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        checkArgument(StringUtils.isNotBlank(analysisId), "Analysis id is not specified");
        return new RelFile("projects", projectKey, "analysis", analysisId, "ml");
    }

    private RelFile mlTaskFolder(String projectKey, String analysisId, String mlTaskId) {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        checkArgument(StringUtils.isNotBlank(analysisId), "Analysis id is not specified");
        checkArgument(StringUtils.isNotBlank(mlTaskId), "ML task id is not specified");
        return new RelFile("projects", projectKey, "analysis", analysisId, "ml", mlTaskId);
    }

    /**
     * Same blank checks, applied to the fields of loc; gives
     * projects/<key>/analysis/<id>/ml/<taskId>/params.json.
     */
    private RelFile mlTaskParamsFile(MLTaskLoc loc) {
        checkArgument(StringUtils.isNotBlank(loc.analysisProjectKey), "Project key is not specified");
        checkArgument(StringUtils.isNotBlank(loc.analysisId), "Analysis id is not specified");
        checkArgument(StringUtils.isNotBlank(loc.mlTaskId), "ML task id is not specified");
        return new RelFile("projects", loc.analysisProjectKey, "analysis", loc.analysisId, "ml", loc.mlTaskId, "params.json");
    }
    
    /**
     * A java.io.File under the analysis-data folder resolved by ApplicationConfigurator, not a
     * transaction-relative RelFile.
     */
    private File analysisDataFolder(String projectKey, String analysisId) {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        checkArgument(StringUtils.isNotBlank(analysisId), "Analysis id is not specified");
        return ApplicationConfigurator.getFile("analysis-data", projectKey, analysisId);
    }

    /**
     * Checks existence in the current read transaction before callers parse the file. A missing
     * task becomes a NotFoundException with the description and task id, for example "Prediction
     * ML task not found: abc".
     */
    private RelFile getMLTaskParamsFile(MLTaskLoc loc, String description) throws IOException {
    	TransactionRef t = TransactionContext.retrieveRead();
    	RelFile file = mlTaskParamsFile(loc);
    	if (t.exists(file)) {
    		return file;
    	}
    	throw new NotFoundException(String.format("%s not found: %s", description, loc.mlTaskId));
    }
    
    /**
     * Compares the taskType fields, not Java classes; a mismatch throws IllegalArgumentException
     * naming both types.
     */
    private static void checkMLTaskType(MLTask task, MLTaskType taskType) {
        if (task.taskType != taskType) {
            throw new IllegalArgumentException(String.format("Wrong ML task type: expected=%s, actual=%s", taskType, task.taskType));
        }
    }

}
