/*
 * Wraps the AI chart gateway for Cobuild tools in three entry points: by dataset name, which first
 * resolves the usable columns; by an explicit column list; and by a plain query for a simple
 * values chart. Each call hands the gateway a new trace observer bound to the tool context. That
 * observer stores gateway traces under the context's project, conversation and run.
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

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Internal helper used by Cobuild tools to generate charts through the AI chart gateway,
 * saving the gateway traces to the Cobuild conversation.
 */
@Service
public class CobuildChartGenerationService {

    @Autowired private AIChartGatewayService aiChartGatewayService;
    @Autowired private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired private CobuildConversationRuntimeStoreService conversationStore;

    /**
     * Resolves columns with the caller's auth context and project, then delegates; maxCharts and
     * existingChartDefs pass through unchanged.
     */
    AIChartGatewayService.GeneratedCharts generateFromDataset(CobuildTool.ToolExecutionContext ctx, String datasetName, String query, int maxCharts, @Nullable List<ChartDef> existingChartDefs) throws Exception {
        List<AIChartGatewayService.ChartColumnDescriptor> usableColumns = chartColumnsResolver.resolveChartColumns(ctx.authCtx(), ctx.projectKey(), datasetName);
        return generateFromColumns(ctx, usableColumns, query, maxCharts, existingChartDefs);
    }

    AIChartGatewayService.GeneratedCharts generateFromColumns(CobuildTool.ToolExecutionContext ctx, List<AIChartGatewayService.ChartColumnDescriptor> usableColumns, String query, int maxCharts, @Nullable List<ChartDef> existingChartDefs) {
        return aiChartGatewayService.generateCharts(
            ctx.authCtx(),
            ctx.projectKey(),
            usableColumns,
            query,
            maxCharts,
            existingChartDefs,
            getGatewayTraceObserver(ctx)
        );
    }

    /**
     * Returns only the spec part of the gateway's response.
     */
    AIChartGenerationModels.SimpleValuesChartSpec generateFromValues(CobuildTool.ToolExecutionContext ctx, String query) throws Exception {
        return aiChartGatewayService.generateSimpleValuesChart(
            ctx.authCtx(),
            ctx.projectKey(),
            query,
            getGatewayTraceObserver(ctx)
        ).spec();
    }

    private Consumer<CobuildGatewayChatResponse> getGatewayTraceObserver(CobuildTool.ToolExecutionContext ctx) {
        // A new lock for each observer serializes the responses from one gateway call, while
        // separate calls don't block each other.
        Object traceAppendLock = new Object();
        return gatewayResponse -> {
            // Null responses are skipped. Reasoning is attached before the trace is checked for
            // null, so a response without a trace saves nothing.
            if (gatewayResponse == null) {
                return;
            }
            synchronized (traceAppendLock) {
                CobuildTraceService.attachReasoning(gatewayResponse.trace, gatewayResponse.reasoning);
                if (gatewayResponse.trace == null) {
                    return;
                }
                // Saved under the context's run and the user tied to its auth context.
                conversationStore.saveTrace(ctx.projectKey(), ctx.conversationId(), ctx.runId(), ctx.authCtx().getAssociatedDSSUser(), gatewayResponse.trace);
            }
        };
    }
}
