/*
 * Keeps flow-assistant data as JSON files in each project's "flow-assistant" folder, reading and
 * writing them only through the caller's transaction. One file per project maps conversation ids
 * to ordered sets of deletion request items. Each user has a separate state file under "users".
 * Append and clear are read-modify-write cycles over the whole objects file. A missing file reads
 * as null for generated objects but as a fresh default for assistant state.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.aigenerations.AIFlowGenerationService;
import com.daltetra.dip.dao.AiAssistantsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedAiAssistantsDAO implements AiAssistantsDAO {
    private static final String AI_FLOW_ASSISTANT_FOLDER = "flow-assistant";
    private static final String AI_GENERATED_OBJECTS_FILE_NAME = "ai-generated-objects.json";
    private static final String AI_FLOW_ASSISTANT_STATE_FILE_NAME = "ai-assistant-state.json";
    private static final DKULogger logger = DKULogger.getLogger("dku.aiassistants.dao");

    @Override
    public AIFlowGenerationService.AIGeneratedObjects getAIGeneratedObjects(TransactionRef t, String projectKey) throws IOException {
        RelFile aiGeneratedObjectsFile = getAIGeneratedObjectsFile(projectKey);
        if (!t.isFile(aiGeneratedObjectsFile)) {
            return null;
        }
        logger.trace("Reading ai generated objects file " + aiGeneratedObjectsFile);
        return t.readObject(aiGeneratedObjectsFile, AIFlowGenerationService.AIGeneratedObjects.class);
    }

    @Override
    public void appendAIGeneratedObjects(RWTransactionRef t, String projectKey, String conversationId, Collection<TaggableObjectsDeletionService.DeletionRequestItem> items) throws IOException {
        RelFile aiGeneratedObjectsFile = getAIGeneratedObjectsFile(projectKey);
        logger.trace("Appending AI generated objects to file " + aiGeneratedObjectsFile);
        // The whole file is read, or a fresh empty object is created if the file is absent, so the
        // write below replaces the file with the merged content.
        AIFlowGenerationService.AIGeneratedObjects current = t.isFile(aiGeneratedObjectsFile) ? t.readObject(aiGeneratedObjectsFile, AIFlowGenerationService.AIGeneratedObjects.class) : new AIFlowGenerationService.AIGeneratedObjects();
        // computeIfAbsent creates the conversation entry even when no items are given, so the
        // conversation is stored with an empty set. LinkedHashSet drops items equal to ones
        // already present and keeps first-insertion order.
        LinkedHashSet<TaggableObjectsDeletionService.DeletionRequestItem> entry = current.objectsToDeleteByConversationId.computeIfAbsent(conversationId, k -> new LinkedHashSet<>());

        if (items != null && !items.isEmpty()) {
            entry.addAll(items);
        }
        // The file is written on every call, so it exists afterwards even if nothing was added.
        t.writeObject(aiGeneratedObjectsFile, current);
    }

    @Override
    public void clearAIGeneratedObjects(RWTransactionRef t, String projectKey, String conversationId) throws IOException {
        // If there is no file, there is nothing to remove and no file is created.
        AIFlowGenerationService.AIGeneratedObjects current = getAIGeneratedObjects(t, projectKey);
        if (current == null) {
            return;
        }
        LinkedHashSet<TaggableObjectsDeletionService.DeletionRequestItem> removed = current.objectsToDeleteByConversationId.remove(conversationId);
        // The file is rewritten only when the removed entry held items; removing an empty set
        // changes only the in-memory copy, so that entry stays in the stored file.
        if (removed != null && !removed.isEmpty()) {
            saveAIGeneratedObjects(t, projectKey, current);
        }
    }

    @Override
    public void saveAIGeneratedObjects(RWTransactionRef t, String projectKey, @Nullable AIFlowGenerationService.AIGeneratedObjects aiGeneratedObjects) throws IOException {
        RelFile aiGeneratedObjectsFile = getAIGeneratedObjectsFile(projectKey);
        logger.trace("Saving AI generated objects file " + aiGeneratedObjectsFile);
        // A null argument is stored as an empty object, so the file always exists after a save.
        t.writeObject(aiGeneratedObjectsFile, aiGeneratedObjects != null ? aiGeneratedObjects : new AIFlowGenerationService.AIGeneratedObjects());
    }

    @Override
    public AIFlowGenerationService.AIFlowAssistantState getAIFlowAssistantState(TransactionRef t, String projectKey, AuthCtx authCtx) throws IOException {
        // The path includes the DSS user tied to the auth context, which gives each user their own
        // state file.
        RelFile userStateFile = getAIFlowAssistantStateFile(projectKey, authCtx.getAssociatedDSSUserMandNoExc());
        if (!t.isFile(userStateFile)) {
            // Unlike getAIGeneratedObjects, a missing file yields a default state rather than
            // null.
            return new AIFlowGenerationService.AIFlowAssistantState();
        }
        logger.trace("Reading AI Flow Assistant state file " + userStateFile);
        return t.readObject(userStateFile, AIFlowGenerationService.AIFlowAssistantState.class);
    }

    @Override
    public void setAIFlowAssistantState(RWTransactionRef t, String projectKey, AuthCtx authCtx, @Nullable AIFlowGenerationService.AIFlowAssistantState state) throws IOException {
        RelFile userStateFile = getAIFlowAssistantStateFile(projectKey, authCtx.getAssociatedDSSUserMandNoExc());
        if (state == null) {
            state = new AIFlowGenerationService.AIFlowAssistantState();
        }
        logger.trace("Writing AI Flow Assistant state file " + userStateFile);
        t.writeObject(userStateFile, state);
    }

    /**
     * For project "P1" this is projects/P1/flow-assistant/ai-generated-objects.json.
     */
    private static RelFile getAIGeneratedObjectsFile(String projectKey) {
        return new RelFile("projects", projectKey, AI_FLOW_ASSISTANT_FOLDER, AI_GENERATED_OBJECTS_FILE_NAME);
    }

    /**
     * For project "P1" and user "u1" this is
     * projects/P1/flow-assistant/users/u1/ai-assistant-state.json.
     */
    private static RelFile getAIFlowAssistantStateFile(String projectKey, String user) {
        return new RelFile("projects", projectKey, AI_FLOW_ASSISTANT_FOLDER, "users", user, AI_FLOW_ASSISTANT_STATE_FILE_NAME);
    }
}
