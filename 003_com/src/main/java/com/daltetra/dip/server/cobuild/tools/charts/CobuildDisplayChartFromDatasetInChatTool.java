/*
 * Builds a temporary chart for a dataset from a free-text query, computes its pivot data and shows
 * it in the chat without saving any dataset chart. META describes the tool, its required privilege
 * and profile capability, and creates handler instances. execute runs one path: generate a chart
 * definition, turn it into a pivot request, run that request as a background job and wait for it,
 * then pass the chart and its data to the chat display service. Failures while building the
 * request or computing the data are rethrown as validation exceptions naming the dataset, with
 * double quotes in the reason turned into single quotes.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.ChartRequestBuilder;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildDisplayChartFromDatasetInChatTool extends CobuildTool<
    CobuildDisplayChartFromDatasetInChatTool.Request,
    CobuildDisplayChartFromDatasetInChatTool.Result
> {
    public static final String TOOL_NAME = "display_chart_from_dataset_in_chat";

    public record Request(
        @JsonSchemaDoc("Dataset name")
        @NotBlank String datasetName,
        @JsonSchemaDoc("Chart creation query")
        @NotBlank String query,
        @JsonSchemaDoc("Chart description")
        @Nullable String description
    ) {
        /**
         * The non-null fields repeat NotBlank on their accessors; description has no such accessor
         * and may be null.
         */
        @NotBlank
        public String datasetName() { return datasetName; }
        @NotBlank
        public String query() { return query; }
    }

    /**
     * execute only ever returns displayed as true; message is whatever the generation step
     * returned and may be null.
     */
    public record Result(boolean displayed, @Nullable String message) { }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }
        @Override
        public String description() {
            return "Generate and display a temporary dataset chart in chat. "
                + "Does not save or modify dataset charts. "
                + "Use for show/display/plot/visualize requests unless the user explicitly asks to save the chart.";
        }
        @Override
        public Class<Request> requestClass() { return Request.class; }
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Callers need the READ_CONF project privilege.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must also allow reading project content.
            return List.of(ls -> ls.mayReadProjectContent);
        }
        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call returns a new handler instance.
            return new CobuildDisplayChartFromDatasetInChatTool();
        }
    };

    @Autowired private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired private CobuildChartGenerationService chartGenerationService;
    @Autowired private PivotTablesService pivotTablesService;
    @Autowired private FutureService futureService;
    @Autowired private CobuildChartChatDisplayService chartDisplayService;
    @Autowired private CobuildAbortHooks abortHooks;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        return translate(context, "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_DATASET_IN_CHAT", "Displaying chart in chat");
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool reports no analytics event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Asks the generation service for a count of 1 with an empty list.
        var generated = chartGenerationService.generateFromDataset(
            context,
            request.datasetName(),
            request.query(),
            1,
            List.of()
        );
        // Only the first parsed definition is used, even if more come back.
        var chartDef = CobuildDatasetChartUtils.parseGeneratedCharts(generated, "No valid chart definition generated").get(0);
        // Resolved once and reused for the pivot job and for the usable columns passed to the
        // display step.
        var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(context.authCtx(), context.projectKey(), request.datasetName());
        PivotTableRequest pivotRequest;
        try {
            pivotRequest = ChartRequestBuilder.compute(chartDef);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the reason is never
            // null.
            var reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException(
                "Chart definition cannot be previewed from dataset '%s': %s".formatted(
                    request.datasetName(),
                    reason.replace("\"", "'")
                )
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
            // The hook stays registered only while waiting; try-with-resources removes it even
            // when the wait throws, so an abort in that window targets this job.
            try (var ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
                futureResponse = futureService.waitForFinalResponse(futureResponse);
            }
        } catch (Exception e) {
            var reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException(
                "Failed to compute chart data from dataset '%s': %s".formatted(
                    request.datasetName(),
                    reason.replace("\"", "'")
                )
            );
        }
        // A null response, one without a result, or a result with no pivot data all mean an
        // incompatible chart, reported with the same message.
        if (futureResponse == null || !futureResponse.hasResult
                || futureResponse.result == null || futureResponse.result.pivotResponse == null) {
            throw new CobuildToolValidationException(
                "Unable to compute chart data for dataset '%s'. The chart type, dimensions, or measures may be incompatible.".formatted(request.datasetName())
            );
        }
        // Serializing and reparsing turns the typed pivot response into a Gson JsonObject, the
        // form the defaults and display steps take.
        var pivotResponseObject = JSON.parse(
            JSON.json(futureResponse.result.pivotResponse),
            JsonObject.class
        );
        // Defaults are applied to the definition using the computed data, so they must run after
        // the data exists and before display.
        CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponseObject);
        var usableColumns = chartColumnsResolver.resolveUsableColumns(context.authCtx(), executionContext);
        // The description may be null here.
        chartDisplayService.forwardChartDisplay(context, request.description(), chartDef, pivotResponseObject, true, request.datasetName(), usableColumns);
        return new Result(true, generated.message());
    }
}
