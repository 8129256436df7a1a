/*
 * Turns a chat tool's request into AI-generated chart definitions by calling the chart gateway,
 * either from a dataset's columns, from a caller-supplied column list, or from a plain query for a
 * values chart. The dataset path resolves the usable columns first and then reuses the column
 * path, so both reach the gateway the same way. Every gateway call gets an observer that attaches
 * the gateway's reasoning to the returned trace and saves that trace against the current project,
 * conversation, run and user.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGatewayService;
import com.daltetra.dip.charts.ai.AIChartGenerationModels;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildTraceService;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildChartGenerationService {

    @Autowired
    private AIChartGatewayService aiChartGatewayService;
    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired
    private CobuildConversationRuntimeStoreService conversationStore;

    /**
     * Column resolution runs before any gateway call, so a dataset that cannot be resolved fails
     * here without calling the gateway.
     */
    AIChartGatewayService.GeneratedCharts generateFromDataset(CobuildTool.ToolExecutionContext context,
                                                              String datasetSmartName,
                                                              String query,
                                                              int chartCount,
                                                              @Nullable List<ChartDef> existingChartDefs) throws Exception {
        List<AIChartGatewayService.ChartColumnDescriptor> usableColumns = chartColumnsResolver.resolveChartColumns(context.authCtx(), context.projectKey(), datasetSmartName);
        return generateFromColumns(context, usableColumns, query, chartCount, existingChartDefs);
    }

    /**
     * The existing chart definitions and the chart count are passed through unchanged; the dataset
     * tool passes an empty list and a count of 1.
     */
    AIChartGatewayService.GeneratedCharts generateFromColumns(CobuildTool.ToolExecutionContext context,
                                                              List<AIChartGatewayService.ChartColumnDescriptor> usableColumns,
                                                              String query,
                                                              int chartCount,
                                                              @Nullable List<ChartDef> existingChartDefs) {
        return aiChartGatewayService.generateCharts(
            context.authCtx(),
            context.projectKey(),
            usableColumns,
            query,
            chartCount,
            existingChartDefs,
            getGatewayTraceObserver(context)
        );
    }

    /**
     * Only the query reaches the gateway here; the caller's data points are not sent, and only the
     * returned spec is kept, not the rest of the gateway result.
     */
    AIChartGenerationModels.SimpleValuesChartSpec generateFromValues(CobuildTool.ToolExecutionContext context,
                                                                     String query) throws Exception {
        return aiChartGatewayService
            .generateSimpleValuesChart(context.authCtx(), context.projectKey(), query, getGatewayTraceObserver(context))
            .spec();
    }

    /**
     * Builds a fresh observer for each generation call, each with its own lock object.
     */
    private Consumer<CobuildGatewayChatResponse> getGatewayTraceObserver(CobuildTool.ToolExecutionContext context) {
        // The lock is private to this one observer, so traces from a single generation are
        // appended one at a time if the gateway calls the observer from several threads, while
        // separate generations never block each other.
        Object traceAppendLock = new Object();
        return gatewayResponse -> {
            // A null response carries nothing to record and is skipped.
            if (gatewayResponse == null) {
                return;
            }
            synchronized (traceAppendLock) {
                // Reasoning is attached before the trace null check, so the attach call is made
                // even for a response without a trace; only the save is skipped in that case.
                CobuildTraceService.attachReasoning(gatewayResponse.trace, gatewayResponse.reasoning);
                if (gatewayResponse.trace == null) {
                    return;
                }
                // The trace is stored under the project, conversation and run of the tool context,
                // along with the user tied to its auth context.
                conversationStore.saveTrace(
                    context.projectKey(),
                    context.conversationId(),
                    context.runId(),
                    context.authCtx().getAssociatedDSSUser(),
                    gatewayResponse.trace
                );
            }
        };
    }
}
