/*
 * Helpers shared by the chart tools for three jobs: describing which chart a read request targets,
 * fetching a chart artifact stored on the current conversation, and loading a project insight that
 * must be a chart bound to a dataset. The two lookups turn each failure into a
 * CobuildToolValidationException whose message names the missing id, so callers can report it as
 * bad tool input.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

/**
 * Small helpers shared by chart tools.
 */
final class CobuildChartReadUtils {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private CobuildChartReadUtils() {}

    /**
     * Sets exactly one property, checking in priority order: chat chart id, then insight id, then
     * dataset name. For example, a request with both chatChartId and insightId yields only
     * "chatcharth". The dataset branch is the fallback and is taken without checking datasetName.
     */
    static JsonObject hashedTarget(CobuildChartReadRequest request) {
        JsonObject params = new JsonObject();
        if (StringUtils.isNotBlank(request.chatChartId())) {
            params.addProperty("chatcharth", CobuildToolUtils.dkuHashCode(request.chatChartId()));
        } else if (StringUtils.isNotBlank(request.insightId())) {
            params.addProperty("insighth", CobuildToolUtils.dkuHashCode(request.insightId()));
        } else {
            params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        }
        return params;
    }

    /**
     * Loads the conversation from the project key and conversation id in the context. A null
     * chartArtifacts map is handled like a missing id, and both cases raise the same validation
     * error.
     */
    static JsonObject getChatChartArtifact(CobuildConversationUIStoreService conversationUIStoreService,
                                           CobuildTool.ToolExecutionContext context,
                                           String chatChartId) throws Exception {
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(
                context.projectKey(), context.conversationId());
        JsonObject chartContent = conversation.chartArtifacts == null
                ? null : conversation.chartArtifacts.get(chatChartId);
        if (chartContent == null) {
            throw new CobuildToolValidationException(
                    "Chat chart ID not found in the current conversation: " + chatChartId);
        }
        return chartContent;
    }

    /**
     * The READ_DASHBOARDS privilege check and the insight lookup share one read transaction, which
     * closes before the result is validated. If the privilege check throws, the lookup is never
     * reached.
     */
    static ChartInsightParams requireChartInsightParams(TransactionService transactionService,
                                                        IPermissionsService permissionsService,
                                                        InsightsService insightsService,
                                                        CobuildTool.ToolExecutionContext context,
                                                        String insightId) throws Exception {
        Insight insight;
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(),
                    new Privileges.ProjectLevelPrivilegeType[]{
                            Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS});
            insight = insightsService.getOrNull(context.projectKey(), insightId);
        }
        if (insight == null) {
            throw new CobuildToolValidationException(
                    "Insight ID not found in project '" + context.projectKey() + "': " + insightId);
        }
        // Both the type string and the params class must match. The pattern variable chartParams
        // stays in scope after this if because its branch always throws.
        if (!"chart".equals(insight.type) || !(insight.params instanceof ChartInsightParams chartParams)) {
            throw new CobuildToolValidationException("Insight ID is not a chart insight: " + insightId);
        }
        if (StringUtils.isBlank(chartParams.datasetSmartName)) {
            throw new CobuildToolValidationException("Chart insight has no dataset: " + insightId);
        }
        return chartParams;
    }
}
