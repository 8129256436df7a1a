/*
 * Defines the message codes used when an LLM query or response is rejected for forbidden terms,
 * PII or toxicity, each paired with a display title and a fixability category. getCode returns the
 * constant's own name, so ERR_LLM_QUERY_PII reports the code string "ERR_LLM_QUERY_PII". All five
 * constants use the IRRELEVANT fixability category.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.coremodel.InfoMessage;

public enum LLMUsageEnforcerCodes implements InfoMessage.MessageCode {

    ERR_LLM_QUERY_FORBIDDEN_TERM("Forbidden term in query", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_QUERY_PII("Forbidden PII in query", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_QUERY_TOXIC("Toxicity detected in query", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_RESPONSE_FORBIDDEN_TERM("Forbidden term in response", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_RESPONSE_TOXIC("Toxicity detect in response", InfoMessage.FixabilityCategory.IRRELEVANT);

    LLMUsageEnforcerCodes(String title,
                          InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code string is tied to the identifier, so renaming a constant changes the code it
     * reports.
     */
    @Override public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
}
