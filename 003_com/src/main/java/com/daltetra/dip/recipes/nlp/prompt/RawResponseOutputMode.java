package com.daltetra.dip.recipes.nlp.prompt;

/**
 * The prompt schema computer adds llm_raw_response whatever this mode is.
 */
public enum RawResponseOutputMode {
    /* don't output the raw query response from the LLM */
    NONE,
    /* output the complete raw query response from the LLM */
    RAW,
    /* output the chat conversation text from the raw response */
    RAW_WITHOUT_TRACES
}
