/*
 * Holds one cobuild conversation as a plain data record: its owner, title, active-run flag,
 * status, a CobuildState, a running usage total, at most one pending delete confirmation and one
 * pending tool permission request, plus ordered lists of events and chat messages. The nested
 * Event hierarchy is polymorphic, with each PolyJSON mapping pairing a type string with a
 * subclass. Most subclasses are built by copying fields out of a frontend or backend payload
 * object. UsageSummary serves both as a per-event usage snapshot and as an accumulator: the copy
 * constructor takes a payload's usage, and add folds snapshots into a total. Nothing here
 * validates the lists or orders them; the code that appends events and messages decides their
 * order.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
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
import java.util.List;

import javax.annotation.Nullable;

/**
 * All fields are public and mutable, and every nested non-enum class has a no-argument
 * constructor, so instances can be created empty and filled field by field.
 */
@UIModel
public class CobuildConversationRecord {
    /**
     * The constant names are lower case, so name() returns exactly "user" and "assistant" for any
     * code that matches roles by string.
     */
    public enum MessageRole {
        user, assistant
    }

    @UIModel
    public static class RenderableContent {
        /**
         * contentType labels how content should be read; nothing here checks it against the shape
         * of the JSON object.
         */
        public String contentType;
        public JsonObject content;

        public RenderableContent() {
        }

        public RenderableContent(String contentType, JsonObject content) {
            this.contentType = contentType;
            this.content = content;
        }
    }

    @UIModel
    public static class Message {
        public String id;
        public MessageRole role;
        public String content;
        /**
         * Null when the message is plain text; the three-argument constructor leaves it null.
         */
        @Nullable
        public RenderableContent renderableContent;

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

    @UIModel
    public static class UsageSummary {
        /**
         * Null either when no provider was reported or when merged summaries disagreed on it, as
         * handled by mergeLabel.
         */
        @Nullable
        public String provider;
        @Nullable
        public String model;
        /**
         * The counters start at zero and are changed in this class only by the copy constructor
         * and by add; hasUsage treats any nonzero counter as usage.
         */
        public long inputTokens;
        public long cacheReadTokens;
        public long outputTokens;
        public long reasoningTokens;
        public long totalTokens;
        /**
         * Null means no credit figure was ever reported, which differs from 0.0: hasUsage counts a
         * present 0.0 as usage.
         */
        @Nullable
        public Double totalCredits;

        public UsageSummary() {
        }

        /**
         * Copies field by field. A null argument yields an all-zero summary with null labels and
         * null credits instead of throwing. AssistantUsageEvent uses this so the event holds its
         * own summary object rather than the payload's.
         */
        public UsageSummary(UsageSummary usage) {
            if (usage == null) return;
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
         * Sums each counter and merges the labels. Example: a total with inputTokens 100 and null
         * credits, plus a snapshot with inputTokens 40 and credits 0.5, gives inputTokens 140 and
         * credits 0.5. A later snapshot with null credits leaves the 0.5 unchanged. A null
         * argument changes nothing.
         */
        public void add(UsageSummary usage) {
            if (usage == null) return;
            provider = mergeLabel(provider, usage.provider);
            model = mergeLabel(model, usage.model);
            inputTokens += usage.inputTokens;
            outputTokens += usage.outputTokens;
            totalTokens += usage.totalTokens;
            reasoningTokens += usage.reasoningTokens;
            cacheReadTokens += usage.cacheReadTokens;
            if (usage.totalCredits != null) {
                // Treats a missing running total as 0.0, so the first reported credit starts the
                // sum instead of failing on unboxing a null.
                totalCredits = (totalCredits == null ? 0.0 : totalCredits) + usage.totalCredits;
            }
        }

        /**
         * Labels are ignored, so a summary that has only provider and model set still returns
         * false.
         */
        public boolean hasUsage() {
            return inputTokens != 0
                    || outputTokens != 0
                    || totalTokens != 0
                    || reasoningTokens != 0
                    || cacheReadTokens != 0
                    || totalCredits != null;
        }

        // A blank side yields the other one; two different labels yield null
        private static String mergeLabel(@Nullable String current, @Nullable String incoming) {
            if (current == null || current.isBlank()) {
                return incoming;
            }
            if (incoming == null || incoming.isBlank()) {
                return current;
            }
            // The comparison is case-sensitive. Because a conflict stores null, the next merge
            // sees a blank current side and takes whatever label comes in: merging "x", then "y",
            // then "z" ends with "z", not null.
            return current.equals(incoming) ? current : null;
        }
    }

    /**
     * Each mapping string matches the TYPE constant of the subclass it selects, so keep the two in
     * step when adding a subtype.
     */
    @UIModel
    @PolyJSON({
            @Mapping(type = "user_message", value = Event.UserMessageEvent.class),
            @Mapping(type = "assistant_message", value = Event.AssistantMessageEvent.class),
            @Mapping(type = "error", value = Event.ErrorEvent.class),
            @Mapping(type = "assistant_activity", value = Event.AssistantActivityEvent.class),
            @Mapping(type = "assistant_usage", value = Event.AssistantUsageEvent.class),
            @Mapping(type = "tool_call", value = Event.ToolCallEvent.class),
            @Mapping(type = "delete_confirmation_request", value = Event.DeleteConfirmationRequestEvent.class),
            @Mapping(type = "delete_confirmation_response", value = Event.DeleteConfirmationResponseEvent.class),
            @Mapping(type = "tool_permission_request", value = Event.ToolPermissionRequestEvent.class),
            @Mapping(type = "tool_permission_response", value = Event.ToolPermissionResponseEvent.class),
            @Mapping(type = "tool_result", value = Event.ToolResultEvent.class),
    })
    public abstract static class Event {
        public static final String TYPE = "event";

        // A snapshot of the state carried by the payload that produced the event; it is null for
        // subtypes whose constructors pass no state.
        @Nullable
        public CobuildState state;
        @Nullable
        public String runId;
        @Nullable
        public String frontendId;

        public String getType() {
            return TYPE;
        }

        protected Event() {
        }

        protected Event(@Nullable CobuildState state) {
            this.state = state;
        }

        // Base for events that come from the UI. Its payload constructor copies state, runId,
        // frontendId and the UI context, so UserMessageEvent only adds its message.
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
            @Nullable
            public String message;

            public UserMessageEvent() {
            }

            public UserMessageEvent(CobuildFrontendPayload.UserMessagePayload payload) {
                super(payload);
                this.message = payload.message;
            }
        }

        public static final class AssistantMessageEvent extends Event {
            public static final String TYPE = "assistant_message";
            @Nullable
            public String message;

            public AssistantMessageEvent() {
            }

            /**
             * Copies the state, run id, message and frontend id from the backend payload.
             */
            public AssistantMessageEvent(CobuildBackendToFrontendPayload.AssistantMessagePayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.message = payload.message;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class ErrorEvent extends Event {
            public static final String TYPE = "error";
            @Nullable
            public String message;
            /**
             * Keeps the JSON detail object exactly as it arrived, beside the readable message.
             */
            @Nullable
            public JsonObject payload;

            public ErrorEvent() {
            }

            public ErrorEvent(CobuildBackendToFrontendPayload.ErrorPayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.message = payload.message;
                this.payload = payload.payload;
                this.frontendId = payload.frontendId;
            }
        }

        public static final class AssistantActivityEvent extends Event {
            public static final String TYPE = "assistant_activity";
            @Nullable
            public String currentNode;
            @Nullable
            public String shortDescription;
            @Nullable
            public String reasoning;
            @Nullable
            public String commitId;

            public AssistantActivityEvent() {
            }

            /**
             * No frontendId is copied from this payload, so it stays null on events built this
             * way.
             */
            public AssistantActivityEvent(CobuildBackendToFrontendPayload.AssistantActivityPayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                this.currentNode = payload.currentNode;
                this.shortDescription = payload.shortDescription;
                this.reasoning = payload.reasoning;
                this.commitId = payload.commitId;
            }
        }

        public static final class AssistantUsageEvent extends Event {
            public static final String TYPE = "assistant_usage";
            @Nullable
            public UsageSummary usage;

            public AssistantUsageEvent() {
            }

            public AssistantUsageEvent(CobuildBackendToFrontendPayload.AssistantUsagePayload payload) {
                super(payload.state);
                this.runId = payload.runId;
                // A payload without usage leaves this field null rather than holding an empty
                // summary, so readers must check for null before calling hasUsage.
                if (payload.usage != null) {
                    this.usage = new UsageSummary(payload.usage);
                }
                this.frontendId = payload.frontendId;
            }
        }

        public static final class ToolCallEvent extends Event {
            public static final String TYPE = "tool_call";
            @Nullable
            public String requestId;
            @Nullable
            public String tool;
            @Nullable
            public JsonElement parameters;
            @Nullable
            public String reasoning;


            public ToolCallEvent() {
            }

            /**
             * This constructor does not pass a state to super, so state stays null. parameters
             * refers to the same JSON element as the payload; it is not copied.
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
             * Built from separate values rather than a payload, so state, runId and frontendId
             * stay null unless they are set afterwards.
             */
            public DeleteConfirmationRequestEvent(String confirmationId, List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete, TaggableObjectsDeletionService.DeletionImpact deletionImpacts) {
                this.confirmationId = confirmationId;
                this.objectsToDelete = objectsToDelete;
                this.deletionImpacts = deletionImpacts;
            }
        }

        public static final class DeleteConfirmationResponseEvent extends Event {
            public static final String TYPE = "delete_confirmation_response";

            public String confirmationId;
            public String choice;

            public DeleteConfirmationResponseEvent() {
            }

            /**
             * choice stays the raw string the frontend sent; no check against allowed values
             * happens here.
             */
            public DeleteConfirmationResponseEvent(CobuildFrontendPayload.DeleteConfirmationResponsePayload payload) {
                this.confirmationId = payload.confirmationId;
                this.choice = payload.choice;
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
            @Nullable
            public String tooltip;

            public ToolPermissionRequestEvent() {
            }

            /**
             * Like the delete request, it is built from separate values, so state, runId and
             * frontendId stay null unless set later.
             */
            public ToolPermissionRequestEvent(String permissionId, String toolName, String actionDescription, String permissionGroup, String message, @Nullable String tooltip) {
                this.permissionId = permissionId;
                this.toolName = toolName;
                this.actionDescription = actionDescription;
                this.permissionGroup = permissionGroup;
                this.message = message;
                this.tooltip = tooltip;
            }
        }

        public static final class ToolPermissionResponseEvent extends Event {
            public static final String TYPE = "tool_permission_response";

            public String permissionId;
            public CobuildToolPermissionService.DecisionChoice choice;

            public ToolPermissionResponseEvent() {
            }

            /**
             * Delegates to the three-argument constructor, so both ways of creating this event set
             * the same three fields.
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
            @Nullable
            public String requestId;
            @Nullable
            public String tool;
            @Nullable
            public JsonElement results;
            @Nullable
            public String error;
            @Nullable
            public Boolean ok;

            public ToolResultEvent() {
            }

            /**
             * The payload's result field lands in results. frontendId and state are not copied and
             * stay null.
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
    }

    /**
     * No transition rules are attached to these values; whichever code sets status decides the
     * sequence.
     */
    @UIModel
    public enum Status {
        RUNNING,
        WAITING,
        ERROR,
        DONE
    }

    /**
     * Null when no owner is recorded.
     */
    @Nullable
    public String ownerLogin = null;
    public String title;
    /**
     * Kept separately from status; nothing in this class keeps the two consistent.
     */
    public boolean hasActiveRun;
    public CobuildState state = new CobuildState();
    /**
     * Starts as an empty summary, so add can be called on it without a null check.
     */
    @JSON.FileTransient
    public UsageSummary aggregatedUsage = new UsageSummary();
    /**
     * Holds the request that is waiting for a user decision; null means none is pending, and at
     * most one can be held at a time.
     */
    @Nullable
    public CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload pendingDeleteConfirmation = null;
    @Nullable
    public CobuildBackendToFrontendPayload.ToolPermissionRequestPayload pendingToolPermission = null;
    /**
     * Both lists start empty and keep insertion order. events holds typed Event objects of any
     * subtype, while messages holds role-tagged chat text.
     */
    public List<Event> events = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    /**
     * Has no initial value, so a new record has a null status until one is set.
     */
    public Status status;
}
