/*
 * Changes whether one dashboard page shows its title, then saves the dashboard. execute re-checks
 * the dashboard-write privilege and loads the dashboard inside a read transaction, applies the
 * page change in memory after that transaction closes, then saves in a write transaction opened as
 * the logged-in user and commits with a message naming the page. The Result links to the dashboard
 * by its display name, getUpdatedObjects reports the dashboard as updated, and getWt1Event sends
 * only a hash of the dashboard id.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateDashboardPageTool extends CobuildTool<CobuildUpdateDashboardPageTool.Request, CobuildUpdateDashboardPageTool.Result> {

    public static final String TOOL_NAME = "update_dashboard_page";

    /**
     * showTitle is a primitive boolean, so it cannot be null and carries no constraint;
     * dashboardId and pageId must be non-blank.
     */
    @SuppressWarnings("unused")
    public record Request(
            @JsonSchemaDoc("ID of the dashboard in DSS.")
            @NotBlank
            String dashboardId,
            @JsonSchemaDoc("ID of the dashboard page to update.")
            @NotBlank
            String pageId,
            @JsonSchemaDoc("Whether the page title is displayed. Updating this setting also reflows the page tiles.")
            boolean showTitle
    ) {}

    /**
     * Echoes the request values and adds a markdown link to the updated page that uses the
     * dashboard's display name.
     */
    public record Result(
            String dashboardId,
            String dashboardLinkMarkdown,
            String pageId,
            boolean showTitle
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update dashboard page properties. Currently supports showTitle to show or hide the page title and reflow its tiles. Use this instead of patch_dashboard for page title visibility.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Only dashboard-write is declared here; execute checks the same privilege again
            // against the caller's auth context.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(u -> u.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request input) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildUpdateDashboardPageTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private IPermissionsService permissionsService;

    public CobuildUpdateDashboardPageTool() {
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        String dashboardId = request.dashboardId();
        String pageId = request.pageId();
        // The page id serves as the link text because the dashboard has not been loaded when the
        // activity messages are built; the final Result link uses the display name instead.
        String pageLink = CobuildMarkdown.dashboardLinkMarkdown(projectKey, dashboardId, pageId, pageId);

        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.UPDATE_DASHBOARD_PAGE.STARTED",
                        "**Updating** page %s".formatted(pageLink),
                        "pageLink", pageLink
                ),
                ignored -> translate(context,
                        "COBUILD.ACTIVITY.UPDATE_DASHBOARD_PAGE.COMPLETED",
                        "**Updated** page %s".formatted(pageLink),
                        "pageLink", pageLink
                )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Dashboard dashboard;
        try (Transaction ignored = transactionService.beginRead()) {
            // The explicit check runs before the dashboard is loaded, so a caller without the
            // privilege fails without reading the dashboard.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            dashboard = dashboardsService.getOrNull(context.projectKey(), request.dashboardId());
        }
        // The null check happens after the read transaction has closed; an unknown dashboard id
        // aborts before anything is changed or saved.
        if (dashboard == null) {
            throw new IllegalArgumentException("Dashboard '" + request.dashboardId() + "' not found");
        }

        // Per the tool description, this toggles title visibility and reflows the page's tiles; it
        // works on the in-memory copy only until the save below.
        dashboard.updateShowTitle(request.pageId(), request.showTitle());

        // The write transaction is opened as the logged-in user, so the commit is recorded under
        // that user; leaving the block without commit happens only if save throws.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            dashboardsService.save(dashboard, false);
            transaction.commit("updated title visibility for dashboard page %s".formatted(request.pageId()));
        }

        return new Result(
                request.dashboardId(),
                CobuildMarkdown.dashboardLinkMarkdown(context.projectKey(), request.dashboardId(), dashboard.getDisplayName(), request.pageId()),
                request.pageId(),
                request.showTitle()
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports exactly one change, the dashboard itself as updated, so callers tracking
        // taggable objects know to refresh it.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the dashboard id is sent, under the property name dashboardh, so the raw
        // id is not part of the event.
        params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(request.dashboardId()));
        return new CobuildWt1Event("cobuild-dashboard-page-update", params);
    }
}
