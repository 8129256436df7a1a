/*
 * Builds the gateway chat request that asks an LLM to rerank semantic search hits, and maps the
 * model's JSON reply back onto those hits. buildRequest makes a system prompt with a language
 * instruction appended. It fits the item metadata text into the tokens left after both prompts,
 * then attaches a response format generated from LLMRerankedResults. parseResponse looks up each
 * returned itemIdx in the list it is given, so it must receive the same list, in the same order,
 * that PreparedRerankRequest carries from buildRequest. All members are static and the private
 * constructor blocks instantiation.
 */
package com.daltetra.dip.aigenerations.semanticsearch;

import com.daltetra.dip.aigenerations.AISemanticSearchResultRerankingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class SemanticSearchGatewayRerankHelper {
    /**
     * Base instructions for the model; buildSystemPrompt appends a language rule after a blank
     * line. The limit of five results exists only in this text: parseResponse keeps every in-range
     * result the model returns.
     */
    private static final String RERANK_RESULTS_SYSTEM_PROMPT =
            """
            You are a ranking agent for a search engine. Your purpose is to rank mixed search items by relevance to my query.
            You will receive my query and an array of mixed item metadata. Items can be datasets, tables, agents, agent tools, semantic models, saved models, or fine-tuned models.

            ### Your Process
            1. **Filter:** internalize the list and discard any candidates that are irrelevant to my query.
            2. **Select:** Choose the top most relevant results (maximum 5). Be tolerant to minor typos in my query.
            3. **Write:** specific outputs based ONLY on those selected results. Do NOT mention items that are filtered out.

            Use `itemIdx` to identify items. Never invent ids or names.
            """;

    /**
     * Two placeholders, the query and then the formatted items text. The budget code formats it
     * with an empty items string to measure the fixed cost of the user message.
     */
    private static final String RERANK_RESULTS_USER_PROMPT =
            """
            ### Query
            %s

            ### Array of items metadata
            %s
            """;

    /**
     * A single formatter instance shared by every static call in this class.
     */
    private static final SemanticSearchGatewayItemFormatter ITEM_FORMATTER = new SemanticSearchGatewayItemFormatter();

    private SemanticSearchGatewayRerankHelper() {
    }

    /**
     * The system prompt is built once and used both for the token budget and for the message
     * actually sent, so the budget matches the real prompt. The returned record pairs the request
     * with the item list that parseResponse needs to resolve itemIdx values.
     */
    public static PreparedRerankRequest buildRequest(
            AuthCtx authCtx,
            String userQuery,
            List<ItemMetadata.AbstractItemMetadata> itemsMetadata,
            int contextWindowTokens,
            CobuildLanguage queryLanguage
    ) {
        String systemPrompt = buildSystemPrompt(queryLanguage);
        PreparedItemsInput preparedItems = prepareItemsInput(userQuery, itemsMetadata, contextWindowTokens, systemPrompt);

        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.MAIN_RESPONSE_FORMAT_AWARE,
                "ai-search-results-reranking"
        );
        // The schema comes from the same class that parseResponse deserializes into, so the
        // requested shape and the parsed shape stay in step.
        request.responseFormat = SemanticSearchGatewayEndpointUtils.buildResponseFormat(
                JsonSchemaGenerator.generateSchema(LLMRerankedResults.class)
        );
        request.messages.add(SemanticSearchGatewayEndpointUtils.message(RuntimeMessageRole.system, systemPrompt));
        // strip() drops the trailing newline of the text block and any surrounding whitespace in
        // the query.
        request.messages.add(SemanticSearchGatewayEndpointUtils.message(RuntimeMessageRole.user, RERANK_RESULTS_USER_PROMPT.formatted(userQuery, preparedItems.itemsInput()).strip()));
        return new PreparedRerankRequest(request, preparedItems.items());
    }

    /**
     * Never throws for a bad reply. Gateway errors, an empty JSON payload and parse failures all
     * come back as ok=false with an error message, and success comes back as ok=true with a
     * possibly empty results list.
     */
    public static AISemanticSearchResultRerankingService.RerankResultsResponse parseResponse(
            @Nullable CobuildGatewayChatResponse gatewayResponse,
            List<ItemMetadata.AbstractItemMetadata> itemsMetadata
    ) {
        AISemanticSearchResultRerankingService.RerankResultsResponse response = new AISemanticSearchResultRerankingService.RerankResultsResponse();
        String payload = SemanticSearchGatewayEndpointUtils.payloadOrError(
                gatewayResponse,
                "AI Search reranking",
                error -> {
                    response.ok = false;
                    response.error = error;
                }
        );
        // A null payload ends here, returning whatever the error callback set on the response.
        if (payload == null) {
            return response;
        }
        try {
            LLMRerankedResults parsed = JSON.parse(payload, LLMRerankedResults.class);
            if (parsed == null) {
                response.ok = false;
                response.error = "Failed to parse AI Search reranking gateway response: empty JSON payload";
                return response;
            }

            response.ok = true;
            // A null results list becomes empty. Null entries and indices outside the item list
            // are dropped, and the rest are ordered by newRank. For example, with 3 items and
            // results (idx 2, rank 1), (idx 5, rank 0), (idx 0, rank 0), index 5 is removed and
            // the output is item 0 then item 2. Duplicate indices are kept, and ties keep the
            // model's order because sorting an ordered stream is stable.
            response.results = (parsed.results == null ? List.<LLMRerankedResult>of() : parsed.results)
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(result -> result.itemIdx >= 0 && result.itemIdx < itemsMetadata.size())
                    .sorted(Comparator.<LLMRerankedResult>comparingInt(result -> result.newRank))
                    .map(result -> toRerankedResult(result, itemsMetadata.get(result.itemIdx)))
                    .toList();
            return response;
        } catch (Exception e) {
            response.ok = false;
            response.error = "Failed to parse AI Search reranking gateway response: " + ExceptionUtils.getMessageWithCauses(e);
            return response;
        }
    }

    /**
     * Repeats the budget calculation in prepareItemsInput, so a caller can learn the item budget
     * for a query and language before building a request.
     */
    static int itemMetadataTokenBudget(String userQuery, int contextWindowTokens, CobuildLanguage queryLanguage) {
        return SemanticSearchGatewayEndpointUtils.totalItemMetadataTokenBudget(
                contextWindowTokens,
                buildSystemPrompt(queryLanguage),
                RERANK_RESULTS_USER_PROMPT.formatted(userQuery, "").strip()
        );
    }

    private static PreparedItemsInput prepareItemsInput(
            String userQuery,
            List<ItemMetadata.AbstractItemMetadata> itemsMetadata,
            int contextWindowTokens,
            String systemPrompt
    ) {
        int tokenBudget = SemanticSearchGatewayEndpointUtils.totalItemMetadataTokenBudget(
                contextWindowTokens,
                systemPrompt,
                RERANK_RESULTS_USER_PROMPT.formatted(userQuery, "").strip()
        );
        // The stored list is the caller's list unchanged; only the text sent to the model is
        // shaped to fit tokenBudget.
        return new PreparedItemsInput(itemsMetadata, ITEM_FORMATTER.optimizeItemsInput(itemsMetadata, tokenBudget));
    }

    private static String buildSystemPrompt(CobuildLanguage queryLanguage) {
        return RERANK_RESULTS_SYSTEM_PROMPT + "\n\n" + SemanticSearchGatewayLanguageRules.forcedInstruction(queryLanguage);
    }

    /**
     * Item identity comes from the metadata and ranking data comes from the model. The positional
     * null and empty strings fill the fields this rerank path does not produce.
     */
    private static AISemanticSearchResultRerankingService.RerankedResult toRerankedResult(
            LLMRerankedResult result,
            ItemMetadata.AbstractItemMetadata itemMetadata
    ) {
        return new AISemanticSearchResultRerankingService.RerankedResult(
                itemMetadata.id,
                itemMetadata.type,
                itemMetadata.projectKey,
                null,
                "",
                "",
                result.newRank,
                result.oldRank,
                result.isRelevant,
                result.relevanceScore,
                ""
        );
    }

    public record PreparedRerankRequest(
            CobuildGatewayChatRequest request,
            List<ItemMetadata.AbstractItemMetadata> itemsMetadata
    ) {
    }

    private record PreparedItemsInput(
            List<ItemMetadata.AbstractItemMetadata> items,
            String itemsInput
    ) {
    }

    /**
     * Starts as an empty list, but a payload can still set it to null, which parseResponse treats
     * as empty.
     */
    public static class LLMRerankedResults {
        public List<LLMRerankedResult> results = new ArrayList<>();
    }

    /**
     * Every field is in the generated schema, but parseResponse never reads type.
     */
    public static class LLMRerankedResult {
        public String type;

        @JsonSchemaDoc("Index of the search item starting at 0.")
        public int itemIdx;

        @JsonSchemaDoc("New rank of the search item starting at 0.")
        public int newRank;

        @JsonSchemaDoc("Old rank of the search item starting at 0.")
        public int oldRank;

        @JsonSchemaDoc("Is the search item relevant to my query?")
        public boolean isRelevant;

        @JsonSchemaDoc("Relevance score between 0 and 1 with a precision of .01.")
        public float relevanceScore;
    }
}
