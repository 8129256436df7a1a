/*
 * Lists the kinds of task an LLM evaluation can be run for.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

public enum LLMTaskType {
    QUESTION_ANSWERING,
    SUMMARIZATION,
    TRANSLATION,
    OTHER_LLM_TASK
}
