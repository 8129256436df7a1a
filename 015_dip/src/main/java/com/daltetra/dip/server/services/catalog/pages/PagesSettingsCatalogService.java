/*
 * Runs full-text searches over the page settings index and returns ranked hits, plus scope facet
 * counts when asked. search builds one root query from three parts: an optional filter on the
 * requested scopes, a permission filter built from the user's flags, and a keyword query on name
 * and path with name weighted higher. It runs this once, feeding both a top-hits collector and a
 * facets collector. A parse error or zero hits can trigger one more run with the query string
 * escaped. The documents come from PagesSettingsIndexingQueueHandler, which shares TYPE and the
 * same analyzer and index manager beans.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.PageSettingsCatalogService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetResult;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.Facets;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsCollectorManager;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.LabelAndValue;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MultiCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsCatalogService extends AbstractSearchService implements PageSettingsCatalogService {
    /**
     * Returned by getQueueHandler; it is the component that fills the index this service searches.
     */
    @Autowired
    private PagesSettingsIndexingQueueHandler queueHandler;
    @Autowired
    private PagesSettingsCatalogPermissionService pagesSettingsCatalogPermissionService;
    @Autowired
    @Qualifier("pageMappingsAnalyzer")
    private LuceneMappingsAnalyzer pageLuceneMappingsAnalyzer;
    @Autowired
    @Qualifier("pageIndexManager")
    private LuceneIndexManager pageIndexManager;

    protected static final DKULogger logger = DKULogger.getLogger(PagesSettingsCatalogService.class.getSimpleName());

    /**
     * The page type's index name, used to pick analyzer mappings here and written into the "_type"
     * field by the queue handler.
     */
    public static final String TYPE = IndexableType.PAGE.index();

    /* Max nb. of different values we extract for scopes on which page was defined. */
    private static final int MAX_NB_SCOPE = 1000;

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    @Override
    public void subscribeEvents() {
        // This event name is the same one PagesSettingsIndexingQueueHandler handles by clearing
        // and rebuilding the index.
        pubSub.subscribe("page-settings-force-index-all", this);
    }

    @Override
    protected Query accessFilter(AuthCtx user) {
        // No access filter is given here; search adds its own permission filter through
        // getSecurityQuery.
        return null;
    }

    public LuceneResponseWrapper search(String queryString, Map<String, List<String>> inputFacets, AuthCtx user, boolean retryEscaped, Options options)
            throws IOException, ParseException, DKUSecurityException {
        LuceneResponseWrapper result = new LuceneResponseWrapper();

        // getMaxSize is used both as the number of hits kept and as the total-hits threshold.
        TopScoreDocCollector topDocsCollector = new TopScoreDocCollectorManager(options.getMaxSize(), options.getMaxSize()).newCollector();
        FacetsCollector facetsCollector = new FacetsCollectorManager().newCollector();

        // Filtering based on the requested scopes
        final BooleanQuery.Builder rootBooleanQueryBuilder = new BooleanQuery.Builder();
        // The scope filter is added only for a non-empty "scope" list. Values are lowercased, so
        // they match only terms that were indexed in lower case.
        if(inputFacets != null && inputFacets.containsKey("scope") && !inputFacets.get("scope").isEmpty()) {
            final BooleanQuery.Builder boolQueryBuilder = new BooleanQuery.Builder();
            for (String value : inputFacets.get("scope")) {
                boolQueryBuilder.add(new TermQuery(new Term("scope", value.toLowerCase())), BooleanClause.Occur.SHOULD);
            }
            Query intermediateFilterQuery = boolQueryBuilder.build();
            // The OR of scopes sits inside a FILTER clause, so it limits the matches without
            // changing the scores.
            rootBooleanQueryBuilder.add(new BooleanQuery.Builder().add(intermediateFilterQuery, BooleanClause.Occur.MUST).build(), BooleanClause.Occur.FILTER);
        }

        // Add filter based on visibility permission
        rootBooleanQueryBuilder.add(getSecurityQuery(pagesSettingsCatalogPermissionService.getPermissionParams((DSSAuthCtx)user, options.getProjectKey())), BooleanClause.Occur.FILTER);

        // Query (i.e term/phrase)
        Query q;
        Map<String, Float> boosts = new HashMap<>();
        // A match in the name field weighs three times as much as a match in the path field.
        boosts.put("name", 3f);
        boosts.put("path", 1f);

        try {
            q = buildStringQuery(queryString, boosts, pageLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE), pageLuceneMappingsAnalyzer.getMappingForType(TYPE));
        } catch (ParseException e) {
            // A parse error leads to one retry with the escaped string. The recursive call passes
            // false, so it cannot loop; otherwise the error is rethrown.
            if (retryEscaped && !isEscapedQueryString(queryString)) {
                queryString = QueryParser.escape(queryString);
                return search(queryString, inputFacets, user, false, options);
            }
            throw e;
        }

        // Add keyword search to the filters
        rootBooleanQueryBuilder.add(q, BooleanClause.Occur.MUST);

        Query rootQuery = rootBooleanQueryBuilder.build();

        FacetResult facetResult = null;

        // The searcher is released in finally, so an exception during the search or the facet
        // counting cannot leak it.
        IndexSearcher indexSearcher = pageIndexManager.acquireIndexSearcher();
        try {
            LuceneSecureIndexReader secureIndexReader = pageIndexManager.getSecureIndexReader(indexSearcher);
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("pages-settings.search.request")) {

                // One pass over the index feeds both the top hits and the facet collector.
                indexSearcher.search(rootQuery, MultiCollector.wrap(topDocsCollector, facetsCollector));
                addHitsInResponse(secureIndexReader, IndexableType.forName(TYPE), topDocsCollector.topDocs(), result, pageIndexManager);

                // Aggregate navigation facets data
                if (options.needsAggregation() && !secureIndexReader.isIndexEmpty()) {
                    SortedSetDocValuesReaderState state = new DefaultSortedSetDocValuesReaderState(secureIndexReader.getIndexReader(), "facet_scope", pageLuceneMappingsAnalyzer.getFacetsConfig());
                    Facets facets = new SortedSetDocValuesFacetCounts(state, facetsCollector);
                    facetResult = facets.getTopChildren(MAX_NB_SCOPE, "facet_scope");
                }
            }
        } finally {
            pageIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        if (facetResult != null) {
            // The label array is copied into a mutable list for the aggregation.
            List<LabelAndValue> labelAndValueList = new ArrayList<>(Arrays.asList(facetResult.labelValues));

            LuceneResponseWrapper.Aggregation aggregation =
                    new LuceneResponseWrapper.Aggregation(labelAndValueList, facetResult.value.intValue());
            result.aggregations.put("navigation", aggregation);
        }

        // Retry in "escaped" mode if needed / if enabled
        if (result.totalHits.value == 0 && retryEscaped && !isEscapedQueryString(queryString)) {
            queryString = QueryParser.escape(queryString);
            return search(queryString, inputFacets, user, false, options);
        }

        // The JSON payloads are serialized only on the result that is actually returned.
        result.serializeJsonPayloads(pageLuceneMappingsAnalyzer.getJsons(TYPE));
        return result;
    }

    private static Query getSecurityQuery(Map<String, Boolean> permissionParams) {
        final BooleanQuery.Builder securityBooleanQueryBuilder = new BooleanQuery.Builder();

        // Only flags whose value is true become permission terms. For example, {user.isAdmin=true,
        // project.isAdmin=false} keeps only "user.isAdmin".
        Set<String> permissions = permissionParams.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());

        // Note: inject __DKU__NULL__VALUE__, value of every NULL permissions
        securityBooleanQueryBuilder.add(new TermQuery(new Term("permission", "__DKU__NULL__VALUE__")), BooleanClause.Occur.SHOULD);

        // Every clause is SHOULD, so a page passes if its permission is the marker or any flag the
        // user holds.
        permissions.forEach(p -> securityBooleanQueryBuilder.add(new TermQuery(new Term("permission",p)), BooleanClause.Occur.SHOULD));
        return securityBooleanQueryBuilder.build();
    }
}
