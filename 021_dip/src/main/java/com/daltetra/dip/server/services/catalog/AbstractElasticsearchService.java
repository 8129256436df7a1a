/*
 * Builds catalog search requests against Elasticsearch and passes backend events to a background
 * indexing queue handler. At startup it subscribes to the server-started topic and then lets the
 * subclass subscribe to its own topics. The first ElasticsearchServerStartedEvent makes the
 * subclass supply its handler, which is run on a new thread. That event and every later one are
 * then put on the handler's queue, and events that arrive before it are dropped. Searches use
 * prepareSearch for facet filters and aggregations, buildQueryBuilder for the expanded query text,
 * and buildBoolQueryBuilder for access filtering and type boosts.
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

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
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
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractElasticsearchService implements DSSEventListener<BackendEvent> {
    
    /**
     * Read once when the class loads, with a default of 5000, so later changes to the parameter
     * are not seen.
     */
    public static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 5000);
    /**
     * Read once when the class loads, with a default of 100.
     */
    public static final int MAX_RESULTS = ApplicationConfigurator.getParams().getIntParam("dku.catalog.maxResults", 100);

    protected static final DKULogger logger = DKULogger.getLogger(AbstractElasticsearchService.class.getCanonicalName());

    /**
     * Matches text made only of letters, word characters and whitespace, so any query with quotes,
     * colons, asterisks or other syntax skips expansion.
     */
    public static final Pattern WORDS_ONLY = Pattern.compile("[\\p{L}\\w\\s]+");
    /**
     * Splits on runs of whitespace or underscores, and also at the zero-width point between a
     * lowercase and an uppercase letter, so "myData_set" becomes "my Data set".
     */
    public static final Pattern SEPARATORS = Pattern.compile("[\\s_]+|(?<=\\p{Ll})(?=\\p{Lu})");
    /**
     * Matches a whole whitespace-delimited token of letters or word characters, but not a bare AND
     * or OR, so boolean operators survive expansion unchanged.
     */
    public static final Pattern SIMPLE_WORD = Pattern.compile("(?<!\\S)\\b(?!AND\\b|OR\\b)([\\p{L}\\w]+)\\b(?!\\S)");
    
    /**
     * Shared with the queue handler's bulk processors; it only logs, never retries, and reports
     * per-item failures only when debug logging is on.
     */
    static class BulkProcessorListener implements BulkProcessor.Listener {
        @Override
        public void beforeBulk(long executionId, BulkRequest request) {
        }
    
        @Override
        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            if (logger.isDebugEnabled() && response.hasFailures()) {
                for (BulkItemResponse resp : response.getItems()) {
                    if (resp.isFailed()) {
                        logger.debug("Elasticsearch failure: " + resp.getFailureMessage());
                    }
                }
            }
        }
    
        @Override
        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
            logger.debug("Elasticsearch request failed", failure);
        }
    }
    
    /**
     * Per document type, the fields that may be used as facet filters and that get an aggregation;
     * addAggregationsAndFilters needs the type to be a key here.
     */
    public static final Map<IndexableType, List<String>> FACETS_FOR_TYPE = new ImmutableMap.Builder<IndexableType, List<String>>()
            .put(IndexableType.ALL, Arrays.asList("_type", "projectKey.raw", "tag.raw", "user", "connection.raw", "catalog.raw", "schema.raw", "partitioned"))
            .put(IndexableType.DATASET, Arrays.asList("_type", "projectKey.raw", "tag.raw", "type_raw", "partitioned"))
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
            .put(IndexableType.MANAGED_FOLDER, Arrays.asList("_type", "tag.raw", "projectKey.raw", "partitioned"))
            .put(IndexableType.SCENARIO, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
            .put(IndexableType.ARTICLE, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
            .put(IndexableType.STATISTICS_WORKSHEET, Arrays.asList("_type", "projectKey.raw"))
            .put(IndexableType.DISCUSSION, Arrays.asList("_type", "projectKey.raw", "objectType", "closed"))
            .put(IndexableType.COLUMN, Arrays.asList("_type", "projectKey.raw", "tag.raw", "dataset", "dataset.raw", "storedAs"))
            .put(IndexableType.TABLE, Arrays.asList("_type", "connection.raw", "catalog.raw", "schema.raw", "partitioned"))
            .put(IndexableType.MEANING, Lists.newArrayList("udm_type"))
            .put(IndexableType.FLOW_ZONE, Arrays.asList("_type", "projectKey.raw"))
            .build();

    /**
     * Stays null until the server-started event arrives; on() uses the null to drop events.
     */
    protected AbstractIndexingQueueHandler indexingQueueHandler;

    @Autowired
    protected PubSubService pubSub;

    @Autowired
    private ElasticsearchServerService elasticsearchServerService;

    /**
     * Returns the client held by ElasticsearchServerService, which is null until that service has
     * started a node and again after it stops.
     */
    public Client getClient() {
        logger.info("getClient on " + elasticsearchServerService);
        return elasticsearchServerService.getClient();
    }
    
    public boolean isInitialized() {
        return getQueueHandler().initialized;
    }

    /**
     * The server-started subscription is made before subscribeEvents so the subclass's topics are
     * added after it.
     */
    @PostConstruct
    public void start() throws Exception {
        pubSub.subscribe("elasticsearch-server-started", this);
        subscribeEvents();
    }

    @Override
    public void on(BackendEvent e) {
        try {
            if (e instanceof ElasticsearchServerStartedEvent) {
                logger.info("ElasticSearchServer started, starting queue handler thread");
                // The subclass supplies the handler here, and the queued started event is what
                // makes its run loop build the bulk processor.
                indexingQueueHandler = getQueueHandler();
                new Thread(indexingQueueHandler).start();
            }
            if (indexingQueueHandler == null) {
                logger.info("ElasticSearchServer was not started yet, dropping event " + e.getName());
                return;
            }
            // The queue is an unbounded LinkedBlockingQueue, so put does not wait for the consumer
            // thread.
            indexingQueueHandler.queue.put(e);
        } catch (Exception ex) {
            // Any failure is logged only at debug level, and the event is lost.
            logger.debug("Failed to add " + e.getName() + " event to indexer queue", ex);
        }
    }
    
    /**
     * Gives faceted navigation: the post filter narrows the hits after aggregations are computed,
     * and each facet's aggregation applies every other facet's filter but not its own, so the
     * other values of a chosen facet keep their counts. For DATASET with {tag.raw:[a,b],
     * projectKey.raw:[P]}, hits must match (a or b) and P, the tag.raw counts are filtered by P
     * only, and the projectKey.raw counts by a or b only. Keys not listed for the type are
     * ignored.
     */
    protected void addAggregationsAndFilters(SearchRequestBuilder request, Map<String, List<String>> facets, IndexableType type) {
        assert FACETS_FOR_TYPE.containsKey(type);
        BoolQueryBuilder postFilter = QueryBuilders.boolQuery();

        // Keeps each facet's filter under its field name so the aggregation loop can leave out a
        // facet's own filter.
        Map<String, QueryBuilder> filters = new HashMap<>(facets == null ? 0 : facets.size());
        if (facets != null) {
            for (Entry<String, List<String>> entry : facets.entrySet()) {
                // When searching all types, a _type entry is not applied as a filter, so the _type
                // counts cover every type.
                if (FACETS_FOR_TYPE.get(type).contains(entry.getKey()) && !(entry.getKey().equals("_type") && type == IndexableType.ALL)) {
                    BoolQueryBuilder filter = QueryBuilders.boolQuery();
                    for (String value : entry.getValue()) {
                        // Values within one facet are ORed, and separate facets are ANDed through
                        // must; a facet with an empty value list adds an empty bool, which matches
                        // everything.
                        filter.should(QueryBuilders.termQuery(entry.getKey(), value));
                    }
                    postFilter.must(filter);
                    filters.put(entry.getKey(), filter);
                }
            }
        }

        // Set even when there are no facets; an empty bool query matches all hits.
        request.setPostFilter(postFilter);

        for (String field: FACETS_FOR_TYPE.get(type)) {
            BoolQueryBuilder aggFilters = QueryBuilders.boolQuery();
            for (Entry<String, QueryBuilder> entry : filters.entrySet()) {
                if (!entry.getKey().equals(field)) {
                    aggFilters.filter(entry.getValue());
                }
            }
            // Each aggregation is named after its field and holds a terms sub-aggregation named
            // "agg", so response readers look up the field name and then "agg"; size 0 asks for
            // all terms in this client generation.
            request.addAggregation(
                    AggregationBuilders.filter(field)
                            .filter(aggFilters)
                            .subAggregation(AggregationBuilders.terms("agg").field(field).size(0))
            );
        }
    }

    public abstract AbstractIndexingQueueHandler getQueueHandler();

    public abstract void subscribeEvents();

    /**
     * Blank input becomes "*" to match everything. Plain word input is expanded: "myTable" becomes
     * "my Table" and then "(my^3 OR my~^2 OR my*) (Table^3 OR Table~^2 OR Table*)".
     */
    public String expandQueryString(String queryString) {
        if (StringUtils.isBlank(queryString)) {
            return "*";
        }
        
        // Normalize to NFC before pattern matching
        queryString = Normalizer.normalize(queryString, Normalizer.Form.NFC);
        
        if (WORDS_ONLY.matcher(queryString).matches()) {
            Matcher m = SEPARATORS.matcher(queryString);
            // find only checks that a separator exists; reset returns the matcher to the start
            // before replaceAll rewrites the whole string.
            if (m.find())
                queryString = m.reset().replaceAll(" ");

            // Each simple word matches exactly (boosted), fuzzily, or as a prefix
            queryString = SIMPLE_WORD.matcher(queryString).replaceAll("($1^3 OR $1~^2 OR $1*)");
        }
        return queryString;
    }

    /**
     * Refuses to search with IndexNotBuiltException until the handler exists and reports itself
     * initialized, then sets the hit count and adds facet filters and aggregations.
     */
    public SearchRequestBuilder prepareSearch(Map<String, List<String>> facets, AuthCtx user, String indexName, int maxSize) throws Exception {
        if (getQueueHandler() == null || !getQueueHandler().isInitialized()) {
            throw new IndexNotBuiltException();
        }

        SearchRequestBuilder request = getClient().prepareSearch(indexName);
        request.setSize(maxSize);
        IndexableType currentType;
        // With no usable _type facet the search spans all types and uses the ALL facet list.
        if (facets == null || facets.get("_type") == null || facets.get("_type").isEmpty()) {
            currentType = IndexableType.ALL;
        } else {
            // Only the first _type value picks the facet list, but all _type values still go into
            // the filter when that list has _type.
            currentType = IndexableType.forName(facets.get("_type").get(0));
        }
        addAggregationsAndFilters(request, facets, currentType);

        return request;
    }

    /**
     * Default AND makes every word group in the expanded string required; analyzeWildcard lets
     * prefix terms such as "Table*" be analyzed, and AUTO fuzziness applies to the "~" terms.
     */
    public QueryStringQueryBuilder buildQueryBuilder(String queryString) {
        QueryStringQueryBuilder queryBuilder = QueryBuilders.queryStringQuery(expandQueryString(queryString));
        queryBuilder
                .autoGeneratePhraseQueries(true)
                .defaultOperator(QueryStringQueryBuilder.Operator.AND)
                .analyzeWildcard(true)
                .fuzziness(Fuzziness.AUTO);
        return queryBuilder;
    }

    /**
     * The query is required, and the access filter for non-admin users restricts hits without
     * changing scores. Because a must clause is present, the per-type should clauses are optional
     * and only raise the score of documents whose type has a higher boost.
     */
    public BoolQueryBuilder buildBoolQueryBuilder(QueryStringQueryBuilder queryBuilder, AuthCtx user) {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .must(queryBuilder);

        if (!user.isAdmin()) {
            boolQuery.filter(accessFilter(user));
        }

        for (IndexableType type : IndexableType.values()) {
            boolQuery.should(QueryBuilders.termQuery("_type", type.index()).boost(type.boost()));
        }
        return boolQuery;
    }

    /**
     * Supplies the subclass's visibility restriction, applied only to non-admin users.
     */
    protected abstract QueryBuilder accessFilter(final AuthCtx user);

    /**
     * Only usable after the server-started event has created the handler.
     */
    public BlockingQueue<BackendEvent> debugOnlyGetIndexerQueue() {
        return indexingQueueHandler.queue;
    }

}
