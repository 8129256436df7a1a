/*
 * Contract for running one query against an external agent with a typed config and delivering the
 * answer to the consumer. Failures surface as exceptions.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;

public interface ExternalAgentExecutor<T extends AbstractExternalAgentConfig> {
    void streamQuery(DSSAuthCtx authCtx,
                     String contextProjectKey,
                     T config,
                     LLMClient.SingleCompletionQuery query,
                     LLMClient.CompletionSettings settings,
                     LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception;
}
