/*
 * Lists the message codes raised when guardrails reject a query or a response, each with a
 * readable title and a fixability category, which is IRRELEVANT for every code.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.coremodel.InfoMessage;

public enum GuardrailsCodes implements InfoMessage.MessageCode {
    ERR_LLM_QUERY_FORBIDDEN_TERM("Forbidden term in query", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_QUERY_PII("Forbidden PII in query", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_QUERY_TOXIC("Toxicity detected in query", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_QUERY_PROMPT_INJECTION("Prompt injection detected in query", InfoMessage.FixabilityCategory.IRRELEVANT),

    ERR_LLM_RESPONSE_FORBIDDEN_TERM("Forbidden term in response", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_RESPONSE_TOXIC("Toxicity detect in response", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LLM_RESPONSE_GUARDRAIL("Guardrails threshold in response not met", InfoMessage.FixabilityCategory.IRRELEVANT),
    ;

    /**
     * Each constant stores its title and fixability once, and the getters return them unchanged.
     */
    GuardrailsCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code that is
        // reported.
        return name();
    }
    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
