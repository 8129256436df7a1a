/*
 * Applies an RFC 6902 JSON Patch from a tool request to a stored dashboard and returns a per-page
 * summary of what changed. execute first runs four static validators over the raw patch, which
 * reject filter-field writes, unsupported insight tile types, image tiles or imageId writes, and
 * page showTitle writes. None of them touches storage. patchDashboard then loads the dashboard
 * after a WRITE_DASHBOARDS check, deep-copies it, applies the patch through DashboardDefinition,
 * re-resolves and reapplies the theme, and saves it in a write transaction. PatchedDashboard diffs
 * the deep copy against the patched object by page id. An empty patch skips both patching and
 * saving.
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
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildDashboardUtils;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool handler for patch_dashboard. Instances come from META.buildHandler and rely on the
 * autowired services below, so execute is only usable once those are injected.
 */
public class CobuildPatchDashboardTool extends CobuildTool<CobuildPatchDashboardTool.Request, CobuildPatchDashboardTool.Result> {

    public static final String TOOL_NAME = "patch_dashboard";
    /**
     * Page-level keys that may not be written. They are matched both as the fifth path segment and
     * as top-level keys of page objects inside add or replace values.
     */
    private static final Set<String> NON_PATCHABLE_DASHBOARD_FILTER_FIELDS = Set.of(
        "enableCrossFilters",
        "filters",
        "filtersParams"
    );
    private static final String DASHBOARD_FILTERS_CREATION_OR_UPDATE_NOT_SUPPORTED_MESSAGE =
        "Creating or modifying dashboard filter configuration by specifying filter fields is not supported by this tool. " +
        "Explain to the user how to create or edit dashboard filters in the DSS UI.";
    /**
     * insightType values accepted for INSIGHT tiles. Any other value, including a missing one
     * (read as the empty string), is rejected.
     */
    private static final Set<String> PATCHABLE_INSIGHT_TILE_TYPES = Set.of(
        "chart",
        "dataset_table",
        "article"
    );
    private static final String INSIGHT_TILE_CREATION_OR_UPDATE_NOT_SUPPORTED_MESSAGE =
        "Creating insight tiles other than chart or dataset_table is not supported by this tool. " +
        "Use instanciate_tile_for_insight to create a chart or dataset_table tile.";
    private static final String PAGE_TITLE_VISIBILITY_UPDATE_NOT_SUPPORTED_MESSAGE =
        "Updating page title visibility is not supported by this tool. " +
        "Use update_dashboard_page instead.";
    private static final String IMAGE_TILE_CREATION_OR_IMAGE_UPDATE_NOT_SUPPORTED_MESSAGE =
        "Creating image tiles or setting an image tile's imageId is not supported by this tool. " +
        "Existing image tiles can be moved, copied, removed, or have their normal tile properties updated.";

    /**
     * High-level page change kinds reported to the caller. They are derived by diffing pages, not
     * copied from the RFC 6902 op names.
     */
    public enum PageChangeOperation {
        ADD,
        REMOVE,
        EDIT,
        MOVE
    }

    /**
     * Summary of a patch call. Every field is computed once in the constructor from the before and
     * after dashboards.
     */
    public static class PatchedDashboard {
        public String dashboardId;
        public String dashboardName;
        public @Nullable String dashboardLinkMarkdown;
        public Map<String, PatchedPage> updatedPages;

        PatchedDashboard(Dashboard before, Dashboard after, JsonArray patch) {
            this.dashboardId = after.id;
            this.dashboardName = after.getDisplayName();
            this.dashboardLinkMarkdown = CobuildMarkdown.dashboardLinkMarkdown(after.projectKey, after.id, this.dashboardName, null);
            this.updatedPages = findUpdatedPages(before, after, patch);
        }

        /**
         * Matches pages by id rather than by position. A page missing from before is ADD, a page
         * whose JSON differs is EDIT, and a page whose index changed is MOVE, so one page can be
         * EDIT and MOVE at once. Example: before [A,B,C] and after [B,C,D] with unchanged contents
         * gives B MOVE (1→0), C MOVE (2→1), D ADD and A REMOVE. Entries follow the after-page
         * order, and removed pages are appended last.
         */
        private static Map<String, PatchedPage> findUpdatedPages(Dashboard before, Dashboard after, JsonArray patch) {
            var beforePageIndex = indexPagesById(before);
            var afterPageIndex = indexPagesById(after);
            Map<String, PatchedPage> updatedPages = new LinkedHashMap<>();

            for (String afterPageId : afterPageIndex.pagesById().keySet()) {
                DashboardPage afterPage = afterPageIndex.pagesById().get(afterPageId);
                DashboardPage beforePage = beforePageIndex.pagesById().get(afterPageId);
                EnumSet<PageChangeOperation> operations = EnumSet.noneOf(PageChangeOperation.class);
                if (beforePage == null) {
                    operations.add(PageChangeOperation.ADD);
                } else if (!JSON.jsonEquals(afterPage, beforePage)) {
                    operations.add(PageChangeOperation.EDIT);
                }
                // Indexes are compared as absolute positions, so inserting one page at the front
                // marks every later surviving page as MOVE.
                if (beforePage != null && !afterPageIndex.indexById().get(afterPage.id).equals(beforePageIndex.indexById().get(afterPage.id))) {
                    operations.add(PageChangeOperation.MOVE);
                }
                if (!operations.isEmpty()) {
                    PatchedPage newPage = new PatchedPage(after, afterPageIndex.indexById().get(afterPage.id), operations);
                    updatedPages.put(afterPage.id, newPage);
                }
            }
            // Removed pages are built from the before dashboard and their old index, so their
            // label is the pre-patch name.
            for (String beforePageId : beforePageIndex.pagesById().keySet()) {
                DashboardPage afterPage = afterPageIndex.pagesById().get(beforePageId);
                if (afterPage == null) {
                    PatchedPage deletedPage = new PatchedPage(before, beforePageIndex.indexById().get(beforePageId), EnumSet.of(PageChangeOperation.REMOVE));
                    updatedPages.put(beforePageId, deletedPage);
                }
            }

            return updatedPages;
        }

        /**
         * Expects a non-null pages list. With duplicate ids, the later page and its index
         * overwrite the earlier ones in both maps.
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

        /**
         * Two parallel views keyed by page id: the page object, and its position in
         * dashboard.pages.
         */
        private record DashboardPageIndex(Map<String, DashboardPage> pagesById, Map<String, Integer> indexById) {
        }
    }

    /**
     * Per-page entry of PatchedDashboard.updatedPages, keyed by the same page id.
     */
    public static class PatchedPage {
        public String pageId;
        public String newPageName;
        public @Nullable String dashboardLinkMarkdown;
        public Set<PageChangeOperation> operations;

        /**
         * The page is read by position from the dashboard passed in. For removals that is the
         * before dashboard, so the index refers to the pre-patch list. A page without an id raises
         * IllegalArgumentException.
         */
        PatchedPage(Dashboard dashboard, int pageIndex, Set<PageChangeOperation> operations) {
            DashboardPage page = dashboard.pages.get(pageIndex);
            if (page == null || page.id == null) {
                throw new IllegalArgumentException("Page " + pageIndex + " does not exist");
            }
            this.pageId = page.id;
            String pageLabel = getPageLabel(page, pageIndex);
            this.newPageName = pageLabel;
            // Removed pages get no link, because the target page no longer exists in the saved
            // dashboard.
            this.dashboardLinkMarkdown = operations.contains(PageChangeOperation.REMOVE)
                ? null
                : CobuildMarkdown.dashboardLinkMarkdown(dashboard.projectKey, dashboard.id, pageLabel, page.id);
            // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, hence
            // the separate empty branch.
            this.operations = operations.isEmpty() ? EnumSet.noneOf(PageChangeOperation.class) : EnumSet.copyOf(operations);
        }

        /**
         * The label falls back from displayedTitle to title, then to a 1-based ordinal. For
         * example, an untitled page at index 2 becomes "Page 3".
         */
        private static String getPageLabel(DashboardPage page, int pageIndex) {
            if (page.displayedTitle != null) {
                return page.displayedTitle;
            }
            if (page.title != null) {
                return page.title;
            }
            return "Page " + (pageIndex + 1);
        }
    }

    /**
     * The patch arrives as a Jackson ArrayNode checked to be a JSON array. execute converts it to
     * Gson before validating and applying it.
     */
    public record Request(
        @JsonSchemaDoc("Id of the dashboard in DSS.")
        @NotBlank String dashboardId,
        @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
        @NotNull @JsonArrayNode ArrayNode patch
    ) {
    }

    /**
     * Wraps the summary so it can be serialized as the tool's response and read by
     * getUpdatedObjects and getWt1Event.
     */
    public record Result(PatchedDashboard patchedDashboard) {}

    /**
     * Static tool metadata and factory. It requires the project WRITE_DASHBOARDS privilege and a
     * licensed profile with mayWriteDashboards.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Instruction text shown to the calling model. Several restrictions it states are
            // enforced by the validate methods run at the start of execute.
            return """
                Apply a JSON Patch (RFC 6902) to a dashboard's structure and configuration: pages, sections, tile layout, adding/removing tiles, dashboard metadata, theme, and navigation/settings.
                DO NOT use this to edit the contents of an insight (chart) tile or the content of any other tile in a dashboard.
                Do not generate dashboard filter configuration in JSON Patch values or target filter fields directly. Copying an existing page is allowed and preserves its existing filter configuration. If requested, explain how to create or edit dashboard filters in the DSS UI.
                Only chart and dataset_table insight tiles can be created. Create them with instanciate_tile_for_insight, then add its returned unsavedTile with this tool. Do not construct insight tiles directly in patch values.
                Do not create IMAGE tiles or set an image tile's imageId. Existing IMAGE tiles may be moved, copied, removed, or have their normal tile properties updated, including layout and styling.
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
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission group is fixed to edit_project whatever the request, which may be
            // null here.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Returns a fresh handler on each call, so handler fields are never shared between
            // executions.
            return new CobuildPatchDashboardTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private DSSVisualizationThemeDAO themeDAO;
    @Autowired private CobuildDashboardUtils cobuildDashboardUtils;
    @Autowired private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        String dashboardId = request.dashboardId;
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.PATCH_DASHBOARD.STARTED", "**Updating** dashboard [%s](DASHBOARD:%s.%s)".formatted(dashboardId, projectKey, dashboardId), "dashboard", dashboardId, "projectKey", projectKey),
            result -> translate(context, "COBUILD.ACTIVITY.PATCH_DASHBOARD.COMPLETED", "**Updated** dashboard [%s](DASHBOARD:%s.%s)".formatted(dashboardId, projectKey, dashboardId), "dashboard", dashboardId, "projectKey", projectKey)
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // The dashboard is reported as updated on every successful result, including empty patches
        // that saved nothing.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.patchedDashboard.dashboardId)));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The telemetry event carries a hash of the dashboard id under "dashboardh" rather than
        // the id itself.
        params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(result.patchedDashboard.dashboardId));
        return new CobuildWt1Event("cobuild-dashboard-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String dashboardId = request.dashboardId();
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        validateNoNonPatchableDashboardFilterUpdates(patch);
        validateNoNonPatchableInsightTileUpdates(patch);
        validateNoImageTileCreationOrImageIdUpdates(patch);
        validateNoPageTitleVisibilityUpdates(patch);
        PatchedDashboard patchedDashboard = patchDashboard(context, dashboardId, patch);
        return new Result(patchedDashboard);
    }

    /**
     * Non-object patch elements are skipped by all four validators and left for the patch
     * application to reject or accept.
     */
    static void validateNoNonPatchableDashboardFilterUpdates(JsonArray patch) {
        for (JsonElement operation : patch) {
            if (operation.isJsonObject() && isNonPatchableDashboardFilterUpdate(operation.getAsJsonObject())) {
                throw new CobuildToolValidationException(DASHBOARD_FILTERS_CREATION_OR_UPDATE_NOT_SUPPORTED_MESSAGE);
            }
        }
    }

    static void validateNoNonPatchableInsightTileUpdates(JsonArray patch) {
        for (JsonElement operation : patch) {
            if (operation.isJsonObject() && isNonPatchableInsightTileUpdate(operation.getAsJsonObject())) {
                throw new CobuildToolValidationException(INSIGHT_TILE_CREATION_OR_UPDATE_NOT_SUPPORTED_MESSAGE);
            }
        }
    }

    static void validateNoImageTileCreationOrImageIdUpdates(JsonArray patch) {
        for (JsonElement operation : patch) {
            if (operation.isJsonObject() && isImageTileCreationOrImageIdUpdate(operation.getAsJsonObject())) {
                throw new CobuildToolValidationException(IMAGE_TILE_CREATION_OR_IMAGE_UPDATE_NOT_SUPPORTED_MESSAGE);
            }
        }
    }

    static void validateNoPageTitleVisibilityUpdates(JsonArray patch) {
        for (JsonElement operation : patch) {
            if (operation.isJsonObject() && isPageTitleVisibilityUpdate(operation.getAsJsonObject())) {
                throw new CobuildToolValidationException(PAGE_TITLE_VISIBILITY_UPDATE_NOT_SUPPORTED_MESSAGE);
            }
        }
    }

    /**
     * Every op except test is rejected when its target path is exactly a numbered page's
     * showTitle. Only the path is inspected, so a copy or move that writes into showTitle is
     * caught by its target.
     */
    private static boolean isPageTitleVisibilityUpdate(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        return ("add".equals(operationType)
            || "replace".equals(operationType)
            || "remove".equals(operationType)
            || "move".equals(operationType)
            || "copy".equals(operationType))
            && isPageTitleVisibilityPath(getPatchOperationString(operation, "path"));
    }

    /**
     * split with limit -1 keeps trailing empty segments. "/config/pages/0/showTitle" gives 5
     * segments and matches, while "/config/pages/0/showTitle/" gives 6 and does not. The "-"
     * append index fails the digits test.
     */
    private static boolean isPageTitleVisibilityPath(String path) {
        String[] pathSegments = path.split("/", -1);
        return pathSegments.length == 5
            && "".equals(pathSegments[0])
            && "config".equals(pathSegments[1])
            && "pages".equals(pathSegments[2])
            && pathSegments[3].matches("\\d+")
            && "showTitle".equals(pathSegments[4]);
    }

    /**
     * Rejects either a direct write to an imageId field or any add or replace value that contains
     * an IMAGE tile.
     */
    private static boolean isImageTileCreationOrImageIdUpdate(JsonObject operation) {
        return isImageIdUpdate(operation) || containsImageTileInValue(operation);
    }

    /**
     * Matches imageId at any depth because only the path suffix is checked. remove is not in the
     * list, so deleting an imageId passes this check.
     */
    private static boolean isImageIdUpdate(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        return ("add".equals(operationType)
            || "replace".equals(operationType)
            || "move".equals(operationType)
            || "copy".equals(operationType))
            && getPatchOperationString(operation, "path").endsWith("/imageId");
    }

    /**
     * move and copy carry no value, which is why existing image tiles can still be moved or
     * copied.
     */
    private static boolean containsImageTileInValue(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        if (!"add".equals(operationType) && !"replace".equals(operationType)) {
            return false;
        }

        JsonElement value = operation.get("value");
        return value != null && !value.isJsonNull() && containsImageTile(value);
    }

    /**
     * Recursive search through arrays and object members for any object whose tileType is "IMAGE".
     * Replacing a whole page that already contains an image tile is therefore rejected, even
     * though moving that page is allowed.
     */
    private static boolean containsImageTile(JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                if (containsImageTile(element)) {
                    return true;
                }
            }
            return false;
        }

        if (!value.isJsonObject()) {
            return false;
        }

        JsonObject object = value.getAsJsonObject();
        if ("IMAGE".equals(getPatchOperationString(object, "tileType"))) {
            return true;
        }

        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            if (containsImageTile(member.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a direct insightType write outside the allowed set, or any add or replace value that
     * holds an INSIGHT tile of another type.
     */
    private static boolean isNonPatchableInsightTileUpdate(JsonObject operation) {
        return isNonPatchableInsightTileOperation(operation) || containsNonPatchableInsightTilesInValue(operation);
    }

    /**
     * Example: add to "/config/pages/0/grid/tiles/3/insightType" passes with value "chart". It is
     * rejected for any other string, for a number such as 5 (read as "5"), for an object, or for a
     * missing value.
     */
    private static boolean isNonPatchableInsightTileOperation(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        return ("add".equals(operationType) || "replace".equals(operationType))
            && isNonPatchableInsightTypePath(getPatchOperationString(operation, "path"))
            && isNonPatchableInsightTypeValue(operation.get("value"));
    }

    private static boolean containsNonPatchableInsightTilesInValue(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        if (!"add".equals(operationType) && !"replace".equals(operationType)) {
            return false;
        }

        JsonElement value = operation.get("value");
        return value != null && !value.isJsonNull() && containsNonPatchableInsightTile(value);
    }

    /**
     * Any INSIGHT tile found at any depth with an insightType outside the set, or with no
     * insightType at all, fails the whole operation. This includes existing tiles carried along
     * inside a replaced page or config.
     */
    private static boolean containsNonPatchableInsightTile(JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                if (containsNonPatchableInsightTile(element)) {
                    return true;
                }
            }
            return false;
        }

        if (!value.isJsonObject()) {
            return false;
        }

        JsonObject object = value.getAsJsonObject();
        if ("INSIGHT".equals(getPatchOperationString(object, "tileType"))
                && !PATCHABLE_INSIGHT_TILE_TYPES.contains(getPatchOperationString(object, "insightType"))) {
            return true;
        }

        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            if (containsNonPatchableInsightTile(member.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches insightType at any depth since only the suffix of the path is tested.
     */
    private static boolean isNonPatchableInsightTypePath(String path) {
        return path.endsWith("/insightType");
    }

    private static boolean isNonPatchableInsightTypeValue(JsonElement value) {
        // A missing or non-string value counts as not patchable, so only an explicit allowed
        // string passes.
        return value == null
            || value.isJsonNull()
            || !value.isJsonPrimitive()
            || !PATCHABLE_INSIGHT_TILE_TYPES.contains(value.getAsString());
    }

    /**
     * Filter configuration is blocked in two ways: by targeting a filter field directly, or by
     * embedding filter keys in a page object written as a value.
     */
    private static boolean isNonPatchableDashboardFilterUpdate(JsonObject operation) {
        return isNonPatchableDashboardFilterOperation(operation)
            || containsNonPatchableDashboardFilterFieldsInValue(operation);
    }

    /**
     * remove and test are not listed, so deleting a filter field passes this check.
     */
    private static boolean isNonPatchableDashboardFilterOperation(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        return ("add".equals(operationType)
            || "replace".equals(operationType)
            || "move".equals(operationType)
            || "copy".equals(operationType))
            && isNonPatchableDashboardFilterPath(getPatchOperationString(operation, "path"));
    }

    /**
     * Values are only inspected for four target shapes: the root, "/config", "/config/pages" and a
     * single page. Values written to other paths, such as deeper inside a page, are not scanned
     * for filter keys.
     */
    private static boolean containsNonPatchableDashboardFilterFieldsInValue(JsonObject operation) {
        String operationType = getPatchOperationString(operation, "op");
        if (!"add".equals(operationType) && !"replace".equals(operationType)) {
            return false;
        }

        JsonElement value = operation.get("value");
        if (value == null || value.isJsonNull()) {
            return false;
        }

        String path = getPatchOperationString(operation, "path");
        if ("".equals(path)) {
            return containsNonPatchableDashboardFilterFieldsInDashboard(value);
        }
        if ("/config".equals(path)) {
            return containsNonPatchableDashboardFilterFieldsInConfig(value);
        }
        if ("/config/pages".equals(path)) {
            return containsNonPatchableDashboardFilterFieldsInPages(value);
        }
        // String.matches requires a full match, so "/config/pages/2" and "/config/pages/-" match
        // but "/config/pages/2/grid" does not.
        if (path.matches("/config/pages/(?:\\d+|-)")) {
            return containsNonPatchableDashboardFilterFieldsInPage(value);
        }
        return false;
    }

    /**
     * Each level descends only through the expected member, walking root to config, then pages,
     * then each page. A non-object or non-array at any level stops the search with false.
     */
    private static boolean containsNonPatchableDashboardFilterFieldsInDashboard(JsonElement value) {
        if (!value.isJsonObject()) {
            return false;
        }
        JsonElement config = value.getAsJsonObject().get("config");
        return config != null && containsNonPatchableDashboardFilterFieldsInConfig(config);
    }

    private static boolean containsNonPatchableDashboardFilterFieldsInConfig(JsonElement value) {
        if (!value.isJsonObject()) {
            return false;
        }
        JsonElement pages = value.getAsJsonObject().get("pages");
        return pages != null && containsNonPatchableDashboardFilterFieldsInPages(pages);
    }

    private static boolean containsNonPatchableDashboardFilterFieldsInPages(JsonElement value) {
        if (!value.isJsonArray()) {
            return false;
        }
        for (JsonElement page : value.getAsJsonArray()) {
            if (containsNonPatchableDashboardFilterFieldsInPage(page)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsNonPatchableDashboardFilterFieldsInPage(JsonElement value) {
        if (!value.isJsonObject()) {
            return false;
        }

        JsonObject page = value.getAsJsonObject();
        // Only top-level keys of the page object are tested. Presence is enough, so a key written
        // with a JSON null value still triggers rejection.
        return NON_PATCHABLE_DASHBOARD_FILTER_FIELDS.stream().anyMatch(page::has);
    }

    /**
     * A missing or JSON-null member reads as "", so op comparisons fail and path checks see an
     * empty path. A missing tileType or insightType also reads as "".
     */
    private static String getPatchOperationString(JsonObject operation, String memberName) {
        JsonElement member = operation.get(memberName);
        return member == null || member.isJsonNull() ? "" : member.getAsString();
    }

    /**
     * Length of at least 5 makes nested targets such as "/config/pages/0/filters/1" match as well
     * as the field itself. Segment 3 must be digits, so the "-" append index is not matched here.
     */
    private static boolean isNonPatchableDashboardFilterPath(String path) {
        String[] pathSegments = path.split("/", -1);
        return pathSegments.length >= 5
            && "".equals(pathSegments[0])
            && "config".equals(pathSegments[1])
            && "pages".equals(pathSegments[2])
            && pathSegments[3].matches("\\d+")
            && NON_PATCHABLE_DASHBOARD_FILTER_FIELDS.contains(pathSegments[4]);
    }

    /**
     * The deep copy is taken before patching because applyPatchAndThemeResolution mutates the
     * loaded object in place. With an empty patch, nothing is applied or saved, and the summary
     * has no updated pages.
     */
    private PatchedDashboard patchDashboard(ToolExecutionContext context, String dashboardId, JsonArray patch) throws Exception {
        String projectKey = context.projectKey();
        Dashboard dashboard = loadDashboard(context, projectKey, dashboardId);
        Dashboard dashboardBefore = JSON.deepCopy(dashboard);
        if (patch.size() == 0) {
            return new PatchedDashboard(dashboardBefore, dashboard, patch);
        }
        applyPatchAndThemeResolution(dashboard, patch);
        saveDashboard(context, dashboard, dashboardId);
        return new PatchedDashboard(dashboardBefore, dashboard, patch);
    }

    /**
     * The privilege check and the load share one read transaction. A missing dashboard raises
     * IllegalArgumentException, and projectKey and id are then set on the object because the link
     * Markdown and the save both use them.
     */
    private Dashboard loadDashboard(ToolExecutionContext context, String projectKey, String dashboardId) throws Exception {
        Dashboard dashboard;
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(),
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS});
            dashboard = dashboardsService.getOrNull(projectKey, dashboardId);
        }
        if (dashboard == null) {
            throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + projectKey);
        }

        dashboard.projectKey = projectKey;
        dashboard.id = dashboardId;
        return dashboard;
    }

    /**
     * Ids are captured before patching so that pages introduced by the patch, including copies
     * that carry an existing id, can be told apart from pre-existing ones later.
     */
    private void applyPatchAndThemeResolution(Dashboard dashboard, JsonArray patch) throws Exception {
        Set<String> pageIdsBefore = new HashSet<>();
        if (dashboard.pages != null) {
            for (DashboardPage page : dashboard.pages) {
                if (page.id != null) pageIdsBefore.add(page.id);
            }
        }

        DashboardDefinition originalDefinition = new DashboardDefinition(dashboard);
        // Patch paths address the JSON form of DashboardDefinition, not Dashboard directly. The
        // patched definition is a new instance whose update call writes the changes back into the
        // loaded dashboard.
        DashboardDefinition patchedDefinition = JSONPatchUtils.applyJsonPatch(originalDefinition, patch, DashboardDefinition.class);
        patchedDefinition.update(dashboard);

        // The theme is resolved before it is applied. The change check below compares the two
        // definitions' config.theme, so resolution itself never counts as a theme change.
        resolveThemeById(dashboard);
        boolean themeChanged = !JSON.jsonEquals(originalDefinition.config.theme, patchedDefinition.config.theme);
        if (themeChanged) {
            cobuildDashboardUtils.applyThemeToDashboard(dashboard, dashboard.theme);
        } else if (dashboard.pages != null) {
            // Only pages added by the patch get the current theme applied
            dashboard.pages.stream()
                .filter(page -> page.id == null || !pageIdsBefore.contains(page.id))
                .forEach(page -> cobuildDashboardUtils.applyThemeToPage(page, dashboard.theme));
        }
    }

    /**
     * Saves as the logged-in user in its own write transaction, separate from the read used for
     * loading. The commit message names the dashboard id.
     */
    private void saveDashboard(ToolExecutionContext context, Dashboard dashboard, String dashboardId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            dashboardsService.save(dashboard, false);
            t.commit("patched dashboard %s".formatted(dashboardId));
        }
    }

    /**
     * Theme objects with no id, or marked as customized, are kept as they are. Otherwise the
     * stored theme with that id replaces the embedded copy, and if no theme with that id is found,
     * the embedded theme stays.
     */
    private void resolveThemeById(Dashboard dashboard) throws Exception {
        if (dashboard.theme == null || dashboard.theme.getId() == null || dashboard.theme.isCustomized()) {
            return;
        }
        try (Transaction ignored = transactionService.beginRead()) {
            DSSVisualizationTheme resolved = themeDAO.getOrNull(dashboard.theme.getId());
            if (resolved != null) {
                dashboard.theme = resolved;
            }
        }
    }
}
