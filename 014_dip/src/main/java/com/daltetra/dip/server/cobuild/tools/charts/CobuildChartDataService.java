/*
 * Computes chart data for the cobuild chart tools. A ChartDef is first turned into a
 * PivotTableRequest by ChartRequestBuilder. When asked, a SQL context that cannot run the request
 * is switched to LINO. The request is then submitted to the pivot service as a future job and
 * awaited with an abort hook registered. The pivot response is returned as a JsonObject. Build and
 * compute failures become CobuildToolValidationException with double quotes in the reason changed
 * to single quotes.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.exceptions.EngineNotAvailableException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.pivot.backend.EngineSelector;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.scatter.AbstractPTScatterRequest;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.ChartRequestBuilder;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildChartDataService {
    @Autowired
    private PivotTablesService pivotTablesService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private CobuildAbortHooks abortHooks;

    public JsonObject computePivotResponse(CobuildTool.ToolExecutionContext context,
                                           String datasetName,
                                           ChartDef chartDef,
                                           CobuildChartColumnsResolver.DatasetExecutionContext executionContext) throws Exception {
        // Defaults to no fallback, so a SQL context that cannot run the request fails during
        // computation instead.
        return computePivotResponse(context, datasetName, chartDef, executionContext, false);
    }

    public JsonObject computePivotResponse(CobuildTool.ToolExecutionContext context,
                                           String datasetName,
                                           ChartDef chartDef,
                                           CobuildChartColumnsResolver.DatasetExecutionContext executionContext,
                                           boolean fallbackToLinoIfSqlUnavailable) throws Exception {
        PivotTableRequest pivotRequest;
        try {
            pivotRequest = ChartRequestBuilder.compute(chartDef);
            // Scatter requests are sent with encodeValues off. Other request types go out as
            // built.
            if (pivotRequest instanceof AbstractPTScatterRequest scatterRequest) {
                scatterRequest.encodeValues = false;
            }
        } catch (Exception e) {
            // Uses the exception's toString when it has no message. Quotes are swapped so the
            // reason does not contain double quotes.
            String reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException("Chart definition cannot be previewed from dataset '" + datasetName + "': " + reason.replace("\"", "'"));
        }
        return computePivotResponse(context, datasetName, pivotRequest, executionContext, fallbackToLinoIfSqlUnavailable);
    }

    public JsonObject computePivotResponse(CobuildTool.ToolExecutionContext context,
                                           String datasetName,
                                           PivotTableRequest pivotRequest,
                                           CobuildChartColumnsResolver.DatasetExecutionContext executionContext) throws Exception {
        return computePivotResponse(context, datasetName, pivotRequest, executionContext, false);
    }

    private JsonObject computePivotResponse(CobuildTool.ToolExecutionContext context,
                                            String datasetName,
                                            PivotTableRequest pivotRequest,
                                            CobuildChartColumnsResolver.DatasetExecutionContext executionContext,
                                            boolean fallbackToLinoIfSqlUnavailable) throws Exception {
        // The engine check runs before submission because it may switch the spec to LINO and
        // change the sample settings the job will use.
        if (fallbackToLinoIfSqlUnavailable) {
            ensureEngineAvailable(context, pivotRequest, executionContext);
        }
        FutureResponse<PivotTablesService.Response> futureResponse;
        try {
            futureResponse = pivotTablesService.getResponse_NT(
                    context.authCtx(),
                    executionContext.dataset(),
                    executionContext.connection(),
                    null,
                    executionContext.dataSpec(),
                    pivotRequest,
                    true
            );
            // The job id is pushed as an abort hook only while waiting. try-with-resources removes
            // it when the wait returns or throws.
            try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
                futureResponse = futureService.waitForFinalResponse(futureResponse);
            }
        } catch (Exception e) {
            String reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException("Failed to compute chart data from dataset '" + datasetName + "': " + reason.replace("\"", "'"));
        }
        // A finished future may still carry no result or no pivot response. This case gets its own
        // message pointing at chart type, dimensions or measures.
        if (futureResponse == null || !futureResponse.hasResult || futureResponse.result == null || futureResponse.result.pivotResponse == null) {
            throw new CobuildToolValidationException("Unable to compute chart data for dataset '%s'. The chart type, dimensions, or measures may be incompatible."
                    .formatted(datasetName));
        }
        return JSON.toJsonObject(futureResponse.result.pivotResponse);
    }

    /**
     * Changes executionContext.dataSpec in place on fallback, so the caller's context stays on
     * LINO for any later call.
     */
    private static void ensureEngineAvailable(CobuildTool.ToolExecutionContext context,
                                              PivotTableRequest pivotRequest,
                                              CobuildChartColumnsResolver.DatasetExecutionContext executionContext) throws Exception {
        // A LINO context needs no check, since there is nothing to fall back from.
        if (executionContext.dataSpec().engineType != SerializedShakerScript.ChartsEngine.SQL) {
            return;
        }
        try {
            EngineSelector.checkEngineOK(
                    context.authCtx(),
                    executionContext.dataset(),
                    executionContext.connection(),
                    executionContext.dataSpec().script.steps,
                    pivotRequest,
                    SerializedShakerScript.ChartsEngine.SQL
            );
        } catch (EngineNotAvailableException ignored) {
            // On fallback, sampling is rebuilt for LINO. A conversation scope that is a coask
            // project key requests no sampling, so the full dataset is used. Otherwise the
            // exploration sampling or head10K applies.
            executionContext.dataSpec().engineType = SerializedShakerScript.ChartsEngine.LINO;
            executionContext.dataSpec().sampleSettings = CobuildChartColumnsResolver.chartSampleSettings(
                    executionContext.dataSpec().script,
                    SerializedShakerScript.ChartsEngine.LINO,
                    CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey())
            );
        }
    }
}
