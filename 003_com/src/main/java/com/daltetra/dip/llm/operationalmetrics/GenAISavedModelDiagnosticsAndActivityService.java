/*
 * Combines the configuration diagnostics and the operational metrics of agent and
 * retrieval-augmented LLM saved models, for one model or for a project-wide list. The single-model
 * path asks GenAISavedModelDiagnosticsService for diagnostics and AgentOperationalMetricsService
 * for metrics, and lets metric failures propagate. The list path checks READ_CONF and lists
 * accessible saved models, foreign ones included. It keeps only supported GenAI types and computes
 * one shared time window. It then loads diagnostics in one batch and metrics per model, and only
 * for models owned by the requested project. Foreign models are returned with identity only.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.sql.SQLException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.ListUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Serves the saved model list and single detail views combining diagnostics and operational metrics
 * of GenAI saved models.
 */
@Service
public class GenAISavedModelDiagnosticsAndActivityService {

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.genAISavedModelDiagnosticsAndActivity");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    @Autowired
    private AgentOperationalMetricsService agentOperationalMetricsService;

    @Autowired
    private GenAISavedModelDiagnosticsService genAISavedModelDiagnosticsService;

    /**
     * Diagnostics are computed before metrics. An invalid time range or an SQLException from the
     * metrics store fails the whole call here, unlike in the list path.
     */
    public GenAISavedModelDiagnosticsAndActivity getDiagnosticsAndActivity_NT(
            AuthCtx authCtx,
            String projectKey,
            String savedModelId,
            Long fromTimestampMs,
            Long toTimestampMs
    ) throws Exception {
        InfoMessage.InfoMessages diagnostics = genAISavedModelDiagnosticsService.getDiagnostics_NT(authCtx, projectKey, savedModelId);
        AgentOperationalMetricsDataPoint metrics = getMetrics(projectKey, savedModelId, fromTimestampMs, toTimestampMs);
        return buildDiagnosticsAndActivity(diagnostics, metrics);
    }

    public GenAISavedModelDiagnosticsAndActivityList listDiagnosticsAndActivities_Check_NT(
            AuthCtx authCtx,
            String projectKey,
            Long fromTimestampMs,
            Long toTimestampMs
    ) throws Exception {
        List<SavedModel> savedModels = listSavedModelsIncludingForeign_Check_NT(authCtx, projectKey);

        // Computed once, after listing but before any diagnostics are loaded. Every item is
        // measured over the same window, and an invalid range rejects the whole request.
        MetricsTimeRange metricsTimeRange = getMetricsTimeRange(fromTimestampMs, toTimestampMs);

        List<GenAISavedModelDiagnosticsAndActivityList.Item> localItems = new ArrayList<>();
        List<GenAISavedModelDiagnosticsAndActivityList.Item> foreignItems = new ArrayList<>();

        for (SavedModel savedModel : savedModels) {
            // The null check must come first because toSavedModelInfo dereferences savedModelType
            // without checking it.
            if (savedModel.savedModelType == null || !savedModel.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
                continue;
            }

            GenAISavedModelDiagnosticsAndActivityList.GenAISavedModelInfo savedModelInfo = toSavedModelInfo(savedModel);
            // Compatible types that are neither retrieval-augmented LLMs nor agents map to null
            // and are dropped from the response.
            if (savedModelInfo == null) continue;

            GenAISavedModelDiagnosticsAndActivityList.Item item = new GenAISavedModelDiagnosticsAndActivityList.Item();
            item.savedModel = savedModelInfo;

            // A model whose projectKey differs from the requested one is foreign. It is listed but
            // keeps a null diagnosticsAndActivity, so no diagnostics or metrics are loaded for it.
            if (!projectKey.equals(savedModel.projectKey)) {
                foreignItems.add(item);
                continue;
            }

            localItems.add(item);
        }

        // Load all diagnostics for local saved models in batch
        List<String> localSavedModelIds = localItems.stream().map(item -> item.savedModel.id).toList();
        // One bulk call covers every local model. An id absent from the returned map yields null
        // diagnostics through Map.get.
        Map<String, InfoMessage.InfoMessages> diagnosticsBySavedModelId =
                genAISavedModelDiagnosticsService.getDiagnosticsForSavedModels_NT(authCtx, projectKey, localSavedModelIds);

        for (GenAISavedModelDiagnosticsAndActivityList.Item item : localItems) {
            String savedModelId = item.savedModel.id;
            InfoMessage.InfoMessages diagnostics = diagnosticsBySavedModelId.get(savedModelId);
            // A per-model metrics failure becomes null rather than failing the list, so other
            // models still get their metrics.
            AgentOperationalMetricsDataPoint metrics = getMetricsOrNull(projectKey, savedModelId, metricsTimeRange);
            item.diagnosticsAndActivity = buildDiagnosticsAndActivity(diagnostics, metrics);
        }

        GenAISavedModelDiagnosticsAndActivityList response = new GenAISavedModelDiagnosticsAndActivityList();
        // Local items come first and foreign items after, each group in the order the accessible
        // objects were listed.
        response.items = ListUtils.union(localItems, foreignItems);
        response.projectKey = projectKey;
        return response;
    }

    private List<SavedModel> listSavedModelsIncludingForeign_Check_NT(AuthCtx authCtx, String projectKey) throws Exception {
        // Reads the accessible saved models, foreign ones included, within a read transaction
        try (Transaction ignored = transactionService.beginRead()) {
            // Runs before listing, so a caller without READ_CONF on the project gets an exception
            // and no objects. Each listed object is cast to SavedModel because the listing is
            // restricted to the SAVED_MODEL type.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            return accessibleObjectsService.listAccessibleObjectsUnsafe(
                    authCtx, projectKey, ITaggingService.TaggableType.SAVED_MODEL, SerializedProject.ReaderAuthorization.Mode.READ
            ).stream().map(o -> (SavedModel) o.object).toList();
        }
    }

    private static GenAISavedModelDiagnosticsAndActivityList.@Nullable GenAISavedModelInfo toSavedModelInfo(
            SavedModel savedModel
    ) {
        GenAISavedModelDiagnosticsAndActivityList.GenAISavedModelType type;

        // The retrieval-augmented check runs first, so a type answering true to both checks is
        // reported as RETRIEVAL_AUGMENTED_LLM.
        if (savedModel.savedModelType.isRetrievalAugmentedLlm()) {
            type = GenAISavedModelDiagnosticsAndActivityList.GenAISavedModelType.RETRIEVAL_AUGMENTED_LLM;
        } else if(savedModel.savedModelType.isAgent()) {
            type = GenAISavedModelDiagnosticsAndActivityList.GenAISavedModelType.AGENT;
        } else {
            return null;
        }

        GenAISavedModelDiagnosticsAndActivityList.GenAISavedModelInfo savedModelInfo =
            new GenAISavedModelDiagnosticsAndActivityList.GenAISavedModelInfo();

        savedModelInfo.id = savedModel.id;
        savedModelInfo.name = savedModel.name;
        savedModelInfo.projectKey = savedModel.projectKey;
        savedModelInfo.type = type;

        return savedModelInfo;
    }

    /**
     * Metrics are null when the list path could not read them. Diagnostics are null when the bulk
     * map had no entry.
     */
    private static GenAISavedModelDiagnosticsAndActivity buildDiagnosticsAndActivity(
            InfoMessage.InfoMessages diagnostics,
            @Nullable AgentOperationalMetricsDataPoint metrics
    ) {
        GenAISavedModelDiagnosticsAndActivity diagnosticsAndActivity = new GenAISavedModelDiagnosticsAndActivity();
        diagnosticsAndActivity.diagnostics = diagnostics;
        diagnosticsAndActivity.metrics = metrics;
        return diagnosticsAndActivity;
    }

    private @Nullable AgentOperationalMetricsDataPoint getMetricsOrNull(
            String projectKey,
            String savedModelId,
            MetricsTimeRange metricsTimeRange
    ) {
        // Only SQLException is swallowed and logged as a warning. Any other exception from the
        // metrics service still propagates.
        try {
            return getMetrics(projectKey, savedModelId, metricsTimeRange);
        } catch (SQLException e) {
            logger.warnV(
                    e,
                    "Failed to retrieve operational metrics for GenAI saved model %s in project %s",
                    savedModelId,
                    projectKey
            );
            return null;
        }
    }

    private AgentOperationalMetricsDataPoint getMetrics(
            String projectKey,
            String savedModelId,
            Long fromTimestampMs,
            Long toTimestampMs
    ) throws SQLException {
        return getMetrics(projectKey, savedModelId, getMetricsTimeRange(fromTimestampMs, toTimestampMs));
    }

    /**
     * Resolves the effective window against the current clock. Example: now = 1,000,000 ms and
     * both bounds null give to = 1,000,000 and from = 1,000,000 − 300,000 = 700,000. A future
     * toTimestampMs is clamped down to now. A from at or after the effective to is rejected, so is
     * a from older than what minute-level aggregation still retains relative to the effective end
     * in UTC.
     */
    private static MetricsTimeRange getMetricsTimeRange(Long fromTimestampMs, Long toTimestampMs) {
        long nowTimestampMs = System.currentTimeMillis();
        long effectiveToTimestampMs = toTimestampMs == null ? nowTimestampMs : Math.min(toTimestampMs, nowTimestampMs);
        long effectiveFromTimestampMs = fromTimestampMs == null ? effectiveToTimestampMs - TimeUnit.MINUTES.toMillis(5) : fromTimestampMs;

        if (effectiveFromTimestampMs >= effectiveToTimestampMs) {
            throw ErrorContext.iae("The start date must be before the end date.");
        }

        long oldestRetainedTimestampMs =
                AgentOperationalMetricsAggregation.MINUTE.getOldestRetainedTimestampMs(effectiveToTimestampMs, ZoneOffset.UTC);

        if (effectiveFromTimestampMs < oldestRetainedTimestampMs) {
            throw ErrorContext.iae("The requested time range exceeds the retained operational metrics history.");
        }

        return new MetricsTimeRange(effectiveFromTimestampMs, effectiveToTimestampMs);
    }

    private AgentOperationalMetricsDataPoint getMetrics(
            String projectKey,
            String savedModelId,
            MetricsTimeRange metricsTimeRange
    ) throws SQLException {
        return agentOperationalMetricsService.getMetricsDataPoint(
                projectKey,
                savedModelId,
                metricsTimeRange.fromTimestampMs,
                metricsTimeRange.toTimestampMs
        );
    }

    /**
     * Both bounds are primitive longs, already resolved and validated by getMetricsTimeRange.
     */
    private record MetricsTimeRange(long fromTimestampMs, long toTimestampMs) {
    }
}
