/*
 * Selects the custom traits that are enabled in an agent evaluation payload, optionally limited to
 * traits that do not rely on a completion LLM.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public final class AgentEvaluationRecipeValidation {
    private AgentEvaluationRecipeValidation() {}

    /**
     * Row-level traits come first, followed by conversation traits, which are included only when
     * hasConversations is set. Null and disabled traits are dropped.
     */
    public static List<CustomEvaluationTrait> getEnabledTraits(AgentEvaluationRecipePayloadParams payloadParams) {
        return Stream
                .concat(
                        payloadParams.customTraits.stream(),
                        payloadParams.hasConversations ? payloadParams.customConversationTraits.stream() : Stream.empty()
                )
                .filter(trait -> trait != null && trait.enabled)
                .toList();
    }

    /**
     * If the payload has a non-blank completionLLMId, the filter rejects every trait and the
     * result is empty. Otherwise it keeps only traits whose own completionLLMId is blank.
     */
    public static List<CustomEvaluationTrait> getEnabledTraitsWithoutCompletionLLM(AgentEvaluationRecipePayloadParams payloadParams) {
        boolean recipeHasCompletionLlm = StringUtils.isNotBlank(payloadParams.completionLLMId);
        return getEnabledTraits(payloadParams)
                .stream()
                .filter(trait -> !recipeHasCompletionLlm && StringUtils.isBlank(trait.completionLLMId))
                .toList();
    }
}
