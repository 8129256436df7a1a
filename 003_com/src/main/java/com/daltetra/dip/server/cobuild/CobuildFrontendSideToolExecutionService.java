/*
 * Keeps an in-memory list of tool calls whose action runs on the front end. Each entry has a
 * random UUID and a future that a waiting caller can block on. register adds an entry and arms a
 * 15-minute timeout; resolve completes it with the front end's result, while cancel and cancelAll
 * complete it with a {"cancelled": true} object. Each completing path in this class removes the
 * entry before completing the future, so the whenComplete cleanup only finds an entry when the
 * future finished another way, such as the timeout. Access to the list goes through synchronized
 * methods on this instance.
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
     * Delay after which register completes an unresolved future with {"timedOut": true}.
     */
    private static final long TOOL_RUN_TIMEOUT_MINUTES = 15L;

    /**
     * Pairs the generated id sent to the front end with the tool's context and the future that its
     * result will complete.
     */
    public record PendingFrontendSideToolExecution(
            String frontendSideToolExecutionId,
            CobuildTool.ToolExecutionContext executionContext,
            CompletableFuture<JsonObject> future) {}



    /**
     * Holds tool calls that delegate execution of tool action to front-end
     * and implicitly waits for a result.
     * This should be short-lived and never persisted.
     */
    private final List<PendingFrontendSideToolExecution> pendingToolExecutions;

    public CobuildFrontendSideToolExecutionService() {
        this.pendingToolExecutions = new ArrayList<>();
    }

    /**
     * Linear search by generated id; returns null when no entry matches, including for a null id,
     * since equals(null) is false.
     */
    public synchronized PendingFrontendSideToolExecution getPendingExecution(String pendingExecutionId) {
        return pendingToolExecutions.stream()
                .filter(p -> p.frontendSideToolExecutionId.equals(pendingExecutionId))
                .findFirst()
                .orElse(null);
    }

    public synchronized PendingFrontendSideToolExecution register(CobuildTool.ToolExecutionContext context) {
        // At most one pending entry may exist per (conversationId, runId, requestId) triple; a
        // second registration for the same triple throws instead of replacing the first.
        if (getPendingExecution(context.conversationId(), context.runId(), context.requestId()) != null) {
            throw new IllegalArgumentException(
                    ("Cannot register a pending execution request for {conversationId=%s, runId=%s, requestId=%s} because" +
                            " another already exists").formatted(context.conversationId(), context.runId(), context.requestId()));
        }

        var pendingExecution = new PendingFrontendSideToolExecution(
                UUID.randomUUID().toString(), context, new CompletableFuture<>());

        this.pendingToolExecutions.add(pendingExecution);

        // completeOnTimeout supplies a value rather than an exception, so a waiter sees a normal
        // result containing timedOut and has to check for it.
        pendingExecution.future.completeOnTimeout(
                JF.obj().with("timedOut", true).get(), TOOL_RUN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        // Always delete the pending execution regardless of the result
        pendingExecution.future.whenComplete((result, ex) -> {
            // Null when resolve, cancel or cancelAll already removed the entry, so the log below
            // only fires for completions made outside those methods, such as the timeout.
            var deleted = popPendingExecution(pendingExecution.frontendSideToolExecutionId);
            if (deleted != null) {
                logger.infoV("Delete timed out execution: {conversationId=%s, runId=%s, requestId=%s}",
                        context.conversationId(), context.runId(), context.requestId());
            }
        });
        return pendingExecution;
    }

    /**
     * Returns false without completing anything when the id is unknown, for example after the
     * timeout or a cancel already removed it; a second resolve for the same id also returns false.
     */
    public boolean resolve(String frontendSideToolExecutionId, JsonObject result) {
        var confirmation = popPendingExecution(frontendSideToolExecutionId);
        if (confirmation == null) {
            logger.warn("No pending confirmation found for confirmationId=" + frontendSideToolExecutionId);
            return false;
        }
        confirmation.future.complete(result);
        return true;
    }

    /**
     * Removes every pending entry of the conversation in one locked step, then completes each
     * future outside the lock; a conversation with no entries does nothing.
     */
    public void cancelAll(String conversationId) {
        var confirmations = removeConfirmationsForConversation(conversationId);
        confirmations.forEach(c -> c.future.complete(JF.obj().with("cancelled", true).get()));
    }

    /**
     * Has no effect when no entry matches the triple, so cancelling twice or after resolve only
     * returns.
     */
    public void cancel(String conversationId, String runId, String requestId) {
        var confirmation = popPendingExecution(conversationId, runId, requestId);
        if (confirmation == null) {
            return;
        }

        confirmation.future.complete(JF.obj().with("cancelled", true).get());
        logger.info("Cancelled pending confirmation future conversationId=" + conversationId);
    }


    private synchronized PendingFrontendSideToolExecution popPendingExecution(String confirmationId) {
        // Delete the pending call before completing it
        var confirmation = getPendingExecution(confirmationId);
        if (confirmation != null) pendingToolExecutions.remove(confirmation);
        return confirmation;
    }

    /**
     * Matches on all three ids of the context; used for the duplicate check in register and by
     * cancel.
     */
    private synchronized PendingFrontendSideToolExecution getPendingExecution(
            String conversationId,
            String runId,
            String requestId
    ) {
        return pendingToolExecutions.stream()
                .filter(c -> c.executionContext.conversationId().equals(conversationId)
                          && c.executionContext.runId().equals(runId)
                          && c.executionContext.requestId().equals(requestId))
                .findFirst()
                .orElse(null);
    }


    private synchronized PendingFrontendSideToolExecution popPendingExecution(
            String conversationId,
            String runId,
            String requestId
    ) {
        // Delete the pending call before completing it
        var confirmation = getPendingExecution(conversationId, runId, requestId);
        if (confirmation != null) pendingToolExecutions.remove(confirmation);
        return confirmation;
    }

    /**
     * Collects the matches into a list first, so removeAll does not change the list while it is
     * being streamed.
     */
    private synchronized List<PendingFrontendSideToolExecution> removeConfirmationsForConversation(String conversationId
    ) {
        List<PendingFrontendSideToolExecution> confirmations = pendingToolExecutions.stream()
                .filter(p -> p.executionContext.conversationId().equals(conversationId))
                .toList();
        pendingToolExecutions.removeAll(confirmations);
        return confirmations;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.confirmation");
}
