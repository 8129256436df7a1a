package com.daltetra.dip.dao;

import com.daltetra.dip.server.cobuild.CobuildConversationGrantRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationListItem;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildTraceRecord;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationCompactionCheckpoint;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Storage for CoBuild conversations and runtime transcript blobs.
 */
public interface CobuildDAO {

    /**
     * Get the current conversation for the given user in a project.
     */
    @Nullable
    String getCurrentConversationIdForUser(String userLogin, String projectKey) throws IOException;

    /**
     * Persist the current conversation for the given user in a project.
     */
    void saveCurrentConversationIdForUser(String userLogin, String projectKey, @Nullable String conversationId) throws IOException;

    /**
     * Get ids of pinned conversations for a user in a project.
     */
    default Set<String> getPinnedConversationIdsForUser(String userLogin, String projectKey) throws IOException {
        return Set.of();
    }

    /**
     * Pin or unpin a conversation for a user in a project.
     */
    default void setConversationPinned(String userLogin, String projectKey, String conversationId, boolean pinned) throws IOException {
        // Default implementation: no-op.
    }

    /**
     * Check whether a conversation exists.
     */
    default boolean conversationExists(String projectKey, String conversationId) throws IOException {
        return getCobuildConversation(projectKey, conversationId, false) != null;
    }

    /**
     * Load a conversation if it exists.
     */
    @Nullable
    CobuildConversationRecord getCobuildConversation(String projectKey, String conversationId, boolean unsafe) throws IOException;

    /**
     * Save a conversation.
     */
    void saveCobuildConversation(String projectKey, String conversationId, CobuildConversationRecord conversation) throws IOException;

    /**
     * List a summary of conversations on the project visible to the user.
     */
    List<CobuildConversationListItem> listConversationsForUser(String userLogin, String projectKey) throws IOException;

    /**
     * List all conversation ids in a project regardless of grants.
     */
    List<String> listAllConversationIdsForProject(String projectKey) throws IOException;

    /**
     * Delete a conversation and all its associated files.
     */
    void deleteCobuildConversation(String projectKey, String conversationId) throws IOException;

    /**
     * Clone a conversation folder.
     *
     * @return the new conversation id.
     */
    String cloneCobuildConversation(String projectKey, String conversationId) throws IOException;

    /**
     * Export a CoBuild conversation folder as a zip archive.
     */
    default void exportCobuildConversationFolder(String projectKey, String conversationId, OutputStream outputStream) throws IOException {
        // Default implementation: no-op for implementations that do not support transfer.
    }

    /**
     * Export a CoBuild conversation folder to a temporary ReadWriteFS folder.
     */
    default void exportCobuildConversationFolderNoZip(String projectKey, String conversationId, ReadWriteFS targetFs, RelFile dstRoot) throws IOException {
        // Default implementation: no-op for implementations that do not support transfer.
    }

    /**
     * Import a CoBuild conversation folder from a zip archive.
     */
    default CobuildConversationImportResult importCobuildConversationFolder(String projectKey, String userLogin, InputStream inputStream) throws IOException {
        return null;
    }

    /**
     * Import a CoBuild conversation folder already unzipped locally.
     */
    default void importCobuildConversationFolderNoZip(String projectKey, String userLogin, File conversationDir, boolean remapConversationOwner) throws IOException {
        // Default implementation: no-op for implementations that do not support transfer.
    }

    /**
     * Load the grants for a conversation if they exist.
     */
    @Nullable
    CobuildConversationGrantRecord getCobuildConversationGrantRecord(String projectKey, String conversationId) throws IOException;

    /**
     * Save the grants for a conversation.
     */
    void saveCobuildConversationGrantRecord(String projectKey, String conversationId, CobuildConversationGrantRecord grantRecord) throws IOException;

    /**
     * Load the runtime conversation memory if it exists.
     */
    @Nullable
    CobuildRuntimeConversation getCobuildRuntimeConversation(String projectKey, String conversationId) throws IOException;

    /**
     * Save the runtime conversation memory.
     */
    void saveCobuildRuntimeConversation(String projectKey, String conversationId, CobuildRuntimeConversation runtimeConversation) throws IOException;

    /**
     * Save a compaction checkpoint for a conversation.
     */
    void saveCobuildConversationCompactionCheckpoint(String projectKey,
                                                     String conversationId,
                                                     CobuildConversationCompactionCheckpoint checkpoint) throws IOException;

    /**
     * List available compaction checkpoint sequences.
     */
    List<Long> listCobuildConversationCompactionCheckpointSequences(String projectKey,
                                                                    String conversationId) throws IOException;

    /**
     * Load a compaction checkpoint.
     */
    @Nullable
    CobuildConversationCompactionCheckpoint getCobuildConversationCompactionCheckpoint(String projectKey,
                                                                                        String conversationId,
                                                                                        long sequence) throws IOException;

    /**
     * Delete compaction checkpoints starting at the given sequence.
     */
    void deleteCobuildConversationCompactionCheckpointsFrom(String projectKey,
                                                            String conversationId,
                                                            long sequence) throws IOException;

    /**
     * Load a CoBuild plan if it exists.
     */
    @Nullable
    CobuildPlan getCobuildPlan(String projectKey, String conversationId, String planId, boolean unsafe) throws IOException;

    /**
     * Save a CoBuild plan.
     */
    void saveCobuildPlan(String projectKey, String conversationId, String planId, CobuildPlan plan) throws IOException;

    /**
     * Load a CoBuild trace if it exists.
     */
    @Nullable
    CobuildTraceRecord getCobuildTrace(String projectKey, String conversationId, String runId, boolean unsafe) throws IOException;

    /**
     * Save a CoBuild trace.
     */
    void saveCobuildTrace(String projectKey, String conversationId, String runId, CobuildTraceRecord trace) throws IOException;

    /**
     * List available trace run ids for a conversation.
     */
    List<String> listCobuildTraceRunIds(String projectKey, String conversationId, int limit) throws IOException;

    default void flushCache() {
        // Default implementation: no-op.
    }

    default void clearCache() {
        // Default implementation: no-op.
    }

    record CobuildConversationImportResult(String originalConversationId, String conversationId) {
    }
}
