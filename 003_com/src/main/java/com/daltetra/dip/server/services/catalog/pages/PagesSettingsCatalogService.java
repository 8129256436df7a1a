/*
 * Serves the catalog search over indexed page settings: search builds an Elasticsearch request on
 * the index that PagesSettingsIndexingQueueHandler fills, matching the text against the name and
 * path fields. Visibility is enforced by a native "navigation-security" script query.
 * getSecurityQuery feeds that script a map of the caller's global, project and Govern flags. The
 * same security query restricts both the returned hits, through the post filter, and the
 * "navigation" facet counts, through the aggregation filter.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.PageSettingsCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.server.services.IndexableType;

@Service
public class PagesSettingsCatalogService extends AbstractElasticsearchService implements PageSettingsCatalogService {

    /**
     * Supplies the index name and type constants, and is handed to the base class through
     * getQueueHandler.
     */
    @Autowired
    private PagesSettingsIndexingQueueHandler queueHandler;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GovernIntegrationService governIntegrationService;

    protected static final DKULogger logger = DKULogger.getLogger(PagesSettingsCatalogService.class.getSimpleName());

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * Returning null adds no per-user clause here; search applies visibility itself through the
     * script query from getSecurityQuery.
     */
    @Override
    protected QueryBuilder accessFilter(AuthCtx user) {
        // No filter
        return null;
    }

    /**
     * A force re-index is requested under this event name, and the queue handler reacts to the
     * same name by deleting and rebuilding the index.
     */
    @Override
    public void subscribeEvents() {
        pubSub.subscribe("page-settings-force-index-all", this);
    }

    @Override
    public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options) throws DKUSecurityException {
        // The cast requires callers to pass a DSSAuthCtx; any other AuthCtx fails here with a
        // ClassCastException.
        DSSAuthCtx dssAuthCtx = (DSSAuthCtx) user;

        SearchRequestBuilder request = getClient()
            .prepareSearch(PagesSettingsIndexingQueueHandler.INDEX_NAME);
        request.setTypes(PagesSettingsIndexingQueueHandler.TYPE);

        QueryStringQueryBuilder queryBuilder = buildQueryBuilder(queryString);
        BoolQueryBuilder aggFilters = QueryBuilders.boolQuery();

        // The boost of 3 ranks a hit on the page name above the same hit on its path.
        queryBuilder.field("name", 3);
        queryBuilder.field("path");

        request.setSize(options.getMaxSize());
        request.setQuery(queryBuilder);

        // Built once and reused below, so hits and facet counts are limited by the same permission
        // flags.
        QueryBuilder securityQuery = getSecurityQuery(dssAuthCtx, options.getProjectKey());
        BoolQueryBuilder postFilter = QueryBuilders.boolQuery();
        // Only the "scope" facet is honoured and other keys are skipped. The values of one facet
        // are OR-ed through should clauses, and each facet is AND-ed through must. For example,
        // scope=[global, project] matches pages with either scope.
        if (facets != null && !facets.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : facets.entrySet()) {
                if (!"scope".equals(entry.getKey()))
                    continue;
                BoolQueryBuilder b = QueryBuilders.boolQuery();
                for (String v : entry.getValue()) {
                    b.should(QueryBuilders.termQuery(entry.getKey(), v));
                }
                postFilter.must(b);
            }
        }
        // The facet selection lives in the post filter rather than the main query. The scope
        // aggregation therefore still counts every permitted scope, not just the selected ones.
        postFilter.must(securityQuery);
        if (postFilter.hasClauses()) {
            request.setPostFilter(postFilter);
        }
        aggFilters.must(securityQuery);
        // Outside a project context, pages scoped to a project are left out of the facet counts.
        // They are not left out of the hits.
        if (options.getProjectKey() == null)
            aggFilters.mustNot(QueryBuilders.termQuery("scope", "project"));
        request.addAggregation(AggregationBuilders.filter("navigation")
            .filter(aggFilters)
            .subAggregation(AggregationBuilders.terms("agg")
                .field("scope")
                .size(0)));

        // The timer context is closed by try-with-resources when the method returns or throws. A
        // search slower than 5 seconds fails in actionGet instead of blocking.
        try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("pages-settings.search.request")) {
            SearchResponse resp = request.execute().actionGet(5000L);
            return resp;
        }
    }

    /**
     * Collects boolean flags under fixed keys ("user.*", "project.*", "appConfig.*") and passes
     * them as parameters to the native script. The key names are the contract with that script.
     */
    private QueryBuilder getSecurityQuery(DSSAuthCtx dssAuthCtx, String projectKey) throws DKUSecurityException {
        HashMap<String, Boolean> params = new HashMap<>();

        UsersDAO.GroupPermissions permissions = dssAuthCtx.getPermissions();
        GeneralSettingsDAO.NodeRef governRef = null;
        boolean governEnabled = false;
        // If the general settings cannot be read, the error is only logged and Govern stays
        // disabled, so every Govern flag below is false.
        try {
            governRef = governIntegrationService.getGovernRefAutoTXN();
            if (governRef != null) governEnabled = governRef.enabled;
        } catch (IOException e) {
            logger.warnV("Can not read general settings.");
        }

        params.put("user.isAdmin", permissions.isAdmin());
        params.put("user.mayCreateProjects", permissions.mayCreateProjects());
        params.put("user.mayCreateFromMacros", permissions.mayCreateProjectsFromMacros());
        params.put("user.mayCreateFromTemplates", permissions.mayCreateProjectsFromTemplates());
        params.put("user.mayCreateFromDaltetraApps", permissions.mayCreateProjectsFromDaltetraApps());
        params.put("user.mayCreateWorkspaces", permissions.mayCreateWorkspaces());
        params.put("user.mayShareToWorkspaces", permissions.mayShareToWorkspaces());
        params.put("user.mayCreateCodeEnvs", permissions.mayCreateCodeEnvs());
        params.put("user.mayDevelopPlugins", permissions.mayDevelopPlugins());
        params.put("user.mayCreateClusters", permissions.mayCreateClusters());
        params.put("user.mayManageCodeEnvs", permissions.mayManageCodeEnvs());
        params.put("user.mayManageUDM", permissions.mayManageUDM());
        params.put("user.mayCreateAuthenticatedConnections", permissions.mayCreateAuthenticatedConnections());
        params.put("user.mayEditLibFolders", permissions.mayEditLibFolders());
        params.put("user.mayWriteUnsafeCode", permissions.mayWriteUnsafeCode());
        params.put("user.mayCreatePublishedAPIServices", permissions.mayCreatePublishedAPIServices());
        params.put("user.mayCreatePublishedProjects", permissions.mayCreatePublishedProjects());
        params.put("user.mayWriteInRootProjectFolder", permissions.mayWriteInRootProjectFolder());
        params.put("user.mayWriteSafeCode", permissions.mayWriteSafeCode());
        params.put("user.mayViewIndexedHiveConnections", permissions.mayViewIndexedHiveConnections());
        params.put("user.mayMoveProjects", permissions.mayMoveProjects());
        // Cluster and code studio template permissions
        params.put("user.mayManageClusters", permissions.mayManageClusters());
        params.put("user.mayCreateCodeStudioTemplates", permissions.mayCreateCodeStudioTemplates());
        params.put("user.mayManageCodeStudioTemplates", permissions.mayManageCodeStudioTemplates());
        // Active web content permissions
        params.put("user.mayCreateActiveWebContent", permissions.mayCreateActiveWebContent());

        // Project flags are added only for a non-blank key that resolves to a project. For a
        // missing project, or an IOException while loading it, no "project.*" key is put at all.
        if (StringUtils.isNotBlank(projectKey)) {
            try (Transaction tx = transactionService.beginRead()) {
                SerializedProject project = null;
                try {
                    project = projectsDAO.getOrNullUnsafe(projectKey);
                } catch (IOException e) {
                    logger.warnV("Project with key '%s' cannot be found", projectKey);
                }
                if (project != null) {
                    params.put("project.isAdmin", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
                    params.put("project.readProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_CONF));
                    params.put("project.writeProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_CONF));
                    params.put("project.exportDatasetsData", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA));
                    params.put("project.shareToWorkspaces", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES));
                    params.put("project.readDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS));
                    params.put("project.writeDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS));
                    // Under LEGACY project permissions only, the moderate-dashboards flag is
                    // checked and added. For other versions the key is absent, not false.
                    if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY)
                        params.put("project.moderateDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS));
                    params.put("project.runScenarios", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS));
                    params.put("project.manageDashboardAuthorizations", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS));
                    params.put("project.manageExposedElements", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS));
                    if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY)
                        params.put("project.manageAdditionalDashboardUsers", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS));
                    params.put("project.executeApp", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP));

                    // This must run after the three flags it reads have been put. For example,
                    // manageExposedElements=true alone makes canAccessProjectSecurity true.
                    params.put("project.canAccessProjectSecurity", canAccessProjectSettings(params));
                    params.put("project.canAccessGovernSettings", governEnabled && permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
                }
            }
        }
        params.put("appConfig.canAccessGovernSettings", governEnabled && permissions.isAdmin());
        // governEnabled is true only when governRef was non-null, so the && short-circuit keeps
        // governRef.nodeUrl from being read on a null reference.
        params.put("appConfig.canAccessGovernNode", governEnabled && governRef.nodeUrl != null);
        params.put("appConfig.canAccessStorySettings", FeatureFlags.isEnabled("story") && permissions.isAdmin());

        return QueryBuilders
            .scriptQuery(new Script(
                "navigation-security",
                ScriptService.ScriptType.INLINE,
                "native",
                params
            ));
    }

    /**
     * Tolerates a null map and absent keys, which count as false. For example, a non-LEGACY
     * project has no manageAdditionalDashboardUsers key, so only the other two flags decide.
     */
    public static boolean canAccessProjectSettings(Map<String, Boolean> params) {
        return params != null && (params.getOrDefault("project.manageDashboardAuthorizations", false) || params.getOrDefault("project.manageExposedElements", false) || params.getOrDefault("project.manageAdditionalDashboardUsers", false));
    }

    /**
     * search uses PagesSettingsIndexingQueueHandler.TYPE as the document type, not this constant.
     */
    public static final String TYPE = IndexableType.PAGE.index();
}
