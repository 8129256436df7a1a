/*
 * Serves full-text search over the Elasticsearch index of external connection objects and hands
 * indexing work to its queue handler. A search builds a query-string query with boosted fields and
 * highlight settings, combines it with the user into a bool query, and runs it under a timing
 * metric. It then rewrites every hit so that related projects the user cannot read are removed.
 * Readable projects are recomputed for each search by checking READ_CONF on every project key
 * inside a read transaction. accessFilter supplies the ownership, policy and group clause that
 * limits which objects a user may see.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.highlight.HighlightField;
import org.elasticsearch.search.internal.InternalSearchHit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalDataCatalogService extends AbstractElasticsearchService {

	@Autowired private TransactionService transactionService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private ProjectsService projectsService;

	/**
	 * One handler instance backs both getQueueHandler and indexConnections, so both paths feed the
	 * same queue.
	 */
	private ExternalCatalogIndexingQueueHandler queueHandler = new ExternalCatalogIndexingQueueHandler();

	private static final DKULogger logger = DKULogger.getLogger("dku.catalog.external.service");

	/**
	 * This index is searched here and also read directly by key from ExternalTableController.
	 */
	public static final String INDEX_NAME = "external-connection-objects";

	@Override
	public AbstractIndexingQueueHandler getQueueHandler() {
		return queueHandler;
	}

	/**
	 * Runs indexing through the queue handler, then merges every message set found in
	 * messagesPerConnection after that call into one result. The caller therefore gets both the
	 * per-connection map and the merged messages.
	 */
	public InfoMessages indexConnections(Collection<String> connectionNames,
			Map<String, InfoMessages> messagesPerConnection) throws Exception {
		InfoMessages result = new InfoMessages();
		queueHandler.indexConnections(connectionNames, messagesPerConnection);
		for (InfoMessages messages : messagesPerConnection.values()) {
			result.mergeFrom(messages);
		}
		return result;
	}

	/**
	 * Left empty, so this service subscribes to no events.
	 */
	@Override
	public void subscribeEvents() {
	}

	/**
	 * Searches the external catalog index, then redacts related projects the user may not read.
	 *
	 * @param query query in Query String Query format
	 *
	 * @param facets facet filters to apply
	 *
	 * @param user The user performing the query
	 *
	 * @return the search response
	 * 
	 */
	public SearchResponse searchExternal(String query, Map<String, List<String>> facets, AuthCtx user) throws Exception {
		// The base request carries the facet filters, the user and the MAX_RESULTS cap for this
		// index.
		SearchRequestBuilder request = prepareSearch(facets, user, INDEX_NAME, MAX_RESULTS);

		QueryStringQueryBuilder queryBuilder = buildQueryBuilder(query);
		addHighlightedFields(request);
		addSearchableFields(queryBuilder);
		// The query-string clause and the user are combined here into the bool query that is
		// actually sent.
		BoolQueryBuilder boolQuery = buildBoolQueryBuilder(queryBuilder, user);

		// The guard means the bool query is only rendered to a string when trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace("ExternalDataCatalog query: " + boolQuery);
		}
		request.setQuery(boolQuery);

		SearchResponse resp;
		// Only the execute call is timed under this metric name; the redaction that follows is not
		// included.
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.searchExternal.request")) {
			resp = request.execute().actionGet();
		}

		// Redaction edits the response in place before it is returned, so every hit has passed
		// through the project filter.
		transformHits(resp, user);
		
		return resp;
	}

	/**
	 * Drops the relatedItems field from each hit's source and filters rawRelatedItems.projects
	 * down to readable keys. When any entry was removed, it also strips highlights on project
	 * fields, since those fragments could show redacted names. The edited map is then written back
	 * as the hit's source bytes, so the serialized response reflects the edits.
	 */
	private void transformHits(SearchResponse resp, AuthCtx user) throws DKUSecurityException, IOException {
		Set<String> allowedProjects = getAllowedProjects(user);
		
		for (SearchHit hit : resp.getHits().getHits()) {
			Map<String, Object> source = hit.getSource();
			// relatedItems is removed from every hit; only the rawRelatedItems copy is filtered
			// and kept.
			source.remove("relatedItems");
			
			boolean removedSomething = false;
			Map<String, Object> relatedItems = (Map<String, Object>) source.get("rawRelatedItems");
			if (relatedItems != null) {
				List<Object> relatedProjects = (List<Object>) relatedItems.get("projects");
				if (relatedProjects != null) {
					ListIterator<Object> it = relatedProjects.listIterator();
					while (it.hasNext()) {
						Map<String, Object> relatedProjectMap = (Map<String, Object>) it.next();
						String projectKey = (String) relatedProjectMap.get("key");
						// Example: with allowed {A, B}, projects with keys A, C and no key leave
						// only A, and removedSomething becomes true.
						if (projectKey == null || !allowedProjects.contains(projectKey)) {
							removedSomething = true;
							it.remove();
						}
					}
				}
			}
			
			if (removedSomething) {
				// Some related projects were redacted: drop highlights on project fields too
				final Map<String, HighlightField> highlight = hit.getHighlightFields();
				if (highlight != null) {
					// These four names match the project highlight fields requested in
					// addHighlightedFields.
					highlight.remove("relatedItems.projects.name");
					highlight.remove("relatedItems.projects.key");
					highlight.remove("relatedItems.projects.datasets.name");
					highlight.remove("relatedItems.projects.datasets.description");
				}
			}

			// Rebuilds the source as a JSON object from the edited map, one field per remaining
			// top-level entry.
			final XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

			for (Map.Entry<String, Object> entry : source.entrySet()) {
				builder.field(entry.getKey(), entry.getValue());
			}

			// Swapping in the new bytes makes the hit serialize without the removed entries; the
			// cast expects hits to be the internal implementation.
			final BytesReference bytes = builder.endObject().bytes();
			((InternalSearchHit) hit).sourceRef(bytes);
		}
	}

	/**
	 * Lists every project key and keeps those where the user has READ_CONF. The cost grows with
	 * the number of projects, and this runs once per search.
	 */
	private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
		// Compute allowed projects (this is used for filtering/redacting responses).
		Set<String> allowedProjects = new HashSet<>();
		try (Transaction t = transactionService.beginRead()) {
			for (String projectKey: projectsService.listKeys()) {
				if (permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
					allowedProjects.add(projectKey);
				}
			}
		}
		return allowedProjects;
	}

	@Override
	protected QueryBuilder accessFilter(AuthCtx user) {
		QueryBuilder isOwner = QueryBuilders.termQuery("security.owner", user.getIdentifier());
		BoolQueryBuilder canAccess = QueryBuilders.boolQuery().should(isOwner);

		// The cast expects the caller to pass a DSSAuthCtx; any other AuthCtx type fails with a
		// ClassCastException.
		if (((DSSAuthCtx) user).getPermissions().mayViewIndexedHiveConnections()) {
			BoolQueryBuilder accessPolicyAllOrHive = QueryBuilders.boolQuery()
					.should(QueryBuilders.termQuery("security.accessPolicy", DSSConnection.ConnectionUsableBy.ALL.toString()))
					.should(QueryBuilders.termQuery("security.accessPolicy", "INDEXED_HIVE"));
			canAccess = canAccess.should(accessPolicyAllOrHive);
		} else {
			QueryBuilder accessPolicyAll = QueryBuilders.termQuery("security.accessPolicy", DSSConnection.ConnectionUsableBy.ALL.toString());
			canAccess = canAccess.should(accessPolicyAll);
		}

		// With no groups, no group clause is added, so access then rests on ownership and policy
		// alone.
		if (user.getGroups().size() > 0) {
			BoolQueryBuilder groupsShould = QueryBuilders.boolQuery();
			for (String g : user.getGroups()) {
				groupsShould.should(QueryBuilders.termQuery("security.accessGroups", g));
			}
			// should mutates canAccess in place, so no reassignment is needed here.
			canAccess.should(groupsShould);
		}

		// Wrapping the clause in must makes the any-of condition mandatory when it is combined
		// with other clauses.
		return QueryBuilders.boolQuery().must(canAccess);
	}

	/**
	 * Add the set of fields that can be searched.
	 */
	public static QueryStringQueryBuilder addSearchableFields(QueryStringQueryBuilder queryStringQueryBuilder) {
		// Boost 5 on the name fields and 3 on the rest makes a term found in a table name score
		// higher than the same term in a schema or remark. The three users fields keep the default
		// boost. The same builder is returned for chaining.
		return queryStringQueryBuilder
				.field("name", 5)
				.field("name.lower", 5)
				.field("catalog", 3)
				.field("schema", 3)
				.field("connection", 3)
				.field("remarks", 3)
				.field("description", 3)
				.field("tags", 3)
				.field("remarks.lower", 3)
				.field("columns.name", 3)
				.field("columns.remarks", 3)
				.field("column", 3)
				.field("partitionColumns.name", 3)
				.field("foreignKeys.fkTableKey.name", 3)
				.field("foreignKeys.fkTableKey.catalog", 3)
				.field("foreignKeys.fkTableKey.schema", 3)
				.field("foreignKeys.pkTableKey.name", 3)
				.field("foreignKeys.pkTableKey.catalog", 3)
				.field("foreignKeys.pkTableKey.schema", 3)
				.field("foreignKeys.pkColumnName", 3)
				.field("foreignKeys.fkColumnName", 3)
				.field("foreignKeys.fkName", 3)
				.field("indexes.name", 3)
				.field("relatedItems.projects.name", 3)
				.field("relatedItems.projects.key", 3)
				.field("relatedItems.projects.datasets.name", 3)
				.field("relatedItems.projects.datasets.description", 3)
				.field("relatedItems.projects.datasets.contributors.login", 3)
				.field("relatedItems.projects.datasets.contributors.displayName", 3)
				.field("relatedItems.projects.datasets.contributors.displayemail", 3)
				.field("users.login").field("users.displayName").field("users.email")
		;
	}

	/**
	 * Requests highlighting on these fields with a fragment size of -1 and 0 fragments. The
	 * relatedItems.projects entries must stay in step with the four names transformHits deletes
	 * after redaction.
	 */
	public static void addHighlightedFields(SearchRequestBuilder request) {
		request.addHighlightedField("name", -1, 0);
		request.addHighlightedField("name.raw", -1, 0);
		request.addHighlightedField("column", -1, 0);
		request.addHighlightedField("indexes.name", -1, 0);

		request.addHighlightedField("remarks", -1, 0);
		request.addHighlightedField("description", -1, 0);
		request.addHighlightedField("tags", -1, 0);

		request.addHighlightedField("relatedItems.projects.name", -1, 0);
		request.addHighlightedField("relatedItems.projects.key", -1, 0);
		request.addHighlightedField("relatedItems.projects.datasets.name", -1, 0);
		request.addHighlightedField("relatedItems.projects.datasets.description", -1, 0);

		request.addHighlightedField("users.login", -1, 0);
		request.addHighlightedField("users.displayName", -1, 0);
		request.addHighlightedField("users.email", -1, 0);
	}
}
