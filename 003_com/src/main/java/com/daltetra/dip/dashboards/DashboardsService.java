/*
 * Manages project dashboards: loading, saving, copying, deleting and listing them, pinning tiles
 * and insights onto their pages, and working out which insights go with a dashboard deletion.
 * Writes take the user from the current write transaction, run the custom policy hooks, save
 * through DashboardsDAO, and publish a TaggableObjectChangedEvent once the transaction ends. Reads
 * go through expandVariablesForDashboard, which fills the displayed titles and texts from project
 * variables. When an export id points to a stored scenario run, those variables are scoped by
 * setting and then clearing the shared ScenarioRunContext. Pages and tiles are walked through
 * getFlattenedTileList, and GroupTile grids are handled recursively when ids are reassigned or
 * insights duplicated.
 */
package com.daltetra.dip.dashboards;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.PermissionsVersion;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsUtils.PinningOrder;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightTileParams;
import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.Tile.TileType;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.GroupTile;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;
import com.daltetra.dip.dashboards.model.ui.EnrichedDashboardPage;
import com.daltetra.dip.dashboards.model.ui.EnrichedDashboardPage.InsightAccessState;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.AvailableDeletionOptions;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedInsight;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.theming.service.DSSVisualizationThemeService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardsService {

    @Autowired
    private DashboardsDAO dao;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private ITaggingService taggingService; 
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private DSSVisualizationThemeService themeService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    /**
     * Shared run context: getDashboardWithExpandedContent sets a ScenarioRun on it only for one
     * variable expansion and clears it in a finally block.
     */
    @Autowired
    private ScenarioRunContext scenarioRunContext;

    /**
     * Each getter and lister below hands the call to the DAO method of the same name. The "Unsafe"
     * and plain variants are kept apart so callers pick one.
     */
    public Dashboard getMandatory(String projectKey, String id) throws IOException {
        return dao.getMandatory(projectKey, id);
    }
    
    public Dashboard getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public Dashboard getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    public Dashboard getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    /**
     * Existence is tested with the unsafe lookup, so it answers from the stored dashboard alone,
     * with no variable expansion.
     */
    public boolean exists(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id) != null;
    }
    
    /**
     * Each listed dashboard has its variables expanded in place for the given user, so titles and
     * text tiles come back already resolved.
     */
    public List<Dashboard> list(String projectKey, AuthCtx user) throws IOException {
        List<Dashboard> dashboardList = dao.list(projectKey);
        dashboardList.forEach(dashboard -> expandVariablesForDashboard(dashboard, user));
        return dashboardList;
    }

    public List<Dashboard> listUnsafe(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    public int approximateCount(String projectKey) throws IOException {
        return dao.approximateCount(projectKey);
    }

    /**
     * Callers must give both projectKey and id. The stored version is read before anything
     * changes, because it is needed both for taggable-object bookkeeping and for choosing the
     * event type below.
     */
    public Dashboard save(Dashboard dashboard, boolean creation) throws IOException, CodedException {
        Preconditions.checkArgument(dashboard.projectKey != null, "No dashboard's project key");
        Preconditions.checkArgument(dashboard.id != null, "No dashboard ID");
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Dashboard existing = getOrNullUnsafe(dashboard.projectKey, dashboard.id);
        taggableObjectsService.handleUpdate(dashboard, existing);
        // Pages that have no id yet get a freshly generated small key, so every saved page can be
        // looked up by id later.
        for (DashboardPage p: dashboard.pages) {
            if (p.id == null) {
                p.id = SecretKeyGenerator.generateSmall();
            }
        }
        // Default custom fields are added only on creation, so a later edit never overwrites
        // values the user changed.
        if (creation) {
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(dashboard);
        }
        // The pre-save hook gets the previous version from getOrNull, not from the unsafe read
        // above, and it runs before the DAO write so a hook that throws stops the save.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), getOrNull(dashboard.projectKey, dashboard.id), dashboard);
        dao.save(dashboard);
        
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", dashboard.name);
        ActionType action;
        // The event type is chosen in priority order: create, then rename, then a listed flag
        // change, then a plain edit. For example, a non-creation save that changes both the name
        // and the listed flag is reported only as DASHBOARD_RENAME.
        if (creation) {
            action = ActionType.DASHBOARD_CREATE;
        } else if (dashboard.name != null && existing != null && !dashboard.name.equals(existing.name)) {
            action = ActionType.DASHBOARD_RENAME;
            details.addProperty("newName", dashboard.name);
            details.addProperty("oldName", existing.name);
        } else if (existing != null && (dashboard.listed != existing.listed)) {
            if (dashboard.listed) {
                action = ActionType.DASHBOARD_LISTED;
            } else {
                action = ActionType.DASHBOARD_UNLISTED;
            }
        } else {
            // Any other save is an edit, with tag differences added to the event details. This
            // includes a non-creation save with no stored version, in which case existing is null.
            action = ActionType.DASHBOARD_EDIT;
            TaggableObjectDiffService.addTagEditInfoIfNeeded(existing, dashboard, details);
        }

        taggingService.onObjectSaved(dashboard.projectKey, dashboard.tags);
        // The event goes out only after the transaction, so listeners see it only once the write
        // has gone through.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.DASHBOARD, dashboard.projectKey, dashboard.id, t.getUser(), action)
                        .withDetails(details));

        return dashboard;
    }

    /**
     * Looks up the dashboard and runs the pre-delete hook before removing it. The lookup result
     * only supplies the display name for the event.
     */
    public void delete(String projectKey, String id) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();
        try {
            Dashboard dash = dao.getOrNull(projectKey, id);
            customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), dash);
            if(dash != null) {
                details.addProperty("objectDisplayName", dash.name);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            logger.info("Failed to delete dashboard. " + ExceptionUtils.getMessageWithCauses(e));
            /* ignore errors */
        }
        dao.delete(projectKey, id);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.DASHBOARD, projectKey, id,
                t.getUser(), ActionType.DASHBOARD_DELETE)
                        .withDetails(details));
    }

    /**
     * Builds the deletion impact for the dashboard entries of a request. Each dashboard gets an
     * available "delete orphan insights" option, keyed "projectKey.id". The insights those
     * dashboards would orphan are listed as optional deletions. Entries of other types are
     * ignored.
     */
    public DeletionImpact computeDeletionImpact(Set<DeletionRequestItem> deletionRequests, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws DKUSecurityException, IOException {
        DeletionImpact impact = new DeletionImpact();
        // Copy dashboard deletion requests with orphan insights deletion enabled
        Set<DeletionRequestItem> dashboardsDeletionRequests = new HashSet<>();
        String projectKey = null;
        for (DeletionRequestItem dr : deletionRequests) {
            if (dr.type == TaggableType.DASHBOARD) {
                AvailableDeletionOptions availableOptions = new AvailableDeletionOptions();
                availableOptions.deleteOrphanInsights = true;
                impact.availableOptions.put(dr.projectKey + "." + dr.id, availableOptions);
                // projectKey ends up as the key of the last dashboard entry seen, and the insight
                // lookup below runs against that one project.
                projectKey = dr.projectKey;

                // The flag is forced on a deep copy, so the caller's request items keep their own
                // options while the impact is computed as if orphan deletion were chosen.
                DeletionRequestItem dr2 = JSON.deepCopy(dr);
                dr2.options.deleteOrphanInsights = true;
                dashboardsDeletionRequests.add(dr2);
            }
        }

        if (!dashboardsDeletionRequests.isEmpty()) {
            Set<Insight> insights = getInsightsToDeleteWithDashboards(authCtx, projectKey, dashboardsDeletionRequests, ignored);
            for (Insight i : insights) {
                ImpactedInsight ii = new ImpactedInsight(i);
                // Marked optional because orphan-insight deletion is an option the user may turn
                // off.
                ii.optional = true;
                impact.deletedInsights.add(ii);
                logger.info("Add insight: " + ii.id);
            }
        }

        return impact;
    }

    /**
     * Finds the insights that go with the requested dashboard deletions. An insight qualifies when
     * it sits on a deleted dashboard whose request enables deleteOrphanInsights, or when its
     * dashboardCreationId names such a dashboard. Insights in ignored are left out. Without the
     * dashboard moderate/write privilege, only the caller's own insights are considered. Any
     * insight still shown by a dashboard that is not being deleted is then dropped. Example:
     * deleting A (opt-in), which hosts i1 and i2, while B keeps i2, gives {i1}.
     */
    public Set<Insight> getInsightsToDeleteWithDashboards(AuthCtx authCtx, String projectKey, Collection<DeletionRequestItem> requestedDeletions, Set<TaggableObjectRef> ignored) throws IOException, DKUSecurityException {
        SerializedProject project = projectsDAO.getMandatoryUnsafe(projectKey);
        // Legacy-permission projects check MODERATE_DASHBOARDS, and newer ones check
        // WRITE_DASHBOARDS. The same rule appears in isDashboardReturned.
        boolean canModerateDashboards = permissionsService.hasProjectPrivilege(authCtx, projectKey, project.permissionsVersion == PermissionsVersion.LEGACY ? ProjectLevelPrivilegeType.MODERATE_DASHBOARDS : ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        Set<Insight> impactDeletions = new HashSet<>();
        Map<String, Insight> insightsToDeleteById = new HashMap<>();
        if (!requestedDeletions.isEmpty()) {
            // Map of insight id to ids of dashboards in this request hosting this insight
            Map<String, List<String>> insightsHostedInDeletedDatasets = new HashMap<>();
            // Insights hosted in deleted dashboards, to delete if orphan
            Set<String> toDeleteIfOrphan = new HashSet<>();
            // Dashboards being deleted whose originally created insights can be deleted if orphan
            Set<String> deleteOrphanInsightsFromDashboards = new HashSet<>();
            Set<String> dashboardIds = new HashSet<>();

            for (DeletionRequestItem dr : requestedDeletions) {
                if (dr.type != TaggableType.DASHBOARD)
                    continue;

                dashboardIds.add(dr.id);
                // Loading each dashboard as mandatory makes a request for a missing dashboard fail
                // the whole computation.
                Dashboard dashboard = getMandatoryUnsafe(dr.projectKey, dr.id);
                if (dr.options.deleteOrphanInsights) {
                    deleteOrphanInsightsFromDashboards.add(dr.id);
                }

                // Every flattened tile is recorded under its insightId, whatever its type, so
                // tiles without an insight are grouped under a null key.
                for (DashboardPage page : dashboard.pages) {
                    for (Tile tile : page.getFlattenedTileList()) {
                        if (!insightsHostedInDeletedDatasets.containsKey(tile.insightId)) {
                            insightsHostedInDeletedDatasets.put(tile.insightId, new ArrayList<>());
                        }
                        insightsHostedInDeletedDatasets.get(tile.insightId).add(dr.id);
                        if (!toDeleteIfOrphan.contains(tile.insightId) && dr.options.deleteOrphanInsights) {
                            toDeleteIfOrphan.add(tile.insightId);
                        }
                    }
                }
            }

            // Only insights of the single projectKey are scanned, even when requests carry their
            // own project keys.
            for (Insight insight : insightsService.listUnsafe(projectKey)) {
                TaggableObjectRef ref = new TaggableObjectRef(insight);
                if (!canModerateDashboards && !insight.owner.equals(authCtx.getIdentifier()))
                    continue;
                if (insightsHostedInDeletedDatasets.containsKey(insight.id) && toDeleteIfOrphan.contains(insight.id) && !ignored.contains(ref)) {
                    impactDeletions.add(insight);
                    insightsToDeleteById.put(insight.id, insight);
                }
                // Catches insights created from a deleted dashboard even when no tile of that
                // dashboard still shows them.
                if (deleteOrphanInsightsFromDashboards.contains(insight.dashboardCreationId) && !ignored.contains(ref)) {
                    impactDeletions.add(insight);
                    insightsToDeleteById.put(insight.id, insight);
                }
            }

            // Insights still used by remaining dashboards are kept
            for (Dashboard dashboard : listUnsafe(projectKey)) {
                // Dashboards in this request are skipped. A tile on any other dashboard keeps its
                // insight, found through the id map because the result set holds Insight objects.
                if (!dashboardIds.contains(dashboard.id)) {
                    for (DashboardPage page : dashboard.pages) {
                        for (Tile tile : page.getFlattenedTileList()) {
                            if (insightsToDeleteById.get(tile.insightId) != null) {
                                impactDeletions.remove(insightsToDeleteById.get(tile.insightId));
                            }
                        }
                    }
                }
            }
        }
        return impactDeletions;
    }

    /**
     * Flips only the listed flag on the stored dashboard and saves it as an edit. A real change of
     * the flag is published as DASHBOARD_LISTED or DASHBOARD_UNLISTED, and an unchanged flag as
     * DASHBOARD_EDIT.
     */
    public void makeListed(String projectKey, String id, boolean listed) throws IOException, CodedException {
        Preconditions.checkArgument(projectKey != null, "No project key");
        Preconditions.checkArgument(id != null, "No dashboard ID");
        Dashboard dashboard = getMandatory(projectKey, id);
        dashboard.listed = listed;
        save(dashboard, false);
    }

    @Deprecated
    public EnrichedDashboardPage getEnrichedPageForUser(String projectKey, String id, String pageId, String exportId, AuthCtx user) throws IOException, DKUSecurityException {
        Dashboard dashboard = getDashboardWithExpandedContent(projectKey, id, exportId, user);
        DashboardPage dashboardPage = dashboard.pages.stream().filter(page -> pageId.equals(page.id)).findFirst().orElseThrow(
                () -> new NotFoundException("Dashboard page does not exist: " + projectKey + "." + id + "." + pageId));

        EnrichedDashboardPage page = EnrichedDashboardPage.fromPage(dashboardPage);
        setDashboardPageInsightsData(projectKey, page, user);
        return page;
    }

    /**
     * Get dashboard referenced insights after credentials filtering.
     */
    public List<Insight> getInsightsForDashboard(String projectKey, String dashboardId, AuthCtx user) throws IOException, DKUSecurityException {
        // Insights are read in tile order, one per distinct id. Each is kept only when
        // isInsightAllowedInDashboard accepts it for this user, so the list may be shorter than
        // the number of insight tiles.
        Dashboard dashboard = getMandatoryUnsafe(projectKey, dashboardId);
        List<Insight> insights = new ArrayList<>();
        for (String insightId: getReferencedInsightIdsForDashboard(dashboard)) {
            Insight insight = insightsService.getOrNullUnsafe(projectKey, insightId);
            if (insightsService.isInsightAllowedInDashboard(insight, projectKey, user)) {
                insights.add(insight);
            }
        }
        return insights;
    }

    /**
     * Unlike getInsightsForDashboard, this records a state for every referenced id with no user
     * filtering, and passes a possibly null insight to getInsightAccessState.
     */
    public Map<String, InsightAccessState> getInsightAccessStatesForDashboard(String projectKey, String dashboardId) throws IOException {
        Dashboard dashboard = getMandatoryUnsafe(projectKey, dashboardId);
        Map<String, InsightAccessState> insightAccessStates = new HashMap<>();
        for (String insightId: getReferencedInsightIdsForDashboard(dashboard)) {
            Insight insight = insightsService.getOrNullUnsafe(projectKey, insightId);
            insightAccessStates.put(insightId, insightsService.getInsightAccessState(insight));
        }
        return insightAccessStates;
    }


    /**
     * Collects INSIGHT tile ids with nulls skipped. Set.add returns false for repeats, so each id
     * appears once, in the order it is first met across pages and nested tiles.
     */
    private List<String> getReferencedInsightIdsForDashboard(Dashboard dashboard) {
        Set<String> referencedInsightIds = new HashSet<>();
        List<String> result = new ArrayList<>();

        for (DashboardPage page : dashboard.pages) {
            for (Tile tile : page.getFlattenedTileList()) {
                if (tile.tileType == Tile.TileType.INSIGHT && tile.insightId != null && referencedInsightIds.add(tile.insightId)) {
                    result.add(tile.insightId);
                }
            }
        }
        return result;
    }


    /**
     * Filter on insight tiles only, and insight/link tile object.
     */
    public List<Dashboard> findDashboardsDisplayingInsight(String projectKey, String insightId) throws IOException {
        return findDashboardsReferencingInsight(projectKey, insightId, true);
    }

    /**
     * All dashboards tiles which references Insight.
     * This also return link to insight.
     */
    public List<Dashboard> findDashboardsReferencingInsight(String projectKey, String insightId) throws IOException {
        return findDashboardsReferencingInsight(projectKey, insightId, false);
    }

    /**
     * With onlyDisplayedInsights, a tile counts only if it shows the insight in a mode other than
     * IMAGE. Without it, any tile with that insightId counts, and so does any tile whose click
     * action opens it as the target insight.
     */
    private List<Dashboard> findDashboardsReferencingInsight(String projectKey, String insightId, boolean onlyDisplayedInsights) throws IOException {
        Preconditions.checkArgument(projectKey != null, "Project key not specified");
        Preconditions.checkArgument(insightId != null, "Insight id not specified");

        // The LinkedHashSet keeps listing order and removes repeats. The break below leaves only
        // the current page, so later pages of a matched dashboard are still scanned.
        Set<Dashboard> ret = new LinkedHashSet<>();
        for(Dashboard dashboard : listUnsafe(projectKey)) {
            for(DashboardPage page : dashboard.pages) {
                for (Tile tile : page.getFlattenedTileList()) {
                    if (tile instanceof InsightTile) {
                        InsightTile insightTile = (InsightTile) tile;
                        // Matches tile using directly the insight
                        boolean displaysInsight = (!onlyDisplayedInsights || insightTile.displayMode != InsightTile.TileDisplayMode.IMAGE) && insightId.equals(insightTile.insightId);
                        // Links to this insight from another insight
                        boolean linksToInsight = !onlyDisplayedInsights && insightTile.getClickAction() == InsightTile.TileClickAction.OPEN_OTHER_INSIGHT && insightId.equals(insightTile.getTargetInsightId());

                        if (displaysInsight || linksToInsight) {
                            ret.add(dashboard);
                            break; // dashboardPage
                        }
                    }
                }
            }
        }
        return new ArrayList<>(ret);
    }

    /**
     * Collects the reader authorizations missing for every distinct insight on the dashboard.
     * Missing insights are skipped. Entries for the same object are merged by the hash code of
     * their objectRef, and their modes are combined into the first entry seen.
     */
    public Set<ReaderAuthorization> getMissingReaderAuthorizations(Dashboard dashboard) throws IOException {
        Map<Integer, ReaderAuthorization> missingReaderAuthorizationsMap = new HashMap<>();
        Set<String> visitedInsightIds = new HashSet<>();

        for (DashboardPage page: dashboard.pages) {
            for (Tile tile: page.getFlattenedTileList()) {
                if (tile.tileType != TileType.INSIGHT || visitedInsightIds.contains(tile.insightId))
                    continue;
                visitedInsightIds.add(tile.insightId);
                Insight insight = insightsService.getOrNullUnsafe(dashboard.projectKey, tile.insightId);
                if (insight != null) {
                    for (ReaderAuthorization mra : insightsService.getMissingReaderAuthorizations(insight)) {
                        // Because the key is an Integer hash rather than the ref itself, two refs
                        // with equal hash codes fall into one entry.
                        Integer key = mra.objectRef.hashCode();
                        ReaderAuthorization mergeMra = missingReaderAuthorizationsMap.get(key);
                        if (missingReaderAuthorizationsMap.get(key) != null) {
                            mergeMra.modes.addAll(mra.modes);
                        } else {
                            missingReaderAuthorizationsMap.put(key, mra);
                        }
                    }
                }
            }
        }
        return new HashSet<>(missingReaderAuthorizationsMap.values());
    }
    
    //Has missing authorizations whatever its type
    public boolean hasMissingReaderAuthorizations(Dashboard dashboard) throws IOException {
        Set<String> visitedInsightIds = new HashSet<>();
        for (DashboardPage page: dashboard.pages) {
            for (Tile tile: page.getFlattenedTileList()) {
                if (tile.tileType != TileType.INSIGHT || visitedInsightIds.contains(tile.insightId))
                    continue;
                visitedInsightIds.add(tile.insightId);
                Insight insight = insightsService.getOrNullUnsafe(dashboard.projectKey, tile.insightId);
                if (insight != null) {
                    if(insightsService.getInsightAccessState(insight) == InsightAccessState.ANALYST) {
                        return true;
                    } 
                }
            }
        }
        return false;
    }

    /**
     * Creates a new dashboard from a stored one and saves it directly through the DAO, so the
     * pre-save hook sees no previous version and the event is always DASHBOARD_CREATE with the
     * copy details. The source is loaded before name is checked, so a missing dashboard fails
     * first.
     */
    public Dashboard copy(String projectKey, String dashboardId, @Nullable String name, boolean deepCopy) throws IOException, CodedException {
        // Every change below is made on the result of JSON.deepCopy, not on the object
        // getMandatory returned.
        final Dashboard dashboard = JSON.deepCopy(getMandatory(projectKey, dashboardId));

        // Copy
        Preconditions.checkArgument(name != null, "No dashboard name for copy");
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", name);
        ActionType action = ActionType.DASHBOARD_CREATE;
        details.addProperty("copy", true);
        details.addProperty("originalObjectName", dashboard.name);
        details.addProperty("originalObjectId", dashboard.id);

        AuthCtx user = TransactionContext.retrieveWrite().getUser();
        
        dashboard.id = SecretKeyGenerator.generateSmall();
        dashboard.creationTag = null;
        dashboard.listed = false;
        // A null name is rejected above, but a blank one is allowed and keeps the source name,
        // while the event's objectDisplayName still carries the blank value.
        if (StringUtils.isNotBlank(name)) {
            dashboard.name = name;
        }
        taggableObjectsService.handleCreate(dashboard);
        // The copy belongs to the user of the current write transaction and starts unlisted, with
        // fresh page ids and tile ids.
        dashboard.owner = user.getIdentifier();
        reassignPageAndTileIds(dashboard.pages);
        
        
        // Deep copy gives each insight tile its own copied insight, passing the new dashboard id.
        // If an insight cannot be found, the error is logged and the tile keeps the old id.
        if(deepCopy){
            // Duplicate embedded insights
            for (DashboardPage page : dashboard.pages) {   
                for (Tile tile : page.getFlattenedTileList()) {
                    if (tile.tileType == TileType.INSIGHT && tile.insightId != null) {
                        try {
                            tile.insightId = insightsService.copy(dashboard.projectKey, tile.insightId, null, dashboard.id, user.getIdentifier()).id;
                        } catch(NotFoundException e) {
                            logger.error(
                                    "Insight not found during dashboard deep-copy: " + tile.insightId + ". " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                }
            }
        }
        
        customPolicyHooksRegistry.onPreObjectSave(user, null, dashboard);
        dao.save(dashboard);
        taggingService.onObjectSaved(dashboard.projectKey, dashboard.tags);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.DASHBOARD, dashboard.projectKey, dashboard.id, user, action)
                        .withDetails(details));
        
        return dashboard;
    }
    
    /** Copy a page into the targeted dashboard */
    public String copyPage(String projectKey, DashboardPage page, String targetedDashboardId, String copyPageName, boolean pointerMode, 
            String userIdentifier) throws IOException, CodedException {
        Dashboard targetedDashboard = getMandatory(projectKey, targetedDashboardId);
        DashboardPage copyPage = new DashboardPage();
        copyPage.grid = page.grid;
        copyPage.show = page.show;
        copyPage.showTitle = page.showTitle;
        copyPage.titleAlign = page.titleAlign;
        copyPage.titleFontColor = page.titleFontColor;
        copyPage.titleFontSize = page.titleFontSize;
        copyPage.enableCrossFilters = page.enableCrossFilters;
        copyPage.backgroundColor = page.backgroundColor;
        copyPage.showFilterPanel = page.showFilterPanel;
        copyPage.filters = page.filters;
        copyPage.filtersParams = page.filtersParams;
        
        reassignPageAndTileIds(List.of(copyPage));
        
        // In pointer mode tiles keep pointing at the original insights. Otherwise each INSIGHT
        // tile gets an insight copied under the target dashboard id, and unlike the deep copy in
        // copy, a missing insight here aborts.
        if (!pointerMode) { 
            for (Tile tile: copyPage.getFlattenedTileList()) {                                           
                if (tile.tileType == TileType.INSIGHT) {
                    Insight copyInsight = insightsService.copy(projectKey, tile.insightId, null, targetedDashboardId, userIdentifier);
                    tile.insightId = copyInsight.id;                   
                }
            }
        }
        copyPage.title = copyPageName;
        targetedDashboard.pages.add(copyPage);
        save(targetedDashboard, false);
        return copyPage.id;
    }
    
    /**
     * Page ids come from the small key generator and tile ids from random UUIDs. page.grid must be
     * non-null, while null child lists inside group tiles are tolerated.
     */
    private void reassignPageAndTileIds(List<DashboardPage> pages) {
        for (DashboardPage page : pages) {
            page.id = SecretKeyGenerator.generateSmall();
            reassignTileIds(page.grid.tiles);
        }
    }

    /**
     * Recurses into GroupTile grids, so nested tiles also get new ids and none clash with the
     * tiles they were copied from.
     */
    private void reassignTileIds(List<Tile> tiles) {
        for (Tile tile : tiles) {
            tile.id = UUID.randomUUID().toString();
            if (tile instanceof GroupTile) {
                GroupTile groupTile = (GroupTile) tile;
                if (groupTile.grid.tiles != null) {
                    reassignTileIds(groupTile.grid.tiles);
                }
            }
        }
    }
    
    /**
     * Add a copy of the tile at the position in the dashboard (pinning order)
     */
    public void addToDashboard(PinningOrder pinningOrder, Tile tile, String projectKey) throws IOException, CodedException {
        Dashboard dashboard = getMandatory(projectKey, pinningOrder.dashboardId);
        Tile tileToAdd = JSON.deepCopy(tile, new TypeToken<Tile>() {});
        reassignTileIds(List.of(tileToAdd));
        for (DashboardPage page : dashboard.pages) {
            if (!page.id.equals(pinningOrder.pageId)) {
                continue;
            }
            // The check reads insightType from the original tile. For charts the copied params are
            // rebuilt with useInsightTheme from the order, and a null value becomes false.
            if ("chart".equals(tile.insightType)) {
                tileToAdd.tileParams = ((ChartInsightTileParams) tileToAdd.tileParams)
                        .toBuilder()
                        .useInsightTheme(Objects.requireNonNullElse(pinningOrder.useInsightTheme, false))
                        .build();
            }
            page.grid.tiles.add(tileToAdd);
            break;
        }
        save(dashboard, false);
    }

    /*
     * Add Insight to dashboard, if not pointer mode create a copy of the Insight.
     */
    public void addToDashboard(Insight insight, PinningOrder pinningOrder, Tile tile, boolean pointerMode, AuthCtx user)
            throws IOException, UnauthorizedException, CodedException {
        if (pointerMode) {
            addToDashboard(pinningOrder, tile, insight.projectKey);
        } else {
            List<String> insightIds = new ArrayList<>();
            // The payload is read while the insight still has its old id, before the id is cleared
            // and a new id and owner are assigned for the save as a creation.
            String payload = insightsService.getPayload(insight);
            insight.dashboardCreationId = pinningOrder.dashboardId;
            insight.id = null;
            insightsService.setIdAndOwnerOnNewInsight(insight, user);
            insightsService.save(insight, true, payload);
            tile.insightId = insight.id;
            addToDashboard(pinningOrder, tile, insight.projectKey);
            insightIds.add(insight.id);
        }
    }
    
    /**
     * Add a GroupTile to the dashboard.
     */
    public void addGroupToDashboard(PinningOrder pinningOrder, Tile tile, boolean pointerMode, String projectKey, String userIdentifier)
            throws IOException, CodedException {
        Dashboard dashboard = getMandatory(projectKey, pinningOrder.dashboardId);
        DashboardPage targetPage = dashboard.pages.stream().filter(page -> page.id.equals(pinningOrder.pageId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Destination dashboard page not found: " + pinningOrder.pageId));
        Tile tileToAdd = JSON.deepCopy(tile, new TypeToken<Tile>() {});
        if (!pointerMode) { // clone tile and its children to break the binding
            duplicateChildInsights(tileToAdd, projectKey, dashboard.id, userIdentifier);
        }
        reassignTileIds(List.of(tileToAdd));
        targetPage.grid.tiles.add(tileToAdd);
        save(dashboard, false);
    }

    /**
     * InsightTiles get a copied insight under dashboardId, and GroupTiles recurse into their child
     * tiles when the child list is not null. Any other tile type is left as it is.
     */
    private void duplicateChildInsights(Tile tile, String projectKey, String dashboardId, String userIdentifier) throws IOException, CodedException {
        if (tile instanceof InsightTile) {
            InsightTile insightTile = (InsightTile) tile;
            insightTile.insightId = insightsService.copy(projectKey, insightTile.insightId, null, dashboardId, userIdentifier).id;
        }
        if (tile instanceof GroupTile) {
            GroupTile groupTile = (GroupTile) tile;
            if (groupTile.grid.tiles != null) {
                for (Tile childTile : groupTile.grid.tiles) {
                    duplicateChildInsights(childTile, projectKey, dashboardId, userIdentifier);
                }
            }
        }
    }
    
    

    /**
     * Builds the listed default dashboard of a new project, owned by the last author of its
     * creation tag. For a project named Sales the name becomes "Sales's default dashboard". Saving
     * it as a creation adds default custom fields and publishes DASHBOARD_CREATE.
     */
    public void createDefaultDashboardForProject(SerializedProject project) throws IOException, CodedException {
        Dashboard dashboard = new Dashboard();
        String selectedDSSVisualizationThemeId = generalSettingsDAO.getUnsafe().selectedDSSVisualizationThemeId;
        try {
            // A blank theme id in the general settings falls back to the built-in default theme
            // key. Any failure to load the theme is logged, and the dashboard is created without a
            // theme.
            dashboard.theme = themeService.get(StringUtils.isBlank(selectedDSSVisualizationThemeId) ? "__dku_dss_default_theme__" : selectedDSSVisualizationThemeId);
        } catch (Exception e) {
            logger.error("Error occurred during retrival of theme for default dashboard, will not use theming", e);
        }
        dashboard.id = dao.generateUniqueId(project.projectKey);
        dashboard.owner = project.creationTag.getLastAuthor();
        dashboard.projectKey = project.projectKey;
        dashboard.name = String.format("%s's default dashboard", project.name);
        dashboard.listed = true;
        save(dashboard, true);
    }

    public String generateUniqueId(String projectKey) throws IOException {
        return dao.generateUniqueId(projectKey);
    }
    
    /**
     * Lists with variables expanded for the user, then keeps only the dashboards
     * isDashboardReturned allows, checked against the project's permissions version.
     */
    public List<Dashboard> listDashboards(AuthCtx user, String projectKey) throws IOException, DKUSecurityException {
        List<Dashboard> allDashboards = list(projectKey, user);
        List<Dashboard> dashboards = new ArrayList<>(allDashboards.size());
        SerializedProject project = projectsDAO.getMandatoryUnsafe(projectKey);
        for(Dashboard dashboard : allDashboards) {
            if (isDashboardReturned(dashboard, user, project.permissionsVersion)) {
                dashboards.add(dashboard);
            }
        }
        return dashboards;
    }

    /**
     * Listed dashboards and the user's own dashboards are always returned. Unlisted dashboards of
     * others need the moderate privilege on legacy-permission projects, and the write privilege
     * otherwise.
     */
    public boolean isDashboardReturned(Dashboard dashboard, AuthCtx user, SerializedProject.PermissionsVersion permissionsVersion) throws DKUSecurityException {
        // dashboard.owner must be non-null here, because equals is called on it.
        if (!dashboard.listed && !dashboard.owner.equals(user.getIdentifier())) {
            return permissionsService.hasProjectPrivilege(user, dashboard.projectKey, permissionsVersion == PermissionsVersion.LEGACY ? ProjectLevelPrivilegeType.MODERATE_DASHBOARDS : ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }
        return true;
    }



    /**
     * Get dashboard with expanded variables (context + scenario),  potentially
     * scenario temporary context
     */
    public Dashboard getDashboardWithExpandedContent(String projectKey, String id, String exportId, AuthCtx user) throws IOException {
        Dashboard dashboard = dao.getMandatory(projectKey, id);
        if (StringUtils.isNotBlank(exportId)) {
            File scenarioRunFile = new File(DashboardsExportService.retrieveTmpExportDirectory(projectKey, exportId), "scenario-run.json");
            if (scenarioRunFile.exists()) {
                DashboardsExportService.ScenarioContext scenarioContext = JSON.parseFile(scenarioRunFile, DashboardsExportService.ScenarioContext.class);
                ScenarioRun scenarioRun = new ScenarioRun();
                scenarioRun.withTrigger(scenarioContext.trigger);
                scenarioRun.variables = scenarioContext.variables;
                scenarioRunContext.setScenarioRun(scenarioRun);
                try {
                    // "forward" variables to tiles
                    expandVariablesForDashboard(dashboard, user);
                    return dashboard;
                } finally {
                    // The finally block clears the context even when expansion throws, so a stored
                    // scenario run never leaks into later work on the same context.
                    scenarioRunContext.clearScenarioRun();
                }
            }
        }
        // "forward" variables to tiles
        expandVariablesForDashboard(dashboard, user);
        return dashboard;
    }

    public Dashboard getDashboardWithExpandedContent(String projectKey, String id, AuthCtx user) throws IOException {
        return getDashboardWithExpandedContent(projectKey, id, null, user);
    }

    /**
     * The logger is shared by every instance of this service.
     */
    static DKULogger logger = DKULogger.getLogger("dku.dashboards.service");

    /**
     * The access state is recorded for every INSIGHT tile. The insight data, keyed by its own id,
     * is added only when the user is allowed to see it in a dashboard.
     */
    private void setDashboardPageInsightsData(String projectKey, EnrichedDashboardPage page, AuthCtx user) throws IOException, DKUSecurityException {
        for (Tile tile: page.getFlattenedTileList()) {
            if (tile.tileType != TileType.INSIGHT)
                continue;
            Insight insight = insightsService.getOrNullUnsafe(projectKey, tile.insightId);
            page.insightAccessData.put(tile.insightId, insightsService.getInsightAccessState(insight));
            if (insightsService.isInsightAllowedInDashboard(insight, projectKey, user)) {
                page.insightsData.put(insight.id, insight);
            }
        }
    }

    /**
     * Fills displayedTitle and displayedText on pages, on tiles and on text tiles from the project
     * variables. For users without both the WRITE_DASHBOARDS privilege and a license profile
     * allowing dashboard writes, the raw fields are also overwritten with the expanded text, so
     * only writers get the unexpanded expressions back.
     */
    private void expandVariablesForDashboard(Dashboard dashboard, AuthCtx user) {
        final VariablesContext vc = variablesService.getForProject(dashboard.projectKey);
        try {
            boolean canWriteDashboard = permissionsService.hasProjectPrivilege(user, dashboard.projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS) && 
                    licenseEnforcementService.getUserProfileByNameOrFallback(user.getUserProfile()).mayWriteDashboards;
            dashboard.pages.forEach(page -> {
                page.displayedTitle = getDisplayedText(page.title, vc);
                if (!canWriteDashboard) {
                    page.title = page.displayedTitle;
                }
                page.getFlattenedTileList().forEach(tile -> {
                    tile.titleOptions.displayedTitle = getDisplayedText(tile.titleOptions.title, vc);
                    if (!canWriteDashboard) {
                        tile.titleOptions.title = tile.titleOptions.displayedTitle;
                    }
                    TileParams tileParams = tile.tileParams;
                    if (tileParams instanceof TextTileParams) {
                        TextTileParams textTileParams = (TextTileParams) tileParams;
                        textTileParams.displayedText = getDisplayedText(textTileParams.text, vc);
                        if (!canWriteDashboard) {
                            textTileParams.text = textTileParams.displayedText;
                        }
                    }
                });
            });
        } catch (DKUSecurityException e) {
            logger.error("Permission denied to expand variables in dashboard. ", e);
        }
    }

    /**
     * Only strings containing "${" go to the variables context, and null or plain text is returned
     * unchanged. For example, "Sales ${region}" with region set to EMEA becomes "Sales EMEA".
     */
    public String getDisplayedText(String expr, VariablesContext vc) {
        if (expr != null && expr.contains("${")) { // avoid lots of expansion
            return vc.expandAllowUnresolved(expr, true);
        }
        return expr;
    }
}
