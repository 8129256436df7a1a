/*
 * Static helpers shared by the chart read tools. `hashedTarget` builds a hashed descriptor of a
 * request's target, and `getChatChartArtifact` loads a chat chart's stored content from the
 * caller's own conversation. The two insight helpers load a dashboard insight and insist it is a
 * chart bound to a dataset. They open a read transaction, check the `READ_DASHBOARDS` project
 * privilege, then fetch the insight; the type and dataset checks run after the transaction closes.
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

final class CobuildChartReadUtils {
    private CobuildChartReadUtils() {
    }

    /**
     * Uses the same precedence as `CobuildChartReadRequest.target()`: chat chart, then insight,
     * otherwise dataset. Only `dkuHashCode` values go into the object, never raw IDs. The
     * dashboard hash is added only in the insight branch, and `chartId` is never included, so two
     * charts of one dataset yield the same "dataseth" value.
     */
    static JsonObject hashedTarget(CobuildChartReadRequest request) {
        JsonObject params = new JsonObject();
        if (StringUtils.isNotBlank(request.chatChartId())) {
            params.addProperty("chatcharth", CobuildToolUtils.dkuHashCode(request.chatChartId()));
        } else if (StringUtils.isNotBlank(request.insightId())) {
            params.addProperty("insighth", CobuildToolUtils.dkuHashCode(request.insightId()));
            if (StringUtils.isNotBlank(request.dashboardId())) {
                params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(request.dashboardId()));
            }
        } else {
            params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        }
        return params;
    }

    static JsonObject getChatChartArtifact(CobuildConversationUIStoreService conversationUIStoreService,
                                           CobuildTool.ToolExecutionContext context,
                                           String chatChartId) throws Exception {
        // The conversation is looked up by the context's scope key and conversation ID, so only
        // charts stored in the caller's current conversation can be found.
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(
                context.conversationScopeKey(), context.conversationId());
        // A conversation with no artifact map is treated the same as a missing ID.
        JsonObject chartContent = conversation.chartArtifacts == null ? null : conversation.chartArtifacts.get(chatChartId);
        if (chartContent == null) {
            throw new CobuildToolValidationException("Chat chart ID not found in the current conversation: " + chatChartId);
        }
        return chartContent;
    }

    /**
     * Pairs the insight with its params already narrowed to `ChartInsightParams`, so callers need
     * no second cast.
     */
    record ChartInsight(Insight insight, ChartInsightParams params) {
    }

    static ChartInsight requireChartInsight(TransactionService transactionService,
                                            IPermissionsService permissionsService,
                                            InsightsService insightsService,
                                            CobuildTool.ToolExecutionContext context,
                                            String insightId) throws Exception {
        Insight insight;
        // The privilege check sits inside the read transaction and ahead of the fetch, so the
        // insight is only read after the check returns.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            insight = insightsService.getOrNull(context.projectKey(), insightId);
        }
        if (insight == null) {
            throw new CobuildToolValidationException("Insight ID not found in project '" + context.projectKey() + "': " + insightId);
        }
        // The type string must be "chart" and the params must also be `ChartInsightParams`;
        // `chartParams` is bound only when both hold.
        if (!"chart".equals(insight.type) || !(insight.params instanceof ChartInsightParams chartParams)) {
            throw new CobuildToolValidationException("Insight ID is not a chart insight: " + insightId);
        }
        // Rejecting a blank dataset smart name here lets every caller use `datasetSmartName`
        // without its own check.
        if (StringUtils.isBlank(chartParams.datasetSmartName)) {
            throw new CobuildToolValidationException("Chart insight has no dataset: " + insightId);
        }
        return new ChartInsight(insight, chartParams);
    }

    /**
     * Runs the same lookup and checks as `requireChartInsight` but returns only the params; the
     * privilege is passed as a one-element array instead.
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
        if (!"chart".equals(insight.type) || !(insight.params instanceof ChartInsightParams chartParams)) {
            throw new CobuildToolValidationException("Insight ID is not a chart insight: " + insightId);
        }
        if (StringUtils.isBlank(chartParams.datasetSmartName)) {
            throw new CobuildToolValidationException("Chart insight has no dataset: " + insightId);
        }
        return chartParams;
    }
}
