/*
 * Runs free-text searches over the Python documentation index built by
 * `PythonDocPortalIndexingQueueHandler`, using its field names, document type and analyzer
 * mappings. The search ANDs a boosted multi-field text query with two non-scoring filters.
 * Non-admin users are limited to their accessible projects plus the global scope, and callers can
 * ask for global-scope packages only. A searcher is acquired from the shared index manager for
 * each call and released afterwards.
 */
package com.daltetra.dip.server.services.catalog.docportal;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PythonDocPortalSearchService extends AbstractSearchService {

    @Autowired
    private PythonDocPortalIndexingQueueHandler queueHandler;

    @Autowired
    @Qualifier("pythonDocPortalMappingsAnalyzer")
    private LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer;

    @Autowired
    @Qualifier("pythonDocPortalIndexManager")
    private LuceneIndexManager pythonDocPortalIndexManager;

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    @Override
    @PostConstruct
    public void subscribeEvents() {
        // Subscribes only to the generated event; project deletion and flush events are not
        // subscribed here.
        pubSub.subscribe("docportal-documentation-generated", this);
    }

    @Override
    protected Query accessFilter(AuthCtx user) {
        return null; // Access is filtered per project in search()
    }

    /**
     * `maxSize` caps the number of returned hits. The one-argument form searches every scope the
     * user may see.
     */
    public record Options(int maxSize, boolean useGlobalScope) {

        public Options(int maxSize) {
            this(maxSize, false);
        }
    }

    public LuceneResponseWrapper search(String queryString,
                                        AuthCtx user,
                                        Options options,
                                        List<String> accessibleProjects) throws IOException, ParseException, DKUSecurityException {
        LuceneResponseWrapper result = new LuceneResponseWrapper();

        // The second argument is Lucene's total-hits threshold. Setting it equal to `maxSize`
        // counts hits exactly up to that many and no further.
        TopScoreDocCollector topDocsCollector = new TopScoreDocCollectorManager(options.maxSize(), options.maxSize()).newCollector();
        // Non-admin users only see their accessible projects and the global scope;
        // useGlobalScope restricts the results to the global scope
        BooleanQuery.Builder rootBooleanQueryBuilder = new BooleanQuery.Builder();
        // Admins get no security clause and can see every project's documentation.
        if(!user.isAdmin()){
            rootBooleanQueryBuilder.add(getSecurityQuery(accessibleProjects), BooleanClause.Occur.FILTER);
        }

        // This FILTER is ANDed with the security filter. A non-admin asking for global scope
        // therefore still sees only GLOBAL documents.
        if(options.useGlobalScope()){
            rootBooleanQueryBuilder.add(new TermQuery(new Term(PythonDocPortalIndexingQueueHandler.PACKAGE_SCOPE_FIELD, PythonDocPortalService.PackageScope.GLOBAL.toString())), BooleanClause.Occur.FILTER);
        }

        // Name matches weigh three times a package or import-path match. Docstrings count twice as
        // much when matched as written than through the stemmed sub-field.
        Map<String, Float> boosts = new HashMap<>();
        boosts.put(PythonDocPortalIndexingQueueHandler.NAME_FIELD, 3.0F);
        boosts.put(PythonDocPortalIndexingQueueHandler.DOCSTRING_FIELD, 2f);
        boosts.put(PythonDocPortalIndexingQueueHandler.ARGUMENTS_FIELD, 1.5f);
        boosts.put(PythonDocPortalIndexingQueueHandler.DOCSTRING_FIELD + ".stem", 1f);
        boosts.put(PythonDocPortalIndexingQueueHandler.PACKAGE_NAME_FIELD, 1f);
        boosts.put(PythonDocPortalIndexingQueueHandler.IMPORT_PATH_FIELD, 1f);

        Query q = buildStringQuery(queryString,
                boosts,
                pythonDocPortalMappingsAnalyzer.getPerFieldAnalyzerWrapper(PythonDocPortalIndexingQueueHandler.TYPE),
                pythonDocPortalMappingsAnalyzer.getMappingForType(PythonDocPortalIndexingQueueHandler.TYPE));

        // The text query is the only scoring clause; the FILTER clauses only remove documents, so
        // ranking comes entirely from the boosted fields.
        rootBooleanQueryBuilder.add(q, BooleanClause.Occur.MUST);
        Query rootQuery = rootBooleanQueryBuilder.build();
        // The searcher is released in `finally` so a failed search or hit conversion does not keep
        // it held.
        IndexSearcher indexSearcher = pythonDocPortalIndexManager.acquireIndexSearcher();
        try {
            LuceneSecureIndexReader secureIndexReader = pythonDocPortalIndexManager.getSecureIndexReader(indexSearcher);
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("docportal.search.request")) {
                indexSearcher.search(rootQuery, topDocsCollector);
                addHitsInResponse(secureIndexReader, IndexableType.DOC_PORTAL, topDocsCollector.topDocs(), result, pythonDocPortalIndexManager);
            }
        } finally {
            pythonDocPortalIndexManager.releaseIndexSearcher(indexSearcher);
        }
        result.serializeJsonPayloads(pythonDocPortalMappingsAnalyzer.getJsons(PythonDocPortalIndexingQueueHandler.TYPE));
        return result;
    }

    /**
     * Matches documents whose project key is in the accessible list, or whose scope is GLOBAL.
     * With an empty list the project clause matches nothing, so only GLOBAL documents pass. A
     * listed project's documents pass whatever their scope.
     */
    private static Query getSecurityQuery(List<String> accessibleProjects){
        BooleanQuery.Builder accessibleProjectQuery = new BooleanQuery.Builder();
        accessibleProjects.forEach(p -> {
            accessibleProjectQuery.add(new TermQuery(new Term(PythonDocPortalIndexingQueueHandler.PROJECT_KEY_FIELD, p)), BooleanClause.Occur.SHOULD);
        });

        BooleanQuery.Builder globalOrInternalLibQuery = new BooleanQuery.Builder();
        globalOrInternalLibQuery.add(new TermQuery(new Term(PythonDocPortalIndexingQueueHandler.PACKAGE_SCOPE_FIELD, PythonDocPortalService.PackageScope.GLOBAL.toString())), BooleanClause.Occur.SHOULD);

        BooleanQuery.Builder securityBooleanQueryBuilder = new BooleanQuery.Builder();
        securityBooleanQueryBuilder.add(accessibleProjectQuery.build(), BooleanClause.Occur.SHOULD);
        securityBooleanQueryBuilder.add(globalOrInternalLibQuery.build(), BooleanClause.Occur.SHOULD);
        return securityBooleanQueryBuilder.build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docportal.search");
}
