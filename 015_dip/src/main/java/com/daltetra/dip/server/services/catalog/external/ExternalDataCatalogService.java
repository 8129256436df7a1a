/*
 * Searches and indexes external database tables in their own Lucene index, apart from the internal
 * catalog. indexConnections hands the named connections to the queue handler and merges the
 * messages it leaves per connection. searchExternal parses the user text over boosted fields,
 * combines it with user-dependent clauses, runs it on a searcher borrowed from the external index
 * manager, and retries once with an escaped query when parsing fails or nothing matches. Before
 * results are serialized, related projects in each hit are pruned to those the user may read.
 * getExternalTable fetches one table document by the key built from connection, catalog, schema
 * and table.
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

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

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

    @Override
    public void subscribeEvents() {
    }

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * One handler per service instance, created with the object; getQueueHandler returns it and
     * indexConnections drives it, so both act on the same queue.
     */
    private ExternalCatalogIndexingQueueHandler queueHandler = new ExternalCatalogIndexingQueueHandler();

    private final static DKULogger logger = DKULogger.getLogger("dku.catalog.external.service");
    private final static Gson gson = new Gson();

    /**
     * Index name of the TABLE type, used as the key for every analyzer, mapping, facet,
     * term-vector and JSON lookup in the mappings analyzer.
     */
    public final static String TYPE = IndexableType.TABLE.index();

    /**
     * The caller owns messagesPerConnection; once the handler has run, the message list in every
     * value of the map is merged into one result, which stays empty if the map is empty.
     */
    public InfoMessage.InfoMessages indexConnections(Collection<String> connectionNames,
            Map<String, InfoMessage.InfoMessages> messagesPerConnection) throws Exception {
        InfoMessage.InfoMessages result = new InfoMessage.InfoMessages();
        queueHandler.indexConnections(connectionNames, messagesPerConnection);
        for (InfoMessage.InfoMessages messages : messagesPerConnection.values()) {
            result.mergeFrom(messages);
        }
        return result;
    }

    /**
     * retryEscaped allows at most one retry, because both recursive calls pass false, so a search
     * runs the index at most twice; explainDocId may be null and is only passed on to the
     * explanation logger.
     */
    public LuceneResponseWrapper searchExternal(String queryString, Map<String, List<String>> facets,
                                                AuthCtx user, boolean retryEscaped, @Nullable String explainDocId)
            throws Exception {

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        // build the main query
        Map<String, Float> boosts = getSearchableFields();
        // The searched fields are exactly the boost keys, so adding a field means adding a boost;
        // HashMap order makes the field order unspecified.
        String[] fields = boosts.keySet().toArray(new String[0]);

        final Query stringQuery;

        try {
            stringQuery = buildStringQuery(queryString, fields, boosts,
                                           externalLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE),
                                           externalLuceneMappingsAnalyzer.getMappingForType(TYPE));
        } catch (ParseException e) {
            // Rethrowing when retries are off or the text is already escaped stops endless
            // recursion; for example "foo(" fails to parse and is retried once as "foo\(" with
            // retries off.
            if (!retryEscaped || isEscapedQueryString(queryString)) {
                throw e;
            }
            // Lucene couldn't parse the query, retry escaped
            queryString = QueryParser.escape(queryString);
            return searchExternal(queryString, facets, user, false, explainDocId);
        }

        // Turns the parsed text query into the final boolean query, adding clauses that depend on
        // the user.
        BooleanQuery.Builder boolQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        luceneQueryWrapper.setQuery(boolQueryBuilder.build());
        // Facet filters must be added to the wrapper before getTopDocsCollectorQuery is read
        // below, or the search would ignore them.
        prepareSearch(facets, externalLuceneMappingsAnalyzer.getFacetsConfig(),
                      externalLuceneMappingsAnalyzer.getBooleanFieldSetForType(TYPE), luceneQueryWrapper);

        // finally search
        IndexSearcher indexSearcher = externalIndexManager.acquireIndexSearcher();
        // The searcher is borrowed from the index manager and must be returned in the finally
        // block even when the search or the highlighting throws.
        try {
            final Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.searchExternal.request")) {
                // At most MAX_RESULTS documents are collected, while the total hit count is
                // tracked up to MAX_TOTAL_HITS, so totalHits can exceed the number of returned
                // hits.
                TopDocs topDocs = indexSearcher.search(topDocsCollectorQuery,
                                                       new TopScoreDocCollectorManager(IInternalDataCatalogService.MAX_RESULTS, LuceneResponseWrapper.MAX_TOTAL_HITS));
                // Hits and facets are both read through this secure reader built on the same
                // searcher, so they describe the same index snapshot.
                LuceneSecureIndexReader secureIndexReader = externalIndexManager.getSecureIndexReader(indexSearcher);
                addHitsInResponse(secureIndexReader, IndexableType.forName(TYPE), topDocs, result, externalIndexManager,
                                  getFieldsToHighlight(),
                                  externalLuceneMappingsAnalyzer.getTermVectorMappingForType(TYPE),
                                  stringQuery,
                                  externalLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE));
                searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
            }
            // Runs outside the timing context, so explanation logging is not counted in the
            // request metric.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, explainDocId, IndexableType.TABLE.index());
        } finally {
            externalIndexManager.releaseIndexSearcher(indexSearcher);
            // Cleared so the released searcher cannot be used again later in this method.
            indexSearcher = null;
        }

        // Checked after the searcher is released; on a retry this attempt's result is dropped
        // without pruning, and the retried call prunes and serializes its own result, returning an
        // empty one if the escaped query also finds nothing.
        if (result.totalHits.value == 0 && retryEscaped && !AbstractSearchService.isEscapedQueryString(queryString)) {
            // If there are no hits, let's try again with an escaped version
            // this will enable for example search for foo_bar
            queryString = QueryParser.escape(queryString);
            return searchExternal(queryString, facets, user, false, explainDocId);
        }

        // Pruning runs before serializeJsonPayloads, so serialization works on the rewritten
        // source maps.
        transformHits(result, user);

        result.serializeJsonPayloads(externalLuceneMappingsAnalyzer.getJsons(TYPE));
        return result;
    }

    /**
     * Links are filtered by allowed projects
     */
    private void transformHits(LuceneResponseWrapper result, AuthCtx user) throws DKUSecurityException, IOException {
        // The allowed set is computed once per search, not once per hit.
        Set<String> allowedProjects = getAllowedProjects(user);
        for (LuceneResponseWrapper.Hit hit : result.hits) {
            Map<String, Object> source = hit._source;
            boolean relatedItemsChanged = false;
            // Related items are kept as a raw JSON string; a missing string makes Gson return
            // null, and such a hit is left untouched.
            String relatedItemsString = (String) source.get("$json_rawRelatedItems");
            Map<String, Object> relatedItems = gson.fromJson(relatedItemsString, Map.class);
            if (relatedItems != null) {
                List<Object> relatedProjects = (List) relatedItems.get("projects");
                if (relatedProjects != null) {
                    ListIterator<Object> it = relatedProjects.listIterator();
                    boolean removedSomething = false;
                    while (it.hasNext()) {
                        Map<String, Object> relatedProjectMap = (Map<String, Object>) it.next();
                        String projectKey = (String) relatedProjectMap.get("key");
                        // An entry without a key is removed too; for example with projects A and B
                        // and only A allowed, B is dropped and the string is rewritten with A
                        // alone.
                        if (projectKey == null || !allowedProjects.contains(projectKey)) {
                            relatedItemsChanged = true;
                            removedSomething = true;
                            it.remove();
                        }
                    }
                    // Only hits that lost an entry get a new JSON string; unchanged hits keep
                    // their original text.
                    if (removedSomething) {
                        relatedItems.put("projects", relatedProjects);
                        source.put("$json_rawRelatedItems", gson.toJson(relatedItems));
                    }
                }
            }
        }
    }

    /**
     * Opens its own read transaction for listing projects and checking privileges; READ_CONF on a
     * project is what lets its related entries stay visible.
     */
    private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
        Set<String> allowedProjects = new HashSet<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                if (permissionsService.hasProjectPrivilege(user, projectKey,
                                                           Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                    allowedProjects.add(projectKey);
                }
            }
        }
        return allowedProjects;
    }

    /**
     * The inner clauses are all SHOULD, so a table is visible if any one holds: the policy is ALL,
     * the user owns it, or it names one of the user's groups.
     */
    @Override
    public Query accessFilter(AuthCtx user) {
        final BooleanQuery.Builder accessibleTablesQuery = new BooleanQuery.Builder();
        accessibleTablesQuery.add(new TermQuery(new Term("security.accessPolicy", DSSConnection.ConnectionUsableBy.ALL.toString())), BooleanClause.Occur.SHOULD);
        accessibleTablesQuery.add(new TermQuery(new Term("security.owner", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach(g -> accessibleTablesQuery.add(new TermQuery(new Term("security.accessGroups", g)), BooleanClause.Occur.SHOULD));
        // security.accessPolicy == INDEXED_HIVE is an indication of Hive connections
        if (((DSSAuthCtx) user).getPermissions().mayViewIndexedHiveConnections()) {
            // Indexed Hive tables become visible only to users whose permissions allow it; the
            // cast above requires the context to be a DSSAuthCtx.
            accessibleTablesQuery.add(new TermQuery(new Term("security.accessPolicy", "INDEXED_HIVE")), BooleanClause.Occur.SHOULD);
        }
        // Wrapping the alternatives as one MUST clause forces at least one of them to match in the
        // returned query.
        final BooleanQuery.Builder bool = new BooleanQuery.Builder();
        bool.add(accessibleTablesQuery.build(), BooleanClause.Occur.MUST);
        return bool.build();
    }

    /**
     * Name fields weigh 5, most table, column, key and related-item fields 3, and user fields 1; a
     * new map is built on each call, so callers may change it freely.
     */
    public static HashMap<String, Float> getSearchableFields() {
        HashMap<String, Float> boosts = new HashMap<>();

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

        // related items
        boosts.put("relatedItems.projects.name", 3f);
        boosts.put("relatedItems.projects.key", 3f);
        boosts.put("relatedItems.projects.datasets.name", 3f);
        boosts.put("relatedItems.projects.datasets.description", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.login", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.displayName", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.displayemail", 3f);

        // users
        boosts.put("users.login", 1f);
        boosts.put("users.displayName", 1f);
        boosts.put("users.email", 1f);
        return boosts;
    }

    /**
     * Returns an immutable set; it includes name.raw, which is highlighted but not among the
     * searchable fields.
     */
    public static Set<String> getFieldsToHighlight() {
        return Set.of("column",
                      "description",
                      "indexes.name",
                      "name.raw",
                      "name",
                      "relatedItems.projects.datasets.description",
                      "relatedItems.projects.datasets.name",
                      "relatedItems.projects.key",
                      "relatedItems.projects.name",
                      "remarks",
                      "tag",
                      "users.displayName",
                      "users.email",
                      "users.login");
    }

    /**
     * Looks the document up by id in the external index as a TABLE document.
     */
    public LuceneResponseWrapper getLuceneDocById(String docId) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, IndexableType.TABLE, externalIndexManager);
    }

    /**
     * Catalog and schema may be null, since the controller takes them as optional parameters; they
     * are passed as they come into the key.
     */
    public LuceneResponseWrapper getExternalTable(String connection, String catalog, String schema, String table) throws IOException, LuceneIndexException {
        return this.getLuceneDocById(new DatabaseObjectKey(connection, catalog, schema, table).toKey());
    }
}
