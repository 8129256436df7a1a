/*
 * Tracks tool executions that the frontend must perform and keeps a future per execution so the
 * backend can wait for the frontend's JSON result. register adds an entry with a random UUID and a
 * 15-minute timeout. resolve, cancel or cancelAll later removes the entry and completes its future
 * with the result or a cancellation object. All reads and writes of the shared in-memory list go
 * through synchronized methods. Futures are completed only after their entry has been removed, so
 * callbacks attached to the future see the list without that entry.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendSideToolExecutionService {

    /**
     * Minutes after which a still-pending future is completed with {"timedOut": true} instead of a
     * frontend result.
     */
    private static final long TOOL_RUN_TIMEOUT_MINUTES = 15;

    /**
     * Shared state for every pending execution, guarded by this service's monitor. Each lookup is
     * a linear scan, and an entry leaves the list when it is popped by resolve, cancel or
     * cancelAll, or when its future completes.
     */
    private final List<PendingFrontendSideToolExecution> pendingToolExecutions = new ArrayList<>();

    /**
     * Pairs the generated id the frontend answers with, the tool context it came from, and the
     * future that callers wait on.
     */
    public record PendingFrontendSideToolExecution(String frontendSideToolExecutionId,
                                                   CobuildTool.ToolExecutionContext executionContext,
                                                   CompletableFuture<JsonObject> future) {
    }

    /**
     * Returns the entry whose generated id matches, or null if none does; a null id matches
     * nothing, because equals(null) is false.
     */
    public synchronized PendingFrontendSideToolExecution getPendingExecution(String pendingExecutionId) {
        return this.pendingToolExecutions.stream()
                .filter(p -> p.frontendSideToolExecutionId.equals(pendingExecutionId))
                .findFirst()
                .orElse(null);
    }

    public synchronized PendingFrontendSideToolExecution register(CobuildTool.ToolExecutionContext context) {
        // At most one pending execution may exist for a given conversation, run and request
        // triple; a second registration for the same triple throws instead of replacing the first.
        if (getPendingExecution(context.conversationId(), context.runId(), context.requestId()) != null) {
            throw new IllegalArgumentException("Cannot register a pending execution request for {conversationId=%s, runId=%s, requestId=%s} because another already exists"
                    .formatted(context.conversationId(), context.runId(), context.requestId()));
        }

        // The entry is listed before the timeout and callback are attached, and register holds the
        // lock throughout, so a concurrent lookup cannot see a half-built entry.
        var pendingExecution = new PendingFrontendSideToolExecution(UUID.randomUUID().toString(), context, new CompletableFuture<>());
        pendingToolExecutions.add(pendingExecution);

        // completeOnTimeout only takes effect if nothing else completed the future first; when the
        // timer fires, the future's value becomes {"timedOut": true}.
        pendingExecution.future.completeOnTimeout(JF.obj().with("timedOut", true).get(), TOOL_RUN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        // Runs on every completion path. resolve and cancel pop the entry before completing, so
        // the pop here returns null and nothing is logged. On timeout the entry is still listed,
        // so it is removed here and the log line is written.
        pendingExecution.future.whenComplete((result,ex) -> {
            // If the confirmation is still pending in the list at this point, it should be deleted
            if (popPendingExecution(pendingExecution.frontendSideToolExecutionId) != null) {
                logger.infoV("Delete timed out execution: {conversationId=%s, runId=%s, requestId=%s}",
                        context.conversationId(), context.runId(), context.requestId());
            }
        });
        return pendingExecution;
    }

    /**
     * Matches on the generated id alone, in any conversation. Returns false and logs a warning
     * when the id is unknown or already consumed, so a second resolve of the same id is a no-op.
     */
    public boolean resolve(String frontendSideToolExecutionId, JsonObject result) {
        var confirmation = popPendingExecution(frontendSideToolExecutionId);
        if (confirmation == null) {
            logger.warn("No pending confirmation found for confirmationId=" + frontendSideToolExecutionId);
            return false;
        }
        // Completed outside the lock, because popPendingExecution releases the monitor before this
        // call, so dependent stages do not run while the list is locked.
        confirmation.future.complete(result);
        return true;
    }

    /**
     * Like the id-only overload, but the entry must also belong to the given conversation; an id
     * from another conversation is treated as not found.
     */
    public boolean resolve(String conversationId, String frontendSideToolExecutionId, JsonObject result) {
        var execution = popPendingExecution(conversationId, frontendSideToolExecutionId);
        if (execution == null) {
            logger.warn("No pending frontend-side tool execution found for conversationId=" + conversationId
                    + " executionId=" + frontendSideToolExecutionId);
            return false;
        }
        execution.future.complete(result);
        return true;
    }

    public void cancelAll(String conversationId) {
        var confirmations = removeConfirmationsForConversation(conversationId);
        // Every removed entry gets its own {"cancelled": true} object. Nothing is logged or
        // returned, and an unknown conversation simply removes nothing.
        confirmations.forEach(c -> c.future.complete(JF.obj().with("cancelled", true).get()));
    }

    public void cancel(String conversationId, String runId, String requestId) {
        // Looks the entry up by its conversation, run and request triple rather than by generated
        // id, and returns silently when nothing is pending.
        var confirmation = popPendingExecution(conversationId, runId, requestId);
        if (confirmation == null) {
            return;
        }

        confirmation.future.complete(JF.obj().with("cancelled", true).get());
        logger.info("Cancelled pending confirmation future conversationId=" + conversationId);
    }

    private synchronized PendingFrontendSideToolExecution popPendingExecution(String confirmationId) {
        var confirmation = getPendingExecution(confirmationId);
        if (confirmation != null) {
            pendingToolExecutions.remove(confirmation);
        }
        return confirmation;
    }

    /**
     * conversationId is the receiver of equals here, so a null conversationId throws
     * NullPointerException whenever the list is non-empty.
     */
    private synchronized PendingFrontendSideToolExecution popPendingExecution(String conversationId, String frontendSideToolExecutionId) {
        var execution = this.pendingToolExecutions.stream()
                .filter(candidate -> candidate.frontendSideToolExecutionId().equals(frontendSideToolExecutionId)
                        && conversationId.equals(candidate.executionContext().conversationId()))
                .findFirst()
                .orElse(null);
        if (execution != null) {
            this.pendingToolExecutions.remove(execution);
        }
        return execution;
    }


    private synchronized PendingFrontendSideToolExecution getPendingExecution(String conversationId, String runId,
                                                                              String requestId) {
        return this.pendingToolExecutions.stream()
                .filter(c -> c.executionContext.conversationId().equals(conversationId)
                        && c.executionContext.runId().equals(runId)
                        && c.executionContext.requestId().equals(requestId))
                .findFirst()
                .orElse(null);
    }

    private synchronized PendingFrontendSideToolExecution popPendingExecution(String conversationId, String runId, String requestId) {
        var confirmation = getPendingExecution(conversationId, runId, requestId);
        if (confirmation != null) {
            pendingToolExecutions.remove(confirmation);
        }
        return confirmation;
    }

    private synchronized List<PendingFrontendSideToolExecution> removeConfirmationsForConversation(String conversationId) {
        // The matches are collected into a list before removeAll, so the ArrayList is never
        // changed while it is being streamed.
        var confirmations = this.pendingToolExecutions.stream()
                .filter(p -> p.executionContext.conversationId().equals(conversationId))
                .toList();
        this.pendingToolExecutions.removeAll(confirmations);
        return confirmations;
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.confirmation");
}
