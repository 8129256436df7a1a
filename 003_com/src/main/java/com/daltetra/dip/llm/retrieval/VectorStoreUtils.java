/*
 * Clamps a vector-store query's settings to limits from instance parameters: the result size cap
 * is always overwritten, while document counts change only when out of range.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;

public class VectorStoreUtils {
    public static void applySearchLimits(BaseVectorStoreQuerySettings vsqs) {
        vsqs.maxResultSizeMB = DKUApp.getParams().getIntParam("dku.knowledgebank.search.maxResultSizeMB", 20);
        int maxDocsLimit = DKUApp.getParams().getIntParam("dku.knowledgebank.search.maxDocuments", 1000);
        // Zero, negative or too large becomes the limit; with the default 1000, both 0 and 5000
        // become 1000, while 50 stays.
        if (vsqs.maxDocuments > maxDocsLimit || vsqs.maxDocuments <= 0) {
            vsqs.maxDocuments = maxDocsLimit;
        }
        if (vsqs.reranking != null && (vsqs.reranking.maxDocuments > maxDocsLimit || vsqs.reranking.maxDocuments <= 0)) {
            vsqs.reranking.maxDocuments = maxDocsLimit;
        }
    }
}
