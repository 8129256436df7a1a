/*
 * Implements the ask_question_to_user tool, which pauses the assistant to put a titled question,
 * with optional predefined answers, to the user and returns their choice. The Request compact
 * constructor fills in missing fields, then Bean Validation constraints state the shape rules.
 * execute forwards the request to the injected question service's blocking call and maps its
 * response into Result, adding a fixed instruction when the user dismisses the question. A
 * transient lifecycle activity labels the wait, and getWt1Event reports sizes and flags of the
 * exchange.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildAskQuestionToUserTool extends CobuildTool<CobuildAskQuestionToUserTool.Request, CobuildAskQuestionToUserTool.Result> {
    public static final String TOOL_NAME = "ask_question_to_user";

    private static final int MAX_TITLE_LENGTH = 200;
    private static final int MAX_PREDEFINED_ANSWERS = 5;

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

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

    public record Request(
            @NotBlank
            @Size(max = MAX_TITLE_LENGTH, message = "At most " + MAX_TITLE_LENGTH + " characters for the question")
            @JsonSchemaDoc("Mandatory short title shown to the user for the question. Maximum 200 characters")
            String title,
            @NotNull
            @Size(max = MAX_PREDEFINED_ANSWERS, message = "At most " + MAX_PREDEFINED_ANSWERS + " predefined answers are allowed.")
            @JsonSchemaDoc("Optional predefined answers the user can choose from, maximum 5. This can be empty when allowCustomAnswer is true.")
            List<@NotBlank String> predefinedAnswers,
            @Nullable
            @JsonSchemaDoc("Optional. Defaults to true. Set to false to disable custom free-text user answer")
            Boolean allowCustomAnswer,
            @JsonSchemaDoc("Optional. If true, the user can select multiple answers. Defaults to false.")
            boolean allowMultipleAnswers,
            @JsonSchemaDoc("Optional. If true, the first predefined answer is selected by default in the interface. Defaults to false.")
            boolean selectFirstAnswerByDefault
    ) {
        /**
         * Runs on every construction. A null answer list becomes an empty ArrayList and a null
         * allowCustomAnswer becomes TRUE, so the checks below can call isEmpty() and unbox the
         * flag without null checks.
         */
        public Request {
            predefinedAnswers = predefinedAnswers != null ? predefinedAnswers : new ArrayList<>();
            allowCustomAnswer = allowCustomAnswer == null ? Boolean.TRUE : allowCustomAnswer;
        }

        /**
         * Rejects a question the user could not answer at all. allowCustomAnswer=false with an
         * empty list fails, while allowCustomAnswer=true with an empty list passes as a
         * free-text-only question.
         */
        @AssertTrue(message = "At least one predefined answer is required unless allowCustomAnswer is true.")
        public boolean isValidQuestionShape() {
            return allowCustomAnswer || !predefinedAnswers.isEmpty();
        }

        /**
         * Pre-selecting the first answer needs one to exist: selectFirstAnswerByDefault=true with
         * [] fails, and with ["Yes"] it passes.
         */
        @AssertTrue(message = "selectFirstAnswerByDefault requires at least one predefined answer.")
        public boolean isValidDefaultAnswerShape() {
            return !selectFirstAnswerByDefault || !predefinedAnswers.isEmpty();
        }

        @AssertTrue(message = "Fill in maximum " + MAX_PREDEFINED_ANSWERS + " predefined answers.")
        public boolean isValidPredefinedAnswers() {
            return predefinedAnswers.size() <= MAX_PREDEFINED_ANSWERS;
        }
    }

    public record Result(
            boolean rejected,
            List<String> answers,
            boolean usedCustomAnswer,
            @Nullable UiContext uiContext,
            @Nullable String rejectionInstruction
    ) {}

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Treats a null flag as true, the same default the Request constructor applies.
        boolean allowCustomAnswer = request.allowCustomAnswer() == null || request.allowCustomAnswer();
        // The QuestionRequest carries the five request fields in order, and the method continues
        // only once askBlocking returns a response.
        CobuildAskQuestionToUserService.QuestionResponse response = askQuestionToUserService.askBlocking(
                context,
                new CobuildAskQuestionToUserService.QuestionRequest(
                        request.title(),
                        request.predefinedAnswers(),
                        allowCustomAnswer,
                        request.allowMultipleAnswers(),
                        request.selectFirstAnswerByDefault()
                )
        );

        // A null answer list from the service becomes an empty list. A rejected response carries
        // the dismissal instruction so the model stops and asks in plain text instead.
        Result result = new Result(
                response.rejected(),
                response.answers() != null ? response.answers() : List.of(),
                response.usedCustomAnswer(),
                response.uiContext(),
                response.rejected() ? questionDismissedMessage() : null
        );
        return result;
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The waiting label comes from the translation key, with the English text passed alongside
        // it.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.ASK_QUESTION_TO_USER.STARTED", "Pending user's clarification…"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Records sizes, not text: questionLength is the title's character count and
        // proposedAnswersCount is the number of options, each 0 when null. answersFilledCount is 0
        // for a rejected question even if answers came back. For example, title "Pick a region"
        // with three options and two picks gives 13, 3 and 2.
        JsonObject params = new JsonObject();
        params.addProperty("rejected", result.rejected());
        params.addProperty("questionLength", request.title() == null ? 0 : request.title().length());
        params.addProperty("proposedAnswersCount", request.predefinedAnswers() == null ? 0 : request.predefinedAnswers().size());
        params.addProperty("answersFilledCount", !result.rejected() && result.answers() != null ? result.answers().size() : 0);
        params.addProperty("usedCustomAnswer", result.usedCustomAnswer());
        params.addProperty("allowMultipleAnswers", request.allowMultipleAnswers());
        params.addProperty("allowCustomAnswer", request.allowCustomAnswer());

        return new CobuildWt1Event("cobuild-action-ask-question-to-user", params);
    }

    /**
     * Returned only for rejected responses. It forbids changes and also forbids
     * ask_question_to_user for the follow-up, so the next question comes as plain text.
     */
    private static String questionDismissedMessage() {
        return "The user chose not to answer the question. Do not make any change and ask the user what they want to do next in plain text without using ask_question_to_user";
    }
}
