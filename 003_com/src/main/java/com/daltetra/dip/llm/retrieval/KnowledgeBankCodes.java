/*
 * Lists message codes for knowledge bank operations, each pairing a display title with a
 * fixability category.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.coremodel.InfoMessage;

public enum KnowledgeBankCodes implements InfoMessage.MessageCode {

    INFO_KNOWLEDGE_BANK_CLEAR_OK("Knowledge Bank clear succeeded", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERROR_KNOWLEDGE_BANK_CLEAR_FAILED("Knowledge Bank clear failed", InfoMessage.FixabilityCategory.UNKNOWN),
    ERROR_KNOWLEDGE_BANK_PGVECTOR_EXTENSION_NOT_AVAILABLE("pgvector extension is not available", InfoMessage.FixabilityCategory.THIRD_PARTY_SYSTEM),

    /**
     * The lone semicolon closes the constant list, so new constants go above it.
     */
    ;


    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    KnowledgeBankCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }


    @Override
    public String getCode() {
        // The code is the constant's own name, for example "INFO_KNOWLEDGE_BANK_CLEAR_OK", so
        // renaming a constant changes the code emitted.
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
