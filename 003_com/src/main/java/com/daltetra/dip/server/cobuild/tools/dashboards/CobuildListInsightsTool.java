/*
 * Lists every insight of the current project as a flat summary the assistant can use as a tile's
 * insightId. execute runs a project privilege check and the listing inside one read transaction,
 * then maps each insight to an InsightItem. Jupyter insights also carry their notebook and export
 * fields. The META descriptor supplies the tool name, the no-argument request type, the privilege
 * and licensed-profile checks the caller must pass, and a factory for handler instances that use
 * the three autowired services.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.jupyter.JupyterInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListInsightsTool extends CobuildTool<NoInput, CobuildListInsightsTool.Result> {

    public static final String TOOL_NAME = "list_insights";

    /**
     * count always equals insights.size(), since execute builds both from the same mapped list.
     */
    public record Result(List<InsightItem> insights, int count) {}

    /**
     * Mutable summary of one insight. The three nullable fields are filled only for Jupyter
     * insights whose params are JupyterInsightParams, and stay null otherwise.
     */
    public static final class InsightItem {
        public String id;
        public String name;
        public String type;

        @Nullable
        public String notebookSmartName;

        @Nullable
        public Boolean loadLast;

        @Nullable
        public Long exportTimestamp;
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<NoInput, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all insights in the current project. Use the returned id as insightId when adding an "
                    + "INSIGHT tile to a dashboard page. Jupyter insights also include their source notebookSmartName, "
                    + "whether they loadLast export, and their pinned exportTimestamp.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Besides the READ_DASHBOARDS privilege above, the user's licensed profile must allow
            // reading project content.
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListInsightsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request)
            throws Exception {
        // Only a start message is given, and it depends on neither the request nor the result.
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.LIST_INSIGHTS.STARTED",
                "**Looking** through insights"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // No analytics event is sent for this tool.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        var insights = listInsights(context);
        // Items keep the order of the list returned by the service, with no sorting or filtering.
        List<InsightItem> items = insights.stream().map(CobuildListInsightsTool::mapInsight).toList();
        return new Result(items, items.size());
    }

    private List<Insight> listInsights(ToolExecutionContext context) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege is checked inside the read transaction, before listing, so the listing
            // call runs only if this check returns normally.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            // The service's list is returned as is, and mapping happens after the transaction is
            // closed.
            return insightsService.listUnsafe(context.projectKey());
        }
    }

    static InsightItem mapInsight(Insight insight) {
        InsightItem item = new InsightItem();
        item.id = insight.id;
        item.name = insight.name;
        item.type = insight.type;
        // Both the type string and the params class must match. For example, an insight typed
        // "jupyter" whose params are some other class keeps notebookSmartName, loadLast and
        // exportTimestamp null.
        if ("jupyter".equals(insight.type) && insight.params instanceof JupyterInsightParams params) {
            item.notebookSmartName = params.notebookSmartName;
            item.loadLast = params.loadLast;
            item.exportTimestamp = params.exportTimestamp;
        }
        return item;
    }
}
