/*
 * Pairs a single-chart export request with the chart already found in its conversation. It keeps
 * the request's id, project and format, along with the chosen browser sandboxing flag for
 * rendering.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.graphicsexport.model.EnrichedExport;

class CoaskConversationChartEnrichedExport extends EnrichedExport {

    final String conversationId;
    final CoaskConversationChartExportService.CoaskChart chart;

    CoaskConversationChartEnrichedExport(
            CoaskConversationChartExport export,
            CoaskConversationChartExportService.CoaskChart chart,
            boolean browserSandBoxing
    ) {
        super(export.exportId, export.projectKey, export.format, browserSandBoxing);
        this.conversationId = export.conversationId;
        this.chart = chart;
    }
}
