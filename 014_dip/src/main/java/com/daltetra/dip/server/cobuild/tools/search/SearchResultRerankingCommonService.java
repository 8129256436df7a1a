package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayRequestBuilder;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayResponseUtils;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reranks search candidates through a light chat gateway call: the subclass writes the prompts from
 * its candidates, each shown with its index, and maps the indexes of the model's answer back to its
 * items. The token budget of the candidates is shared evenly between them.
 *
 * @param <P> the prepared candidates
 * @param <R> the reranked results
 */
public abstract class SearchResultRerankingCommonService<P, R extends SearchResultRerankingCommonService.RerankedResult> {

    static final int CANDIDATES_TOKEN_BUDGET = 60_000;
    static final int MAX_TOKENS_PER_ITEM = 1_500;
    static final int CHARACTERS_PER_TOKEN = 4;

    @Autowired
    private ChatGatewayClient gatewayClient;

    public static class RerankResultsResponse<T> {
        public boolean ok;
        public @Nullable String error;
        public List<T> results = new ArrayList<>();
    }

    /**
     * A candidate as placed by the model: its rank before and after, from 0, and whether it is
     * relevant to the query at all.
     */
    public abstract static class RerankedResult {
        public int newRank;
        public int oldRank;
        public boolean isRelevant;
        public float relevanceScore;
    }

    /**
     * One entry of the model's answer, before its index is mapped back to an item.
     */
    public static class RawRerankedResult {
        public @Nullable String type;
        public @Nullable Integer itemIdx;
        public int newRank;
        public int oldRank;
        public boolean isRelevant;
        public float relevanceScore;
    }

    static class RawRerankedResults {
        public List<RawRerankedResult> results = new ArrayList<>();
    }

    protected abstract int candidateCount(P candidates);

    protected abstract String systemPrompt();

    protected abstract String emptyUserPrompt(String userQuery);

    protected abstract String userPrompt(String userQuery, P candidates, int maxTokensPerItem);

    /**
     * The class whose JSON schema the answer must follow. Its entries carry the fields of
     * RawRerankedResult, under a "results" list.
     */
    protected abstract Class<?> responseSchema();

    protected abstract List<R> mapRerankedResults(List<RawRerankedResult> rawResults, P candidates);

    /**
     * Never throws: a failure gives a response that is not ok, with the error.
     */
    protected RerankResultsResponse<R> rerank(AuthCtx user, String projectKey, String conversationId, String userQuery, P candidates) {
        RerankResultsResponse<R> response = new RerankResultsResponse<>();
        try {
            int count = candidateCount(candidates);
            CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(user, CobuildGatewayChatRequest.UsagePurpose.LIGHT, "ai-search-reranking");
            request.conversationId = conversationId;
            request.responseFormat = CobuildSearchResponseFormats.schemaBackedJson(JsonSchemaGenerator.generateSchema(responseSchema(), false));

            CobuildGatewayChatRequest.Message systemMessage = new CobuildGatewayChatRequest.Message();
            systemMessage.role = RuntimeMessageRole.system;
            systemMessage.content = JSON.toJsonElement(systemPrompt());
            request.messages.add(systemMessage);
            String prompt = count == 0 ? emptyUserPrompt(userQuery) : userPrompt(userQuery, candidates, maxTokensPerItem(count));
            request.messages.add(CobuildGatewayRequestBuilder.userMessage(prompt));

            String text = CobuildGatewayResponseUtils.extractResponseText(gatewayClient.chat(user, projectKey, request));
            if (StringUtils.isBlank(text)) {
                response.ok = false;
                response.error = "Empty answer from the reranking model";
                return response;
            }
            RawRerankedResults raw = JSON.parse(trimToJsonObject(text), RawRerankedResults.class);
            response.results = mapRerankedResults(raw == null || raw.results == null ? List.of() : raw.results, candidates);
            response.ok = true;
        } catch (Exception e) {
            logger.warn("Failed to rerank search results conversationId=" + conversationId, e);
            response.ok = false;
            response.error = ExceptionUtils.getMessageWithCauses(e);
        }
        return response;
    }

    static int maxTokensPerItem(int count) {
        return Math.min(MAX_TOKENS_PER_ITEM, CANDIDATES_TOKEN_BUDGET / Math.max(1, count));
    }

    protected static void fillBaseFields(RerankedResult mapped, RawRerankedResult raw) {
        mapped.newRank = raw.newRank;
        mapped.oldRank = raw.oldRank;
        mapped.isRelevant = raw.isRelevant;
        mapped.relevanceScore = raw.relevanceScore;
    }

    /**
     * The value as a string, or null when missing or JSON null. Objects and arrays give their JSON.
     */
    protected static @Nullable String getAsString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    protected static String defaultString(@Nullable String value, String defaultValue) {
        return StringUtils.defaultIfBlank(value, defaultValue);
    }

    /**
     * Line breaks and other control characters become spaces, so that a value cannot break the
     * layout of the prompt, and runs of spaces are collapsed.
     */
    protected static @Nullable String sanitize(@Nullable String value) {
        if (value == null) {
            return null;
        }
        return StringUtils.normalizeSpace(value.replaceAll("\\p{Cntrl}", " "));
    }

    protected static @Nullable String sanitizeAndTruncate(@Nullable String value, int maxLength) {
        String sanitized = sanitize(value);
        return sanitized == null ? null : StringUtils.truncate(sanitized, maxLength);
    }

    protected static int approximateTokenCount(@Nullable String text) {
        return text == null ? 0 : (text.length() + CHARACTERS_PER_TOKEN - 1) / CHARACTERS_PER_TOKEN;
    }

    protected static int maxCharactersForTokens(int tokens) {
        return Math.max(0, tokens) * CHARACTERS_PER_TOKEN;
    }

    // Keeps only the outermost {...} span, dropping any text the model put around it
    private static String trimToJsonObject(String text) {
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        return start >= 0 && end > start ? text.substring(start, end + 1) : text;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.search.reranking");
}
