/*
 * Searches a Lucene index of external database tables and fetches single table documents from it.
 * searchExternal parses the free text with per-field boosts and combines it with a per-user access
 * query. It applies facet filters, then runs the query on a searcher taken from the external index
 * manager. It collects hits and facet aggregations as Options asks. Finally it strips
 * related-project entries the user cannot read before serializing the JSON payloads. A parse
 * failure or an empty result triggers one retry with the escaped query text, and a flag in Options
 * stops further recursion.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneMigrationHelper;
import com.daltetra.dip.server.services.catalog.LuceneQueryWrapper;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that wires the external-catalog analyzer and index manager in through
 * qualifiers, so every lookup here uses the external mappings rather than the internal catalog's.
 */
@Service
public class ExternalDataCatalogService extends AbstractSearchService {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    @Qualifier("externalMappingsAnalyzer")
    private LuceneMappingsAnalyzer externalLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("externalIndexManager")
    private LuceneIndexManager externalIndexManager;

    /**
     * Built directly rather than injected, so this one instance is both what getQueueHandler hands
     * out and what indexConnections drives.
     */
    private ExternalCatalogIndexingQueueHandler queueHandler = new ExternalCatalogIndexingQueueHandler();

    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.external.service");

    private static final Gson gson = new Gson();

    /**
     * Index type key used for every mapping, analyzer and facet lookup, and to resolve the
     * IndexableType passed to the base-class helpers.
     */
    public static final String TYPE = IndexableType.TABLE.index();

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * The caller supplies messagesPerConnection, and every value in it after indexing is merged
     * into one InfoMessages, including any entries that were already there.
     */
    public InfoMessage.InfoMessages indexConnections(Collection<String> connectionNames, Map<String, InfoMessage.InfoMessages> messagesPerConnection) throws Exception {
        // Merge the per-connection messages
        InfoMessage.InfoMessages result = new InfoMessage.InfoMessages();

        // Runs before the merge loop so that whatever the handler records in the map during
        // indexing is part of the merged result.
        queueHandler.indexConnections(connectionNames, messagesPerConnection);
        for (InfoMessage.InfoMessages messages : messagesPerConnection.values()) {
            result.mergeFrom(messages);
        }
        return result;
    }

    @Override
    public void subscribeEvents() {}

    public LuceneResponseWrapper searchExternal(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options) throws Exception {
        LuceneResponseWrapper result = new LuceneResponseWrapper();

        /* Create Boolean query builder */
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();
        // Field-to-weight map for free-text matching; the name fields weigh 5 against 3 for most
        // others, so a name match ranks higher.
        Map<String, Float> boosts = getSearchableFields();

        /* Add a component to handle free text search */
        Query stringQuery;

        try {
            // The analyzer and the field mapping both come from the external analyzer for TYPE, so
            // parsing follows the external index's field definitions.
            stringQuery = buildStringQuery(queryString, boosts, externalLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE), externalLuceneMappingsAnalyzer.getMappingForType(TYPE));
        } catch (ParseException e) { // Try again with a sanitized query string if this is the first time
            // The retry happens only once: the flag is set on the same Options object, which the
            // with* setter mutates and returns. The isEscapedQueryString check skips a retry that
            // would leave the text unchanged.
            if (!options.retriedWithEscapedQueryString() && !isEscapedQueryString(queryString)) {
                queryString = QueryParser.escape(queryString);
                return searchExternal(queryString, facets, user, options.withRetriedWithEscapedQueryString(true));
            }
            // Reached when escaping was already tried or would not help, so the parse error goes
            // to the caller.
            throw e;
        }

        /* Add a component to handle per user access */
        BooleanQuery.Builder boolQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        luceneQueryWrapper.setQuery(boolQueryBuilder.build());

        // Adds the requested facet filters and facet configuration to the wrapper, which is why
        // the searcher below reads the collector query from the wrapper rather than using the bool
        // query directly.
        prepareSearch(facets, externalLuceneMappingsAnalyzer.getFacetsConfig(), IndexableType.forName(TYPE), externalLuceneMappingsAnalyzer.getBooleanFieldSetForType(TYPE), luceneQueryWrapper);

        // Every acquired searcher must be released; the finally block below does this even when
        // searching or explanation logging throws.
        IndexSearcher indexSearcher = externalIndexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try(DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.searchExternal.request")) {
                LuceneSecureIndexReader secureIndexReader = externalIndexManager.getSecureIndexReader(indexSearcher);

                if (options.needsHits()) {
                    // Keeps the top maxSize documents by score, while the total-hit count is
                    // tracked only up to LuceneResponseWrapper.MAX_TOTAL_HITS.
                    TopDocs topDocs = indexSearcher.search(topDocsCollectorQuery, new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS));
                    addHitsInResponse(secureIndexReader, IndexableType.forName(TYPE), topDocs, result, externalIndexManager, getFieldsToHighlight(), externalLuceneMappingsAnalyzer.getTermVectorMappingForType(TYPE), stringQuery, externalLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE));
                }

                if (options.needsAggregation()) {
                    searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                }
            }

            // Sits outside the timing block, so explanation logging is not counted in the request
            // metric; the explain id comes from Options and is null unless withExplainDocId set
            // it.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options.getExplainDocId(), IndexableType.TABLE.index());
        } finally {
            externalIndexManager.releaseIndexSearcher(indexSearcher);

            indexSearcher = null;
        }

        // Second retry path, for text that parsed but matched nothing. For example, in "db:prod"
        // the parser reads "db" as a field name; if that yields no hits, the search reruns once
        // with the colon escaped, as "db\:prod".
        if (!options.retriedWithEscapedQueryString() && searchHasNoResults(options, result) && !isEscapedQueryString(queryString)) {
            queryString = QueryParser.escape(queryString);
            return searchExternal(queryString, facets, user, options.withRetriedWithEscapedQueryString(true));
        }

        // Runs only on the final result, after any retry, and reads the project list once per
        // search rather than once per hit.
        transformHits(result, user);

        // BE CAREFUL: serializing json payloads has to be the LAST STEP, starting from here, results should NOT be altered!
        result.serializeJsonPayloads(externalLuceneMappingsAnalyzer.getJsons(TYPE));

        return result;
    }

    private boolean searchHasNoResults(Options options, LuceneResponseWrapper result) {
        // && binds tighter than ||. With needsHits false and needsAggregation true, only empty
        // aggregations count; with both true, either a zero hit count or empty aggregations is
        // enough.
        return options.needsHits() && result.totalHits.value == 0 || options.needsAggregation() && result.aggregations.isEmpty();
    }

    /**
     * For each hit, parses the raw related-items JSON string from _source and drops every project
     * entry whose key is missing or not readable by the user. The string is written back only when
     * at least one entry was removed.
     */
    private void transformHits(LuceneResponseWrapper result, AuthCtx user) throws DKUSecurityException, IOException {
        Set<String> allowedProjects = getAllowedProjects(user);
        for (LuceneResponseWrapper.Hit hit: result.hits) {
            Map<String, Object> source = hit._source;
            boolean relatedItemsChanged = false;
            String relatedItemsString = (String) source.get("$json_rawRelatedItems");
            // A hit without the field gives a null string, which Gson turns into null, so such
            // hits are skipped by the check below.
            Map<String, Object> relatedItems = gson.fromJson(relatedItemsString, Map.class);
            if (relatedItems != null) {
                List<Object> relatedProjects = (List<Object>) relatedItems.get("projects");
                if (relatedProjects != null) {
                    ListIterator<Object> it = relatedProjects.listIterator();
                    boolean removedSomething = false;
                    while (it.hasNext()) {
                        Map<String, Object> relatedProjectMap = (Map<String, Object>) it.next();
                        String projectKey = (String) relatedProjectMap.get("key");
                        // Entries with no key are removed as well, because they cannot be matched
                        // against the allowed set.
                        if (projectKey != null && allowedProjects.contains(projectKey)) {
                            continue;
                        }
                        relatedItemsChanged = true;
                        removedSomething = true;
                        it.remove();
                    }

                    if (removedSomething) {
                        // The list was already changed in place by the iterator; re-serializing to
                        // the same _source key is what makes the removal visible in the response.
                        relatedItems.put("projects", relatedProjects);
                        source.put("$json_rawRelatedItems", gson.toJson(relatedItems));
                    }
                }
            }
        }
    }

    /**
     * Checks READ_CONF on every project key inside a read transaction and returns the keys that
     * pass. The transaction closes even if a permission check throws.
     */
    private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
        Set<String> allowedProjects = new HashSet<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey: projectsService.listKeys()) {
                if (this.permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                    allowedProjects.add(projectKey);
                }
            }
        }
        return allowedProjects;
    }

    /**
     * Each inner clause is SHOULD and the group is wrapped as a single MUST, so a table is visible
     * when at least one condition matches. For example, user "alice" in group "g1" sees tables
     * whose access policy is ALL, whose owner is "alice", or whose access groups include "g1".
     */
    @Override
    public Query accessFilter(AuthCtx user) throws DKUSecurityException {
        // Only tables the user can see will be taken into account
        BooleanQuery.Builder accessibleTablesQuery = new BooleanQuery.Builder();
        accessibleTablesQuery.add(new TermQuery(new Term("security.accessPolicy", DSSConnection.ConnectionUsableBy.ALL.toString())), BooleanClause.Occur.SHOULD);
        accessibleTablesQuery.add(new TermQuery(new Term("security.owner", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach( g -> accessibleTablesQuery.add(new TermQuery(new Term("security.accessGroups", g)), BooleanClause.Occur.SHOULD));
        // Casts to DSSAuthCtx, so any other AuthCtx implementation fails here with a
        // ClassCastException; INDEXED_HIVE tables are added only for users with that permission.
        if (((DSSAuthCtx)user).getPermissions().mayViewIndexedHiveConnections()) {
            accessibleTablesQuery.add(new TermQuery(new Term("security.accessPolicy", "INDEXED_HIVE")), BooleanClause.Occur.SHOULD);
        }

        return new BooleanQuery.Builder()
            .add(accessibleTablesQuery.build(), BooleanClause.Occur.MUST).build();
    }

    /**
     * Returns a fresh mutable map on each call, so callers can change it without affecting later
     * searches.
     */
    public static HashMap<String, Float> getSearchableFields() {
        HashMap<String, Float> boosts = new HashMap<String, Float>();
        boosts.put("name", 5f);
        boosts.put("name.lower", 5f);
        boosts.put("catalog", 3f);
        boosts.put("schema", 3f);
        boosts.put("connection", 3f);
        boosts.put("remarks", 3f);
        boosts.put("description", 3f);
        boosts.put("tag", 3f);
        boosts.put("tag.plaintext", 3f);
        boosts.put("remarks.lower", 3f);
        boosts.put("type", 1f);
        boosts.put("columns.name", 3f);
        boosts.put("columns.remarks", 3f);
        boosts.put("column", 3f);
        boosts.put("partitionColumns.name", 3f);
        boosts.put("foreignKeys.fkTableKey.name", 3f);
        boosts.put("foreignKeys.fkTableKey.catalog", 3f);
        boosts.put("foreignKeys.fkTableKey.schema", 3f);
        boosts.put("foreignKeys.pkTableKey.name", 3f);
        boosts.put("foreignKeys.pkTableKey.catalog", 3f);
        boosts.put("foreignKeys.pkTableKey.schema", 3f);
        boosts.put("foreignKeys.pkColumnName", 3f);
        boosts.put("foreignKeys.fkColumnName", 3f);
        boosts.put("foreignKeys.fkName", 3f);
        boosts.put("indexes.name", 3f);
        boosts.put("indexes.columnName", 2f);
        boosts.put("relatedItems.projects.name", 3f);
        boosts.put("relatedItems.projects.key", 3f);
        boosts.put("relatedItems.projects.datasets.name", 3f);
        boosts.put("relatedItems.projects.datasets.description", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.login", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.displayName", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.displayemail", 3f);
        boosts.put("users.login", 1f);
        boosts.put("users.displayName", 1f);
        boosts.put("users.email", 1f);

        return boosts;
    }

    /**
     * Set.of returns an immutable set, so callers cannot add highlight fields to it.
     */
    public static Set<String> getFieldsToHighlight() {
        return Set.of("column", "description", "indexes.name", "name.raw", "name", "relatedItems.projects.datasets.description",
                "relatedItems.projects.datasets.name", "relatedItems.projects.key", "relatedItems.projects.name", "remarks",
                "tag", "users.displayName", "users.email", "users.login"
                );
    }

    public LuceneResponseWrapper getLuceneDocById(String docId) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, IndexableType.TABLE, externalIndexManager);
    }

    /**
     * Builds the document id from the four parts through DatabaseObjectKey.toKey, the same form
     * the TABLE documents are looked up by.
     */
    public LuceneResponseWrapper getExternalTable(String connection, String catalog, String schema, String table) throws IOException, LuceneIndexException {
        return getLuceneDocById(new DatabaseObjectKey(
                connection,
                catalog,
                schema,
                table
        ).toKey());
    }

    /**
     * Mutable per-call settings: each with* method changes this instance and returns it, so a
     * retry that sets the flag also alters the caller's object. Hits and aggregations are both on
     * by default.
     */
    public static class Options {
        private int maxSize;
        private boolean needsAggregation = true;
        private boolean needsHits = true;
        private boolean retriedWithEscapedQueryString = false;

        /**
         * Left null unless set; it is handed to the explanation logger after every search.
         */
        private String explainDocId;

        public Options(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Starts from the largest allowed page size, IInternalDataCatalogService.MAX_RESULTS.
         */
        public static Options getDefaultOptions() {
            return new Options(IInternalDataCatalogService.MAX_RESULTS);
        }

        public Options withHits(boolean needsHits) {
            this.needsHits = needsHits;
            return this;
        }

        public Options withRetriedWithEscapedQueryString(boolean retriedWithEscapedQueryString) {
            this.retriedWithEscapedQueryString = retriedWithEscapedQueryString;
            return this;
        }

        public Options withAggregations(boolean needsAggregation) {
            this.needsAggregation = needsAggregation;
            return this;
        }

        /**
         * Out-of-range values are ignored rather than clamped. For example, 0 or MAX_RESULTS + 1
         * leaves the previous size unchanged.
         */
        public Options withMaxSize(int maxSize) {
            if (maxSize > 0 && maxSize <= IInternalDataCatalogService.MAX_RESULTS) {
                this.maxSize = maxSize;
            }
            return this;
        }

        public Options withExplainDocId(String explainDocId) {
            this.explainDocId = explainDocId;
            return this;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public boolean needsHits() {
            return needsHits;
        }

        public boolean needsAggregation() {
            return needsAggregation;
        }

        public boolean retriedWithEscapedQueryString() {
            return retriedWithEscapedQueryString;
        }

        public String getExplainDocId() {
            return explainDocId;
        }
    }
}
