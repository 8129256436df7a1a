/*
 * Pairs a trace observation with whether an agent invocation encloses it.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;

record TraversalItem(
        LLMClient.LLMMeshTraceObservation observation,
        boolean insideAgentInvocation) {
}
