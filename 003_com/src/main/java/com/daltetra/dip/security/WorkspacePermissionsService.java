/*
 * Decides whether an authentication context holds privileges on a workspace, and whether a project
 * object can be read through at least one workspace. Privilege checks load the workspace by key
 * and compare the caller's user name and groups against the workspace's permission items.
 * Readability first finds the keys of every workspace holding the object, either directly or
 * through an insight tile on a dashboard placed in the workspace, and then asks for READ on each
 * of those workspaces. That list of keys is cached per object and cleared whenever the pub/sub
 * events subscribed in init arrive, so init must have run before cached results can be relied on.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.insights.article.ArticleInsightParams;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightParams;
import com.daltetra.dip.dashboards.insights.discussions.DiscussionsInsightParams;
import com.daltetra.dip.dashboards.insights.eda.EdaInsightParams;
import com.daltetra.dip.dashboards.insights.folder.FolderContentInsightParams;
import com.daltetra.dip.dashboards.insights.jupyter.JupyterInsightParams;
import com.daltetra.dip.dashboards.insights.metrics.MetricsInsightParams;
import com.daltetra.dip.dashboards.insights.model.SavedModelReportInsightParams;
import com.daltetra.dip.dashboards.insights.report.ReportInsightParams;
import com.daltetra.dip.dashboards.insights.scenario.ScenarioInsightParams;
import com.daltetra.dip.dashboards.insights.webapp.WebAppInsightParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.BasePermissions.PermissionItem;
import com.daltetra.dip.security.Privileges.WorkspaceLevelPrivilegeType;
import com.daltetra.dip.security.model.ConfigurablePublicAPIKey;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.Workspace.WorkspaceObject;
import com.daltetra.dip.workspaces.WorkspacesDAO;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableList;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only mutable state is the per-object cache and its generation counter; the
 * DAOs and pub/sub service are injected by field.
 */
@Service
public class WorkspacePermissionsService implements IWorkspacePermissionsService {
    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private DashboardsDAO dashboardsDAO;

    @Autowired
    private WorkspacesDAO workspacesDAO;

    @Autowired
    private InsightsDAO insightsDAO;

    @Autowired
    private PubSubService pubSub;

    /**
     * Maps an object to the keys of the workspaces containing it. The value does not depend on the
     * caller, so one entry serves every user, and the per-user privilege check is repeated after
     * each lookup. Entries drop one day after being written or one day after last being read,
     * whichever comes first, and every invalidation clears all of them.
     */
    private final Cache<CacheKey, CacheValue> permissionsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.DAYS)
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();

    /**
     * Bumped on every invalidation, so a list computed across an invalidation is not kept.
     */
    private final AtomicLong cacheGeneration = new AtomicLong();

    /**
     * Identity of a cached object; equality and hash cover all three fields, and Objects.equals
     * lets a null project key or object id still match another null.
     */
    private static class CacheKey {
        private final String projectKey;
        private final TaggableType objectType;
        private final String objectId;

        public CacheKey(String projectKey, TaggableType objectType, String objectId) {
            this.projectKey = projectKey;
            this.objectType = objectType;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            return Objects.equals(projectKey, cacheKey.projectKey)
                    && objectType == cacheKey.objectType
                    && Objects.equals(objectId, cacheKey.objectId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, objectType, objectId);
        }
    }
    /**
     * Holder for a cached workspace-key list; a null list is rejected at construction, so readers
     * can iterate workspaceKeys without a null check.
     */
    private static class CacheValue {
        private final ImmutableList<String> workspaceKeys;

        public CacheValue(ImmutableList<String> workspaceKeys) {
            Preconditions.checkNotNull(workspaceKeys);

            this.workspaceKeys = workspaceKeys;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.workspaces.security");

    /**
     * Treats privileges as nested, with admin covering write and write covering read. For example,
     * an item with only write set satisfies WRITE and READ but not ADMIN, and an item with only
     * read set satisfies READ alone. Any other privilege value throws an Error instead of
     * returning false.
     */
    public static boolean permissionItemIncludes(PermissionItem item, WorkspaceLevelPrivilegeType privilege) {
        switch (privilege) {
            case ADMIN:
                return item.admin;
            case WRITE:
                return item.admin || item.write;
            case READ:
                return item.admin || item.write || item.read;
            default:
                throw new Error("forbidden");
        }

    }

    /**
     * Registers the cache invalidation hooks. Every workspace lifecycle event and every project
     * settings change clears the whole cache, because any of them can change which workspaces hold
     * an object.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init workspace permission service");
        pubSub.subscribe("workspace-created", evt -> invalidateCache());
        pubSub.subscribe("workspace-updated", evt -> invalidateCache());
        pubSub.subscribe("workspace-item-changed", evt -> invalidateCache());
        pubSub.subscribe("workspace-deleted", evt -> invalidateCache());

        // Other object changes are ignored here because, beyond direct membership, dashboards are
        // the only containers this service looks into. The cast assumes every "object-change"
        // event is a TaggableObjectChangedEvent.
        pubSub.subscribe("object-change", evt -> {
            if (((TaggableObjectChangedEvent) evt).objectType == TaggableType.DASHBOARD) {
                invalidateCache();
            }
        });

        pubSub.subscribe("project-settings-changed", evt -> invalidateCache());
        logger.debug("Done init workspace permission service");
    }

    /**
     * The generation is bumped before the entries are cleared, so a lookup already in progress
     * sees a different number once it finishes and drops the entry it just stored.
     */
    private void invalidateCache() {
        logger.debug("Invalid workspace permission cache");
        cacheGeneration.incrementAndGet();
        permissionsCache.invalidateAll();
    }


    /**
     * The workspace is loaded by key first; a read failure comes back as an UnauthorizedException
     * instead of a false result.
     */
    @Override
    public boolean hasWorkspacePrivileges(AuthCtx authCtx, String workspaceKey, WorkspaceLevelPrivilegeType... privileges) throws DKUSecurityException {
        return hasWorkspacePrivileges(authCtx, getWorkspaceUnsafe(workspaceKey), privileges);
    }

    /**
     * Resolves the key the same way as the boolean variant and then throws when any privilege is
     * missing.
     */
    @Override
    public void checkWorkspacePrivileges(AuthCtx authCtx, String workspaceKey, WorkspaceLevelPrivilegeType... privileges) throws DKUSecurityException {
        checkWorkspacePrivileges(authCtx, getWorkspaceUnsafe(workspaceKey), privileges);
    }

    /**
     * Succeeds only when every listed privilege is held; with no privileges passed, the loop does
     * not run and the result is true.
     */
    @Override
    public boolean hasWorkspacePrivileges(AuthCtx u, Workspace workspace, WorkspaceLevelPrivilegeType... privileges) throws DKUSecurityException {
        for (WorkspaceLevelPrivilegeType privilege : privileges) {
            if (!hasWorkspacePrivilege(u, workspace, privilege)) return false;
        }
        return true;
    }

    /**
     * The thrown exception records the required privileges joined into a single string under
     * "requiredPrivileges".
     */
    @Override
    public void checkWorkspacePrivileges(AuthCtx authCtx, Workspace workspace, WorkspaceLevelPrivilegeType... privileges) throws DKUSecurityException {
        if (!hasWorkspacePrivileges(authCtx, workspace, privileges)) {
            throw new UnauthorizedException("Action forbidden", "workspace-authorization-failure")
                    .with("requiredPrivileges", StringUtils.join(privileges));
        }
    }

    /**
     * Answers whether the caller can read the object through any workspace, using the cached list
     * of containing workspaces and checking READ on each one.
     */
    @Override
    public boolean isObjectReadableViaSomeWorkspace(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId) throws DKUSecurityException {
        CacheKey key = new CacheKey(projectKey, objectType, objectId);
        CacheValue value = permissionsCache.getIfPresent(key);

        if (value == null) {
            // The generation is read before the list is computed. If an invalidation arrives
            // during the computation, for example the generation moves from 4 to 5, the entry
            // stored just after is removed again, so a list built from stale workspaces is
            // returned once but not kept.
            long generation = cacheGeneration.get();
            value = new CacheValue(listWorkspacesContainingObjectUnsafe(projectKey, objectType, objectId));
            permissionsCache.put(key, value);
            if (cacheGeneration.get() != generation) {
                permissionsCache.invalidate(key);
            }
        }

        // Each check loads the workspace again by key, so a workspace that cannot be read at this
        // point raises an exception instead of being skipped. The loop stops at the first
        // workspace granting READ.
        for (String workspaceKey : value.workspaceKeys) {
            if (hasWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides one privilege on one workspace according to how the caller authenticated. A null
     * workspace always yields false.
     */
    private boolean hasWorkspacePrivilege(AuthCtx u, Workspace workspace, WorkspaceLevelPrivilegeType privilege) throws DKUSecurityException {
        assert u != null;
        if (workspace == null) return false;

        switch (u.getAuthSource()) {
            // Global configurable API keys pass for every workspace and privilege when they are
            // global admins and fail otherwise; workspace permission items play no part.
            case CONFIGURABLE_API_KEY_GLOBAL:
                ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
                return cpa.isGlobalAdmin();
            case CONFIGURABLE_API_KEY_PROJECT:
                // Project-scoped configurable API keys never hold workspace privileges.
                return false;
            case USER_FROM_UI:
            case PERSONAL_API_KEY:
            case GLOBAL_API_KEY_WITH_GROUPS:
                // Admin contexts pass without looking at the workspace permissions.
                if (u.isAdmin()) {
                    return true;
                }
                // A user name match counts only when that same item also includes the requested
                // privilege; items naming other users are skipped.
                if (u.getAssociatedDSSUser() != null) {
                    String dssUser = u.getAssociatedDSSUserMand();
                    for (PermissionItem pi : workspace.permissions) {
                        if (dssUser.equals(pi.user) && permissionItemIncludes(pi, privilege)) return true;
                    }
                }
                // The groups are copied into a new set so the pseudo-group can be added without
                // changing the context's own collection. Adding "$$ALL_USERS$$" makes items
                // granted to that group match every caller of these sources.
                Set<String> groups = new HashSet<>(u.getGroups());
                groups.add("$$ALL_USERS$$");
                for (String gid : groups) {
                    for (PermissionItem pi : workspace.permissions) {
                        if (gid.equals(pi.group) && permissionItemIncludes(pi, privilege)) {
                            return true;
                        }
                    }
                }
                return false;
            // A context without an authentication source cannot be evaluated, and this is reported
            // as an Error, not as a denial.
            case NONE:
                throw new Error("cannot check permissions on a NONE context");
            default:
                throw new Error("unreachable");

        }
    }

    /**
     * Walks every workspace without checking the caller's rights to it, since the caller's READ is
     * checked separately afterwards. If the workspace list cannot be read, the result is empty and
     * gets cached like any other list.
     */
    private ImmutableList<String> listWorkspacesContainingObjectUnsafe(String projectKey, TaggableType objectType, String objectId) {
        // Avoid doing a permission check on the workspaces themselves

        return listWorkspacesUnsafe().stream()
                .filter(wks -> isObjectAccessibleViaWorkspace(projectKey, objectType, objectId, wks))
                .map(wks -> wks.workspaceKey)
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Returns true when the object is inside the workspace, or when it is shown by a tile on a
     * dashboard that is inside the workspace.
     */
    private boolean isObjectAccessibleViaWorkspace(String objectProjectKey, TaggableType objectType, String objectId, Workspace workspace) {
        // We have 2 ways to access an object:
        // - It is inside the workspace
        // - It is inside a dashboard that itself is in the workspace

        if (workspace.contains(objectProjectKey, objectType, objectId)) {
            // The case of article, web app and dataset embedded in a workspace requires additional authz checks
            if ((objectType == TaggableType.ARTICLE || objectType == TaggableType.WEB_APP || objectType == TaggableType.DATASET) && objectId != null) {
                return hasObjectAuthorization(objectProjectKey, objectType, objectId);
            }

            return true;
        }

        // A null object type is also stopped here, before tileContainsObject would switch on it.
        if (objectType == null || objectType == TaggableType.DASHBOARD) {
            // A dashboard can only be accessed directly, not by embedding it inside a dashboard
            return false;
        }

        // Only workspace objects that reference dashboards are followed. A dashboard that cannot
        // be read is logged and skipped, so one broken dashboard does not stop the others from
        // being searched.
        for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (workspaceObject.reference == null || workspaceObject.reference.type != TaggableType.DASHBOARD) {
                continue;
            }

            Dashboard dashboard;

            try {
                dashboard = dashboardsDAO.getOrNullUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id);

                if (dashboardContainsObject(dashboard, objectProjectKey, objectType, objectId)) {
                    return true;
                }
            } catch (Exception e) {
                logger.infoV("Unable to read dashboard %s to check its content. Reason: %s", workspaceObject.reference, ExceptionUtils.getMessageWithCauses(e));
                continue;
            }
        }

        return false;
    }

    /**
     * A missing dashboard contains nothing. Otherwise every page's flattened tile list is
     * searched, and only insight tiles are considered.
     */
    private boolean dashboardContainsObject(Dashboard dashboard, String objectProjectKey, TaggableType objectType, String objectId) {
        if (dashboard == null) return false;

        for (DashboardPage page : dashboard.pages) {

            for (Tile tile: page.getFlattenedTileList()) {
                if (!(tile instanceof InsightTile)) continue;

                InsightTile insightTile = (InsightTile) tile;

                if (tileContainsObject(insightTile, dashboard.projectKey, objectProjectKey, objectType, objectId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The object's location is rendered as a smart name relative to the dashboard's project,
     * because the insight parameters compared below are matched against that form.
     */
    private boolean tileContainsObject(InsightTile tile, String dashboardProjectKey, String objectProjectKey, TaggableType objectType, String objectId) {
        String smartObjectId = new AnyLoc(objectProjectKey, objectId).getSmartName(dashboardProjectKey);

        // For each supported type, a tile of the matching insight type has its insight loaded and
        // its parameter compared. When the insight loads, that comparison is the final answer.
        // When the tile type differs or the insight cannot be read, control falls through to the
        // discussions check.
        switch (objectType) {
            case INSIGHT:
                // Insights are matched by the tile's own insight id, so no insight is loaded. This
                // case always returns directly and never reaches the discussions check.
                return tile.insightId != null && tile.insightId.equals(smartObjectId);
            case ARTICLE:
                if ("article".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        ArticleInsightParams insightParams = (ArticleInsightParams) insight.params;
                        return insightParams.articleId.equals(smartObjectId);
                    }
                }
                break;
            case WEB_APP:
                if ("web_app".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        WebAppInsightParams insightParams = (WebAppInsightParams) insight.params;
                        return insightParams.webAppSmartId.equals(smartObjectId);
                    }
                }
                break;
            // A dataset can be shown through four insight types: dataset tables, charts, EDA
            // insights and metrics.
            case DATASET:
                if ("dataset_table".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        DatasetTableInsightParams insightParams = (DatasetTableInsightParams) insight.params;
                        return insightParams.datasetSmartName.equals(smartObjectId);
                    }
                } else if ("chart".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        ChartInsightParams insightParams = (ChartInsightParams) insight.params;
                        return insightParams.datasetSmartName.equals(smartObjectId);
                    }
                } else if ("eda".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        EdaInsightParams insightParams = (EdaInsightParams) insight.params;
                        if (insightParams.dataSpec != null) { // EDA insights may have no data spec
                            return insightParams.dataSpec.inputDatasetSmartName.equals(smartObjectId);
                        }
                    }
                } else if ("metrics".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        MetricsInsightParams insightParams = (MetricsInsightParams) insight.params;
                        // Metrics insights count only when they target a dataset; metrics on other
                        // object types fall through to the discussions check.
                        if (insightParams.objectType == TaggableType.DATASET) {
                            return insightParams.objectSmartId.equals(smartObjectId);
                        }
                    }
                }
                break;
            case SAVED_MODEL:
                // This is the only insight type matched without regard to case.
                if ("saved-model_report".equalsIgnoreCase(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        SavedModelReportInsightParams insightParams = (SavedModelReportInsightParams) insight.params;
                        return insightParams.savedModelSmartId.equals(smartObjectId);
                    }
                }
                break;

            case SCENARIO:
                // Both the last-runs insight and the run-button insight reference a scenario.
                if ("scenario_last_runs".equals(tile.insightType) || "scenario_run_button".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        ScenarioInsightParams insightParams = (ScenarioInsightParams) insight.params;
                        return insightParams.scenarioSmartId.equals(smartObjectId);
                    }
                }
                break;
            case MANAGED_FOLDER:
                if ("managed-folder_content".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        FolderContentInsightParams insightParams = (FolderContentInsightParams) insight.params;
                        return insightParams.folderSmartId.equals(smartObjectId);
                    }
                }
                break;
            case REPORT:
                if ("report".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        ReportInsightParams insightParams = (ReportInsightParams) insight.params;
                        return insightParams.reportSmartId.equals(smartObjectId);
                    }
                }
                break;
            case JUPYTER_NOTEBOOK:
                if ("jupyter".equals(tile.insightType)) {
                    Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

                    if (insight != null) {
                        JupyterInsightParams insightParams = (JupyterInsightParams) insight.params;
                        return insightParams.notebookSmartName.equals(smartObjectId);
                    }
                }
                break;
            // Types without a case here can only be matched through a discussions tile.
            default:
                break;
        }

        return tileContainsDiscussion(tile, dashboardProjectKey, objectProjectKey, objectType, objectId);
    }

    /**
     * Reached for tiles that did not match by type, including those whose insight could not be
     * loaded.
     */
    private boolean tileContainsDiscussion(InsightTile tile, String dashboardProjectKey, String objectProjectKey, TaggableType objectType, String objectId) {
        // A discussions tile matches when it targets the same object type and id
        if ("discussions".equals(tile.insightType)) {
            // Same relative smart name as in tileContainsObject, built here only once the tile is
            // known to be a discussions tile.
            String smartObjectId = new AnyLoc(objectProjectKey, objectId).getSmartName(dashboardProjectKey);
            Insight insight = getOrNullUnsafeInsight_cannotFail(dashboardProjectKey, tile.insightId);

            if (insight != null) {
                DiscussionsInsightParams insightParams = (DiscussionsInsightParams) insight.params;

                if (insightParams.objectType == objectType) {
                    return insightParams.objectId.equals(smartObjectId);
                }
            }
        }
        return false;
    }

    /**
     * An I/O failure is logged at debug level and treated as having no workspaces at all, so every
     * object then counts as held by none.
     */
    private List<Workspace> listWorkspacesUnsafe() {
        try {
            return workspacesDAO.listWorkspacesUnsafe();
        } catch (IOException e) {
            logger.debug("Unable to read workspaces list", e);
            return Collections.emptyList();
        }
    }

    /**
     * Loads the workspace through the DAO's mandatory read and turns an I/O failure into an
     * UnauthorizedException with the code "check-failed", so privilege checks fail instead of
     * passing when the workspace cannot be read.
     */
    private Workspace getWorkspaceUnsafe(String workspaceKey) throws UnauthorizedException {
        try {
            Workspace workspace = workspacesDAO.getMandatoryUnsafe(workspaceKey);
            return workspace;
        } catch (IOException err) {
            logger.error("Failed to read workspace permissions", err);
            throw new UnauthorizedException("Failed to read workspace permissions", "check-failed", err);
        }
    }

    /**
     * Loads the object's project and asks its dashboard authorizations whether READ is granted on
     * the object. If the project cannot be read, the answer is false, which denies access through
     * the workspace.
     */
    private boolean hasObjectAuthorization(String projectKey, TaggableType objectType, String objectId) {
        try {
            SerializedProject project = projectsDAO.getMandatoryUnsafe(projectKey);
            return project.dashboardAuthorizations.hasObjectAuthorization(new SmartObjectRef(objectType, objectId),
                    SerializedProject.ReaderAuthorization.Mode.READ);
        } catch (IOException e) {
            logger.info("Unable to retrieve the requested project to check its permissions: " + projectKey, e);
            return false;
        }
    }

    /**
     * Any exception from the DAO is logged and turned into null, so callers treat an unreadable
     * insight exactly like a missing one, as a non-match.
     */
    private @Nullable Insight getOrNullUnsafeInsight_cannotFail(String dashboardProjectKey, String insightId) {
        try {
            return insightsDAO.getOrNullUnsafe(dashboardProjectKey, insightId);
        } catch (Exception e) {
            logger.infoV("Unable to read insight %s.%s to check its content. Reason: %s",
                    dashboardProjectKey, insightId, ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }
}
