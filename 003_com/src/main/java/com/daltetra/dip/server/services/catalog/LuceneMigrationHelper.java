/*
 * Logs how Lucene scores one given document against a search query: the document is first looked
 * up by its stored id, and by its type when one is given, then IndexSearcher.explain gives the
 * scoring breakdown.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Logs how a search query scores one document, when the search names that document by id.
 */
public class LuceneMigrationHelper {

    public static void logLuceneExplanation(IndexSearcher indexSearcher, Query query, IInternalDataCatalogService.Options options) throws IOException {
        // The document to explain comes from the search options; when they name none, the overload
        // below returns without searching.
        logLuceneExplanation(indexSearcher, query, options.getExplainDocId(), options.getExplainDocType());
    }

    /**
     * Does nothing without a document id. The type narrows the lookup when given.
     */
    public static void logLuceneExplanation(IndexSearcher indexSearcher, Query query, String explainDocId, String explainDocType) throws IOException {
        if (StringUtils.isBlank(explainDocId)) {
            return;
        }
        BooleanQuery.Builder docQuery = new BooleanQuery.Builder();
        // FILTER clauses restrict matches without adding to the score; only the internal id of the
        // matching document is needed here.
        docQuery.add(new TermQuery(new Term(LuceneMappingsAnalyzer.FIELD_ID, explainDocId)), BooleanClause.Occur.FILTER);
        if (StringUtils.isNotBlank(explainDocType)) {
            docQuery.add(new TermQuery(new Term(LuceneMappingsAnalyzer.FIELD_TYPE, explainDocType)), BooleanClause.Occur.FILTER);
        }
        // Only the first hit is kept, so when several documents share the id and no type is given,
        // just one of them is explained.
        TopDocs found = indexSearcher.search(docQuery.build(), 1);
        if (found.scoreDocs.length == 0) {
            logger.infoV("No document with id=%s type=%s to explain", explainDocId, explainDocType);
            return;
        }
        // The explanation is computed for the search query on that document's internal id whether
        // or not the query matches it; a non-match shows up in the explanation text.
        Explanation explanation = indexSearcher.explain(query, found.scoreDocs[0].doc);
        logger.info("Explanation of the score of document id=" + explainDocId + " type=" + explainDocType + ":\n" + explanation);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.search");
}
