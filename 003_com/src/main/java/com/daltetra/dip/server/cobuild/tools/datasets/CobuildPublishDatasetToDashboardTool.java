/*
 * Publishes a dataset as a table tile on a dashboard page and reports the result. The execute
 * method loads the dashboard and assigns an id and owner to a new insight inside a read
 * transaction, then picks an existing page or appends a new one. It fills the insight as a dataset
 * table and appends a full-width tile below the page's current tiles. Finally it saves the insight
 * and the dashboard in a single write transaction. The PublishData holder carries the loaded
 * dashboard and the new insight between these steps, and the lifecycle, updated-object and event
 * hooks derive their content from the request and the returned Result.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightParams;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightTileParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TilesGrid;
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
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each handler instance is built by META.buildHandler; the fields it uses are injected by Spring
 * rather than passed in.
 */
public class CobuildPublishDatasetToDashboardTool
        extends CobuildTool<CobuildPublishDatasetToDashboardTool.Request, CobuildPublishDatasetToDashboardTool.Result> {

    /**
     * Shared identifier returned by META.toolName.
     */
    private static final String TOOL_NAME = "publish_dataset_to_dashboard";

    /**
     * Opens the read transaction used for loading and the write transaction used for saving.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private InsightsService insightsService;
    @Autowired private IPermissionsService permissionsService;

    /**
     * Exactly one page selector must be given; the two AssertTrue checks below enforce this, and a
     * blank newPageName counts as absent.
     */
    public record Request(
            @JsonSchemaDoc("Id of the dashboard.")
            @NotBlank String dashboardId,
            @JsonSchemaDoc("Name of the dataset to publish.")
            @NotBlank String datasetName,
            @JsonSchemaDoc("0-based index of the existing page to add the tile to. Mutually exclusive with newPageName.")
            @Min(0) @Nullable Integer pageIndex,
            @JsonSchemaDoc("Name of a new page to create and add the tile to. Mutually exclusive with pageIndex.")
            @Nullable String newPageName
        ) {

        @JsonIgnore
        @AssertTrue(message = "Either 'pageIndex' or 'newPageName' must be provided")
        private boolean hasAtLeastOnePageSelector() {
            // Example: pageIndex null and newPageName "  " fails, because the blank name does not
            // count as a selector.
            return pageIndex != null || !StringUtils.isBlank(newPageName);
        }

        @JsonIgnore
        @AssertTrue(message = "'pageIndex' and 'newPageName' are mutually exclusive")
        private boolean hasSinglePageSelector() {
            // Example: pageIndex 0 with newPageName "x" fails, while pageIndex 0 with an empty
            // newPageName passes and the index is used.
            return pageIndex == null || StringUtils.isBlank(newPageName);
        }
    }

    /**
     * The execute method only returns success true; every failure surfaces as an exception
     * instead.
     */
    public record Result(boolean success, String dashboardId, String insightId, String dashboardLinkMarkdown) {
    }

    // Holds the loaded dashboard and the new insight between the read and the write transactions
    private static final class PublishData {
        private Dashboard dashboard;
        private Insight insight;
    }

    /**
     * Static descriptor for the tool: name, description, request type, required privileges and the
     * factory for a fresh handler on each buildHandler call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The description tells the caller how to place dashboardLinkMarkdown in its reply, so
            // changing the Result field name requires updating this text too.
            return "Publish a dataset as a table tile into a dashboard page. "
                    + "Specify either an existing page by index (0-based) or a new page name to create a new page. "
                    + "Returns dashboardLinkMarkdown, the dashboard name already formatted as a standard Markdown link to the target dashboard page. "
                    + "In final replies, use this value verbatim inline as the dashboard name inside a natural sentence; never present it on a separate Link/Lien/URL line.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Checked from the descriptor, and execute also re-checks this same privilege inside
            // its read transaction.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // A licensed profile must also allow writing dashboards, separate from the project
            // privilege above.
            return List.<Predicate<LimitsStatusComputer.LicensedProfile>>of(profile -> profile.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPublishDatasetToDashboardTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context, Request request) throws Exception {
        // The started message uses only request values; the completed one takes the dashboard id
        // from the result, which execute copies from the request, so both links point to the same
        // dashboard.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.PUBLISH_DATASET_TO_DASHBOARD.STARTED",
                        "**Publishing** dataset [%s](DATASET:%s.%s) to dashboard [%s](DASHBOARD:%s.%s)".formatted(
                                request.datasetName(), context.projectKey(), request.datasetName(),
                                request.dashboardId(), context.projectKey(), request.dashboardId()),
                        "dataset", request.datasetName(),
                        "dashboard", request.dashboardId(),
                        "projectKey", context.projectKey()),
                result -> translate(context,
                        "COBUILD.ACTIVITY.PUBLISH_DATASET_TO_DASHBOARD.COMPLETED",
                        "**Published** dataset [%s](DATASET:%s.%s) to dashboard [%s](DASHBOARD:%s.%s)".formatted(
                                request.datasetName(), context.projectKey(), request.datasetName(),
                                result.dashboardId(), context.projectKey(), result.dashboardId()),
                        "dataset", request.datasetName(),
                        "dashboard", result.dashboardId(),
                        "projectKey", context.projectKey())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the target dashboard as updated and the new insight as created, both scoped to
        // the context's project.
        return List.of(
            CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())),
            CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, CobuildPublishDatasetToDashboardTool.Result result) {
        var params = new JsonObject();
        // Only a hash of the dashboard id is sent; the dataset name and page are not included.
        params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(result.dashboardId()));
        return new CobuildWt1Event("cobuild-dashboard-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Step order matters: the dashboard must be loaded before the page is resolved and the
        // tile added, and saving comes last. If resolveTargetPage throws, for example on a bad
        // index, nothing is persisted.
        String dashboardId = request.dashboardId();
        String datasetName = request.datasetName();

        PublishData publishData = preparePublishData(context, dashboardId);
        DashboardPage targetPage = resolveTargetPage(publishData.dashboard, request);
        enrichInsight(publishData.insight, dashboardId, datasetName);
        addDatasetTile(publishData.dashboard, targetPage, publishData.insight.id);
        saveDashboardAndInsight(context, publishData, dashboardId, datasetName);

        // The display name and target page id are read from the in-memory objects to build the
        // link returned to the caller.
        String dashboardName = publishData.dashboard.getDisplayName();
        return new Result(true, dashboardId, publishData.insight.id,
                CobuildMarkdown.dashboardLinkMarkdown(context.projectKey(), dashboardId, dashboardName, targetPage.id));
    }

    private PublishData preparePublishData(ToolExecutionContext context, String dashboardId) throws Exception {
        String projectKey = context.projectKey();
        // The insight is created outside the transaction; only its id and owner are assigned
        // inside it.
        Insight insight = new Insight();
        insight.projectKey = projectKey;
        Dashboard dashboard;
        try (Transaction ignored = transactionService.beginRead()) {
            // Throws if the caller lacks WRITE_DASHBOARDS, before the dashboard is even looked up.
            permissionsService.checkProjectPrivileges(context.authCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            dashboard = dashboardsService.getOrNull(projectKey, dashboardId);
            if (dashboard == null) {
                // A missing dashboard is reported as an argument error, so no insight is ever
                // saved for it.
                throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + projectKey);
            }
            insightsService.setIdAndOwnerOnNewInsight(insight, context.authCtx());
        }
        // Sets the project key and id on the loaded object so the later save targets exactly the
        // requested dashboard.
        dashboard.projectKey = projectKey;
        dashboard.id = dashboardId;
        PublishData publishData = new PublishData();
        publishData.dashboard = dashboard;
        publishData.insight = insight;
        return publishData;
    }

    private DashboardPage resolveTargetPage(Dashboard dashboard, Request request) {
        if (request.pageIndex() != null) {
            int pageIndex = request.pageIndex();
            // A null page list counts as zero pages, so any index is rejected. Example: with 3
            // pages, index 3 throws and index 2 selects the last page; negatives are already
            // excluded by @Min(0).
            int pageCount = dashboard.pages == null ? 0 : dashboard.pages.size();
            if (pageIndex >= pageCount) {
                throw new IllegalArgumentException("pageIndex " + pageIndex + " is out of range (dashboard has " + pageCount + " pages)");
            }
            return dashboard.pages.get(pageIndex);
        }

        // A new page only gets a title here; its grid and tile list are created later by
        // ensureTilesGrid, and the page is appended after all existing ones.
        DashboardPage targetPage = new DashboardPage();
        targetPage.title = request.newPageName();
        if (dashboard.pages == null) {
            dashboard.pages = new ArrayList<>();
        }
        dashboard.pages.add(targetPage);
        return targetPage;
    }

    private void enrichInsight(Insight insight, String dashboardId, String datasetName) {
        insight.name = datasetName;
        // Must match the tile's insightType set in addDatasetTile.
        insight.type = "dataset_table";
        // Marked unlisted, and tied to the dashboard through dashboardCreationId.
        insight.listed = false;
        insight.dashboardCreationId = dashboardId;

        DatasetTableInsightParams insightParams = new DatasetTableInsightParams();
        // The dataset name is stored as given, unchanged.
        insightParams.datasetSmartName = datasetName;
        insight.params = insightParams;
    }

    private void addDatasetTile(Dashboard dashboard, DashboardPage targetPage, String insightId) {
        int top = computeTop(targetPage);
        // A column count of zero or less falls back to 36; the tile starts at left 0 and spans
        // every column, so it occupies a full row.
        int columnNumber = dashboard.columnNumber > 0 ? dashboard.columnNumber : 36;

        DatasetTableInsightTileParams tileParams = new DatasetTableInsightTileParams();
        tileParams.viewKind = DatasetTableInsightTileParams.DatasetViewKind.EXPLORE;

        Tile tile = new Tile();
        tile.tileType = Tile.TileType.INSIGHT;
        tile.insightId = insightId;
        tile.insightType = "dataset_table";
        tile.tileParams = tileParams;
        tile.autoLoad = true;
        tile.backgroundOpacity = 1;
        tile.backgroundColor = "#ffffff";
        tile.box = new Tile.Box();
        tile.box.top = top;
        tile.box.left = 0;
        tile.box.width = columnNumber;
        // Fixed height of 10 grid units, placed directly below the lowest existing tile.
        tile.box.height = 10;

        ensureTilesGrid(targetPage);
        targetPage.grid.tiles.add(tile);
    }

    private int computeTop(DashboardPage targetPage) {
        // Returns the lowest bottom edge among existing tiles. Example: tiles at top 0 height 10
        // and top 4 height 12 give max(10, 16) = 16. Tiles without a box are skipped, and an empty
        // page gives 0.
        int top = 0;
        if (targetPage.grid != null && targetPage.grid.tiles != null) {
            for (Tile existing : targetPage.grid.tiles) {
                if (existing.box != null) {
                    top = Math.max(top, existing.box.top + existing.box.height);
                }
            }
        }
        return top;
    }

    /**
     * Creates whichever of the grid and tile list is missing, so the add in addDatasetTile cannot
     * hit null; a newly created page needs both.
     */
    private void ensureTilesGrid(DashboardPage targetPage) {
        if (targetPage.grid == null) {
            targetPage.grid = new TilesGrid();
        }
        if (targetPage.grid.tiles == null) {
            targetPage.grid.tiles = new ArrayList<>();
        }
    }

    private void saveDashboardAndInsight(ToolExecutionContext context, PublishData publishData,
            String dashboardId, String datasetName) throws Exception {
        // Both saves share one write transaction opened as the logged-in user; if either save
        // throws, commit is never reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The insight is saved before the dashboard whose new tile refers to its id.
            insightsService.save(publishData.insight, true, null);
            dashboardsService.save(publishData.dashboard, false);
            t.commit("published dataset %s to dashboard %s".formatted(datasetName, dashboardId));
        }
    }
}
