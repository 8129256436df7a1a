/*
 * Implements the create_dashboard tool, which adds a named dashboard to the caller's current
 * project and returns its id and a Markdown link to it. The static META descriptor gives the tool
 * name, the description shown to the model, the required WRITE_DASHBOARDS privilege, the license
 * capability and the permission group, and builds handler instances. execute hands off to
 * createDashboard, which first uses a read transaction to check the privilege, generate an id and
 * resolve the theme, then saves the dashboard in a separate write transaction as the logged-in
 * user. getUpdatedObjects and getWt1Event both derive their output from the id in the returned
 * Result.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.security.AuthCtx;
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
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateDashboardTool
    extends CobuildTool<CobuildCreateDashboardTool.Request, CobuildCreateDashboardTool.Result> {
  private static final String TOOL_NAME = "create_dashboard";

  public record Request(@JsonSchemaDoc("Name of the new dashboard.") @NotBlank String name) {
    @NotBlank
    public String name() {
      return name;
    }
  }

  /**
   * createDashboard only ever returns success as true; any failure reaches the caller as an
   * exception rather than as a false result.
   */
  public record Result(boolean success, String dashboardId, String dashboardLinkMarkdown) {}

  /**
   * Static descriptor that can be read without a handler instance; buildHandler returns a new
   * CobuildCreateDashboardTool every time it is called.
   */
  public static CobuildTool.CobuildToolMeta<Request, Result> META =
      new CobuildTool.CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
          return TOOL_NAME;
        }

        @Override
        public String description() {
          // This text tells the model how to use dashboardLinkMarkdown in its replies, so it must
          // stay consistent with the Result fields.
          return "Create a new dashboard in the current project with a single empty default page. "
              + "Returns dashboardLinkMarkdown, the dashboard name already formatted as a standard Markdown link. "
              + "In final replies, use this value verbatim inline as the dashboard name inside a natural sentence; "
              + "never present it on a separate Link/URL line. "
              + "Use patch_dashboard to add tiles or pages afterwards.";
        }

        @Override
        public Class<Request> requestClass() {
          return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
          // The same privilege is checked again inside createDashboard before any id is generated.
          return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
          return List.of(profile -> profile.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
          return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
          return new CobuildCreateDashboardTool();
        }
      };

  /**
   * These are field-injected, so a handler has them only after injection; execute uses all five
   * through createDashboard.
   */
  @Autowired private TransactionService transactionService;
  @Autowired private DashboardsService dashboardsService;
  @Autowired private IPermissionsService permissionsService;
  @Autowired private GeneralSettingsDAO generalSettingsDAO;
  @Autowired private DSSVisualizationThemeDAO themeDAO;

  @Override
  public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
    return translate(
        context,
        "COBUILD.ACTIVITY.CREATE_DASHBOARD",
        "Creating dashboard %s".formatted(request.name),
        "name",
        request.name);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    return createDashboard(context, request.name());
  }

  @Override
  public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
    return List.of(
        CobuildTaggableObjectChange.created(
            new TaggableObjectsService.TaggableObjectRef(
                context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId)));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    // Sends the id through dkuHashCode under the "dashboardh" key instead of sending the raw id.
    params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(result.dashboardId()));
    return new CobuildWt1Event("cobuild-dashboard-create", params);
  }

  private Result createDashboard(ToolExecutionContext context, String name) throws Exception {
    String projectKey = context.projectKey();
    AuthCtx authCtx = context.authCtx();
    String dashboardId;
    DSSVisualizationTheme defaultTheme;

    // The privilege check, id generation and theme lookup share one read transaction, which is
    // closed before the write transaction opens.
    try (Transaction ignored = transactionService.beginRead()) {
      permissionsService.checkProjectPrivileges(
          context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
      // The id is generated here but used only by the save in the later write transaction.
      dashboardId = dashboardsService.generateUniqueId(projectKey);

      String themeId = generalSettingsDAO.read().selectedDSSVisualizationThemeId;
      // A null, empty or whitespace-only setting falls back to the fixed default theme id.
      if (StringUtils.isBlank(themeId)) {
        themeId = "__dku_dss_default_theme__";
      }
      // getOrNull can return null when no theme has this id, and the dashboard is then saved with
      // a null theme.
      defaultTheme = themeDAO.getOrNull(themeId);
    }

    Dashboard dashboard = new Dashboard();
    dashboard.id = dashboardId;
    dashboard.projectKey = projectKey;
    dashboard.name = name;
    // The caller becomes the owner, taken from the same AuthCtx that the write transaction runs
    // as.
    dashboard.owner = authCtx.getIdentifier();
    dashboard.theme = defaultTheme;
    // Tags the dashboard as created now by this conversation and run.
    dashboard.cobuildTags =
        TaggableObjectsService.CobuildTags.createdNow(context.conversationId(), context.runId());

    // If save or commit throws, try-with-resources closes the transaction without reaching commit
    // and the exception propagates.
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      dashboardsService.save(dashboard, true);
      // The commit message names the new id, passed through withCobuildCommitPrefix.
      t.commit(withCobuildCommitPrefix("created dashboard %s".formatted(dashboardId)));
    }

    // No pages are set on this object here, so a page id exists only if save added pages;
    // otherwise the link gets a null page id.
    boolean hasDefaultPage = dashboard.pages != null && !dashboard.pages.isEmpty();
    String pageId = hasDefaultPage ? dashboard.pages.get(0).id : null;
    // The link text uses getDisplayName rather than the raw request name.
    String dashboardName = dashboard.getDisplayName();
    return new Result(
        true,
        dashboardId,
        CobuildMarkdown.dashboardLinkMarkdown(
            projectKey, dashboardId, dashboardName, pageId));
  }
}
