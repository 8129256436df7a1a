/*
 * Holds string keys for an on-behalf-of context entry and allocation tag.
 */
package com.daltetra.dip.llm;

public class LLMOnBehalfOfUtils {
    public static final String DKU_ON_BEHALF_OF_CONTEXT_KEY = "dkuOnBehalfOf";
    public static final String DKU_ON_BEHALF_OF_ALLOCATION_TAG_KEY = "DKUOnBehalfOf";
}
