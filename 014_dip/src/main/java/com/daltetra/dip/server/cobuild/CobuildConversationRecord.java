/*
 * Defines the data shape of a Cobuild conversation as exposed to the UI: its messages and
 * attachments, token usage totals, pending prompts to the user, chart and insight artifacts, and
 * status, plus an event hierarchy. Each event subclass is built by copying fields from a frontend
 * or backend payload. UsageSummary folds per-run usage into a running total through add, which
 * clears provider or model when two different labels meet. Each concrete event class carries a
 * TYPE string, and the PolyJSON mapping on Event pairs that string with the class. A record starts
 * with empty messages and artifact maps, status DONE and kind normal, and
 * newCobuildConversationRecord is the public way to create one.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.server.cobuild.models.activity.Activity;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class CobuildConversationRecord {
    public enum MessageRole {
        user,
        assistant
    }

    @UIModel
    public enum Status {
        // it is supposed to return to DONE (or WAITING if an ask_question is pending for the user) but it is still waiting for some results from the assistant
        RUNNING,
        // at least one ask_question is pending for the user
        WAITING,
        // error
        ERROR,
        // the run is done. It means there is nothing more to do here.
        DONE
    }

    /**
     * CobuildConversationScope.getConversationMode picks consumer for the instance project key,
     * agent_management for the MIRA key and normal for any other key.
     */
    public enum ConversationKind {
        /** project conversation */
        normal,
        /** instance-level Coask conversation */
        consumer,
        /** instance-level agent management conversation */
        agent_management
    }

    /**
     * The Attachment factories give SQL, SOURCES and SUMMARY one content key each, and give
     * WARNING up to two.
     */
    public enum AttachmentType {
        SQL,
        SOURCES,
        SUMMARY,
        WARNING;
    }

    public enum CoaskPdfSummaryStatus {
        generating,
        ready,
        error
    }

    /**
     * content is a free-form JSON object whose keys depend on type, and the static factories below
     * fix those keys. For example, sql("SELECT 1") yields type SQL with content {"sql":"SELECT
     * 1"}.
     */
    @UIModel
    public static class Attachment {
        private static final String SQL_CONTENT_KEY = "sql";
        /**
         * SOURCES stores its text under the generic key content, not under a key named after the
         * type.
         */
        private static final String SOURCES_CONTENT_KEY = "content";
        private static final String ID_CONTENT_KEY = "id";
        private static final String WARNING_DESCRIPTION_CONTENT_KEY = "description";
        private static final String WARNING_TITLE_CONTENT_KEY = "title";
        public AttachmentType type;
        public JsonObject content;

        public Attachment() {
        }

        public Attachment(AttachmentType attachmentType, JsonObject content) {
            type = attachmentType;
            this.content = content;
        }

        public static Attachment sql(String rawSql) {
            JsonObject content = new JsonObject();
            content.addProperty(SQL_CONTENT_KEY, rawSql);
            return new Attachment(AttachmentType.SQL, content);
        }

        public static Attachment sources(String sources) {
            JsonObject content = new JsonObject();
            content.addProperty(SOURCES_CONTENT_KEY, sources);
            return new Attachment(AttachmentType.SOURCES, content);
        }

        /**
         * Null or blank arguments are left out rather than stored. So warning(null, " ") yields a
         * WARNING with an empty content object, and readers must treat both keys as optional.
         */
        public static Attachment warning(@Nullable String description, @Nullable String title) {
            JsonObject content = new JsonObject();
            if (description != null && !description.isBlank()) {
                content.addProperty(WARNING_DESCRIPTION_CONTENT_KEY, description);
            }
            if (title != null && !title.isBlank()) {
                content.addProperty(WARNING_TITLE_CONTENT_KEY, title);
            }
            return new Attachment(AttachmentType.WARNING, content);
        }

        /**
         * Stores only the id under key id, not the summary text or its status.
         */
        public static Attachment summary(String summaryId) {
            JsonObject content = new JsonObject();
            content.addProperty(ID_CONTENT_KEY, summaryId);
            return new Attachment(AttachmentType.SUMMARY, content);
        }
    }

    @UIModel
    public static class CoaskPdfSummary {
        public String id;
        public String messageId;
        public String documentName;
        public CoaskPdfSummaryStatus status;
        public @Nullable SerializedError error;
        public long size;

        public CoaskPdfSummary() {
        }

        /**
         * A new summary always starts as generating. messageId and error stay null until they are
         * assigned directly.
         */
        public CoaskPdfSummary(String summaryId, String documentName, long size) {
            this.id = summaryId;
            this.documentName = documentName;
            this.status = CoaskPdfSummaryStatus.generating;
            this.size = size;
        }
    }

    /**
     * Counters default to 0 and totalCredits to null, so a fresh instance reports hasUsage() as
     * false.
     */
    @UIModel
    public static class UsageSummary {
        public @Nullable String provider;
        public @Nullable String model;
        public long inputTokens;
        public long cacheReadTokens;
        public long outputTokens;
        public long reasoningTokens;
        public long totalTokens;
        /** Credits consumed. Null if no credits were reported */
        public @Nullable Double totalCredits;

        public UsageSummary() {
        }

        /**
         * Copies every field from the source. A null source keeps the defaults, so new
         * UsageSummary(null) is an empty summary.
         */
        public UsageSummary(@Nullable UsageSummary usage) {
            if (usage == null) {
                return;
            }
            this.provider = usage.provider;
            this.model = usage.model;
            this.inputTokens = usage.inputTokens;
            this.outputTokens = usage.outputTokens;
            this.totalTokens = usage.totalTokens;
            this.reasoningTokens = usage.reasoningTokens;
            this.cacheReadTokens = usage.cacheReadTokens;
            this.totalCredits = usage.totalCredits;
        }

        /**
         * Sums every counter and merges the labels. For example, {input 100, credits null} plus
         * {input 50, credits 0.5} gives input 150 and credits 0.5, and a later add whose credits
         * are null leaves 0.5 unchanged.
         */
        public void add(@Nullable UsageSummary usage) {
            if (usage == null) {
                return;
            }
            this.provider = mergeLabel(this.provider, usage.provider);
            this.model = mergeLabel(this.model, usage.model);
            this.inputTokens += usage.inputTokens;
            this.outputTokens += usage.outputTokens;
            this.totalTokens += usage.totalTokens;
            this.reasoningTokens += usage.reasoningTokens;
            this.cacheReadTokens += usage.cacheReadTokens;
            // totalCredits stays null until some added summary reports credits. This keeps "no
            // credits reported" distinct from a zero total.
            if (usage.totalCredits != null) {
                this.totalCredits = (this.totalCredits == null ? 0d : this.totalCredits) + usage.totalCredits;
            }
        }

        /**
         * Reported credits count as usage even when they are 0.0, because only a null check is
         * applied to credits. Provider and model play no part in the result.
         */
        public boolean hasUsage() {
            return inputTokens != 0 || outputTokens != 0 || totalTokens != 0 || reasoningTokens != 0 || cacheReadTokens != 0 || totalCredits != null;
        }

        /**
         * A blank label counts as absent: (null, "x") gives "x", ("x", "") gives "x", ("x", "x")
         * gives "x" and ("x", "y") gives null. A label cleared to null is then absent again, so a
         * later add with "z" sets it to "z".
         */
        private static String mergeLabel(@Nullable String current, @Nullable String incoming) {
            if (current == null || current.isBlank()) {
                return incoming;
            }
            if (incoming == null || incoming.isBlank()) {
                return current;
            }
            return current.equals(incoming) ? current : null;
        }
    }

    /**
     * The constructors set only id, role, content and optionally renderableContent. timestamp,
     * attachments and turnDurationMs stay null unless assigned directly.
     */
    @UIModel
    public static class Message {
        public String id;
        public MessageRole role;
        public String content;
        public @Nullable String timestamp;
        public @Nullable RenderableContent renderableContent;
        public @Nullable List<Attachment> attachments;
        public @Nullable Long turnDurationMs;

        public Message() {
        }

        public Message(String id, MessageRole role, String content) {
            this.id = id;
            this.role = role;
            this.content = content;
        }

        public Message(String id, MessageRole role, String content, @Nullable RenderableContent renderableContent) {
            this.id = id;
            this.role = role;
            this.content = content;
            this.renderableContent = renderableContent;
        }
    }

    /**
     * Pairs a content type string with a JSON body; nothing here checks that the body fits the
     * type.
     */
    @UIModel
    public static class RenderableContent {
        public String contentType;
        public JsonObject content;

        public RenderableContent() {
        }

        public RenderableContent(String contentType, JsonObject content) {
            this.contentType = contentType;
            this.content = content;
        }
    }

    /**
     * The PolyJSON mapping pairs each concrete event class with its own TYPE constant. A new
     * subclass needs a TYPE and an entry here to take part in the mapping. The abstract UiEvent
     * has no entry.
     */
    @UIModel
    @PolyJSON(
        {
            @Mapping(type = CobuildConversationRecord.Event.UserMessageEvent.TYPE, value = CobuildConversationRecord.Event.UserMessageEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.AssistantMessageEvent.TYPE, value = CobuildConversationRecord.Event.AssistantMessageEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.ErrorEvent.TYPE, value = CobuildConversationRecord.Event.ErrorEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.AssistantActivityEvent.TYPE, value = CobuildConversationRecord.Event.AssistantActivityEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.AssistantUsageEvent.TYPE, value = CobuildConversationRecord.Event.AssistantUsageEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.ToolCallEvent.TYPE, value = CobuildConversationRecord.Event.ToolCallEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.AskQuestionToUserRequestEvent.TYPE, value = CobuildConversationRecord.Event.AskQuestionToUserRequestEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.DeleteConfirmationRequestEvent.TYPE, value = CobuildConversationRecord.Event.DeleteConfirmationRequestEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.AskQuestionToUserResponseEvent.TYPE, value = CobuildConversationRecord.Event.AskQuestionToUserResponseEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.DeleteConfirmationResponseEvent.TYPE, value = CobuildConversationRecord.Event.DeleteConfirmationResponseEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.ToolPermissionRequestEvent.TYPE, value = CobuildConversationRecord.Event.ToolPermissionRequestEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.ToolPermissionResponseEvent.TYPE, value = CobuildConversationRecord.Event.ToolPermissionResponseEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.ToolResultEvent.TYPE, value = CobuildConversationRecord.Event.ToolResultEvent.class),
            @Mapping(type = CobuildConversationRecord.Event.PlanUpdatedEvent.TYPE, value = CobuildConversationRecord.Event.PlanUpdatedEvent.class),
        }
    )
    public abstract static class Event {
        public static final String TYPE = "event";

        // Shared by all events. Each subclass constructor decides which of these it copies from
        // its payload, and any it skips stay null.
        public @Nullable CobuildState state;
        public @Nullable String runId;
        public @Nullable String frontendId;
        public @Nullable String timestamp;

        public String getType() {
            return TYPE;
        }

        protected Event() {
        }

        protected Event(@Nullable CobuildState state) {
            this.state = state;
        }

        // Base for events built from a frontend UiEventPayload. Its constructor copies state,
        // runId, frontendId and uiContext, so subclasses copy only their own fields.
        public abstract static class UiEvent extends Event {
            public UiContext uiContext;

            public UiEvent() {
            }

            public UiEvent(CobuildFrontendPayload.UiEventPayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.frontendId = payload.frontendId;
                this.uiContext = payload.uiContext;
            }
        }

        public static final class UserMessageEvent extends UiEvent {
            public static final String TYPE = "user_message";

            public @Nullable String messageId;
            public @Nullable String message;
            public @Nullable ConversationKind kind;
            public CobuildConversationMode conversationMode;
            public @Nullable Long turnDurationMs;

            public UserMessageEvent() {
            }

            /**
             * turnDurationMs is not taken from the payload and stays null until set.
             */
            public UserMessageEvent(CobuildFrontendPayload.UserMessagePayloadBase payload) {
                super(payload);
                this.messageId = payload.messageId;
                this.message = payload.message;
                this.kind = payload.kind;
                this.conversationMode = payload.conversationMode;
            }
        }

        public static final class AssistantMessageEvent extends Event {
            public static final String TYPE = "assistant_message";

            public @Nullable String message;
            public @Nullable List<Attachment> attachments;
            public @Nullable Long turnDurationMs;

            public AssistantMessageEvent() {
            }

            /**
             * Assigns the payload's attachments list itself rather than a copy, so a change made
             * through either reference shows in both.
             */
            public AssistantMessageEvent(CobuildBackendToFrontendPayload.AssistantMessagePayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.message = payload.message;
                this.attachments = payload.attachments;
                this.turnDurationMs = payload.turnDurationMs;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class ErrorEvent extends Event {
            public static final String TYPE = "error";

            public @Nullable String message;
            public @Nullable String errorType;
            public @Nullable String originalErrorMessage;
            public @Nullable JsonObject payload;
            public @Nullable Long turnDurationMs;

            public ErrorEvent() {
            }

            /**
             * Copies the error payload field by field; the payload's own extra JSON body is kept
             * under the payload field.
             */
            public ErrorEvent(CobuildBackendToFrontendPayload.ErrorPayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.message = payload.message;
                this.errorType = payload.errorType;
                this.originalErrorMessage = payload.originalErrorMessage;
                this.payload = payload.payload;
                this.turnDurationMs = payload.turnDurationMs;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class AssistantActivityEvent extends Event {
            public static final String TYPE = "assistant_activity";

            public @Nullable Activity activity;

            public AssistantActivityEvent() {
            }

            public AssistantActivityEvent(CobuildBackendToFrontendPayload.AssistantActivityPayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.activity = payload.activity;
            }
        }

        public static final class AssistantUsageEvent extends Event {
            public static final String TYPE = "assistant_usage";

            public @Nullable UsageSummary usage;

            public AssistantUsageEvent() {
            }

            /**
             * Copies usage into a new UsageSummary, so a later add on the payload's summary does
             * not change this event, and the reverse. A null payload usage leaves usage null.
             */
            public AssistantUsageEvent(CobuildBackendToFrontendPayload.AssistantUsagePayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                if (payload.usage != null) {
                    UsageSummary newUsage = new UsageSummary(payload.usage);
                    this.usage = newUsage;
                }
                this.frontendId = payload.frontendId;
            }
        }

        public static final class ToolCallEvent extends Event {
            public static final String TYPE = "tool_call";

            public @Nullable String requestId;
            public @Nullable String tool;
            public @Nullable JsonElement parameters;
            public @Nullable String reasoning;

            public ToolCallEvent() {
            }

            /**
             * parameters are kept as raw JSON, not parsed into a tool-specific type.
             */
            public ToolCallEvent(CobuildBackendToFrontendPayload.ToolCallPayload payload) {
                this.runId = payload.runId;
                this.requestId = payload.requestId;
                this.tool = payload.tool;
                this.parameters = payload.parameters;
                this.reasoning = payload.reasoning;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class DeleteConfirmationRequestEvent extends Event {
            public static final String TYPE = "delete_confirmation_request";

            public String confirmationId;
            public List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete;
            public TaggableObjectsDeletionService.DeletionImpact deletionImpacts;

            public DeleteConfirmationRequestEvent() {
            }

            /**
             * The localDeletionImpacts argument is stored as deletionImpacts, and the list is
             * stored by reference.
             */
            public DeleteConfirmationRequestEvent(String confirmationId, List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete, TaggableObjectsDeletionService.DeletionImpact localDeletionImpacts) {
                this.confirmationId = confirmationId;
                this.objectsToDelete = objectsToDelete;
                this.deletionImpacts = localDeletionImpacts;
            }
        }

        public static final class AskQuestionToUserRequestEvent extends Event {
            public static final String TYPE = "ask_question_to_user_request";

            public String questionId;
            public String title;
            public List<String> predefinedAnswers;
            public boolean allowCustomAnswer;
            public boolean allowMultipleAnswers;
            public boolean selectFirstAnswerByDefault;
            public @Nullable Long turnDurationMs;

            public AskQuestionToUserRequestEvent() {
            }

            /**
             * frontendId and turnDurationMs are passed in explicitly rather than read from a
             * payload; runId and state stay null.
             */
            public AskQuestionToUserRequestEvent(String questionId, String title, List<String> predefinedAnswers, boolean allowCustomAnswer, boolean allowMultipleAnswers, boolean selectFirstAnswerByDefault, String frontendId, @Nullable Long turnDurationMs) {
                this.questionId = questionId;
                this.title = title;
                this.predefinedAnswers = predefinedAnswers;
                this.allowCustomAnswer = allowCustomAnswer;
                this.allowMultipleAnswers = allowMultipleAnswers;
                this.selectFirstAnswerByDefault = selectFirstAnswerByDefault;
                this.frontendId = frontendId;
                this.turnDurationMs = turnDurationMs;
            }
        }

        public static final class DeleteConfirmationResponseEvent extends Event {
            public static final String TYPE = "delete_confirmation_response";

            public String confirmationId;
            public CobuildFrontendPayload.ConfirmationChoice choice;

            public DeleteConfirmationResponseEvent() {
            }

            public DeleteConfirmationResponseEvent(CobuildFrontendPayload.DeleteConfirmationResponsePayload payload) {
                this.confirmationId = payload.confirmationId;
                this.choice = payload.choice;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class AskQuestionToUserResponseEvent extends Event {
            public static final String TYPE = "ask_question_to_user_response";

            public String questionId;
            public boolean rejected;
            public List<String> answers;
            public boolean usedCustomAnswer;

            public AskQuestionToUserResponseEvent() {
            }

            /**
             * The answers list is stored by reference. rejected and usedCustomAnswer are copied as
             * given.
             */
            public AskQuestionToUserResponseEvent(CobuildFrontendPayload.AskQuestionToUserResponsePayload payload) {
                this.questionId = payload.questionId;
                this.rejected = payload.rejected;
                this.answers = payload.answers;
                this.usedCustomAnswer = payload.usedCustomAnswer;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class ToolPermissionRequestEvent extends Event {
            public static final String TYPE = "tool_permission_request";

            public String permissionId;
            public String toolName;
            public String actionDescription;
            public String permissionGroup;
            public String message;
            public @Nullable String tooltip;
            /**
             * An event built with the no-arg constructor keeps the legacy choice list unless the
             * field is set afterwards. The full constructor replaces the list with whatever is
             * passed.
             */
            public List<CobuildToolPermissionService.DecisionChoice> allowedChoices = CobuildPermissionGroups.LEGACY_DECISION_CHOICE_LIST;

            public ToolPermissionRequestEvent() {
            }

            public ToolPermissionRequestEvent(String permissionId, String toolName, String actionDescription, String permissionGroup, String message, @Nullable String tooltip, List<CobuildToolPermissionService.DecisionChoice> allowedChoices) {
                this.permissionId = permissionId;
                this.toolName = toolName;
                this.actionDescription = actionDescription;
                this.permissionGroup = permissionGroup;
                this.message = message;
                this.tooltip = tooltip;
                this.allowedChoices = allowedChoices;
            }
        }

        public static final class ToolPermissionResponseEvent extends Event {
            public static final String TYPE = "tool_permission_response";

            public String permissionId;
            public CobuildToolPermissionService.DecisionChoice choice;

            public ToolPermissionResponseEvent() {
            }

            /**
             * Delegates to the explicit constructor, so both forms set the same three fields.
             */
            public ToolPermissionResponseEvent(CobuildFrontendPayload.ToolPermissionResponsePayload payload) {
                this(payload.permissionId, payload.choice, payload.frontendId);
            }

            public ToolPermissionResponseEvent(String permissionId, CobuildToolPermissionService.DecisionChoice choice, String frontendId) {
                this.permissionId = permissionId;
                this.choice = choice;
                this.frontendId = frontendId;
            }
        }

        public static final class ToolResultEvent extends Event {
            public static final String TYPE = "tool_result";

            public @Nullable String requestId;
            public @Nullable String tool;
            public @Nullable JsonElement results;
            public @Nullable String error;
            public @Nullable Boolean ok;

            public ToolResultEvent() {
            }

            /**
             * The payload's result field is stored under results. runId is copied, but frontendId
             * is not taken from this payload.
             */
            public ToolResultEvent(CobuildFrontendToBackendPayload.ToolResultPayload payload) {
                this.runId = payload.runId;
                this.requestId = payload.requestId;
                this.tool = payload.tool;
                this.results = payload.result;
                this.error = payload.error;
                this.ok = payload.ok;
            }
        }

        public static final class PlanUpdatedEvent extends Event {
            public static final String TYPE = "plan_updated";

            public CobuildPlan plan;
            public boolean discarded;

            public PlanUpdatedEvent() {
            }

            public PlanUpdatedEvent(CobuildBackendToFrontendPayload.PlanUpdatedPayload payload) {
                this.plan = payload.plan;
                this.discarded = payload.discarded;
                this.frontendId = payload.frontendId;
            }
        }
    }

    /**
     * A record defaults to BUILD mode, with the amend flag off and no current plan.
     */
    public CobuildConversationMode mode = CobuildConversationMode.BUILD;
    public boolean isAmendPlan = false;
    public @Nullable String currentPlanId;

    /**
     * Declared nullable, but the private constructor sets it to normal.
     */
    public @Nullable ConversationKind kind;

    public CobuildConsumerEnvironmentSelection consumerEnvironmentSelection;

    /**
     * Starts as an empty UsageSummary. Accumulating into it with add also clears provider or model
     * when runs report different labels.
     */
    public UsageSummary aggregatedUsage;

    /**
     * Each pending field holds at most one outstanding request of its kind, and all three start
     * null.
     */
    public CobuildBackendToFrontendPayload.@Nullable AskQuestionToUserRequestPayload pendingQuestionToUser;

    public CobuildBackendToFrontendPayload.@Nullable DeleteConfirmationRequestPayload pendingDeleteConfirmation;

    public CobuildBackendToFrontendPayload.@Nullable ToolPermissionRequestPayload pendingToolPermission;

    public List<Message> messages;

    public List<CoaskPdfSummary> coaskPdfSummaries;

    /**
     * Both artifact maps start empty and map a string key to a raw JSON object.
     */
    public Map<String, JsonObject> chartArtifacts;

    public Map<String, JsonObject> insightArtifacts;

    @JSON.FileTransient
    public List<CobuildRuntimeConversation.PendingUserMessage> queuedMessages;

    @JSON.FileTransient
    public List<CobuildRuntimeConversation.PendingUserMessage> steeringMessages;

    public String title;

    public CobuildState state;

    public boolean shared;

    public @Nullable String ownerLogin;

    /**
     * Starts false and is independent of status; nothing in this class keeps the two in step.
     */
    public boolean hasActiveRun;

    public Status status;

    public boolean supportsRollback = false;

    /**
     * Fills collections and defaults so a new record can be used at once. coaskPdfSummaries,
     * queuedMessages, steeringMessages, title and currentPlanId are not set here and start null.
     */
    private CobuildConversationRecord() {
        this.ownerLogin = null;
        this.kind = ConversationKind.normal;
        this.consumerEnvironmentSelection = new CobuildConsumerEnvironmentSelection();
        this.state = new CobuildState();
        this.aggregatedUsage = new UsageSummary();
        this.pendingQuestionToUser = null;
        this.pendingDeleteConfirmation = null;
        this.pendingToolPermission = null;
        this.messages = new ArrayList<>();
        this.shared = false;
        this.status = Status.DONE;
        this.chartArtifacts = new HashMap<>();
        this.insightArtifacts = new HashMap<>();
    }

    /**
     * supportsRollback is true only for records made through this factory; the private constructor
     * leaves it false.
     */
    public static CobuildConversationRecord newCobuildConversationRecord() {
        CobuildConversationRecord res = new CobuildConversationRecord();
        res.supportsRollback = true;
        return res;
    }
}
