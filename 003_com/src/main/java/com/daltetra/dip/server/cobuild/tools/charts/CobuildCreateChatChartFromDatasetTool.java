/*
 * Chat tool that builds one chart from a named dataset and returns markdown that points to it. It
 * checks read access inside a short read transaction, asks the generation service for a single
 * chart definition, turns that definition into a pivot request, and runs the pivot job while the
 * run's abort hook is active. The pivot response is converted to JSON, chat defaults are applied
 * to the chart, and the chart is queued for display with the dataset's usable columns. Failures in
 * building or running the pivot come back as validation errors that quote the dataset name.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGatewayService;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.ChartRequestBuilder;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A fresh handler instance is built for each use through META, and its services are filled in by
 * field injection.
 */
public class CobuildCreateChatChartFromDatasetTool extends CobuildTool<CobuildCreateChatChartFromDatasetTool.Request, CobuildCreateChatChartFromDatasetTool.Result> {
    public static final String TOOL_NAME = "create_chat_chart_from_dataset";

    public record Request(
        @NotBlank @JsonSchemaDoc("Dataset name") String datasetName,
        @NotBlank @JsonSchemaDoc("Chart creation query") String query
    ) {
    }

    public record Result(String chartMarkdown, @Nullable String message) {
    }

    /**
     * Tool metadata: the name and description shown to the model, the request type, and what the
     * caller must hold before the tool can run.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The description tells the model to pass the markdown through unchanged, because the
            // returned markdown is only a reference to a chart held by the chat.
            return """
                Creates a chat-only dataset-based chart and returns its `chartMarkdown`.
                Include `chartMarkdown` unchanged on its own line in the final answer.
                Do not modify, quote, wrap, explain, inspect, or refer to it; treat it as the chart.
                The chart exists only in the current chat.""";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // READ_CONF is required here and is checked again in execute against the specific
            // project.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // On top of the project privilege, the user's licensed profile must allow reading
            // project content.
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateChatChartFromDatasetTool();
        }
    };

    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired
    private CobuildChartGenerationService chartGenerationService;
    @Autowired
    private PivotTablesService pivotTablesService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private CobuildChartChatDisplayService chartDisplayService;
    @Autowired
    private CobuildAbortHooks abortHooks;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The activity is transient, with a translation key and an English fallback label.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_DATASET_IN_CHAT.STARTED", "**Displaying** chart in chat")
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool reports no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The transaction covers only the permission checks and closes before the slow AI and
        // pivot calls begin.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The dataset name is resolved as a smart name relative to the tool's project, so a
            // name qualified with another project is checked against that project.
            projectsService.failIfNoDatasetReadUseAccess(
                    context.authCtx(),
                    AnyLoc.resolveSmart(context.projectKey(), request.datasetName()),
                    context.projectKey()
            );
        }
        // Exactly one chart is requested, with no existing charts, so only the first parsed
        // definition is used below.
        AIChartGatewayService.GeneratedCharts generated = chartGenerationService.generateFromDataset(
                context,
                request.datasetName(),
                request.query(),
                1,
                List.of()
        );
        ChartDef chartDef = CobuildDatasetChartUtils.parseGeneratedCharts(generated, "No valid chart definition generated").get(0);

        CobuildChartColumnsResolver.DatasetExecutionContext executionContext = chartColumnsResolver.resolveDatasetExecutionContext(
            context.authCtx(),
            context.projectKey(),
            request.datasetName()
        );

        PivotTableRequest pivotRequest;
        try {
            pivotRequest = ChartRequestBuilder.compute(chartDef);
        } catch (Exception e) {
            // Some exceptions have no message, so the exception's string form is used instead, and
            // double quotes are swapped for single quotes before the reason is embedded in the
            // error text.
            String reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException(
                "Chart definition cannot be previewed from dataset '" + request.datasetName() + "': " + reason.replace("\"", "'")
            );
        }
        FutureResponse<PivotTablesService.Response> futureResponse;
        try {
            futureResponse = pivotTablesService.getResponse_NT(
                    context.authCtx(),
                    executionContext.dataset(),
                    executionContext.connection(),
                    null,
                    executionContext.dataSpec(),
                    pivotRequest
            );
            // While the hook is pushed, aborting the run can stop this pivot job by its id;
            // closing the hook after the wait removes it even when the wait throws.
            try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
                futureResponse = futureService.waitForFinalResponse(futureResponse);
            }
        } catch (Exception e) {
            String reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException(
                "Failed to compute chart data from dataset '" + request.datasetName() + "': " + reason.replace("\"", "'")
            );
        }

        // A response with no result or no pivot response usually means the chart's type,
        // dimensions and measures do not fit the data, so this is reported as a validation error,
        // not as an internal failure.
        if (futureResponse == null
                || !futureResponse.hasResult
                || futureResponse.result == null
                || futureResponse.result.pivotResponse == null) {
            throw new CobuildToolValidationException(
                "Unable to compute chart data for dataset '%s'. The chart type, dimensions, or measures may be incompatible."
                    .formatted(request.datasetName())
            );
        }

        // The pivot response is serialized and parsed back as a generic JSON object, which the
        // chat defaults and the display service take as input.
        JsonObject pivotResponseObject = (JsonObject) JSON.parse(JSON.json(futureResponse.result.pivotResponse), JsonObject.class);
        // The defaults are applied after the data is computed because they are given the computed
        // response as well as the chart.
        CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponseObject);
        List<ColumnSummary.UsableColumn> usableColumns = chartColumnsResolver.resolveUsableColumns(context.authCtx(), executionContext);
        // The true flag and the dataset name mark this chart as dataset-backed, unlike the values
        // tool, which passes false and no dataset.
        String chartId = chartDisplayService.deferChartDisplay(
            context,
            chartDef,
            pivotResponseObject,
            true,
            request.datasetName(),
            usableColumns
        );
        // The message from the gateway is passed along with the markdown and may be null.
        return new Result(CobuildChartChatDisplayService.chartMarkdown(chartId), generated.message());
    }
}
