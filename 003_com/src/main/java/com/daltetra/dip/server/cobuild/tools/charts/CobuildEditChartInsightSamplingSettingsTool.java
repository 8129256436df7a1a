/*
 * Lets a caller change the engine and/or sampling method of saved chart insights in one project,
 * returning which insights were updated and which were skipped. `execute` validates and loads all
 * requested insights in a read transaction, groups them by dataset, and checks dataset access
 * before any edit. It then converts each insight's chart params into a
 * `DatasetChartInsightEntity`, applies the engine change and then the sampling change, and copies
 * the result back into the params. Insights whose engine change is rejected are skipped and
 * recorded. All edited insights are saved in one write transaction, followed by one chart-mutation
 * notification per dataset.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.models.DatasetChartInsightEntity;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.DatasetChartInsightEntityMapper;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.exceptions.ChartSamplingCompatibilityException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildEditChartInsightSamplingSettingsTool extends CobuildTool<CobuildEditChartInsightSamplingSettingsTool.Request, CobuildEditChartInsightSamplingSettingsTool.Result> {

    /**
     * Used both as the registered tool name in `META` and as the tool name passed to chart
     * mutation notifications.
     */
    private static final String TOOL_NAME = "edit_chart_insight_sampling";

    public record Request(
            @JsonSchemaDoc("Chart insight IDs") @NotNull @Size(min = 1) List<@NotBlank String> insightIds,
            @JsonSchemaDoc("New sampling method. Provide only when the user explicitly requests a sampling change.") @Nullable SamplingParam.SamplingMethod newSamplingMethod,
            @JsonSchemaDoc("New sampling column. Provide only when the requested sampling method requires a column.") @Nullable String samplingColumn,
            @JsonSchemaDoc("New engine type for the chart insight. Provide only when the user explicitly requests an engine change. When communicating with the user, always refer to the LINO engine as DSS.") @Nullable SerializedShakerScript.ChartsEngine newEngineType
    ) {
        /**
         * Rejects a request that asks for neither an engine change nor a sampling change, so every
         * accepted request alters something. `samplingColumn` alone does not satisfy this check.
         */
        public Request {
            if (newSamplingMethod == null && newEngineType == null) {
                throw new IllegalArgumentException("At least one of newSamplingMethod or newEngineType must be provided");
            }
        }

        /**
         * Re-declares the non-null, non-empty, non-blank-element constraints on the accessor, so
         * they apply where the list is read as well as on the component.
         */
        @NotNull
        @Size(min = 1)
        public List<@NotBlank String> insightIds() {
            return insightIds;
        }
    }

    /**
     * Only engine changes produce this failure. `compatibleEngines` comes from the engine
     * compatibility exception, while sampling incompatibilities abort the whole call instead.
     */
    public record InsightUpdateFailure(String reason, List<SerializedShakerScript.ChartsEngine> compatibleEngines) {
    }

    /**
     * `notUpdatedInsightsBecauseOfFailure` is keyed by insight ID and holds only insights skipped
     * because of an engine incompatibility. `updatedInsights` keeps the order of the normalized
     * request IDs.
     */
    public record Result(List<Insight> updatedInsights, @JsonSchemaDoc("Failures keyed by insight ID. Each value lists the engines compatible with that insight.") Map<String, InsightUpdateFailure> notUpdatedInsightsBecauseOfFailure) {
    }

    /**
     * Static descriptor that exposes the tool's name, schema class, permissions and description.
     * `buildHandler` returns a new handler instance on each call.
     */
    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Updates the sampling method (and required sampling column) and/or execution engine of saved chart insights, including dashboard insights.
                    At least one of newSamplingMethod or newEngineType must be provided.
                    When newSamplingMethod is provided, this tool applies the predefined default configuration for that method.
                    The only method-specific input supported is samplingColumn when required.
                    Do not ask for, infer, or claim to apply any other method-specific setting.
                    When changing only the engine, preserve the current sampling settings when they are supported by the target engine.
                    Otherwise, use the target engine's default sampling settings.
                    Ask only for missing inputs accepted by this tool. Do not set newEngineType unless explicitly requested.
                    If an engine change fails, notUpdatedInsightsBecauseOfFailure lists the engines compatible with each affected insight.
                    Summarize failures in user-facing terms without exposing raw tool errors.
                    Present the compatible engines.
                """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The licensed profile must allow both reading project content and writing dashboards;
            // either one alone is refused.
            return List.of(p -> p.mayReadProjectContent && p.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildEditChartInsightSamplingSettingsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private CobuildRunStateUpdateNotifier runStateUpdateNotifier;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        var count = request.insightIds().size();
        // Picks the singular or plural message from the requested ID count. For example, three IDs
        // give "Updating sampling settings for 3 chart insights".
        var activityStartedDescription = count == 1
                ? translate(context, "COBUILD.ACTIVITY.UPDATE_CHART_INSIGHT_SAMPLING_SETTINGS_SINGLE.STARTED", "**Updating sampling settings** for chart insight")
                : translate(context, "COBUILD.ACTIVITY.UPDATE_CHART_INSIGHT_SAMPLING_SETTINGS_MULTI.STARTED", "**Updating sampling settings** for %s chart insights".formatted(count), "count", count);

        return createDescriptionLifecycle(activityStartedDescription, (result -> {
            // The completion text uses the count of updated insights, not the count requested.
            // Exactly one update names that insight's ID. Zero updates, such as when every engine
            // change failed, use the plural form with a count of 0.
            var editedCount = result.updatedInsights.size();
            return editedCount == 1
                    ? translate(context, "COBUILD.ACTIVITY.UPDATE_CHART_INSIGHT_SAMPLING_SETTINGS_SINGLE.COMPLETED", "**Updated sampling settings** for chart insight %s".formatted(result.updatedInsights().get(0).id), "insight", result.updatedInsights().get(0).id)
                    : translate(context, "COBUILD.ACTIVITY.UPDATE_CHART_INSIGHT_SAMPLING_SETTINGS_MULTI.COMPLETED", "**Updated sampling settings** for %s chart insights".formatted(editedCount), "count", editedCount);
        }));
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        var insightIds = CobuildDatasetChartUtils.normalizeChartIds(request.insightIds());
        var insightsToEdit = loadChartInsights(context, insightIds);
        var insightsByDataset = groupInsightsByDataset(insightsToEdit);
        // Each distinct dataset is checked once, and the check runs before any entity is built or
        // edited. A denied dataset therefore stops the call with nothing changed.
        checkReferencedDatasetsAccess(context, insightsByDataset.keySet());

        Map<String, InsightUpdateFailure> notUpdatedInsightsBecauseOfFailure = new HashMap<>();
        List<Insight> updatedInsights = new ArrayList<>();
        var newSamplingMethod = request.newSamplingMethod();
        var newEngine = request.newEngineType();
        var samplingColumn = request.samplingColumn();
        boolean hasSamplingColumn = samplingColumn != null;
        boolean hasSamplingMethod = newSamplingMethod != null;

        // Each insight is processed independently: build the entity, change the engine if
        // requested, change the sampling if requested, then write the entity back into the same
        // params object.
        for (var insightToEdit : insightsToEdit) {
            var chartParams = (ChartInsightParams) insightToEdit.params;
            var chartEntity = toEntity(context, chartParams);
            // The engine is changed before sampling, so a following sampling change is validated
            // against the new engine. On incompatibility the insight is recorded with its
            // compatible engines and skipped, and the remaining insights still proceed.
            if (newEngine != null) {
                try {
                    chartEntity.changeEngineType(newEngine);
                } catch (ChartEngineCompatibilityException e) {
                    notUpdatedInsightsBecauseOfFailure.put(insightToEdit.id, new InsightUpdateFailure(e.getMessage(), e.getCompatibleEngines()));
                    continue;
                }
            }
            try {
                // The column is passed only when supplied. When no sampling method is given, the
                // sampling change is skipped entirely, so an engine-only request leaves sampling
                // to whatever `changeEngineType` produced.
                if (hasSamplingMethod && hasSamplingColumn) {
                    chartEntity.changeSamplingMethod(newSamplingMethod, samplingColumn);
                }
                if (hasSamplingMethod && !hasSamplingColumn) {
                    chartEntity.changeSamplingMethod(newSamplingMethod);
                }
            } catch (ChartSamplingCompatibilityException e) {
                // A sampling incompatibility aborts the whole call rather than skipping one
                // insight. Because saving happens only after the loop, no insight from this
                // request is saved.
                throw new CobuildToolValidationException("Cannot update insight '%s': %s".formatted(insightToEdit.id, e.getMessage()), e);
            }
            // Writes the entity state back into the `chartParams` instance referenced by
            // `insightToEdit`, which is why saving the insight itself persists the change.
            DatasetChartInsightEntityMapper.updateParams(chartParams, chartEntity);
            updatedInsights.add(insightToEdit);
        }

        // Runs even when every insight failed. In that case the write transaction commits "edited
        // 0 chart insight(s)" and sends no notifications.
        patchInsights(context, updatedInsights);

        return new Result(updatedInsights, notUpdatedInsightsBecauseOfFailure);
    }

    /**
     * Resolves the dataset's execution context from the insight's dataset smart name and wraps its
     * dataset and connection in a `ConnectionEngineCompatibility` built with the LINO engine. The
     * mapper then builds the entity from the resolved dataset location, the params and the explore
     * settings.
     */
    private DatasetChartInsightEntity toEntity(ToolExecutionContext context, ChartInsightParams params) throws Exception {
        var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(context.authCtx(), context.projectKey(), params.datasetSmartName);
        var connectionEngineCompatibility = new ConnectionEngineCompatibility(context.authCtx(), executionContext.dataset(), executionContext.connection(), SerializedShakerScript.ChartsEngine.LINO);
        return DatasetChartInsightEntityMapper.toEntity(
                DatasetLocUtils.resolveSmart(context.projectKey(), params.datasetSmartName),
                params,
                executionContext.exploreSettings(),
                connectionEngineCompatibility
        );
    }

    /**
     * Reads every ID inside one read transaction and keeps only chart insights, in request order.
     * Missing and non-chart IDs are collected rather than failing on the first one, so the error
     * names all of them. Missing IDs are reported first, so if both kinds occur only the missing
     * ones appear in the message.
     */
    private List<Insight> loadChartInsights(ToolExecutionContext context, List<String> insightIds) throws Exception {
        List<Insight> insightsToEdit = new ArrayList<>(insightIds.size());
        List<String> missingInsightIds = new ArrayList<>();
        List<String> nonChartInsightIds = new ArrayList<>();
        try (var ignored = transactionService.beginRead()) {
            for (var insightId : insightIds) {
                var insight = insightsService.getOrNull(context.projectKey(), insightId);
                if (insight == null) {
                    missingInsightIds.add(insightId);
                    continue;
                }
                // An insight counts as a chart only when its type string is "chart" and its params
                // are `ChartInsightParams`. The later casts to `ChartInsightParams` rely on this
                // filter.
                if (!"chart".equals(insight.type) || !(insight.params instanceof ChartInsightParams chartParams)) {
                    nonChartInsightIds.add(insightId);
                    continue;
                }
                insightsToEdit.add(insight);
            }
        }
        if (!missingInsightIds.isEmpty()) {
            throw new CobuildToolValidationException("Insight IDs not found in project '" + context.projectKey() + "': " + String.join(", ", missingInsightIds));
        }
        if (!nonChartInsightIds.isEmpty()) {
            throw new CobuildToolValidationException("Insight IDs are not chart insights: " + String.join(", ", nonChartInsightIds));
        }
        return insightsToEdit;
    }

    /**
     * `LinkedHashMap` keeps datasets in first-seen order. For example, insights A(ds1), B(ds2),
     * C(ds1) give {ds1: [A, C], ds2: [B]}. Only the key set is used, for the access check.
     */
    private Map<String, List<Insight>> groupInsightsByDataset(List<Insight> insightsToEdit) {
        Map<String, List<Insight>> insightsByDataset = new LinkedHashMap<>();
        for (var insightToEdit : insightsToEdit) {
            var datasetName = ((ChartInsightParams) insightToEdit.params).datasetSmartName;
            insightsByDataset.computeIfAbsent(datasetName, unused -> new ArrayList<>()).add(insightToEdit);
        }
        return insightsByDataset;
    }

    /**
     * The first dataset without read/use access throws, so the later datasets are not checked.
     */
    private void checkReferencedDatasetsAccess(ToolExecutionContext context, Collection<String> referencedDatasetSmartNames) throws DKUSecurityException, IOException {
        try (var ignored = transactionService.beginRead()) {
            for (var datasetSmartName : referencedDatasetSmartNames) {
                projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), AnyLoc.resolveSmart(context.projectKey(), datasetSmartName), context.projectKey());
            }
        }
    }

    /**
     * Saves every edited insight under one write transaction opened as the logged-in user,
     * grouping IDs by dataset as it goes.
     */
    private void patchInsights(ToolExecutionContext context, List<Insight> updatedInsights) throws Exception {
        Map<String, List<String>> insightIdsByDataset = new LinkedHashMap<>();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Project write-dashboard privilege is checked again inside the write transaction,
            // right before saving.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            for (var insight : updatedInsights) {
                // Saving happens only after all entities were edited in memory, so a failure here
                // or at commit leaves the notification loop unreached.
                insightsService.save(insight, false, null);
                var datasetName = ((ChartInsightParams) insight.params).datasetSmartName;
                insightIdsByDataset.computeIfAbsent(datasetName, unused -> new ArrayList<>()).add(insight.id);
            }
            // Notifications are sent only once the commit returns. Each dataset gets one
            // notification listing the updated insight IDs, with an empty list as the fourth
            // argument.
            t.commit("edited " + updatedInsights.size() + " chart insight(s)");
            for (var entry : insightIdsByDataset.entrySet()) {
                runStateUpdateNotifier.notifyChartMutation(
                        context,
                        TOOL_NAME,
                        entry.getKey(),
                        List.of(),
                        entry.getValue()
                );
            }
        }
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports one updated object per saved insight. Insights skipped for engine
        // incompatibility are absent.
        return result.updatedInsights().stream()
                .map(insight -> CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, insight.id)))
                .toList();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // `items` counts the IDs in the request, not how many insights were actually updated, so
        // failed insights are included.
        params.addProperty("items", request.insightIds().size());
        return new CobuildWt1Event("cobuild-chart-insights-save", params);
    }
}
