/*
 * Computes chart data for a chart definition on a resolved dataset and returns the pivot response
 * as JSON. The chart definition overload first turns the definition into a pivot request. The
 * request overload then submits it to the pivot tables service as a background job, waits for the
 * final result with an abort hook registered, and checks that a pivot response came back. Each
 * failure along this path surfaces as a CobuildToolValidationException naming the dataset.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.ChartRequestBuilder;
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

    public JsonObject computePivotResponse(
            CobuildTool.ToolExecutionContext ctx,
            String datasetName,
            ChartDef chartDef,
            CobuildChartColumnsResolver.DatasetExecutionContext executionContext
    ) throws Exception {
        PivotTableRequest pivotRequest;
        try {
            // A definition the builder cannot turn into a request is reported as a validation
            // error instead of propagating the builder's own exception type.
            pivotRequest = ChartRequestBuilder.compute(chartDef);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message; double quotes in the
            // reason become single quotes, e.g. bad "x" becomes bad 'x'.
            String reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException(
                    "Chart definition cannot be previewed from dataset '" + datasetName + "': "
                            + reason.replace("\"", "'")
            );
        }
        return computePivotResponse(ctx, datasetName, pivotRequest, executionContext);
    }

    public JsonObject computePivotResponse(
            CobuildTool.ToolExecutionContext ctx,
            String datasetName,
            PivotTableRequest pivotRequest,
            CobuildChartColumnsResolver.DatasetExecutionContext executionContext
    ) throws Exception {
        FutureResponse<PivotTablesService.Response> futureResponse;
        try {
            // Returns a handle carrying a job id; the finished result is collected below by
            // waiting on it.
            futureResponse = pivotTablesService.getResponse_NT(
                    ctx.authCtx(),
                    executionContext.dataset(),
                    executionContext.connection(),
                    null,
                    executionContext.dataSpec(),
                    pivotRequest
            );
            // The abort hook is registered for this job id only while waiting, and
            // try-with-resources removes it even when the wait throws.
            try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
                futureResponse = futureService.waitForFinalResponse(futureResponse);
            }
        } catch (Exception e) {
            String reason = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new CobuildToolValidationException(
                    "Failed to compute chart data from dataset '" + datasetName + "': "
                            + reason.replace("\"", "'")
            );
        }

        // Each link is checked in turn, so a finished job without a result or without a pivot
        // response gets the same compatibility message instead of a NullPointerException.
        if (futureResponse == null || !futureResponse.hasResult || futureResponse.result == null || futureResponse.result.pivotResponse == null) {
            throw new CobuildToolValidationException(
                    "Unable to compute chart data for dataset '%s'. The chart type, dimensions, or measures may be incompatible.".formatted(datasetName)
            );
        }

        return JSON.toJsonObject(futureResponse.result.pivotResponse);
    }
}
