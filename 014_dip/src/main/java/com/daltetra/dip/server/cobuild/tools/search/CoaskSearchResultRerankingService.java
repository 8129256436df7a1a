/*
 * Reranks catalog search candidates with a language model through the common reranking base class.
 * rerankResults prepares the candidates and hands them to the base rerank, which relies on the
 * overridden hooks for the candidate count, prompts, response schema and result mapping.
 * Preparation keeps only items with both type and id, gives each a deep copy tagged with a
 * sequential itemIdx, and records its identity under that index. The user prompt renders each copy
 * as a text block trimmed to a per-item token budget. Rows returned by the model are mapped back
 * to identities by itemIdx, and rows whose index is unknown are dropped.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CoaskSearchResultRerankingService extends SearchResultRerankingCommonService<CoaskSearchResultRerankingService.PreparedCandidates, CoaskSearchResultRerankingService.RerankedGenericResult> {

    /**
     * Character cap applied to the chosen description before it enters the prompt.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 2000;

    private static final String RERANK_RESULTS_SYSTEM_PROMPT = """
            You are a ranking agent for a DSS information search engine. Your purpose is to rank readable DSS items by relevance to my query.
            You will receive my query and an array of readable DSS item metadata.

            ### Your Process
            1. **Filter:** internalize the list and discard any candidates that are irrelevant to my query.
            2. **Select:** Choose the top most relevant results (maximum 5). Be tolerant to minor typos in my query.
            3. **Write:** specific outputs based ONLY on those selected results. Do NOT mention items that are filtered out.
            """;

    /**
     * Appended to the system prompt; the leading blank line keeps it apart from the process steps.
     */
    private static final String DATA_COLLECTIONS_PREFERENCE = """
            
            - When candidates are similarly relevant, prefer datasets that belong to more data collections.
            - "Data collections containing this dataset" is the number of collections that include the dataset, not the number of items in a collection. Do not let this outweigh a substantially more relevant result.
            """;

    /**
     * The first placeholder takes the query and the second takes the rendered item blocks.
     */
    private static final String RERANK_RESULTS_USER_PROMPT = """
            ### Query
            %s
            
            ### Array of DSS items metadata
            %s
            """;

    /**
     * The project key and conversation id are not used here; they are passed straight to the base
     * rerank.
     */
    public RerankResultsResponse<RerankedGenericResult> rerankResults(AuthCtx user, String projectKey, String userQuery, List<JsonObject> otherItemsMetadata, String conversationId) {
        PreparedCandidates prepared = prepareCandidates(otherItemsMetadata);
        return rerank(user, projectKey, conversationId, userQuery, prepared);
    }

    @Override
    protected int candidateCount(PreparedCandidates candidates) {
        // Counts only items kept by prepareCandidates, which can be fewer than the input list.
        return candidates.totalItems();
    }

    @Override
    protected String systemPrompt() {
        return RERANK_RESULTS_SYSTEM_PROMPT + DATA_COLLECTIONS_PREFERENCE;
    }

    @Override
    protected String emptyUserPrompt(String userQuery) {
        // Same template as the full prompt, with an empty items section.
        return String.format(RERANK_RESULTS_USER_PROMPT, userQuery, "");
    }

    @Override
    protected String userPrompt(String userQuery, PreparedCandidates candidates, int maxTokensPerItem) {
        // Renders the tagged copies, so each block's Idx matches a key in the identity map.
        return String.format(RERANK_RESULTS_USER_PROMPT, userQuery,
                optimizeGenericInput(candidates.genericItemsWithIdx, maxTokensPerItem));
    }

    @Override
    protected Class<?> responseSchema() {
        // The model's answer is shaped by LLMRerankedResults, a list of per-item rank and
        // relevance rows.
        return LLMRerankedResults.class;
    }

    @Override
    protected List<RerankedGenericResult> mapRerankedResults(List<RawRerankedResult> rawResults, PreparedCandidates candidates) {
        return mapCandidates(rawResults, candidates);
    }

    @VisibleForTesting
    static PreparedCandidates prepareCandidates(List<JsonObject> otherItemsMetadata) {
        List<JsonObject> genericItemsWithIdx = new ArrayList<>();
        Map<Integer, GenericItemIdentity> itemIdxToGenericItemIdentity = new LinkedHashMap<>();
        int idx = 0;
        for (JsonObject item : otherItemsMetadata) {
            // Items without type or id are skipped and do not use up an index. For the input [A
            // without id, B, C], B gets 0 and C gets 1.
            if (item.has("type") && item.has("id")) {
                // The input object is copied so adding itemIdx leaves the caller's object
                // untouched.
                JsonObject json = item.deepCopy();
                json.addProperty("itemIdx", idx);
                genericItemsWithIdx.add(json);
                // The list position and the map key both equal idx, so either one can locate an
                // item.
                itemIdxToGenericItemIdentity.put(idx, new GenericItemIdentity(
                        getAsString(json, "type"),
                        getAsString(json, "projectKey"),
                        getAsString(json, "id")
                ));
                idx++;
            }
        }
        return new PreparedCandidates(genericItemsWithIdx, itemIdxToGenericItemIdentity);
    }

    @VisibleForTesting
    static List<RerankedGenericResult> mapCandidates(List<RawRerankedResult> rawResults, PreparedCandidates prepared) {
        List<RerankedGenericResult> results = new ArrayList<>();
        for (RawRerankedResult result : rawResults) {
            // An index the model invented, or a null one, finds no identity and the row is
            // skipped.
            GenericItemIdentity identity = prepared.itemIdxToGenericItemIdentity.get(result.itemIdx);
            if (identity == null) {
                continue;
            }
            RerankedGenericResult mapped = new RerankedGenericResult();
            // Rank and score fields come from the raw row; the type, project and id below come
            // from the prepared identity, not from the model's output.
            fillBaseFields(mapped, result);
            mapped.itemType = identity.type();
            mapped.projectKey = identity.projectKey();
            mapped.itemId = identity.id();
            results.add(mapped);
        }
        return results;
    }

    @VisibleForTesting
    static String optimizeGenericInput(List<JsonObject> itemsMetadata, int tokenLimitPerItem) {
        List<String> output = new ArrayList<>();
        for (JsonObject item : itemsMetadata) {
            // Prepared items always carry all three keys; this check protects direct callers of
            // this method.
            if (!(item.has("itemIdx") && item.has("type") && item.has("id"))) {
                continue;
            }
            String header =
                    "- Idx: " + item.get("itemIdx").getAsInt() +
                    "\n  Type: " + getAsString(item, "type") +
                    "\n  Name: " + defaultString(getAsString(item, "name"), getAsString(item, "id")) +
                    "\n  ID: " + getAsString(item, "id") +
                    "\n  Project key: " + defaultString(getAsString(item, "projectKey"), "-") +
                    "\n  Description: " + defaultString(sanitizeAndTruncate(StringUtils.defaultIfBlank(getAsString(item, "userDescription"), getAsString(item, "description")), MAX_DESCRIPTION_LENGTH), "-") +
                    "\n  Tags: " + (item.has("tags") && item.get("tags").isJsonArray() ? joinStringArray(item.getAsJsonArray("tags"), ", ") : "-") +
                    "\n";

            // Remaining properties not already rendered in the header
            JsonObject details = item.deepCopy();
            details.remove("itemIdx");
            details.remove("type");
            details.remove("id");
            details.remove("projectKey");
            details.remove("name");
            details.remove("description");
            details.remove("userDescription");
            details.remove("tags");
            // Only datasets get the data-collection lines that the system prompt's preference rule
            // refers to; an absent count is shown as "0".
            if (IndexableType.DATASET.index().equals(getAsString(item, "type"))) {
                header +=
                        "  In data collection: " + defaultString(getAsString(item, "isInDataCollection"), "-") +
                        "\n  Data collections containing this dataset: " + defaultString(getAsString(item, "numDataCollections"), "0") +
                        "\n";
                // Removed so these values are not repeated in Details.
                details.remove("isInDataCollection");
                details.remove("numDataCollections");
            }
            header += "  Details: ";
            String renderedDetails = sanitize(details.toString());
            // Details get only the part of the per-item token budget that the header leaves,
            // converted to characters; the header itself is never trimmed.
            int maxDetailsLength = maxCharactersForTokens(tokenLimitPerItem - approximateTokenCount(header));
            output.add(header + renderedDetails.substring(0, Math.min(renderedDetails.length(), maxDetailsLength)));
        }
        // A blank line separates the item blocks.
        return String.join("\n\n", output);
    }

    private static String joinStringArray(JsonArray array, String separator) {
        List<String> values = new ArrayList<>();
        // Each element is read with getAsString, and an empty array renders as "-".
        array.forEach(element -> values.add(element.getAsString()));
        return values.isEmpty() ? "-" : String.join(separator, values);
    }

    /**
     * Identity of a prepared candidate, used to rebuild results from the model's itemIdx.
     */
    record GenericItemIdentity(String type, @Nullable String projectKey, String id) {
    }

    /**
     * Pairs the tagged items sent to the model with the index-to-identity map used to decode its
     * answer.
     */
    static final class PreparedCandidates {
        final List<JsonObject> genericItemsWithIdx;
        final Map<Integer, GenericItemIdentity> itemIdxToGenericItemIdentity;

        PreparedCandidates(List<JsonObject> genericItemsWithIdx, Map<Integer, GenericItemIdentity> itemIdxToGenericItemIdentity) {
            this.genericItemsWithIdx = genericItemsWithIdx;
            this.itemIdxToGenericItemIdentity = itemIdxToGenericItemIdentity;
        }

        int totalItems() {
            return genericItemsWithIdx.size();
        }
    }

    /**
     * Constants spelled exactly like the catalog type strings, so the schema limits the types the
     * model can report.
     */
    public enum LLMRerankedResultType {
        dataset, semantic_model, dashboard, insight, article, data_collection, workspace
    }

    /**
     * One row of the model's structured answer, as described to it by the JsonSchemaDoc texts.
     */
    public static class LLMRerankedResult {
        @JsonSchemaDoc("Result type: dataset, semantic_model, dashboard, insight, article, data_collection, or workspace.")
        public LLMRerankedResultType type;

        @JsonSchemaDoc("Index of the search result candidate starting at 0.")
        public Integer itemIdx;

        @JsonSchemaDoc("New rank of the search result starting at 0.")
        public int newRank;

        @JsonSchemaDoc("Original rank of the search result starting at 0.")
        public int oldRank;

        @JsonSchemaDoc("Whether the search result is relevant to the query.")
        public boolean isRelevant;

        @JsonSchemaDoc("Relevance score between 0 and 1.")
        public float relevanceScore;

    }

    public static class LLMRerankedResults {
        public List<LLMRerankedResult> results = new ArrayList<>();
    }

    /**
     * Registers RerankedGenericResult under the polymorphic type name "generic".
     */
    @PolyJSON(
            {
                    @Mapping(value = RerankedGenericResult.class, type = RerankedGenericResult.TYPE)
            }
    )
    public abstract static class RerankedResult extends SearchResultRerankingCommonService.RerankedResult {

    }

    /**
     * Reranked entry identified by item type, optional project key and item id, all copied from
     * the prepared candidate.
     */
    public static class RerankedGenericResult extends RerankedResult {

        public static final String TYPE = "generic";

        public String itemType;
        public @Nullable String projectKey;
        public String itemId;
    }
}
