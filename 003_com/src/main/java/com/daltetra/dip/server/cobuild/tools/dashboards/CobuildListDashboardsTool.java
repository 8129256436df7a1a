/*
 * Lists every dashboard of the current project as a summary item carrying id, name, owner,
 * descriptions and page count. execute calls listDashboards, which checks READ_DASHBOARDS and
 * reads the project's dashboards inside one read transaction. mapDashboard then projects each
 * Dashboard onto a DashboardItem. The lifecycle shows only a started message, and no analytics
 * event is emitted.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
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

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListDashboardsTool extends CobuildTool<NoInput, CobuildListDashboardsTool.Result> {

    public static final String TOOL_NAME = "list_dashboards";

    /**
     * Summary fields are copied as they are from Dashboard, so any of the strings may be null.
     * numPages falls back to 0 when the dashboard has no page list.
     */
    public static final class DashboardItem {
        public String id;
        public String name;
        public String owner;
        public String shortDesc;
        public String description;
        public int numPages;
    }

    /**
     * count equals dashboards.size(). A project with no dashboards yields an empty list and 0.
     */
    public record Result(List<DashboardItem> dashboards, int count) {}

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return "List all dashboards in the current project, " +
                    "with their id, name, description, owner, and number of pages.";
        }
        @Override public Class<NoInput> requestClass() { return NoInput.class; }
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() { return List.of(
                lp -> lp.mayReadProjectContent
        ); }
        @Override public CobuildTool<NoInput, Result> buildHandler() { return new CobuildListDashboardsTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private DashboardsDAO dashboardsDAO;
    @Autowired private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request)
            throws Exception {
        // A transient lifecycle carries only the started message, unlike the description lifecycle
        // used by the tile tool, which also has a completion callback.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.LIST_DASHBOARDS.STARTED", """
                        **Looking** through dashboards"""));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<Dashboard> dashboards = listDashboards(context);
        // Stream.toList gives an unmodifiable list that keeps the order returned by the DAO.
        List<DashboardItem> items = dashboards.stream().map(this::mapDashboard).toList();
        return new Result(items, items.size());
    }

    private List<Dashboard> listDashboards(ToolExecutionContext context) throws Exception {
        List<Dashboard> dashboards;
        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege check runs inside the transaction, before listUnsafe reads anything.
            // If it throws, no dashboards are loaded and the transaction is closed.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(),
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS});
            dashboards = dashboardsDAO.listUnsafe(context.projectKey());
        }
        return dashboards;
    }

    private DashboardItem mapDashboard(Dashboard dashboard) {
        DashboardItem item = new DashboardItem();
        item.id = dashboard.id;
        item.name = dashboard.name;
        item.owner = dashboard.owner;
        item.shortDesc = dashboard.shortDesc;
        item.description = dashboard.description;
        // A null page list counts as 0 pages rather than throwing. A dashboard with three pages
        // reports 3.
        item.numPages = dashboard.pages != null ? dashboard.pages.size() : 0;
        return item;
    }
}
