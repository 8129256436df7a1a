package com.daltetra.dip.gh;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.sync.DSSPredictionSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Builds the saved-model payloads sent to Govern from a saved model's full info and its
 * per-version status. It rejects any combination of model type and handling type that it does not
 * map.
 */
@Service
public class GovernIntegrationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    /**
     * Emits one version entry per version in the status, in status order. The map may be null;
     * every version is then built with no evaluation metrics. Throws IllegalArgumentException for
     * model types or saved model types not handled below.
     */
    private DSSSavedModel buildDSSSavedModelWithVersions(NavigatorService.SavedModelFullInfo savedModelFullInfo,
        @Nullable Map<String, Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>> modelEvaluationStoreMapByFullModelId) throws IOException {
        DSSSavedModel dssSavedModel = new DSSSavedModel();
        dssSavedModel.savedModelId = savedModelFullInfo.model.id;
        dssSavedModel.savedModelCreationDate = getCreationDateOrBlank(savedModelFullInfo.model);
        dssSavedModel.name = savedModelFullInfo.model.name;
        fillTaggableObjectDetails(savedModelFullInfo.model, dssSavedModel.details);
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModel.details);
        // The key is set only for a non-blank active version, so consumers must allow it to be
        // absent. The value is the FullModelId string of project key, model id and active version.
        // It is written after the fill calls, so it replaces any "activeVersion" they put.
        if (StringUtils.isNotBlank(savedModelFullInfo.model.activeVersion)) {
            dssSavedModel.details.put("activeVersion", new FullModelId(savedModelFullInfo.model.projectKey, savedModelFullInfo.model.id, savedModelFullInfo.model.activeVersion).toString());
        }
        // The cast of status below must match the model type. A status of another class fails with
        // ClassCastException before any version is added.
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION:
                PredictionSMMgmtService.PredictionSMStatus predictionSMStatus =
                    (PredictionSMMgmtService.PredictionSMStatus) savedModelFullInfo.status;
                for (PredictionSMMgmtService.PredictionSMVersionHeader predictionSMVersionHeader : predictionSMStatus.versions) {
                    // Looks up the evaluation stores by this version's fullModelId. A null outer
                    // map or a missing key both give null, and then no evaluation metrics are
                    // attached to that version.
                    Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>
                        modelEvaluationStoreMap = modelEvaluationStoreMapByFullModelId != null ?
                        modelEvaluationStoreMapByFullModelId.get(((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId) : null;
                    dssSavedModel.savedModelVersions.add(buildDSSPredictionSavedModelVersion(predictionSMVersionHeader, savedModelFullInfo, modelEvaluationStoreMap));
                }
                break;
            case CLUSTERING:
                ClusteringSMMgmtService.ClusteringSMStatus clusteringSMStatus =
                    (ClusteringSMMgmtService.ClusteringSMStatus) savedModelFullInfo.status;
                for (ClusteringSMMgmtService.ClusteringSMVersionHeader clusteringSMVersionHeader : clusteringSMStatus.versions) {
                    dssSavedModel.savedModelVersions.add(buildDSSClusteringSavedModelVersion(clusteringSMVersionHeader, savedModelFullInfo));
                }
                break;
            // All three LLM model types share LLMSMStatus. The version builder is chosen by
            // savedModelType, not by getType(), so both must be consistent.
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                LLMSMMgmtService.LLMSMStatus llmSMStatus = (LLMSMMgmtService.LLMSMStatus) savedModelFullInfo.status;
                for (LLMSMMgmtService.LLMSMVersionHeader llmSMVersionHeader : llmSMStatus.versions) {
                    // Declared as Object because the agent, fine-tuning and augmented builders
                    // return different classes.
                    Object savedModelVersion;
                    switch (savedModelFullInfo.model.savedModelType) {
                        case PYTHON_AGENT:
                        case PLUGIN_AGENT:
                        case TOOLS_USING_AGENT:
                        case STRUCTURED_AGENT:
                            savedModelVersion = buildDSSAgentSavedModelVersion(llmSMVersionHeader, savedModelFullInfo);
                            break;
                        case LLM_GENERIC:
                            savedModelVersion = buildDSSFineTuningSavedModelVersion(llmSMVersionHeader, savedModelFullInfo);
                            break;
                        case RETRIEVAL_AUGMENTED_LLM:
                            savedModelVersion = buildDSSAugmentedSavedModelVersion(llmSMVersionHeader, savedModelFullInfo);
                            break;
                        // These handling types are valid elsewhere but never for an LLM saved
                        // model. They are listed so the error says "invalid" rather than
                        // "unknown".
                        case DSS_MANAGED:
                        case PROXY_MODEL:
                        case MLFLOW_PYFUNC:
                            throw new IllegalArgumentException("Invalid saved model type for an LLM saved model: " + savedModelFullInfo.model.savedModelType);
                        default:
                            throw new IllegalArgumentException("Unknown saved model type: " + savedModelFullInfo.model.savedModelType);
                    }
                    dssSavedModel.savedModelVersions.add(savedModelVersion);
                }
                break;
            default:
                // Any model type other than prediction, clustering or the three LLM types is
                // rejected.
                throw new IllegalArgumentException("Unknown saved model type: " + savedModelFullInfo.model.getType());
        }

        return dssSavedModel;
    }

    private DSSPredictionSavedModelVersion buildDSSPredictionSavedModelVersion(PredictionSMMgmtService.PredictionSMVersionHeader predictionSMVersionHeader,
        NavigatorService.SavedModelFullInfo savedModelFullInfo,
        @Nullable Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationStoreMap) throws IOException {
        DSSPredictionSavedModelVersion dssSavedModelVersion = new DSSPredictionSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId;
        dssSavedModelVersion.name = ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).userMeta.name;
        // The version creation date depends on how the model is handled. INTERNAL uses the
        // training start time, and EXTERNAL_MLFLOW uses the import time from MLflow metadata.
        // Agent and LLM handling types are rejected for prediction models.
        switch (((PredictionModelSnippetData) predictionSMVersionHeader.snippet).savedModelType.savedModelHandlingType) {
            case INTERNAL:
                if (((PredictionModelSnippetData) predictionSMVersionHeader.snippet).trainInfo != null) {
                    dssSavedModelVersion.savedModelVersionCreationDate =
                        Long.toString(((PredictionModelSnippetData) predictionSMVersionHeader.snippet).trainInfo.startTime);
                } else {
                    // A missing trainInfo yields an empty string, not null, so the field is always
                    // a string for INTERNAL models.
                    dssSavedModelVersion.savedModelVersionCreationDate = "";
                }
                break;
            case EXTERNAL_MLFLOW:
                // Resolves the version id to reach its underlying model and read the MLflow import
                // metadata.
                ModelLikeId modelLikeId = ModelLikeId.parse(((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId, null);
                dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(modelLikeId.getUnderlyingModel().getMLflowImportedModelMetadata().importedOn);
                break;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                // Agent handling types never apply to prediction saved models.
                throw new IllegalArgumentException("Agent saved model handling type for prediction saved models is invalid.");
            case LLM_GENERIC:
                throw new IllegalArgumentException("Fine tuned LLMs saved model handling type for prediction saved models is invalid.");
            case RETRIEVAL_AUGMENTED_LLM:
                throw new IllegalArgumentException("Retrieval Augmented LLMs saved model handling type for prediction saved models is invalid.");
            default:
                // Fails fast on handling types added later, instead of sending a version without a
                // creation date.
                throw new IllegalArgumentException("Unknown saved model handling type for prediction saved models is invalid.");
        }
        // The same shared info is written into each version's details as into the saved model's
        // details.
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModelVersion.details);
        dssSavedModelVersion.details.put("active", predictionSMVersionHeader.active);

        // Only the algorithm is guarded. The metric keys below are written unconditionally,
        // whatever their value.
        if (((PredictionModelSnippetData) predictionSMVersionHeader.snippet).algorithm != null) {
            dssSavedModelVersion.details.put("algorithm", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).algorithm.name());
        }
        // Keys follow "initial_metrics_<name>", with "_std" for the standard deviation. liftPoint,
        // the IOU average precisions, auuc, qini and netUpliftPoint have no std key. Renaming a
        // key changes what the receiver reads.
        dssSavedModelVersion.details.put("initial_metrics_accuracy", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).accuracy);
        dssSavedModelVersion.details.put("initial_metrics_accuracy_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).accuracystd);
        dssSavedModelVersion.details.put("initial_metrics_precision", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).precision);
        dssSavedModelVersion.details.put("initial_metrics_precision_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).precisionstd);
        dssSavedModelVersion.details.put("initial_metrics_recall", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).recall);
        dssSavedModelVersion.details.put("initial_metrics_recall_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).recallstd);
        dssSavedModelVersion.details.put("initial_metrics_f1", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).f1);
        dssSavedModelVersion.details.put("initial_metrics_f1_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).f1std);
        dssSavedModelVersion.details.put("initial_metrics_auc", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).auc);
        dssSavedModelVersion.details.put("initial_metrics_auc_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).aucstd);
        dssSavedModelVersion.details.put("initial_metrics_logLoss", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).logLoss);
        dssSavedModelVersion.details.put("initial_metrics_logLoss_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).logLossstd);
        dssSavedModelVersion.details.put("initial_metrics_calibrationLoss", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).calibrationLoss);
        dssSavedModelVersion.details.put("initial_metrics_calibrationLoss_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).calibrationLossstd);
        dssSavedModelVersion.details.put("initial_metrics_lift", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).lift);
        dssSavedModelVersion.details.put("initial_metrics_lift_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).liftstd);
        dssSavedModelVersion.details.put("initial_metrics_averagePrecision", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).averagePrecision);
        dssSavedModelVersion.details.put("initial_metrics_averagePrecision_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).averagePrecisionstd);
        dssSavedModelVersion.details.put("initial_metrics_liftPoint", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).liftPoint);
        dssSavedModelVersion.details.put("initial_metrics_costMatrixGain", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).costMatrixGain);
        dssSavedModelVersion.details.put("initial_metrics_costMatrixGain_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).costMatrixGainstd);
        dssSavedModelVersion.details.put("initial_metrics_r2", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).r2);
        dssSavedModelVersion.details.put("initial_metrics_r2_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).r2std);
        dssSavedModelVersion.details.put("initial_metrics_evs", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).evs);
        dssSavedModelVersion.details.put("initial_metrics_evs_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).evsstd);
        dssSavedModelVersion.details.put("initial_metrics_mape", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).mape);
        dssSavedModelVersion.details.put("initial_metrics_mape_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).mapestd);
        dssSavedModelVersion.details.put("initial_metrics_mae", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).mae);
        dssSavedModelVersion.details.put("initial_metrics_mae_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).maestd);
        dssSavedModelVersion.details.put("initial_metrics_mse", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).mse);
        dssSavedModelVersion.details.put("initial_metrics_mse_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).msestd);
        dssSavedModelVersion.details.put("initial_metrics_rmse", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).rmse);
        dssSavedModelVersion.details.put("initial_metrics_rmse_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).rmsestd);
        dssSavedModelVersion.details.put("initial_metrics_rmsle", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).rmsle);
        dssSavedModelVersion.details.put("initial_metrics_rmsle_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).rmslestd);
        dssSavedModelVersion.details.put("initial_metrics_pearson", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).pearson);
        dssSavedModelVersion.details.put("initial_metrics_pearson_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).pearsonstd);
        dssSavedModelVersion.details.put("initial_metrics_averagePrecisionIOU50", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).averagePrecisionIOU50);
        dssSavedModelVersion.details.put("initial_metrics_averagePrecisionIOU75", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).averagePrecisionIOU75);
        dssSavedModelVersion.details.put("initial_metrics_averagePrecisionAllIOU", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).averagePrecisionAllIOU);
        dssSavedModelVersion.details.put("initial_metrics_mase", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).mase);
        dssSavedModelVersion.details.put("initial_metrics_mase_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).masestd);
        dssSavedModelVersion.details.put("initial_metrics_meanAbsoluteQuantileLoss", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).meanAbsoluteQuantileLoss);
        dssSavedModelVersion.details.put("initial_metrics_meanAbsoluteQuantileLoss_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).meanAbsoluteQuantileLossstd);
        dssSavedModelVersion.details.put("initial_metrics_meanWeightedQuantileLoss", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).meanWeightedQuantileLoss);
        dssSavedModelVersion.details.put("initial_metrics_meanWeightedQuantileLoss_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).meanWeightedQuantileLossstd);
        dssSavedModelVersion.details.put("initial_metrics_msis", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).msis);
        dssSavedModelVersion.details.put("initial_metrics_msis_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).msisstd);
        dssSavedModelVersion.details.put("initial_metrics_nd", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).nd);
        dssSavedModelVersion.details.put("initial_metrics_nd_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).ndstd);
        dssSavedModelVersion.details.put("initial_metrics_smape", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).smape);
        dssSavedModelVersion.details.put("initial_metrics_smape_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).smapestd);
        dssSavedModelVersion.details.put("initial_metrics_auuc", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).auuc);
        dssSavedModelVersion.details.put("initial_metrics_qini", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).qini);
        dssSavedModelVersion.details.put("initial_metrics_netUplift", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).netUplift);
        dssSavedModelVersion.details.put("initial_metrics_netUplift_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).netUpliftstd);
        dssSavedModelVersion.details.put("initial_metrics_netUpliftPoint", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).netUpliftPoint);
        dssSavedModelVersion.details.put("initial_metrics_customScore", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).customScore);
        dssSavedModelVersion.details.put("initial_metrics_customScore_std", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).customScorestd);
        // A null array adds no custom metrics. The name check runs first, so an unnamed result is
        // dropped with a warning even if it failed. A failure is kept with null value and std, so
        // the metric is still listed. A result flagged as succeeded but not a CustomMetricSuccess
        // is dropped with a warning.
        CustomMetricResult[] customMetricsResults = ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).customMetricsResults;
        if (customMetricsResults != null) {
            for (CustomMetricResult customMetricResult : customMetricsResults) {
                if (StringUtils.isBlank(customMetricResult.metric.name)) {
                    // Unnamed metrics are skipped because the name is what identifies the metric
                    // in the payload.
                    logger.warn("Govern integration: skipping unnamed custom metric: " + ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId);
                } else if (customMetricResult.didSucceed && customMetricResult instanceof CustomMetricSuccess) {
                    dssSavedModelVersion.customMetrics.add(DSSCustomMetric.build(customMetricResult.metric.name,
                        ((CustomMetricSuccess) customMetricResult).value, ((CustomMetricSuccess) customMetricResult).valuestd));
                } else if (!customMetricResult.didSucceed) {
                    // Custom metric failed, value is null
                    dssSavedModelVersion.customMetrics.add(DSSCustomMetric.build(customMetricResult.metric.name, null, null));
                } else {
                    logger.warn("Govern integration: skipping unexpected invalid initial custom metric: "
                        + ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId + ", " + customMetricResult.metric.name);
                }
            }
        }
        // Evaluation metrics come from every store in the map for this version. A null map leaves
        // the list as created.
        if (modelEvaluationStoreMap != null) {
            dssSavedModelVersion.evaluationMetrics.addAll(buildDataPoints(modelEvaluationStoreMap));
        }
        return dssSavedModelVersion;
    }
}
