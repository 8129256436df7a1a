/*
 * Pauses a conversation turn to ask the user a question and blocks until an answer or a dismissal
 * arrives. execute registers a pending question with the question service, then appends a request
 * event to the conversation history, flags the conversation as waiting and publishes a matching
 * payload to the frontend. It then waits on the question's future, and a finally block clears the
 * waiting flag on every path once that wait has started. A dismissal becomes a permission-denied
 * exception whose text tells the model how to continue; otherwise the answers are returned.
 * Request validation keeps the title short, caps the answer list and checks that the answer
 * options fit together.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildPermissionDeniedException;
import com.daltetra.dip.server.cobuild.CobuildTurnTimingService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Ask the user a question
 */
public class CobuildAskQuestionToUserTool extends CobuildTool<CobuildAskQuestionToUserTool.Request, CobuildAskQuestionToUserTool.Result> {
    /**
     * The dismissal message spells this name out in its own string literal, so renaming the tool
     * here does not update that text.
     */
    private static final String TOOL_NAME = "ask_question_to_user";
    /**
     * The record component annotations and their messages use the literal 200 rather than this
     * constant, so changing it only updates the accessor constraint.
     */
    private static final int MAX_TITLE_LENGTH = 200;
    private static final int MAX_PREDEFINED_ANSWERS = 5;

    /**
     * buildHandler returns a fresh handler each time and shares no state with this metadata
     * object; the description is the text the model reads when it decides whether to call the
     * tool.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Asks the user a focused question and waits for their answer before continuing. Use this when you need the user to choose between options or provide a missing data point before you can continue reliably. Always use this tool over asking a clarifying question in plain assistant text when the conversation should pause for a user decision";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildAskQuestionToUserTool();
        }
    };

    @Autowired
    private CobuildAskQuestionToUserService askQuestionToUserService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private CobuildTurnTimingService turnTimingService;

    public record Request(
            @JsonSchemaDoc("Mandatory short title shown to the user for the question. Maximum 200 characters") @NotBlank @Size(max = 200, message = "At most 200 characters for the question") String title,
            @JsonSchemaDoc("Optional predefined answers the user can choose from, maximum 5. This can be empty when allowCustomAnswer is true.") @NotNull @Size(max = 5, message = "At most 5 predefined answers are allowed.") List<@NotBlank String> predefinedAnswers,
            @JsonSchemaDoc("Optional. Defaults to true. Set to false to disable custom free-text user answer") @Nullable Boolean allowCustomAnswer,
            @JsonSchemaDoc("Optional. If true, the user can select multiple answers. Defaults to false.") boolean allowMultipleAnswers,
            @JsonSchemaDoc("Optional. If true, the first predefined answer is selected by default in the interface. Defaults to false.") boolean selectFirstAnswerByDefault
    ) {
        /**
         * Normalize nullable input fields.
         */
        public Request {
            // A null list becomes an empty list and a null flag becomes TRUE, so the validators
            // below never see null and the unboxing in isValidQuestionShape cannot throw; for
            // example, title "Pick one" with no answers and no flag gives an empty list with
            // custom answers allowed, which is valid.
            predefinedAnswers = predefinedAnswers != null ? predefinedAnswers : new ArrayList<>();
            allowCustomAnswer = allowCustomAnswer == null ? Boolean.TRUE : allowCustomAnswer;
        }

        /**
         * Ensure the question is answerable by either a predefined or a custom answer.
         *
         * @return true when at least one answer source exists
         */
        @AssertTrue(message = "At least one predefined answer is required unless allowCustomAnswer is true.")
        public boolean isValidQuestionShape() {
            // With allowCustomAnswer false and an empty list this returns false, because the user
            // would have no way to answer.
            return allowCustomAnswer || !predefinedAnswers.isEmpty();
        }

        /**
         * Ensure predefined-answer options are available when default selection is requested.
         *
         * @return true when default-selection request is consistent
         */
        @AssertTrue(message = "selectFirstAnswerByDefault requires at least one predefined answer.")
        public boolean isValidDefaultAnswerShape() {
            // selectFirstAnswerByDefault true with an empty list fails, since there is no first
            // answer to preselect.
            return !selectFirstAnswerByDefault || !predefinedAnswers.isEmpty();
        }

        /**
         * Ensure predefined answers do not exceed configured limit.
         *
         * @return true when answer cardinality is valid
         */
        @AssertTrue(message = "Fill in maximum 5 predefined answers.")
        public boolean isValidPredefinedAnswers() {
            // Repeats the @Size(max) check as a method-level rule, so a list of 6 answers reports
            // both violations.
            return predefinedAnswers.size() <= MAX_PREDEFINED_ANSWERS;
        }

        /**
         * Return question title text.
         *
         * @return mandatory title
         */
        @NotBlank
        @Size(max = MAX_TITLE_LENGTH, message = "At most 200 characters for the question")
        public String title() {
            return title;
        }

        /**
         * Return the available predefined answers.
         *
         * @return mandatory predefined answers shown to the user
         */
        @NotNull
        @Size(max = MAX_PREDEFINED_ANSWERS, message = "At most 5 predefined answers are allowed.")
        public List<@NotBlank String> predefinedAnswers() {
            return predefinedAnswers;
        }
    }

    /**
     * answers holds the chosen predefined options and/or the custom text; usedCustomAnswer says
     * whether free text was given.
     */
    public record Result(
       boolean rejected,
       List<String> answers,
       boolean usedCustomAnswer) {
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Registration runs first because it supplies the questionId that both the history event
        // and the frontend payload carry, and the future awaited below.
        var question = askQuestionToUserService.register(context);
        recordAndPublishQuestionRequest(context, question, request);

        CobuildAskQuestionToUserService.QuestionResponse response;
        try {
            // get() has no timeout, so the tool thread stays blocked until the question service
            // completes or fails the future.
            response = question.future().get();
        } catch (InterruptedException e) {
            // Restores the interrupt status that get() cleared, so code further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Question to user was interrupted.");
        } catch (ExecutionException e) {
            logger.error("Question to user failed", e);
            // Avoid surfacing the upstream ExecutionException wrapper message (which may be empty)
            String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new RuntimeException("Question to user failed: " + msg, e);
        } finally {
            // This runs whether the wait succeeds, fails or is interrupted, so it clears the
            // waiting flag that recordAndPublishQuestionRequest set to true.
            conversationUIStoreService.setConversationWaiting(context.authCtx(), context.projectKey(), context.conversationId(), context.runId(), false);
        }

        // A null answer list becomes an empty list, so callers and getWt1Event can always take its
        // size.
        Result result = new Result(response.rejected(), response.answers() != null ? response.answers() : List.of(), response.usedCustomAnswer());

        if (result.rejected()) {
            // Stop here; the model is told to ask the user what to do next.
            throw new CobuildPermissionDeniedException(questionDismissedMessage());
        }

        return result;
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The label is looked up by translation key, and the English text is used as the fallback.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.ASK_QUESTION_TO_USER.STARTED", "Pending user's clarification…"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Builds telemetry from the request and result shapes, not their contents; for a title
        // "Which dataset?" with three options, questionLength is 14 and proposedAnswersCount is 3.
        var params = new JsonObject();
        params.addProperty("rejected", result.rejected());
        params.addProperty("questionLength", request.title() == null ? 0 : request.title().length());
        params.addProperty("proposedAnswersCount", request.predefinedAnswers() == null ? 0 : request.predefinedAnswers().size());
        // A rejected result always counts 0 filled answers, whatever list it carries.
        params.addProperty("answersFilledCount", !result.rejected() && result.answers() != null ? result.answers().size() : 0);
        params.addProperty("usedCustomAnswer", result.usedCustomAnswer());
        params.addProperty("allowMultipleAnswers", request.allowMultipleAnswers());
        params.addProperty("allowCustomAnswer", request.allowCustomAnswer());
        return new CobuildWt1Event("cobuild-action-ask-question-to-user", params);
    }

    /**
     * Append ASK_QUESTION_REQUEST to persistent history and publish payload to frontend.
     *
     * @param context tool execution context
     * @param question pending question handle
     * @param request original tool request
     * @throws Exception when publish/append fails
     */
    private void recordAndPublishQuestionRequest(ToolExecutionContext context,
                                                 CobuildAskQuestionToUserService.PendingQuestion question,
                                                 Request request) throws Exception {
        // The elapsed turn time is measured once and then shared by the stored event and the
        // published payload, so both report the same value.
        Long turnDurationMs = turnTimingService.elapsedMs(context.conversationId());
        var event = new CobuildConversationRecord.Event.AskQuestionToUserRequestEvent(question.questionId(),
                request.title(),
                request.predefinedAnswers(),
                request.allowCustomAnswer(),
                request.allowMultipleAnswers(),
                request.selectFirstAnswerByDefault(),
                context.frontendId(),
                turnDurationMs);

        // The event is stored before anything reaches the frontend, so the question is already in
        // the conversation history when the user sees it.
        conversationUIStoreService.appendEvent(context.projectKey(), context.conversationId(), context.authCtx(), event, null);

        // Set before publishing and cleared only in execute's finally block, so the conversation
        // is marked as waiting for as long as the question is pending.
        conversationUIStoreService.setConversationWaiting(context.authCtx(), context.projectKey(), context.conversationId(), context.runId(), true);
        // Carries the same fields as the history event, so the live prompt and the stored record
        // describe the same question.
        var payload = new CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload(
            question.questionId(),
            request.title(),
            request.predefinedAnswers(),
            request.allowCustomAnswer(),
            request.allowMultipleAnswers(),
            request.selectFirstAnswerByDefault(),
            context.frontendId(),
            turnDurationMs
        );

        // The update is published for the user tied to the request's auth context, with the
        // project and conversation keys.
        var user = context.authCtx().getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(context.projectKey(), user, context.conversationId(), payload));
    }

    /**
     * Return the stable model-facing text used when the user dismisses a question prompt.
     * <p>
     * This message is returned as a tool exception so the model can handle the dismissal explicitly.
     * </p>
     *
     * @return question-dismissed instruction text
     */
    private static String questionDismissedMessage() {
        // This wording steers the model away from re-asking through this tool after a dismissal.
        return "The user chose not to answer the question. Do not make any change and ask the user what they want to do next in plain text without using ask_question_to_user";
    }

    /**
     * Shares one logger name across all handler instances; it is used only to log failed waits.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.askquestion");
}
