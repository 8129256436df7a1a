/*
 * Lists image generation modes; isGPTImageFamily is true for the four GPT image constants and
 * false for DALL_E_3 and NONE.
 */
package com.daltetra.dip.llm.online.openai;

public enum OpenAIImageHandling {
    NONE,
    DALL_E_3,
    GPT_IMAGE_1,
    GPT_IMAGE_1_MINI,
    GPT_IMAGE_15,
    GPT_IMAGE_2;

    public boolean isGPTImageFamily() {
        // Exhaustive switch: a new constant will not compile until it is placed in a branch.
        return switch (this) {
            case GPT_IMAGE_1,
                    GPT_IMAGE_1_MINI,
                    GPT_IMAGE_15,
                    GPT_IMAGE_2 -> true;
            case DALL_E_3,NONE -> false;
        };
    }
}
