/*
 * Searches the Elasticsearch catalog indexes on behalf of a user and builds the dataset detail
 * views that the catalog shows. Every search call ends in one central search method, which adds
 * weighted query fields and highlighting, access-control filters, a filter that keeps meanings
 * out, and popularity boosts. It then retries once with an escaped query when the first attempt
 * fails to parse or finds nothing. A separate family of ACL builders turns the user's identity,
 * groups and admin flag into Elasticsearch filters. Dataset detail methods read project, dataset
 * and user data inside their own read transactions, then enrich the result with lineage and
 * timeline fields taken from the dataset's catalog document.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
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
import org.elasticsearch.search.SearchHit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InternalDataCatalogService extends AbstractElasticsearchService implements IInternalDataCatalogService {
    /**
     * Handler for this service's indexing queue, returned by getQueueHandler; its isInitialized
     * state decides whether dashboard listing may run or must throw IndexNotBuiltException.
     */
    private InternalCatalogIndexingQueueHandler queueHandler = new InternalCatalogIndexingQueueHandler();

    // Default options
    private static final IInternalDataCatalogService.Options DEFAULT_OPTIONS = new Options(MAX_RESULTS, false);

    @Autowired protected TimelinesService timelinesService;
    @Autowired protected InterestsService interestsService;
    @Autowired protected FlowGraphService flowGraphService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected ProjectsService projectService;
    @Autowired protected TransactionService transactionService;
    @Autowired DatasetsDAO datasetsDAO;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private DatasetMetricsStatusService datasetMetricsStatusService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private ReadOnlyJobsInternalDB jobsDBService;
    @Autowired private UsersService usersService;
    @Autowired private ExternalDataCatalogService externalDataCatalogService;

    /**
     * Concrete index names and the alias. Searches aimed at ALIAS_NAME also pull in the external
     * catalog's searchable and highlighted fields. Searches aimed at MAIN_INDEX_NAME or
     * COLUMN_INDEX_NAME do not.
     */
    public static final String MAIN_INDEX_NAME ="dss";
    public static final String ALIAS_NAME = "catalog-index-alias";
    public static final String COLUMN_INDEX_NAME = "dss-columns";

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
     * Creation and modification data for one object: times, logins and the list of contributing
     * users.
     */
    static class TimelineDigest {
        Long createdOn;
        String createdBy;
        Long lastModifiedOn;
        String lastModifiedBy;
        List<String> contributors;
    }

    /**
     * One counter per kind of project item; each starts at zero.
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
        int numModelEvaluationComparators = 0;
        int numTasks = 0;
        int numWikiArticles = 0;
        int numStatisticsWorksheets = 0;
        int numFlowZones = 0;
        int numLabelingTasks = 0;
    }

    protected static final List<String> DATASET_PARAMS = Arrays.asList("table", "connection", "collection", "index", "path");

    @Override
    public void flush() throws Exception {
        CatalogFlushRequestedEvent flushRequestedEvent = new CatalogFlushRequestedEvent();
        pubSub.publish(flushRequestedEvent);
        // Wait until the flush has been processed
        synchronized (flushRequestedEvent.lock) {
            // The loop re-checks done after every wake-up, so a spurious wake-up or an unrelated
            // notify cannot end the wait early.
            while (!flushRequestedEvent.done) {
                flushRequestedEvent.lock.wait();
            }
        }
    }


    @Override
    public SearchResponse searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user) throws Exception {
        return searchColumn(query, facetMap, user, null);
    }

    /**
     * Searching all object types on the columns ES index
     */
    public SearchResponse searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, QueryBuilder additionalFilter) throws Exception {
        return search(query, facetMap, user, COLUMN_INDEX_NAME, additionalFilter, DEFAULT_OPTIONS, true);
    }

    @Override
    public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user) throws Exception {
        return search(queryString, facets, user, ALIAS_NAME, null, DEFAULT_OPTIONS, true);
    }

    /**
     * Unlike the three-argument overload, this one targets MAIN_INDEX_NAME rather than the alias,
     * so external-catalog fields are not added.
     */
    public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user, IInternalDataCatalogService.Options options) throws Exception {
        return search(queryString, facets, user, MAIN_INDEX_NAME, null, options, true);
    }

    @Override
    public SearchResponse searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, QueryBuilder additionalFilter) throws Exception {
        return search(queryString, facets, user, MAIN_INDEX_NAME, additionalFilter, DEFAULT_OPTIONS, true);
    }

    /**
     * Restricts the search to dataset documents in the "dss" scope through the facet map, and
     * passes the dataset name as the query string. Hits can therefore include datasets from other
     * projects or partial name matches; enrichFromCatalog filters them afterwards.
     */
    public SearchResponse searchDataset(String datasetName, AuthCtx user) throws Exception {
        Map<String, List<String>> facetMap = ImmutableMap.of("scope", Collections.singletonList("dss"), "_type", Collections.singletonList("dataset"));
        BoolQueryBuilder objFilter = QueryBuilders.boolQuery();
        return searchInternal(datasetName, facetMap, user, objFilter);
    }

    /**
     * Final step shared by search and getListedNonEmptyDashboards. It trims the returned source
     * and times the request under a metric.
     */
    private SearchResponse sendSearchRequest(SearchRequestBuilder request) {
        if (logger.isTraceEnabled()) {
            logger.trace("Sending ElasticSearch search request: " + request);
        }

        // Outside dev mode, don't return the ACL fields in the hits' source
        if(System.getenv("DSS_DEV")==null) {
            request.setFetchSource(null, new String[]{"authorized_members", "authorized_dashboard_groups", "authorized_dashboard_users", "authorized_discussion_groups", "authorized_discussion_users"});
        }

        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.search.request")) {
            return request.execute().actionGet();
        }
    }
    /**
     * Central search path. It builds the request and weighted query, adds optional highlighting,
     * wraps the query with access and meaning filters plus the caller's filter, boosts by usage
     * counts, and sends it. The retryEscaped flag allows at most one retry, because the recursive
     * call passes false.
     */
    public SearchResponse search(String queryString, Map<String, List<String>> facets, AuthCtx user, String indexName, QueryBuilder additionalFilter, IInternalDataCatalogService.Options options, Boolean retryEscaped) throws Exception {
        // prepareSearch applies facets, user scoping, the target index and the size limit from
        // options before the query itself is attached.
        SearchRequestBuilder request = prepareSearch(facets, user, indexName, options.getMaxSize());

        QueryStringQueryBuilder queryBuilder = buildQueryBuilder(queryString);
        if(!options.isHighlightDisabled()) {
        // Unless the "dku.catalog.highlightExpandedQuery" parameter is true, the highlighter uses
        // the query string as typed, with the same weighted fields, instead of the query built for
        // matching.
        if(!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.highlightExpandedQuery", false)) {
            // Highlight with the raw, non-expanded query
            QueryStringQueryBuilder highlightQuery = QueryBuilders.queryStringQuery(queryString);
            addSearchableFields(highlightQuery);
            request.setHighlighterQuery(highlightQuery);
        }

        // Highlighted fields are added whenever highlighting is enabled, whichever highlight query
        // was chosen above.
        addHighlightedFields(request);
        }

        // Boosts are applied to the matching query only after the highlight query has been set up;
        // the highlight query gets its own copy of the field list.
        addSearchableFields(queryBuilder);
        // External-catalog highlights are added only for alias searches that have highlighting
        // enabled. External searchable fields are added for every alias search.
        if(indexName.equals(ALIAS_NAME) && !options.isHighlightDisabled()) {
            ExternalDataCatalogService.addHighlightedFields(request);
        }
        if(indexName.equals(ALIAS_NAME)) {
            ExternalDataCatalogService.addSearchableFields(queryBuilder);
        }

        // buildBoolQueryBuilder combines the text query with user-based restrictions. Later
        // clauses are added to this same boolean query.
        BoolQueryBuilder boolQuery = buildBoolQueryBuilder(queryBuilder, user);
        // Boost name exact match
        if (!expandQueryString(queryString).equals(queryString) && StringUtils.isNotBlank(queryString)) {
            boolQuery.should(QueryBuilders.queryStringQuery(queryString)
                    .analyzer("identifier")
                    .field("name.raw", 5.0f)
                    .field("name.lower", 5.0f)
                    .field("columns.name.raw", 3.0f)
                    .field("columns.comment.raw", 2.0f)
                    .boost(5.0f));
        }
        excludeMeaningsFromResults(boolQuery);

        // The caller's filter is added as a non-scoring clause, so it narrows results without
        // changing their order.
        if (additionalFilter != null) {
            boolQuery.filter(additionalFilter);
        }
        // The popularity boost wraps the whole boolean query, so it rescales scores after all
        // filters have already selected the documents.
        QueryBuilder query = boostLargeProjectsAndDatasets(boolQuery);
        request.setQuery(query);
        try {
            SearchResponse response = sendSearchRequest(request);
            // A query that finds nothing is retried once in escaped form, unless it already looks
            // escaped. For example, a query such as foo(bar may mean nothing as Lucene syntax but
            // match once escaped to foo\(bar.
            if (response.getHits().totalHits() == 0 && retryEscaped && !AbstractElasticsearchService.isEscapedQueryString(queryString)) {
                String escapedQuery = QueryParser.escape(queryString);
                return search(escapedQuery, facets, user, indexName, additionalFilter, options, false);
            } else {
                return response;
            }
        } catch(SearchPhaseExecutionException e) { // This happens when there is a syntax error in the query. We try again with an escaped query.
            // Syntax errors surface as SearchPhaseExecutionException. The same single escaped
            // retry is tried; if that is not allowed, the exception is rethrown to the caller.
            if (retryEscaped && !AbstractElasticsearchService.isEscapedQueryString(queryString)) {
                String escapedQuery = QueryParser.escape(queryString);
                return search(escapedQuery, facets, user, indexName, additionalFilter, options, false);
            } else {
                throw e;
            }
        }
    }

    /**
     * Adds one field-value factor per usage count, using LOG2P, which is log10(factor * value +
     * 2), with a missing value counted as 0. For example, numUsedIn = 5 gives log10(1.6 * 5 + 2) =
     * log10(10) = 1, while a document without the field gets log10(2), about 0.30. The factors
     * rank numUsedIn highest and numInputs lowest.
     */
    private QueryBuilder boostLargeProjectsAndDatasets(BoolQueryBuilder boolQuery) {
        return QueryBuilders.functionScoreQuery(boolQuery)
                .add(ScoreFunctionBuilders.fieldValueFactorFunction("numUsedIn")
                        .factor(1.6f)
                        .missing(0)
                        .modifier(FieldValueFactorFunction.Modifier.LOG2P))
                .add(ScoreFunctionBuilders.fieldValueFactorFunction("numOutputs")
                        .factor(1.5f)
                        .missing(0)
                        .modifier(FieldValueFactorFunction.Modifier.LOG2P))
                .add(ScoreFunctionBuilders.fieldValueFactorFunction("numSuccessors")
                        .factor(1.3f)
                        .missing(0)
                        .modifier(FieldValueFactorFunction.Modifier.LOG2P))
                .add(ScoreFunctionBuilders.fieldValueFactorFunction("numInputs")
                        .factor(1.1f)
                        .missing(0)
                        .modifier(FieldValueFactorFunction.Modifier.LOG2P));
    }

    private void excludeMeaningsFromResults(BoolQueryBuilder boolQuery) {
        // We exclude the meanings from queries over the global dss index. Meanings are only searchable from the dedicated endpoint `searchMeaning`.
        boolQuery.filter(QueryBuilders.notQuery(QueryBuilders.termQuery("_type", IndexableType.MEANING.index())));
    }

    /**
     * Short identifier-like fields are highlighted whole. Long free-text fields (description,
     * code, discussion replies, text) use 40-character fragments so that large bodies are not
     * returned in full.
     */
    private void addHighlightedFields(SearchRequestBuilder request) {
        // Fragment size -1 highlights the whole field, 40 restricts to short fragments
        request.addHighlightedField("name", -1, 0);
        request.addHighlightedField("name.raw", -1, 0);
        request.addHighlightedField("name.plaintext", -1, 0);
        request.addHighlightedField("column", -1, 0);
        request.addHighlightedField("column.plaintext", -1, 0);
        request.addHighlightedField("shortDesc", -1, 0);
        request.addHighlightedField("shortDesc.plaintext", -1, 0);
        request.addHighlightedField("description", 40);
        request.addHighlightedField("description.plaintext", 40);
        request.addHighlightedField("tag", -1, 0);
        request.addHighlightedField("tag.plaintext", -1, 0);
        request.addHighlightedField("projectName", -1, 0);
        request.addHighlightedField("projectName.plaintext", -1, 0);
        request.addHighlightedField("projectKey", -1, 0);
        request.addHighlightedField("projectKey.plaintext", -1, 0);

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
        request.addHighlightedField("dataset", -1, 0);
        request.addHighlightedField("dataset.raw", -1, 0);
        request.addHighlightedField("dataset.plaintext", -1, 0);
    }

    /**
     * Field weights for full-text matching. Name fields weigh 5, column fields 3, tags and short
     * descriptions 2, and project and discussion metadata 0.1 or less. A term found in a name
     * therefore counts fifty times more than the same term found only in the project name. The
     * builder is returned so the call can be chained.
     */
    private QueryStringQueryBuilder addSearchableFields(QueryStringQueryBuilder queryBuilder) {
        return queryBuilder
                .field("name", 5.0f)
                .field("name.lower", 5.0f)
                .field("name.plaintext", 5.0f)
                .field("columns.name", 3.0f)
                .field("columns.comment", 2.0f)
                .field("column", 3.0f)
                .field("column.plaintext", 3.0f)
                .field("shortDesc", 2.0f)
                .field("shortDesc.plaintext", 2.0f)
                .field("description", 1.0f)
                .field("description.plaintext", 1.0f)
                .field("tag", 2.0f)
                .field("tag.plaintext", 2.0f)
                .field("type", 1.0f)
                .field("code", 0.5f)
                .field("params.*", 1.0f)
                .field("projectName", 0.1f)
                .field("projectName.plaintext", 0.1f)
                .field("projectKey", 0.1f)
                .field("projectKey.plaintext", 0.1f)
                .field("workspaceKey", 0.1f)
                .field("workspaceName", 0.1f)
                .field("dataset", 1.0f)
                .field("contextProjectKey", 0.1f)
                .field("discussionAuthor", 0.1f)
                .field("discussionAuthorName", 0.1f)
                .field("discussionReply", 0.5f)
                .field("discussions.topic", 0.5f)
                .field("text", 1.0f)
                .field("attachments.projectKey", 0.01f)
                .field("attachments.type", 0.1f)
                .field("attachments.displayName", 0.5f)
                .field("attachments.displayName.lower", 0.5f)
                .field("attachments.mimeType", 0.1f)
                ;
    }

    @Override
    public SearchResponse searchMeaning(String query, Map<String, List<String>> facets, final AuthCtx user) throws Exception {
        // Meaning search depends on the indexing queue having finished its initial build; until
        // then, callers get IndexNotBuiltException instead of partial results.
        if (!indexingQueueHandler.isInitialized()) {
            throw new IndexNotBuiltException();
        }
        QueryStringQueryBuilder queryStringQuery = QueryBuilders.queryStringQuery(expandQueryString(query));

        queryStringQuery.field("label", 4.0f);
        queryStringQuery.field("prefix", 4.0f);
        queryStringQuery.field("description", 2.0f);

        // With AND as the default operator, every term of the expanded query must match one of
        // label, prefix or description. For example, "customer id" matches only meanings that
        // contain both words.
        queryStringQuery.defaultOperator(QueryStringQueryBuilder.Operator.AND);

        // The text query is required. The child-column clause is optional: it raises a meaning's
        // score by the sum of the scores of the columns this user may see, and returns up to 1000
        // of those columns as inner hits. Meanings without any visible column still match.
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
            .must(queryStringQuery)
            .should(
                QueryBuilders.hasChildQuery("column", QueryBuilders.boolQuery().filter(accessFilter(user)))
                .innerHit((QueryInnerHitBuilder) new QueryInnerHitBuilder().setSize(1000))
                .scoreType("sum")
            );

        SearchRequestBuilder request = getClient().prepareSearch(COLUMN_INDEX_NAME);
        request.setQuery(boolQuery);
        request.setTypes(IndexableType.MEANING.index());
        request.setSize(MAX_RESULTS);
        request.addHighlightedField("label", -1, 0);
        request.addHighlightedField("prefix", -1, 0);
        request.addHighlightedField("description", -1, 0);

        // Facet aggregations and filters are limited to the meaning type, so facet counts reflect
        // meanings only.
        addAggregationsAndFilters(request, facets, IndexableType.MEANING);

        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.searchMeaning.request")) {
            return request.execute().actionGet();
        }
    }

    @Override
    public SearchResponse columnsWithMeaning(String meaningId, AuthCtx user) throws Exception {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        query.filter(QueryBuilders.termQuery("meaning", meaningId));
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

    @Override
    public QueryBuilder accessFilter(AuthCtx user) throws IOException {
        BoolQueryBuilder qb = QueryBuilders.boolQuery()
            .should(dashboardAclFilter(user))
            .should(authorizedMembersAclFilter(user))
            .should(discussionAclFilter(user))
            .should(externalTableFilter(user));

        QueryBuilder limitedVisibilityFilter = limitedVisibilityAclFilter();
        // limitedVisibilityAclFilter returns null when project visibility is fully disabled; in
        // that case no project-visibility clause is added.
        if (limitedVisibilityFilter != null) {
            qb.should(limitedVisibilityFilter);
        }
        return qb;
    }

    /**
     * Matches discussion documents that the user can read. Admins can read all of them; other
     * users need their identifier in authorized_discussion_users or any of their groups in
     * authorized_discussion_groups. A non-admin with no groups depends on the user clause alone.
     */
    public QueryBuilder discussionAclFilter(AuthCtx user) {
        TermQueryBuilder isDiscussion = QueryBuilders.termQuery("_type", "discussion");
        QueryBuilder canReadDiscussion;
        if (user.isAdmin()) {
            canReadDiscussion = QueryBuilders.matchAllQuery();
        } else {
            canReadDiscussion = QueryBuilders.boolQuery()
                .should(QueryBuilders.termQuery("authorized_discussion_users", user.getIdentifier()));
            for (String group : user.getGroups()) {
                ((BoolQueryBuilder) canReadDiscussion).should(QueryBuilders.termQuery("authorized_discussion_groups", group));
            }
        }
        return QueryBuilders.boolQuery().must(isDiscussion).must(canReadDiscussion);
    }

    /**
     * Matches insights and dashboards only when all three conditions hold: the user can read the
     * project's dashboards, and the user either owns the object or it is listed.
     */
    public QueryBuilder dashboardAclFilter(AuthCtx user) {
        BoolQueryBuilder isInsightOrDashboard = QueryBuilders.boolQuery()
                        .should(QueryBuilders.termQuery("_type", "insight"))
                        .should(QueryBuilders.termQuery("_type", "dashboard"));

        QueryBuilder isOwner = QueryBuilders.termQuery("owner", user.getIdentifier());
        QueryBuilder isListed = QueryBuilders.termQuery("listed", true);
        QueryBuilder canAccess = QueryBuilders.boolQuery().should(isOwner).should(isListed);

        return QueryBuilders.boolQuery().must(isInsightOrDashboard).must(canReadProjectDashboardsFilter(user)).must(canAccess);
    }

    /**
     * Admins pass outright. Other users pass when their identifier or any of their groups appears
     * in the dashboard ACL fields. Ownership and listing are checked separately by the callers.
     */
    private QueryBuilder canReadProjectDashboardsFilter(AuthCtx user) {
        if (user.isAdmin()) {
            return QueryBuilders.matchAllQuery();
        }
        // Dashboard or insight are accessible if listed or the user is the owner (see dashboardAclFilter)
        BoolQueryBuilder canReadProjectDashboards = QueryBuilders.boolQuery()
            .should(QueryBuilders.termQuery("authorized_dashboard_users", user.getIdentifier()));
        for (String group : user.getGroups()) {
            canReadProjectDashboards.should(QueryBuilders.termQuery("authorized_dashboard_groups", group));
        }
        return canReadProjectDashboards;
    }

    /**
     * Authorized members are stored as prefixed tokens. For a user "jo" in groups "a" and "b", the
     * filter accepts any of "u:jo", "g:a", "g:b" or the all-users group token. Admins skip the
     * check entirely.
     */
    public QueryBuilder authorizedMembersAclFilter(AuthCtx user) {
        if (user.isAdmin()) {
            return QueryBuilders.matchAllQuery();
        }
        BoolQueryBuilder filter = QueryBuilders.boolQuery();
        filter.should(QueryBuilders.termQuery("authorized_members", "u:" + user.getIdentifier()));
        filter.should(QueryBuilders.termQuery("authorized_members", "g:$$ALL_USERS$$"));
        for (String group : user.getGroups()) {
            filter.should(QueryBuilders.termQuery("authorized_members", "g:" + group));
        }
        return filter;
    }

    /**
     * IMPORTANT: The client using the result of the query should filter out projects that cannot
     * be accessed. This filter only implements some of the logic of ProjectsService.hasCustomProjectAccess.
     */
    @Nullable private QueryBuilder limitedVisibilityAclFilter() throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafeAutoTXN();
        if (GeneralSettingsDAO.InheritableEnabledSetting.ALL_DISABLED.equals(gs.projectVisibility.visibilityMode)) {
            return null;
        }
        if (GeneralSettingsDAO.InheritableEnabledSetting.ALL_ENABLED.equals(gs.projectVisibility.visibilityMode)) {
            return QueryBuilders.termQuery("_type", IndexableType.PROJECT.index());
        }
        if (GeneralSettingsDAO.InheritableEnabledSetting.DISABLED_BY_DEFAULT.equals(gs.projectVisibility.visibilityMode)) {
            return QueryBuilders.boolQuery().must(QueryBuilders.termQuery("_type", IndexableType.PROJECT.index()))
                    .must(QueryBuilders.termQuery("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.ENABLED.toString()));
        }
        return QueryBuilders.boolQuery().must(QueryBuilders.termQuery("_type", IndexableType.PROJECT.index())).must(
                QueryBuilders.boolQuery().should(QueryBuilders.termQuery("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.ENABLED.toString()))
                        .should(QueryBuilders.termQuery("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT.toString())));
    }

    /**
     * External tables are admitted only through the external catalog's own access filter, combined
     * here with the table type.
     */
    private QueryBuilder externalTableFilter(AuthCtx user) {
        return QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("_type", IndexableType.TABLE.index()))
                            .must(externalDataCatalogService.accessFilter(user));
    }

    @Override
    public SearchResponse getListedNonEmptyDashboards(AuthCtx user) throws Exception {
        // Dashboards are listed only once the queue handler exists and has built the index;
        // otherwise IndexNotBuiltException is thrown.
        if (getQueueHandler() != null && getQueueHandler().isInitialized()) {
            SearchRequestBuilder request = getClient().prepareSearch(ALIAS_NAME);

            // Requests at least 1000 results, or MAX_RESULTS if that is larger.
            request.setSize(Math.max(1000, MAX_RESULTS));

            QueryBuilder isDashboard = QueryBuilders.termQuery("_type", "dashboard");
            QueryBuilder isListed = QueryBuilders.termQuery("listed", true);
            // A numTiles range starting at 1 keeps only dashboards with at least one tile.
            QueryBuilder nonEmpty = QueryBuilders.rangeQuery("numTiles").from(1);

            BoolQueryBuilder nonEmptyDashboard = QueryBuilders.boolQuery().must(canReadProjectDashboardsFilter(user)).must(isDashboard).must(isListed).must(nonEmpty);
            // The conditions go in a post filter rather than a query clause, so they narrow the
            // hits returned without contributing to their scoring.
            request.setPostFilter(nonEmptyDashboard);

            return sendSearchRequest(request);
        } else {
            throw new IndexNotBuiltException();
        }
    }

    /**
     * This will treat the serialized search response to remove sensitive data from projects if user doesn't have access to them
     */
    @Override
    public String searchResultPostTreatment(AuthCtx authCtx, Iterable<SearchHit> hits, String serialized, Function<JsonObject, JsonArray> getHitsArray)
            throws DKUSecurityException, IOException {

        JsonObject parsed = new JsonParser().parse(serialized).getAsJsonObject();
        JsonArray parsedHits = getHitsArray.apply(parsed);

        int index = 0;
        for (SearchHit hit : hits) {
            JsonObject source = parsedHits.get(index).getAsJsonObject().getAsJsonObject("_source");
            if (!projectService.hasCustomProjectAccess(authCtx, source)) {
                // Because we have no info to display, remove it entirely
                parsedHits.remove(index);
                // Removing an element shifts the rest of the JSON array left, so index is stepped
                // back to stay aligned. For hits A, B, C with A denied, A is removed at position
                // 0, index goes to -1 and then back to 0, where B now sits.
                index--;
            } else if (IndexableType.PROJECT.index().equals(hit.type())) {
                // Filter some info from the search response for projects for which the user has limited visibility
                projectService.searchResultPostTreatment(authCtx, source);
            }
            index++;
        }
        return parsed.toString();
    }

    @Override
    public UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String id) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        List<UIDataCatalog.DetailsDimension> partitioningDimensions = new ArrayList<>();

        SerializedProject project;
        SerializedDataset dataset;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        boolean canExportData;
        Usages usages;
        PublicUser dataSteward;
        // All DAO and permission reads happen inside one read transaction, so project, dataset,
        // authorizations and usages come from a single consistent view. The transaction closes
        // before the slower status, interest and job lookups.
        try(Transaction t = transactionService.beginRead()) {
            project = projectsDAO.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, id);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, id, ITaggingService.TaggableType.DATASET, authCtx);
            // Export permission is false when no project is found. It is otherwise taken from the
            // project-level export privilege.
            canExportData = project != null && permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, id, ITaggingService.TaggableType.DATASET);
            dataSteward = (dataset.getDataSteward() == null) ? null : usersService.getPublicUser(dataset.getDataSteward());
        }

        Iterator<String> nameIter = dataset.partitioning.getDimensionNames().iterator();
        Iterator<String> typeIter = dataset.partitioning.getDimensionTypes().iterator();
        // Names and types are paired in order and pairing stops at the end of the shorter list.
        // For example, names [day, country] with types [time] yield a single dimension (day,
        // time).
        while (nameIter.hasNext() && typeIter.hasNext()) {
                partitioningDimensions.add(new UIDataCatalog.DetailsDimension(nameIter.next(), typeIter.next()));
        }
        DatasetMetricsStatusService.DatasetSummaryStatus status = datasetMetricsStatusService.getCachedSummaryStatus(Dataset.fromSerializedUnsafe(dataset.getFullName(), dataset));

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.DATASET, projectKey, id, null);
        // Defaults to -1 when there has been no successful build, or when the jobs database query
        // fails; a failure is only logged, so the rest of the details are still returned.
        long lastBuildTime = -1;
        try {
            ReadOnlyJobsInternalDB.ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, id);
            lastBuildTime = ob == null ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for dataset " + projectKey + "." + id, e);
        }
        UIDataCatalog.DatasetDetails ret = new UIDataCatalog.DatasetDetails(project, dataset, objectAuthorizations, dataSteward, interest,
                        canExportData, status, usages, partitioningDimensions, lastBuildTime);

        // Catalog enrichment runs last, after the transaction block, because it opens its own read
        // transactions.
        enrichFromCatalog(projectKey, id, ret, authCtx);
        return ret;
    }

    /**
     * Adds lineage and timeline data from the catalog document of this exact dataset. If no hit
     * matches, it logs an error and leaves details as they were.
     */
    public void enrichFromCatalog(String projectKey, String id, UIDataCatalog.DatasetDetails details, AuthCtx authCtx) throws Exception {
        SearchResponse searchResponse = searchDataset(id, authCtx);

        SearchHit datasetHit = null;
        // The search matches on the name only, so each hit id is parsed and compared on both
        // project key and id; the first exact match wins.
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            TaggableObjectsService.TaggableObjectRefWithName parsedCatalogObjectRef = parseCatalogObject(hit.getId(), hit.getType());
            if(parsedCatalogObjectRef != null && parsedCatalogObjectRef.projectKey.equals(projectKey) && parsedCatalogObjectRef.id.equals(id)) {
                datasetHit = hit;
                break; // No need to keep on iterating
            }
        }

        if(datasetHit == null) {
            logger.error("No corresponding object found in catalog");
        } else {
            Map<String, Object> source = datasetHit.sourceAsMap();
            // These are the name + types
            List<Map<String, String>> inputs = (List<Map<String, String>>) source.getOrDefault("recursiveInputs", new ArrayList<>());
            List<Map<String, String>> outputs = (List<Map<String, String>>) source.getOrDefault("recursiveOutputs", new ArrayList<>());

            List<TaggableObjectsService.TaggableObjectRefWithName> inputObjects= new ArrayList<>();
            // Each entry is resolved to a typed reference with a display name; entries whose name
            // is not in dotted form come back null and are skipped.
            for(Map<String, String> input: inputs) {
                TaggableObjectsService.TaggableObjectRefWithName parsedInputRef = parseCatalogObject(input.getOrDefault("name", ""), input.getOrDefault("type", ""));
                if (parsedInputRef != null) {
                    inputObjects.add(parsedInputRef);
                }
            }

            List<TaggableObjectsService.TaggableObjectRefWithName> outputObjects= new ArrayList<>();
            for(Map<String, String> output: outputs) {
                TaggableObjectsService.TaggableObjectRefWithName parsedOutputRef = parseCatalogObject(output.getOrDefault("name", ""), output.getOrDefault("type", ""));
                if (parsedOutputRef != null) {
                    outputObjects.add(parsedOutputRef);
                }
            }
            details.splitInputsByType = computeCatalogDatasetInputsOutputsByType(inputObjects);
            details.splitOutputsByType = computeCatalogDatasetInputsOutputsByType(outputObjects);

            // Catalog timeline values replace the existing dates only when they are present in the
            // source; otherwise the values already on details are kept.
            details.creationDate = (Long) source.getOrDefault("createdOn", details.creationDate);
            String createdByLogin = (String) source.getOrDefault("createdBy", null);
            String lastModifiedByLogin = (String) source.getOrDefault("lastModifiedBy", null);
            details.lastModificationDate = (Long) source.getOrDefault("lastModifiedOn", details.lastModificationDate);

            // Logins are resolved to public users in a fresh read transaction, and only when the
            // catalog supplied them.
            try(Transaction t = transactionService.beginRead()) {
                if(createdByLogin != null) {
                    details.createdBy = usersService.getPublicUser(createdByLogin);
                }
                if(lastModifiedByLogin != null) {
                    details.lastModifiedBy = usersService.getPublicUser(lastModifiedByLogin);
                }
            }
        }
    }


    private Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> computeCatalogDatasetInputsOutputsByType( List<TaggableObjectsService.TaggableObjectRefWithName> inputsOrOutputs) {

        // Groups references by type, keeping the input order within each list. An empty input
        // gives an empty map.
        return inputsOrOutputs.stream().collect(Collectors.groupingBy(TaggableObjectsService.TaggableObjectRef::getType));
    }

    private TaggableObjectsService.TaggableObjectRefWithName parseCatalogObject(String name, String type) throws IOException {
        // The type string must name a TaggableType constant, compared case-insensitively with the
        // root locale (for example "dataset" becomes DATASET); otherwise valueOf throws
        // IllegalArgumentException.
        ITaggingService.TaggableType objectType = ITaggingService.TaggableType.valueOf(type.toUpperCase(Locale.ROOT));
        String displayName;

        // Splits the name on dots: the first part is the project key and the last is the id, with
        // any middle parts ignored. For example, "P1.zone.orders" gives project P1 and id orders.
        String[] splitName = name.split("\\.");
        if(splitName.length >= 2) {
            String projectKey = splitName[0];
            // The id is the last part of the dotted name
            String id = splitName[splitName.length-1];

            try( Transaction t = transactionService.beginRead()) {
                TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(projectKey, objectType, id);
                // If the object no longer exists, the id is used as its display name so that the
                // reference can still be shown.
                displayName = object == null ? id : object.getDisplayName();
            }
            return new TaggableObjectsService.TaggableObjectRefWithName(projectKey, objectType, id, displayName);
        } else {
            // Names with fewer than two dotted parts cannot give a project key and id; they are
            // logged and reported as null, which callers skip.
            logger.error("Unexpected name format for catalog object: " + name);
            return null;
        }
    }

    /**
     * Lighter detail view for a dataset that is only discoverable: project, dataset,
     * authorizations and data steward, all read in one transaction. It has no usages, export
     * right, metrics, build time or catalog enrichment. Like the readable variant, it requires the
     * caller not to hold a transaction.
     */
    public UIDataCatalog.DiscoverableDatasetDetails getDiscoverableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String id) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        SerializedProject project;
        SerializedDataset dataset;
        PublicUser dataSteward;
        try(Transaction t = transactionService.beginRead()) {
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, id, ITaggingService.TaggableType.DATASET, authCtx);

            project = projectsDAO.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, id);
            dataSteward = (dataset.getDataSteward() == null) ? null : usersService.getPublicUser(dataset.getDataSteward());
        }

        return new UIDataCatalog.DiscoverableDatasetDetails(project, dataset, objectAuthorizations, dataSteward);
    }
}
