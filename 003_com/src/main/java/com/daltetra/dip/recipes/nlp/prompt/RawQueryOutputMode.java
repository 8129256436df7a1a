package com.daltetra.dip.recipes.nlp.prompt;

/**
 * Only NONE keeps the llm_raw_query column out of the prompt recipe's output schema.
 */
public enum RawQueryOutputMode {
    /* don't output the raw queries sent to the LLM */
    NONE,
    /* output the complete raw queries sent to the LLM */
    RAW,
    /* output the raw text of the queries, but truncating data urls */
    RAW_WITHOUT_FULL_IMAGES
}
