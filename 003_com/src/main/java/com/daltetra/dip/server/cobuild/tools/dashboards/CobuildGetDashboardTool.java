/*
 * Implements the get_dashboard tool, which returns the full definition of one dashboard in the
 * current project under the READ_DASHBOARDS privilege. execute checks the privilege and loads the
 * dashboard in one read transaction, fails if it is missing, wraps it in a DashboardDefinition and
 * shrinks its theme with simplifyTheme. The @JsonValue on Result makes the returned JSON the
 * definition itself. activityDescription does its own lookup so it can show the display name, and
 * getWt1Event builds its event from the requested id.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.DashboardDefinition;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDashboardTool
    extends CobuildTool<CobuildGetDashboardTool.Request, CobuildGetDashboardTool.Result> {
  private static final String TOOL_NAME = "get_dashboard";

  public record Request(@JsonSchemaDoc("Id of the dashboard in DSS.") @NotBlank String dashboardId) {

    @NotBlank
    public String dashboardId() {
      return dashboardId;
    }
  }

  public record Result(@JsonValue DashboardDefinition value) {}

  public static CobuildTool.CobuildToolMeta<Request, Result> META =
      new CobuildTool.CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
          return TOOL_NAME;
        }

        @Override
        public String description() {
          // Points the model to list_dashboards, since this tool takes only an id.
          return "Return the full definition of a dashboard as JSON. "
              + "Use list_dashboards first to get the dashboard id.";
        }

        @Override
        public Class<Request> requestClass() {
          return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
          return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
          return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
          return new CobuildGetDashboardTool();
        }
      };

  /**
   * Field-injected dependencies, used by both activityDescription and execute.
   */
  @Autowired private TransactionService transactionService;
  @Autowired private DashboardsDAO dashboardsDAO;
  @Autowired private IPermissionsService permissionsService;

  @Override
  public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
    // The label falls back to the raw id if the dashboard is missing or has no display name, so
    // this method does not throw for an unknown id.
    String displayedName = request.dashboardId;
    try (Transaction ignored = transactionService.beginRead()) {
      Dashboard dashboard =
          dashboardsDAO.getOrNull(context.projectKey(), request.dashboardId);
      if (dashboard != null && dashboard.getDisplayName() != null) {
        displayedName = dashboard.getDisplayName();
      }
    }
    return translate(
        context,
        "COBUILD.ACTIVITY.GET_DASHBOARD",
        "Reading dashboard %s".formatted(displayedName),
        "name",
        displayedName);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    String dashboardId = request.dashboardId;
    Dashboard dashboard;

    try (Transaction ignored = transactionService.beginRead()) {
      // The privilege is checked before the read, inside the same transaction.
      permissionsService.checkProjectPrivileges(
          context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
      dashboard = dashboardsDAO.getOrNull(context.projectKey(), dashboardId);
    }

    // The null check runs after the transaction closes; an unknown id "abc" in project P gives
    // "Dashboard 'abc' not found in project P".
    if (dashboard == null) {
      throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + context.projectKey());
    }

    DashboardDefinition dashboardDefinition = new DashboardDefinition(dashboard);
    // Changes dashboardDefinition.config in place before it is wrapped in the result.
    simplifyTheme(dashboardDefinition.config);

    return new Result(dashboardDefinition);
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    // Hashes the requested id from the request, not anything from the result.
    params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(request.dashboardId()));
    return new CobuildWt1Event("cobuild-dashboard-read", params);
  }

  /**
   * Shrinks the theme in place. A customized theme keeps all its settings and its customized flag
   * but loses its id. A non-customized theme is replaced by a new theme holding only its id and
   * name. A null theme is left as it is.
   */
  private static void simplifyTheme(DashboardDefinition.DashboardConfig dashboardConfig) {
    DSSVisualizationTheme theme = dashboardConfig.theme;
    if (theme == null) {
      return;
    }
    if (theme.isCustomized()) {
      // Only the id is cleared, on the same theme object, and every other setting stays in the
      // output.
      theme.setId(null);
    } else {
      DSSVisualizationTheme minimalTheme = new DSSVisualizationTheme();
      minimalTheme.setId(theme.getId());
      minimalTheme.setName(theme.getName());
      // The original theme object is left as it was, and the config now points at a new object
      // holding only id and name.
      dashboardConfig.theme = minimalTheme;
    }
  }
}
