/*
 * Declares storage for two kinds of per-project flow-assistant data. The first is the set of
 * AI-generated objects to delete, grouped by conversation id. The second is assistant state,
 * looked up per authenticated user. Reads take a TransactionRef and writes need an
 * RWTransactionRef, so every change runs inside a read-write transaction.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.aigenerations.AIFlowGenerationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.Collection;

public interface AiAssistantsDAO {
    AIFlowGenerationService.AIGeneratedObjects getAIGeneratedObjects(TransactionRef t, String projectKey) throws IOException;

    /**
     * Adds items to the entry for the given conversation, leaving other conversations' entries
     * untouched.
     */
    void appendAIGeneratedObjects(RWTransactionRef t, String projectKey, String conversationId, Collection<TaggableObjectsDeletionService.DeletionRequestItem> items) throws IOException;

    void clearAIGeneratedObjects(RWTransactionRef t, String projectKey, String conversationId) throws IOException;

    void saveAIGeneratedObjects(RWTransactionRef t, String projectKey, AIFlowGenerationService.AIGeneratedObjects aiGeneratedObjects) throws IOException;

    /**
     * The AuthCtx selects whose state is read, so two users of one project do not share state.
     */
    AIFlowGenerationService.AIFlowAssistantState getAIFlowAssistantState(TransactionRef t, String projectKey, AuthCtx authCtx) throws IOException;

    void setAIFlowAssistantState(RWTransactionRef t, String projectKey, AuthCtx authCtx, AIFlowGenerationService.AIFlowAssistantState state) throws IOException;
}
