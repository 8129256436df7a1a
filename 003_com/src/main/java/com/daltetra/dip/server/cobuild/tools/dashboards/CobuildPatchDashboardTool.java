/*
 * Applies a JSON Patch to one stored dashboard and reports which of its pages changed. The work
 * runs in a fixed order: check the write privilege and load the dashboard in a read transaction,
 * deep-copy it, patch a definition view and copy the result back, resolve a referenced theme, then
 * save in a write transaction. Only after the save does it compare the copy with the patched
 * dashboard, page by page, to build the result. META supplies the tool's name, description,
 * request type, required privileges and a factory for new handler instances.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.DashboardDefinition;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/** Applies an RFC 6902 JSON Patch to a dashboard and reports which pages changed. */
public class CobuildPatchDashboardTool extends CobuildTool<CobuildPatchDashboardTool.Request, CobuildPatchDashboardTool.Result> {

  /**
   * Name returned by META.toolName().
   */
  private static final String TOOL_NAME = "patch_dashboard";

  /**
   * High-level page change kinds derived by comparing pages before and after, not JSON Patch
   * operation names. One page can carry several at once, such as EDIT together with MOVE.
   */
  public enum PageChangeOperation {
    ADD,
    REMOVE,
    EDIT,
    MOVE
  }

  public static class PatchedDashboard {
    public String dashboardId;
    public String dashboardName;
    @Nullable
    public String dashboardLinkMarkdown;
    public Map<String, PatchedPage> updatedPages;

    PatchedDashboard(Dashboard before, Dashboard after, JsonArray patch) {
      this.dashboardId = after.id;
      this.dashboardName = after.getDisplayName();
      // Passing a null page id gives a link to the dashboard root rather than to one page.
      this.dashboardLinkMarkdown = CobuildMarkdown.dashboardLinkMarkdown(after.projectKey, after.id, this.dashboardName, null);
      this.updatedPages = findUpdatedPages(before, after, patch);
    }

    /**
     * Matches pages by id across both versions and records each changed page under its id.
     * Example: before [A,B,C], after [B,A',D] with A' edited gives B MOVE (index 1 to 0), A EDIT
     * and MOVE (0 to 1), D ADD and C REMOVE. Pages still present come first, in their new order,
     * followed by removed pages in their old order.
     */
    private static Map<String, PatchedPage> findUpdatedPages(Dashboard before, Dashboard after, JsonArray patch) {
      DashboardPageIndex beforePageIndex = indexPagesById(before);
      DashboardPageIndex afterPageIndex = indexPagesById(after);
      Map<String, PatchedPage> updatedPages = new LinkedHashMap<>();

      // Check for added, edited or moved pages
      for (String afterPageId : afterPageIndex.pagesById().keySet()) {
        DashboardPage afterPage = afterPageIndex.pagesById().get(afterPageId);
        DashboardPage beforePage = beforePageIndex.pagesById().get(afterPageId);
        EnumSet<PageChangeOperation> operations = EnumSet.noneOf(PageChangeOperation.class);
        // A new page gets only ADD: the else-if keeps EDIT off it, and the MOVE test below needs
        // an old page.
        if (beforePage == null) {
          operations.add(PageChangeOperation.ADD);
        } else if (!JSON.jsonEquals(afterPage, beforePage)) {
          operations.add(PageChangeOperation.EDIT);
        }
        // Positions are boxed Integers, so equals() is needed; comparing them with != would check
        // identity and could report a MOVE for an unchanged index.
        if (beforePage != null && !afterPageIndex.indexById().get(afterPage.id).equals(beforePageIndex.indexById().get(afterPage.id))) {
          operations.add(PageChangeOperation.MOVE);
        }
        if (!operations.isEmpty()) {
          // An added or kept page is described from the patched dashboard at its new position.
          PatchedPage newPage = new PatchedPage(after, afterPageIndex.indexById().get(afterPage.id), operations);
          updatedPages.put(afterPage.id, newPage);
        }
      }

      // Check for deleted pages
      for (String beforePageId : beforePageIndex.pagesById().keySet()) {
        // Ids present after the patch were handled above, so this loop never overwrites an entry.
        DashboardPage afterPage = afterPageIndex.pagesById().get(beforePageId);
        if (afterPage == null) {
          // A removed page exists only in the old dashboard, so its label and index come from
          // there.
          PatchedPage deletedPage = new PatchedPage(before, beforePageIndex.indexById().get(beforePageId), EnumSet.of(PageChangeOperation.REMOVE));
          updatedPages.put(beforePageId, deletedPage);
        }
      }

      return updatedPages;
    }

    /**
     * Builds both lookups in one pass over the page list. If two pages share an id, the later one
     * replaces the earlier in both maps.
     */
    private static DashboardPageIndex indexPagesById(Dashboard dashboard) {
      Map<String, DashboardPage> pagesById = new LinkedHashMap<>();
      Map<String, Integer> indexById = new LinkedHashMap<>();
      for (int i = 0; i < dashboard.pages.size(); i++) {
        DashboardPage page = dashboard.pages.get(i);
        pagesById.put(page.id, page);
        indexById.put(page.id, i);
      }
      return new DashboardPageIndex(pagesById, indexById);
    }

    private record DashboardPageIndex(Map<String, DashboardPage> pagesById, Map<String, Integer> indexById) {}
  }

  public static class PatchedPage {
    public String pageId;
    public String newPageName;
    @Nullable
    public String dashboardLinkMarkdown;
    public Set<PageChangeOperation> operations;

    /**
     * pageIndex must be a valid position in dashboard.pages; List.get throws for one out of range.
     * A null page or a page without an id is rejected with IllegalArgumentException.
     */
    PatchedPage(Dashboard dashboard, int pageIndex, Set<PageChangeOperation> operations) {
      DashboardPage page = dashboard.pages.get(pageIndex);
      if (page == null || page.id == null) {
        throw new IllegalArgumentException("Page " + pageIndex + " does not exist");
      }
      this.pageId = page.id;
      var pageLabel = getPageLabel(page, pageIndex);
      this.newPageName = pageLabel;
      // Removed pages get no link because the page no longer exists to point at.
      this.dashboardLinkMarkdown = operations.contains(PageChangeOperation.REMOVE)
        ? null
        : CobuildMarkdown.dashboardLinkMarkdown(dashboard.projectKey, dashboard.id, pageLabel, page.id);
      // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the empty
      // case builds a new empty set instead.
      this.operations = operations.isEmpty() ? EnumSet.noneOf(PageChangeOperation.class) : EnumSet.copyOf(operations);
    }

    /**
     * Falls back from displayedTitle to title, then to a one-based position label, so index 2
     * gives "Page 3".
     */
    private static String getPageLabel(DashboardPage page, int pageIndex) {
      if (page.displayedTitle != null) {
        return page.displayedTitle;
      } else if (page.title != null) {
        return page.title;
      }
      return "Page " + (pageIndex + 1);
    }

  }

  /**
   * The patch arrives as a Jackson ArrayNode; execute turns it into a Gson JsonArray before
   * applying it.
   */
  public record Request(
    @JsonSchemaDoc("Id of the dashboard in DSS.") @NotBlank String dashboardId,
    @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
    @NotNull @JsonArrayNode ArrayNode patch) {
  }

  /**
   * success is true whenever a Result is returned; failures surface as exceptions instead.
   */
  public record Result(boolean success, PatchedDashboard patchedDashboard) {}

  public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return """
        Apply a JSON Patch (RFC 6902) to a dashboard's structure and configuration: pages, sections, tile layout, adding/removing tiles, dashboard metadata, theme, and navigation/settings.
        DO NOT use this to edit the contents of an insight (chart) tile or the content of any other tile in a dashboard.
        Use get_dashboard first to understand the structure, then provide a patch array with RFC 6902 operation names in lowercase: add, remove, replace, move, copy, or test.
        After a successful call, use the returned patchedDashboard object to summarize changes:
        - patchedDashboard.dashboardId is the patched dashboard id.
        - patchedDashboard.dashboardName is the patched dashboard display name.
        - patchedDashboard.dashboardLinkMarkdown is a Markdown link to the dashboard root using DSS taggable-object syntax; use it when dashboard-level properties changed, including when page-level changes also happened.
        - patchedDashboard.updatedPages is a map keyed by page id, containing pages that were added, removed, moved, or content-modified.
        Each patchedDashboard.updatedPages entry is a PatchedPage:
        - pageId is the changed dashboard page id.
        - newPageName is the displayed page name; for removed pages, it is the page name before the patch.
        - dashboardLinkMarkdown is a Markdown link to the changed page when the page still exists, and null for removed pages. Use it inline in final replies about existing pages; never output it as a standalone link.
        - operations contains high-level page change types, not JSON Patch operation names. Possible values include ADD, REMOVE, EDIT, or MOVE.
        In the final reply, provide a concise summary of the dashboard and page changes. For every changed existing page mentioned, write a sentence or bullet that contains both the page's dashboardLinkMarkdown and a concrete description of what changed, based on the user's request and operations. For removed pages, mention the page name and that it was removed, without adding a page link. If several operations changed the same page, group them under that page link while still mentioning the individual operation types.
        """;
    }

    @Override
    public Class<Request> requestClass() {
      return Request.class;
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
      // Project-level privilege the caller must hold; loadDashboard checks the same privilege
      // again before reading.
      return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
      // The user's licensed profile must also allow writing dashboards.
      return List.of(profile -> profile.mayWriteDashboards);
    }

    @Override
    public CobuildToolPermissionDefinition getToolPermissionDefinition() {
      return CobuildPermissionGroups.definitionForGroup("edit_project");
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildPatchDashboardTool();
    }
  };

  @Autowired
  private TransactionService transactionService;
  @Autowired
  private DashboardsService dashboardsService;
  @Autowired
  private DSSVisualizationThemeDAO themeDAO;
  @Autowired
  private IPermissionsService permissionsService;

  @Override
  public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
    // Translation key with an English fallback and the dashboard id as its parameter.
    return translate(
      context,
      "COBUILD.ACTIVITY.PATCH_DASHBOARD",
      "Updating dashboard %s".formatted(request.dashboardId),
      "dashboard",
      request.dashboardId
    );
  }

  @Override
  public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
    // Reports the dashboard as updated, using the project from the context and the id taken from
    // the result.
    return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
      context.projectKey(),
      ITaggingService.TaggableType.DASHBOARD,
      result.patchedDashboard.dashboardId)));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    // Only a hash of the dashboard id goes into the event parameters.
    params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(result.patchedDashboard.dashboardId));
    return new CobuildWt1Event("cobuild-dashboard-save", params);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    String dashboardId = request.dashboardId();
    // Converts between the two JSON libraries by serializing the Jackson array to text and parsing
    // it as Gson.
    JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
    
    PatchedDashboard patchedDashboard = patchDashboard(context, dashboardId, patch);
    
    return new Result(true, patchedDashboard);
  }

 private PatchedDashboard patchDashboard(
    ToolExecutionContext context,
    String dashboardId,
    JsonArray patch
  ) throws Exception {
    String projectKey = context.projectKey();
    
    Dashboard dashboard = loadDashboard(context, projectKey, dashboardId);
    // The copy must be taken before patching because the patch and theme steps change the loaded
    // object in place; without the copy, the later comparison would see no changed pages.
    Dashboard dashboardBefore = JSON.deepCopy(dashboard);

    applyPatchAndThemeResolution(dashboard, patch);

    // Saving happens before the comparison, so if the save throws, no change summary is built.
    saveDashboard(context, dashboard, dashboardId);
    
    return new PatchedDashboard(dashboardBefore, dashboard, patch);
  }


  private Dashboard loadDashboard(ToolExecutionContext context, String projectKey, String dashboardId) throws Exception {
    Dashboard dashboard;
    try (Transaction ignored = transactionService.beginRead()) {
      // Runs before the read, so a caller without WRITE_DASHBOARDS fails before the dashboard is
      // fetched.
      permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
      dashboard = dashboardsService.getOrNull(projectKey, dashboardId);
    }

    if (dashboard == null) {
      // A missing dashboard stops the tool before any patching.
      throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + projectKey);
    }

    // Sets the project key and id on the loaded object, since the markdown links and the save read
    // them from it.
    dashboard.projectKey = projectKey;
    dashboard.id = dashboardId;
    
    return dashboard;
  }

  private void applyPatchAndThemeResolution(Dashboard dashboard, JsonArray patch) throws Exception {
    // Patch paths address the JSON form of this DashboardDefinition rather than the Dashboard, and
    // update() copies the patched values back onto the dashboard.
    DashboardDefinition originalDefinition = new DashboardDefinition(dashboard);
    DashboardDefinition patchedDefinition = JSONPatchUtils.applyJsonPatch(originalDefinition, patch, DashboardDefinition.class);

    patchedDefinition.update(dashboard);
    // Runs after the patch so that a theme id the patch introduced or changed is resolved before
    // saving.
    resolveThemeById(dashboard);
  }

  private void saveDashboard(ToolExecutionContext context, Dashboard dashboard, String dashboardId) throws Exception {
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
      // Tags the dashboard with the conversation and run ids before save(), so the tags are stored
      // with it.
      TaggableObjectsService.CobuildTags.markAsUpdatedByCobuild(dashboard, context.conversationId(), context.runId());
      dashboardsService.save(dashboard, false);
      // The commit message names the dashboard and carries the prefix added by
      // withCobuildCommitPrefix.
      t.commit(withCobuildCommitPrefix("patched dashboard %s".formatted(dashboardId)));
    }
  }

  /** If the dashboard references a non-customized theme by id, replace the inline theme object with the stored theme definition. */
  private void resolveThemeById(Dashboard dashboard) throws Exception {
    // A theme is fetched only when one is set, it names an id and it is not marked customized, so
    // customized inline themes are kept as they are.
    boolean shouldFetchTheme = dashboard.theme != null
      && dashboard.theme.getId() != null
      && !dashboard.theme.isCustomized();
    if (!shouldFetchTheme) {
      return;
    }

    try (Transaction ignored = transactionService.beginRead()) {
      DSSVisualizationTheme resolved = themeDAO.getOrNull(dashboard.theme.getId());
      // If no stored theme has that id, the inline theme is left unchanged and no error is raised.
      if (resolved != null) {
        dashboard.theme = resolved;
      }
    }

  }
}
