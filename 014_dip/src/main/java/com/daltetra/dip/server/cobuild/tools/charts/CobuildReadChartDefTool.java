/*
 * Returns chart definitions instead of data for the same kinds of targets as the data tool: a chat
 * chart artifact, a chart insight, one saved dataset chart, or every chart saved for a dataset.
 * Every definition is passed through CobuildChartDefParser.cleanChartDef before it is returned.
 * Dashboard context is refused, because a definition does not depend on page filters here.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildReadChartDefTool 
        extends CobuildTool<CobuildChartReadRequest, CobuildReadChartDefTool.Result> {

    public static final String TOOL_NAME = "read_chart_def";

    /**
     * Exactly one of chartDef and chartDefs is filled by execute: chartDefs only when all of a
     * dataset's charts are listed, chartDef otherwise.
     */
    @ContainsCustomerData
    public record Result(
        @Nullable String datasetName,
        @Nullable JsonObject chartDef,
        @Nullable JsonArray chartDefs
    ) {
        /**
         * Shorthand for the single-definition results, leaving chartDefs null.
         */
        public Result(String datasetName, JsonObject chartDef) {
            this(datasetName, chartDef, null);
        }
    }

    /**
     * Tool metadata with the same privilege and profile requirements as the data tool;
     * buildHandler returns a new instance on each call.
     */
    public static final CobuildToolMeta<CobuildChartReadRequest, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Get chart definitions for a chat chart, " +
                    "saved dataset charts, or a dashboard chart insight. Provide only the chatChartId embedded in chartMarkdown " +
                    "for a chart displayed in chat, datasetName and optionally chartId for " +
                    "dataset charts, or insightId for a chart insight. When chartId is omitted, all saved charts for the " +
                    "dataset are returned.";
        }

        @Override
        public Class<CobuildChartReadRequest> requestClass() {
            return CobuildChartReadRequest.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<CobuildChartReadRequest, Result> buildHandler() {
            return new CobuildReadChartDefTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, CobuildChartReadRequest request) {
        String target = request.target();
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.READ_CHART_DEF.STARTED",
                "**Reading** chart definition for %s".formatted(target), "target", target));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, CobuildChartReadRequest request, Result result) {
        // Uses its own event name so reads of definitions are counted apart from reads of pivot
        // data, again keyed by the hashed target.
        return new CobuildWt1Event("cobuild-chart-read", CobuildChartReadUtils.hashedTarget(request));
    }

    @Override
    public Result execute(ToolExecutionContext context, CobuildChartReadRequest request) throws Exception {
        // Rejected up front, so even an otherwise valid request fails if it carries a non-blank
        // dashboardId.
        if (StringUtils.isNotBlank(request.dashboardId())) {
            throw new CobuildToolValidationException("'dashboardId' is not supported by this tool");
        }
        // validate is skipped for the listing shape (a dataset without chartId), so that request
        // is accepted here without passing validate.
        if (!request.hasDatasetCharts()) {
            request.validate();
        }
        if (request.hasChatChart()) {
            String chatChartId = request.chatChartId().trim();
            JsonObject chartContent = CobuildChartReadUtils.getChatChartArtifact(
                    conversationUIStoreService, context, chatChartId);
            // A missing key yields null and fails the instanceof test, so an artifact without an
            // object chartDef raises a validation error.
            if (!(chartContent.get("chartDef") instanceof JsonObject chartDef)) {
                throw new CobuildToolValidationException("Chat chart has no chart definition: " + chatChartId);
            }
            String datasetName = chartContent.has("datasetName") ? chartContent.get("datasetName").getAsString() : null;
            return new Result(datasetName, CobuildChartDefParser.cleanChartDef(chartDef));
        }
        // With neither dataset form requested, the insight path is taken and insightId is trimmed,
        // so it must be non-null by this point.
        if (!request.hasDatasetChart() && !request.hasDatasetCharts()) {
            ChartInsightParams chartParams = CobuildChartReadUtils.requireChartInsight(
                    transactionService,
                    permissionsService,
                    insightsService,
                    context,
                    request.insightId().trim()
            ).params();
            // The insight's dataset smart name is returned as stored, without resolving it against
            // the project.
            return new Result(chartParams.datasetSmartName, CobuildChartDefParser.cleanChartDef(JSON.toJsonObject(chartParams.getChartDef())));
        }

        String datasetName = request.datasetName().trim();
        AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
        DatasetExploreSettings exploreSettings;
        // A single read transaction covers both the access check and the fetch of the dataset's
        // explore settings.
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), datasetLoc, context.projectKey());
            exploreSettings = exploresService.get(datasetLoc.getProjectKey(), datasetLoc.getId());
        }
        if (request.hasDatasetCharts()) {
            JsonArray chartDefs = new JsonArray();
            // Definitions keep the order given by listDatasetCharts, and a dataset with no saved
            // charts yields an empty array.
            for (DatasetExploreSettings.DatasetChart chart : CobuildDatasetChartUtils.listDatasetCharts(exploreSettings)) {
                chartDefs.add(CobuildChartDefParser.cleanChartDef(JSON.toJsonObject(chart.def)));
            }
            return new Result(datasetName, null, chartDefs);
        }
        // Looks up the requested chart by its trimmed id and returns only its definition.
        ChartDef chartDef = CobuildDatasetChartUtils.requireDatasetChartById(
                exploreSettings, datasetLoc.getId(), request.chartId().trim()).def;
        return new Result(datasetName, CobuildChartDefParser.cleanChartDef(JSON.toJsonObject(chartDef)));
    }
}
