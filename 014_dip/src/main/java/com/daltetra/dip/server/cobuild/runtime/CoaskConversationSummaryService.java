/*
 * Produces a conversation's PDF summary, or returns the one already active, while holding a lock
 * for that project and conversation. generate looks up the summary whose id the export service
 * reports as active. If that summary is absent, it creates a new summary record or retries an
 * existing one, publishes its first status and hands its id to the export service. If any step
 * after the record exists throws, the active summary is cleared and the summary is marked failed
 * before the exception is rethrown. recoverInterruptedSummaries takes the same lock, so recovery
 * and generation for one conversation never interleave.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoaskConversationSummaryService {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.summary");

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired
    private CoaskConversationExportService exportService;
    @Autowired
    private CoaskConversationSummaryCompletionService summaryCompletionService;

    public CobuildConversationRecord.CoaskPdfSummary generate(
            AuthCtx authCtx,
            String projectKey,
            String conversationId,
            String retrySummaryId
    ) throws Exception {
        // The lock covers the active-summary check, the creation and the export. Without it, two
        // concurrent calls could both find no active summary and each create one.
        try (AutoCloseableLock ignored = CobuildConversationUIStoreService.acquireCoaskSummaryLock(projectKey, conversationId)) {
            // This stays null until creation returns, so the catch block cleans up only when a
            // summary record really exists.
            CobuildConversationRecord.CoaskPdfSummary newSummary = null;
            try {
                CobuildConversationRecord conversation = JSON.deepCopy(
                        conversationUIStoreService.getConversationUnsafe(projectKey, conversationId)
                );
                CobuildConversationRecord.CoaskPdfSummary activeSummary = findSummary(
                        conversation,
                        exportService.getActiveSummaryId(projectKey, conversationId)
                );
                // An active summary is returned as it is, and retrySummaryId is ignored in this
                // case.
                if (activeSummary != null) {
                    return activeSummary;
                }

                // A null, empty or whitespace-only retrySummaryId creates a fresh summary titled
                // from the conversation; any other value retries the summary with that id.
                newSummary = StringUtils.isBlank(retrySummaryId)
                        ? conversationUIStoreService.createCoaskPdfSummary(
                        authCtx,
                        projectKey,
                        conversationId,
                        CobuildConversationUIStoreService.resolveConversationTitle(conversation)
                )
                        : conversationUIStoreService.retryCoaskPdfSummary(
                        authCtx,
                        projectKey,
                        conversationId,
                        retrySummaryId
                );
                // A failure to publish the status is only logged, so the export still starts.
                try {
                    summaryCompletionService.publishStatus(projectKey, authCtx.getIdentifier(), conversationId, newSummary);
                } catch (Exception e) {
                    logger.warn("Unable to publish initial Cobuild Insights summary status for summaryId=" + newSummary.id, e);
                }
                // The export gets only the project, the conversation and the new summary id; if it
                // throws, the catch below clears and fails this summary.
                exportService.export(
                        authCtx,
                        new CoaskConversationExport(projectKey, conversationId, newSummary.id)
                );
                return newSummary;
            } catch (Exception e) {
                if (newSummary != null) {
                    exportService.clearActiveSummary(projectKey, conversationId, newSummary.id);
                    summaryCompletionService.fail(authCtx, projectKey, conversationId, newSummary.id, e);
                }
                // The original exception propagates after cleanup, so callers still see why
                // generation failed.
                throw e;
            }
        }
    }

    public void recoverInterruptedSummaries(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
        try (AutoCloseableLock ignored = CobuildConversationUIStoreService.acquireCoaskSummaryLock(projectKey, conversationId)) {
            conversationUIStoreService.recoverInterruptedCoaskPdfSummaries(
                    authCtx,
                    projectKey,
                    conversationId,
                    exportService.getActiveSummaryId(projectKey, conversationId)
            );
        }
    }

    /**
     * Returns null when the conversation has no summary list, when the id is null or when nothing
     * matches. With duplicate ids, the first match wins.
     */
    private static CobuildConversationRecord.CoaskPdfSummary findSummary(
            CobuildConversationRecord conversation,
            String summaryId
    ) {
        if (conversation.coaskPdfSummaries == null || summaryId == null) {
            return null;
        }
        return conversation.coaskPdfSummaries.stream()
                .filter(summary -> summaryId.equals(summary.id))
                .findFirst()
                .orElse(null);
    }
}
