/*
 * Picks the LLM mesh client implementation for a batch of calls: a non-parallel client when one
 * query or fewer is expected, or when the guardrails pipeline needs sequential processing, and a
 * parallel client otherwise. All constructor arguments are passed through unchanged, and the
 * parallel client also receives the estimated query count.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.Nullable;

public class LLMMeshClientFactory {

    public static LLMMeshClient get(
            AuthCtx authCtx,
            String projectKey,
            LLMStructuredRef llmId,
            GuardrailsPipelineSettings guardrailsPipelineSettings,
            @Nullable AnyLoc usedDataset,
            int estimatedNbQueries) throws Exception {
        // Zero or negative estimates also take this branch, so the parallel client only ever sees
        // counts of at least 2.
        if (estimatedNbQueries <= 1) {
            return new NonParallelLLMClient(authCtx, llmId, guardrailsPipelineSettings, projectKey, usedDataset);
        }
        // Guardrails can force sequential processing even for large batches, and this check takes
        // priority over the batch size.
        if (GuardrailsPipelineUtils.needsNonParallelProcessing(guardrailsPipelineSettings)) {
            logger.info("Multiple queries, but guardrails don't support parallel, using non-parallel");
            return new NonParallelLLMClient(authCtx, llmId, guardrailsPipelineSettings, projectKey, usedDataset);
        } else {
            return new ParallelLLMClient(authCtx, llmId, guardrailsPipelineSettings, projectKey, usedDataset, estimatedNbQueries);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm");

}
