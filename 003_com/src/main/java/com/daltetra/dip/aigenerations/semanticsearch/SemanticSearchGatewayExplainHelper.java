/*
 * Builds chat requests that ask a language model to explain semantic search results, either by
 * comparing a list of items or by describing one item, and turns the model's JSON replies into the
 * explanation service's response objects. Each build method first assembles a system prompt for
 * the query language from shared rule blocks. It then sizes a token budget from the context window
 * minus that prompt and the query, and lets the item formatter fit the metadata into it. It also
 * attaches a JSON schema, generated from the nested LLM classes, as the response format. The parse
 * methods read the reply against those same classes. In list replies, numeric index tags are
 * rewritten into tags that carry each item's name and identifier, resolved by position in the list
 * given to the parser.
 */
package com.daltetra.dip.aigenerations.semanticsearch;

import com.daltetra.dip.aigenerations.AISemanticSearchResultExplanationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata.AbstractItemMetadata;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.aigenerations.semanticsearch.SemanticSearchGatewayItemFormatter.tokenCount;
import static com.daltetra.dip.aigenerations.semanticsearch.SemanticSearchGatewayLanguageRules.forcedInstruction;
import static com.daltetra.dip.server.cobuild.models.RuntimeMessageRole.system;
import static com.daltetra.dip.server.cobuild.models.RuntimeMessageRole.user;
import static com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.UsagePurpose.MAIN_RESPONSE_FORMAT_AWARE;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public final class SemanticSearchGatewayExplainHelper {

    /**
     * Shared by both build paths to shrink item metadata until it fits the computed token budget.
     */
    private static final SemanticSearchGatewayItemFormatter ITEM_FORMATTER = new SemanticSearchGatewayItemFormatter();

    /**
     * Fills the second slot of both system prompt templates, so a change here affects list and
     * single-item explanations alike.
     */
    private static final String COMMON_STYLE_RULES = """
            ### Style & Safety
            - Speak conditionally because you only have metadata (e.g., "This table appears to...").
            - Be tolerant to minor typos in my query.
            - Do not use Markdown formatting (e.g., **bold**, *italic*, bullet prefixes like '-' or numbering). Use plain text and the allowed tags only.
            - Use tags when needed: `<column>columnName</column>` and `<important>text</important>`.
            - All tags must be well-formed and balanced: never output a closing tag without an opening tag, and never leave tags unclosed.
            - Do not nest tags.
            """.strip();

    /**
     * Only the list prompt uses these rules, and its tag names must stay in step with
     * REFERENCE_TAGS: replaceReferencesForTag rewrites only those exact tag names when they wrap
     * bare digits.
     */
    private static final String RESULTS_ID_RULES = """
            ### Result-Reference Rules
            - Reference results only with index tags.
            - Use `<dataset>itemIdx</dataset>`, `<dss-table>itemIdx</dss-table>`, `<agent>itemIdx</agent>`, `<agent-skill>itemIdx</agent-skill>`, `<agent-tool>itemIdx</agent-tool>`, `<managed-folder>itemIdx</managed-folder>`, `<semantic-model>itemIdx</semantic-model>`, `<knowledge-bank>itemIdx</knowledge-bank>`, `<saved-model>itemIdx</saved-model>`, or `<fine-tuned-model>itemIdx</fine-tuned-model>`.
            - Never use human-readable names inside these result-reference tags.
            """.strip();


    /**
     * Used only by the single-item prompt, where parseItemResponse takes the item identity from
     * the given metadata rather than from the model's text, so no index tags are needed.
     */
    private static final String ITEM_REFERENCE_RULES = """
            ### Item-Reference Rules
            - Do not mention internal field identifiers such as `itemIdx`, `projectKey`, or `id`.
            - Refer naturally to the selected item using its type, for example "this dataset", "this table", or "this agent".
            """.strip();

    /**
     * Its three %s slots are filled in order with the language instruction, the common style rules
     * and the result-reference rules.
     */
    private static final String GLOBAL_EXPLAIN_SYSTEM_PROMPT_TEMPLATE = """
            You are an explanation agent for a search engine.
            You receive my query and metadata for mixed search items that are already selected.

            %s

            ### Task
            - Do NOT rerank or filter. The provided results are final candidates.
            - Write explanation sections that compare results by meaningful dimensions.
            - You must compare results together.

            %s

            %s
            """;

    /**
     * Same slot order as the list template, but the last slot takes the item-reference rules.
     */
    private static final String EXPLAIN_ITEM_SYSTEM_PROMPT_TEMPLATE = """
            You are an explanation agent for a search engine.
            You receive my query and metadata for one selected mixed search item.

            %s

            ### Task
            - Produce `summary`, `usage`, and `relevance` for that single item.

            %s

            %s
            """;

    /**
     * The query goes first, then the formatter's metadata string; the message is stripped after
     * formatting.
     */
    private static final String EXPLAIN_USER_PROMPT = """
            ### Query
            %s

            ### Array of items metadata
            %s
            """;

    /**
     * Pairs the type value compared against item.type with the tag name the model writes. Each tag
     * is rewritten in its own pass, in this list order.
     */
    private static final List<ReferenceTag> REFERENCE_TAGS = List.of(
            new ReferenceTag("dataset", "dataset"),
            new ReferenceTag("table", "dss-table"),
            new ReferenceTag("agent", "agent"),
            new ReferenceTag("agent_skill", "agent-skill"),
            new ReferenceTag("agent_tool", "agent-tool"),
            new ReferenceTag("managed_folder", "managed-folder"),
            new ReferenceTag("semantic_model", "semantic-model"),
            new ReferenceTag("knowledge_bank", "knowledge-bank"),
            new ReferenceTag("saved_model", "saved-model"),
            new ReferenceTag("fine_tuned_model", "fine-tuned-model")
    );

    private SemanticSearchGatewayExplainHelper() {}

    /**
     * The system prompt is built before the budget because its token count is subtracted from the
     * room left for item metadata.
     */
    public static CobuildGatewayChatRequest buildResultsRequest(AuthCtx authCtx,
                                                                String userQuery,
                                                                List<AbstractItemMetadata> itemsMetadata,
                                                                int contextWindowTokens,
                                                                CobuildLanguage queryLanguage) {
        String systemPrompt = buildResultsSystemPrompt(queryLanguage);
        PreparedItemsInput preparedItems = prepareItemsInput(userQuery, itemsMetadata, contextWindowTokens, systemPrompt);

        CobuildGatewayChatRequest r = CobuildGatewayChatRequest.of(authCtx, MAIN_RESPONSE_FORMAT_AWARE, "ai-search-results-explanation");
        // The schema comes from LLMGlobalExplanation, the same class parseResultsResponse parses
        // into, so the two must change together.
        r.responseFormat = SemanticSearchGatewayEndpointUtils.buildResponseFormat(JsonSchemaGenerator.generateSchema(LLMGlobalExplanation.class));
        r.messages.add(SemanticSearchGatewayEndpointUtils.message(system, systemPrompt));
        r.messages.add(SemanticSearchGatewayEndpointUtils.message(user, EXPLAIN_USER_PROMPT.formatted(userQuery, preparedItems.itemsInput()).strip()));
        return r;
    }

    /**
     * Same flow as the list request, but the budget goes to the formatter's single-item path and
     * the schema comes from LLMResultDetail.
     */
    public static CobuildGatewayChatRequest buildItemRequest(AuthCtx authCtx,
                                                             String userQuery,
                                                             AbstractItemMetadata itemMetadata,
                                                             int contextWindowTokens,
                                                             CobuildLanguage queryLanguage) {
        String systemPrompt = buildItemSystemPrompt(queryLanguage);
        int tokenBudget = itemMetadataTokenBudget(userQuery, contextWindowTokens, systemPrompt);

        CobuildGatewayChatRequest r = CobuildGatewayChatRequest.of(authCtx, MAIN_RESPONSE_FORMAT_AWARE, "ai-search-item-explanation");
        r.responseFormat = SemanticSearchGatewayEndpointUtils.buildResponseFormat(JsonSchemaGenerator.generateSchema(LLMResultDetail.class));
        r.messages.add(SemanticSearchGatewayEndpointUtils.message(system, systemPrompt));
        r.messages.add(SemanticSearchGatewayEndpointUtils.message(user, EXPLAIN_USER_PROMPT.formatted(
                userQuery,
                ITEM_FORMATTER.optimizeSingleItemInput(itemMetadata, tokenBudget)
        ).strip()));
        return r;
    }

    /**
     * When payloadOrError reports a problem, its callback sets ok to false and the error text, and
     * it returns null. In that case the response is returned as already filled in.
     */
    public static AISemanticSearchResultExplanationService.ExplainResultsResponse parseResultsResponse(@Nullable CobuildGatewayChatResponse gatewayResponse,
                                                                                                       List<AbstractItemMetadata> itemsMetadata) {
        AISemanticSearchResultExplanationService.ExplainResultsResponse response = new AISemanticSearchResultExplanationService.ExplainResultsResponse();
        String payload = SemanticSearchGatewayEndpointUtils.payloadOrError(gatewayResponse, "AI Search result explanation", error -> {
            response.ok = false;
            response.error = error;
        });
        if (payload == null) {
            return response;
        }

        try {
            LLMGlobalExplanation parsed = JSON.parse(payload, LLMGlobalExplanation.class);
            // A null parse result is reported as an error here rather than failing later when
            // sections are read.
            if (parsed == null) {
                response.ok = false;
                response.error = "Failed to parse AI Search result explanation gateway response: empty JSON payload";
                return response;
            }
            response.ok = true;
            // A missing section list becomes empty and null sections are dropped. Each remaining
            // section then has its index tags resolved against itemsMetadata.
            response.explanationSections = (parsed.explanationSections == null ? List.<LLMExplanationSection>of() : parsed.explanationSections)
                    .stream()
                    .filter(section -> section != null)
                    .map(section -> toExplanationSection(section, itemsMetadata))
                    .toList();
            return response;
        } catch (Exception e) {
            response.ok = false;
            response.error = "Failed to parse AI Search result explanation gateway response: " + getMessageWithCauses(e);
            return response;
        }
    }

    /**
     * Type, project key and id come from the given metadata, not from the model. Missing summary,
     * usage or relevance text becomes an empty string.
     */
    public static AISemanticSearchResultExplanationService.ExplainItemResponse parseItemResponse(@Nullable CobuildGatewayChatResponse gatewayResponse,
                                                                                                  AbstractItemMetadata itemMetadata) {
        AISemanticSearchResultExplanationService.ExplainItemResponse response = new AISemanticSearchResultExplanationService.ExplainItemResponse();
        String payload = SemanticSearchGatewayEndpointUtils.payloadOrError(gatewayResponse, "AI Search item explanation", error -> {
            response.ok = false;
            response.error = error;
        });
        if (payload == null) {
            return response;
        }

        try {
            LLMResultDetail parsed = JSON.parse(payload, LLMResultDetail.class);
            if (parsed == null) {
                response.ok = false;
                response.error = "Failed to parse AI Search item explanation gateway response: empty JSON payload";
                return response;
            }
            response.ok = true;
            response.resultDetail = new AISemanticSearchResultExplanationService.ExplainItemDetail();
            response.resultDetail.type = itemMetadata.type;
            response.resultDetail.projectKey = itemMetadata.projectKey;
            response.resultDetail.id = itemMetadata.id;
            response.resultDetail.summary = parsed.summary == null ? "" : parsed.summary;
            response.resultDetail.usage = parsed.usage == null ? "" : parsed.usage;
            response.resultDetail.relevance = parsed.relevance == null ? "" : parsed.relevance;
            return response;
        } catch (Exception e) {
            response.ok = false;
            response.error = "Failed to parse AI Search item explanation gateway response: " + getMessageWithCauses(e);
            return response;
        }
    }

    /**
     * Pairs the item list with the formatted metadata text produced under the total token budget.
     */
    private static PreparedItemsInput prepareItemsInput(String userQuery,
                                                        List<AbstractItemMetadata> itemsMetadata,
                                                        int contextWindowTokens,
                                                        String systemPrompt) {
        int tokenBudget = totalItemMetadataTokenBudget(userQuery, contextWindowTokens, systemPrompt);
        return new PreparedItemsInput(
                itemsMetadata,
                ITEM_FORMATTER.optimizeItemsInput(itemsMetadata, tokenBudget)
        );
    }

    /**
     * Example: with an 8000-token window the cap is 7600. If the system prompt counts 1200 tokens
     * and the query 20, the budget is 6380. The floor of 1 keeps the budget positive when the
     * prompt alone exceeds the cap.
     */
    private static int itemMetadataTokenBudget(String userQuery,
                                               int contextWindowTokens,
                                               String systemPrompt) {
        // Use 95% of the context window, minus what the prompt and query already take
        int maxContextTokens = (int) (contextWindowTokens * 0.95);
        int promptTokens = tokenCount(systemPrompt) + tokenCount(userQuery);
        return Math.max(1, maxContextTokens - promptTokens);
    }

    /**
     * The list path uses the same formula as the single item, so the whole list shares one budget.
     */
    private static int totalItemMetadataTokenBudget(String userQuery,
                                                    int contextWindowTokens,
                                                    String systemPrompt) {
        return itemMetadataTokenBudget(userQuery, contextWindowTokens, systemPrompt);
    }

    /**
     * The language instruction comes first, so the model sees the reply language before the task
     * and rules.
     */
    private static String buildResultsSystemPrompt(CobuildLanguage queryLanguage) {
        return GLOBAL_EXPLAIN_SYSTEM_PROMPT_TEMPLATE.formatted(
                forcedInstruction(queryLanguage),
                COMMON_STYLE_RULES,
                RESULTS_ID_RULES
        ).strip();
    }

    private static String buildItemSystemPrompt(CobuildLanguage queryLanguage) {
        return EXPLAIN_ITEM_SYSTEM_PROMPT_TEMPLATE.formatted(
                forcedInstruction(queryLanguage),
                COMMON_STYLE_RULES,
                ITEM_REFERENCE_RULES
        ).strip();
    }

    /**
     * The title is copied unchanged and may be null. Null content entries become empty strings so
     * the regex replacement never sees null.
     */
    private static AISemanticSearchResultExplanationService.ExplanationSection toExplanationSection(LLMExplanationSection parsed,
                                                                                                   List<AbstractItemMetadata> itemsMetadata) {
        AISemanticSearchResultExplanationService.ExplanationSection section = new AISemanticSearchResultExplanationService.ExplanationSection();
        section.title = parsed.title;
        section.content = (parsed.content == null ? List.<String>of() : parsed.content)
                .stream()
                .map(content -> content == null ? "" : content)
                .map(content -> replaceItemIndexReferences(content, itemsMetadata))
                .toList();
        return section;
    }

    /**
     * Earlier passes cannot be re-matched by later ones: a rewritten tag carries a name attribute,
     * and every pattern requires a bare opening tag around digits only.
     */
    private static String replaceItemIndexReferences(String content, List<AbstractItemMetadata> itemsMetadata) {
        String replaced = content;
        for (ReferenceTag referenceTag : REFERENCE_TAGS) {
            replaced = replaceReferencesForTag(replaced, referenceTag, itemsMetadata);
        }
        return replaced;
    }

    /**
     * The pattern is compiled on each call from the quoted tag name. Example: "<agent>2</agent>",
     * with item 2 being an agent named Bot with project key P and id a1, becomes <agent
     * name="Bot">P.a1</agent>.
     */
    private static String replaceReferencesForTag(String content,
                                                  ReferenceTag referenceTag,
                                                  List<AbstractItemMetadata> itemsMetadata) {
        var pattern = Pattern.compile(
                "<" + Pattern.quote(referenceTag.tagName()) + ">(\\d+)</" + Pattern.quote(referenceTag.tagName()) + ">"
        );
        var matcher = pattern.matcher(content);
        var replaced = new StringBuilder();
        while (matcher.find()) {
            int itemIdx = Integer.parseInt(matcher.group(1));
            String replacement = replacementForReference(referenceTag, itemIdx, itemsMetadata);
            // quoteReplacement makes any $ or backslash in an item name literal instead of a group
            // reference.
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match, which is the whole string when nothing matched.
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    /**
     * Both an out-of-range index and a type mismatch yield a marker built from the item type, such
     * as "(agent_skill not found)". So a tag that names the wrong kind of item is not trusted.
     */
    private static String replacementForReference(ReferenceTag referenceTag,
                                                  int itemIdx,
                                                  List<AbstractItemMetadata> itemsMetadata) {
        if (itemIdx < 0 || itemIdx >= itemsMetadata.size()) {
            return "(" + referenceTag.itemType() + " not found)";
        }

        AbstractItemMetadata item = itemsMetadata.get(itemIdx);
        if (!referenceTag.itemType().equals(item.type)) {
            return "(" + referenceTag.itemType() + " not found)";
        }

        // String.valueOf turns a null name into the text "null" instead of throwing.
        return "<" + referenceTag.tagName() + " name=\"" + escapeAttribute(String.valueOf(item.name)) + "\">" + dssIdentifier(item) + "</" + referenceTag.tagName() + ">";
    }

    private static String escapeAttribute(String value) {
        // The ampersand is escaped first so the entities added by the later replacements are not
        // escaped again.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Gives "projectKey.id" when the project key has non-blank text. Otherwise it gives the id
     * alone, for example "a1".
     */
    private static String dssIdentifier(AbstractItemMetadata item) {
        if (item.projectKey != null && !item.projectKey.isBlank()) {
            return item.projectKey + "." + item.id;
        }
        return item.id;
    }

    private record PreparedItemsInput(List<AbstractItemMetadata> items, String itemsInput) {}
    private record ReferenceTag(String itemType, String tagName) {}

    /**
     * The schema documentation on these fields becomes descriptions the model reads. The
     * two-section maximum is only requested; parseResultsResponse keeps every non-null section it
     * receives.
     */
    public static class LLMGlobalExplanation {
        @JsonSchemaDoc("An array of explanation sections that compare the results by meaningful dimensions. Maximum 2 sections.")
        public List<LLMExplanationSection> explanationSections = new ArrayList<>();
    }

    /**
     * A section title may be absent and is passed through to the service response without a
     * default.
     */
    public static class LLMExplanationSection {
        @JsonSchemaDoc("Concise title that describes the section. Can be empty.")
        public @Nullable String title;
        @JsonSchemaDoc("""
        A list of sentences that describe the results focusing on the section's **Metric**.
        **MANDATORY STRUCTURE:**
        **Comparative List:** A list where each list item focuses on a specific **comparative dimension/metric** relevant to my query.
           - **CRITICAL:** Each list item must contrast **multiple** results against each other regarding that specific metric.
           - **DO NOT** make the results the subject of the list items. The **Metric** is the subject.
           - Use the allowed result-reference tags whenever you need to point to a specific result.
           - Do not mention items not present in the provided results.
           - Maximum 2 sentences.
        """)
        public List<String> content = new ArrayList<>();
    }

    /**
     * All three texts may be absent in the reply; parseItemResponse replaces each missing one with
     * an empty string.
     */
    public static class LLMResultDetail {
        @JsonSchemaDoc("One-sentence summary of what the selected item appears to contain.")
        public @Nullable String summary;
        @JsonSchemaDoc("How the selected item can be used for the query.")
        public @Nullable String usage;
        @JsonSchemaDoc("Why the selected item is relevant, partially relevant, or not relevant for the query.")
        public @Nullable String relevance;
    }
}
