/*
 * Declares storage for conversations and the per-user state, access grants, runtime state,
 * compaction checkpoints, plans and run traces attached to them, all addressed by project key plus
 * conversation id, with most operations declaring IOException. Getters marked @Nullable may return
 * null, and several of them take a create flag. Default methods give implementations that lack
 * pinning, summaries, folder export or import, or copying a fallback made of empty results,
 * no-ops, nulls or UnsupportedOperationException. flushCache and clearCache do nothing unless
 * overridden.
 */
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

public interface CobuildDAO {

  /**
   * May return null, and saving a null id is allowed by the signature below.
   */
  public @Nullable String getCurrentConversationIdForUser(String userLogin, String projectKey) throws IOException;
  public void saveCurrentConversationIdForUser(String userLogin, String projectKey, @Nullable String conversationId) throws IOException;
  /**
   * By default no conversation is reported as pinned and the setter below ignores changes, so pins
   * do not persist unless both methods are overridden.
   */
  default Set<String> getPinnedConversationIdsForUser(String userLogin, String projectKey) throws IOException {
    return Set.of();
  }
  default void setConversationPinned(String userLogin, String projectKey, String conversationId,
      boolean pinned) throws IOException {}
  /**
   * Passes create as false, and any non-null record returned counts as existing.
   */
  default boolean conversationExists(String projectKey, String conversationId) throws IOException {
    return getCobuildConversation(projectKey, conversationId, false) != null;
  }
  public @Nullable CobuildConversationRecord getCobuildConversation(String projectKey, String conversationId, boolean create) throws IOException;
  public void saveCobuildConversation(String projectKey, String conversationId, CobuildConversationRecord conversation) throws IOException;
  /**
   * The summary defaults throw UnsupportedOperationException on save and open, while deleting
   * summary content silently does nothing.
   */
  default void saveCoaskConversationSummary(
      String projectKey,
      String conversationId,
      String summaryId,
      File source) throws IOException {
    throw new UnsupportedOperationException("Cobuild Insights conversation summary storage is unavailable");
  }
  default InputStream openCoaskConversationSummary(
      String projectKey,
      String conversationId,
      String summaryId) throws IOException {
    throw new UnsupportedOperationException("Cobuild Insights conversation summary storage is unavailable");
  }
  default void deleteCoaskConversationSummaryContent(
      String projectKey,
      String conversationId,
      String summaryId) throws IOException {}
  public List<CobuildConversationListItem> listConversationsForUser(String userLogin, String projectKey) throws IOException;
  public List<String> listAllConversationIdsForProject(String projectKey) throws IOException;
  public void deleteCobuildConversation(String projectKey, String conversationId) throws IOException;
  public String cloneCobuildConversation(String projectKey, String conversationId) throws IOException;
  /**
   * By default nothing is written to the stream, and the no-zip variant below writes nothing to
   * targetFs.
   */
  default void exportCobuildConversationFolder(
      String projectKey,
      String conversationId,
      OutputStream outputStream) throws IOException {
  }
  default void exportCobuildConversationFolderNoZip(
      String projectKey,
      String conversationId,
      ReadWriteFS targetFs,
      RelFile dstRoot) throws IOException {
  }
  /**
   * The default returns null rather than a result, so callers relying on it must handle null.
   */
  default CobuildConversationImportResult importCobuildConversationFolder(
      String projectKey,
      String userLogin,
      InputStream inputStream) throws IOException {
    return null;
  }
  default void importCobuildConversationFolderNoZip(
      String projectKey,
      String userLogin,
      File conversationDir,
      boolean remapConversationOwner) throws IOException {
  }
  /**
   * The default returns null and copies nothing.
   */
  default String copyCobuildConversation(
      String projectKey,
      String sourceConversationId,
      String targetConversationId,
      String userLogin) throws IOException {
    return null;
  }

  public @Nullable CobuildConversationGrantRecord getCobuildConversationGrantRecord(String projectKey, String conversationId) throws IOException;
  public void saveCobuildConversationGrantRecord(String projectKey, String conversationId, CobuildConversationGrantRecord grantRecord) throws IOException;

  public @Nullable CobuildRuntimeConversation getCobuildRuntimeConversation(String projectKey, String conversationId) throws IOException;
  public void saveCobuildRuntimeConversation(String projectKey, String conversationId, CobuildRuntimeConversation runtimeConversation) throws IOException;
  /**
   * Checkpoints are keyed within a conversation by a long throughMessageSequence, which the list,
   * get and delete methods below also use.
   */
  public void saveCobuildConversationCompactionCheckpoint(
      String projectKey,
      String conversationId,
      CobuildConversationCompactionCheckpoint checkpoint) throws IOException;
  public List<Long> listCobuildConversationCompactionCheckpointSequences(String projectKey, String conversationId) throws IOException;
  public @Nullable CobuildConversationCompactionCheckpoint getCobuildConversationCompactionCheckpoint(
      String projectKey,
      String conversationId,
      long throughMessageSequence) throws IOException;
  public void deleteCobuildConversationCompactionCheckpointsFrom(
      String projectKey,
      String conversationId,
      long throughMessageSequence) throws IOException;

  public @Nullable CobuildPlan getCobuildPlan(String projectKey, String conversationId, String planId, boolean create) throws IOException;
  public void saveCobuildPlan(String projectKey, String conversationId, String planId, CobuildPlan plan) throws IOException;

  public @Nullable CobuildTraceRecord getCobuildTrace(String projectKey, String conversationId, String runId, boolean create) throws IOException;
  public void saveCobuildTrace(String projectKey, String conversationId, String runId, CobuildTraceRecord trace) throws IOException;
  public List<String> listCobuildTraceRunIds(String projectKey, String conversationId, int limit) throws IOException;

  default void flushCache() {}
  default void clearCache() {}

  /**
   * Returned by importCobuildConversationFolder and holding both the original conversation id and
   * the resulting one; the default import returns null instead of an instance.
   */
  record CobuildConversationImportResult(String originalConversationId, String conversationId) {
  }
}
