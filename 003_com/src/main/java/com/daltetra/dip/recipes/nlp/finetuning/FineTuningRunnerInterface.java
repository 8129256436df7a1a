/*
 * Contract for one fine-tuning backend: the recipe runner calls ensureConnectionAllowsFinetuning,
 * then runFineTuning, and may call cancelFineTuning on abort.
 */
package com.daltetra.dip.recipes.nlp.finetuning;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;

public interface FineTuningRunnerInterface {
    LLMSavedModelInfo runFineTuning() throws Exception;
    LLMClient getLLMClient() throws Exception;

    default void ensureConnectionAllowsFinetuning() throws Exception {
        AbstractLLMConnection connection = getLLMClient().getConnection();
        // Rejects the run when the client's connection has fine-tuning disabled, before any
        // training work starts.
        if (!connection.getLLMConnectionParams().allowFinetuning) {
            throw new IllegalArgumentException("Fine-tuning is disabled for connection " + connection.name + ".");
        }
    }

    // Throw an unsupported operation by default if your fine-tuning operation does not support cancellation
    default void cancelFineTuning() throws Exception {
        throw new UnsupportedOperationException("This fine-tuning operation is not cancelable");
    }

}
