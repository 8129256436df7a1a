/*
 * Collects the parts of one catalog search before it runs: a main query, an optional post-filter,
 * per-facet queries, the requested document types and the set of own filtered facets. Callers set
 * only what they need, because getQuery and getTopDocsCollectorQuery fall back to a match-all
 * query when nothing has been set.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LuceneQueryWrapper {
    private Query query = null;
    private BooleanQuery postFilterQuery = null;
    private Map<String,BooleanQuery> facetQueryMap = new HashMap<>();
    private Set<IndexableType> requestedTypes = new HashSet<>();
    private Set<String> ownFilteredFacets = new HashSet<>();

    public void setQuery(Query query) {
        this.query = query;
    }
    public void setPostFilterQuery(BooleanQuery query) {
        this.postFilterQuery = query;
    }
    /**
     * A null value marks a facet with no restricting query, and getFacetsQueriesMap returns this
     * live map, so readers of it must handle null entries.
     */
    public void addFacet(String facet) {
        facetQueryMap.put(facet, null);
    }
    public void addFacet(String facet, BooleanQuery query) {
        facetQueryMap.put(facet, query);
    }
    public Query getQuery() {
        if (this.query == null) {
            return new MatchAllDocsQuery();
        } else {
            return query;
        }
    }
    /**
     * The main query goes in as MUST and the post-filter as FILTER, so the filter narrows hits
     * without changing scores; when only one is set, the boolean query holds just that clause,
     * while getQuery ignores the post-filter entirely.
     */
    public Query getTopDocsCollectorQuery() {
        if (this.query == null && this.postFilterQuery == null) {
            return new MatchAllDocsQuery();
        }
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        if (this.query != null) {
            builder.add(this.query, BooleanClause.Occur.MUST);
        }
        if (this.postFilterQuery != null) {
            builder.add(this.postFilterQuery, BooleanClause.Occur.FILTER);
        }
        return builder.build();
    }
    public Map<String,BooleanQuery> getFacetsQueriesMap() {
        return facetQueryMap;
    }
    public void addRequestedType(IndexableType requestedType) {
        this.requestedTypes.add(requestedType);
    }
    public Set<IndexableType> getRequestedTypes() {
        return this.requestedTypes;
    }

    /**
     * The caller's set is kept as is rather than copied, so later changes to it show here, and
     * passing null would make isOwnFilteredFacets throw.
     */
    public void setOwnFilteredFacets(Set<String> facets) {
        this.ownFilteredFacets = facets;
    }

    public boolean isOwnFilteredFacets(String facet) {
        return this.ownFilteredFacets.contains(facet);
    }
}
