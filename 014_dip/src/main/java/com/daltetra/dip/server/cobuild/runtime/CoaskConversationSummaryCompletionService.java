/*
 * Ends a PDF summary job in one of two ways. complete stores the produced PDF through the
 * conversation store, while fail records the error and deletes any stored content. Both then push
 * the summary's state to the frontend through publishStatus, and neither lets a publishing failure
 * escape to the caller.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Persists completed summaries and publishes their status.
 */
@Service
public class CoaskConversationSummaryCompletionService {
    private static final DKULogger logger =
            DKULogger.getLogger("dku.cobuild.runtime.summary-completion");

    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private PubSubService pubSubService;

    /**
     * Errors from saving propagate to the caller. A publishing failure is only logged, since the
     * PDF is already stored by then.
     */
    public void complete(AuthCtx authCtx,
                                               CoaskConversationEnrichedExport export,
                                               File pdfFile) throws Exception {
        // The returned record reflects the stored summary, and it is this record whose state is
        // published.
        var summary = conversationUIStoreService.saveCoaskPdfSummary(
                authCtx, export.projectKey, export.conversationId, export.summaryId, pdfFile);
        try {
            publishStatus(export.projectKey, authCtx.getIdentifier(), export.conversationId, summary);
        } catch (Exception e) {
            logger.warn("Unable to publish completed Coask summary status summaryId=" + summary.id, e);
        }
    }

    /**
     * Marks the error, deletes the content, then reloads the conversation so the persisted state
     * is what gets published. Nothing is published if the summary record is not found. If any step
     * fails, the remaining steps are skipped.
     */
    public void fail(AuthCtx authCtx,
                                               String projectKey, String conversationId, String summaryId,
                                               Exception cause) {
        try {
            conversationUIStoreService.markCoaskPdfSummaryError(
                    authCtx, projectKey, conversationId, summaryId, cause);
            conversationUIStoreService.deleteCoaskPdfSummaryContent(projectKey, conversationId, summaryId);
            var summary = findSummary(
                    conversationUIStoreService.getConversationUnsafe(projectKey, conversationId),
                    summaryId);
            if (summary != null) publishStatus(projectKey, authCtx.getIdentifier(), conversationId, summary);
        } catch (Exception persistenceFailure) {
            // The persistence failure is attached to the original cause instead of being thrown,
            // so the caller still sees the job's own exception.
            cause.addSuppressed(persistenceFailure);
        }
    }

    /**
     * Copies five summary fields into a payload that is addressed by project, user login and
     * conversation.
     */
    public void publishStatus(String projectKey,
                                                String userLogin,
                                                String conversationId,
                                                CobuildConversationRecord.CoaskPdfSummary summary) {
        var payload = new CobuildBackendToFrontendPayload.CoaskSummaryStatusPayload();
        payload.summaryId = summary.id;
        payload.messageId = summary.messageId;
        payload.documentName = summary.documentName;
        payload.status = summary.status;
        payload.error = summary.error;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, userLogin, conversationId, payload));
    }

    /**
     * Returns the first summary with a matching ID, or null when the list is absent or has no
     * match.
     */
    private static CobuildConversationRecord.CoaskPdfSummary findSummary(CobuildConversationRecord conversation, String summaryId) {
        if (conversation.coaskPdfSummaries == null) return null;
        return conversation.coaskPdfSummaries.stream()
                .filter(summary -> summaryId.equals(summary.id)).findFirst().orElse(null);
    }
}
