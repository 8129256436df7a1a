package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.ToolExecutionContext;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tracks in-flight "ask question to user" requests so that a blocked tool call can be resumed
 * when the user answers.
 *
 * <p>{@link #askBlocking}:</p>
 * <ol>
 *   <li>Calls {@link #register}, which generates a unique {@code questionId}, creates a
 *       {@link CompletableFuture}, stores the pending question keyed by questionId and by
 *       execution (conversation, run, request), and returns it</li>
 *   <li>Records the request in the conversation and publishes a
 *       {@link CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload}</li>
 *   <li>Blocks on {@code future.get()} until the user answers, the question is cancelled, or it times out</li>
 * </ol>
 *
 * <p>{@link #resolve} completes the future with a {@link QuestionResponse}, unblocking the tool call.</p>
 */
@Service
public class CobuildAskQuestionToUserService {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.question");

    /**
     * Maximum time to wait for the user to answer a question before it is canceled.
     */
    private static final long QUESTION_TIMEOUT_HOURS = 24;

    @Autowired
    private CobuildConversationUIStoreService cobuildConversationUIStoreService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private CobuildRunTimingService runTimingService;

    // --------------------------------------------------------------------------------------------
    // Registry: tracks pending questions
    // --------------------------------------------------------------------------------------------

    /** Map of questionId → PendingQuestion, for pending question lookups. */
    private final Map<String, PendingQuestion> pendingQuestionsById = new HashMap<>();

    /** Map of execution identity → PendingQuestion, so one execution cannot have more than one pending question. */
    private final Map<PendingQuestionKey, PendingQuestion> pendingQuestionsByExecution = new HashMap<>();

    /**
     * Both maps are plain HashMaps, so every read and write of them goes through a method
     * synchronized on this instance.
     */
    public synchronized PendingQuestion findPendingQuestion(String questionId) {
        return pendingQuestionsById.get(questionId);
    }

    public synchronized boolean hasPendingQuestion(String conversationId, String questionId) {
        PendingQuestion question = pendingQuestionsById.get(questionId);
        // This is false for an id that belongs to another conversation, so a question id alone
        // does not reach a different conversation's question.
        return question != null && conversationId.equals(question.executionContext().conversationId());
    }

    // --------------------------------------------------------------------------------------------
    // Public API
    // --------------------------------------------------------------------------------------------

    private synchronized void checkQuestionDoesNotExist(PendingQuestionKey key) {
        // One execution, identified by (conversation, run, request), may hold at most one pending
        // question; a second registration throws.
        if (!pendingQuestionsByExecution.containsKey(key)) {
            return;
        }
        throw new IllegalArgumentException("Cannot register a pending question for " +
            "{conversationId=%s, runId=%s, requestId=%s} because another already exists".formatted(
            key.conversationId(), key.runId(), key.requestId()));
    }

    /**
     * Registers a new pending question with the given executionContext and a generated questionId.
     *
     * @param executionContext the execution context of the tool call asking the question
     * @return the registered pending question
     */
    public PendingQuestion register(ToolExecutionContext executionContext) {
        PendingQuestion question = createAndRegisterQuestion(executionContext);
        // After 24 hours the future completes normally with a canceled response (rejected, no
        // answers), so askBlocking returns instead of throwing.
        question.future().completeOnTimeout(QuestionResponse.canceled(question.questionId()),
            QUESTION_TIMEOUT_HOURS,
            TimeUnit.HOURS);
        // This runs on every completion. resolve and cancelAll remove the question before
        // completing it, so removeQuestion returns null for them and the callback stops. Only a
        // timeout, or a completion made directly on the future, gets past this point.
        question.future().whenComplete((result, ex) -> {
            if (removeQuestion(question.questionId()) == null) {
                return;
            }
            if (ex != null) {
                logger.warnV("Question to user completed exceptionally: {conversationId=%s, runId=%s, requestId=%s}",
                    executionContext.conversationId(), executionContext.runId(), executionContext.requestId());
            } else {
                logger.infoV("User question timed out: {conversationId=%s, runId=%s, requestId=%s}",
                    executionContext.conversationId(), executionContext.runId(), executionContext.requestId());
                // Only the timeout path records and broadcasts from here; cancelAll does its own
                // recording before it completes the future.
                recordAndBroadcastQuestionResponse(executionContext.authCtx(), question, result);
            }
        });
        return question;
    }

    /**
     * Asks a question to the user and blocks until the matching response is resolved.
     */
    public QuestionResponse askBlocking(ToolExecutionContext executionContext,
                                        QuestionRequest request) throws Exception {
        // The question is registered before it is broadcast, so an answer that arrives right after
        // publishing finds it.
        PendingQuestion question = register(executionContext);
        try {
            recordAndBroadcastQuestionRequest(question, request);
            // This blocks the tool call for up to 24 hours; the timeout guarantees it eventually
            // returns.
            return question.future().get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Question to user was interrupted.");
        } catch (ExecutionException e) {
            logger.error("Question to user failed", e);
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new RuntimeException("Question to user failed: " + message, e);
        } finally {
            // A question left unanswered by a failed broadcast or an interrupt is unregistered;
            // answer, cancel and timeout have removed it already. The waiting flag set during the
            // broadcast is cleared on every outcome.
            if (!question.future().isDone()) {
                removeQuestion(question.questionId());
            }
            cobuildConversationUIStoreService.setConversationWaiting(executionContext.authCtx(),
                executionContext.conversationScopeKey(),
                executionContext.conversationId(),
                executionContext.runId(),
                false);
        }
    }

    /**
     * Resolves a pending question with the user's response.
     *
     * @param questionId     the questionId of the pending request
     * @param response       the user's response (answers + whether rejected)
     * @return {@code true} if a pending question was found and resolved
     */
    public boolean resolve(String questionId, QuestionResponse response) {
        // The question is removed before completion, so only the first resolver of a given id
        // returns true. A second answer, or an answer after a timeout or cancel, gets false.
        PendingQuestion question = removeQuestion(questionId);

        if (question == null) {
            logger.warn("No pending question found for questionId=" + questionId);
            return false;
        }
        // The whenComplete callback may run on this thread. It finds the question already removed
        // and does nothing.
        question.future().complete(response);
        return true;
    }

    /**
     * The conversation check and the removal happen under one lock. A mismatched conversation
     * leaves the question pending and returns false.
     */
    public synchronized boolean resolve(String conversationId, String questionId, QuestionResponse response) {
        PendingQuestion question = pendingQuestionsById.get(questionId);
        if (question == null || !conversationId.equals(question.executionContext().conversationId())) {
            logger.warn("No pending question found for conversationId=" + conversationId + " questionId=" + questionId);
            return false;
        }
        // removeQuestion is also synchronized; the monitor is reentrant, so this does not block.
        removeQuestion(questionId);
        question.future().complete(response);
        return true;
    }

    /**
     * Cancels all pending questions for a given conversationId.
     */
    public void cancelAll(String conversationId) {
        // Questions are removed under the lock, and recording and broadcasting happen outside it.
        List<PendingQuestion> questions = removeQuestionsForConversation(conversationId);
        questions.forEach(question -> {
            QuestionResponse response = QuestionResponse.canceled(question.questionId);
            // The response event is recorded before completion, so it is in the conversation
            // before the blocked tool call resumes.
            recordAndBroadcastQuestionResponse(question.executionContext().authCtx(), question, response);
            question.future().complete(response);
        });
    }

    private void recordAndBroadcastQuestionResponse(AuthCtx authCtx,
                                                    PendingQuestion question,
                                                    @NonNull QuestionResponse response) {
        ToolExecutionContext context = question.executionContext();
        CobuildFrontendPayload.AskQuestionToUserResponsePayload frontendPayload = new CobuildFrontendPayload.AskQuestionToUserResponsePayload();
        frontendPayload.questionId = response.questionId();
        frontendPayload.rejected = response.rejected();
        frontendPayload.answers = response.answers();
        frontendPayload.usedCustomAnswer = response.usedCustomAnswer();
        frontendPayload.frontendId = context.frontendId();

        CobuildConversationRecord.Event.AskQuestionToUserResponseEvent event =
            new CobuildConversationRecord.Event.AskQuestionToUserResponseEvent(frontendPayload);
        cobuildConversationUIStoreService.appendEventIgnoringErrors(context.conversationScopeKey(),
            context.conversationId(),
            authCtx,
            event,
            null,
            "AskQuestionToUserResponseEvent");

        CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload wsPayload = new CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload(frontendPayload);
        // Publishing goes to the DSS user of the given context. For timeouts and cancelAll, that
        // is the context of the tool call that asked.
        String user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(context.conversationScopeKey(), user, context.conversationId(), wsPayload));
    }

    private void recordAndBroadcastQuestionRequest(PendingQuestion question, QuestionRequest request) throws Exception {
        ToolExecutionContext context = question.executionContext();
        Long turnDurationMs = runTimingService.elapsedMs(context.conversationId(), context.runId());
        CobuildConversationRecord.Event.AskQuestionToUserRequestEvent event = new CobuildConversationRecord.Event.AskQuestionToUserRequestEvent(
            question.questionId(),
            request.title(),
            request.predefinedAnswers(),
            request.allowCustomAnswer(),
            request.allowMultipleAnswers(),
            request.selectFirstAnswerByDefault(),
            context.frontendId(),
            turnDurationMs
        );
        // Unlike the response path, errors here propagate, so askBlocking fails before the
        // conversation is marked as waiting.
        cobuildConversationUIStoreService.appendEvent(context.conversationScopeKey(),
            context.conversationId(),
            context.authCtx(),
            event,
            null);
        cobuildConversationUIStoreService.setConversationWaiting(context.authCtx(),
            context.conversationScopeKey(),
            context.conversationId(),
            context.runId(),
            true);

        CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload payload = new CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload(question.questionId(),
            request.title(),
            request.predefinedAnswers(),
            request.allowCustomAnswer(),
            request.allowMultipleAnswers(),
            request.selectFirstAnswerByDefault(),
            context.frontendId(),
            turnDurationMs);
        String user = context.authCtx().getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(context.conversationScopeKey(),
            user,
            context.conversationId(),
            payload));
    }

    private synchronized PendingQuestion createAndRegisterQuestion(ToolExecutionContext executionContext) {
        PendingQuestionKey key = PendingQuestionKey.from(executionContext);
        // The check and both puts run under the same lock, so two concurrent registrations for one
        // execution cannot both succeed.
        checkQuestionDoesNotExist(key);
        PendingQuestion question = new PendingQuestion(UUID.randomUUID().toString(),
            executionContext,
            new CompletableFuture<>());
        pendingQuestionsById.put(question.questionId(), question);
        pendingQuestionsByExecution.put(key, question);
        return question;
    }

    private synchronized PendingQuestion removeQuestion(String questionId) {
        PendingQuestion question = pendingQuestionsById.remove(questionId);
        if (question != null) {
            // Both maps must always hold the same set of questions; removing by id also frees the
            // execution slot.
            pendingQuestionsByExecution.remove(PendingQuestionKey.from(question.executionContext()));
        }
        return question;
    }

    private synchronized List<PendingQuestion> removeQuestionsForConversation(String conversationId) {
        // toList() takes a snapshot, so removing entries in the loop below does not modify the
        // stream source while it is being read.
        List<PendingQuestion> questions = pendingQuestionsById.values().stream()
            .filter(q -> q.executionContext().conversationId().equals(conversationId))
            .toList();
        questions.forEach(question -> {
            pendingQuestionsById.remove(question.questionId());
            pendingQuestionsByExecution.remove(PendingQuestionKey.from(question.executionContext()));
        });
        return questions;
    }


    // ============================================================================================
    // Types
    // ============================================================================================

    /**
     * Request for a user question.
     */
    public record QuestionRequest(String title, List<String> predefinedAnswers, boolean allowCustomAnswer, boolean allowMultipleAnswers, boolean selectFirstAnswerByDefault) {}

    /**
     * Response from the user for a question request
     * @param questionId        the questionId of the question to respond to
     * @param rejected          whether the user rejected the question
     * @param answers      the answers selected by the user (empty if rejected)
     * @param usedCustomAnswer whether the user used a custom answer
     * @param uiContext        optional UI context sent with the response
     */
    public record QuestionResponse(String questionId, boolean rejected, List<String> answers, boolean usedCustomAnswer, @Nullable UiContext uiContext) {
        public static QuestionResponse canceled(String questionId) {
            // A cancel is reported as a rejection with no answers and no UI context.
            return new QuestionResponse(questionId, true, List.of(), false, null);
        }
    }
    public record PendingQuestion(
            String questionId,
            ToolExecutionContext executionContext,
            CompletableFuture<QuestionResponse> future) {}

    /**
     * The key leaves out the questionId; it identifies the tool call, not the question.
     */
    private record PendingQuestionKey(String conversationId, String runId, String requestId) {
        static PendingQuestionKey from(ToolExecutionContext context) {
            return new PendingQuestionKey(context.conversationId(), context.runId(), context.requestId());
        }
    }

}
