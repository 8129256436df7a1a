/*
 * Collects and rewrites the LLM references held by a prompt studio's prompts: each prompt's llmId
 * plus the guardrails pipeline settings of its inner prompt. The two list methods and
 * remapConnections walk the same fields, so what is listed is what can be remapped. When a
 * prompt's inner prompt is null, only its llmId is considered. Results are sets, so a connection
 * used by several prompts appears once.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.llm.governance.GuardrailsConnectionRemapper;
import com.daltetra.dip.llm.promptstudio.PromptStudio;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PromptStudioConnectionsUtils {
    private PromptStudioConnectionsUtils() {

    }

    /**
     * Iterates promptStudio.prompts directly, so it must not be null. Connections come from
     * LLMRemappingUtils.registerConnection on each llmId and from GuardrailsConnectionRemapper for
     * guardrails.
     */
    public static Set<String> listConnectionNames(PromptStudio promptStudio) {
        Set<String> connections = new HashSet<>();
        for (PromptStudio.PromptStudioPrompt prompt : promptStudio.prompts) {
            LLMRemappingUtils.registerConnection(prompt.llmId, connections);

            if (prompt.prompt != null) {
                connections.addAll(GuardrailsConnectionRemapper.collectConnections(prompt.prompt.guardrailsPipelineSettings));
            }
        }

        return connections;
    }

    /**
     * Mirrors listConnectionNames, but gathers LLM ids.
     */
    public static Set<String> listLLMIds(PromptStudio promptStudio) {
        Set<String> llmIds = new HashSet<>();
        for (PromptStudio.PromptStudioPrompt prompt : promptStudio.prompts) {
            LLMRemappingUtils.registerLLMId(prompt.llmId, llmIds);

            if (prompt.prompt != null) {
                llmIds.addAll(GuardrailsConnectionRemapper.collectLLMIds(prompt.prompt.guardrailsPipelineSettings));
            }
        }

        return llmIds;
    }

    private static void remapPrompt(PromptStudio.PromptStudioPrompt prompt, Map<String, String> replacements){
        // llmId is changed only when getNewLLMId returns a value; otherwise it is kept.
        LLMRemappingUtils.getNewLLMId(prompt.llmId, replacements).ifPresent(llmId -> prompt.llmId = llmId);

        // Guardrails
        remapPromptGuardrails(prompt, replacements);
    }

    private static void remapPromptGuardrails(PromptStudio.PromptStudioPrompt prompt, Map<String, String> replacements) {
        if (prompt.prompt == null) {
            return;
        }

        GuardrailsConnectionRemapper.remapConnections(prompt.prompt.guardrailsPipelineSettings, replacements);
    }

    /**
     * Changes every prompt in place using the same replacements map.
     */
    public static void remapConnections(PromptStudio promptStudio, Map<String, String> replacements) {
        for(PromptStudio.PromptStudioPrompt settings : promptStudio.prompts) {
            remapPrompt(settings, replacements);
        }
    }
}
