/*
 * Supplies the prompt text and JSON schema fragment that set which language the semantic-search
 * gateway answers in. forcedInstruction imposes a fixed language. selectionInstruction tells the
 * model how to choose one, and the model must report its choice in a `language` field whose
 * allowed values come from languageSchemaProperty. Those values are the CobuildLanguage constant
 * names other than autodetect, computed once when the class loads.
 */
package com.daltetra.dip.aigenerations.semanticsearch;

import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

final class SemanticSearchGatewayLanguageRules {

    /**
     * %s receives the language's prompt name, and strip removes the text block's trailing newline.
     */
    private static final String FORCED_LANGUAGE_INSTRUCTION = """
            - Write every natural-language output field produced by this call in %s, regardless of the language of the query, metadata, or other context.
            - Address the user directly and refer to the user's search query naturally in the selected language.
            """.strip();

    private static final List<String> SUPPORTED_LANGUAGE_NAMES = Arrays.stream(CobuildLanguage.values())
            .filter(language -> !language.isAutodetect())
            .map(Enum::name)
            .toList();

    private SemanticSearchGatewayLanguageRules() {
    }

    static String forcedInstruction(CobuildLanguage language) {
        return FORCED_LANGUAGE_INSTRUCTION.formatted(language.promptLanguageName());
    }

    /**
     * With no previous language, ambiguous queries fall back to the latest previous user message
     * or the current query. Otherwise the fallback is the named previous-turn language.
     */
    static String selectionInstruction(@Nullable CobuildLanguage previousLanguage) {
        String ambiguousQueryInstruction = previousLanguage == null
                ? "If the current query is short or ambiguous, use the language of the latest previous user message when one exists; otherwise the most likely supported language from the current query."
                : "If the current query is short or ambiguous, use the previous turn language: " + previousLanguage.promptLanguageName() + ".";

        return """
                ### Response Language
                - Return `language` as one supported language enum value.
                - Select exactly one language for this search turn.
                - Prefer the language of the current user query when it clearly indicates one, allowing the user to switch language between turns.
                - %s
                - Ignore assistant messages, metadata, item names, column names, identifiers, and UI locale when selecting the language.
                - Write all prose fields, including `reformulatedQuery`, in the selected language. Apply the keyword-language rules from the keyword extraction instructions to structured keyword fields.
                """.formatted(ambiguousQueryInstruction).strip();
    }

    /**
     * Builds a fresh string property on each call, restricted by enum to SUPPORTED_LANGUAGE_NAMES
     * in the enum's declaration order.
     */
    static JsonObject languageSchemaProperty() {
        JsonObject property = new JsonObject();
        property.addProperty("type", "string");
        property.addProperty("description", "The single language selected for this search turn. Use the language enum value, not a free-form description.");
        JsonArray enumValues = new JsonArray();
        SUPPORTED_LANGUAGE_NAMES.forEach(enumValues::add);
        property.add("enum", enumValues);
        return property;
    }
}
