/*
 * Keeps track of questions that tool runs ask the user, and lets a tool thread block until the
 * frontend answers. Each pending question is indexed twice under the instance lock: by a random
 * id, and by its (conversationId, runId, requestId) triple. Every removal path clears both
 * entries. askBlocking registers a question, stores and publishes the request, then waits on the
 * future. resolve delivers answers, cancelAll delivers cancellations, and a 24-hour timeout fills
 * in a canceled response. Timeout and cancel responses are stored and published here, while
 * resolve only completes the future.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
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
 * Server-scoped registry of pending questions asked to the user by cobuild
 * tools, waiting for an answer from the frontend.
 */
@Service
public class CobuildAskQuestionToUserService {
    /**
     * Passed to completeOnTimeout in register; after 24 hours the future completes with a canceled
     * response, which also bounds the otherwise untimed wait in askBlocking.
     */
    private static final long QUESTION_TIMEOUT_HOURS = 24;

    @Autowired
    private CobuildConversationUIStoreService cobuildConversationUIStoreService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private CobuildRunTimingService runTimingService;

    /**
     * Both maps are plain HashMaps, so they are only touched inside synchronized methods and must
     * always hold the same set of questions.
     */
    private final Map<String, PendingQuestion> pendingQuestionsById = new HashMap<>();
    /**
     * Allows at most one pending question per execution triple; checkQuestionDoesNotExist rejects
     * a second one.
     */
    private final Map<PendingQuestionKey, PendingQuestion> pendingQuestionsByExecution = new HashMap<>();

    /**
     * A single tracked question-to-user: its questionId, the tool context from
     * which it originated, and the future completed with the user's response.
     *
     * <p>
     * Returned by {@link #register}, which already attaches the completion
     * handling on the future.
     */
    public record PendingQuestion(String questionId, CobuildTool.ToolExecutionContext executionContext,
            CompletableFuture<QuestionResponse> future) {
    }

    /**
     * The same fields are copied into both the stored request event and the published request
     * payload.
     */
    public record QuestionRequest(String title, List<String> predefinedAnswers, boolean allowCustomAnswer,
            boolean allowMultipleAnswers, boolean selectFirstAnswerByDefault) {
    }

    /**
     * User's answer to a pending question.
     */
    public record QuestionResponse(String questionId, boolean rejected, List<String> answers,
            boolean usedCustomAnswer, @Nullable UiContext uiContext) {

        /**
         * Used for both timeouts and cancelAll: rejected is true, there are no answers, no custom
         * answer and no UI context.
         */
        public static QuestionResponse canceled(String questionId) {
            return new QuestionResponse(questionId, true, List.of(), false, null);
        }
    }

    /**
     * Record equality makes two keys built from the same context fields match in the map.
     */
    private record PendingQuestionKey(String conversationId, String runId, String requestId) {
        static PendingQuestionKey from(ToolExecutionContext context) {
            return new PendingQuestionKey(context.conversationId(), context.runId(), context.requestId());
        }
    }

    /**
     * Looks up a pending question by its id. Returns {@code null} when no question
     * matches.
     */
    public synchronized PendingQuestion findPendingQuestion(String questionId) {
        return pendingQuestionsById.get(questionId);
    }

    /**
     * Called from createAndRegisterQuestion while that method already holds the lock; Java
     * monitors are reentrant.
     */
    private synchronized void checkQuestionDoesNotExist(PendingQuestionKey key) {
        if (pendingQuestionsByExecution.containsKey(key)) {
            throw new IllegalArgumentException(
                    "Cannot register a pending question for {conversationId=%s, runId=%s, requestId=%s} because another already exists"
                            .formatted(key.conversationId(), key.runId(), key.requestId()));
        }
    }

    /**
     * Registers a pending question for the given tool context. The returned
     * record's future is completed when the question is answered, canceled, or
     * timed out after 24h. Call {@link #askBlocking} to perform the blocking wait
     * directly.
     */
    public PendingQuestion register(ToolExecutionContext context) {
        // Registration runs first, so a duplicate triple throws before any timeout or completion
        // handler is attached.
        PendingQuestion question = createAndRegisterQuestion(context);
        QuestionResponse defaultResponse = QuestionResponse.canceled(question.questionId);
        // A normal answer that arrives before the timeout wins, because completeOnTimeout only
        // completes a future that is still incomplete.
        question.future.completeOnTimeout(defaultResponse, QUESTION_TIMEOUT_HOURS, TimeUnit.HOURS);
        question.future.whenComplete((result, ex) -> {
            // A null result means resolve, cancelAll or the askBlocking cleanup already removed
            // the question, and cancelAll already published its response. Returning here avoids a
            // second publish.
            if (removeQuestion(question.questionId) == null) {
                return;
            }
            if (ex != null) {
                logger.warnV("Question to user completed exceptionally: {conversationId=%s, runId=%s, requestId=%s}",
                        context.conversationId(), context.runId(), context.requestId());
            } else {
                // resolve and cancelAll remove the question before completing it. So within this
                // class, the only normal completion that finds it still registered is the timeout
                // default.
                logger.infoV("User question timed out: {conversationId=%s, runId=%s, requestId=%s}",
                        context.conversationId(), context.runId(), context.requestId());
                // The timeout response is stored and published like a user cancellation, so the UI
                // sees the question as rejected.
                recordAndBroadcastQuestionResponse(context.authCtx(), question, result);
            }
        });
        return question;
    }

    /**
     * Registers a pending question, broadcasts it to the UI, then blocks until the
     * user responds or the question times out.
     */
    public QuestionResponse askBlocking(ToolExecutionContext context, QuestionRequest request) throws Exception {
        // If register throws on a duplicate triple, this happens before the try block, so the
        // waiting flag is not touched.
        PendingQuestion question = register(context);
        try {
            // Stores the request, sets the waiting flag and publishes. If any step throws, the
            // finally block below still unregisters the question and clears the flag.
            recordAndBroadcastQuestionRequest(question, request);
            // get() has no timeout of its own; the 24-hour completeOnTimeout guarantees it returns
            // with at least a canceled response.
            return question.future().get();
        } catch (InterruptedException e) {
            // Restores the interrupt status that get() cleared, so callers up the stack can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Question to user was interrupted.");
        } catch (ExecutionException e) {
            logger.error("Question to user failed", e);
            // Prefers the cause's message, since ExecutionException mainly wraps the real failure.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new RuntimeException("Question to user failed: " + message, e);
        } finally {
            // A question left unanswered by a failed broadcast or an interrupt is unregistered;
            // answer, cancel and timeout have removed it already. Clears the waiting flag on every
            // outcome: answer, timeout, interrupt or failure.
            if (!question.future().isDone()) {
                removeQuestion(question.questionId());
            }
            cobuildConversationUIStoreService.setConversationWaiting(context.authCtx(), context.projectKey(),
                    context.conversationId(), context.runId(), false);
        }
    }

    /**
     * Completes the matching pending-question future with {@code response}.
     * Returns {@code true} when a pending question was found.
     */
    public boolean resolve(String questionId, QuestionResponse response) {
        // Removing before completing makes the whenComplete handler from register find nothing and
        // return, so resolve publishes no response itself.
        PendingQuestion question = removeQuestion(questionId);
        if (question == null) {
            logger.warn("No pending question found for questionId=" + questionId);
            return false;
        }
        question.future.complete(response);
        return true;
    }

    /**
     * Completes all pending-question futures for a conversation with a cancellation
     * marker and records a cancelation UI event.
     */
    public void cancelAll(String conversationId) {
        // The removal is done under the lock, while storing, publishing and completing run outside
        // it to keep the lock short.
        List<PendingQuestion> questions = removeQuestionsForConversation(conversationId);
        for (PendingQuestion question : questions) {
            QuestionResponse response = QuestionResponse.canceled(question.questionId);
            // The cancellation is recorded and published before the future completes, so the UI
            // receives it before the waiting tool thread resumes.
            recordAndBroadcastQuestionResponse(question.executionContext().authCtx(), question, response);
            question.future.complete(response);
        }
    }

    // ---------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------

    private void recordAndBroadcastQuestionResponse(AuthCtx authCtx, PendingQuestion question,
            @NonNull QuestionResponse response) {
        // The stored event and the published payload share one framePayload built from the
        // response. uiContext is not copied into it.
        ToolExecutionContext context = question.executionContext();
        // Persist the response into the conversation record (alongside the request).
        CobuildFrontendPayload.AskQuestionToUserResponsePayload framePayload = new CobuildFrontendPayload.AskQuestionToUserResponsePayload();
        framePayload.questionId = response.questionId();
        framePayload.rejected = response.rejected();
        framePayload.answers = response.answers();
        framePayload.usedCustomAnswer = response.usedCustomAnswer();
        framePayload.frontendId = context.frontendId();
        Event.AskQuestionToUserResponseEvent event = new Event.AskQuestionToUserResponseEvent(framePayload);
        cobuildConversationUIStoreService.appendEventIgnoringErrors(context.projectKey(), context.conversationId(),
                authCtx, event, null, "AskQuestionToUserResponseEvent");

        CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload payload = new CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload(
                framePayload);
        // The update is addressed to the user associated with the auth context passed in, which is
        // the context's own authCtx in both callers.
        String user = authCtx.getAssociatedDSSUser();
        pubSubService
                .publish(new CobuildStreamUpdateEvent(context.projectKey(), user, context.conversationId(), payload));
    }

    private void recordAndBroadcastQuestionRequest(PendingQuestion question, QuestionRequest request) throws Exception {
        ToolExecutionContext context = question.executionContext();
        // Snapshot the elapsed run time into the request record.
        Long turnDurationMs = runTimingService.elapsedMs(context.conversationId(), context.runId());
        Event.AskQuestionToUserRequestEvent event = new Event.AskQuestionToUserRequestEvent(question.questionId(),
                request.title(), request.predefinedAnswers(), request.allowCustomAnswer(),
                request.allowMultipleAnswers(), request.selectFirstAnswerByDefault(), context.frontendId(),
                turnDurationMs);
        // Unlike the response path, this uses appendEvent, so a failure here propagates to
        // askBlocking before the waiting flag is set or anything is published.
        cobuildConversationUIStoreService.appendEvent(context.projectKey(), context.conversationId(),
                context.authCtx(), event, null);
        // Set to true only here; askBlocking's finally block sets it back to false on every
        // outcome.
        cobuildConversationUIStoreService.setConversationWaiting(context.authCtx(), context.projectKey(),
                context.conversationId(), context.runId(), true);
        CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload payload = new CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload(
                question.questionId(), request.title(), request.predefinedAnswers(), request.allowCustomAnswer(),
                request.allowMultipleAnswers(), request.selectFirstAnswerByDefault(), context.frontendId(),
                turnDurationMs);
        String user = context.authCtx().getAssociatedDSSUser();
        pubSubService
                .publish(new CobuildStreamUpdateEvent(context.projectKey(), user, context.conversationId(), payload));
    }

    private synchronized PendingQuestion createAndRegisterQuestion(ToolExecutionContext context) {
        // The existence check and both puts happen in one synchronized method, so two concurrent
        // registrations for the same triple cannot both pass the check.
        PendingQuestionKey key = PendingQuestionKey.from(context);
        checkQuestionDoesNotExist(key);
        // A random UUID gives each question an id that does not depend on the execution triple, so
        // the frontend answers by id alone.
        PendingQuestion question = new PendingQuestion(UUID.randomUUID().toString(), context,
                new CompletableFuture<>());
        pendingQuestionsById.put(question.questionId(), question);
        pendingQuestionsByExecution.put(key, question);
        return question;
    }

    private synchronized PendingQuestion removeQuestion(String questionId) {
        PendingQuestion question = pendingQuestionsById.remove(questionId);
        if (question != null) {
            pendingQuestionsByExecution.remove(PendingQuestionKey.from(question.executionContext()));
        }
        return question;
    }

    private synchronized List<PendingQuestion> removeQuestionsForConversation(String conversationId) {
        // toList collects a snapshot before the loop, so removing from the map while iterating the
        // list does not disturb the iteration.
        List<PendingQuestion> questions = pendingQuestionsById.values().stream()
                .filter(q -> q.executionContext().conversationId().equals(conversationId)).toList();
        for (PendingQuestion question : questions) {
            pendingQuestionsById.remove(question.questionId());
            pendingQuestionsByExecution.remove(PendingQuestionKey.from(question.executionContext()));
        }
        return questions;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.question");
}
