/*
 * Shared base for catalog search over a Lucene index: it turns user query strings and facet
 * selections into Lucene queries, runs facet counts and id lookups, and turns matching documents
 * into LuceneResponseWrapper hits and aggregations. Indexing is event driven: start subscribes to
 * backend events, and on forwards them to a queue handler thread, which is only started once a
 * LuceneInitIndexEvent arrives; events before that are dropped. A search first calls
 * prepareSearch, which checks that the index is ready and fills the LuceneQueryWrapper with the
 * requested types, a post-filter and one filter query per facet. searchFacets or
 * searchFacetsForGrouping then read those facet queries back, run one search per facet and store
 * the counts as aggregations. Subclasses supply the queue handler, any extra event subscriptions
 * and the per-user access filter that buildBoolQueryBuilder adds.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.LuceneInitIndexEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.Aggregation;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.Hit;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.InnerHit;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.InnerHitsList;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetResult;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.Facets;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.LabelAndValue;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.LeafReaderContext;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Collector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ConstantScoreQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.FilterCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.FilterLeafCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.LeafCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreDoc;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Sort;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermRangeQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.AllGroupHeadsCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.GroupDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.GroupSelector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.TermGroupSelector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.TopGroups;
import com.daltetra.dss.shadelib.org.apache.lucene.util.BytesRef;
import com.daltetra.dss.shadelib.org.apache.lucene.util.FixedBitSet;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogHelper.objectTypeFilterQueryForType;
import static java.util.Collections.singletonList;

/**
 * Receives backend events as a DSSEventListener and passes them to the indexing queue; every
 * search helper below reads from the index through a LuceneIndexManager and
 * LuceneSecureIndexReader passed in by the caller.
 */
public abstract class AbstractSearchService implements DSSEventListener<BackendEvent> {

    /**
     * Read once at class load from the application parameters, with a default of 5000 when
     * "dku.catalog.initialDelay" is not set; it is not used within this class.
     */
    public static final int INITIAL_DELAY = DKUApp.getParams().getIntParam("dku.catalog.initialDelay", 5000);

    /**
     * Facet dimensions are stored under this prefix plus the field name, so "tag.raw" is counted
     * from the doc values dimension "facet_tag.raw"; the same prefix is used for the dim config
     * lookup, the doc values reader state and getTopChildren, so all three must agree.
     */
    public static final String FACET_PREFIX = "facet_";

    /**
     * Used through its pattern text with String.split, so a run of underscores counts as one
     * separator: "my__table_name" splits into "my", "table" and "name".
     */
    public static final Pattern UNDERSCORE_SEPARATOR = Pattern.compile("_+");
    /**
     * The match is zero-width, so splitting removes no characters: "userName" becomes "user" and
     * "Name", while "URLpath" has no lowercase-to-uppercase boundary and stays whole.
     */
    public static final Pattern CAMELCASE_SEPARATOR = Pattern.compile("((?<=\\p{Ll}))((?=\\p{Lu}))"); // positive look-behind for a lowercase letter followed by positive look-ahead for an uppercase letter
    /**
     * Group 1 keeps the leading whitespace or start of input and group 2 is the word, so a
     * replacement can rebuild the text around each word; "ANDROID" is still expanded because the
     * look-ahead needs a word boundary right after AND.
     */
    public static final Pattern SIMPLE_WORD = Pattern.compile("(\\s|^)(?!AND\\b|OR\\b)([^\\s]+)"); // negative look-ahead for AND & OR Boolean operators


    /**
     * Facet fields offered for each indexable type; addAggregationsAndFilters takes the union of
     * these lists for the selected types, and a field is only counted when the FacetsConfig has a
     * dimension for it. Most lists start with "_type", while MEANING only facets on "udm_type".
     * The lists are only read here, through addAll.
     */
    public static final Map<IndexableType, List<String>> FACETS_FOR_TYPE = new ImmutableMap.Builder<IndexableType, List<String>>()
        .put(IndexableType.ALL, Arrays.asList("_type", "projectKey.raw", "tag.raw", "type_raw", "user", "connection.raw", "catalog.raw", "schema.raw", "partitioned"))
        .put(IndexableType.DATASET, Arrays.asList("_type", "projectKey.raw", "tag.raw", "type_raw", "partitioned", "dataSteward", "isInDataCollection", "isShared", "workspaceKey"))
        .put(IndexableType.FEATURE_GROUP, Arrays.asList("_type", "projectKey.raw", "tag.raw", "user", "partitioned", "isQuicklyShareable"))
        .put(IndexableType.FEATURE, Arrays.asList("_type", "projectKey.raw", "tag.raw", "user", "meaning", "isQuicklyShareable"))
        .put(IndexableType.PROJECT, Arrays.asList("_type", "tag.raw", "projectKey.raw", "typeBadges"))
        .put(IndexableType.NOTEBOOK, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw", "language", "dataset"))
        .put(IndexableType.RECIPE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
        .put(IndexableType.ANALYSIS, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
        .put(IndexableType.INSIGHT, Arrays.asList("_type", "projectKey.raw", "type_raw", "owner"))
        .put(IndexableType.WEB_APP, Lists.newArrayList("_type", "projectKey.raw", "workspaceKey"))
        .put(IndexableType.CODE_STUDIO, Lists.newArrayList("_type", "projectKey.raw"))
        .put(IndexableType.REPORT, Lists.newArrayList("_type", "projectKey.raw"))
        .put(IndexableType.DASHBOARD, Lists.newArrayList("_type", "projectKey.raw", "owner", "workspaceKey"))
        .put(IndexableType.SAVED_MODEL, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw", "isInDataCollection"))
        .put(IndexableType.MODEL_EVALUATION_STORE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
        .put(IndexableType.GENAI_EVALUATION_STORE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
        .put(IndexableType.MODEL_COMPARISON, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
        .put(IndexableType.GENAI_COMPARISON, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
        .put(IndexableType.MANAGED_FOLDER, Arrays.asList("_type", "tag.raw", "projectKey.raw", "partitioned"))
        .put(IndexableType.SCENARIO, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
        .put(IndexableType.ARTICLE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "workspaceKey"))
        .put(IndexableType.STATISTICS_WORKSHEET, Arrays.asList("_type", "projectKey.raw"))
        .put(IndexableType.DISCUSSION, Arrays.asList("_type", "projectKey.raw", "objectType", "workspaceKey", "closed"))
        .put(IndexableType.COLUMN, Arrays.asList("_type", "projectKey.raw", "tag.raw", "dataset", "dataset.raw", "storedAs"))
        .put(IndexableType.TABLE, Arrays.asList("_type", "connection.raw", "connectionType", "catalog.raw", "schema.raw", "partitioned", "tag.raw"))
        .put(IndexableType.MEANING, Lists.newArrayList("udm_type"))
        .put(IndexableType.FLOW_ZONE, Arrays.asList("_type", "projectKey.raw"))
        .put(IndexableType.LABELING_TASK, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw"))
        .put(IndexableType.DATA_COLLECTION, Arrays.asList("_type", "tag.raw"))
        .put(IndexableType.KNOWLEDGE_BANK, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
        .put(IndexableType.PROMPT_STUDIO, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
        .put(IndexableType.AGENT_REVIEW, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
        .put(IndexableType.AGENT_SKILL, Arrays.asList("_type", "tag.raw", "projectKey.raw"))
        .put(IndexableType.CHART, Arrays.asList("_type", "projectKey.raw", "objectType", "user", "type_raw", "dataset"))
        .put(IndexableType.FINE_TUNED_MODEL, Arrays.asList("_type", "tag.raw", "projectKey.raw", "isInDataCollection"))
        .put(IndexableType.AGENT, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw", "isInDataCollection"))
        .put(IndexableType.AGENT_TOOL, Arrays.asList("_type", "tag.raw", "projectKey.raw", "type_raw", "isInDataCollection"))
        .put(IndexableType.LAMBDA_SERVICE, Arrays.asList("_type", "tag.raw", "projectKey.raw", "typeBadges"))
        .put(IndexableType.SEMANTIC_MODEL, Arrays.asList("_type", "tag.raw", "projectKey.raw", "isInDataCollection"))
        .put(IndexableType.WORKSPACE, List.of("_type", "tag.raw"))
        .put(IndexableType.WORKSPACE_LINK, Arrays.asList("_type", "workspaceKey", "tag.raw"))
        .put(IndexableType.DALTETRA_APP, Arrays.asList("_type", "workspaceKey", "tag.raw"))
        .put(IndexableType.WORKSPACE_STORY, Arrays.asList("_type", "workspaceKey", "tag.raw"))
        .build();

    @Autowired protected PubSubService pubSub;
    /**
     * Stays null until the first LuceneInitIndexEvent; on uses that null to decide whether to drop
     * events, so it marks whether indexing has begun.
     */
    protected AbstractIndexingQueueHandler indexingQueueHandler;

    /**
     * Reads the flag from getQueueHandler() rather than from the indexingQueueHandler field, so
     * the answer does not depend on whether the init event has already been received.
     */
    public boolean isInitialized() {
        return getQueueHandler().initialized;
    }

    /**
     * Runs after injection, which makes pubSub available; it listens for the index-init and
     * external-table topics and then lets the subclass add its own subscriptions.
     */
    @PostConstruct
    public void start() throws Exception {
        pubSub.subscribe("lucene-init-index", this);
        pubSub.subscribe("external-table-updated", this);
        subscribeEvents();
    }

    /**
     * Every received event, including the LuceneInitIndexEvent itself, is put on the handler's
     * blocking queue once a handler exists.
     */
    @Override
    public void on(BackendEvent e) {
        try {
            // Each LuceneInitIndexEvent replaces the field with getQueueHandler() and starts a new
            // thread running it; the event is then queued to that handler like any other event.
            if (e instanceof LuceneInitIndexEvent) {
                logger.info("LuceneInitIndexEvent received, starting queue handler thread");
                indexingQueueHandler = getQueueHandler();
                new Thread(indexingQueueHandler).start();
            }
            // Any event that arrives before the first init event is logged and lost, not buffered.
            if (indexingQueueHandler == null) {
                logger.info("LuceneInitIndexEvent not received yet, dropping event " + e.getName());
                return;
            }
            // put blocks while a bounded queue is full; an interruption or any other failure is
            // caught below.
            indexingQueueHandler.queue.put(e);
        } catch (Exception ex) {
            logger.debug("Failed to add " + e.getName() + " event to indexer queue", ex);
        }
    }

    /**
     * Fills the query wrapper with three things: the requested types, one post-filter that ANDs
     * every facet selection, and for each offered facet field a count query that applies the
     * selections of the other facets. Leaving a field's own selection out lets its counts still
     * show the values that are not selected yet. Example: with projectKey.raw=[A,B] and
     * tag.raw=[x], the projectKey.raw counts apply only the tag filter, the tag.raw counts apply
     * only the project filter, and "_type" applies both.
     */
    protected void addAggregationsAndFilters(Map<String, List<String>> facets,
                                             IndexableType type,
                                             FacetsConfig facetsConfig,
                                             Set<String> booleanFields,
                                             LuceneQueryWrapper luceneQueryWrapper) {
        // Only checked when JVM assertions are enabled; without them a type missing from the map
        // makes addAll fail with a null list.
        assert FACETS_FOR_TYPE.containsKey(type);

        Map<String, BooleanQuery> facetFilterMap = new HashMap<>();

        Set<String> fields = new HashSet<>();
        // A non-empty "_type" selection overrides the type argument when choosing which facet
        // fields to offer.
        List<String> typeFacet = facets != null ? facets.get("_type") : null;

        if (typeFacet != null && !typeFacet.isEmpty()) {
            // Loop across currently selected types if they have been given in the filter request
            for (String currentType: typeFacet) {
                // The offered fields are the union over all selected types, so picking dataset and
                // recipe offers the dataset fields plus "type_raw" and the others from the recipe
                // list.
                fields.addAll(FACETS_FOR_TYPE.get(IndexableType.forName(currentType)));
                luceneQueryWrapper.addRequestedType(IndexableType.forName(currentType));
            }
        } else {
            // Otherwise use the given type
            luceneQueryWrapper.addRequestedType(type);
            fields.addAll(FACETS_FOR_TYPE.get(type));
        }

        // build filter queries from the requested facet values
        if (facets != null) {
            // Only facets that are offered for the chosen types can filter; any other key in the
            // request is ignored without warning.
            for (Map.Entry<String, List<String>> entry : facets.entrySet()) {
                final String facetName = entry.getKey();
                // For ALL, FEATURE_GROUP and FEATURE, a "_type" selection is never turned into a
                // filter, but it is still used above to choose the facet fields and requested
                // types.
                if (!fields.contains(facetName) || (facetName.equals("_type") &&
                    (type == IndexableType.ALL || type == IndexableType.FEATURE_GROUP || type == IndexableType.FEATURE)))
                    continue;

                // One sub-query per facet; the SHOULD clauses added to it give OR semantics
                // between the selected values of the same facet.
                BooleanQuery.Builder boolQueryBuilder = new BooleanQuery.Builder();
                List<String> facetFilterValueList = entry.getValue();
                // An empty value list adds no filter for that facet, so that facet has no effect
                // on the post-filter or on the other facets' counts.
                if (! facetFilterValueList.isEmpty()) {
                    // Only a workspaceKey selection of exactly ["*"] is read as a wildcard; "*"
                    // for any other facet is matched as the literal term "*".
                    if(isWildcardActiveAndSupported(facetName, facetFilterValueList)) {
                        // Wildcard support - build an open range query
                        boolQueryBuilder.add(
                            TermRangeQuery.newStringRange(
                                facetName, null, null, true, true),
                            BooleanClause.Occur.FILTER);
                        // Exclude empty values
                        boolQueryBuilder.add(
                            new TermQuery(new Term(facetName, "")), BooleanClause.Occur.MUST_NOT);
                    } else {
                        // A BooleanQuery made only of SHOULD clauses needs at least one of them to
                        // match, so selecting [A, B] matches documents that have A or B.
                        for (String filterValue : facetFilterValueList) {
                                // Boolean fields are stored as the strings "true" and "false", so
                                // API values such as "1" or "TRUE" are normalized first; any other
                                // value throws and aborts the whole preparation.
                                if (booleanFields.contains(facetName)) {
                                    final String boolFilterValue = getBoolValue(filterValue);
                                    boolQueryBuilder.add(
                                        new TermQuery(new Term(facetName, boolFilterValue)), BooleanClause.Occur.SHOULD);
                                } else {
                                    boolQueryBuilder.add(new TermQuery(new Term(facetName, filterValue)), BooleanClause.Occur.SHOULD);
                                }
                        }
                    }
                    BooleanQuery boolQuery = boolQueryBuilder.build();
                    facetFilterMap.put(facetName, boolQuery);
                }
            }
        }
        // Facet filters are ANDed together: a document must satisfy the selection of every facet,
        // for example project A or B and also tag x.
        if(!facetFilterMap.isEmpty()) {
            BooleanQuery.Builder postFilterQueryBuilder = new BooleanQuery.Builder();
            for (Map.Entry<String, BooleanQuery> entry : facetFilterMap.entrySet()) {
                postFilterQueryBuilder.add(entry.getValue(), BooleanClause.Occur.FILTER);
            }
            luceneQueryWrapper.setPostFilterQuery(postFilterQueryBuilder.build());
        }

        // Every offered field gets a count query, whether or not it has a selection.
        for (String field : fields) {
            // A field without a "facet_" dimension config cannot be counted from doc values, so it
            // is left out of the aggregations and only a warning is logged.
            if (!facetsConfig.getDimConfigs().containsKey(FACET_PREFIX + field)) {
                logger.warn("skipping unfaceted field " + field);
                continue;
            }
            BooleanQuery.Builder otherFacetsFilterQueryBuilder = new BooleanQuery.Builder();

            boolean hasFilter = false;
            for(Map.Entry<String, BooleanQuery> entry : facetFilterMap.entrySet()) {
                // A facet's own selection is dropped from its count query unless the wrapper asks
                // for that field to be counted with its own filter applied.
                if(entry.getKey().equals(field) && !luceneQueryWrapper.isOwnFilteredFacets(field)) {
                    continue;
                }

                hasFilter = true;
                otherFacetsFilterQueryBuilder.add(entry.getValue(), BooleanClause.Occur.FILTER);
            }
            // When no other facet has a selection, the field is added without a filter query, and
            // only the main query limits its counts.
            if(hasFilter) {
                luceneQueryWrapper.addFacet(field, otherFacetsFilterQueryBuilder.build());
            } else {
                luceneQueryWrapper.addFacet(field);
            }
        }
    }

    /**
     * True only for workspaceKey with exactly one value equal to "*": ["*"] qualifies, ["*", "w1"]
     * or ["w*"] do not.
     */
    private static boolean isWildcardActiveAndSupported(String facetName, List<String> facetFilterValueList) {
        return "workspaceKey".equals(facetName) &&
                facetFilterValueList.size() == 1 &&
                facetFilterValueList.get(0).equals("*");
    }


    /** Normalize a bool value received in an API field, to a string value accepted in the relevant index field.*/
    private static String getBoolValue(final String rawValue) {
        // Accepts "0" or "1" exactly and "true" or "false" in any case; "yes" throws
        // IllegalArgumentException.
        if ("0".equals(rawValue) || "false".equalsIgnoreCase(rawValue)) {
            return "false";
        } else if ("1".equals(rawValue) || "true".equalsIgnoreCase(rawValue)) {
            return "true";
        } else {
            throw new IllegalArgumentException("incorrect value received for a boolean field filter");
        }
    }


    public abstract AbstractIndexingQueueHandler getQueueHandler();
    public abstract void subscribeEvents();

    /**
     * <p>
     *      Following the {@link QueryParser#escape} logic, this method checks whether a query_string has
     *      been already formatted / escaped. This is done by unescaping it and applying {@code escape}
     *      followed by checking the returned value against the original query_string.
     * </p>
     *
     * @param queryString A query_string to unescape, escape again, and then compare to the original value
     * @return {@code true} if the query_string is empty or matches once it's verified for escaping, {@code false}
     * otherwise.
     */
    public static boolean isEscapedQueryString(String queryString) {
        // Example: "a\:b" unescapes to "a:b", which escape turns back into "a\:b", so it counts as
        // escaped; a plain "foo" also counts, while "a:b" or a quoted word does not, because
        // escape would add backslashes to them.
        if(StringUtils.isEmpty(queryString)) return true;
        // Each match of an optional backslash followed by a backslash is replaced by the optional
        // one, so "\\" becomes "\" and a single backslash in front of another character is
        // removed.
        String unEscapedQueryString = queryString.replaceAll("(\\\\?)\\\\", "$1");
        return QueryParser.escape(unEscapedQueryString).equals(queryString);
    }

    /**
     * <p>
     *     Takes a query string input and produces a list of words.
     * </p>
     * <p>
     *     A word is defined as a set of characters quoted using a double-quote character but
     *     possibly containing escaped double-quotes and spaces which are interpreted as characters.
     * </p>
     * <p>
     *     Examples:
     *     <ul>
     *         <li>{@code "Query String"} is interpreted as an unique word {@code "Query String"}</li>
     *         <li>{@code Query String} are two words {@code Query} and {@code String}</li>
     *         <li>{@code "Query with \"escaped\"}</li> is an unique word {@code Query with \"escaped\"}
     *         <li>{@code Query with "escaped"}</li> is three words {@code Query}, {@code with} and {@code "escaped"}
     *     </ul>
     * </p>
     * @param input An input string made of zero or more words.
     * @return a mutable list of words in the same order as they appear in the input string.
     */
    public static List<String> splitByWord(String input) {
        // A quote starts or ends a word and toggles quoted mode; whitespace ends a word only when
        // outside quotes; a backslash makes the next quote literal and is kept in the word.
        // Example: "a b" c gives the two words "a b" (with its quotes) and c.
        List<String> output = new ArrayList<>();
        boolean inQuotes = false;
        boolean escaped = false;
        // -1 means no word is in progress; otherwise it is the index where the current word began.
        int startOfWord = -1;
        for (int current = 0; current < input.length(); current++) {
            char chr = input.charAt(current);
            // Inside quotes the whitespace stays part of the word; in every case it clears a
            // pending backslash, so a lone backslash before a space is dropped and starts no word.
            if (Character.isWhitespace(chr)) {
                if (startOfWord >= 0 && !inQuotes) {
                    output.add(input.substring(startOfWord, current));
                    startOfWord = -1;
                }
                escaped = false;
            } else if (chr == '\"') {
                // An escaped quote moves the start back by one so the backslash stays in the word:
                // \"x gives the word \"x.
                if (startOfWord == -1) startOfWord = current - (escaped ? 1 : 0);
                // Only an unescaped quote changes quoted mode, so \" inside a quoted phrase does
                // not end it.
                if (!escaped) inQuotes = !inQuotes;
                escaped = false;
            } else if (chr == '\\' && !escaped) {
                escaped = true;
            } else {
                if (startOfWord == -1) startOfWord = current - (escaped ? 1 : 0);
                escaped = false;
            }
        }
        // A word still open at the end, including one with an unclosed quote, is added with the
        // rest of the input.
        if (startOfWord != -1) {
            output.add(input.substring(startOfWord));
        }
        return output;
    }

    /**
     * Extend a query string for a fuzzy search accounting for Camel case and snake case.
     */
    public static String expandQueryString(String queryString) {
        // A blank query becomes "*" so it still matches everything once parsed; the result is
        // therefore never blank.
        if(StringUtils.isBlank(queryString)) return "*";

        // NFC puts composed and decomposed accented characters into one form before splitting and
        // matching.
        queryString = Normalizer.normalize(queryString, Normalizer.Form.NFC);
        Stream<String> expandedQueryStream = splitByWord(queryString).stream().flatMap(word -> {
            // Only words that need no further escaping are expanded; quoted phrases, "*" and words
            // with operators or field syntax pass through unchanged so their Lucene meaning is
            // kept.
            if(isEscapedQueryString(word)) {
                // Each underscore piece is expanded on its own, and the pieces are joined by
                // spaces, so under the AND default operator all of them must match: "my_table"
                // needs both "my" and "table".
                return Arrays.stream(word.split(UNDERSCORE_SEPARATOR.pattern())).map(AbstractSearchService::expandWordUsingCamelCase);
            } else {
                return Stream.of(word);
            }
        });
        return expandedQueryStream.collect(Collectors.joining(" "));
    }

    private static String expandWordUsingCamelCase(String wordString) {
        // Example: "userName" becomes "((userName^3 OR userName~1^2 OR (userName*)) OR ((user^3 OR
        // (user*)) (Name^3 OR (Name*))))", so a document matches either the whole word or all of
        // its camel-case parts.
        Matcher camelCaseMatcher = CAMELCASE_SEPARATOR.matcher(wordString);
        if(camelCaseMatcher.find()) {
            Stream<String> splitByCamelWord = Arrays.stream(CAMELCASE_SEPARATOR.split(wordString)).map(AbstractSearchService::expandSimpleWord);
            // The whole word is kept as the first alternative, so an exact match of the unsplit
            // word still scores.
            return "(" + expandSimpleWord(wordString) + " OR (" + splitByCamelWord.collect(Collectors.joining(" ")) + "))" ;
        } else {
            return expandSimpleWord(wordString);
        }
    }

    /**
     * An exact match gets boost 3, a match one edit away gets boost 2 for longer words, and a
     * prefix match gets no boost; "AND" and "OR" are left as operators by SIMPLE_WORD.
     */
    protected static String expandSimpleWord(String wordString) {
        // Exclude fuzziness for short words (manage typos in words longer than 4 chars).
        String matcher = wordString.length() <= 4 ? "$1($2^3 OR ($2*))" : "$1($2^3 OR $2~1^2 OR ($2*))";
        return SIMPLE_WORD.matcher(wordString).replaceAll(matcher);
    }

    /**
     * Throws IndexingDisabledException when the catalog is switched off and IndexNotBuiltException
     * until the queue handler reports itself initialized; every search entry point here calls it
     * before touching the index.
     */
    protected void checkIndexReady() throws LuceneIndexException {
        if(!LuceneConfiguration.IS_CATALOG_ENABLED) throw new IndexingDisabledException();
        if(getQueueHandler() == null || !getQueueHandler().isInitialized()) {
            throw new IndexNotBuiltException();
        }
    }

    /**
     * Must run before the facet searches, since they read the facet queries and post-filter that
     * it stores in the wrapper.
     */
    public void prepareSearch(Map<String, List<String>> facets,
                              FacetsConfig facetsConfig,
                              IndexableType docType,
                              Set<String> booleanFields,
                              LuceneQueryWrapper luceneQueryWrapper) throws LuceneIndexException {
        checkIndexReady();

        IndexableType currentType;

        if (facets != null && facets.get("_type") != null && !facets.get("_type").isEmpty()) {
            // Only the first selected type decides which type the rules in
            // addAggregationsAndFilters see, but all selected types still add their facet fields
            // there.
            currentType = IndexableType.forName(facets.get("_type").get(0));
        } else {
            currentType = docType;
        }

        addAggregationsAndFilters(facets, currentType, facetsConfig, booleanFields, luceneQueryWrapper);
    }

    /**
     * Lowercases the exact words OR, AND and NOT so the parser reads them as search terms: "cats
     * AND dogs" becomes "cats and dogs". Splitting on single whitespace keeps runs of spaces,
     * since the empty pieces join back as spaces, but drops trailing whitespace and turns tabs
     * into spaces.
     */
    public static String escapeReservedLuceneWords(final String wordString) {
        return String.join(" ", Arrays.stream(wordString.split("\\s")).map(
            w -> (Arrays.asList("OR", "AND", "NOT").contains(w)) ?
                    w.toLowerCase() : w
        ).collect(Collectors.toList()));
    }

    /**
     * Return true if the partialDocument is of type documentType. Useful for pattern matching.
     * @param partialDocument document with at least the field _type
     * @param documentType indexable type
     * @return true if partialDocument has a field _type with value equal to documentType.index()
     */
    public static boolean isDocumentOfType(Document partialDocument, IndexableType documentType) {
        // A document read without its "_type" field never matches any type.
        final IndexableField documentTypeField = partialDocument.getField("_type");
        return documentTypeField != null && documentType.index().equals(documentTypeField.stringValue());
    }

    /**
     * Return true if the partialDocument is of one of the documentTypes. Useful for pattern matching.
     * @param partialDocument document with at least the field _type
     * @param documentTypes indexable types
     * @return true if partialDocument has a field _type with value equal to the index of one element in documentTypes.
     */
    public static boolean isDocumentOfTypeIn(Document partialDocument, Collection<IndexableType> documentTypes) {
        final IndexableField documentTypeField = partialDocument.getField("_type");
        return documentTypeField != null && documentTypes.stream().map((t) -> t.index()).anyMatch((t) -> t.equals(documentTypeField.stringValue()));
    }


    /**
     * A TermQuery is not analyzed, so fieldValue must equal the indexed term exactly, including
     * its case.
     */
    public static Query buildQueryFieldIs(String fieldName, String fieldValue) {
        return new TermQuery(new Term(fieldName, fieldValue));
    }



    public static Query buildQueryTypeIs(IndexableType documentType) {
        return buildQueryFieldIs("_type", documentType.index());
    }


    /**
     * This method applies : {@link #expandQueryString(String)} and {@link #escapeReservedLuceneWords(String)}
     *
     * @param docType                 type of document
     * @param indexManager            Lucene index manager
     * @param fieldsWithBoosts        a map of field names to boost values that will be used in building the query
     * @param rawQuery                the original query string
     * @throws ParseException                            If the rawQuery cannot be parsed.
     */
    public Query buildStringQueryForType(IndexableType docType,
                                         LuceneIndexManager indexManager,
                                         Map<String, Float> fieldsWithBoosts,
                                         String rawQuery) throws ParseException {
        // Operators are lowercased before expansion, so a user's "AND" becomes the term "and" and
        // is expanded like any short word, "(and^3 OR (and*))"; the analyzer and field mapping
        // both come from the document type's index name.
        return this.buildStringQuery(escapeReservedLuceneWords(rawQuery), fieldsWithBoosts, indexManager.getMappingsAnalyzer().getPerFieldAnalyzerWrapper(docType.index()), indexManager.getMappingsAnalyzer().getMappingForType(docType.index()));
    }

    public Query buildStringQuery(String queryString,
                                  Map<String, Float> boosts,
                                  PerFieldAnalyzerWrapper wrapper,
                                  Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping) throws ParseException {
        // Defaults to automatic phrase queries and analyzed wildcards, and goes through the
        // expanding path.
        return this.buildStringQuery(queryString, boosts, wrapper, Boolean.TRUE, fieldsMapping, true);
    }

    public Query buildStringQuery(String queryString,
                                  Map<String, Float> boosts,
                                  PerFieldAnalyzerWrapper wrapper,
                                  Boolean setAutoGeneratePhraseQueries,
                                  Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping,
                                  boolean analyzeWildcard) throws ParseException {
        // Always expands the query string and never allows a single-field boost.
        return this.buildStringQueryFromInputString(queryString, boosts, wrapper, setAutoGeneratePhraseQueries, true, fieldsMapping, analyzeWildcard, false);
    }

    public Query buildStringQueryForHighlight(String queryString,
                                              Map<String, Float> boosts,
                                              PerFieldAnalyzerWrapper wrapper,
                                              Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping,
                                              boolean analyzeWildcard) throws ParseException {
        // Highlighting parses the query without expansion, so the fuzzy and prefix variants are
        // not added.
        return this.buildStringQueryFromInputString(queryString, boosts, wrapper, true, false, fieldsMapping, analyzeWildcard, false);
    }

    public Query buildStringQueryFromInputString(String queryString,
                                  Map<String, Float> boosts,
                                  PerFieldAnalyzerWrapper wrapper,
                                  Boolean setAutoGeneratePhraseQueries,
                                  boolean mustExpand,
                                  Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping,
                                  boolean analyzeWildcard,
                                  boolean allowSingleFieldBoost) throws ParseException {


        // With expansion the string is never blank, since a blank query becomes "*"; without
        // expansion a blank string reaches the MatchAllDocsQuery branch below.
        String analyzedQueryString = mustExpand ? expandQueryString(queryString) : queryString;

        if (StringUtils.isBlank(analyzedQueryString)) {
            return new MatchAllDocsQuery();
        } else {
            // The fields searched are exactly the keys of boosts, so a field with no boost entry
            // is never searched.
            CustomMultiFieldQueryParser queryParser = new CustomMultiFieldQueryParser(boosts.keySet().toArray(new String[]{}), wrapper, boosts, fieldsMapping, new CustomMultiFieldQueryParser.ParserOptions(analyzeWildcard, allowSingleFieldBoost));
            // Splitting on whitespace before analysis makes each word its own clause, which the
            // AND default then makes required: "sales report" needs both words to match.
            queryParser.setSplitOnWhitespace(true);
            queryParser.setAutoGeneratePhraseQueries(setAutoGeneratePhraseQueries);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);

            return queryParser.parse(analyzedQueryString);
        }

    }

    /**
     * The user query is the only scoring MUST clause; the access filter and the type boosts are
     * added around it, and callers can keep adding clauses to the returned builder.
     */
    public BooleanQuery.Builder buildBoolQueryBuilder(Query query, AuthCtx user) throws IOException, DKUSecurityException {
        // Create a BooleanQuery : find all documents that match the query AND compute score to sort by importance
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder().add(query, BooleanClause.Occur.MUST);
        // filter documents (eliminate the ones not visible for current user)
        if (!user.isAdmin()) {
            booleanQueryBuilder.add(accessFilter(user), BooleanClause.Occur.FILTER);
        }

        // Give weight depending on type. See IndexableType.boost()
        // Note : Use a ConstantScoreQuery around TermQuery which avoids the scoring overhead
        for (IndexableType type: IndexableType.values()) {
            // These SHOULD clauses are optional because a MUST clause is present, so they only add
            // score: a document whose "_type" equals a type's index gets that type's boost()
            // added.
            Query innerBoostQuery = new ConstantScoreQuery(new TermQuery(new Term("_type", type.index())));
            booleanQueryBuilder.add(new BoostQuery(innerBoostQuery, type.boost()), BooleanClause.Occur.SHOULD);
        }

        return booleanQueryBuilder;
    }

    /**
     * Subclasses return the query that matches the documents the given user may see.
     */
    protected abstract Query accessFilter(AuthCtx user) throws IOException, DKUSecurityException;

    /**
     * Returns the live queue of the handler started by the init event; before that event the field
     * is still null.
     */
    public BlockingQueue<BackendEvent> debugOnlyGetIndexerQueue() {
        return this.indexingQueueHandler.queue;
    }





    /**
     * Shared by this base class and every subclass.
     */
    protected final static DKULogger logger = DKULogger.getLogger(AbstractSearchService.class.getCanonicalName());

    /**
     * Builds hits without highlighting, since a null field set skips the highlighter.
     */
    protected void addHitsInResponse(LuceneSecureIndexReader secureIndexReader, IndexableType docType, TopDocs topDocs, LuceneResponseWrapper result, LuceneIndexManager indexManager) throws IOException {
        addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, null, null, null, null);
    }
    /**
     * Builds one hit per group from its first score doc, the group's most relevant document, using
     * the group's max score. Groups with more than one document also get every member, the head
     * included, as inner hits under "_group_id". Example: a group of 3 documents yields one hit
     * whose "_group_id" aggregation holds 3 inner hits.
     */
    protected void addHitsInResponse(LuceneSecureIndexReader secureIndexReader,
                                     IndexableType docType,
                                     TopGroups<?> topGroups,
                                     LuceneResponseWrapper result,
                                     LuceneIndexManager indexManager,
                                     int maxVisibleGroups,
                                     Set<String> fieldsToHighlight,
                                     Map<String,Boolean> isTermVectorEnabledByField,
                                     Query query,
                                     PerFieldAnalyzerWrapper analyzer) throws IOException {

        // When the grouping search did not compute a total group count, only the groups returned
        // in this page are counted.
        int totalGroupCount = topGroups.totalGroupCount != null ? topGroups.totalGroupCount.intValue() : topGroups.groups.length;
        // The second count is capped both by the caller's visible-group limit and by
        // MAX_TOTAL_HITS, whichever is lower.
        result.totalHits = new TotalHitsCount(totalGroupCount, Math.min(maxVisibleGroups, LuceneResponseWrapper.MAX_TOTAL_HITS));

        LuceneMappingsAnalyzer lma = indexManager.getMappingsAnalyzer();
        for (GroupDocs<?> group : topGroups.groups) {
            // Reading element 0 expects every group to contain at least one score doc.
            ScoreDoc mainScoreDoc = group.scoreDocs[0];

            Hit hit = buildHitFromDocument(
                secureIndexReader,
                docType,
                mainScoreDoc.doc,
                indexManager,
                fieldsToHighlight,
                isTermVectorEnabledByField,
                query,
                analyzer);

            hit._score = group.maxScore;

            if (group.scoreDocs.length > 1) {
                InnerHitsList subHits = new LuceneResponseWrapper.InnerHitsList();
                // The group id comes from the head document's stored "_group_id" field.
                subHits.groupId = (String) hit._source.get("_group_id");
                for (ScoreDoc scoreDoc : group.scoreDocs) {
                    Document subDocument = secureIndexReader.document(scoreDoc.doc, docType);
                    InnerHit innerHit = new InnerHit();

                    LuceneHelpers.convertDocumentToSourceMap(subDocument, innerHit, lma);
                    subHits.totalCount = new TotalHitsCount(Math.toIntExact(group.totalHits.value), 10);
                    subHits.hits.add(innerHit);
                }
                // JSON payloads are serialized using the mapping of the head hit's type.
                subHits.serializeJsonPayloads(indexManager.getMappingsAnalyzer().getJsons(hit._type));
                hit._aggs.put("_group_id", subHits);
            }

            result.hits.add(hit);
        }
    }

    protected void addHitsInResponse(LuceneSecureIndexReader secureIndexReader, IndexableType docType, TopDocs topDocs, LuceneResponseWrapper result, LuceneIndexManager indexManager,
                                     Set<String> fieldsToHighlight,
                                     Map<String, Boolean> isTermVectorEnabledByField,
                                     Query query,
                                     PerFieldAnalyzerWrapper analyzer) throws IOException {

        // The total comes from the search itself and not from how many score docs were returned,
        // so it can exceed the size of the hits list.
        result.totalHits = new TotalHitsCount(topDocs.totalHits);
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Hit hit = buildHitFromDocument(secureIndexReader, docType, scoreDoc.doc, indexManager, fieldsToHighlight, isTermVectorEnabledByField, query, analyzer);
            hit._score = scoreDoc.score;
            result.hits.add(hit);
        }
    }

    /**
     * The document is read through the secure reader for docType, and its "_type" field must be
     * present because it selects the multivalued fields. Highlighting runs first and writes into
     * the hit; converting the stored fields into the source map happens last.
     */
    private Hit buildHitFromDocument(LuceneSecureIndexReader secureIndexReader,
                                     IndexableType docType,
                                     int docInt,
                                     LuceneIndexManager indexManager,
                                     Set<String> fieldsToHighlight,
                                     Map<String,Boolean> isTermVectorEnabledByField,
                                     Query query,
                                     PerFieldAnalyzerWrapper analyzer) throws IOException {
        Document document = secureIndexReader.document(docInt, docType);
        LuceneMappingsAnalyzer lma = indexManager.getMappingsAnalyzer();
        Hit hit = new Hit(indexManager.getIndexName());
        Set<String> multiValuedFields = lma.getMultivaluedFieldSetForType(document.getField("_type").stringValue());

        // Highlighting needs a non-empty set of fields, the query to mark and an analyzer; all the
        // non-highlight callers pass null for these.
        if(fieldsToHighlight != null && !fieldsToHighlight.isEmpty()) {
            try {
                LuceneHighlighter.highlight(query, secureIndexReader, document, docInt, fieldsToHighlight, multiValuedFields, isTermVectorEnabledByField, analyzer, hit);
            } catch (Exception e) {
                // A highlighting failure is logged and the hit is still returned, only without
                // highlights.
                logger.error("Failed to highlight search results", e);
            }
        }

        LuceneHelpers.convertDocumentToSourceMap(document, hit, lma);
        return hit;
    }

    /**
     * Counts facets so that each _group_id group adds one to each count: first it finds the most
     * relevant document of every group, then it lets only those documents reach the facet
     * collectors. Example: three tables in one group, all tagged x, add 1 to tag x, not 3.
     */
    protected void searchFacetsForGrouping(IndexSearcher searcher, LuceneSecureIndexReader secureIndexReader,
                                          LuceneQueryWrapper luceneQueryWrapper, LuceneResponseWrapper result) throws IOException {

        // An empty index adds no aggregations at all, not even empty ones.
        if(secureIndexReader.isIndexEmpty()) {
            return;
        }
        //Count and select only the first doc per _group_id
        GroupSelector<BytesRef> groupSelector = new TermGroupSelector("_group_id");
        // Sort.RELEVANCE makes the head of each group its highest scoring document for the main
        // query.
        AllGroupHeadsCollector<?> headsCollector = AllGroupHeadsCollector.newCollector(groupSelector, Sort.RELEVANCE);
        searcher.search(luceneQueryWrapper.getQuery(), headsCollector);

        // Sized by maxDoc of the same reader, so it can be indexed by global document id in
        // FilteredFacetsCollector.
        FixedBitSet groupHeads = headsCollector.retrieveGroupHeads(searcher.getIndexReader().maxDoc());

        Map<String, FacetsCollector> facetsCollectorMap = searchFacetsAndFillCollectors(searcher, luceneQueryWrapper, (fc) -> new FilteredFacetsCollector(fc, groupHeads));
        for(Map.Entry<String, FacetsCollector> entry : facetsCollectorMap.entrySet()) {
            addAggregationInResponse(entry.getValue(), secureIndexReader, singletonList(entry.getKey()), result);
        }
    }

    /**
     * Same as searchFacetsForGrouping but every matching document is counted, with the facets
     * collector passed through unwrapped.
     */
    protected void searchFacets(IndexSearcher searcher, LuceneSecureIndexReader secureIndexReader,
                                LuceneQueryWrapper luceneQueryWrapper, LuceneResponseWrapper result) throws IOException {
        if(!secureIndexReader.isIndexEmpty()) {
            Map<String, FacetsCollector> facetsCollectorMap = searchFacetsAndFillCollectors(searcher, luceneQueryWrapper, (c) -> c);
            for (Map.Entry<String, FacetsCollector> entry : facetsCollectorMap.entrySet()) {
                addAggregationInResponse(entry.getValue(), secureIndexReader, singletonList(entry.getKey()), result);
            }
        }
    }

    /**
     * Lets the caller wrap the facets collector that the search runs through while counts are
     * still read from the inner FacetsCollector.
     */
    @FunctionalInterface
    private interface FacetsCollectorFactory {
        Collector make(FacetsCollector facetsCollector);
    }

    /**
     * For each field, counts up to 1000 values from the "facet_" doc values of the documents
     * gathered by the collector, and stores them under the plain field name with a total document
     * count and a flag marking boolean fields.
     */
    protected void addAggregationInResponse(FacetsCollector facetsCollector,
                                            LuceneSecureIndexReader secureIndexReader,
                                            List<String> facetsFieldList,
                                            LuceneResponseWrapper result) throws IOException {
        List<Facets> facetsList = new ArrayList<>();
        for (String facetField : facetsFieldList) {
            // Builds the doc values reader state over the whole index reader for the prefixed
            // dimension; the collector decides which documents are counted.
            SortedSetDocValuesReaderState state = new DefaultSortedSetDocValuesReaderState(secureIndexReader.getIndexReader(), FACET_PREFIX + facetField);
            facetsList.add(new SortedSetDocValuesFacetCounts(state, facetsCollector));
        }
        Set<String> booleanFields = secureIndexReader.getMappingsAnalyzer().getBooleanFieldCondensedSet();
        for (int i = 0; i < facetsList.size(); i++) {


            final String facetName = facetsFieldList.get(i);
            Facets facets = facetsList.get(i);
            // getTopChildren returns null when no collected document has a value for the
            // dimension, which leads to the empty aggregation with a count of 0 below.
            FacetResult facetResult = facets == null ? null : facets.getTopChildren(1000, FACET_PREFIX + facetName);
            if (facetResult == null) {
                result.aggregations.put(facetName, new Aggregation(new ArrayList<>(), 0L, booleanFields.contains(facetName)));
            } else {

                List<LabelAndValue> labelAndValueList =
                    Arrays.stream(facetResult.labelValues)
                      .map(lv -> "__DKU__EMPTY__VALUE__".equals(lv.label) ? new LabelAndValue("", lv.value) : lv) // re-mapping the placeholder facet value used for empty index values to an actual empty string
                      .collect(Collectors.toCollection(ArrayList::new));

                // retrieving the total number of filtered documents, so this value can be found at any inner hits
                long docCount = facetsCollector.getMatchingDocs().stream().map(docs -> docs.totalHits).mapToLong(Integer::longValue).sum();

                Aggregation aggregation = new Aggregation(labelAndValueList, docCount, booleanFields.contains(facetName));
                result.aggregations.put(facetName, aggregation);
            }
        }
    }

    /**
     * Looks up one document by its "_id" within one type; FILTER clauses skip scoring because only
     * the first match is kept.
     */
    protected LuceneResponseWrapper getLuceneDocById(String docId, IndexableType docType, LuceneIndexManager indexManager) throws IOException, LuceneIndexException {
        checkIndexReady();

        final Query getDocByIdQuery =
            new BooleanQuery.Builder()
              .add(new TermQuery(new Term("_id", docId)), BooleanClause.Occur.FILTER)
              .add(new TermQuery(new Term("_type", docType.index())), BooleanClause.Occur.FILTER)
              .build();

        LuceneResponseWrapper response = new LuceneResponseWrapper();

        // The searcher is acquired before the try so that finally releases it on every path once
        // it has been acquired.
        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        // The metrics context is closed when the try block ends, so the timing covers the search,
        // hit building and serialization.
        try (
            DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.getDocById")
        ) {
            // Only one document is asked for; if several share this id and type, the rest are
            // ignored.
            TopDocs topDocs = indexSearcher.search(getDocByIdQuery, 1);
            addHitsInResponse(indexManager.getSecureIndexReader(indexSearcher), docType, topDocs, response, indexManager);
            response.serializeJsonPayloads(indexManager.getMappingsAnalyzer().getJsons(docType.index()));
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        return response;
    }

    /**
     * Get the (sub)element to be displayed in the tags search, based on documentId and taggableType.
     *
     * @return search result
     */
    protected LuceneResponseWrapper getLuceneDocById(final String docId, final TaggableType taggableType, final LuceneIndexManager indexManager) throws IOException, LuceneIndexException {
        // Same lookup as the type-based overload, but the type filter is built from the taggable
        // type and the hit is read as IndexableType.ALL, because the actual type is only known
        // once the document is found.
        checkIndexReady();

        final Query getDocByIdQuery = new BooleanQuery.Builder()
            .add(new TermQuery(new Term("_id", docId)), BooleanClause.Occur.FILTER)
            .add(objectTypeFilterQueryForType(taggableType, "_type"), BooleanClause.Occur.FILTER)
            .build();

        LuceneResponseWrapper response = new LuceneResponseWrapper();

        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try (
            DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.getDocById")
        ) {
            TopDocs topDocs = indexSearcher.search(getDocByIdQuery, 1);
            addHitsInResponse(
                indexManager.getSecureIndexReader(indexSearcher),
                IndexableType.ALL, topDocs, response, indexManager);
            // With no match there is no hit type to choose JSON mappings from, so the response is
            // returned with nothing serialized.
            if (!response.hits.isEmpty()) {
                response.serializeJsonPayloads(indexManager.getMappingsAnalyzer().getJsons(response.hits.get(0)._type));
            }
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        return response;
    }

    /**
     * Runs one search per facet query in the wrapper and keeps only facets whose fields have doc
     * values in the matching segments. Each search requires the main query, excludes documents
     * holding the null placeholder for that field, and applies the other facets' filters when
     * there are any.
     */
    private Map<String, FacetsCollector> searchFacetsAndFillCollectors(IndexSearcher searcher,
                                                                       LuceneQueryWrapper luceneQueryWrapper,
                                                                       FacetsCollectorFactory facetsCollectorFactory) throws IOException {
        Map<String, FacetsCollector> facetsCollectorsMap = new HashMap<>();
        // The map is filled by addAggregationsAndFilters, so only fields that passed its dimension
        // config check are searched.
        for(Map.Entry<String, BooleanQuery> entry : luceneQueryWrapper.getFacetsQueriesMap().entrySet()) {
            final String facetName = entry.getKey();
            // The main query is added as FILTER, so these counting searches compute no scores.
            BooleanQuery.Builder facetBoolQueryBuilder = new BooleanQuery.Builder()
                    .add(luceneQueryWrapper.getQuery(), BooleanClause.Occur.FILTER)
                    // exclude null values - that represent docs without the field's value
                    .add(new TermQuery(new Term(facetName, "__DKU__NULL__VALUE__")), BooleanClause.Occur.MUST_NOT);
            // A null value means no other facet had a selection, so only the main query limits the
            // counts.
            if(entry.getValue() != null) {
                facetBoolQueryBuilder.add(entry.getValue(), BooleanClause.Occur.FILTER);
            }
            FacetsCollector facetsCollector = new FacetsCollector();

            // This check is performed to filter out empty faceted fields that don't have any occurrence in index.
            // Lucene does not give any robust way of detecting the presence or absence of a field
            // for which docValues are skipped, except to look directly into docValues iterators.
            Collector wrapperFacetsCollector = facetsCollectorFactory.make(facetsCollector);
            // The search runs through the wrapper given by the factory, while the counts are read
            // from the inner FacetsCollector.
            searcher.search(facetBoolQueryBuilder.build(), wrapperFacetsCollector);
            // allMatch is also true when the collector recorded no segments, so such a facet is
            // dropped as well.
            if(facetsCollector.getMatchingDocs().stream().allMatch(
                matchingDocs -> {
                    try {
                        return matchingDocs.context.reader().getSortedSetDocValues(AbstractSearchService.FACET_PREFIX + facetName) == null;
                    } catch (IOException e) {
                        // The lambda cannot throw a checked IOException, so it is rethrown
                        // unchecked and ends the whole facet search.
                        throw new RuntimeException(e);
                    }
            })) {
                logger.warn("No doc values found with value "+facetName+". Facet will be filtered out.");
            } else {
                facetsCollectorsMap.put(facetName, facetsCollector);

            }
        }

        return facetsCollectorsMap;
    }

    /**
     * Forwards a document to the wrapped facets collector only when it is set in the group-heads
     * bitset.
     */
    private static class FilteredFacetsCollector extends FilterCollector {

        /**
         * Indexed by global document id across all segments of the reader.
         */
        private final FixedBitSet heads;

        public FilteredFacetsCollector(FacetsCollector facetsCollector, FixedBitSet heads) {
            super(facetsCollector);
            this.heads = heads;
        }

        @Override
        public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
            return new FilterLeafCollector(super.getLeafCollector(context)) {
                @Override
                public void collect(int doc) throws IOException {
                    // Leaf doc ids start at 0 in each segment; adding docBase gives the global id
                    // the bitset uses, so doc 5 in a segment starting at 1000 checks bit 1005.
                    int globalDoc = context.docBase + doc;
                    if (heads.get(globalDoc)) {
                        super.collect(doc);
                    }
                }
            };
        }
    }
}
