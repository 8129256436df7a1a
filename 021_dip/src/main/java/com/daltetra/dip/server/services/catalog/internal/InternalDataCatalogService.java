/*
 * Builds and runs Elasticsearch queries for the internal catalog: full-text search over the main
 * index, the alias that also covers external-catalog fields, and the column index, plus meaning
 * lookups, columns per meaning and dashboard listings. Text searches share one path in the
 * six-argument search, which adds boosts, highlighting, the expanded-query boost, a meaning
 * exclusion and usage-based scoring before sendSearchRequest runs the request. Per-user visibility
 * comes from three ACL filters joined by accessFilter. flush() blocks until the event it publishes
 * is marked done.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.timelines.TimelinesService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.lucene.search.function.FieldValueFactorFunction;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.index.query.support.QueryInnerHitBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InternalDataCatalogService extends AbstractElasticsearchService implements IInternalDataCatalogService {
	/**
	 * Handler returned by getQueueHandler; created with the service rather than injected.
	 */
	private InternalCatalogIndexingQueueHandler queueHandler = new InternalCatalogIndexingQueueHandler();

	/**
	 * Options used by every overload that takes no Options argument, capping hits at MAX_RESULTS.
	 */
	private static final Options DEFAULT_OPTIONS = new Options(MAX_RESULTS, false);

	@Autowired
	protected TimelinesService timelinesService;
	@Autowired
	protected InterestsService interestsService;
	@Autowired
	protected FlowGraphService flowGraphService;

	/**
	 * Index queried by searchInternal and the Options overload of search; external-catalog fields
	 * are never added for it.
	 */
	public static final String MAIN_INDEX_NAME = "dss";
	/**
	 * Only when this alias is the target does search add external-catalog searchable and
	 * highlighted fields.
	 */
	public static final String ALIAS_NAME = "catalog-index-alias";
	/**
	 * Holds columns and meanings; searchColumn, searchMeaning and columnsWithMeaning query it.
	 */
	public static final String COLUMN_INDEX_NAME = "dss-columns";

	/**
	 * Registers this service as listener for every topic that can change indexed content, plus
	 * flush-requested.
	 */
	@Override
	public void subscribeEvents() {
		pubSub.subscribe("flush-requested", this);
		pubSub.subscribe("dataset-change", this);
		pubSub.subscribe("object-change", this);
		pubSub.subscribe("discussion-import", this);
		pubSub.subscribe("discussion-reply", this);
		pubSub.subscribe("discussion-delete", this);
		pubSub.subscribe("discussion-update", this);
		pubSub.subscribe("discussion-close", this);
		pubSub.subscribe("timeline-item", this);
		pubSub.subscribe("meaning-change", this);
		pubSub.subscribe("meanings-folder-change", this);
	}

	@Override
	public AbstractIndexingQueueHandler getQueueHandler() {
		return queueHandler;
	}

	/**
	 * Creation, modification and contributor details taken from a timeline, grouped in one holder.
	 */
	static class TimelineDigest {
		Long createdOn;
		String createdBy;
		Long lastModifiedOn;
		String lastModifiedBy;
		List<String> contributors;
	}

	/**
	 * Per-type object counts for a project; every counter starts at zero.
	 */
	public static class ProjectItemCounts {
		int numDatasets = 0;
		int numRecipes = 0;
		int numModels = 0;
		int numNotebooks = 0;
		int numAnalyses = 0;
		int numManagedFolders = 0;
		int numScenarios = 0;
		int numDashboards = 0;
		int numInsights = 0;
		int numWebApps = 0;
		int numReports = 0;
		int numSavedModels = 0;
		int numModelEvaluationStores = 0;
		int numTasks = 0;
		int numWikiArticles = 0;
		int numStatisticsWorksheets = 0;
		int numFlowZones = 0;
	}

	protected static final List<String> DATASET_PARAMS = Arrays.asList("table", "connection", "collection", "index", "path");


	/**
	 * Publishes a flush event, then parks the caller on the event's lock until whoever handles it
	 * sets done and notifies; if done is never set, this call never returns.
	 */
	@Override
	public void flush() throws Exception {
		CatalogFlushRequestedEvent flushRequestedEvent = new CatalogFlushRequestedEvent();
		pubSub.publish(flushRequestedEvent);
		synchronized (flushRequestedEvent.lock) {
			// Looping on done rather than waiting once guards against spurious wakeups and against
			// done being set before the wait begins.
			while (!flushRequestedEvent.done) {
				flushRequestedEvent.lock.wait();
			}
		}
	}


	@Override
	public SearchResponse searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user) throws Exception {
		return search(query, facetMap, user, COLUMN_INDEX_NAME, null, DEFAULT_OPTIONS);
	}

	@Override
	public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user) throws Exception {
		return search(queryString, facets, user, ALIAS_NAME, null, DEFAULT_OPTIONS);
	}

	public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options) throws Exception {
		return search(queryString, facets, user, MAIN_INDEX_NAME, null, options);
	}

	@Override
	public SearchResponse searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, QueryBuilder additionalFilter) throws Exception {
		return search(queryString, facets, user, MAIN_INDEX_NAME, additionalFilter, DEFAULT_OPTIONS);
	}

	private SearchResponse sendSearchRequest(SearchRequestBuilder request) {
		if (logger.isTraceEnabled()) {
			logger.trace("Sending ElasticSearch search request: " + request);
		}
		// Unless DSS_DEV is set, the ACL fields used by the access filters are stripped from
		// returned sources; they are still indexed and filterable.
		if(System.getenv("DSS_DEV") == null) {
			request.setFetchSource(null, new String[] {
					"authorized_groups",
					"authorized_dashboard_groups",
					"authorized_dashboard_users",
					"authorized_discussion_groups",
					"authorized_discussion_users" });
		}
		// The timer is closed by try-with-resources, so the metric records failing requests as
		// well.
		try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.search.request")) {
			return request.execute().actionGet();
		}
	}

	/**
	 * Steps run in order: prepareSearch applies facets, user and size, then fields, highlighting,
	 * boosts and filters are added to one bool query, which is finally wrapped for usage scoring.
	 * Highlighting is skipped entirely when the options disable it.
	 */
	public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user, String indexName, QueryBuilder additionalFilter, Options options) throws Exception {
		SearchRequestBuilder request = prepareSearch(facets, user, indexName, options.getMaxSize());

		// Unless configured otherwise, highlighting uses the non-expanded query string
		QueryStringQueryBuilder queryBuilder = buildQueryBuilder(queryString);
		if (!options.isHighlightDisabled()) {
			if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.highlightExpandedQuery", false)) {
				final QueryStringQueryBuilder highlightQuery = QueryBuilders.queryStringQuery(queryString);
				addSearchableFields(highlightQuery);
				request.setHighlighterQuery(highlightQuery);
			}
			// Fields added here apply whether the highlighter uses the raw or the expanded query.
			addHighlightedFields(request);
		}

		// Searchable fields go onto the main query only after the separate highlight query got its
		// own copy of the same fields.
		addSearchableFields(queryBuilder);

		if (indexName.equals(ALIAS_NAME) && !options.isHighlightDisabled()) {
			ExternalDataCatalogService.addHighlightedFields(request);
		}
		if (indexName.equals(ALIAS_NAME)) {
			ExternalDataCatalogService.addSearchableFields(queryBuilder);
		}

		// The text query and the user's access rules are combined here; everything added after
		// this narrows or rescores that result.
		BoolQueryBuilder boolQuery = buildBoolQueryBuilder(queryBuilder, user);

		/* When the search terms get expanded, give a boost to results matching the original (non-expanded)
		 * search terms on identifier fields.
		 */
		if(!expandQueryString(queryString).equals(queryString) && StringUtils.isNotBlank(queryString)) {
			// Added as should, so it only raises scores of documents whose identifier fields match
			// the raw terms; it never removes hits. Skipped when expansion leaves the string
			// unchanged or the string is blank.
			boolQuery.should(QueryBuilders.queryStringQuery(queryString)
					.analyzer("identifier")
					.field("name.raw", 5)
					.field("name.lower", 5)
					.field("columns.name.raw", 3)
					.field("columns.comment.raw", 2)
					.boost(5));
		}
		// Meanings live in their own type and are searched via searchMeaning, so they are filtered
		// out here for every index.
		excludeMeaningsFromResults(boolQuery);
		// A null filter means no extra restriction; a non-null one is a filter clause and does not
		// affect scoring.
		if (additionalFilter != null) {
			boolQuery.filter(additionalFilter);
		}

		QueryBuilder query = boostLageProjectsAndDatasets(boolQuery);
		request.setQuery(query);
		return sendSearchRequest(request);
	}

	/**
	 * Each function scores log2(1 + factor × field value), with a missing field counted as 0. For
	 * example numOutputs = 2 gives log2(1 + 1.5 × 2) = log2(4) = 2, while numUsedIn = 0 or missing
	 * gives log2(1) = 0.
	 */
	private QueryBuilder boostLageProjectsAndDatasets(BoolQueryBuilder boolQuery) {
		return QueryBuilders.functionScoreQuery(boolQuery)
				.add(ScoreFunctionBuilders.fieldValueFactorFunction("numUsedIn").factor(1.6f).missing(0).modifier(FieldValueFactorFunction.Modifier.LOG2P))
				.add(ScoreFunctionBuilders.fieldValueFactorFunction("numOutputs").factor(1.5f).missing(0).modifier(FieldValueFactorFunction.Modifier.LOG2P))
				.add(ScoreFunctionBuilders.fieldValueFactorFunction("numSuccessors").factor(1.3f).missing(0).modifier(FieldValueFactorFunction.Modifier.LOG2P))
				.add(ScoreFunctionBuilders.fieldValueFactorFunction("numInputs").factor(1.1f).missing(0).modifier(FieldValueFactorFunction.Modifier.LOG2P));
	}

	private void excludeMeaningsFromResults(BoolQueryBuilder boolQuery) {
		boolQuery.filter(QueryBuilders.notQuery(QueryBuilders.termQuery("_type", IndexableType.MEANING.index())));
	}

	/**
	 * Pairs of -1, 0 request no fragmenting, so the whole field comes back highlighted; long text
	 * fields such as description, code and text instead use fragments of about 40 characters.
	 */
	private void addHighlightedFields(SearchRequestBuilder request) {
		request.addHighlightedField("name", -1, 0);
		request.addHighlightedField("name.raw", -1, 0);
		request.addHighlightedField("column", -1, 0);
		request.addHighlightedField("shortDesc", -1, 0);
		request.addHighlightedField("description", 40);
		request.addHighlightedField("tag", -1, 0);

		request.addHighlightedField("projectName", -1, 0);
		request.addHighlightedField("projectKey", -1, 0);
		request.addHighlightedField("contextProjectKey", -1, 0);
		request.addHighlightedField("code", 40);
		request.addHighlightedField("discussionAuthor", -1, 0);
		request.addHighlightedField("discussionAuthorName", -1, 0);
		request.addHighlightedField("discussionReply", 40);
		request.addHighlightedField("discussions.topic", -1, 0);
		request.addHighlightedField("text", 40);

		request.addHighlightedField("attachments.projectKey", -1, 0);
		request.addHighlightedField("attachments.type", -1, 0);
		request.addHighlightedField("attachments.displayName", -1, 0);
		request.addHighlightedField("attachments.displayName.raw", -1, 0);
		request.addHighlightedField("attachments.mimeType", -1, 0);
	}

	/**
	 * Boosts rank name matches highest (5) and attachment project keys lowest (0.01); params.*
	 * matches every field under params with weight 1. The same builder is returned so callers can
	 * chain.
	 */
	private QueryStringQueryBuilder addSearchableFields(QueryStringQueryBuilder queryBuilder) {
		return queryBuilder.field("name", 5)
				.field("name.lower", 5)
				.field("columns.name", 3)
				.field("columns.comment", 2)
				.field("column", 3)
				.field("shortDesc", 2)
				.field("description", 1)
				.field("tag", 2)
				.field("type", 1)
				.field("code", .5f)
				.field("params.*", 1)
				.field("projectName", 0.1f)
				.field("projectKey", 0.1f)
				.field("dataset", 1)
				.field("contextProjectKey", 0.1f)
				.field("discussionAuthor", 0.1f)
				.field("discussionAuthorName", 0.1f)
				.field("discussionReply", 0.5f)
				.field("discussions.topic", 0.5f)
				.field("text", 1)
				.field("attachments.projectKey", 0.01f)
				.field("attachments.type", 0.1f)
				.field("attachments.displayName", 0.5f)
				.field("attachments.displayName.lower", 0.5f)
				.field("attachments.mimeType", 0.1f);
	}

	@Override
	public SearchResponse searchMeaning(String query, Map<String, List<String>> facets, AuthCtx user) throws Exception {
		// Meanings are only searchable once the indexing queue handler reports the index as built.
		if (!indexingQueueHandler.isInitialized()) {
			throw new IndexNotBuiltException();
		}
		QueryStringQueryBuilder queryStringQuery = QueryBuilders.queryStringQuery(expandQueryString(query));

		queryStringQuery.field("label", 4);
		queryStringQuery.field("prefix", 4);
		queryStringQuery.field("description", 2);
		// With AND, every expanded term must match label, prefix or description.
		queryStringQuery.defaultOperator(QueryStringQueryBuilder.Operator.AND); // explicitly set the default operator to AND (instead of the default OR)

		// The child clause is should, so meanings without accessible columns still match; those
		// with accessible columns gain a summed score and return up to 1000 of them as inner hits.
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
				.must(queryStringQuery)
				.should(QueryBuilders.hasChildQuery("column", QueryBuilders.boolQuery().filter(accessFilter(user)))
						.innerHit(new QueryInnerHitBuilder().setSize(1000))
						.scoreType("sum"));

		SearchRequestBuilder request = getClient().prepareSearch(COLUMN_INDEX_NAME);
		request.setQuery(boolQuery);
		request.setTypes(IndexableType.MEANING.index());
		request.setSize(MAX_RESULTS);
		request.addHighlightedField("label", -1, 0);
		request.addHighlightedField("prefix", -1, 0);
		request.addHighlightedField("description", -1, 0);
		// Facets are applied as aggregations and filters specific to the meaning type.
		addAggregationsAndFilters(request, facets, IndexableType.MEANING);

		try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.searchMeaning.request")) {
			return request.execute().actionGet();
		}
	}

	@Override
	public SearchResponse columnsWithMeaning(String meaningId, AuthCtx user) throws Exception {
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		query.filter(QueryBuilders.termQuery("meaning", meaningId));
		// A user who can not access a column should not be able to get its meaning nor its inner hits
		if (!user.isAdmin()) {
			query.filter(accessFilter(user));
		}
		SearchRequestBuilder request = getClient().prepareSearch(COLUMN_INDEX_NAME);
		request.setQuery(query);
		request.setTypes(IndexableType.COLUMN.index());
		request.setSize(MAX_RESULTS);

		try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.columnsWithMeaning.request")) {
			return request.execute().actionGet();
		}
	}

	/**
	 * A document passes if any of the three ACL filters matches it. For a non-admin user with no
	 * groups, all three match nothing, so even documents granted directly to that user are hidden.
	 */
	@Override
	public QueryBuilder accessFilter(AuthCtx user) {
		return QueryBuilders.boolQuery().should(dashboardAclFilter(user)).should(groupAclFilter(user)).should(discussionAclFilter(user));
	}

	/**
	 * Matches only discussions; non-admins need their identifier in authorized_discussion_users or
	 * one of their groups in authorized_discussion_groups.
	 */
	public QueryBuilder discussionAclFilter(AuthCtx user) {
		TermQueryBuilder isDiscussion = QueryBuilders.termQuery("_type", "discussion");
		QueryBuilder canReadDiscussion;
		if (user.isAdmin()) {
			canReadDiscussion = QueryBuilders.matchAllQuery();
		} else if (user.getGroups().isEmpty()) {
			canReadDiscussion = QueryBuilders.notQuery(QueryBuilders.matchAllQuery());
		} else {
			canReadDiscussion = QueryBuilders.boolQuery().should(QueryBuilders.termQuery("authorized_discussion_users", user.getIdentifier()));
			for (String group : user.getGroups()) {
				((BoolQueryBuilder) canReadDiscussion).should(QueryBuilders.termQuery("authorized_discussion_groups", group));
			}
		}
		return QueryBuilders.boolQuery().must(isDiscussion).must(canReadDiscussion);
	}

	/**
	 * All three conditions must hold, so even an admin sees an insight or dashboard only if they
	 * own it or it is listed.
	 */
	public QueryBuilder dashboardAclFilter(AuthCtx user) {
		BoolQueryBuilder isInsightOrDashboard = QueryBuilders.boolQuery().should(QueryBuilders.termQuery("_type", "insight")).should(QueryBuilders.termQuery("_type", "dashboard"));
		QueryBuilder isOwner = QueryBuilders.termQuery("owner", user.getIdentifier());
		QueryBuilder isListed = QueryBuilders.termQuery("listed", true);
		QueryBuilder canAccess = QueryBuilders.boolQuery().should(isOwner).should(isListed);

		QueryBuilder canReadProjectDashboards;
		if (user.isAdmin()) {
			canReadProjectDashboards = QueryBuilders.matchAllQuery();
		} else if (user.getGroups().isEmpty()) {
			canReadProjectDashboards = QueryBuilders.notQuery(QueryBuilders.matchAllQuery());
		} else {
			canReadProjectDashboards = QueryBuilders.boolQuery().should(QueryBuilders.termQuery("authorized_dashboard_users", user.getIdentifier()));
			for (String group : user.getGroups()) {
				((BoolQueryBuilder) canReadProjectDashboards).should(QueryBuilders.termQuery("authorized_dashboard_groups", group));
			}
		}
		return QueryBuilders.boolQuery().must(isInsightOrDashboard).must(canReadProjectDashboards).must(canAccess);
	}

	/**
	 * Members are stored with prefixes: a user with identifier X in groups A and B matches u:X,
	 * g:A or g:B. Admins match everything.
	 */
	public QueryBuilder groupAclFilter(AuthCtx user) {
		if (user.isAdmin()) return QueryBuilders.matchAllQuery();

		if (user.getGroups().isEmpty()) return QueryBuilders.notQuery(QueryBuilders.matchAllQuery());

		BoolQueryBuilder filter = QueryBuilders.boolQuery();
		filter.should(QueryBuilders.termQuery("authorized_members", "u:" + user.getIdentifier()));
		for (String group : user.getGroups()) {
			filter.should(QueryBuilders.termQuery("authorized_members", "g:" + group));
		}
		return filter;
	}

	@Override
	public SearchResponse getListedNonEmptyDashboards(AuthCtx user) throws Exception{
		// Unlike searchMeaning, this also refuses to run when no queue handler exists.
		if (getQueueHandler() == null || !getQueueHandler().isInitialized()) {
			throw new IndexNotBuiltException();
		}
		SearchRequestBuilder request = getClient().prepareSearch(ALIAS_NAME);
		// No pagination here, so the size is set to a large value
		request.setSize(Math.max(1000, MAX_RESULTS));
		QueryBuilder isDashboard = QueryBuilders.termQuery("_type", "dashboard");
		QueryBuilder isListed = QueryBuilders.termQuery("listed", true);
		QueryBuilder nonEmpty = QueryBuilders.rangeQuery("numTiles").from(1);
		QueryBuilder nonEmptyDashboard = QueryBuilders.boolQuery().must(isDashboard).must(isListed).must(nonEmpty).must(dashboardAclFilter(user));
		// With no query set, everything matches, and the post filter alone limits hits to listed
		// dashboards that have at least one tile and that the user may see.
		request.setPostFilter(nonEmptyDashboard);
		return sendSearchRequest(request);
	}
}
