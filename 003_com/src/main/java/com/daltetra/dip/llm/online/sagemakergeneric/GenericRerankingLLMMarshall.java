/*
 * Pairs a request builder with a response parser for document reranking, and a static factory
 * picks the implementation from the model family. The Cohere implementation sends the query text
 * and the document texts as JSON. It then reads back an index and a relevance score for each
 * ranked result.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

public interface GenericRerankingLLMMarshall {

    public JsonObject prepareInputsReranking(LLMClient.RerankingQuery query) throws IllegalArgumentException;
    public LLMClient.SingleRerankingResponse parseRerankingResponse(JsonElement json) throws IOException;

    /**
     * COHERE_RERANK is the only family handled here. Any other family throws an Error rather than
     * an exception, so ordinary exception handlers will not catch it.
     */
    public static GenericRerankingLLMMarshall get(GenericLLMHandling family, AbstractLLMConnection.AbstractLLMConnectionParams cp) {
        switch (family) {
            case COHERE_RERANK:
                return new CohereRerankingLLMMarshall();
            default:
                throw new Error("Unknown GenericLLMHandling family for reranking: " +  family);
        }
    }

    class CohereRerankingLLMMarshall implements GenericRerankingLLMMarshall {

        /**
         * Builds the request for reranking, given a query and a list of documents, using API version 2.
         */
        @Override
        public JsonObject prepareInputsReranking(LLMClient.RerankingQuery query) throws IllegalArgumentException {
            JF.ObjectBuilder ob = JF.obj();
            ob.with("query", query.getQueryText());
            ob.with("api_version", 2);
            // The documents are sent as texts in their list order, so the indices returned in the
            // response point to positions in query.documents.
            ob.with("documents", query.documents.stream().map(doc -> doc.getText()).toList());
            return ob.get();
        }

        @Override
        public LLMClient.SingleRerankingResponse parseRerankingResponse(JsonElement json) throws IOException {
            // The cast fails unless the body is a JSON object, and a missing "results" member
            // fails on the next call.
            JsonObject jo = (JsonObject) json;
            JsonArray results = jo.get("results").getAsJsonArray();
            LLMClient.SingleRerankingResponse ret = new LLMClient.SingleRerankingResponse();
            // The results are added in the order the endpoint returned them, which is taken to be
            // ranked order, and the positional index is kept with each score.
            for (int i = 0; i < results.size(); i++) {
                JsonObject rankedDocument = results.get(i).getAsJsonObject();
                int index = rankedDocument.get("index").getAsInt();
                float relevanceScore = rankedDocument.get("relevance_score").getAsFloat();
                ret.documents.add(new LLMClient.RerankedDocument(index, relevanceScore));
            }
            return ret;
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.llm.generic_reranking_marshall");
}
