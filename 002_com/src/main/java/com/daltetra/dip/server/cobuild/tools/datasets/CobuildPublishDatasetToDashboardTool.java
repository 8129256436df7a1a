/*
 * Publishes a dataset as a full-width table tile on a dashboard page, backed by a new unlisted
 * dataset_table insight. execute runs five steps in order: preparePublishData checks the write
 * privilege, loads the dashboard and gives the new insight an id and owner under a read
 * transaction. resolveTargetPage then picks an existing page or appends a new one, enrichInsight
 * fills the insight, and addDatasetTile places a tile below all existing tiles.
 * saveDashboardAndInsight tags and saves both in one write transaction. PublishData carries the
 * dashboard and insight between the steps, and every change before the save lives only in memory.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightParams;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightTileParams;
import com.daltetra.dip.dashboards.model.DashboardPage;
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

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPublishDatasetToDashboardTool extends CobuildTool<CobuildPublishDatasetToDashboardTool.Request, CobuildPublishDatasetToDashboardTool.Result> {
    private static final String TOOL_NAME = "publish_dataset_to_dashboard";

    /**
     * Input validated by the jakarta constraints; the two private checks below together require
     * exactly one page selector.
     */
    public record Request(
            @JsonSchemaDoc("Id of the dashboard.") @NotBlank String dashboardId,
            @JsonSchemaDoc("Name of the dataset to publish.") @NotBlank String datasetName,
            @Nullable @JsonSchemaDoc("0-based index of the existing page to add the tile to. Mutually exclusive with newPageName.") @Min(0) Integer pageIndex,
            @Nullable @JsonSchemaDoc("Name of a new page to create and add the tile to. Mutually exclusive with pageIndex.") String newPageName
    ) {
        /**
         * True when pageIndex is set or newPageName holds non-whitespace text, so both absent, or
         * pageIndex null with newPageName " ", fails.
         */
        @JsonIgnore
        @AssertTrue(message = "Either 'pageIndex' or 'newPageName' must be provided")
        private boolean hasAtLeastOnePageSelector() {
            return pageIndex != null || !org.apache.commons.lang.StringUtils.isBlank(newPageName);
        }

        /**
         * Fails only when pageIndex is set and newPageName is non-blank; a blank newPageName next
         * to a pageIndex passes.
         */
        @JsonIgnore
        @AssertTrue(message = "'pageIndex' and 'newPageName' are mutually exclusive")
        private boolean hasSinglePageSelector() {
            return pageIndex == null || org.apache.commons.lang.StringUtils.isBlank(newPageName);
        }
    }

    /**
     * insightId is the id given by setIdAndOwnerOnNewInsight, and dashboardLinkMarkdown points at
     * the target page.
     */
    public record Result(boolean success, String dashboardId, String insightId, String dashboardLinkMarkdown) {}

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * META definition for the tool
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() {
            return TOOL_NAME;
        }

        public String description() {
            return """
                    Publish a dataset as a table tile into a dashboard page. \
                    Specify either an existing page by index (0-based) or a new page name to create a new page. \
                    Returns dashboardLinkMarkdown, the dashboard name already formatted as a standard Markdown link to the target dashboard page. In final replies, use this value verbatim inline as the dashboard name inside a natural sentence; never present it on a separate Link/Lien/URL line.""";
        }

        public Class<Request> requestClass() {
            return Request.class;
        }

        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayWriteDashboards);
        }

        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPublishDatasetToDashboardTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The completion message takes the dataset name from the request because Result does not
        // carry it.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PUBLISH_DATASET_TO_DASHBOARD.STARTED", "**Publishing** dataset [%s](DATASET:%s) to dashboard [%s](DASHBOARD:%s)".formatted(request.datasetName(), request.datasetName(), request.dashboardId(), request.dashboardId()), "dataset", request.datasetName(), "dashboard", request.dashboardId()),
                result -> translate(context, "COBUILD.ACTIVITY.PUBLISH_DATASET_TO_DASHBOARD.COMPLETED", "**Published** dataset [%s](DATASET:%s) to dashboard [%s](DASHBOARD:%s)".formatted(request.datasetName(), request.datasetName(), result.dashboardId(), result.dashboardId()), "dataset", request.datasetName(), "dashboard", result.dashboardId())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the dashboard as updated and the new insight as created, both in the caller's
        // project.
        return List.of(
                CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())),
                CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the dashboard id is sent, hashed with dkuHashCode; the dataset name is not part of
        // this event.
        params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(result.dashboardId()));
        return new CobuildWt1Event("cobuild-dashboard-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String dashboardId = request.dashboardId();
        String datasetName = request.datasetName();
        PublishData publishData = preparePublishData(context, dashboardId);
        DashboardPage targetPage = resolveTargetPage(publishData.dashboard, request);
        enrichInsight(publishData.insight, dashboardId, datasetName);
        addDatasetTile(publishData.dashboard, targetPage, publishData.insight.id);
        saveDashboardAndInsight(context, publishData, dashboardId, datasetName);

        String dashboardName = publishData.dashboard.getDisplayName();
        return new Result(true, dashboardId, publishData.insight.id, CobuildMarkdown.dashboardLinkMarkdown(context.projectKey(), dashboardId, dashboardName, targetPage.id));
    }

    /**
     * Mutable holder that passes the loaded dashboard and the new insight from preparePublishData
     * to the later steps.
     */
    private static final class PublishData {
        private com.daltetra.dip.dashboards.model.Dashboard dashboard;
        private com.daltetra.dip.dashboards.model.Insight insight;
    }

    /**
     * Builds the new insight in the caller's project and loads the dashboard under a read
     * transaction, throwing IllegalArgumentException when the dashboard id is unknown.
     */
    private PublishData preparePublishData(ToolExecutionContext context, String dashboardId) throws Exception {
        String projectKey = context.projectKey();

        com.daltetra.dip.dashboards.model.Insight insight = new com.daltetra.dip.dashboards.model.Insight();
        insight.projectKey = projectKey;

        com.daltetra.dip.dashboards.model.Dashboard dashboard;
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS});
            dashboard = dashboardsService.getOrNull(projectKey, dashboardId);
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + projectKey);
            }
            // Id and owner are assigned inside the read transaction, from the caller's auth
            // context.
            insightsService.setIdAndOwnerOnNewInsight(insight, context.authCtx());
        }
        // Key and id are overwritten with the request values after the transaction closes, before
        // the dashboard is changed and saved.
        dashboard.projectKey = projectKey;
        dashboard.id = dashboardId;

        PublishData publishData = new PublishData();
        publishData.dashboard = dashboard;
        publishData.insight = insight;
        return publishData;
    }

    /**
     * With pageIndex set it returns that existing page; otherwise it creates a page titled
     * newPageName and appends it as the last page.
     */
    private DashboardPage resolveTargetPage(com.daltetra.dip.dashboards.model.Dashboard dashboard, Request request) {
        if (request.pageIndex() != null) {
            int pageIndex = request.pageIndex();
            // A null pages list counts as zero pages, so any index fails there; with 3 pages,
            // indices 0 to 2 pass and 3 throws. Negative values are excluded only by the @Min(0)
            // constraint.
            int pageCount = dashboard.pages == null ? 0 : dashboard.pages.size();
            if (pageIndex >= pageCount) {
                throw new IllegalArgumentException("pageIndex " + pageIndex + " is out of range (dashboard has " + pageCount + " pages)");
            }
            return dashboard.pages.get(pageIndex);
        }
        DashboardPage targetPage = new DashboardPage();
        targetPage.title = request.newPageName();
        // The list is created when missing so the new page can be appended.
        if (dashboard.pages == null) {
            dashboard.pages = new ArrayList<>();
        }
        dashboard.pages.add(targetPage);
        return targetPage;
    }

    /**
     * Names the insight after the dataset and types it dataset_table, matching the tile's
     * insightType. It stays unlisted and is tied to the dashboard through dashboardCreationId. Its
     * params point at the dataset by smart name.
     */
    private void enrichInsight(com.daltetra.dip.dashboards.model.Insight insight, String dashboardId, String datasetName) {
        insight.name = datasetName;
        insight.type = "dataset_table";
        insight.listed = false;
        insight.dashboardCreationId = dashboardId;

        DatasetTableInsightParams datasetInsightParams = new DatasetTableInsightParams();
        datasetInsightParams.datasetSmartName = datasetName;
        insight.params = datasetInsightParams;
    }

    /**
     * Appends a tile at left 0 with width columnNumber and height 10, starting right under the
     * lowest existing tile.
     */
    private void addDatasetTile(com.daltetra.dip.dashboards.model.Dashboard dashboard, DashboardPage targetPage, String insightId) {
        int top = computeTop(targetPage);
        // A non-positive columnNumber falls back to 36: columnNumber 0 gives width 36, and
        // columnNumber 24 gives width 24.
        int columnNumber = dashboard.columnNumber > 0 ? dashboard.columnNumber : 36;

        DatasetTableInsightTileParams tileParams = new DatasetTableInsightTileParams();
        // The tile shows the dataset in its explore view.
        tileParams.viewKind = DatasetTableInsightTileParams.DatasetViewKind.EXPLORE;

        Tile tile = new Tile();
        tile.tileType = Tile.TileType.INSIGHT;
        tile.insightId = insightId;
        tile.insightType = "dataset_table";
        tile.tileParams = tileParams;
        tile.autoLoad = true;
        tile.backgroundOpacity = 1.0f;
        tile.backgroundColor = "#ffffff";
        tile.box = new Tile.Box();
        tile.box.top = top;
        tile.box.left = 0;
        tile.box.width = columnNumber;
        tile.box.height = 10;

        // Grid and tile list are created if missing; computeTop already copes with them being
        // null.
        ensureTilesGrid(targetPage);
        targetPage.grid.tiles.add(tile);
    }

    /**
     * Returns the lowest bottom edge among tiles that have a box, or 0 when there is no grid, no
     * tile list or no boxed tile. For example, tiles at top 0 height 10 and top 4 height 12 give
     * max(10, 16) = 16.
     */
    private int computeTop(DashboardPage targetPage) {
        int top = 0;
        if (targetPage.grid == null || targetPage.grid.tiles == null) {
            return top;
        }
        for (Tile existing : targetPage.grid.tiles) {
            if (existing.box != null) {
                top = Math.max(top, existing.box.top + existing.box.height);
            }
        }
        return top;
    }

    private void ensureTilesGrid(DashboardPage targetPage) {
        if (targetPage.grid == null) {
            targetPage.grid = new TilesGrid();
        }
        if (targetPage.grid.tiles == null) {
            targetPage.grid.tiles = new ArrayList<>();
        }
    }

    /**
     * Tags the insight as created and the dashboard as updated for this conversation and run. It
     * then saves the insight before the dashboard in one commit made as the logged-in user, with
     * the cobuild commit prefix.
     */
    private void saveDashboardAndInsight(ToolExecutionContext context, PublishData publishData, String dashboardId, String datasetName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            String conversationId = context.conversationId();
            String runId = context.runId();
            publishData.insight.cobuildTags = TaggableObjectsService.CobuildTags.createdNow(conversationId, runId);
            TaggableObjectsService.CobuildTags.markAsUpdatedByCobuild(publishData.dashboard, conversationId, runId);
            insightsService.save(publishData.insight, true, null);
            dashboardsService.save(publishData.dashboard, false);
            t.commit(withCobuildCommitPrefix("published dataset %s to dashboard %s".formatted(datasetName, dashboardId)));
        }
    }
}
