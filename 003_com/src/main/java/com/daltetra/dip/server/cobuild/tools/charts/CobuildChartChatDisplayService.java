/*
 * Stores a chart computed for a conversation as a UI artifact and returns a short random id that
 * chat text can point to through a marker. deferChartDisplay bundles the chart definition, a copy
 * of the pivot response and optional metadata into one JSON object, and saves it through the
 * conversation UI store under that id. chartMarkdown turns the same id into the marker string
 * placed in the message.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildChartChatDisplayService {
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    public String deferChartDisplay(
            CobuildTool.ToolExecutionContext ctx,
            ChartDef chartDef,
            JsonObject pivotResponseObject,
            boolean savableChart,
            @Nullable String datasetName,
            @Nullable List<ColumnSummary.UsableColumn> usableColumns
    ) throws Exception {
        // Delegates with a null source table, so the stored artifact gets no chatChartSourceTable
        // key.
        return deferChartDisplay(ctx, chartDef, pivotResponseObject, savableChart, datasetName, usableColumns, null);
    }

    public String deferChartDisplay(
            CobuildTool.ToolExecutionContext ctx,
            ChartDef chartDef,
            JsonObject pivotResponseObject,
            boolean savableChart,
            @Nullable String datasetName,
            @Nullable List<ColumnSummary.UsableColumn> usableColumns,
            @Nullable JsonObject sourceTable
    ) throws Exception {
        // Five random alphanumeric characters, e.g. "a9XkQ"; the same value is both the artifact
        // key and the return value.
        String chartId = RandomStringUtils.randomAlphanumeric(5);
        JsonObject inner = new JsonObject();
        inner.add("chartDef", JSON.toJsonObject(chartDef));
        // The stored object holds a deep copy, so later changes the caller makes to
        // pivotResponseObject do not reach the stored artifact.
        inner.add("pivotResponse", pivotResponseObject.deepCopy());
        inner.addProperty("savableChart", savableChart);
        // Optional inputs are left out of the JSON entirely when null, rather than being written
        // as JSON null.
        if (datasetName != null) {
            inner.addProperty("datasetName", datasetName);
        }
        if (usableColumns != null) {
            inner.add("usableColumns", JSON.gson().toJsonTree(usableColumns));
        }
        if (sourceTable != null) {
            inner.add("chatChartSourceTable", sourceTable.deepCopy());
        }

        conversationUIStoreService.storeChartArtifact(ctx.authCtx(), ctx.projectKey(), ctx.conversationId(), chartId, inner);

        return chartId;
    }

    /**
     * Wraps the id in an HTML comment, e.g. "ab12C" gives "<!-- dss-chart:ab12C -->", which
     * Markdown renders as nothing while keeping the id in the text.
     */
    public static String chartMarkdown(String chartId) {
        return "<!-- dss-chart:" + chartId + " -->";
    }
}
