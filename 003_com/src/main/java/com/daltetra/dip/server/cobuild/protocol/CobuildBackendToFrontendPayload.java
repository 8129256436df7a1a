/*
 * Defines the messages the server pushes to the cobuild frontend. An abstract base carries an
 * optional frontendId and a type string, and each message kind is a nested subclass that returns
 * its own TYPE constant from getType(). The @PolyJSON list pairs each TYPE string with its class.
 * A new message kind therefore needs a TYPE constant, a getType() override and a mapping entry,
 * and the TYPE strings must stay distinct. Messages that report run progress extend
 * StatefulPayload to add a CobuildState and run id. Several constructors copy fields, frontendId
 * included, from a recorded event or from the matching frontend payload, so the outgoing message
 * carries the same ids as its source.
 */
package com.daltetra.dip.server.cobuild.protocol;

import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildState;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nullable;

@UIModel
@PolyJSON({
        // Each entry pairs a TYPE string with the nested class whose getType() returns that same
        // constant. Because both sides read one constant, renaming a TYPE changes the wire name
        // everywhere at once. A subclass left out of this list has no entry here for its type
        // string.
        @Mapping(type = CobuildBackendToFrontendPayload.ToolCallPayload.TYPE, value = CobuildBackendToFrontendPayload.ToolCallPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.AssistantMessagePayload.TYPE, value = CobuildBackendToFrontendPayload.AssistantMessagePayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.AssistantActivityPayload.TYPE, value = CobuildBackendToFrontendPayload.AssistantActivityPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.AssistantUsagePayload.TYPE, value = CobuildBackendToFrontendPayload.AssistantUsagePayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.ErrorPayload.TYPE, value = CobuildBackendToFrontendPayload.ErrorPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.DebugPayload.TYPE, value = CobuildBackendToFrontendPayload.DebugPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.WebAppUpdatePayload.TYPE, value = CobuildBackendToFrontendPayload.WebAppUpdatePayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.NavigatePayload.TYPE, value = CobuildBackendToFrontendPayload.NavigatePayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload.TYPE, value = CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.ToolPermissionRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.ToolPermissionRequestPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.ToolPermissionResponsePayload.TYPE, value = CobuildBackendToFrontendPayload.ToolPermissionResponsePayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.ObjectsUpdatedNotificationPayload.TYPE, value = CobuildBackendToFrontendPayload.ObjectsUpdatedNotificationPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.ChartPayload.TYPE, value = CobuildBackendToFrontendPayload.ChartPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.UserMessageEchoPayload.TYPE, value = CobuildBackendToFrontendPayload.UserMessageEchoPayload.class),
        @Mapping(type = CobuildBackendToFrontendPayload.ConversationRenamedPayload.TYPE, value = CobuildBackendToFrontendPayload.ConversationRenamedPayload.class),
})
public abstract class CobuildBackendToFrontendPayload implements CobuildPayloadWithType {
    // Copied from frontend
    public @Nullable String frontendId;

    // Base for messages that report where a run stands. It adds the conversation state and a run
    // id, and it exposes state through getState() for CobuildPayloadWithState. It is abstract and
    // has no entry in the mapping, so only its concrete subclasses have a type string.
    abstract static public class StatefulPayload extends CobuildBackendToFrontendPayload implements CobuildPayloadWithState {
        public CobuildState state;
        public @Nullable String runId;

        /**
         * Protected, so only subclasses call it. Both fields start null; callers set them
         * afterwards, and AssistantActivityPayload's constructor fills runId only.
         */
        protected StatefulPayload() {
        }

        @Override
        public @Nullable CobuildState getState() {
            return state;
        }
    }


    // A tool call sent to the frontend. It extends the base directly rather than StatefulPayload,
    // so it declares its own runId and carries no state. ToolResultPayload copies runId, requestId
    // and tool from this object when it answers it.
    public static class ToolCallPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "tool_call";
        @Override
        public String getType() {
            return TYPE;
        }

        public @Nullable String runId;
        public @Nullable String requestId;
        public @Nullable String tool;
        /**
         * Held as a Gson JsonElement, so the arguments may be any JSON value (object, array or
         * primitive), not only an object.
         */
        public @Nullable JsonElement parameters;

        // For reasoning models
        public @Nullable String reasoning;
    }

    public static class AssistantMessagePayload extends StatefulPayload {
        public final static String TYPE = "assistant_message";
        @Override
        public String getType() {
            return TYPE;
        }

        public @Nullable String message;
        // For UI : Tell the frontend that this message does not "close" the conversation normally
        // (which would clear the spinner), but keep the spinner
        public boolean isPostCancellation = false;
    }

    // Progress report from one processing step. currentNode names the step, and the constants
    // below are the names this class defines for it.
    public static final class AssistantActivityPayload extends StatefulPayload {
        public final static String TYPE = "assistant_activity";
        @Override
        public String getType() {
            return TYPE;
        }

        /*
         * Which node is reporting the activity.
         */
        public static final String REASONING_NODE = "reasoning";
        public static final String COMPACTION_NODE = "compaction";
        public static final String EDIT_WEB_APP_NODE = "edit_webapp";
        /**
         * Not checked against REASONING_NODE, COMPACTION_NODE or EDIT_WEB_APP_NODE, so any string
         * is accepted.
         */
        public String currentNode;

        public String shortDescription;

        public @Nullable String reasoning;

        /**
         * Neither constructor sets commitId; it stays null unless a caller assigns it afterwards.
         */
        public @Nullable String commitId;

        /**
         * The no-arg form sets currentNode, runId and shortDescription to "" and reasoning to
         * null, so the two non-nullable strings are never null after construction. The state field
         * still starts null.
         */
        public AssistantActivityPayload() {
            this("", "", "", null);
        }

        /**
         * Parameters run node, run id, description, reasoning, which is not the order the fields
         * are declared in. Swapping two String arguments still compiles. For example, new
         * AssistantActivityPayload(REASONING_NODE, "r1", "Thinking", null) sets currentNode to
         * "reasoning", runId to "r1" and shortDescription to "Thinking".
         */
        public AssistantActivityPayload(
                String currentNode,
                String runId,
                String shortDescription,
                @Nullable String reasoning) {
            this.runId = runId;
            this.currentNode = currentNode;
            this.shortDescription = shortDescription;
            this.reasoning = reasoning;
        }
    }

    public static final class AssistantUsagePayload extends StatefulPayload {
        public final static String TYPE = "assistant_usage";
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * Both summaries are nullable and set independently, so either one may be sent without the
         * other.
         */
        public @Nullable CobuildConversationRecord.UsageSummary usage;
        public @Nullable CobuildConversationRecord.UsageSummary aggregatedUsage;
    }

    public static final class ErrorPayload extends StatefulPayload {
        public final static String TYPE = "error";
        @Override
        public String getType() {
            return TYPE;
        }

        public @Nullable String message;
        /**
         * Optional structured detail sent as a JSON object next to the readable message; either
         * one may be null.
         */
        public @Nullable JsonObject payload;
    }

    // Carries a single free-form string. Like ToolCallPayload, it has no state or run id.
    public static final class DebugPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "debug";
        @Override
        public String getType() {
            return TYPE;
        }

        public String data;
    }

    @UIModel
    public static final class ConversationRenamedPayload extends CobuildBackendToFrontendPayload {
        /**
         * This TYPE uses a hyphen where the other TYPE strings use underscores, and any code
         * matching on it must use the exact string.
         */
        public final static String TYPE = "conversation-rename";
        @Override
        public String getType() {
            return TYPE;
        }

        public String name;
    }

    @UIModel
    public static final class ChartPayload extends CobuildBackendToFrontendPayload {

        public final static String TYPE = "chart";
        @Override
        public String getType() {
            return TYPE;
        }

        public @Nullable String description;
        public JsonObject chartDef;
        public JsonObject pivotResponse;
        public @Nullable Boolean savableChart;
        public @Nullable String datasetName;
        public @Nullable List<ColumnSummary.UsableColumn> usableColumns;

        public ChartPayload() {

        }

        /**
         * Assigns each argument straight to its field, so usableColumns holds the same list the
         * caller passed. frontendId is not set here.
         */
        public ChartPayload(
                @Nullable String description,
                JsonObject chartDef,
                JsonObject pivotResponse,
                @Nullable Boolean savableChart,
                @Nullable String datasetName,
                @Nullable List<ColumnSummary.UsableColumn> usableColumns) {
            this.description = description;
            this.chartDef = chartDef;
            this.pivotResponse = pivotResponse;
            this.savableChart = savableChart;
            this.datasetName = datasetName;
            this.usableColumns = usableColumns;
        }
    }

    public static final class NavigatePayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "navigate";
        @Override
        public String getType() {
            return TYPE;
        }

        public String stateName;
        /**
         * Optional JSON object sent alongside stateName; stateName itself has no default and stays
         * null unless assigned.
         */
        public @Nullable JsonObject stateParams;
    }

    public static final class WebAppUpdatePayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "web_app_update";
        @Override
        public String getType() {
            return TYPE;
        }

        public String webAppId;
        public @Nullable String fromCommit;
        public @Nullable String toCommit;
        public @Nullable String restartBackendJobId;

        public WebAppUpdatePayload() {

        }

        /**
         * Sets the four web app fields only; frontendId is left null and must be assigned
         * separately if needed.
         */
        public WebAppUpdatePayload(
                String webAppId,
                @Nullable String fromCommit,
                @Nullable String toCommit,
                @Nullable String restartBackendJobId) {
            this.webAppId = webAppId;
            this.fromCommit = fromCommit;
            this.toCommit = toCommit;
            this.restartBackendJobId = restartBackendJobId;
        }
    }

    @UIModel
    public static final class ObjectsUpdatedNotificationPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "objects_updated";
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * Each entry is an object reference plus a change type, built by
         * CobuildTaggableObjectChange's factories. The constructor stores the list reference the
         * caller passed.
         */
        public List<CobuildTaggableObjectChange> updatedObjects;

        public ObjectsUpdatedNotificationPayload() {
        }

        public ObjectsUpdatedNotificationPayload(List<CobuildTaggableObjectChange> updatedObjects) {
            this.updatedObjects = updatedObjects;
        }
    }

    @UIModel
    public static final class DeleteConfirmationRequestPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "delete_confirmation_request";
        @Override
        public String getType() {
            return TYPE;
        }

        public String confirmationId;
        public List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete;
        public TaggableObjectsDeletionService.DeletionImpact deletionImpacts;

        public DeleteConfirmationRequestPayload() {
        }

        /**
         * Rebuilds the payload from a recorded DeleteConfirmationRequestEvent, copying
         * confirmationId, objectsToDelete, deletionImpacts and frontendId. The result matches the
         * event field for field.
         */
        public DeleteConfirmationRequestPayload(CobuildConversationRecord.Event.DeleteConfirmationRequestEvent event) {
            this(event.confirmationId, event.objectsToDelete, event.deletionImpacts, event.frontendId);
        }

        public DeleteConfirmationRequestPayload(
                String confirmationId,
                List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete,
                TaggableObjectsDeletionService.DeletionImpact deletionImpacts,
                @Nullable String frontendId) {
            this.confirmationId = confirmationId;
            this.objectsToDelete = objectsToDelete;
            this.deletionImpacts = deletionImpacts;
            // frontendId is the inherited base field. Of this class's constructors, only this one
            // fills it.
            this.frontendId = frontendId;
        }
    }

    @UIModel
    public static final class DeleteConfirmationResponsePayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "delete_confirmation_response";
        @Override
        public String getType() {
            return TYPE;
        }

        public String confirmationId;
        /**
         * A plain string here, whereas ToolPermissionResponsePayload carries a DecisionChoice enum
         * value.
         */
        public String choice;

        public DeleteConfirmationResponsePayload() {
        }

        /**
         * Builds the outgoing copy of the user's answer. It carries the same confirmationId,
         * choice and frontendId that arrived in the frontend payload.
         */
        public DeleteConfirmationResponsePayload(CobuildFrontendPayload.DeleteConfirmationResponsePayload frontendPayload) {
            this.confirmationId = frontendPayload.confirmationId;
            this.choice = frontendPayload.choice;
            this.frontendId = frontendPayload.frontendId;
        }
    }

    public static final class UserMessageEchoPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "user_message_echo";
        @Override
        public String getType() {
            return TYPE;
        }

        public String message;
        /**
         * Declared here because this class extends the base directly and not StatefulPayload.
         */
        public @Nullable String runId;
    }

    @UIModel
    public static final class ToolPermissionRequestPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "tool_permission_request";
        @Override
        public String getType() {
            return TYPE;
        }

        public String permissionId;
        public String toolName;
        public String actionDescription;
        public String permissionGroup;
        public String message;
        public @Nullable String tooltip;

        public ToolPermissionRequestPayload() {
        }

        /**
         * Sets all six fields in parameter order. frontendId stays null.
         */
        public ToolPermissionRequestPayload(
                String permissionId,
                String toolName,
                String actionDescription,
                String permissionGroup,
                String message,
                @Nullable String tooltip) {
            this.permissionId = permissionId;
            this.toolName = toolName;
            this.actionDescription = actionDescription;
            this.permissionGroup = permissionGroup;
            this.message = message;
            this.tooltip = tooltip;
        }
    }

    @UIModel
    public static final class ToolPermissionResponsePayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "tool_permission_response";
        @Override
        public String getType() {
            return TYPE;
        }

        public String permissionId;
        public CobuildToolPermissionService.DecisionChoice choice;

        public ToolPermissionResponsePayload() {
        }

        /**
         * Mirrors the delete response: permissionId, choice and frontendId are copied from the
         * incoming frontend payload.
         */
        public ToolPermissionResponsePayload(CobuildFrontendPayload.ToolPermissionResponsePayload frontendPayload) {
            this.permissionId = frontendPayload.permissionId;
            this.choice = frontendPayload.choice;
            this.frontendId = frontendPayload.frontendId;
        }
    }

    @UIModel
    public static final class FrontendSideToolExecutionRequestPayload extends CobuildBackendToFrontendPayload {
        public final static String TYPE = "frontend_side_tool_execution_request";
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * No constructor sets these fields, so callers assign the id, tool name and argument
         * object after creation.
         */
        public String frontendSideToolExecutionId;
        public String toolName;
        public JsonObject toolArgs;
    }
}
