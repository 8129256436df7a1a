/*
 * Bridges backend events to an Elasticsearch indexing thread and builds catalog search requests.
 * start() subscribes to the server-started event and to whatever events the subclass chooses. The
 * first ElasticsearchServerStartedEvent starts the subclass's queue handler on a new thread, and
 * from then on every received event is put on that handler's queue; events that arrive earlier are
 * dropped. On the search side, free text is expanded into exact, fuzzy and prefix clauses and
 * wrapped in a query_string query. A bool query adds the subclass's access filter and per-type
 * boosts, and prepareSearch adds facet post-filters and per-facet aggregations.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.ElasticsearchServerStartedEvent;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service for queuing events and updating Elasticsearch indices defined in subclasses.
 */
public abstract class AbstractElasticsearchService implements DSSEventListener<BackendEvent> {

    /**
     * Both limits are read from the application parameters once, when the class loads, with
     * defaults of 5000 and 100.
     */
    public static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 5 * 1000);
    public static final int MAX_RESULTS = ApplicationConfigurator.getParams().getIntParam("dku.catalog.maxResults", 100);

    @Autowired
    protected PubSubService pubSub;

    @Autowired
    private ElasticsearchServerService elasticsearchServerService;

    /**
     * Stays null until the server-started event arrives; on() relies on that null to drop events
     * that come too early.
     */
    protected AbstractIndexingQueueHandler indexingQueueHandler;

    public Client getClient() {
        logger.info("getClient on " + elasticsearchServerService);
        return elasticsearchServerService.getClient();
    }

    /**
     * Asks the subclass for its handler instead of reading the field, so it answers even before
     * the indexing thread has been started.
     */
    public boolean isInitialized() {
        return getQueueHandler().initialized;
    }

    @PostConstruct
    public void start() throws Exception {
        // The server-started subscription is made first, so the subclass's own events can find the
        // handler once that event has been seen.
        pubSub.subscribe("elasticsearch-server-started", this);
        subscribeEvents();
    }

    @Override
    public void on(BackendEvent e) {
        // Each server-started event starts another thread on whatever getQueueHandler returns. The
        // started event is then queued like any other, and the handler's run loop uses it to reset
        // its bulk processor.
        try {
            if (e instanceof ElasticsearchServerStartedEvent) {
                logger.info("ElasticSearchServer started, starting queue handler thread");
                indexingQueueHandler = getQueueHandler();
                new Thread(indexingQueueHandler).start();
            }
            if (indexingQueueHandler == null) {
                logger.info("ElasticSearchServer was not started yet, dropping event " + e.getName());
                return;
            }
            // The handler's queue is an unbounded LinkedBlockingQueue, so put does not wait for
            // space. Any exception here, such as an interrupt, is only logged at debug level and
            // the event is lost.
            indexingQueueHandler.queue.put(e);
        } catch (Exception ex) {
            logger.debug("Failed to add " + e.getName() + " event to indexer queue", ex);
        }
    }

    /**
     * Restricts hits to the selected facet values and asks for counts per facet. Each facet's
     * aggregation ignores that facet's own selection, so users still see the other values they
     * could add. Example: with facets {tag.raw:[a,b], projectKey.raw:[P]}, the post filter
     * requires (tag a OR tag b) AND project P. The tag.raw counts are filtered only by project P,
     * and the projectKey.raw counts only by tag a or b.
     */
    protected void addAggregationsAndFilters(SearchRequestBuilder request, Map<String, List<String>> facets, IndexableType type) {
        assert FACETS_FOR_TYPE.containsKey(type);
        BoolQueryBuilder postFilter = QueryBuilders.boolQuery();
        Map<String, QueryBuilder> filters = new HashMap<>(facets == null ? 0 : facets.size());
        Set<String> fields = new HashSet<>();
        List<String> typeFacet = facets != null ? facets.get("_type") : null;
        // With no _type selection, the facet fields come from the requested type. Otherwise they
        // are the union of the facet fields of every selected type.
        if (typeFacet == null || typeFacet.isEmpty()) {
            fields.addAll(FACETS_FOR_TYPE.get(type));
        } else {
            for (String currentType : typeFacet) {
                fields.addAll(FACETS_FOR_TYPE.get(IndexableType.forName(currentType)));
            }
        }
        if (facets != null) {
            for (Map.Entry<String, List<String>> entry : facets.entrySet()) {
                // A facet is filtered only if it is allowed for the chosen types. The _type facet
                // is skipped when the type is ALL, FEATURE_GROUP or FEATURE, so there it only
                // drives aggregations.
                if (fields.contains(entry.getKey())
                        && (!entry.getKey().equals("_type")
                            || (type != IndexableType.ALL && type != IndexableType.FEATURE_GROUP && type != IndexableType.FEATURE))) {
                    BoolQueryBuilder filter = QueryBuilders.boolQuery();
                    for (String value : entry.getValue()) {
                        // Values within one facet are ORed through should clauses; different
                        // facets are ANDed through must in the post filter.
                        filter.should(QueryBuilders.termQuery(entry.getKey(), value));
                    }
                    postFilter.must(filter);
                    filters.put(entry.getKey(), filter);
                }
            }
        }
        // A post filter applies after aggregations are computed, so the aggregations see every hit
        // of the main query and are narrowed only by their own filters below.
        request.setPostFilter(postFilter);

        for (String field : fields) {
            BoolQueryBuilder aggFilters = QueryBuilders.boolQuery();
            for (Map.Entry<String, QueryBuilder> entry : filters.entrySet()) {
                if (!entry.getKey().equals(field)) {
                    aggFilters.filter(entry.getValue());
                }
            }
            // Each aggregation is named after its field and wraps a terms sub-aggregation named
            // "agg". size(0) asks this terms builder for every term rather than a top-N.
            request.addAggregation(AggregationBuilders
                .filter(field).filter(aggFilters)
                .subAggregation(((TermsBuilder) AggregationBuilders.terms("agg").field(field)).size(0)));
        }
    }

    public abstract AbstractIndexingQueueHandler getQueueHandler();

    public abstract void subscribeEvents();

    /**
     * Bulk failures are only written to the debug log; neither per-item failures nor whole-request
     * failures reach the code that queued them.
     */
    static class BulkProcessorListener implements BulkProcessor.Listener {
        public void beforeBulk(long executionId, BulkRequest request) {
        }

        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            if (logger.isDebugEnabled() && response.hasFailures()) {
                for (BulkItemResponse resp : response.getItems()) {
                    if (resp.isFailed()) {
                        logger.debug("Elasticsearch failure: " + resp.getFailureMessage());
                    }
                }
            }
        }

        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
            logger.debug("Elasticsearch request failed", failure);
        }
    }

    /* Limit words separators */
    public static final Pattern SEPARATORS = Pattern.compile("[\\s_]+|(?<=\\p{Ll})(?=\\p{Lu})");
    /* Single words, excluding the AND / OR operators */
    public static final Pattern SIMPLE_WORD = Pattern.compile("(\\s|^)(?!AND\\b|OR\\b)([^\\s]+)");

    /* Allowed facets */
    public static final Map<IndexableType, List<String>> FACETS_FOR_TYPE =
            new ImmutableMap.Builder<IndexableType, List<String>>()
            .put(IndexableType.ALL, Arrays.asList("_type", "projectKey.raw", "tag.raw", "type_raw", "user", "connection.raw", "catalog.raw", "schema.raw", "partitioned"))
            .put(IndexableType.DATASET, Arrays.asList("_type", "projectKey.raw", "tag.raw", "type_raw", "partitioned"))
            .put(IndexableType.FEATURE_GROUP, Arrays.asList("_type", "projectKey.raw", "tag.raw", "user", "partitioned", "isQuicklyShareable"))
            .put(IndexableType.FEATURE, Arrays.asList("_type", "projectKey.raw", "tag.raw", "user", "meaning", "isQuicklyShareable"))
            .put(IndexableType.PROJECT, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
            .put(IndexableType.NOTEBOOK, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw", "language", "dataset"))
            .put(IndexableType.RECIPE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
            .put(IndexableType.ANALYSIS, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
            .put(IndexableType.INSIGHT, Arrays.asList("_type", "projectKey.raw", "type_raw", "owner"))
            .put(IndexableType.WEB_APP, Lists.newArrayList("_type", "projectKey.raw"))
            .put(IndexableType.REPORT, Lists.newArrayList("_type", "projectKey.raw"))
            .put(IndexableType.DASHBOARD, Lists.newArrayList("_type", "projectKey.raw", "owner"))
            .put(IndexableType.SAVED_MODEL, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
            .put(IndexableType.MODEL_EVALUATION_STORE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
            .put(IndexableType.MODEL_COMPARISON, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
            .put(IndexableType.MANAGED_FOLDER, Arrays.asList("_type", "tag.raw", "projectKey.raw", "partitioned"))
            .put(IndexableType.SCENARIO, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
            .put(IndexableType.ARTICLE, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
            .put(IndexableType.STATISTICS_WORKSHEET, Arrays.asList("_type", "projectKey.raw"))
            .put(IndexableType.DISCUSSION, Arrays.asList("_type", "projectKey.raw", "objectType", "workspaceKey", "closed"))
            .put(IndexableType.COLUMN, Arrays.asList("_type", "projectKey.raw", "tag.raw", "dataset", "dataset.raw", "storedAs"))
            .put(IndexableType.TABLE, Arrays.asList("_type", "connection.raw", "catalog.raw", "schema.raw", "partitioned", "tag.raw"))
            .put(IndexableType.MEANING, Lists.newArrayList("udm_type"))
            .put(IndexableType.FLOW_ZONE, Arrays.asList("_type", "projectKey.raw"))
            .put(IndexableType.LABELING_TASK, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
            .put(IndexableType.DATA_COLLECTION, Arrays.asList("_type", "tag.raw"))
        .build();


    /**
     * Strips one level of backslash escaping ("\\" becomes "\", a lone "\" is removed), re-escapes
     * with QueryParser.escape and compares. The result is true only when the text has no unescaped
     * query syntax. Example: "foo bar" round-trips, so it is true. "foo-bar" becomes "foo\-bar",
     * so it is false and is treated as a query expression. Empty input counts as escaped.
     */
    public static boolean isEscapedQueryString(String queryString) {
        if (StringUtils.isEmpty(queryString))
            return true;
        String unEscapedQueryString = queryString.replaceAll("(\\\\?)\\\\", "$1");
        return QueryParser.escape(unEscapedQueryString).equals(queryString);
    }

    /**
     * Blank input becomes "*", matching everything. Text containing query syntax is returned only
     * NFC-normalised. Plain text is split at whitespace, underscores and lower-to-upper case
     * changes, then each word except AND/OR is expanded. Example: "myDataset" becomes "my
     * Dataset", then "(my^3 OR my~^2 OR my*) (Dataset^3 OR Dataset~^2 OR Dataset*)".
     */
    public String expandQueryString(String queryString) {
        if (StringUtils.isBlank(queryString)) {
            return "*";
        }
        queryString = Normalizer.normalize(queryString, Normalizer.Form.NFC);
        if (AbstractElasticsearchService.isEscapedQueryString(queryString)) {
            Matcher matcher = SEPARATORS.matcher(queryString);
            // find() only tests for a separator; reset() rewinds the matcher so replaceAll scans
            // from the start.
            if (matcher.find()) {
                queryString = matcher.reset().replaceAll(" ");
            }
            // Each word matches exactly (boosted), fuzzily or as a prefix
            queryString = SIMPLE_WORD.matcher(queryString).replaceAll("$1($2^3 OR $2~^2 OR $2*)");
        }
        return queryString;
    }

    /**
     * Fails with IndexNotBuiltException until the queue handler reports it is initialized. The
     * facet type is taken from the first _type value only, or ALL when there is none.
     */
    public SearchRequestBuilder prepareSearch(Map<String, List<String>> facets, AuthCtx user, String indexName, int maxSize) throws Exception {
        if (getQueueHandler() != null && getQueueHandler().isInitialized()) {
            SearchRequestBuilder request = getClient().prepareSearch(indexName);
            request.setSize(maxSize);
            IndexableType currentType;
            if (facets == null || facets.get("_type") == null || facets.get("_type").isEmpty()) {
                currentType = IndexableType.ALL;
            } else {
                currentType = IndexableType.forName(facets.get("_type").get(0));
            }
            addAggregationsAndFilters(request, facets, currentType);
            return request;
        }
        throw new IndexNotBuiltException();
    }

    public QueryStringQueryBuilder buildQueryBuilder(String queryString) {
        QueryStringQueryBuilder queryBuilder = QueryBuilders.queryStringQuery(expandQueryString(queryString));
        // With AND as the default operator, every expanded word group must match. Fuzziness.AUTO
        // sets the edit distance for the "~" terms that expandQueryString produces.
        queryBuilder.autoGeneratePhraseQueries(true)
                .defaultOperator(QueryStringQueryBuilder.Operator.AND)
                .analyzeWildcard(true)
                .fuzziness(Fuzziness.AUTO);
        return queryBuilder;
    }

    /**
     * Admins skip the access filter. Because a must clause is present, the per-type should clauses
     * do not restrict hits; they only add each type's boost to the score of matching documents.
     */
    public BoolQueryBuilder buildBoolQueryBuilder(QueryStringQueryBuilder queryBuilder, AuthCtx user) throws IOException {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().must(queryBuilder);
        if (!user.isAdmin()) {
            boolQuery.filter(accessFilter(user));
        }
        for (IndexableType type : IndexableType.values()) {
            boolQuery.should(QueryBuilders.termQuery("_type", type.index()).boost(type.boost()));
        }
        return boolQuery;
    }

    protected abstract QueryBuilder accessFilter(AuthCtx user) throws IOException;

    /**
     * Reads the field directly, so it only has a queue after the server-started event has set the
     * handler.
     */
    public BlockingQueue<BackendEvent> debugOnlyGetIndexerQueue() {
        return indexingQueueHandler.queue;
    }

    protected static final DKULogger logger = DKULogger.getLogger(AbstractElasticsearchService.class.getCanonicalName());

}
