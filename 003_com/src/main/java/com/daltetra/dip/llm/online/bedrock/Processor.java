/*
 * Functional interface that turns training metrics, a message-input array and a final-result array
 * into updated metrics.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;

@FunctionalInterface
interface Processor {
    LLMStepwiseTrainingMetrics apply(LLMStepwiseTrainingMetrics metrics, String[] messageInput,
                                     String[] finalResult);
}
