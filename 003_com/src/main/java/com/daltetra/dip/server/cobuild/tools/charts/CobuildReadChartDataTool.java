/*
 * Answers the read_chart_data tool by returning a cleaned pivot response for one of three chart
 * sources: a chart already shown in chat, a saved chart of a dataset, or a dashboard chart
 * insight. For chat charts, execute reuses the pivot response stored in the conversation artifact
 * and computes nothing. For the other two sources, it resolves a ChartDef and a dataset execution
 * context, then has chartDataService compute a fresh pivot response. Every successful path ends in
 * toResult, which trims the response to the administrator's preview sample limit. META declares
 * the tool's name, description, request type, the READ_CONF project privilege and the
 * mayReadProjectContent profile check.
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
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartToolOutputCleaner;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildReadChartDataTool extends CobuildTool<CobuildChartReadRequest, CobuildReadChartDataTool.Result> {
    public static final String TOOL_NAME = "read_chart_data";

    /**
     * Marked as carrying customer data; datasetName is null only when a chat chart artifact has no
     * datasetName entry.
     */
    @ContainsCustomerData
    public record Result(@Nullable String datasetName, JsonObject pivotResponse) {}

    public static final CobuildToolMeta<CobuildChartReadRequest, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The field combinations named here (chatChartId, datasetName with chartId, insightId)
            // are the ones execute branches on, so change both together.
            return "Get the pivot response for a chat chart, saved dataset chart, or dashboard chart insight. Provide only the chatChartId embedded in chartMarkdown for a chart displayed in chat, datasetName and chartId for a dataset chart, or insightId for a chart insight. Value collections exceeding the administrator's maximum dataset sample size are summarized.";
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
            // Besides the project privilege, the user's licensed profile must allow reading
            // project content.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<CobuildChartReadRequest, Result> buildHandler() {
            return new CobuildReadChartDataTool();
        }
    };

    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;

    @Autowired
    private CobuildChartDataService chartDataService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, CobuildChartReadRequest request) {
        String target = request.target();
        // The activity is transient; the translation key gets the target as its parameter, with
        // the English text as fallback.
        return createTransientLifecycle(translate(
            context,
            "COBUILD.ACTIVITY.GET_CHART_DATA.STARTED",
            "**Getting** chart data for %s".formatted(target),
            "target",
            target));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, CobuildChartReadRequest request, Result result) {
        // The analytics event carries the value from CobuildChartReadUtils.hashedTarget, not the
        // raw request fields.
        return new CobuildWt1Event("cobuild-chart-pivot-response", CobuildChartReadUtils.hashedTarget(request));
    }

    @Override
    public Result execute(ToolExecutionContext context, CobuildChartReadRequest request) throws Exception {
        // Validation runs before any source is read or any service is called.
        request.validate();
        // The limit is read once so that chat and computed responses are cleaned against the same
        // row count.
        int maximumSampleSize = CobuildAdminSettingsUtils.getCobuildSettings().maxPreviewSampleRows;
        if (request.hasChatChart()) {
            String chatChartId = request.chatChartId().trim();
            // The chat-chart path reads the stored artifact and computes no new pivot.
            JsonObject chartContent = CobuildChartReadUtils.getChatChartArtifact(conversationUIStoreService, context,
                chatChartId);
            // A missing key makes Gson's get return null, which fails this instanceof just as a
            // non-object value does, so both cases reach the exception.
            if (chartContent.get("pivotResponse") instanceof JsonObject pivotResponse) {
                String datasetName = chartContent.has("datasetName") ? chartContent.get("datasetName").getAsString() : null;
                return toResult(context, datasetName, pivotResponse, maximumSampleSize);
            }
            throw new CobuildToolValidationException("Chat chart has no pivot response: " + chatChartId);
        }
        // Both non-chat branches assign these three before the shared computePivotResponse call.
        String datasetName;
        ChartDef chartDef;
        CobuildChartColumnsResolver.DatasetExecutionContext executionContext;
        if (request.hasDatasetChart()) {
            datasetName = request.datasetName().trim();
            // The smart name is resolved against the current project, and from here on the
            // resolved location's own project key and id are used.
            AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
            // The access check runs inside a read transaction that is closed before the heavier
            // source resolution below.
            try (Transaction ignored = transactionService.beginRead()) {
                projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), datasetLoc, context.projectKey());
            }
            CobuildChartColumnsResolver.DatasetSourceContext sourceContext = chartColumnsResolver.resolveDatasetSourceContext(
                context.authCtx(), datasetLoc.getProjectKey(), datasetLoc.getId());
            // The trimmed chartId selects one saved chart from the dataset's explore settings; the
            // lookup helper is the one that fails when it is absent.
            DatasetExploreSettings.DatasetChart chart = CobuildDatasetChartUtils.requireDatasetChartById(sourceContext.exploreSettings(),
                datasetLoc.getId(), request.chartId().trim());
            chartDef = chart.def;
            // Engine type and the two selection flags come from the saved chart itself.
            executionContext = sourceContext.createExecutionContext(
                chart.engineType, chart.copySelectionFromScript, chart.refreshableSelection);
        } else {
            String insightId = request.insightId().trim();
            // The insight branch makes no projectsService check here; the permission and
            // transaction services are handed to requireChartInsightParams instead.
            ChartInsightParams chartParams = CobuildChartReadUtils.requireChartInsightParams(
                transactionService, permissionsService, insightsService, context, insightId);
            // The insight's datasetSmartName becomes both the dataset to compute on and the name
            // returned in Result.
            datasetName = chartParams.datasetSmartName;
            AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
            CobuildChartColumnsResolver.DatasetSourceContext sourceContext = chartColumnsResolver.resolveDatasetSourceContext(
                context.authCtx(), datasetLoc.getProjectKey(), datasetLoc.getId());
            chartDef = chartParams.getChartDef();
            executionContext = sourceContext.createExecutionContext(
                chartParams.getEngineType(), false, chartParams.getRefreshableSelection());
        }
        // Both branches converge here, so the pivot is computed the same way for saved dataset
        // charts and insights.
        JsonObject pivotResponse = chartDataService.computePivotResponse(
            context, datasetName, chartDef, executionContext);
        return toResult(context, datasetName, pivotResponse, maximumSampleSize);
    }

    /**
     * Shared by chat and computed paths; per the tool description, value collections larger than
     * maximumSampleSize (for example 150 values against a limit of 100) come back summarized.
     */
    private static Result toResult(ToolExecutionContext context, String datasetName,
                                   JsonObject pivotResponse, int maximumSampleSize) {
        JsonObject cleanedPivotResponse = CobuildChartToolOutputCleaner.cleanPivotResponse(
                pivotResponse, maximumSampleSize);
        return new Result(datasetName, cleanedPivotResponse);
    }
}
