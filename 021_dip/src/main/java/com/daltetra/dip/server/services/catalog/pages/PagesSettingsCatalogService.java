/*
 * Searches the "pages-settings" Elasticsearch index for pages whose name or path matches a query
 * string, and limits both the hits and the per-scope counts with a native "navigation-security"
 * script filter built from the caller's permissions. search builds a post filter from the selected
 * "scope" facet values plus that script. It also adds a "navigation" filter aggregation that
 * counts results per scope under the same script, leaving out project-scoped pages when no project
 * key is given. getSecurityQuery turns global group permissions into script parameters, and adds
 * project-level privileges when a project key resolves to a project inside a read transaction.
 * Indexing is left to the queue handler returned by getQueueHandler.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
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
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsCatalogService extends AbstractElasticsearchService implements PageSettingsCatalogService{

	@Autowired
	private PagesSettingsIndexingQueueHandler queueHandler;

	@Autowired
	private IPermissionsService permissionsService;

	@Autowired
	private ProjectsDAO projectsDAO;

	@Autowired
	private TransactionService transactionService;

	protected static final DKULogger logger = DKULogger.getLogger(PagesSettingsCatalogService.class.getSimpleName());

	@Override
	public AbstractIndexingQueueHandler getQueueHandler() {
		// Gives the base service the handler that fills the index searched here, so both use the
		// same index name and type.
		return queueHandler ;
	}

	@Override
	public void subscribeEvents() {

	}

	@Override
	protected QueryBuilder accessFilter(AuthCtx user) {
		return null;
	}

	public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options) throws DKUSecurityException {

		// The cast throws ClassCastException for any AuthCtx that is not a DSSAuthCtx, before any
		// request is built.
		DSSAuthCtx dssAuthCtx = (DSSAuthCtx) user;
		SearchRequestBuilder request = getClient().prepareSearch(PagesSettingsIndexingQueueHandler.INDEX_NAME);
		request.setTypes(PagesSettingsIndexingQueueHandler.TYPE);

		QueryStringQueryBuilder queryBuilder = buildQueryBuilder(queryString);
		BoolQueryBuilder aggFilters = QueryBuilders.boolQuery();

		// Matches in "name" count three times as much as matches in "path", which keeps the
		// default weight of 1.
		queryBuilder = queryBuilder.field("name", 3f).field("path");

		request.setSize(options.getMaxSize());
		request.setQuery(queryBuilder);

		// One script query object is used both in the hit filter and in the aggregation filter, so
		// hits and counts follow the same permission rules.
		QueryBuilder securityQuery = getSecurityQuery(dssAuthCtx, options.getProjectKey());

		BoolQueryBuilder postFilter = QueryBuilders.boolQuery();
		// Only the "scope" entry is used and every other facet key is skipped. Values within it
		// are ORed through should clauses, and the group as a whole is a must clause.
		if (facets != null && !facets.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : facets.entrySet()) {
				if (!"scope".equals(entry.getKey())) continue;

				BoolQueryBuilder filter = QueryBuilders.boolQuery();
				for (String value: entry.getValue()) {
					filter.should(QueryBuilders.termQuery(entry.getKey(), value));
				}
				postFilter.must(filter);
			}
		}
		// The security filter goes into the post filter, so it removes hits after the query
		// without changing scoring.
		postFilter.must(securityQuery);

		if (postFilter.hasClauses()) {
			request.setPostFilter(postFilter);
		}
		// The aggregation filter gets the security script but not the selected scope values,
		// because Elasticsearch computes aggregations before the post filter. Per-scope counts
		// therefore stay the same when the user picks a scope.
		aggFilters.must(securityQuery);

		// Without a project context, project-scoped pages are dropped from the navigation counts
		// only. Hits are not filtered by this clause.
		if (options.getProjectKey() == null) {
			aggFilters.mustNot(QueryBuilders.termQuery("scope", "project"));
		}

		// A terms size of 0 makes this Elasticsearch API return every "scope" bucket instead of
		// the top ten.
		request.addAggregation(AggregationBuilders.filter("navigation").filter(aggFilters).subAggregation(((TermsBuilder) AggregationBuilders.terms("agg").field("scope")).size(0)));

		try (DSSMetrics.TimeCtx timeCtx = DSSMetrics.timeCtx("pages-settings.search.request")) {
			// The call waits at most 5000 ms and throws if no response arrives. The request is
			// timed under the "pages-settings.search.request" metric.
			return request.execute().actionGet(5000L);
		}
	}

	// Builds the native "navigation-security" script filter from the user's global and project permissions
	private QueryBuilder getSecurityQuery(DSSAuthCtx dssAuthCtx, String projectKey) throws DKUSecurityException {
		// Keys prefixed "user." carry global permissions and keys prefixed "project." carry
		// privileges on the current project. Only the native script reads them, so renaming a key
		// changes what that script sees.
		HashMap<String, Boolean> params = new HashMap<>();
		UsersDAO.GroupPermissions permissions = dssAuthCtx.getPermissions();

		params.put("user.isAdmin", permissions.isAdmin());
		params.put("user.mayCreateProjects", permissions.mayCreateProjects());
		params.put("user.mayCreateFromMacros", permissions.mayCreateProjectsFromMacros());
		params.put("user.mayCreateFromTemplates", permissions.mayCreateProjectsFromTemplates());
		params.put("user.mayCreateFromDaltetraApps", permissions.mayCreateProjectsFromDaltetraApps());
		params.put("user.mayCreateCodeEnvs", permissions.mayCreateCodeEnvs());
		params.put("user.mayDevelopPlugins", permissions.mayDevelopPlugins());
		params.put("user.mayCreateClusters", permissions.mayCreateClusters());
		params.put("user.mayManageCodeEnvs", permissions.mayManageCodeEnvs());
		params.put("user.mayManageUDM", permissions.mayManageUDM());
		params.put("user.mayCreateAuthenticatedConnections", permissions.mayCreateAuthenticatedConnections());
		params.put("user.mayEditLibFolders", permissions.mayEditLibFolders());
		params.put("user.mayWriteUnsafeCode", permissions.mayWriteUnsafeCode());
		params.put("user.mayCreatePublishedAPIServices", permissions.mayCreatePublishedAPIServices());
		params.put("user.mayWriteInRootProjectFolder", permissions.mayWriteInRootProjectFolder());
		params.put("user.mayWriteSafeCode", permissions.mayWriteSafeCode());
		params.put("user.mayViewIndexedHiveConnections", permissions.mayViewIndexedHiveConnections());
		params.put("user.mayMoveProjects", permissions.mayMoveProjects());
		params.put("user.mayManageClusters", permissions.mayManageClusters());

		// A null, empty or whitespace key skips the project lookup, so only the "user." parameters
		// reach the script.
		if (StringUtils.isNotBlank(projectKey)) {
			// The project is read and its privileges are checked inside a read transaction, which
			// try-with-resources closes.
			try (Transaction transaction = transactionService.beginRead()) {
				SerializedProject project;
				try {
					project = projectsDAO.getOrNullUnsafe(projectKey);
				} catch (IOException ex) {
					logger.warnV("Project with key '%s' cannot be found", projectKey);
					project = null;
				}
				// When the project is absent, no "project." keys are added at all, rather than
				// keys set to false.
				if (project != null) {
					params.put("project.isAdmin", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
					params.put("project.readProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_CONF));
					params.put("project.writeProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_CONF));
					params.put("project.exportDatasetsData", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA));
					params.put("project.readDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS));
					params.put("project.writeDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS));
					params.put("project.moderateDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS));
					params.put("project.runScenarios", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS));
					params.put("project.manageDashboardAuthorizations", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS));
					params.put("project.manageExposedElements", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS));
					params.put("project.manageAdditionalDashboardUsers", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS));
				}
			}
		}

		// The script is passed inline in the "native" language, so it is looked up by the name
		// "navigation-security" and gets params as its parameters.
		return QueryBuilders.scriptQuery(new Script("navigation-security", ScriptService.ScriptType.INLINE, "native", params));
	}
}
