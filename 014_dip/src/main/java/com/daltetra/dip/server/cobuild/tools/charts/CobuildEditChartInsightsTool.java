/*
 * Applies partial chart-definition edits to saved chart insights, for up to eight insights in one
 * request. The flow has three phases: load and classify every requested insight in a read
 * transaction, apply each merged and validated definition to the in-memory insight params, then
 * save all of them in one write transaction. The context-token lease from the chart generation
 * context service checks every dataset and every merged definition. Any validation failure happens
 * before the write transaction opens, so such a failure saves no insight. After commit, it
 * notifies the run state once per dataset and reports the edited IDs in request order.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.models.DatasetChartInsightEntity;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.DatasetChartInsightEntityMapper;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildEditChartInsightsTool extends CobuildTool<CobuildEditChartInsightsTool.Request, CobuildEditChartInsightsTool.Result> {
    public static final String TOOL_NAME = "edit_chart_insights";

    public record Request(
            @NotBlank @JsonSchemaDoc("Context token returned by get_chart_generation_context") String contextToken,
            @NotNull
            @Size(min = 1, max = 8)
            @JsonSchemaDoc("Chart insight updates; each definition is validated and bound to its insightId")
            List<@Valid InsightUpdate> updates) {
    }

    /**
     * The chartDef is a patch: it is merged onto the stored definition, so fields it omits keep
     * their saved values.
     */
    public record InsightUpdate(
            @NotBlank @JsonSchemaDoc("Chart insight ID") String insightId,
            @NotNull
            @JsonSchemaDoc("Changed chart-definition fields built after get_chart_generation_context; unspecified fields are preserved")
            ObjectNode chartDef) {
    }

    public record Result(List<String> editedInsightIds) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Edit saved insights (charts) by insight ID, including charts shown inside dashboard tiles.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Both privileges are required, so a caller who can write dashboards but not read them
            // is refused.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent && p.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The same permission group is returned for any request, so a null request is handled
            // too.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call creates a new handler instance.
            return new CobuildEditChartInsightsTool();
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
    private CobuildChartColumnsResolver chartColumnsResolver;

    @Autowired
    private CobuildChartGenerationContextTokenService contextTokenService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started message depends on how many updates were requested: one update uses the
        // singular key, and any other count uses the plural key with a count parameter.
        var count = request.updates().size();
        String activityStartedDescription = count == 1
            ? translate(context, "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_SINGLE.STARTED", "**Editing** chart insight")
            : translate(
                context,
                "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_MULTI.STARTED",
                "**Editing** %s chart insights".formatted(count),
                "count",
                count);
        // The completed message counts the IDs actually returned, and the singular form names that
        // one insight ID. The formatted English text is the fallback passed alongside the
        // translation parameters.
        return createDescriptionLifecycle(activityStartedDescription, result -> {
            int editedCount = result.editedInsightIds().size();
            return editedCount == 1
                ? translate(
                    context,
                    "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_SINGLE.COMPLETED",
                    "**Edited** chart insight %s".formatted(result.editedInsightIds().get(0)),
                    "insight",
                    result.editedInsightIds().get(0))
                : translate(
                    context,
                    "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_MULTI.COMPLETED",
                    "**Edited** %s chart insights".formatted(editedCount),
                    "count",
                    editedCount);
        });
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Produces one "updated" INSIGHT reference in the context project for each edited ID, in
        // result order.
        return result.editedInsightIds().stream()
                .map(insightId -> CobuildTaggableObjectChange.updated(
                        new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, insightId)))
                .toList();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Records how many updates were requested, not how many were saved.
        params.addProperty("items", request.updates().size());
        return new CobuildWt1Event("cobuild-chart-insights-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The lease is acquired first and is bound to the EDIT_CHART_INSIGHTS action. It is then
        // used to check datasets and merged definitions below.
        var tokenLease = contextTokenService.acquire(
                context, request.contextToken(), CobuildGetChartGenerationContextTool.TargetAction.EDIT_CHART_INSIGHTS);
        List<String> insightIds = CobuildDatasetChartUtils.normalizeChartIds(
                request.updates().stream().map(InsightUpdate::insightId).toList());
        // Only the counts are compared. Later, update i is paired with insight i by position, so
        // the normalized ID list must keep the same length and order as the updates.
        if (insightIds.size() != request.updates().size()) {
            throw new CobuildToolValidationException("Invalid 'updates': insight IDs must be unique");
        }
        // Returns one chart insight per ID in the same order, or throws. The list therefore lines
        // up index for index with request.updates().
        List<Insight> insightsToEdit = loadChartInsights(context, insightIds);
        // Every dataset is checked before any definition is merged, so a bad dataset on the last
        // insight fails before the first one is touched.
        for (Insight insight : insightsToEdit) {
            tokenLease.validateDataset(((ChartInsightParams) insight.params).datasetSmartName);
        }
        for (int i = 0; i < insightsToEdit.size(); i++) {
            Insight insight = insightsToEdit.get(i);
            ChartInsightParams chartParams = (ChartInsightParams) insight.params;
            // Merges the patch onto the stored definition, then reapplies identity from the
            // original stored definition.
            ChartDef editedChartDef = CobuildDatasetChartUtils.preserveIdentity(
                    CobuildChartDefParser.mergeChartDefPatch(chartParams.getChartDef(), request.updates().get(i).chartDef()),
                    chartParams.getChartDef());
            // Checks the merged definition against the token, then applies the defaults required
            // for saved charts before building the entity.
            tokenLease.validateChartDef(editedChartDef);
            CobuildChatChartDefaults.enforceSavedChartDefaults(editedChartDef);
            try {
                // The stored params are turned into an entity so custom measures can be resolved
                // and the edited definition synced. updateParams then writes the result back into
                // chartParams, which is the object patchInsights saves.
                var chartEntity = toEntity(context, chartParams);
                CobuildChartCustomMeasureResolver.resolve(editedChartDef, chartEntity.getCustomMeasures());
                chartEntity.syncChartDef(editedChartDef);
                DatasetChartInsightEntityMapper.updateParams(chartParams, chartEntity);
            } catch (ChartEngineCompatibilityException e) {
                throw new CobuildToolValidationException(e.getMessage());
            }
        }
        return patchInsights(context, insightsToEdit);
    }

    /**
     * Sorts each ID into one of three lists: missing, not a chart, or chart. Every offender is
     * collected before throwing, so the error lists all bad IDs at once. Missing IDs are reported
     * ahead of non-chart IDs. Only insights whose type is "chart" and whose params are
     * ChartInsightParams count as editable.
     */
    private List<Insight> loadChartInsights(ToolExecutionContext context, List<String> insightIds) throws Exception {
        List<Insight> insightsToEdit = new ArrayList<>(insightIds.size());
        List<String> missingInsightIds = new ArrayList<>();
        List<String> nonChartInsightIds = new ArrayList<>();
        // The read transaction only covers the privilege check and the lookups; the exceptions are
        // raised after it has closed.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            for (String insightId : insightIds) {
                Insight insight = insightsService.getOrNull(context.projectKey(), insightId);
                if (insight == null) {
                    missingInsightIds.add(insightId);
                } else if ("chart".equals(insight.type) && insight.params instanceof ChartInsightParams chartParams) {
                    insightsToEdit.add(insight);
                } else {
                    nonChartInsightIds.add(insightId);
                }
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
     * Saves every edited insight in a single write transaction run as the logged-in user, and
     * re-checks WRITE_DASHBOARDS inside it.
     */
    private Result patchInsights(ToolExecutionContext context, List<Insight> editedInsights) throws Exception {
        // Groups insight IDs by dataset in first-seen order. For example, A on ds1, B on ds2 and C
        // on ds1 give {ds1: [A, C], ds2: [B]}, which leads to two notifications.
        Map<String, List<String>> insightIdsByDataset = new LinkedHashMap<>();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            for (Insight insight : editedInsights) {
                insightsService.save(insight, false, null);
                String datasetName = ((ChartInsightParams) insight.params).datasetSmartName;
                insightIdsByDataset.computeIfAbsent(datasetName, unused -> new ArrayList<>()).add(insight.id);
            }
            // The commit message counts the insights saved, for example "edited 3 chart
            // insight(s)".
            t.commit("edited " + editedInsights.size() + " chart insight(s)");
            // Notifications are sent only after a successful commit, one per dataset, with an
            // empty first list and the edited IDs as the second.
            for (Map.Entry<String, List<String>> entry : insightIdsByDataset.entrySet()) {
                runStateUpdateNotifier.notifyChartMutation(context, TOOL_NAME, entry.getKey(), List.of(), entry.getValue());
            }
        }
        // The result IDs follow the order of editedInsights, which is the request order.
        return new Result(editedInsights.stream().map(editedInsight -> editedInsight.id).toList());
    }

    /**
     * Builds the chart entity from the insight's dataset smart name. It resolves the dataset
     * execution context and then checks engine compatibility against that dataset and its
     * connection.
     */
    private DatasetChartInsightEntity toEntity(ToolExecutionContext context, ChartInsightParams params) throws Exception {
        var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(
                context.authCtx(), context.projectKey(), params.datasetSmartName);
        // Compatibility is always evaluated for the LINO charts engine, whatever engine the stored
        // chart used.
        var connectionEngineCompatibility = new ConnectionEngineCompatibility(
                context.authCtx(),
                executionContext.dataset(),
                executionContext.connection(),
                SerializedShakerScript.ChartsEngine.LINO);
        // The smart name is resolved against the context project before mapping the params and
        // explore settings into the entity.
        return DatasetChartInsightEntityMapper.toEntity(
                DatasetLocUtils.resolveSmart(context.projectKey(), params.datasetSmartName),
                params,
                executionContext.exploreSettings(),
                connectionEngineCompatibility);
    }

}
