/*
 * Keeps a Govern instance in step with this DSS node by turning local projects, bundles, datasets,
 * knowledge banks, saved models, evaluations and deployer objects into sync payloads and sending
 * them through a client handle. Backend events drive small upserts and deletes. User-triggered
 * full syncs run as background futures, and a single shared job id lets only one design or
 * deployer full sync be alive at a time. Identifiers for local items take this node's id from
 * getNodeIdMandatory, so a blank node id makes those syncs fail before anything is sent. Before
 * work starts, each queued event and each full sync checks that the integration is enabled and has
 * a node id, a URL and an API key.
 */
package com.daltetra.dip.gh;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentConfigChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraDeletedEvent;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.EvaluationCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionChangedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleActivationFinishedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectTypeBadgesChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;

import jakarta.annotation.PostConstruct;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.Nullable;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import java.util.Optional;
import com.daltetra.dip.deployer.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.projectdeployer.deployments.PublishedProjectBundleInfoForGovernIdentification;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSRetrievableKnowledge;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.sync.DSSPredictionSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModelVersion;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.dss_gh.api.models.sync.DSSAgentSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSAugmentedSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSClusteringSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSFineTuningSavedModelVersion;
import com.google.gson.JsonObject;
import org.apache.commons.collections4.CollectionUtils;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.badges.ProjectBadges;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReportSummary;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.util.WebAppUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import com.daltetra.dip.deployer.apideployer.deployments.EmbeddedModelVersionIdentifier;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipePayloadParams;
import java.util.Objects;

/**
 * Forwards DSS backend events to a Daltetra Govern instance. The pub/sub callbacks only enqueue
 * events, and one dedicated thread drains the queue, so Govern calls never run on the publishing
 * thread and events are handled one at a time in queue order.
 *
 * Pushes changes to DSS items to Govern as partial syncs. Upserts read local state under a read
 * transaction and then send it. Deletes send only an identifier built from the given keys, with no
 * local read.
 *
 * Turns local Project Deployer, API Deployer, project, bundle, dataset and knowledge objects into
 * Govern sync payloads, and pushes deployer changes through a single Govern client handle.
 *
 * Builds the saved-model payloads sent to Govern from a saved model's full info and its
 * per-version status. It rejects any combination of model type and handling type that it does not
 * map.
 */
@Service
public class GovernIntegrationService {
    /**
     * Shared by the static helpers, the queue thread and the future threads. Skipped items
     * (ignored projects, partitioned or unknown models, opted-out stores) are logged at info,
     * which is where to look when an item never reaches Govern.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    /**
     * Writes eight count keys and the report definition into a bundle's details. Severity counts
     * are read with get(5) down to get(0), mapped in order to critical, high, medium, low, lowest
     * and success. A null summary puts null under every count key instead of leaving the key out,
     * so a bundle payload carries the same key set whether or not its archive held a report.
     */
    private void fillProjectStandardsReportDetails(
        @Nullable ProjectStandardsRunReport report,
        @Nullable ProjectStandardsRunReportSummary reportSummary,
        Map<String, Object> details
    ) {
        details.put("project_standards_critical",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(5) : null);
        details.put("project_standards_high",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(4) : null);
        details.put("project_standards_medium",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(3) : null);
        details.put("project_standards_low",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(2) : null);
        details.put("project_standards_lowest",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(1) : null);
        details.put("project_standards_success",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(0) : null);
        details.put("project_standards_not_applicable",
                    reportSummary != null ? reportSummary.nbOfChecksNotApplicable : null);
        details.put("project_standards_error",
                    reportSummary != null ? reportSummary.nbOfChecksInError : null);

        // Stays null without a report, so project_standards_definition is still put, with a null
        // value. With a report, the whole report is serialized to one JSON string and wrapped
        // under "value", so it travels as a single text field rather than as nested objects.
        JsonObject projectStandardsWrapper = null;
        if (report != null) {
            projectStandardsWrapper = new JsonObject();
            projectStandardsWrapper.addProperty("value", JSON.json(report));
        }
        details.put("project_standards_definition", projectStandardsWrapper);
    }

    /**
     * Flattens the folder chain into two parallel lists aligned by index. For example, folders
     * (f1, "Root") then (f2, "Team") give ids [f1, f2] and names [Root, Team], in the order
     * getProjectLocation_Uncheck returned them. A null or empty location, or null details, leaves
     * both keys absent rather than putting empty lists.
     */
    private void fillProjectLocation(List<ProjectFolder> projectLocation, Map<String, Object> details) {
        if (projectLocation != null && details != null && !projectLocation.isEmpty()) {
            int size = projectLocation.size();
            List<String> ids = new ArrayList<>(size);
            List<String> names = new ArrayList<>(size);
            for (ProjectFolder folder : projectLocation) {
                ids.add(folder.id);
                names.add(folder.name);
            }
            details.put("project_location_folder_ids", ids);
            details.put("project_location_folder_names", names);
        }

    }
    /**
     * Returns the creation time as a decimal string of the stored long, or "" when nothing usable
     * exists. The first timeline item for the object wins. Failing that, the creation tag's
     * lastModifiedOn is used, but only when positive. Projects use the no-cache timeline lookup
     * and every other type the cached one. Example: no timeline item and a tag at 1234 gives
     * "1234"; a tag at 0 gives "".
     */
    private String getCreationDateOrBlank(TaggableObjectsService.TaggableObject taggableObject) {
        final TimelineItem timelineItem = taggableObject.getTaggableType() == ITaggingService.TaggableType.PROJECT
                ? timelinesService.getFirstForObjectNoCache(taggableObject.getTaggableType(), taggableObject.getProjectKey(), taggableObject.getId())
                : timelinesService.getFirstForObject(taggableObject.getTaggableType(), taggableObject.getProjectKey(), taggableObject.getId());
        if (timelineItem != null) {
            return Long.toString(timelineItem.time);
        }
        if (taggableObject.creationTag != null && taggableObject.creationTag.getLastModifiedOn() > 0) {
            return Long.toString(taggableObject.creationTag.getLastModifiedOn());
        }
        return "";
    }
    /**
     * Gathers everything buildDSSProject needs for one project: the serialized project, LLM usage
     * inputs, type badges and folder location. It uses the DAOs' unsafe listings and relies on the
     * caller holding a read transaction, which every caller here opens first. The result is a
     * snapshot, so the payload can be built and sent after that transaction closes.
     */
    private ProjectDetails getProjectDetails(String projectKey) throws IOException {


        // Keeps only recipes whose type is in llmRecipeTypes and pairs each with its raw payload
        // text. A payload that throws IOException is logged and paired with null, which LLMUsage
        // skips, so one unreadable payload lowers the counts instead of failing the whole sync.
        List<Pair<SerializedRecipe, String>> llmRecipesAndPayloads = recipesDAO.listUnsafe(projectKey).stream()
            .filter(recipe -> llmRecipeTypes.contains(recipe.getType()))
            .map(recipe -> {
                String payloadOrNull = null;
                try {
                    payloadOrNull = recipesDAO.getPayloadOrNull(projectKey, recipe.getId());
                } catch (IOException e) {
                    logger.warn("Cannot retrieve the recipe payload", e);
                }
                return ImmutablePair.<SerializedRecipe, String>of(recipe, payloadOrNull);
            })
            .collect(Collectors.toList());

        // Only knowledge banks with a non-blank embedding LLM id feed the embedding reference
        // counts; the rest are left out here.
        List<RetrievableKnowledge> retrievableKnowledgesWithEmbeddingLLMId = retrievableKnowledgeDAO.listUnsafe(projectKey).stream()
            .filter(knowledgeBank -> StringUtils.isNotBlank(knowledgeBank.embeddingLLMId))
            .collect(Collectors.toList());

        // Retrieval-augmented saved models are kept when at least one inline version names an LLM
        // id. LLMUsage searches this list to replace a retrieval-augmented reference with the LLM
        // underneath it, so a model dropped here makes such references uncountable.
        List<SavedModel> augmentedSavedModels = savedModelsCRUDService.listUnsafe(projectKey).stream()
            .filter(sm -> sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM)
            .filter(sm -> sm.inlineVersions.stream().anyMatch(iv -> StringUtils.isNotBlank(iv.ragllmSettings.llmId)))
            .collect(Collectors.toList());

        // Prompt studios and agent reviews only matter as present or absent, while webapps that
        // pass the WebAppUtils answers check are counted.
        boolean hasPromptStudioUsage = !promptStudioDAO.listUnsafe(projectKey).isEmpty();
        boolean hasAgentReviewUsage = !agentReviewsDAO.listUnsafe(projectKey).isEmpty();
        long answersWebappsCount = webAppsDAO.listUnsafe(projectKey).stream()
            .filter(WebAppUtils::isDaltetraAnswers)
            .count();

        // Badges are read from the project badges file as a list, and location is the folder chain
        // from the root to the project as returned by the folders service.
        List<TypeBadge> projectBadges = projectBadgesDAO.read(projectKey).listBadges();
        List<ProjectFolder> projectLocation = projectFoldersService.getProjectLocation_Uncheck(projectKey);

        // The project itself is read last. Its record and the derived usage are bundled into the
        // record that upserts and full syncs pass on.
        return new ProjectDetails(
            projectsService.getMandatoryUnsafe(projectKey),
            new LLMUsage(
                llmRecipesAndPayloads,
                retrievableKnowledgesWithEmbeddingLLMId,
                augmentedSavedModels,
                hasPromptStudioUsage,
                hasAgentReviewUsage,
                answersWebappsCount
            ),
            projectBadges,
            projectLocation
        );
    }

    /**
     * Turns evaluation headers into metric time series: one entry per metric id, each holding one
     * datapoint per evaluation that had that metric. Built-in and custom metrics live in separate
     * inner maps keyed by the Boolean custom flag, so a custom metric named like a built-in id
     * stays its own series. Only the map's values are read; its keys are ignored. Both levels are
     * HashMaps, so the returned list has no fixed order.
     */
    private List<DSSSavedModelVersionEvaluationMetricDatapoints> buildDataPoints(
            Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationMap) {
        Map<Boolean, Map<String, DSSSavedModelVersionEvaluationMetricDatapoints>> datapointsMap = new HashMap<>();

        for (Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>> entry : modelEvaluationMap.values()) {
            List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderList = entry.getRight();
            // A non-blank governTimestampLabel on the store changes where every one of its
            // evaluations gets its timestamp: from that user label rather than from the
            // evaluation's created time.
            String governTimestampLabel = entry.getLeft().governTimestampLabel;

            if (CollectionUtils.isNotEmpty(modelEvaluationHeaderList)) {
                for (ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader : modelEvaluationHeaderList) {
                    long evaluationTimestamp = modelEvaluationHeader.evaluation.created;

                    if (StringUtils.isNotBlank(governTimestampLabel)) {
                        Optional<String> labelValue = modelEvaluationHeader.evaluation.userMeta.labels.stream()
                                .filter(label -> StringUtils.equals(label.key, governTimestampLabel))
                                .findFirst()
                                .map(label -> label.value);

                        // An evaluation missing the label is dropped entirely rather than falling
                        // back to its created time, so it adds no datapoint to any series.
                        if (labelValue.isEmpty()) {
                            logger.warn("Govern integration: label not found: " + governTimestampLabel + " for projectKey: " + entry.getLeft().getProjectKey() + ", modelEvaluationStoreId: " + entry.getLeft().getId() + ", and evaluationId: " + modelEvaluationHeader.evaluation.ref.evaluationId);
                            continue;
                        }

                        // The label value must parse as a plain long. For example, "1500" gives
                        // timestamp 1500, while "15.0" or a date written as text throws
                        // NumberFormatException and only that evaluation is skipped.
                        try {
                            evaluationTimestamp = Long.parseLong(labelValue.get());
                        } catch (NumberFormatException nfe) {
                            logger.warn("Govern integration: issue when parsing label " + governTimestampLabel + " with value " + labelValue.get() + " as a timestamp for projectKey: " + entry.getLeft().getProjectKey() + ", modelEvaluationStoreId: " + entry.getLeft().getId() + ", and evaluationId: " + modelEvaluationHeader.evaluation.ref.evaluationId, nfe);
                            continue;
                        }
                    }

                    // Only tabular evaluations have their metrics cast to
                    // PredictionModelPerformanceMetrics. Each field becomes a series under an
                    // evaluation_metrics_ prefixed id, and null fields add nothing, so a
                    // regression evaluation contributes no classification series.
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

                        // Custom metrics use their bare name as the series id with the custom flag
                        // set. Results that are not CustomMetricSuccess add nothing here, unlike
                        // the initial-metrics path in buildDSSPredictionSavedModelVersion, which
                        // records failed metrics with null values.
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
        // Flattens both inner maps into one list, so built-in and custom series are sent together
        // and told apart by the flag each series was built with.
        return datapointsMap.values().stream().flatMap(m -> m.values().stream()).collect(Collectors.toList());
    }

    /**
     * Appends one (timestamp, value) datapoint to the series for metricId, creating the inner map
     * and the series on first use. A null value adds nothing and creates no empty series. Example:
     * accuracy 0.8 at 10 and 0.9 at 20 from two evaluations give one evaluation_metrics_accuracy
     * series holding two datapoints. The trainEndTime parameter receives the evaluation timestamp
     * chosen by buildDataPoints.
     */
    private void fillDataPointMap(Map<Boolean, Map<String, DSSSavedModelVersionEvaluationMetricDatapoints>> datapointsMap, String metricId, long trainEndTime, @Nullable Double value, boolean isCustom) {
        if (value != null) {
            datapointsMap.computeIfAbsent(isCustom, k -> Maps.newHashMap())
                    .computeIfAbsent(metricId, k -> DSSSavedModelVersionEvaluationMetricDatapoints.build(metricId, isCustom)).datapoints
                    .add(DSSMetricDatapoint.build(trainEndTime, value));
        }
    }

    /**
     * Builds one clustering version payload. The full model id identifies the version, and the
     * creation date is the training start time or "" without train info. Details get the shared
     * saved-model keys, the active flag, the algorithm and four initial clustering metrics, each
     * put as read, null included.
     */
    private DSSClusteringSavedModelVersion buildDSSClusteringSavedModelVersion(ClusteringSMMgmtService.ClusteringSMVersionHeader clusteringSMVersionHeader, NavigatorService.SavedModelFullInfo savedModelFullInfo) {
        DSSClusteringSavedModelVersion dssSavedModelVersion = new DSSClusteringSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = clusteringSMVersionHeader.snippet.fullModelId;
        if (clusteringSMVersionHeader.snippet.trainInfo != null) {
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
     * Fine-tuned LLM versions take their creation date from train info as clustering ones do.
     * llm_type is added only when llmSMInfo is present, so the key is absent rather than null
     * otherwise.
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
     * Agent versions take their creation date from the creation tag's lastModifiedOn, or ""
     * without a tag, and add only the active flag to the shared keys.
     */
    private DSSAgentSavedModelVersion buildDSSAgentSavedModelVersion(LLMSMMgmtService.LLMSMVersionHeader llmSMVersionHeader, NavigatorService.SavedModelFullInfo savedModelFullInfo) {
        DSSAgentSavedModelVersion dssSavedModelVersion = new DSSAgentSavedModelVersion();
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
     * Same fields and rules as buildDSSAgentSavedModelVersion; only the payload class returned
     * differs.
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
     * Adds the keys shared by a saved model and each of its versions: model type, saved model type
     * and its handling type. automation_node is put only on an automation node, so on other nodes
     * the key is absent rather than false.
     */
    private void fillSavedModelFullInfoForSavedModelAndVersions(NavigatorService.SavedModelFullInfo savedModelFullInfo, Map<String, Object> details) {
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            details.put("automation_node", true);
        }
        details.put("model_type", savedModelFullInfo.model.getType());
        details.put("saved_model_type", savedModelFullInfo.model.savedModelType);
        details.put("saved_model_handling_type", savedModelFullInfo.model.savedModelType.savedModelHandlingType);
    }

    /**
     * Copies the common metadata of any taggable object into details. Creation and modification
     * author and time are added only when their tag exists. Custom fields are sent only when
     * non-empty, as one JSON string under "value", the same wrapping used for the project
     * standards report.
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

        if (taggableObject.customFields != null && taggableObject.customFields.size() > 0) {
            JsonObject customFieldsWrapper = new JsonObject();
            customFieldsWrapper.addProperty("value", JSON.json(taggableObject.customFields));
            details.put("custom_fields", customFieldsWrapper);
        }
    }

    /**
     * Zero counts are sent as null, so 0 hosted LLM references puts null while 3 puts 3. The two
     * usage booleans are always sent as they are.
     */
    private void fillLLMUsageDetails(LLMUsage llmUsage, Map<String, Object> details) {
        details.put("hosted_llm_reference_count", llmUsage.hostedLLMReferenceCount > 0 ? llmUsage.hostedLLMReferenceCount : null);
        details.put("locally_running_llm_reference_count", llmUsage.locallyRunningLLMReferenceCount > 0 ? llmUsage.locallyRunningLLMReferenceCount : null);
        details.put("hosted_embedding_reference_count", llmUsage.hostedEmbeddingReferenceCount > 0 ? llmUsage.hostedEmbeddingReferenceCount : null);
        details.put("locally_running_embedding_reference_count", llmUsage.locallyRunningEmbeddingReferenceCount > 0 ? llmUsage.locallyRunningEmbeddingReferenceCount : null);
        details.put("use_prompt_studio", llmUsage.hasPromptStudioUsage);
        details.put("use_agent_review", llmUsage.hasAgentReviewUsage);
        details.put("answers_webapps_count", llmUsage.answersWebAppsCount > 0 ? llmUsage.answersWebAppsCount : null);
    }

    /**
     * The badge list goes in as-is under ai_types; an empty list is still sent, unlike the
     * null-for-zero usage counts.
     */
    private void fillGenAIBadgesDetails(List<TypeBadge> projectBadges, Map<String, Object> details) {
        details.put("ai_types", projectBadges);
    }

    /**
     * Builds a saved model payload with one child per version, reading versions from the status
     * the caller stored, which is cast by model type and so must match it. The evaluation map,
     * keyed by full model id string, is passed only by projectFullSync; partial upserts pass null,
     * so their versions carry no evaluation series. Any type other than prediction, clustering and
     * the three LLM types throws IllegalArgumentException, though each caller here skips unknown
     * types before calling.
     */
    private DSSSavedModel buildDSSSavedModelWithVersions(NavigatorService.SavedModelFullInfo savedModelFullInfo,
        @Nullable Map<String, Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>> modelEvaluationStoreMapByFullModelId) throws IOException {
        DSSSavedModel dssSavedModel = new DSSSavedModel();
        dssSavedModel.savedModelId = savedModelFullInfo.model.id;
        dssSavedModel.savedModelCreationDate = getCreationDateOrBlank(savedModelFullInfo.model);
        dssSavedModel.name = savedModelFullInfo.model.name;
        fillTaggableObjectDetails(savedModelFullInfo.model, dssSavedModel.details);
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModel.details);
        // The active version is sent as the full model id string built from project key, model id
        // and version id, the same form the versions use for fullModelVersionId.
        if (StringUtils.isNotBlank(savedModelFullInfo.model.activeVersion)) {
            dssSavedModel.details.put("activeVersion", new FullModelId(savedModelFullInfo.model.projectKey, savedModelFullInfo.model.id, savedModelFullInfo.model.activeVersion).toString());
        }
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION:
                PredictionSMMgmtService.PredictionSMStatus predictionSMStatus =
                    (PredictionSMMgmtService.PredictionSMStatus) savedModelFullInfo.status;
                for (PredictionSMMgmtService.PredictionSMVersionHeader predictionSMVersionHeader : predictionSMStatus.versions) {
                    // Each version looks up its own evaluations by its full model id; a version
                    // that no evaluation targets gets null and so no evaluation series.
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
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                LLMSMMgmtService.LLMSMStatus llmSMStatus = (LLMSMMgmtService.LLMSMStatus) savedModelFullInfo.status;
                for (LLMSMMgmtService.LLMSMVersionHeader llmSMVersionHeader : llmSMStatus.versions) {
                    // The agent, fine-tuning and augmented builders return different subclasses.
                    DSSSavedModelVersion savedModelVersion;
                    // The payload class is chosen by savedModelType, so the three LLM model types
                    // share the agent, fine-tuning and augmented builders. DSS-managed, proxy and
                    // MLflow pyfunc types throw as invalid for an LLM saved model, and any other
                    // value throws as unknown, aborting the whole saved model.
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
                throw new IllegalArgumentException("Unknown saved model type: " + savedModelFullInfo.model.getType());
        }

        return dssSavedModel;
    }

    /**
     * Builds one prediction version payload. The creation date depends on the handling type, and
     * agent or LLM handling types throw. Details get the shared keys, the active flag, the
     * algorithm name when set and the initial metrics with their std values. Custom metrics and
     * evaluation series go into their own lists on the version.
     */
    private DSSPredictionSavedModelVersion buildDSSPredictionSavedModelVersion(PredictionSMMgmtService.PredictionSMVersionHeader predictionSMVersionHeader,
        NavigatorService.SavedModelFullInfo savedModelFullInfo,
        @Nullable Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationStoreMap) throws IOException {
        DSSPredictionSavedModelVersion dssSavedModelVersion = new DSSPredictionSavedModelVersion();
        dssSavedModelVersion.fullModelVersionId = ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId;
        dssSavedModelVersion.name = ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).userMeta.name;
        switch (((PredictionModelSnippetData) predictionSMVersionHeader.snippet).savedModelType.savedModelHandlingType) {
            // Internal models use the training start time, or "" when no train info exists, as the
            // clustering builder does.
            case INTERNAL:
                if (((PredictionModelSnippetData) predictionSMVersionHeader.snippet).trainInfo != null) {
                    dssSavedModelVersion.savedModelVersionCreationDate =
                        Long.toString(((PredictionModelSnippetData) predictionSMVersionHeader.snippet).trainInfo.startTime);
                } else {
                    dssSavedModelVersion.savedModelVersionCreationDate = "";
                }
                break;
            case EXTERNAL_MLFLOW:
                // Imported MLflow versions have their creation date read from the imported-model
                // metadata of the model the full model id resolves to, so no train info is needed
                // for them.
                ModelLikeId modelLikeId = ModelLikeId.parse(((PredictionModelSnippetData) predictionSMVersionHeader.snippet).fullModelId, null);
                dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(modelLikeId.getUnderlyingModel().getMLflowImportedModelMetadata().importedOn);
                break;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                throw new IllegalArgumentException("Agent saved model handling type for prediction saved models is invalid.");
            case LLM_GENERIC:
                throw new IllegalArgumentException("Fine tuned LLMs saved model handling type for prediction saved models is invalid.");
            case RETRIEVAL_AUGMENTED_LLM:
                throw new IllegalArgumentException("Retrieval Augmented LLMs saved model handling type for prediction saved models is invalid.");
            default:
                throw new IllegalArgumentException("Unknown saved model handling type for prediction saved models is invalid.");
        }
        // Shared keys go in after the creation date is settled, so an invalid handling type throws
        // before details are touched.
        fillSavedModelFullInfoForSavedModelAndVersions(savedModelFullInfo, dssSavedModelVersion.details);
        dssSavedModelVersion.details.put("active", predictionSMVersionHeader.active);

        if (((PredictionModelSnippetData) predictionSMVersionHeader.snippet).algorithm != null) {
            dssSavedModelVersion.details.put("algorithm", ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).algorithm.name());
        }
        // Initial metrics are put as read, null included, so every key is present on each version;
        // evaluation series differ in that they skip nulls.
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
        CustomMetricResult[] customMetricsResults = ((PredictionModelSnippetData) predictionSMVersionHeader.snippet).customMetricsResults;
        // Each custom metric result falls into one of four cases. A blank name is skipped with a
        // warning. A success adds value and std. A failure adds the name with null value and std,
        // so the metric still appears. A result marked as succeeded that is not a
        // CustomMetricSuccess is skipped with a warning.
        if (customMetricsResults != null) {
            for (CustomMetricResult customMetricResult : customMetricsResults) {
                if (StringUtils.isBlank(customMetricResult.metric.name)) {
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
        // Only projectFullSync supplies evaluations here. Series from several stores are merged
        // per metric id by buildDataPoints, so two stores evaluating the same version both add
        // datapoints to one accuracy series.
        if (modelEvaluationStoreMap != null) {
            dssSavedModelVersion.evaluationMetrics.addAll(buildDataPoints(modelEvaluationStoreMap));
        }
        return dssSavedModelVersion;
    }

    /**
     * Sends the project together with one bundle as a partial sync. The ignore check and project
     * read happen inside the read transaction. The bundle archive is located and parsed only after
     * it closes, and a temporary or test app instance returns before any archive access or Govern
     * call.
     */
    private void upsertProjectBundle(String projectKey, String bundleId) throws Exception {
        logger.info("Initiating bundle upsert: " + projectKey + "." + bundleId);
        ProjectDetails projectDetails;
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
        }

        // The project payload comes first so the bundle can be attached to it; the bundle list
        // then holds only this bundle.
        DSSProject dssProject = buildDSSProject(projectDetails);
        File bundleArchive = designBundlesService.getBundleArchive(projectKey, bundleId);
        dssProject.bundles.add(buildDSSBundle(bundleId, bundleArchive));
        // The handle is held only for the send and closed by try-with-resources even when the sync
        // throws.
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing bundle upsert: " + projectKey + "." + bundleId);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * Nothing is read locally, so this works after the bundle is gone. getNodeIdMandatory throws a
     * RuntimeException on a blank node id before any Govern call, and the queue handler logs it.
     */
    private void deleteProjectBundle(String projectKey, String bundleId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating bundle delete: " + projectKey + "." + bundleId);
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = getNodeIdMandatory();
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing bundle delete: " + projectKey + "." + bundleId);
            handle.getClient().deleteDSSItem(dssBundleIdentifier);
        }
    }

    /**
     * Reads the project and the saved model in one read transaction, then computes the version
     * status after it closes with the _NT status calls. Partitioned models and unknown model types
     * are logged and skipped with nothing sent. The payload carries every version of the model,
     * not only a changed one, and no evaluation series.
     */
    private void upsertSavedModel(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();

        ProjectDetails projectDetails;
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(taggableObjectRef.projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }

            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
        }

        // The partition check uses the model read in the transaction, so a partitioned model never
        // reaches the status calls.
        if (savedModelFullInfo.model.isPartitioned()) {
            logger.info("Saved model is partitioned, ignoring it: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            return;
        }

        // The status type must match the model type, because buildDSSSavedModelWithVersions casts
        // it that way; the default case returns early so no unknown type reaches the builder.
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION:
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case CLUSTERING:
                savedModelFullInfo.status = clusteringSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                savedModelFullInfo.status = LLMSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            default:
                logger.info("Saved model is an unknown type: " + savedModelFullInfo.model.getType() + ", ignoring it: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
                return;
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, null));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    private void deleteSavedModel(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        DSSSavedModelIdentifier dssSavedModelIdentifier = new DSSSavedModelIdentifier();
        dssSavedModelIdentifier.nodeId = getNodeIdMandatory();
        dssSavedModelIdentifier.projectKey = taggableObjectRef.projectKey;
        dssSavedModelIdentifier.savedModelId = taggableObjectRef.id;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().deleteDSSItem(dssSavedModelIdentifier);
        }
    }

    /**
     * Handles a version change by resending the whole saved model with all its versions, resolving
     * project and model from the parsed full model id. It follows the same skip rules as
     * upsertSavedModel. Example: a change to one version of a model with three versions sends all
     * three, with no evaluation series.
     */
    private void upsertSavedModelVersions(String fullModelId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model version upsert: " + fullModelId);
        FullModelId fmi = FullModelId.parse(fullModelId);
        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();

        ProjectDetails projectDetails;
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(fmi.getProjectKey());
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }

            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
        }

        if (savedModelFullInfo.model.isPartitioned()) {
            logger.info("Saved model version is partitioned, ignoring it: " + fullModelId);
            return;
        }

        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION:
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case CLUSTERING:
                savedModelFullInfo.status = clusteringSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                savedModelFullInfo.status = LLMSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            default:
                logger.info("Saved model version type is unknown: " + savedModelFullInfo.model.getType() + ", ignoring it: " + fullModelId);
                return;
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, null));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model version upsert: " + fullModelId);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * The identifier splits the full model id into project key and saved model id, and keeps the
     * raw string as fullModelVersionId, the same field the version payloads fill from their own
     * full model id.
     */
    private void deleteSavedModelVersion(String fullModelId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model version delete: " + fullModelId);
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = new DSSSavedModelVersionIdentifier();
        dssSavedModelVersionIdentifier.nodeId = getNodeIdMandatory();
        FullModelId fmi = FullModelId.parse(fullModelId);
        dssSavedModelVersionIdentifier.projectKey = fmi.getProjectKey();
        dssSavedModelVersionIdentifier.savedModelId = fmi.getSavedModelID();
        dssSavedModelVersionIdentifier.fullModelVersionId = fullModelId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model version delete: " + fullModelId);
            handle.getClient().deleteDSSItem(dssSavedModelVersionIdentifier);
        }
    }

    /**
     * Sends the series of one new evaluation for one prediction version, with no project payload.
     * Inside the read transaction it stops when the store opts out of sync, when the run id is not
     * found, when the evaluation is not tabular, or when it has no model reference. Clustering and
     * LLM models are logged and skipped after the transaction closes.
     */
    private void upsertEvaluation(String projectKey, String modelEvaluationStoreId, String evaluationRunId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating evaluation metrics upsert: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);

        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();

        ModelEvaluationStore modelEvaluationStore;
        ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader;
        FullModelId fmi;
        try (Transaction t = transactionService.beginRead()) {
            // find the modelEvaluationHeader
            modelEvaluationStore = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, modelEvaluationStoreId);
            if (modelEvaluationStore.governSyncOptOut) {
                logger.info("Model evaluation store opts out from govern sync, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }
            // All evaluations of the store are listed with null and -1 as arguments, and the run
            // is then picked by its evaluation id from that result.
            Optional<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderOptional = modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore, null, -1).stream()
                    .filter(meh -> Strings.equals(meh.evaluation.ref.evaluationId, evaluationRunId))
                    .findAny();

            if (modelEvaluationHeaderOptional.isEmpty()) {
                logger.info("Evaluation run is missing from the Model evaluation store, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }
            modelEvaluationHeader = modelEvaluationHeaderOptional.get();

            // Only tabular evaluations are cast to TabularModelEvaluation to read modelRef, so
            // this check must stay before the cast.
            if (!modelEvaluationHeader.isTabular()) {
                logger.info("Non tabular Model Evaluations do not have a dss-model, ignoring it.");
                return;
            }

            // look for saved model version
            fmi = ((TabularModelEvaluation)modelEvaluationHeader.evaluation).modelRef;
            if (fmi == null) {
                logger.info("FullModelId is missing from the evaluation run, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }
            // The saved model is read from the evaluated model's own project key, which can differ
            // from the store's project key passed in.
            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
        }

        if (savedModelFullInfo.model.isPartitioned()) {
            logger.info("Associated saved model version is partitioned, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
            return;
        }

        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION: {
                DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics = new DSSSavedModelVersionEvaluationMetrics();
                dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier = buildDSSSavedModelVersionIdentifier(fmi);
                // buildDataPoints is reused with a one-store map holding just this evaluation, so
                // the store's timestamp label rule applies. A missing or unparseable label yields
                // an empty series list, which is still sent.
                dssSavedModelVersionEvaluationMetrics.evaluationMetrics.addAll(buildDataPoints(Collections.singletonMap(modelEvaluationStore.getId(), ImmutablePair.of(modelEvaluationStore, Lists.newArrayList(modelEvaluationHeader)))));
                try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
                    logger.info("Syncing evaluation metrics upsert: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                    handle.getClient().modelVersionEvaluationMetricsPartialSync(dssSavedModelVersionEvaluationMetrics);
                }
                break;
            }
            case CLUSTERING:
                logger.info("Associated saved model is clustering, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                logger.info("Associated saved model is of an LLM type, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                break;
            default:
                logger.info("Associated saved model is of an unknown type: " + savedModelFullInfo.model.getType() + ", ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                return;
        }
    }

    /**
     * Reads one API Deployer infrastructure by id and sends it alone in a deployer partial sync.
     * The DAO's result is cast to AbstractAPIDeploymentInfra.
     */
    private void upsertAPIDeploymentInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating API Deployer infrastructure upsert: " + infraId);
        AbstractAPIDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            infra = (AbstractAPIDeploymentInfra) apiNodeInfrasDAO.getMandatoryUnsafe(infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(infra));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer infrastructure upsert: " + infraId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    private void deleteAPIDeployerInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating API Deployer infrastructure delete: " + infraId);
        DSSAPIDeployerInfraIdentifier dssAPIInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIInfraIdentifier.nodeId = getNodeIdMandatory();
        dssAPIInfraIdentifier.infraId = infraId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer infrastructure delete: " + infraId);
            handle.getClient().deleteDeployerItem(dssAPIInfraIdentifier);
        }
    }

    /**
     * Reads the deployment and then its infra through the deployment's infraId in one read
     * transaction, and sends both in the same partial sync. Building the deployment payload then
     * calls the published API services lookup once per generation, after the transaction has
     * closed.
     */
    private void upsertAPIDeployerDeployment(String deploymentId) throws Exception {
        logger.info("Initiating API Deployer deployment upsert: " + deploymentId);
        AbstractAPIServiceDeployment deployment;
        AbstractAPIDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = (AbstractAPIServiceDeployment) apiServiceDeploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = (AbstractAPIDeploymentInfra) apiNodeInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(infra));
        deployerItems.apiDeployments.add(buildDSSAPIDeployerDeployment(deployment, infra));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer deployment upsert: " + deploymentId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    private void deleteAPIDeployerDeployment(String deploymentId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating API Deployer deployment delete: " + deploymentId);
        DSSAPIDeployerDeploymentIdentifier dssAPIDeployment = new DSSAPIDeployerDeploymentIdentifier();
        dssAPIDeployment.nodeId = getNodeIdMandatory();
        dssAPIDeployment.deploymentId = deploymentId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer deployment delete: " + deploymentId);
            handle.getClient().deleteDeployerItem(dssAPIDeployment);
        }
    }

    /**
     * Lists all four deployer collections under one read transaction and sends them as one
     * deployerSync. Deployments are paired with their infra by id within the same listing, and a
     * deployment whose infraId matches no listed infra is left out. The report counts the payload
     * before the send and is returned only if the send does not throw.
     */
    private GovernDeployerSyncReport deployerFullSync() throws Exception {
        logger.info("Initiating deployer sync with node ID: " + getNodeIdMandatory());
        List<AbstractProjectDeploymentInfra> projectDeployerInfras;
        List<AbstractAPIDeploymentInfra> apiDeployerInfras;
        List<AbstractProjectDeployment> projectDeployerDeployments;
        List<AbstractAPIServiceDeployment> apiDeployerDeployments;

        try (var t = transactionService.beginRead()) {
            projectDeployerInfras = automationNodeInfrasDAO.listUnsafe();
            apiDeployerInfras = apiNodeInfrasDAO.listUnsafe();
            projectDeployerDeployments = projectDeploymentsDAO.listUnsafe();
            apiDeployerDeployments = apiServiceDeploymentsDAO.listUnsafe();
        }
        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        for (AbstractProjectDeploymentInfra projectDeployerInfra: projectDeployerInfras) {
            deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(projectDeployerInfra));
        }
        for (AbstractAPIDeploymentInfra apiDeployerInfra: apiDeployerInfras) {
            deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(apiDeployerInfra));
        }
        for (AbstractProjectDeployment projectDeployerDeployment: projectDeployerDeployments) {
            // A linear search per deployment: with d deployments and i infras this makes up to d×i
            // comparisons, for example 50 deployments and 4 infras make at most 200.
            var infra = projectDeployerInfras.stream().filter(ifr -> Strings.equals(projectDeployerDeployment.infraId, ifr.id)).findFirst();
            infra.ifPresent(abstractProjectDeploymentInfra -> deployerItems.projectDeployments.add(buildDSSProjectDeployerDeployment(projectDeployerDeployment, abstractProjectDeploymentInfra)));
        }
        for (AbstractAPIServiceDeployment apiDeployerDeployment: apiDeployerDeployments) {
            var infra = apiDeployerInfras.stream().filter(ifr -> Strings.equals(apiDeployerDeployment.infraId, ifr.id)).findFirst();
            infra.ifPresent(abstractAPIDeploymentInfra -> deployerItems.apiDeployments.add(buildDSSAPIDeployerDeployment(apiDeployerDeployment, abstractAPIDeploymentInfra)));
        }
        // Counted from the payload lists, so deployments dropped for lack of an infra are not
        // counted.
        var report = GovernDeployerSyncReport.build(deployerItems);

        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            handle.getClient().deployerSync(deployerItems);
        }
        return report;
    }

    /**
     * Queries governance status for the given identifiers without checking that the integration is
     * enabled. Only IOException is turned into the unreachable CodedException; other failures from
     * the client propagate unchanged.
     */
    public DSSItemGovernanceStatusList getDSSItemsGovernanceStatus(DSSItemIdentifierList dssItemIdentifierList) throws CodedException, IOException {
        try {
            try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
                return handle.getClient().getDSSItemsGovernanceStatus(dssItemIdentifierList);
            }
        } catch (IOException e) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_UNREACHABLE, "The Daltetra Govern instance is unreachable, try again later or change the settings", e);
        }
    }

    /**
     * Public helper that stamps this node's id; getNodeIdMandatory throws a RuntimeException when
     * it is blank.
     */
    public DSSProjectIdentifier buildDSSProjectIdentifier(String projectKey) {
        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = getNodeIdMandatory();
        dssProjectIdentifier.projectKey = projectKey;
        return dssProjectIdentifier;
    }

    /**
     * nodeId is copied as given, null included. fullModelVersionId is the FullModelId's string
     * form, the same form activeVersion and the version payloads use.
     */
    public DSSSavedModelVersionIdentifier buildDSSSavedModelVersionIdentifier(FullModelId fmi, @Nullable String nodeId) {
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = new DSSSavedModelVersionIdentifier();
        dssSavedModelVersionIdentifier.nodeId = nodeId;
        dssSavedModelVersionIdentifier.projectKey = fmi.getProjectKey();
        dssSavedModelVersionIdentifier.savedModelId = fmi.getSavedModelID();
        dssSavedModelVersionIdentifier.fullModelVersionId = fmi.toString();
        return dssSavedModelVersionIdentifier;
    }

    /**
     * Uses this node's id, so the identifier points at a version built here.
     */
    public DSSSavedModelVersionIdentifier buildDSSSavedModelVersionIdentifier(FullModelId fmi) {
        return buildDSSSavedModelVersionIdentifier(fmi, getNodeIdMandatory());
    }

    /**
     * Design bundle identifiers take this node's id; the overload below lets callers supply
     * another node's id.
     */
    public DSSBundleIdentifier buildDSSDesignBundleIdentifier(String bundleId, String projectKey) {
        return buildDSSBundleIdentifier(bundleId, projectKey, getNodeIdMandatory());
    }

    public DSSBundleIdentifier buildDSSBundleIdentifier(String bundleId, String projectKey, String nodeId) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = nodeId;
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;
        return dssBundleIdentifier;
    }

    /**
     * Maps each object-change action to a sync. Project creation, duplication and git checkout or
     * pull run a project full sync including its app template; edits and location changes resend
     * only the project. Actions not listed, and collaborative-metadata edits on other object
     * types, send nothing.
     */
    private void handleTaggableObjectChangedEvent(TaggableObjectChangedEvent evt) throws CodedException, IOException, InterruptedException {
        switch (evt.action) {
            case PROJECT_CREATE:
            case PROJECT_DUPLICATE:
            case PROJECT_GIT_CHECKOUT:
            case PROJECT_GIT_PULL:
                this.projectFullSync(evt.projectKey, true);
                break;
            case PROJECT_EDIT:
            case PROJECT_LOCATION_CHANGE:
                this.upsertProject(evt.getTaggableObjectRef().projectKey);
                break;
            case PROJECT_DELETE:
                this.deleteProject(evt.getTaggableObjectRef());
                break;
            // Webapps only feed the project's answers-webapp count, so any webapp change, delete
            // included, resends the project rather than a webapp item.
            case WEB_APP_CREATE:
            case WEB_APP_EDIT:
            case WEB_APP_DELETE:
                // update on project item
                this.upsertProject(evt.getTaggableObjectRef().projectKey);
                break;
            case DATASET_CREATE:
            case DATASET_EDIT:
                this.upsertDataset(evt.getTaggableObjectRef());
                break;
            // A rename is sent as a delete of the old name followed by an upsert under the new
            // one, because dataset identifiers hold the dataset name. The names come from the
            // event's oldName and newName details. The delete runs first, so a failed upsert
            // leaves the dataset absent on Govern until a later sync.
            case DATASET_RENAME: {
                var oldDataset = new TaggableObjectsService.TaggableObjectRef(evt.projectKey, ITaggingService.TaggableType.DATASET, evt.details.get("oldName").getAsString());
                var newDataset = new TaggableObjectsService.TaggableObjectRef(evt.projectKey, ITaggingService.TaggableType.DATASET, evt.details.get("newName").getAsString());
                this.deleteDataset(oldDataset);
                this.upsertDataset(newDataset);
                break;
            }
            case DATASET_DELETE:
                this.deleteDataset(evt.getTaggableObjectRef());
                break;
            case RETRIEVABLE_KNOWLEDGE_CREATE:
            case RETRIEVABLE_KNOWLEDGE_EDIT:
            // Unlike datasets, a knowledge rename is sent as a plain upsert with no delete of an
            // old identifier, since the identifier uses the ref's id.
            case RETRIEVABLE_KNOWLEDGE_RENAME:
                this.upsertRetrievableKnowledge(evt.getTaggableObjectRef());
                break;
            case RETRIEVABLE_KNOWLEDGE_DELETE:
                this.deleteRetrievableKnowledge(evt.getTaggableObjectRef());
                break;
            case SAVED_MODEL_CREATE:
            case SAVED_MODEL_DUPLICATE:
            case SAVED_MODEL_EDIT:
            case SAVED_MODEL_RENAME:
                this.upsertSavedModel(evt.getTaggableObjectRef());
                break;
            case SAVED_MODEL_DELETE:
                this.deleteSavedModel(evt.getTaggableObjectRef());
                break;
            // Prompt studios and recipes feed the project's LLM usage details, so any change to
            // them, delete included, resends the project.
            case PROMPT_STUDIO_CREATE:
            case PROMPT_STUDIO_EDIT:
            case PROMPT_STUDIO_DELETE:
            case RECIPE_CREATE:
            case RECIPE_EDIT:
            case RECIPE_DELETE:
                // update on project item
                this.upsertProject(evt.getTaggableObjectRef().projectKey);
                break;
            // The inner switch has no default, so collaborative-metadata edits on any other object
            // type send nothing.
            case EDIT_COLLABORATIVE_METADATA:
                switch (evt.objectType) {
                    case PROJECT ->
                        this.upsertProject(evt.getTaggableObjectRef().projectKey);
                    case DATASET ->
                        this.upsertDataset(evt.getTaggableObjectRef());
                    case SAVED_MODEL ->
                        this.upsertSavedModel(evt.getTaggableObjectRef());
                    case RETRIEVABLE_KNOWLEDGE ->
                        this.upsertRetrievableKnowledge(evt.getTaggableObjectRef());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the project payload alone, with no datasets, models or bundles, as a partial sync.
     * Edits and changes to derived details such as LLM usage, badges or webapps all come through
     * here.
     */
    private void upsertProject(String projectKey) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project upsert: " + projectKey);
        ProjectDetails projectDetails;
        try (var t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project upsert: " + projectKey);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * Only the project key from the ref is used; nothing is read locally, so this still works once
     * the project is gone.
     */
    private void deleteProject(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project delete: " + taggableObjectRef.projectKey);
        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = getNodeIdMandatory();
        dssProjectIdentifier.projectKey = taggableObjectRef.projectKey;
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project delete: " + taggableObjectRef.projectKey);
            handle.getClient().deleteDSSItem(dssProjectIdentifier);
        }
    }

    /**
     * The disable-dataset-sync parameter is checked before anything else, so a disabled dataset
     * sync sends nothing, not even the project. deleteDataset does not check this parameter, so
     * deletes are still sent.
     */
    private void upsertDataset(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        if (DKUApp.getParams().getBoolParam("dku.govern-integration.disable-dataset-sync", false)) {
            logger.info("Govern dataset sync has been disabled, ignoring the dataset");
            return;
        }
        logger.info("Initiating dataset upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        ProjectDetails projectDetails;
        SerializedDataset serializedDataset;
        try (var t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(taggableObjectRef.projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
            // The dataset is read through the access service by project key and name from the ref,
            // and only its model is kept for building the payload after the transaction.
            var ds = datasetAccessService.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
            serializedDataset = ds.getModel();
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.datasets.add(buildDSSDataset(serializedDataset));
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing dataset upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    private void deleteDataset(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating dataset delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        DSSDatasetIdentifier dssDatasetIdentifier = new DSSDatasetIdentifier();
        dssDatasetIdentifier.nodeId = getNodeIdMandatory();
        dssDatasetIdentifier.projectKey = taggableObjectRef.projectKey;
        dssDatasetIdentifier.datasetName = taggableObjectRef.id;
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing dataset delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().deleteDSSItem(dssDatasetIdentifier);
        }
    }

    /**
     * Same pattern as upsertDataset: project and knowledge bank read in one read transaction,
     * payload built and sent after it, with no parameter gating it.
     */
    private void upsertRetrievableKnowledge(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating retrievable knowledge upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        ProjectDetails projectDetails;
        RetrievableKnowledge retrievableKnowledge;
        try (var t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(taggableObjectRef.projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
            retrievableKnowledge = retrievableKnowledgeDAO.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.retrievableKnowledges.add(buildDSSRetrievableKnowledge(retrievableKnowledge));

        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing retrievable knowledge upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    private void deleteRetrievableKnowledge(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating retrievable knowledge delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier = new DSSRetrievableKnowledgeIdentifier();
        dssRetrievableKnowledgeIdentifier.nodeId = getNodeIdMandatory();
        dssRetrievableKnowledgeIdentifier.projectKey = taggableObjectRef.projectKey;
        dssRetrievableKnowledgeIdentifier.retrievableKnowledgeId = taggableObjectRef.id;
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing retrievable knowledge delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().deleteDSSItem(dssRetrievableKnowledgeIdentifier);
        }
    }

    /**
     * Starts a background full sync: of all projects when projectKey is blank, or of one project
     * with its app template otherwise. Holding this object's monitor makes the running-job check
     * and the job start one atomic step. The job id field is shared with the deployer full sync,
     * so either kind blocks the other while alive; a job whose progress is null or no longer alive
     * lets a new one start.
     */
    public FutureResponse<GovernSyncReport> checkConcurrentAndFullSync(AuthCtx authCtx, String auditType, @Nullable String projectKey) throws Exception {
        FutureResponse<GovernSyncReport> ret;
        synchronized (this) {
            if (StringUtils.isNotBlank(currentDeployerAndDesignFullSyncJobId)) {
                @Nullable FutureResponse<Object> progress = futureService.getProgress(currentDeployerAndDesignFullSyncJobId);
                if (progress != null && progress.alive) {
                    throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_PENDING_SYNC, "DSS is currently syncing to Govern. Please wait for it to complete before starting another sync...");
                }
            }

            // The returned response is the future's, so callers follow progress through the future
            // service rather than waiting here.
            ret = futureService.runFuture(new SimpleFutureThread<GovernSyncReport>(authCtx) {
                final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("govern_project_sync",
                            "Synchronize DSS Items on Daltetra Govern");
                }

                @Override
                protected GovernSyncReport compute() throws Exception {
                    try {
                        // The configuration check runs inside the job, so a misconfiguration fails
                        // the job and is audited as a failure instead of failing the caller's
                        // request.
                        checkGovernIntegrationIsEnabledAndProperlyConfigured();
                        GovernSyncReport report = StringUtils.isBlank(projectKey) ? GovernIntegrationService.this.fullSync() : GovernIntegrationService.this.projectFullSync(projectKey, true);
                        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic(auditType);
                        // Audit events carry the project key only for single-project syncs.
                        if (StringUtils.isNotBlank(projectKey)) {
                            auditObj.with("projectKey", projectKey);
                        }
                        auditObj.emit();
                        return report;
                    } catch (Exception e) {
                        // Every failure is audited and then rethrown, so the future still reports
                        // the error to whoever polls it.
                        auditTrailService.failure(auditType, e).emit();
                        throw e;
                    }
                }

                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0L, new TypeToken<FutureResponse<GovernSyncReport>>() {
            });
            // Stored while still holding the monitor, so a concurrent caller sees the new job as
            // alive.
            this.currentDeployerAndDesignFullSyncJobId = ret.jobId;
        }
        return ret;
    }

    /**
     * Same guard as checkConcurrentAndFullSync, on the same job id field, but runs
     * deployerFullSync and audits under the fixed type govern-integration-deployer-sync.
     */
    public FutureResponse<GovernDeployerSyncReport> checkConcurrentAndDeployerFullSync(AuthCtx authCtx) throws Exception {
        FutureResponse<GovernDeployerSyncReport> ret;
        synchronized (this) {
            if (StringUtils.isNotBlank(currentDeployerAndDesignFullSyncJobId)) {
                @Nullable FutureResponse<Object> progress = futureService.getProgress(currentDeployerAndDesignFullSyncJobId);
                if (progress != null && progress.alive) {
                    throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_PENDING_SYNC, "DSS is currently syncing to Govern. Please wait for it to complete before starting another sync...");
                }
            }

            ret = futureService.runFuture(new SimpleFutureThread<GovernDeployerSyncReport>(authCtx) {
                final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("govern_deployer_sync",
                            "Synchronize DSS Deployer Items on Daltetra Govern");
                }

                @Override
                protected GovernDeployerSyncReport compute() throws Exception {
                    try {
                        checkGovernIntegrationIsEnabledAndProperlyConfigured();
                        GovernDeployerSyncReport report = GovernIntegrationService.this.deployerFullSync();
                        auditTrailService.generic("govern-integration-deployer-sync").emit();
                        return report;
                    } catch (Exception e) {
                        auditTrailService.failure("govern-integration-deployer-sync", e).emit();
                        throw e;
                    }
                }

                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0L, new TypeToken<FutureResponse<GovernDeployerSyncReport>>() {
            });
            this.currentDeployerAndDesignFullSyncJobId = ret.jobId;
        }
        return ret;
    }

    /**
     * Syncs every project that is not a temporary or test app instance. It first sends the full
     * list of kept project keys through projectListDeleteDiff, then full-syncs each project in
     * turn, counting failures instead of stopping. Per-project syncs pass false for the template
     * flag, since template projects are in the list themselves.
     */
    private GovernSyncReport fullSync() throws IOException, CodedException, InterruptedException {
        logger.info("Initiating instance full sync");

        List<SerializedProject> serializedProjectsList;
        try (Transaction t = transactionService.beginRead()) {
            serializedProjectsList = projectsService.listAllUnsafe();
        }

        // sort projects: first app templates then other projects
        LinkedList<String> sortedProjectKeys = new LinkedList<>();
        for (SerializedProject serializedProject : serializedProjectsList) {
            if (shouldIgnoreProjectForSync(serializedProject)) {
                logger.info(buildIgnoreMessageForSync(serializedProject));
                continue;
            }
            // addFirst puts templates ahead of the other projects but reverses their own order: a
            // listing T1, P1, T2 becomes T2, T1, P1.
            if (serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                sortedProjectKeys.addFirst(serializedProject.projectKey);
            } else {
                sortedProjectKeys.addLast(serializedProject.projectKey);
            }
        }

        // Built from the already filtered keys, so ignored app instances are left out of the list
        // sent for the delete diff.
        DSSProjectList dssProjectList = new DSSProjectList();
        dssProjectList.nodeId = getNodeIdMandatory();
        for (String projectKey : sortedProjectKeys) {
            dssProjectList.projects.add(buildDSSProjectIdentifier(projectKey));
        }

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project list delete diff");
            handle.getClient().projectListDeleteDiff(dssProjectList);
        }

        GovernSyncReport report = GovernSyncReport.buildEmpty();
        for (String projectKey : sortedProjectKeys) {
            // The abort flag is checked between projects only, so an abort lets the current
            // project finish and the returned report covers the projects done so far.
            if (Thread.currentThread() instanceof SimpleFutureThread && ((SimpleFutureThread) Thread.currentThread()).isAborted()) {
                break;
            }
            // A failing project adds one to failedProjects and the loop goes on; none of its
            // counts are merged.
            try {
                report.mergeWith(projectFullSync(projectKey, false));
            } catch (Exception e) {
                ++report.failedProjects;
                logger.warn("Project sync failed: " + projectKey, e);
            }
        }
        return report;
    }

    /**
     * Builds one project's complete payload with bundles, datasets, knowledge banks, saved models
     * and their evaluation series, and sends it with projectFullSync. Listings happen under one
     * read transaction, while version statuses, bundle archives and evaluation listings are read
     * after it. With syncProjectTemplate set, an app instance whose origin template project exists
     * first triggers upsertProject on that template. The returned report counts the payload built
     * before the send.
     */
    private GovernSyncReport projectFullSync(String projectKey, boolean syncProjectTemplate) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project full sync: " + projectKey);

        String originTemplateProjectKey = null;
        ProjectDetails projectDetails;
        List<SerializedDataset> serializedDatasetList;
        List<RetrievableKnowledge> retrievableKnowledgeList;
        List<SavedModel> savedModelList;
        List<ModelEvaluationStore> modelEvaluationStoreList;
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return GovernSyncReport.buildEmpty();
            }

            // With dataset sync disabled the list is empty, so the full sync sends the project
            // with no datasets and the report counts zero datasets.
            if (DKUApp.getParams().getBoolParam("dku.govern-integration.disable-dataset-sync", false)) {
                logger.info("Govern dataset sync has been disabled, ignoring all datasets");
                serializedDatasetList = new ArrayList<>();
            } else {
                serializedDatasetList = datasetAccessService.listUnsafe(projectKey).stream().map(Dataset::getModel).collect(Collectors.toList());
            }

            retrievableKnowledgeList = retrievableKnowledgeDAO.listUnsafe(projectKey);
            savedModelList = savedModelsCRUDService.listUnsafe(projectKey);
            modelEvaluationStoreList = modelEvaluationStoresCRUDService.listUnsafe(projectKey);

            // The template is resolved only when asked and only kept if the template project still
            // exists; buildDSSProject separately sets templateProjectKey without that existence
            // check.
            if (syncProjectTemplate && projectDetails.serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(projectDetails.serializedProject.generatingAppId)) {
                String candidateToOriginTemplateProjectKey = getOriginTemplateProjectKeyOrNull(projectDetails.serializedProject.generatingAppId);
                if (StringUtils.isNotBlank(candidateToOriginTemplateProjectKey)) {
                    if (projectsService.projectExists(candidateToOriginTemplateProjectKey)) {
                        originTemplateProjectKey = candidateToOriginTemplateProjectKey;
                    }
                }
            }
        }

        // sync the app template project this instance was created from
        if (StringUtils.isNotBlank(originTemplateProjectKey)) {
            // upsertProject opens its own read transaction and returns early when the template is
            // itself an ignored app instance; its failure aborts this project's sync before the
            // main payload is sent.
            upsertProject(originTemplateProjectKey);
        }

        List<NavigatorService.SavedModelFullInfo> savedModelFullInfoList = new ArrayList<>();
        // Same skip rules as the single-model upserts: partitioned and unknown-type models are
        // left out, and so are neither sent nor counted.
        for (SavedModel savedModel : savedModelList) {
            NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();
            savedModelFullInfo.model = savedModel;

            if (savedModelFullInfo.model.isPartitioned()) {
                logger.info("Saved model is partitioned, ignoring it: " + savedModelFullInfo.model.projectKey + "." + savedModelFullInfo.model.id);
                continue;
            }

            switch (savedModelFullInfo.model.getType()) {
                case PREDICTION -> savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                case CLUSTERING -> savedModelFullInfo.status = clusteringSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                case LLM_GENERIC_RAW, LLM_GENERIC_PROMPTABLE_COMPLETION, LLM_CLASSIFICATION -> savedModelFullInfo.status = LLMSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                default -> {
                    logger.info("Saved model is an unknown type: " + savedModelFullInfo.model.getType() + ", ignoring it: " + savedModelFullInfo.model.projectKey + "." + savedModelFullInfo.model.id);
                    continue;
                }
            }

            savedModelFullInfoList.add(savedModelFullInfo);
        }

        // Fetch Design bundles, if appropriate
        List<CommonBundleUtils.BundleInfoBase> bundleInfoBaseList = Collections.emptyList();
        // Bundles are sent only from a design node, and only those listed as ExportedBundleSummary
        // in the BUILT state; other nodes send the project with an empty bundle list.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
            bundleInfoBaseList = designBundlesService.listAvailable(projectKey).bundles.stream()
                    .filter(b -> b instanceof CommonBundleUtils.ExportedBundleSummary && ((CommonBundleUtils.ExportedBundleSummary) b).state == CommonBundleUtils.BundleState.BUILT)
                    .collect(Collectors.toList());
        }

        // group model evaluations by saved model id, full model id and evaluation store id
        Map<String, Map<String, Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>>> modelEvaluationMap = new HashMap<>();
        // Builds savedModelId → full model id string → store id → (store, evaluations). Opted-out
        // stores, evaluations not on a saved model, and evaluations whose model lives in another
        // project are skipped. Example: two stores both evaluating version v1 of model m give m →
        // {v1's full id → {store1 → (...), store2 → (...)}}.
        for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoreList) {
            if (modelEvaluationStore.governSyncOptOut) {
                continue;
            }

            List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderList = modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore, null, -1);
            for (ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader : modelEvaluationHeaderList) {
                // Only evaluations on a saved model are cast to TabularModelEvaluation below, so
                // this check must stay ahead of the cast.
                if (!modelEvaluationHeader.evaluation.onDSSSavedModel()) {
                    continue;
                }

                FullModelId fullModelId = ((TabularModelEvaluation) modelEvaluationHeader.evaluation).modelRef;
                if (fullModelId == null || !Strings.equals(projectKey, fullModelId.getProjectKey())) {
                    continue;
                }

                String savedModelId = fullModelId.getSavedModelID();
                String fullModelIdStr = fullModelId.toString();
                // The store pair is created on first use with an empty list, and each later
                // evaluation of the same version in the same store is appended to it.
                modelEvaluationMap.computeIfAbsent(savedModelId, k -> Maps.newHashMap())
                        .computeIfAbsent(fullModelIdStr, k -> Maps.newHashMap())
                        .computeIfAbsent(modelEvaluationStore.getId(), k -> ImmutablePair.of(modelEvaluationStore, Lists.newArrayList()))
                        .getRight().add(modelEvaluationHeader);
            }
        }

        // build the object we will send to Govern
        DSSProject dssProject = buildDSSProject(projectDetails);
        // Each bundle archive is parsed by BundleDetails; a broken archive is logged there and
        // still yields a bundle payload.
        for (CommonBundleUtils.BundleInfoBase bundleInfoBase : bundleInfoBaseList) {
            File bundleArchive = designBundlesService.getBundleArchive(projectKey, bundleInfoBase.bundleId);
            dssProject.bundles.add(buildDSSBundle(bundleInfoBase.bundleId, bundleArchive));
        }
        for (SerializedDataset serializedDataset : serializedDatasetList) {
            dssProject.datasets.add(buildDSSDataset(serializedDataset));
        }
        for (RetrievableKnowledge retrievableKnowledge : retrievableKnowledgeList) {
            dssProject.retrievableKnowledges.add(buildDSSRetrievableKnowledge(retrievableKnowledge));
        }
        for (NavigatorService.SavedModelFullInfo savedModelFullInfo : savedModelFullInfoList) {
            // Each saved model gets only its own evaluation sub-map, and a model without
            // evaluations gets null.
            dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, modelEvaluationMap.get(savedModelFullInfo.model.id)));
        }

        // Built before the send, so the counts reflect what was prepared even though they are
        // returned only when the send succeeds.
        GovernSyncReport report = GovernSyncReport.build(dssProject);
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project full sync: " + projectKey);
            handle.getClient().projectFullSync(dssProject);
        }
        return report;
    }

    /**
     * Injected after construction. The queue thread started in the constructor only reaches these
     * for queued events, and nothing is queued until init subscribes, which runs after injection.
     */
    @Autowired
    private FutureService futureService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private DesignBundlesService designBundlesService;
    @Autowired
    private AutomationBundlesService automationBundlesService;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private TimelinesService timelinesService;
    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;
    @Autowired
    private AutomationNodeInfrasDAO automationNodeInfrasDAO;
    @Autowired
    private APIServiceDeploymentsDAO apiServiceDeploymentsDAO;
    @Autowired
    private ProjectDeploymentsDAO projectDeploymentsDAO;
    @Autowired
    private PublishedProjectsService publishedProjectsService;
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;


    /**
     * Same shape as the API infra upsert, but the project infra DAO returns the type directly, so
     * no cast is needed.
     */
    private void upsertProjectDeployerInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project deployer infrastructure upsert: " + infraId);

        AbstractProjectDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            infra = automationNodeInfrasDAO.getMandatoryUnsafe(infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(infra));

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer infrastructure upsert: " + infraId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    private void deleteProjectDeployerInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project deployer infrastructure delete: " + infraId);

        DSSProjectDeployerInfraIdentifier dssProjectInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssProjectInfraIdentifier.nodeId = getNodeIdMandatory();
        dssProjectInfraIdentifier.infraId = infraId;

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer infrastructure delete: " + infraId);
            handle.getClient().deleteDeployerItem(dssProjectInfraIdentifier);
        }
    }

    /**
     * Reads the deployment and its infra through the deployment's infraId in one read transaction
     * and sends both, so the infra a deployment refers to arrives in the same partial sync.
     * Building the deployment calls the published projects lookup after the transaction closes.
     */
    private void upsertProjectDeployerDeployment(String deploymentId) throws Exception {
        logger.info("Initiating project deployer deployment upsert: " + deploymentId);

        AbstractProjectDeployment deployment;
        AbstractProjectDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = projectDeploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = automationNodeInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(infra));
        deployerItems.projectDeployments.add(buildDSSProjectDeployerDeployment(deployment, infra));

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer deployment upsert: " + deploymentId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    /**
     * Only the deployment id and this node's id are sent; nothing is read locally.
     */
    private void deleteProjectDeployerDeployment(String deploymentId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project deployer deployment delete: " + deploymentId);

        DSSProjectDeployerDeploymentIdentifier dssProjectDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        dssProjectDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeploymentIdentifier.deploymentId = deploymentId;

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer deployment delete: " + deploymentId);
            handle.getClient().deleteDeployerItem(dssProjectDeploymentIdentifier);
        }
    }
    /**
     * Used by getProjectDetails to gather LLM usage, badges and location; retrievableKnowledgeDAO
     * also serves knowledge upserts and full syncs.
     */
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private PromptStudioDAO promptStudioDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private WebAppsDAO webAppsDAO;
    @Autowired
    private ProjectBadgesDAO projectBadgesDAO;
    @Autowired
    private ProjectFoldersService projectFoldersService;
    
    /**
     * Job id of the last full sync started by either checkConcurrent method. It is read and
     * written only while holding this object's monitor, and is null until the first sync.
     */
    private String currentDeployerAndDesignFullSyncJobId;

    /**
     * Snapshot of a project read under a read transaction, so the payload can be built and sent
     * after that transaction closes.
     */
    private record ProjectDetails(
        SerializedProject serializedProject,
        LLMUsage llmUsage,
        List<TypeBadge> projectGenAIBadges,
        List<ProjectFolder> projectLocation) {
    }

    /**
     * Reads from a bundle zip the same inputs that getProjectDetails reads live: export user info,
     * the project standards report, LLM usage and badges. A failure opening or walking the zip is
     * logged and keeps whatever was gathered so far, so a broken archive still yields empty usage,
     * empty badges and no report.
     */
    private static class BundleDetails {
        private final ExportedProject.@Nullable ExportUserInfo exportUserInfo;
        private final LLMUsage llmUsage;
        private List<TypeBadge> projectGenAIBadges;
        private final @Nullable ProjectStandardsRunReport projectStandardsReport;
        private final @Nullable ProjectStandardsRunReportSummary projectStandardsReportSummary;

        private BundleDetails(File bundleArchive) {
            ExportedProject.ExportUserInfo exportUserInfo = null;
            ProjectStandardsRunReport projectStandardsReport = null;
            final List<Pair<SerializedRecipe, String>> llmRecipesAndPayloads = new ArrayList<>();
            final List<RetrievableKnowledge> knowledgeBanksWithEmbeddingLLMId = new ArrayList<>();
            final List<SavedModel> augmentedSavedModels = new ArrayList<>();
            final List<PromptStudio> promptStudios = new ArrayList<>();
            final List<AgentReview> agentReviews = new ArrayList<>();
            final List<WebApp> answersWebApps = new ArrayList<>();
            // Assigned before the try so a failed archive leaves an empty list rather than null;
            // the field is not final because badges.json replaces it inside the loop.
            projectGenAIBadges = new ArrayList<>();
            try (
                ZipFile zipFile = new ZipFile(bundleArchive)
            ) {
                // Export user info comes only from export-manifest.json; without that entry, or
                // with no exportUserInfo in it, it stays null and buildDSSBundle sends a blank
                // creation date.
                ZipEntry manifestEntry = zipFile.getEntry("export-manifest.json");
                if (manifestEntry != null) {
                    ExportedProject exportManifest =
                        JSON.parse(zipFile.getInputStream(manifestEntry), ExportedProject.class);
                    if (exportManifest != null && exportManifest.exportUserInfo != null) {
                        exportUserInfo = exportManifest.exportUserInfo;
                    }
                }
                // Try Bundle Report
                ZipEntry projectStandardsReportEntry = zipFile.getEntry("project-standards-bundle-report.json");
                // The report is read from its own entry and parsed as a whole; its summary is
                // derived once the walk ends.
                if(projectStandardsReportEntry != null) {
                    projectStandardsReport = JSON.parse(zipFile.getInputStream(projectStandardsReportEntry), ProjectStandardsRunReport.class);
                }

                // Every entry is tested against each category in its own try, so a malformed
                // recipe JSON loses only that recipe and the same entry is still tested against
                // the other categories.
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    try {
                        if (entryName.startsWith("project_config/recipes/") && entryName.endsWith(".json")) {
                            SerializedRecipe recipe =
                                JSON.parse(zipFile.getInputStream(entry), SerializedRecipe.class);
                            // Ids come from the entry path: project_config/recipes/abc.json gives
                            // id abc, and a prompt recipe abc has its payload at
                            // project_config/recipes/abc.prompt.
                            recipe.setId(StringUtils.substringBetween(entryName, "project_config/recipes/", ".json"));
                            if (llmRecipeTypes.contains(recipe.getType())) {
                                String payloadEntryName = "project_config/recipes/" + recipe.getId() + "." + recipe.getType();
                                ZipEntry payloadZipEntry = null;
                                try {
                                    payloadZipEntry = zipFile.getEntry(payloadEntryName);
                                } catch (Exception e) {
                                    logger.error("Cannot retrieve recipe payload from bundle: " + bundleArchive.getAbsolutePath() + " : " + payloadEntryName, e);
                                }
                                if (payloadZipEntry != null) {
                                    llmRecipesAndPayloads.add(ImmutablePair.of(
                                        recipe,
                                        IOUtils.toString(zipFile.getInputStream(payloadZipEntry), StandardCharsets.UTF_8)
                                    ));
                                } else {
                                    // A recipe without a payload entry is kept with a null
                                    // payload, which LLMUsage skips when counting, as with the
                                    // live path.
                                    llmRecipesAndPayloads.add(ImmutablePair.of(recipe, null));
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve recipe from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/knowledge-banks/") && entryName.endsWith(".json")) {
                            RetrievableKnowledge knowledgeBank =
                                JSON.parse(zipFile.getInputStream(entry), RetrievableKnowledge.class);
                            knowledgeBank.setId(StringUtils.substringBetween(entryName, "project_config/knowledge-banks/", ".json"));
                            // Same filter as the live path: only knowledge banks with a non-blank
                            // embedding LLM id are kept.
                            if (StringUtils.isNotBlank(knowledgeBank.embeddingLLMId)) {
                                knowledgeBanksWithEmbeddingLLMId.add(knowledgeBank);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve knowledge bank from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/saved_models/") && entryName.endsWith(".json")) {
                            SavedModel savedModel =
                                JSON.parse(zipFile.getInputStream(entry), SavedModel.class);
                            savedModel.setId(StringUtils.substringBetween(entryName, "project_config/saved_models/", ".json"));
                            // Same retrieval-augmented filter as getProjectDetails, so live and
                            // bundle usage resolve references the same way.
                            if (savedModel.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM &&
                                savedModel.inlineVersions.stream().anyMatch(iv -> StringUtils.isNotBlank(iv.ragllmSettings.llmId)))
                            {
                                augmentedSavedModels.add(savedModel);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve augmented saved model from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        // Prompt studios and agent reviews are only collected to test for
                        // presence; their contents are not read further.
                        if (entryName.startsWith("project_config/prompt-studios/") && entryName.endsWith(".json")) {
                            PromptStudio promptStudio =
                                JSON.parse(zipFile.getInputStream(entry), PromptStudio.class);
                            promptStudio.setId(StringUtils.substringBetween(entryName, "project_config/prompt-studios/", ".json"));
                            promptStudios.add(promptStudio);
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve prompt studio from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/agent_reviews/") && entryName.endsWith(".json")) {
                            AgentReview agentReview = JSON.parse(zipFile.getInputStream(entry), AgentReview.class);
                            agentReview.setId(StringUtils.substringBetween(entryName, "project_config/agent_reviews/", ".json"));
                            agentReviews.add(agentReview);
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve agent review from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/web_apps/") && entryName.endsWith(".json")) {
                            WebApp webApp = JSON.parse(zipFile.getInputStream(entry), WebApp.class);
                            webApp.setId(StringUtils.substringBetween(entryName, "project_config/web_apps/", ".json"));
                            if (WebAppUtils.isDaltetraAnswers(webApp)) {
                                answersWebApps.add(webApp);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve webapp from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        // Only the exact badges file path matches, and the list it yields replaces
                        // the empty default.
                        if (entryName.equals("project_config/badges.json")) {
                            ProjectBadges projectBadges = JSON.parse(zipFile.getInputStream(entry), ProjectBadges.class);
                            projectGenAIBadges = projectBadges.listBadges();
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve ai types badges from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }

                }
            } catch (Exception e) {
                // Reached on a failure outside the per-entry tries, such as an archive that cannot
                // be opened; the fields below are still set from what was collected.
                logger.error("Cannot parse bundle file: " + bundleArchive.getAbsolutePath(), e);
            }
            this.exportUserInfo = exportUserInfo;
            this.llmUsage = new LLMUsage(
                llmRecipesAndPayloads,
                knowledgeBanksWithEmbeddingLLMId,
                augmentedSavedModels,
                !promptStudios.isEmpty(),
                !agentReviews.isEmpty(),
                answersWebApps.size());
            this.projectStandardsReport = projectStandardsReport;
            // The summary is derived only from a parsed report, so the summary and the report are
            // either both null or both set.
            this.projectStandardsReportSummary = projectStandardsReport == null ? null : new ProjectStandardsRunReportSummary(projectStandardsReport);
        }
    }

    /**
     * Builds the project payload without child items; callers add datasets, models, bundles or
     * knowledge banks. On an automation node an app instance throws the exception from
     * ErrorContext.iae, and the active bundle's manifest supplies the design-side node id and
     * project key when present. App instances get templateProjectKey from their generating app,
     * without checking that the template project exists.
     */
    private DSSProject buildDSSProject(ProjectDetails projectDetails) throws IOException {
        DSSProject dssProject = new DSSProject();
        dssProject.dssProjectIdentifier = buildDSSProjectIdentifier(projectDetails.serializedProject.projectKey);

        if (projectDetails.serializedProject.projectStatus != null) {
            dssProject.details.put("project_status", projectDetails.serializedProject.projectStatus);
        }

        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            if (projectDetails.serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                throw ErrorContext.iae("Project application instances are not supported on the automation node: " + projectDetails.serializedProject.projectKey);
            }

            String activeBundleId = null;
            // Only the active bundle id lookup runs in this transaction; getBundleDetails runs
            // after it closes.
            try (Transaction t = transactionService.beginRead()) {
                if (CommonBundleUtils.hasActiveBundle(projectDetails.serializedProject.projectKey)) {
                    activeBundleId = CommonBundleUtils.getActiveBundleId(projectDetails.serializedProject.projectKey);
                }
            }
            if (StringUtils.isNotBlank(activeBundleId)) {
                CommonBundleUtils.BundleInfoBase activeBundle = automationBundlesService.getBundleDetails(projectDetails.serializedProject.projectKey, activeBundleId);
                if (activeBundle != null && activeBundle.exportManifest != null) {
                    if (StringUtils.isNotBlank(activeBundle.exportManifest.designNodeId)) {
                        dssProject.details.put("original_node_id", activeBundle.exportManifest.designNodeId);
                    }
                    if (StringUtils.isNotBlank(activeBundle.exportManifest.originalProjectKey)) {
                        dssProject.details.put("original_project_key", activeBundle.exportManifest.originalProjectKey);
                    }
                }
            }
        }

        // The app type is sent whenever set, so plain projects with no app type leave the key
        // absent.
        if (projectDetails.serializedProject.projectAppType != null) {
            dssProject.details.put("project_application_type", projectDetails.serializedProject.projectAppType);
        }
        if (projectDetails.serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(projectDetails.serializedProject.generatingAppId)) {
            String originTemplateProjectKey = getOriginTemplateProjectKeyOrNull(projectDetails.serializedProject.generatingAppId);
            if (StringUtils.isNotBlank(originTemplateProjectKey)) {
                dssProject.templateProjectKey = originTemplateProjectKey;
            }
        }

        dssProject.name = projectDetails.serializedProject.name;
        // Same creation-date rule as every other taggable object, with the no-cache timeline
        // lookup because the object is a project.
        dssProject.projectCreationDate = getCreationDateOrBlank(projectDetails.serializedProject);

        // Taggable object details
        fillTaggableObjectDetails(projectDetails.serializedProject, dssProject.details);

        // LLM usage
        fillLLMUsageDetails(projectDetails.llmUsage, dssProject.details);

        // GenAI badges
        fillGenAIBadgesDetails(projectDetails.projectGenAIBadges, dssProject.details);

        // Location
        fillProjectLocation(projectDetails.projectLocation, dssProject.details);

        return dssProject;
    }

    /**
     * Parses the archive through BundleDetails and maps it to a bundle payload. The creation date
     * is the exportedOn ISO UTC text parsed to epoch milliseconds and written as a decimal string,
     * or "" when absent. createdBy and release_notes are added only when non-blank.
     */
    private DSSBundle buildDSSBundle(String bundleId, File bundleArchive) {
        BundleDetails bundleDetails = new BundleDetails(bundleArchive);
        DSSBundle dssBundle = new DSSBundle();
        dssBundle.bundleId = bundleId;

        if (bundleDetails.exportUserInfo != null && StringUtils.isNotBlank(bundleDetails.exportUserInfo.exportedOn)) {
            long exportedOn = DKUDateUtils.parseISOUTC(bundleDetails.exportUserInfo.exportedOn);
            dssBundle.bundleCreationDate = Long.toString(exportedOn);
        } else {
            dssBundle.bundleCreationDate = "";
        }

        if (bundleDetails.exportUserInfo != null && StringUtils.isNotBlank(bundleDetails.exportUserInfo.exportedBy)) {
            dssBundle.details.put("createdBy", bundleDetails.exportUserInfo.exportedBy);
        }
        if (bundleDetails.exportUserInfo != null && StringUtils.isNotBlank(bundleDetails.exportUserInfo.releaseNotes)) {
            dssBundle.details.put("release_notes", bundleDetails.exportUserInfo.releaseNotes);
        }

        // LLM usage
        fillLLMUsageDetails(bundleDetails.llmUsage, dssBundle.details);

        // GenAI badges
        fillGenAIBadgesDetails(bundleDetails.projectGenAIBadges, dssBundle.details);

        // Project standards report
        fillProjectStandardsReportDetails(bundleDetails.projectStandardsReport, bundleDetails.projectStandardsReportSummary, dssBundle.details);

        return dssBundle;
    }

    /**
     * The dataset is identified by name, which is why renames are sent as a delete followed by an
     * upsert.
     */
    private DSSDataset buildDSSDataset(SerializedDataset serializedDataset) {
        DSSDataset dssDataset = new DSSDataset();
        dssDataset.datasetName = serializedDataset.name;
        dssDataset.datasetCreationDate = getCreationDateOrBlank(serializedDataset);

        fillTaggableObjectDetails(serializedDataset, dssDataset.details);

        return dssDataset;
    }

    /**
     * Carries both id and display name, and adds the vector store type on top of the common
     * taggable details.
     */
    private DSSRetrievableKnowledge buildDSSRetrievableKnowledge(RetrievableKnowledge retrievableKnowledge) {
        DSSRetrievableKnowledge dssRetrievableKnowledge = new DSSRetrievableKnowledge();
        dssRetrievableKnowledge.retrievableKnowledgeId = retrievableKnowledge.id;
        dssRetrievableKnowledge.name = retrievableKnowledge.name;
        dssRetrievableKnowledge.retrievableKnowledgeCreationDate = getCreationDateOrBlank(retrievableKnowledge);

        fillTaggableObjectDetails(retrievableKnowledge, dssRetrievableKnowledge.details);

        dssRetrievableKnowledge.details.put("vector_store_type", retrievableKnowledge.vectorStoreType);

        return dssRetrievableKnowledge;
    }

    /**
     * The identifier combines this node's id with the infra id; details carry type, stage and the
     * infra's govern check policy as stored.
     */
    private DSSProjectDeployerInfra buildDSSProjectDeployerInfra(AbstractProjectDeploymentInfra infra) {
        DSSProjectDeployerInfra dssAutomationInfra = new DSSProjectDeployerInfra();
        dssAutomationInfra.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssAutomationInfra.dssProjectDeployerInfraIdentifier.infraId = infra.id;
        dssAutomationInfra.dssProjectDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssAutomationInfra.details.put("type", infra.getInfraType());
        dssAutomationInfra.details.put("stage", infra.stage);
        dssAutomationInfra.details.put("govern_check_policy", infra.governCheckPolicy);

        return dssAutomationInfra;
    }

    private DSSAPIDeployerInfra buildDSSAPIDeployerInfra(AbstractAPIDeploymentInfra apiDeployerInfra) {
        DSSAPIDeployerInfra dssAPIDeployerInfra = new DSSAPIDeployerInfra();
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId = apiDeployerInfra.id;
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssAPIDeployerInfra.details.put("type", apiDeployerInfra.getInfraType());
        dssAPIDeployerInfra.details.put("stage", apiDeployerInfra.stage);
        dssAPIDeployerInfra.details.put("govern_check_policy", apiDeployerInfra.governCheckPolicy);

        return dssAPIDeployerInfra;
    }

    /**
     * The infra identifier comes from the deployment's own infraId, while type comes from the
     * infra object passed in. The bundle identifier points at where the published bundle
     * originated; when that lookup throws, the deployment is still sent without a bundle
     * identifier.
     */
    private DSSProjectDeployerDeployment buildDSSProjectDeployerDeployment(AbstractProjectDeployment projectDeployment, AbstractProjectDeploymentInfra projectDeployerInfra) {
        DSSProjectDeployerDeployment dssProjectDeployerDeployment = new DSSProjectDeployerDeployment();

        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId = projectDeployment.id;

        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.infraId = projectDeployment.infraId;
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssProjectDeployerDeployment.details.put("published_project_key", projectDeployment.publishedProjectKey);
        dssProjectDeployerDeployment.details.put("deployed_project_key", projectDeployment.deployedProjectKey);
        dssProjectDeployerDeployment.details.put("project_folder_id", projectDeployment.projectFolderId);
        dssProjectDeployerDeployment.details.put("type", projectDeployerInfra.getInfraType());

        try {
            PublishedProjectBundleInfoForGovernIdentification piGovern = publishedProjectsService.getPublishedPackageInfoForGovernIdentification_NT(projectDeployment.getPublishedItemId(), projectDeployment.bundleId);
            dssProjectDeployerDeployment.bundleIdentifier = buildDSSBundleIdentifier(piGovern);
        } catch (Exception e) {
            logger.warn("Cannot get bundle identifiers for Project Deployer deployment sync, skipping it: " + projectDeployment.id, e);
        }

        return dssProjectDeployerDeployment;
    }

    /**
     * deployed_service_id falls back to the published service id when blank: published "svc" with
     * no deployed id gives "svc" for both keys. Each generation in the mapping is resolved to its
     * published package; failed lookups are skipped, and every resolved package adds its embedded
     * model version identifiers, so two generations embedding one model each give two identifiers.
     */
    private DSSAPIDeployerDeployment buildDSSAPIDeployerDeployment(AbstractAPIServiceDeployment apiServiceDeployment, AbstractAPIDeploymentInfra apiDeployerInfra) {
        DSSAPIDeployerDeployment dssAPIDeployerDeployment = new DSSAPIDeployerDeployment();

        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier = new DSSAPIDeployerDeploymentIdentifier();
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId = apiServiceDeployment.id;
        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.infraId = apiServiceDeployment.infraId;
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssAPIDeployerDeployment.details.put("published_service_id", apiServiceDeployment.publishedServiceId);
        dssAPIDeployerDeployment.details.put("deployed_service_id",
                StringUtils.isNotBlank(apiServiceDeployment.deployedServiceId) ? apiServiceDeployment.deployedServiceId : apiServiceDeployment.publishedServiceId);
        dssAPIDeployerDeployment.details.put("type", apiDeployerInfra.getInfraType());

        List<String> versionIds = new ArrayList<>();
        // With no generations mapping the deployment is still sent, with an empty identifier list
        // and a warning.
        if (apiServiceDeployment.generationsMapping == null) {
            logger.warn("The deployment does not contain any version for deployment ID: " + apiServiceDeployment.id);
        } else {
            for (GenerationsMapping.MappingEntry mappingEntry : apiServiceDeployment.generationsMapping.getEntries()) {
                versionIds.add(mappingEntry.generation);
            }
        }

        List<PublishedApiServicePackageInfoForGovernIdentification> publishedPackages = new ArrayList<>();
        for (String packageId : versionIds) {
            try {
                PublishedApiServicePackageInfoForGovernIdentification piGovern = publishedAPIServicesService.getPublishedPackageInfoForGovernIdentification_NT(apiServiceDeployment.getPublishedItemId(), packageId);
                publishedPackages.add(piGovern);
            } catch (Exception e) {
                logger.warnV(e, "Cannot get a saved model version identifiers for API Deployer deployment sync, skipping it: %s", apiServiceDeployment.id);
            }
        }
        for (PublishedApiServicePackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            dssAPIDeployerDeployment.savedModelVersionIdentifiers.addAll(buildDSSSavedModelVersionIdentifierList(publishedPackage));
        }

        return dssAPIDeployerDeployment;
    }

    /**
     * Counts of the items sent in one deployer full sync, taken from the payload list sizes by
     * build.
     */
    public static class GovernDeployerSyncReport {
        public long syncedAPIDeployerInfra = 0;
        public long syncedProjectDeployerInfra = 0;
        public long syncedAPIDeployerDeployment = 0;
        public long syncedProjectDeployerDeployment = 0;

        private GovernDeployerSyncReport() {
            // private empty constructor, use builders
        }

        public static GovernDeployerSyncReport buildEmpty() {
            return new GovernDeployerSyncReport();
        }

        public static GovernDeployerSyncReport build(DSSDeployerItems deployerItems) {
            GovernDeployerSyncReport result = new GovernDeployerSyncReport();
            result.syncedAPIDeployerInfra = deployerItems.apiInfras.size();
            result.syncedProjectDeployerInfra = deployerItems.projectInfras.size();
            result.syncedAPIDeployerDeployment = deployerItems.apiDeployments.size();
            result.syncedProjectDeployerDeployment = deployerItems.projectDeployments.size();
            return result;
        }
    }

    /**
     * Unlike checkNodeIdProperlyConfigured, which throws a CodedException with a user-facing code,
     * this throws a plain RuntimeException; it is called while building identifiers, after the
     * configuration check has usually passed.
     */
    private static String getNodeIdMandatory() {
        String nodeId = DKUApp.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            throw new RuntimeException("This instance's nodeid must be set");
        }
        return nodeId;
    }

    private static boolean isGovernIntegrationEnabled(GeneralSettingsDAO.NodeRef governRef) {
        return governRef.enabled;
    }

    private static void checkGovernIntegrationEnabled(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        if (!isGovernIntegrationEnabled(governRef)) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "Daltetra Govern integration is disabled");
        }
    }

    private static boolean isNodeIdProperlyConfigured() {
        return StringUtils.isNotBlank(DKUApp.getNodeId());
    }

    private static void checkNodeIdProperlyConfigured() throws CodedException {
        if (!isNodeIdProperlyConfigured()) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_NODEID_UNSET, "This instance's nodeid must be set, ask your administrator to setup this instance's nodeid.");
        }
    }

    private static boolean isApiKeyProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) {
        return StringUtils.isNotBlank(governRef.apiKey);
    }

    private static void checkApiKeyProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        if (!isApiKeyProperlyConfigured(governRef)) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_APIKEY_UNSET, "The Govern admin API key must be set, ask your administrator to fix the Govern integration settings.");
        }
    }

    private static boolean isHostProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) {
        return StringUtils.isNotBlank(governRef.nodeUrl);
    }

    private static void checkHostProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        if (!isHostProperlyConfigured(governRef)) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_HOST_UNSET, "The Govern URL must be set, ask your administrator to fix the Govern integration settings.");
        }
    }

    /**
     * Checks in a fixed order and throws on the first failure: enabled, node id, host URL, API
     * key. So with the integration disabled, missing settings are not reported.
     */
    public static void checkGovernIntegrationIsEnabledAndProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        checkGovernIntegrationEnabled(governRef);
        checkNodeIdProperlyConfigured();
        checkHostProperlyConfigured(governRef);
        checkApiKeyProperlyConfigured(governRef);
    }

    /**
     * Reads the current general settings on each call, so a settings change applies from the next
     * event or job.
     */
    private static void checkGovernIntegrationIsEnabledAndProperlyConfigured() throws CodedException {
        checkGovernIntegrationIsEnabledAndProperlyConfigured(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef());
    }

    /**
     * Reports only the enabled flag, so it returns true even when node id, URL or key are missing.
     */
    public static boolean enabledNoChecks() {
        return isGovernIntegrationEnabled(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef());
    }

    /**
     * Returns false for a disabled integration without further checks; for an enabled one it
     * either returns true or throws the first configuration error. The queue listener relies on
     * this split to drop events quietly when disabled but log when misconfigured.
     */
    public static boolean enabledWithSanityChecksIfEnabled() throws CodedException {
        GeneralSettingsDAO.NodeRef governRef = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        boolean enabled = isGovernIntegrationEnabled(governRef);
        if (enabled) {
            checkGovernIntegrationIsEnabledAndProperlyConfigured(governRef);
        }
        return enabled;
    }

    /**
     * The external URL is returned as stored, possibly blank, whenever the integration is enabled;
     * no other setting is checked.
     */
    public static @Nullable String getNodeExternalUrlOrNullIfDisabled() {
        GeneralSettingsDAO.NodeRef governRef = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        boolean enabled = isGovernIntegrationEnabled(governRef);
        if (enabled) {
            return governRef.nodeExternalUrl;
        } else {
            return null;
        }
    }

    /**
     * Processes one queued event on the integration thread. The configuration check runs again per
     * event, so events queued before the integration was disabled or broken are logged as errors
     * and dropped. Dispatch is by the event name string, which must match the topics subscribed in
     * init. Every exception is caught and logged here, so this method never rethrows and a failed
     * sync is not retried.
     */
    private final GovernIntegrationQueueHandler queueHandler = new GovernIntegrationQueueHandler() {
        @Override
        public void handleQueueEvent(BackendEvent evt) {
            logger.info("Handling event: " + evt.getClass().getSimpleName());
            try {
                checkGovernIntegrationIsEnabledAndProperlyConfigured();
                switch (evt.getName()) {
                case "object-change": {
                    handleTaggableObjectChangedEvent((TaggableObjectChangedEvent) evt);
                    break;
                }
                case "project-bundle-created": {
                    ProjectBundleCreatedEvent pbce = (ProjectBundleCreatedEvent) evt;
                    upsertProjectBundle(pbce.projectKey, pbce.bundleId);
                    break;
                }
                case "project-bundle-deleted": {
                    ProjectBundleDeletedEvent pbde = (ProjectBundleDeletedEvent) evt;
                    deleteProjectBundle(pbde.projectKey, pbde.bundleId);
                    break;
                }
                case "model-version-created": {
                    ModelVersionCreatedEvent mvce = (ModelVersionCreatedEvent) evt;
                    // Only saved-model versions are synced; ids that parse to another FullModelId
                    // type are ignored without logging.
                    if (FullModelId.parse(mvce.fullModelId).type == FullModelId.Type.SAVED) {
                        upsertSavedModelVersions(mvce.fullModelId);
                    }
                    break;
                }
                case "model-version-changed": {
                    ModelVersionChangedEvent mvce = (ModelVersionChangedEvent) evt;
                    if (FullModelId.parse(mvce.fullModelId).type == FullModelId.Type.SAVED) {
                        upsertSavedModelVersions(mvce.fullModelId);
                    }
                    break;
                }
                case "model-version-deleted": {
                    ModelVersionDeletedEvent mvde = (ModelVersionDeletedEvent) evt;
                    if (FullModelId.parse(mvde.fullModelId).type == FullModelId.Type.SAVED) {
                        deleteSavedModelVersion(mvde.fullModelId);
                    }
                    break;
                }
                case "evaluation-created": {
                    EvaluationCreatedEvent ece = (EvaluationCreatedEvent) evt;
                    upsertEvaluation(ece.projectKey, ece.modelEvaluationStoreId, ece.evaluationRunId);
                    break;
                }
                // A bundle activation resends the whole project with its template, the same as a
                // project creation.
                case "project-bundle-activation-finished": {
                    ProjectBundleActivationFinishedEvent pbafe = (ProjectBundleActivationFinishedEvent) evt;
                    projectFullSync(pbafe.getProjectKey(), true);
                    break;
                }
                case "apideployer-infra-created": {
                    APIDeployerInfraCreatedEvent dice = (APIDeployerInfraCreatedEvent) evt;
                    upsertAPIDeploymentInfra(dice.infrastructureId);
                    break;
                }
                case "apideployer-infra-changed": {
                    APIDeployerInfraChangedEvent dice = (APIDeployerInfraChangedEvent) evt;
                    upsertAPIDeploymentInfra(dice.infraId);
                    break;
                }
                case "apideployer-infra-deleted": {
                    APIDeployerInfraDeletedEvent dide = (APIDeployerInfraDeletedEvent) evt;
                    deleteAPIDeployerInfra(dide.infrastructureId);
                    break;
                }
                case "apideployer-deployment-created": {
                    APIDeployerDeploymentCreatedEvent ddce = (APIDeployerDeploymentCreatedEvent) evt;
                    upsertAPIDeployerDeployment(ddce.deploymentId);
                    break;
                }
                case "apideployer-deployment-config-changed": {
                    APIDeployerDeploymentConfigChangedEvent ddcce = (APIDeployerDeploymentConfigChangedEvent) evt;
                    upsertAPIDeployerDeployment(ddcce.deploymentId);
                    break;
                }
                case "apideployer-deployment-deleted": {
                    APIDeployerDeploymentDeletedEvent ddde = (APIDeployerDeploymentDeletedEvent) evt;
                    deleteAPIDeployerDeployment(ddde.deploymentId);
                    break;
                }
                case "projectdeployer-infra-created": {
                    ProjectDeployerInfraCreatedEvent pdice = (ProjectDeployerInfraCreatedEvent) evt;
                    upsertProjectDeployerInfra(pdice.infraId);
                    break;
                }
                case "projectdeployer-infra-changed": {
                    ProjectDeployerInfraChangedEvent pdice = (ProjectDeployerInfraChangedEvent) evt;
                    upsertProjectDeployerInfra(pdice.infraId);
                    break;
                }
                // This topic name differs in shape from the created and changed ones; it must stay
                // equal to the string subscribed in init for deletes to arrive.
                case "projectdeployer-deployment-infra-deleted": {
                    ProjectDeployerInfraDeletedEvent pdide = (ProjectDeployerInfraDeletedEvent) evt;
                    deleteProjectDeployerInfra(pdide.infraId);
                    break;
                }
                case "projectdeployer-deployment-created": {
                    ProjectDeployerDeploymentCreatedEvent pddce = (ProjectDeployerDeploymentCreatedEvent) evt;
                    upsertProjectDeployerDeployment(pddce.deploymentId);
                    break;
                }
                case "projectdeployer-deployment-changed": {
                    ProjectDeployerDeploymentChangedEvent pddce = (ProjectDeployerDeploymentChangedEvent) evt;
                    upsertProjectDeployerDeployment(pddce.deploymentId);
                    break;
                }
                case "projectdeployer-deployment-deleted": {
                    ProjectDeployerDeploymentDeletedEvent pddde = (ProjectDeployerDeploymentDeletedEvent) evt;
                    deleteProjectDeployerDeployment(pddde.deploymentId);
                    break;
                }
                case "project-type-badges-changed-event": {
                    ProjectTypeBadgesChangedEvent pgabce = (ProjectTypeBadgesChangedEvent) evt;
                    upsertProject(pgabce.projectKey);
                    break;
                }
                // Names subscribed in init but not handled here would be logged by this branch and
                // dropped.
                default:
                    logger.info("Govern integration encountered an unknown event type: " + evt.getName());
                }
            } catch (Exception e) {
                logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
            }
        }
    };
    /**
     * Current integration thread, replaced under this object's monitor by initGovernThread.
     */
    private Thread governThread;

    /**
     * Starts the integration thread as soon as the bean is constructed; it has nothing to process
     * until init subscribes to events.
     */
    public GovernIntegrationService() {
        initGovernThread();
    }

    /**
     * Replaces any existing thread: the old one is interrupted and a new one runs the same
     * queueHandler. An uncaught throwable logs and calls this method again, so handling restarts
     * on the same handler and events already queued are kept.
     */
    private synchronized void initGovernThread() {
        if (governThread != null) {
            governThread.interrupt();
            governThread = null;
        }
        governThread = new Thread(queueHandler);
        governThread.setUncaughtExceptionHandler((thread, throwable) -> {
            logger.error("Govern integration handler thread caught unhandled throwable", throwable);
            initGovernThread(); // re-init thread
        });
        governThread.start();
    }

    /**
     * Recipe types whose payloads are read for LLM usage, both live and from bundles.
     * nlp_llm_rag_embedding is collected but counted by no branch in LLMUsage.
     */
    private static final Set<String> llmRecipeTypes = new HashSet<>(Arrays.asList("nlp_llm_user_provided_classification", "nlp_llm_model_provided_classification", "prompt", "nlp_llm_summarization", "nlp_llm_rag_embedding", "nlp_llm_finetuning"));

    private static final String DALTETRA_ANSWERS_PLUGIN_ID = "document-question-answering";

    /**
     * Registers one listener for the same topics queueHandler dispatches on. The listener only
     * enqueues. When disabled, events are dropped silently; when misconfigured, the CodedException
     * is logged at most once an hour, and any passing check resets that timer.
     */
    @PostConstruct
    public void init() {
        DSSEventListener<BackendEvent> queueAdder = new DSSEventListener<BackendEvent>() {
            // Time of the last logged failure, 0 when none is pending; atomic because publishers
            // may call the listener from several threads.
            private final AtomicLong lastThrownTimestamp = new AtomicLong(0);

            @Override
            public void on(BackendEvent evt) throws Exception {
                try {
                    if (enabledWithSanityChecksIfEnabled()) {
                        // The gauge is set from the size right after the put, so it reports the
                        // backlog the integration thread still has to drain.
                        queueHandler.queue.put(evt);
                        DSSMetrics.settableLongGauge("dku.governIntegrationService.queue.size").setValue(queueHandler.queue.size());
                    }
                    // A passing check, enabled or not, resets the timer, so the next failure is
                    // logged at once.
                    lastThrownTimestamp.set(0);
                } catch (CodedException e) {
                    // Example: a failure at time T is logged and recorded; another at T+1800000 is
                    // not; one at T+3600000 or later is logged again and becomes the new mark.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Log the failure at most once per hour
                    if (currentTimeMillis - lastThrownTimestamp.get() >= 3600000L) {
                        logger.error("Govern integration failed", e);
                        lastThrownTimestamp.set(currentTimeMillis);
                    }
                }
            }
        };
        // All topics share the one listener and so the one queue, which keeps events in publish
        // order across object types.
        pubSubService.subscribe("object-change", queueAdder);
        pubSubService.subscribe("project-bundle-created", queueAdder);
        pubSubService.subscribe("project-bundle-deleted", queueAdder);
        pubSubService.subscribe("model-version-created", queueAdder);
        pubSubService.subscribe("model-version-changed", queueAdder);
        pubSubService.subscribe("model-version-deleted", queueAdder);
        pubSubService.subscribe("evaluation-created", queueAdder);
        pubSubService.subscribe("project-bundle-activation-finished", queueAdder);
        pubSubService.subscribe("apideployer-infra-created", queueAdder);
        pubSubService.subscribe("apideployer-infra-changed", queueAdder);
        pubSubService.subscribe("apideployer-infra-deleted", queueAdder);
        pubSubService.subscribe("apideployer-deployment-created", queueAdder);
        pubSubService.subscribe("apideployer-deployment-config-changed", queueAdder);
        pubSubService.subscribe("apideployer-deployment-deleted", queueAdder);
        pubSubService.subscribe("projectdeployer-infra-created", queueAdder);
        pubSubService.subscribe("projectdeployer-infra-changed", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-infra-deleted", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-created", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-changed", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-deleted", queueAdder);
        pubSubService.subscribe("project-type-badges-changed-event", queueAdder);
    }

    /**
     * Collects configuration problems as messages instead of throwing. A blank node id is reported
     * alongside any key or URL problem, but the API key is checked before the URL and only one of
     * those two is reported. With both set it asks Govern for its status and requires the key to
     * be admin; API errors and IOExceptions become error messages with their causes.
     */
    public InfoMessage.InfoMessages testGovernIntegration() throws CodedException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        GeneralSettingsDAO.NodeRef governRef =  ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        if (governRef.enabled) {
            if (StringUtils.isBlank(DKUApp.getNodeId())) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_NODEID_UNSET, "This instance's nodeid must be set, ask an administrator to setup this instance's nodeid.");
            }
            if (StringUtils.isBlank(governRef.apiKey)) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_APIKEY_UNSET, "The Govern admin API key must be set, ask an administrator to fix the Govern integration settings.");
            } else if (StringUtils.isBlank(governRef.nodeUrl)) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_HOST_UNSET, "The Govern URL must be set, ask an administrator to fix the Govern integration settings.");
            } else {
                try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
                    GovernInstanceStatus governInstanceStatus = handle.getClient().getGovernInstanceStatus();
                    // A reachable Govern with a non-admin key is reported as an error, not a
                    // success.
                    if (!governInstanceStatus.isAdmin) {
                        ret.withError(GovernIntegrationCodes.ERR_GOVERN_APIKEY_NOADMIN, "Daltetra Govern API Key must be admin, ask an administrator to grant admin rights on the API Key or to change it");

                    } else {
                        ret.withSuccess(GovernIntegrationCodes.INFO_GOVERN_TEST_OK, "Daltetra Govern Integration test passed successfully");
                    }
                } catch (APIError.APIErrorException e) {
                    logger.warnV(e, "Daltetra Govern integration Test failed: the Daltetra Govern instance has returned an error: %s", ExceptionUtils.getMessageWithCauses(e));
                    ret.withErrorV(GovernIntegrationCodes.ERR_GOVERN_NODE_ERROR, "The Daltetra Govern instance has returned an error, please try again later or check your configuration settings: %s", ExceptionUtils.getMessageWithCauses(e));
                } catch (IOException e) {
                    logger.warnV(e, "Daltetra Govern integration Test failed: the Daltetra Govern instance was unreachable: %s", ExceptionUtils.getMessageWithCauses(e));
                    ret.withErrorV(GovernIntegrationCodes.ERR_GOVERN_UNREACHABLE, "The Daltetra Govern instance is unreachable, please try again later or check your configuration settings: %s", ExceptionUtils.getMessageWithCauses(e));
                }
            }
        } else {
            ret.withError(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");

        }
        return ret;
    }

    /**
     * Reduces LLM-related objects to reference counts split into locally running and hosted, for
     * both generation LLMs and embeddings. A recipe counts once for the LLM id in its payload, and
     * a knowledge bank once for its embedding id. Retrieval-augmented references count toward the
     * LLM underneath, and references that cannot be resolved are not counted.
     */
    private static class LLMUsage {

        /**
         * Without an initializer it still starts at 0 as a long field, and is overwritten in the
         * constructor.
         */
        private long locallyRunningLLMReferenceCount;
        private long hostedLLMReferenceCount = 0;
        private long locallyRunningEmbeddingReferenceCount = 0;
        private long hostedEmbeddingReferenceCount = 0;
        private boolean hasPromptStudioUsage = false;
        private boolean hasAgentReviewUsage = false;
        private long answersWebAppsCount = 0;

        private LLMUsage(List<Pair<SerializedRecipe, String>> llmRecipesAndPayloads, List<RetrievableKnowledge> retrievableKnowledgesWithEmbeddingLLMId,
                         List<SavedModel> augmentedSavedModels,
                         boolean hasPromptStudioUsage, boolean hasAgentReviewUsage, long answersWebAppsCount) {
            Map<String, Long> llmCountMap = new HashMap<>();
            // Payloads are parsed by recipe type to read llmId, and a null payload counts nothing.
            // Example: two prompt recipes on LLM A and one summarization recipe on LLM B give {A:
            // 2, B: 1}.
            llmRecipesAndPayloads.forEach(recipeAndPayload -> {
                String payload = recipeAndPayload.getRight();
                switch(recipeAndPayload.getLeft().getType()) {
                    case "nlp_llm_user_provided_classification":
                        if (payload != null) {
                            NLPLLMUserProvidedClassificationRecipePayloadParams nlpUserProvidedClassificationParams = JSON.parse(payload, NLPLLMUserProvidedClassificationRecipePayloadParams.class);
                            llmCountMap.merge(nlpUserProvidedClassificationParams.llmId, 1L, Long::sum);
                        }
                        break;
                    case "nlp_llm_model_provided_classification":
                        if (payload != null) {
                            NLPLLMModelProvidedClassificationRecipePayloadParams nlpModelProvidedClassificationParams = JSON.parse(payload, NLPLLMModelProvidedClassificationRecipePayloadParams.class);
                            llmCountMap.merge(nlpModelProvidedClassificationParams.llmId, 1L, Long::sum);
                        }
                        break;
                    case "prompt":
                        if (payload != null) {
                            PromptRecipePayloadParams promptParam = JSON.parse(payload, PromptRecipePayloadParams.class);
                            llmCountMap.merge(promptParam.llmId, 1L, Long::sum);
                        }
                        break;
                    case "nlp_llm_summarization":
                        if (payload != null) {
                            SummarizationRecipePayloadParams summarizationParams = JSON.parse(payload, SummarizationRecipePayloadParams.class);
                            llmCountMap.merge(summarizationParams.llmId, 1L, Long::sum);
                        }
                        break;
                    case "nlp_llm_finetuning":
                        if (payload != null) {
                            FineTuningRecipePayloadParams fineTuningRecipe = JSON.parse(payload, FineTuningRecipePayloadParams.class);
                            llmCountMap.merge(fineTuningRecipe.llmId, 1L, Long::sum);
                        }
                        break;
                    // Embedding recipes are collected by the type filter but fall through here, so
                    // their LLM is not counted as a generation reference.
                    case "nlp_llm_rag_embedding":
                    default: // Not counted
                        break;
                }
            });
            // Counts knowledge banks per embedding id: three banks on embedding E give {E: 3}.
            Map<String, Long> embeddingCountMap = new HashMap<>();
            retrievableKnowledgesWithEmbeddingLLMId.forEach(retrievableKnowledge -> {
                if (StringUtils.isNotBlank(retrievableKnowledge.embeddingLLMId)) {
                    embeddingCountMap.merge(retrievableKnowledge.embeddingLLMId, 1L, Long::sum);
                }
            });
            // Both maps go through the same resolution against augmentedSavedModels and then split
            // by local or hosted.
            Map<Boolean, Long> llmLocalHosted = unwrapRetrievalAugmentedUsagesAndSumByLocalHosted(llmCountMap, augmentedSavedModels);
            Map<Boolean, Long> embeddingLocalHosted = unwrapRetrievalAugmentedUsagesAndSumByLocalHosted(embeddingCountMap, augmentedSavedModels);

            // Named booleans for the grouping keys: true means HUGGINGFACE_TRANSFORMER_LOCAL and
            // false any other resolved type; a key missing from the grouping becomes 0.
            boolean local = true;
            boolean hosted = false;

            if (llmLocalHosted != null) {
                this.locallyRunningLLMReferenceCount = Objects.requireNonNullElse(llmLocalHosted.get(local), 0L);
                this.hostedLLMReferenceCount = Objects.requireNonNullElse(llmLocalHosted.get(hosted), 0L);
            }
            if (embeddingLocalHosted != null) {
                this.locallyRunningEmbeddingReferenceCount = Objects.requireNonNullElse(embeddingLocalHosted.get(local), 0L);
                this.hostedEmbeddingReferenceCount = Objects.requireNonNullElse(embeddingLocalHosted.get(hosted), 0L);
            }
            this.hasPromptStudioUsage = hasPromptStudioUsage;
            this.hasAgentReviewUsage = hasAgentReviewUsage;
            this.answersWebAppsCount = answersWebAppsCount;
        }

        // Replaces retrieval-augmented LLM refs by their underlying LLM, then sums counts keyed by
        // whether the LLM runs locally (true) or is hosted (false)
        private static Map<Boolean, Long> unwrapRetrievalAugmentedUsagesAndSumByLocalHosted(Map<String, Long> refMap, List<SavedModel> augmentedSavedModels) {
            // Null ids are dropped first. A retrieval-augmented ref resolves through the saved
            // model whose id equals its savedModelSmartId, taking the named version or, when the
            // ref names none, the model's active version; if nothing matches, its count is
            // dropped. Example: {rag ref → 2, hosted X → 1}, where the rag version uses X, gives
            // {false → 3}.
            return refMap.entrySet().stream()
                    .filter(entry -> entry.getKey() != null)
                    .map(entry -> Pair.of(LLMStructuredRef.decodeId(entry.getKey()), entry.getValue()))
                    .map(p -> {
                        LLMStructuredRef llmStructuredRef = p.getKey();
                        if (llmStructuredRef.type == LLMStructuredRef.LLMType.RETRIEVAL_AUGMENTED) {
                            LLMStructuredRef nestedLLM = augmentedSavedModels.stream()
                                    .filter(sm -> Objects.equals(sm.id, llmStructuredRef.savedModelSmartId))
                                    .findAny()
                                    .flatMap(sm -> sm.inlineVersions.stream().filter(iv ->
                                                    Objects.equals(iv.versionId, llmStructuredRef.savedModelVersionId)
                                                            || StringUtils.isBlank(llmStructuredRef.savedModelVersionId) && Objects.equals(iv.versionId,
                                                            sm.activeVersion))
                                            .findAny())
                                    .map(iv -> iv.ragllmSettings.llmId)
                                    .map(LLMStructuredRef::decodeId)
                                    .orElse(null);
                            return Pair.of(nestedLLM, p.getValue());
                        } else {
                            return p;
                        }
                    })
                    .filter(p -> p.getKey() != null)
                    .collect(Collectors.groupingBy(p -> p.getKey().type == LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL, Collectors.summingLong(Pair::getValue)));
        }
    }

    /**
     * An IllegalArgumentException from AppsService is logged and turned into null, so a broken
     * generating app id only drops the template link instead of failing the sync.
     */
    private static @Nullable String getOriginTemplateProjectKeyOrNull(String generatingAppId) {
        String originTemplateProjectKey = null;
        try {
            originTemplateProjectKey = AppsService.getProjectKey(generatingAppId);
        } catch (IllegalArgumentException e) {
            logger.warn("Cannot retrieve original project key: " + ExceptionUtils.getMessageWithCauses(e));

        }
        return originTemplateProjectKey;
    }


    /**
     * Identifiers use the package's originalNodeId and each embedded version's original project,
     * model and full model ids, so they point at versions on the node that built the package
     * rather than at this node.
     */
    public static List<DSSSavedModelVersionIdentifier> buildDSSSavedModelVersionIdentifierList(PublishedApiServicePackageInfoForGovernIdentification publishedApiServicePackageInfoForGovernIdentification) {
        ArrayList<DSSSavedModelVersionIdentifier> savedModelVersionIdentifiers = new ArrayList<>();
        for (EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier : publishedApiServicePackageInfoForGovernIdentification.embeddedModelVersionIdentifiers) {
            DSSSavedModelVersionIdentifier modelVersionIdentifier = new DSSSavedModelVersionIdentifier();
            modelVersionIdentifier.nodeId = publishedApiServicePackageInfoForGovernIdentification.originalNodeId;
            modelVersionIdentifier.projectKey = embeddedModelVersionIdentifier.originalProjectKey;
            modelVersionIdentifier.savedModelId = embeddedModelVersionIdentifier.originalSavedModelId;
            modelVersionIdentifier.fullModelVersionId = embeddedModelVersionIdentifier.originalFullModelId;
            savedModelVersionIdentifiers.add(modelVersionIdentifier);
        }
        return savedModelVersionIdentifiers;
    }

    /**
     * Uses the origin recorded on the published bundle, so a deployment points at the design-side
     * bundle identifier that bundle upserts use.
     */
    public static DSSBundleIdentifier buildDSSBundleIdentifier(PublishedProjectBundleInfoForGovernIdentification publishedProjectBundleInfoForGovernIdentification) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = publishedProjectBundleInfoForGovernIdentification.originalNodeId;
        dssBundleIdentifier.projectKey = publishedProjectBundleInfoForGovernIdentification.originalProjectKey;
        dssBundleIdentifier.bundleId = publishedProjectBundleInfoForGovernIdentification.originalBundleId;
        return dssBundleIdentifier;
    }

    /**
     * Same as above, for the package info of the older deployer package.
     */
    public static List<DSSSavedModelVersionIdentifier> buildDSSSavedModelVersionIdentifierList(com.daltetra.dip.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification publishedApiServicePackageInfoForGovernIdentification) {
        ArrayList<DSSSavedModelVersionIdentifier> savedModelVersionIdentifiers = new ArrayList<>();
        for (com.daltetra.dip.apideployer.deployments.EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier : publishedApiServicePackageInfoForGovernIdentification.embeddedModelVersionIdentifiers) {
            DSSSavedModelVersionIdentifier modelVersionIdentifier = new DSSSavedModelVersionIdentifier();
            modelVersionIdentifier.nodeId = publishedApiServicePackageInfoForGovernIdentification.originalNodeId;
            modelVersionIdentifier.projectKey = embeddedModelVersionIdentifier.originalProjectKey;
            modelVersionIdentifier.savedModelId = embeddedModelVersionIdentifier.originalSavedModelId;
            modelVersionIdentifier.fullModelVersionId = embeddedModelVersionIdentifier.originalFullModelId;
            savedModelVersionIdentifiers.add(modelVersionIdentifier);
        }
        return savedModelVersionIdentifiers;
    }

    /**
     * Same as above, for the bundle info of the older deployer package.
     */
    public static DSSBundleIdentifier buildDSSBundleIdentifier(com.daltetra.dip.apideployer.deployments.PublishedProjectBundleInfoForGovernIdentification publishedProjectBundleInfoForGovernIdentification) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = publishedProjectBundleInfoForGovernIdentification.originalNodeId;
        dssBundleIdentifier.projectKey = publishedProjectBundleInfoForGovernIdentification.originalProjectKey;
        dssBundleIdentifier.bundleId = publishedProjectBundleInfoForGovernIdentification.originalBundleId;
        return dssBundleIdentifier;
    }

    /**
     * A null project is not ignored. A project is ignored when isTemporaryAppInstance is true,
     * with null treated as false, or when AppsService marks it a test app instance.
     */
    private static boolean shouldIgnoreProjectForSync(SerializedProject project) {
        return project != null && ((project.isTemporaryAppInstance != null && project.isTemporaryAppInstance) || AppsService.isTestAppInstance(project));
    }

    /**
     * Labels test instances "test" and every other project "temporary", so it is meant for
     * projects that already passed shouldIgnoreProjectForSync.
     */
    private static String buildIgnoreMessageForSync(SerializedProject project) {
        String testOrTemporaryLabel = AppsService.isTestAppInstance(project) ? "test" : "temporary";
        return String.format("Project %s is a %s application instance, ignoring it", project.projectKey, testOrTemporaryLabel);
    }

    /**
     * Counts from a full sync, summed over projects with mergeWith. Example: a project with two
     * saved models of 3 and 1 versions builds syncedProjects 1, syncedSavedModels 2 and
     * syncedSavedModelVersions 4; merging two such reports doubles each count.
     */
    public static class GovernSyncReport {
        public long failedProjects = 0;
        public long syncedProjects = 0;
        public long syncedDatasets = 0;
        public long syncedBundles = 0;
        public long syncedSavedModels = 0;
        public long syncedRetrievableKnowledges = 0;
        public long syncedSavedModelVersions = 0;

        private GovernSyncReport() {

        }
        /**
         * failedProjects is merged as well, though build never sets it; fullSync increments it
         * directly.
         */
        public void mergeWith(GovernSyncReport other) {
            failedProjects += other.failedProjects;
            syncedProjects += other.syncedProjects;
            syncedDatasets += other.syncedDatasets;
            syncedBundles += other.syncedBundles;
            syncedSavedModels += other.syncedSavedModels;
            syncedRetrievableKnowledges += other.syncedRetrievableKnowledges;
            syncedSavedModelVersions += other.syncedSavedModelVersions;
        }

        public static GovernSyncReport buildEmpty() {
            return new GovernSyncReport();
        }

        public static GovernSyncReport build(DSSProject dssProject) {
            GovernSyncReport result = new GovernSyncReport();
            result.syncedProjects = 1;
            result.syncedDatasets = dssProject.datasets.size();
            result.syncedBundles = dssProject.bundles.size();
            result.syncedSavedModels = dssProject.savedModels.size();
            result.syncedRetrievableKnowledges = dssProject.retrievableKnowledges.size();
            // Versions are summed over every saved model in the payload, so partitioned or
            // unknown-type models left out earlier add nothing.
            result.syncedSavedModelVersions = dssProject.savedModels.stream().mapToLong(sm -> sm.savedModelVersions.size()).sum();
            return result;
        }
    }

    /**
     * Reads the general settings inside the transaction from retrieveOrBeginRead and takes the
     * Govern reference from them after it closes.
     */
    public GeneralSettingsDAO.NodeRef getGovernRefAutoTXN() throws IOException {
        GeneralSettingsDAO.GeneralSettings gs;
        try (Transaction transaction = transactionService.retrieveOrBeginRead()) {
            gs = generalSettingsService.read();
        }
        return gs.governIntegrationSettings.getRef();
    }

}
