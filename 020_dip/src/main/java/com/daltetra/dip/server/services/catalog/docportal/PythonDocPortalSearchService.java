/*
 * Answers doc portal text searches against the index that PythonDocPortalIndexingQueueHandler
 * fills, sharing its analyzer and index manager beans. A query string is parsed across five fields
 * with per-field boosts. For non-admin users it is combined with a filter limiting hits to
 * accessible projects or GLOBAL entries. It is then run on an acquired searcher, and the top hits
 * become a response with JSON payloads. The service subscribes only to the documentation-generated
 * topic and exposes the indexing handler through getQueueHandler.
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
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PythonDocPortalSearchService extends AbstractSearchService {
    @Autowired
    private PythonDocPortalIndexingQueueHandler queueHandler;

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }


    @PostConstruct
    @Override
    public void subscribeEvents() {
        pubSub.subscribe("docportal-documentation-generated", this);
    }

    @Autowired
    @Qualifier("pythonDocPortalMappingsAnalyzer")
    private LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer;
    @Autowired
    @Qualifier("pythonDocPortalIndexManager")
    private LuceneIndexManager pythonDocPortalIndexManager;

    @Override
    protected Query accessFilter(AuthCtx user) {
        return null;
    }

    public LuceneResponseWrapper search(String query, AuthCtx user, Options options,
                                        List<String> accessibleProjects) throws IOException, ParseException, DKUSecurityException {

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        // options.maxSize serves both as the number of hits kept and as the total-hit count
        // threshold.
        TopScoreDocCollector topDocsCollector = new TopScoreDocCollectorManager(options.maxSize, options.maxSize).newCollector();

        BooleanQuery.Builder rootBooleanQueryBuilder = new BooleanQuery.Builder();

        // Admins get no filter and can see every project's entries.
        if (!user.isAdmin()) {
            rootBooleanQueryBuilder.add(getSecurityQuery(accessibleProjects), BooleanClause.Occur.FILTER);
        }

        // Relative weights per field: a match in name counts three times a match in packageName or
        // importPath, and twice as much as a match in arguments.
        Map<String, Float> boosts = new HashMap<>();
        boosts.put(PythonDocPortalIndexingQueueHandler.NAME_FIELD, 3f);
        boosts.put(PythonDocPortalIndexingQueueHandler.DOCSTRING_FIELD, 2f);
        boosts.put(PythonDocPortalIndexingQueueHandler.ARGUMENTS_FIELD, 1.5f);
        boosts.put(PythonDocPortalIndexingQueueHandler.PACKAGE_NAME_FIELD, 1f);
        boosts.put(PythonDocPortalIndexingQueueHandler.IMPORT_PATH_FIELD, 1f);

        // Field order follows HashMap iteration and carries no meaning; the weights come from the
        // boosts map.
        String[] fields = boosts.keySet().toArray(new String[]{});

        Query q = buildStringQuery(query, fields, boosts,
                pythonDocPortalMappingsAnalyzer.getPerFieldAnalyzerWrapper(PythonDocPortalIndexingQueueHandler.TYPE),
                pythonDocPortalMappingsAnalyzer.getMappingForType(PythonDocPortalIndexingQueueHandler.TYPE));


        // MUST makes the text query both required and scoring, while the security FILTER only
        // restricts hits.
        rootBooleanQueryBuilder.add(q, BooleanClause.Occur.MUST);

        Query rootQuery = rootBooleanQueryBuilder.build();

        // The searcher is released in the finally block so a failed search or hit conversion does
        // not keep it acquired.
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

        // Payload serialization uses the JSON mappings for the doc portal type after the searcher
        // has been released.
        result.serializeJsonPayloads(pythonDocPortalMappingsAnalyzer.getJsons(PythonDocPortalIndexingQueueHandler.TYPE));

        return result;
    }

    /**
     * Builds a query matching documents whose projectKey is in accessibleProjects or whose
     * packageScope is GLOBAL. With an empty list, the project clause has no clauses and matches
     * nothing, so only GLOBAL entries pass.
     */
    private static Query getSecurityQuery(List<String> accessibleProjects) {
        // We let users access documentation from
        //  - Projects that they can access
        //  - Libraries (for classes / functions) that are installed at the DSS level

        BooleanQuery.Builder accessibleProjectQuery = new BooleanQuery.Builder();
        accessibleProjects.forEach(p -> {
            accessibleProjectQuery.add(
                new TermQuery(new Term(PythonDocPortalIndexingQueueHandler.PROJECT_KEY_FIELD, p)),
                BooleanClause.Occur.SHOULD
            );
        });

        // When packageScope == GLOBAL we grant everyone access
        BooleanQuery.Builder globalOrInternalLibQuery = new BooleanQuery.Builder();
        globalOrInternalLibQuery.add(
            new TermQuery(new Term(PythonDocPortalIndexingQueueHandler.PACKAGE_SCOPE_FIELD, PythonDocPortalService.PackageScope.GLOBAL.toString())),
            BooleanClause.Occur.SHOULD
        );

        BooleanQuery.Builder securityBooleanQueryBuilder = new BooleanQuery.Builder();
        // A builder holding only SHOULD clauses requires at least one of them to match, which
        // gives the OR of project access and global scope.
        securityBooleanQueryBuilder.add(accessibleProjectQuery.build(), BooleanClause.Occur.SHOULD);
        securityBooleanQueryBuilder.add(globalOrInternalLibQuery.build(), BooleanClause.Occur.SHOULD);

        return securityBooleanQueryBuilder.build();
    }

    /**
     * Search options; maxSize caps the number of hits collected and returned.
     */
    public static class Options {
        private final int maxSize;

        public Options(int maxSize) {
            this.maxSize = maxSize;
        }
    }


}
