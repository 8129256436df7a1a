/*
 * Converts reranking queries into provider-specific JSON and back, and supplies the endpoint path
 * to post to. get picks the implementation from the reranking handling mode, and Cohere is the
 * only one. A caller builds the request with prepareInputsReranking, posts it to
 * getRerankingEndpoint, and passes the reply to parseRerankingResponse.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.openai.OpenAIRerankingHandlingMode;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

public interface AzureAIFoundryRerankingLLMMarshall {

	JsonObject prepareInputsReranking(String modelId, LLMClient.RerankingQuery query) throws IllegalArgumentException;
	LLMClient.SingleRerankingResponse parseRerankingResponse(JsonElement response) throws IOException;
	String getRerankingEndpoint();


	public class CohereRerankingLLMMarshall implements AzureAIFoundryRerankingLLMMarshall {

		@Override
		public JsonObject prepareInputsReranking(String modelId, LLMClient.RerankingQuery query) throws IllegalArgumentException {
			JF.ObjectBuilder ob = JF.obj();

			ob.with("model", modelId);
			ob.with("query", query.getQueryText());
			// Only the text of each document is sent, in the order of query.documents.
			ob.with("documents", query.documents.stream().map(doc -> doc.getText()).toList());

			return ob.get();
		}

		@Override
		public LLMClient.SingleRerankingResponse parseRerankingResponse(JsonElement response) throws IOException {
			// The reply must be a JSON object with a results array, or the cast or the lookup
			// throws. Example: results [{index: 2, relevance_score: 0.9}] yields one document with
			// index 2 and score 0.9, kept in the reply's order.
			var jo = (JsonObject) response;
			JsonArray results = jo.get("results").getAsJsonArray();

			LLMClient.SingleRerankingResponse ret = new LLMClient.SingleRerankingResponse();

			for (int i = 0; i < results.size(); i++) {
				final var rankedDocument = results.get(i).getAsJsonObject();
				int index = rankedDocument.get("index").getAsInt();
				float relevanceScore = rankedDocument.get("relevance_score").getAsFloat();
				ret.documents.add(new LLMClient.RerankedDocument(index, relevanceScore));
			}

			return ret;
		}

		@Override
		public String getRerankingEndpoint() {
			return "providers/cohere/v2/rerank";
		}
	}

	static AzureAIFoundryRerankingLLMMarshall get(OpenAIRerankingHandlingMode handlingMode) {
		// Null, and every mode other than COHERE, throws Error rather than an exception.
		if (handlingMode == null) {
			throw new Error("Reranking handling mode is null");
		}
		switch (handlingMode) {

		case COHERE:
			return new CohereRerankingLLMMarshall();
		default:
			throw new Error("Unknown handling mode for reranking: " + handlingMode);
		}
	}

	DKULogger logger = DKULogger.getLogger("dku.llm.azure_ai_foundry_reranking_marshall");

}
