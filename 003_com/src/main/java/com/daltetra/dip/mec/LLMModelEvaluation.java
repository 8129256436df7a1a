/*
 * Adds to the generative-AI evaluation the LLM task type, an optional context column and a BLEU
 * tokenizer setting; hasContext is true only for a non-blank context column name.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMTaskType;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LLMModelEvaluation extends AbstractGenAIModelEvaluation {

    public static final String TYPE = "llm";

    public @NonNull LLMTaskType llmTaskType;
    public @Nullable String contextColumnName;
    public @Nullable String bleuTokenizer;

    public boolean hasContext() {
        return StringUtils.isNotBlank( this.contextColumnName );
    }
}
