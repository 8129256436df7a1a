/*
 * Walks the guardrails of a GuardrailsPipelineSettings and, for the two guardrail types whose
 * parameters name a connection or an LLM, either gathers those references into sets or rewrites
 * them through a replacement map. Each element's JSON params are parsed into that type's Params
 * class, and the engine selected there decides which field is read; other guardrail types and
 * other engines are passed over. collectConnections and collectLLMIds only read, while
 * remapConnections changes the settings in place by writing the edited Params back as JSON.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings.GuardrailsPipelineElement;
import com.daltetra.dip.llm.governance.promptinjection.PromptInjectionDetectionGuardrail;
import com.daltetra.dip.llm.governance.toxicity.ToxicityDetectionGuardrail;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 *  Collect and remap connection names contained in guardrail parameters.
 *
 */
public final class GuardrailsConnectionRemapper {
    private GuardrailsConnectionRemapper() {
    }

    /**
     * Returns a new set, which may be empty: null settings, a null guardrail list, or elements
     * missing params or type add nothing. Blank explicit names are dropped by
     * registerExplicitConnection, and for the LLM-as-a-judge engine the LLM id is handed to
     * LLMRemappingUtils.registerConnection.
     */
    public static Set<String> collectConnections(GuardrailsPipelineSettings settings) {
        Set<String> connections = new HashSet<>();

        if (settings == null || settings.guardrails == null) {
            return connections;
        }

        for (GuardrailsPipelineElement elt : settings.guardrails) {
            if (elt == null || elt.params == null || elt.type == null) {
                continue;
            }

            if (ToxicityDetectionGuardrail.META.getType().equals(elt.type)) {
                ToxicityDetectionGuardrail.Params p = elt.getParamsCopyAs(ToxicityDetectionGuardrail.Params.class);

                // Only the engine in use contributes: a toxicity guardrail on the OpenAI engine
                // yields its OpenAI connection name, and a Hugging Face name stored alongside it
                // is ignored.
                switch (p.engine) {
                    case OPENAI_API -> registerExplicitConnection(p.openAIConnectionName, connections);
                    case HUGGINGFACE_LOCAL -> registerExplicitConnection(p.huggingFaceLocalConnectionName, connections);
                }
            } else if (PromptInjectionDetectionGuardrail.META.getType().equals(elt.type)) {
                PromptInjectionDetectionGuardrail.Params p = elt.getParamsCopyAs(PromptInjectionDetectionGuardrail.Params.class);

                switch (p.engine) {
                    case PROMPT_INJECTION_CLASSIFIER -> registerExplicitConnection(p.huggingFaceLocalConnectionName, connections);
                    case LLM_AS_A_JUDGE -> LLMRemappingUtils.registerConnection(p.genericTextCompletionLlmId, connections);
                }
            }
        }

        return connections;
    }

    /**
     * Only prompt-injection guardrails using the LLM-as-a-judge engine contribute an id here; a
     * null type simply fails the equals check, so it needs no separate test.
     */
    public static Set<String> collectLLMIds(GuardrailsPipelineSettings settings) {
        Set<String> llmIds = new HashSet<>();

        if (settings == null || settings.guardrails == null) {
            return llmIds;
        }

        for (GuardrailsPipelineElement elt : settings.guardrails) {
            if (elt == null || elt.params == null) {
                continue;
            }

            if (PromptInjectionDetectionGuardrail.META.getType().equals(elt.type)) {
                PromptInjectionDetectionGuardrail.Params params = elt.getParamsCopyAs(PromptInjectionDetectionGuardrail.Params.class);

                if (params.engine == PromptInjectionDetectionGuardrail.PromptDetectionEngine.LLM_AS_A_JUDGE) {
                    LLMRemappingUtils.registerLLMId(params.genericTextCompletionLlmId, llmIds);
                }
            }
        }

        return llmIds;
    }

    /**
     * A null or empty replacement map returns at once and leaves the settings untouched.
     */
    public static void remapConnections(GuardrailsPipelineSettings settings, Map<String, String> replacements) {
        if (settings == null || settings.guardrails == null || replacements == null || replacements.isEmpty()) {
            return;
        }

        for (GuardrailsPipelineElement elt : settings.guardrails) {
            if (elt == null || elt.params == null || elt.type == null) {
                continue;
            }

            if (ToxicityDetectionGuardrail.META.getType().equals(elt.type)) {
                ToxicityDetectionGuardrail.Params p = elt.getParamsCopyAs(ToxicityDetectionGuardrail.Params.class);

                switch (p.engine) {
                    case OPENAI_API -> p.openAIConnectionName = remapExplicitConnection(p.openAIConnectionName, replacements);
                    case HUGGINGFACE_LOCAL -> p.huggingFaceLocalConnectionName = remapExplicitConnection(p.huggingFaceLocalConnectionName, replacements);
                }

                // The changes were made on the parsed Params object, so serialising it back into
                // elt.params is what makes them stick; this happens for every matching element,
                // even when no name was replaced.
                elt.params = JSON.toJsonObject(p);
            } else if (PromptInjectionDetectionGuardrail.META.getType().equals(elt.type)) {
                PromptInjectionDetectionGuardrail.Params p = elt.getParamsCopyAs(PromptInjectionDetectionGuardrail.Params.class);

                switch (p.engine) {
                    case PROMPT_INJECTION_CLASSIFIER ->
                            p.huggingFaceLocalConnectionName = remapExplicitConnection(p.huggingFaceLocalConnectionName, replacements);
                    // When getNewLLMId yields nothing, the existing id is kept.
                    case LLM_AS_A_JUDGE ->
                            LLMRemappingUtils.getNewLLMId(p.genericTextCompletionLlmId, replacements).ifPresent(llmId -> p.genericTextCompletionLlmId = llmId);
                }

                elt.params = JSON.toJsonObject(p);
            }
        }
    }

    /**
     * Adds the name only when it has a non-whitespace character, so null, "" and "  " never enter
     * the set.
     */
    private static void registerExplicitConnection(String connectionName, Set<String> connections) {
        if (StringUtils.isNotBlank(connectionName)) {
            connections.add(connectionName);
        }
    }

    /**
     * Blank names and names absent from the map come back unchanged; e.g. with {"conn-a" ->
     * "conn-b"}, "conn-a" becomes "conn-b" and "conn-c" stays "conn-c".
     */
    private static String remapExplicitConnection(String connectionName, Map<String, String> replacements) {
        if (StringUtils.isBlank(connectionName) || !replacements.containsKey(connectionName)) {
            return connectionName;
        }

        return replacements.get(connectionName);
    }
}
