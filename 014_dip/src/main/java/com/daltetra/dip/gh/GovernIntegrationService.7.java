package com.daltetra.dip.gh;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.dss_gh.api.models.sync.DSSAgentSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSAugmentedSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSClusteringSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSFineTuningSavedModelVersion;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class GovernIntegrationService {

    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    /**
     * Turns each store's evaluation headers into one datapoint series per metric id, built-in and
     * custom kept apart. Null metric values and skipped evaluations add no point.
     */
    private List<DSSSavedModelVersionEvaluationMetricDatapoints> buildDataPoints(
            Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationMap) {
        // Outer key is the isCustom flag and inner key the metric id, so a custom metric named
        // like a built-in "evaluation_metrics_" id still gets its own series.
        Map<Boolean, Map<String, DSSSavedModelVersionEvaluationMetricDatapoints>> datapointsMap = new HashMap<>();

        for (Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>> entry : modelEvaluationMap.values()) {
            List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderList = entry.getRight();
            String governTimestampLabel = entry.getLeft().governTimestampLabel;

            if (CollectionUtils.isNotEmpty(modelEvaluationHeaderList)) {
                for (ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader : modelEvaluationHeaderList) {
                    long evaluationTimestamp = modelEvaluationHeader.evaluation.created;

                    // When the store names a timestamp label, that label's value replaces the
                    // evaluation's created time. A blank label name keeps the created time.
                    if (StringUtils.isNotBlank(governTimestampLabel)) {
                        // If several labels share the key, the first one in list order wins.
                        Optional<String> labelValue = modelEvaluationHeader.evaluation.userMeta.labels.stream()
                                .filter(label -> StringUtils.equals(label.key, governTimestampLabel))
                                .findFirst()
                                .map(label -> label.value);

                        // A missing or non-numeric label skips the whole evaluation, not just its
                        // timestamp, so none of its metrics are sent. Each skip is logged with
                        // project, store and evaluation ids.
                        if (labelValue.isEmpty()) {
                            logger.warn("Govern integration: label not found: " + governTimestampLabel + " for projectKey: " + entry.getLeft().getProjectKey() + ", modelEvaluationStoreId: " + entry.getLeft().getId() + ", and evaluationId: " + modelEvaluationHeader.evaluation.ref.evaluationId);
                            continue;
                        }

                        // The label must hold a whole number parseable as a long, e.g.
                        // "1700000000000". A decimal or a date string fails here.
                        try {
                            evaluationTimestamp = Long.parseLong(labelValue.get());
                        } catch (NumberFormatException nfe) {
                            logger.warn("Govern integration: issue when parsing label " + governTimestampLabel + " with value " + labelValue.get() + " as a timestamp for projectKey: " + entry.getLeft().getProjectKey() + ", modelEvaluationStoreId: " + entry.getLeft().getId() + ", and evaluationId: " + modelEvaluationHeader.evaluation.ref.evaluationId, nfe);
                            continue;
                        }
                    }

                    // The cast below assumes every tabular header carries prediction metrics. All
                    // built-in metrics share the same timestamp per evaluation.
                    if (modelEvaluationHeader.isTabular()) {
                        PredictionModelPerformanceMetrics metrics = (PredictionModelPerformanceMetrics) modelEvaluationHeader.metrics;
                        fillDataPointMap(datapointsMap, "evaluation_metrics_dataDrift", evaluationTimestamp, metrics.dataDrift, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_dataDriftPValue", evaluationTimestamp, metrics.dataDriftPValue, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_maxPsi", evaluationTimestamp, metrics.maxPsi, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_minChiSquare", evaluationTimestamp, metrics.minChiSquare, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_minKs", evaluationTimestamp, metrics.minKs, false);

                        fillDataPointMap(datapointsMap, "evaluation_metrics_predictionDrift_PSI", evaluationTimestamp, metrics.predictionDrift_PSI, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_predictionDrift_ChiSquare", evaluationTimestamp, metrics.predictionDrift_ChiSquare, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_predictionDrift_KS", evaluationTimestamp, metrics.predictionDrift_KS, false);

                        fillDataPointMap(datapointsMap, "evaluation_metrics_accuracy", evaluationTimestamp, metrics.accuracy, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_precision", evaluationTimestamp, metrics.precision, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_recall", evaluationTimestamp, metrics.recall, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_f1", evaluationTimestamp, metrics.f1, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_auc", evaluationTimestamp, metrics.auc, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_logLoss", evaluationTimestamp, metrics.logLoss, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_calibrationLoss", evaluationTimestamp, metrics.calibrationLoss, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_lift", evaluationTimestamp, metrics.lift, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_averagePrecision", evaluationTimestamp, metrics.averagePrecision, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_liftPoint", evaluationTimestamp, metrics.liftPoint, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_costMatrixGain", evaluationTimestamp, metrics.costMatrixGain, false);

                        fillDataPointMap(datapointsMap, "evaluation_metrics_r2", evaluationTimestamp, metrics.r2, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_evs", evaluationTimestamp, metrics.evs, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_mape", evaluationTimestamp, metrics.mape, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_mae", evaluationTimestamp, metrics.mae, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_mse", evaluationTimestamp, metrics.mse, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_rmse", evaluationTimestamp, metrics.rmse, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_rmsle", evaluationTimestamp, metrics.rmsle, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_pearson", evaluationTimestamp, metrics.pearson, false);

                        fillDataPointMap(datapointsMap, "evaluation_metrics_averagePrecisionIOU50", evaluationTimestamp, metrics.averagePrecisionIOU50, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_averagePrecisionIOU75", evaluationTimestamp, metrics.averagePrecisionIOU75, false);
                        fillDataPointMap(datapointsMap, "evaluation_metrics_averagePrecisionAllIOU", evaluationTimestamp, metrics.averagePrecisionAllIOU, false);

                        fillDataPointMap(datapointsMap, "evaluation_metrics_customScore", evaluationTimestamp, metrics.customScore, false);

                        // Only successful custom results are kept, under the metric's own name and
                        // flagged custom. Failed results leave a gap for that evaluation.
                        CustomMetricResult[] customMetricsResults = metrics.customMetricsResults;
                        if (customMetricsResults != null) {
                            for (CustomMetricResult customMetricsResult : customMetricsResults) {
                                if (customMetricsResult instanceof CustomMetricSuccess) {
                                    fillDataPointMap(datapointsMap, customMetricsResult.metric.name, evaluationTimestamp, ((CustomMetricSuccess) customMetricsResult).value, true);
                                }
                            }
                        }
                    } else if (modelEvaluationHeader.isLLM() || modelEvaluationHeader.isAgent()) {
                        // LLM and agent evaluations add no datapoints
                    }
                }
            }
        }
        // Both maps are hash maps, so series order in the result is not fixed. Points inside a
        // series follow store and header iteration order and are not sorted by timestamp.
        return datapointsMap.values().stream().flatMap(m -> m.values().stream()).collect(Collectors.toList());
    }

    /**
     * Appends one point to the series for (isCustom, metricId), creating the series on first use.
     * The long argument is the evaluation timestamp chosen by the caller.
     */
    private void fillDataPointMap(Map<Boolean, Map<String, DSSSavedModelVersionEvaluationMetricDatapoints>> datapointsMap, String metricId, long trainEndTime, @Nullable Double value, boolean isCustom) {
        // A null value adds nothing, and a series is only created once it has a non-null point.
        if (value != null) {
            datapointsMap.computeIfAbsent(isCustom, k -> Maps.newHashMap())
                    .computeIfAbsent(metricId, k -> DSSSavedModelVersionEvaluationMetricDatapoints.build(metricId, isCustom)).datapoints
                    .add(DSSMetricDatapoint.build(trainEndTime, value));
        }
    }

    /**
     * Maps a clustering saved model version to its Govern sync form. Shared model info goes into
     * details first, then the clustering-specific entries.
     */
    private DSSClusteringSavedModelVersion buildDSSClusteringSavedModelVersion(ClusteringSMMgmtService.ClusteringSMVersionHeader clusteringSMVersionHeader, NavigatorService.SavedModelFullInfo savedModelFullInfo) {
        DSSClusteringSavedModelVersion dssSavedModelVersion = new DSSClusteringSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = clusteringSMVersionHeader.snippet.fullModelId;
        if (clusteringSMVersionHeader.snippet.trainInfo != null) {
            // Creation date is the training start time as a decimal string, or "" when there is no
            // train info.
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(clusteringSMVersionHeader.snippet.trainInfo.startTime);
        } else {
            dssSavedModelVersion.savedModelVersionCreationDate = "";
        }
        dssSavedModelVersion.name = clusteringSMVersionHeader.snippet.userMeta.name;
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModelVersion.details);
        dssSavedModelVersion.details.put("active", clusteringSMVersionHeader.active);
        dssSavedModelVersion.details.put("algorithm", clusteringSMVersionHeader.snippet.algorithm);
        dssSavedModelVersion.details.put("initial_metrics_nbClusters", clusteringSMVersionHeader.snippet.nbClusters);
        dssSavedModelVersion.details.put("initial_metrics_silhouette", clusteringSMVersionHeader.snippet.silhouette);
        dssSavedModelVersion.details.put("initial_metrics_inertia", clusteringSMVersionHeader.snippet.inertia);
        dssSavedModelVersion.details.put("initial_metrics_ssRatio", clusteringSMVersionHeader.snippet.ssRatio);
        return dssSavedModelVersion;
    }

    /**
     * Maps a fine-tuned LLM version. "llm_type" is present only when the snippet has LLM info.
     */
    private DSSFineTuningSavedModelVersion buildDSSFineTuningSavedModelVersion(LLMSMMgmtService.LLMSMVersionHeader llmSMVersionHeader, NavigatorService.SavedModelFullInfo savedModelFullInfo) {
        DSSFineTuningSavedModelVersion dssSavedModelVersion = new DSSFineTuningSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = llmSMVersionHeader.snippet.fullModelId;
        if (llmSMVersionHeader.snippet.trainInfo != null) {
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(llmSMVersionHeader.snippet.trainInfo.startTime);
        } else {
            dssSavedModelVersion.savedModelVersionCreationDate = "";
        }
        dssSavedModelVersion.name = llmSMVersionHeader.snippet.userMeta.name;
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModelVersion.details);
        dssSavedModelVersion.details.put("active", llmSMVersionHeader.active);
        if (llmSMVersionHeader.snippet.llmSMInfo != null) {
            dssSavedModelVersion.details.put("llm_type", llmSMVersionHeader.snippet.llmSMInfo.llmType);
        }
        return dssSavedModelVersion;
    }

    /**
     * Agent versions take their creation date from the creation tag's last-modified time, not from
     * train info.
     */
    private DSSAgentSavedModelVersion buildDSSAgentSavedModelVersion(LLMSMMgmtService.LLMSMVersionHeader llmSMVersionHeader, NavigatorService.SavedModelFullInfo savedModelFullInfo) {
        DSSAgentSavedModelVersion dssSavedModelVersion = new DSSAgentSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = llmSMVersionHeader.snippet.fullModelId;
        // Without a creation tag the date is sent as "" rather than left null.
        if (llmSMVersionHeader.snippet.creationTag != null) {
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(llmSMVersionHeader.snippet.creationTag.getLastModifiedOn());
        } else {
            dssSavedModelVersion.savedModelVersionCreationDate = "";
        }
        dssSavedModelVersion.name = llmSMVersionHeader.snippet.userMeta.name;
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModelVersion.details);
        dssSavedModelVersion.details.put("active", llmSMVersionHeader.active);
        return dssSavedModelVersion;
    }

    /**
     * Same mapping as agents, but built as an augmented saved model version.
     */
    private DSSAugmentedSavedModelVersion buildDSSAugmentedSavedModelVersion(LLMSMMgmtService.LLMSMVersionHeader llmSMVersionHeader, NavigatorService.SavedModelFullInfo savedModelFullInfo) {
        DSSAugmentedSavedModelVersion dssSavedModelVersion = new DSSAugmentedSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = llmSMVersionHeader.snippet.fullModelId;
        if (llmSMVersionHeader.snippet.creationTag != null) {
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(llmSMVersionHeader.snippet.creationTag.getLastModifiedOn());
        } else {
            dssSavedModelVersion.savedModelVersionCreationDate = "";
        }
        dssSavedModelVersion.name = llmSMVersionHeader.snippet.userMeta.name;
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModelVersion.details);
        dssSavedModelVersion.details.put("active", llmSMVersionHeader.active);
        return dssSavedModelVersion;
    }

    /**
     * Adds the model-level entries shared by every saved model version kind. Callers put their
     * version-specific keys after this.
     */
    private void fillSavedModelFullInfoForSavedModelAndVersions(NavigatorService.SavedModelFullInfo savedModelFullInfo, Map<String, Object> details) {
        // "automation_node" is written only on automation nodes. On other nodes the key is absent,
        // never false.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            details.put("automation_node", true);
        }
        details.put("model_type", savedModelFullInfo.model.getType());
        details.put("saved_model_type", savedModelFullInfo.model.savedModelType);
        details.put("saved_model_handling_type", savedModelFullInfo.model.savedModelType.savedModelHandlingType);
    }

    /**
     * Copies descriptive metadata of a taggable object. Created and modified entries appear only
     * when the matching tag exists.
     */
    private void fillTaggableObjectDetails(TaggableObjectsService.TaggableObject taggableObject, Map<String, Object> details) {
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            details.put("automation_node", true);
        }
        details.put("description", taggableObject.description);
        details.put("short_description", taggableObject.shortDesc);
        details.put("tags", taggableObject.tags);
        if (taggableObject.creationTag != null) {
            details.put("createdOn", taggableObject.creationTag.getLastModifiedOn());
            details.put("createdBy", taggableObject.creationTag.getLastAuthor());
        }
        if (taggableObject.versionTag != null) {
            details.put("lastModifiedOn", taggableObject.versionTag.getLastModifiedOn());
            details.put("lastModifiedBy", taggableObject.versionTag.getLastAuthor());
        }

        // Null or empty custom fields leave "custom_fields" out entirely.
        if (taggableObject.customFields != null && taggableObject.customFields.size() > 0) {
            JsonObject customFieldsWrapper = new JsonObject();
            // Custom fields are sent as one JSON string under "value", not as nested properties.
            customFieldsWrapper.addProperty("value", JSON.json(taggableObject.customFields));
            details.put("custom_fields", customFieldsWrapper);
        }
    }

    private void fillLLMUsageDetails(LLMUsage llmUsage, Map<String, Object> details) {
        // Counts of zero or below become null, so only positive counts show up. The two boolean
        // flags below are always written.
        details.put("hosted_llm_reference_count", llmUsage.hostedLLMReferenceCount > 0 ? llmUsage.hostedLLMReferenceCount : null);
        details.put("locally_running_llm_reference_count", llmUsage.locallyRunningLLMReferenceCount > 0 ? llmUsage.locallyRunningLLMReferenceCount : null);
        details.put("hosted_embedding_reference_count", llmUsage.hostedEmbeddingReferenceCount > 0 ? llmUsage.hostedEmbeddingReferenceCount : null);
        details.put("locally_running_embedding_reference_count", llmUsage.locallyRunningEmbeddingReferenceCount > 0 ? llmUsage.locallyRunningEmbeddingReferenceCount : null);
        details.put("use_prompt_studio", llmUsage.hasPromptStudioUsage);
        details.put("use_agent_review", llmUsage.hasAgentReviewUsage);
        details.put("answers_webapps_count", llmUsage.answersWebAppsCount > 0 ? llmUsage.answersWebAppsCount : null);
    }

    /**
     * Stores the badge list as given under "ai_types". An empty list is still written.
     */
    private void fillGenAIBadgesDetails(List<TypeBadge> projectBadges, Map<String, Object> details) {
        details.put("ai_types", projectBadges);
    }
}
