/*
 * Defines the messages the frontend sends to the COBUILD backend as one polymorphic JSON family.
 * Each concrete subclass has a TYPE string that its getType returns, and the PolyJSON mapping
 * pairs each string with its class so an incoming payload is rebuilt as the matching subclass.
 * Abstract layers hold the shared fields: StatefulPayload adds the conversation state and run id,
 * UiEventPayload adds the UI context, and UserMessagePayloadBase holds the message text and
 * options used by both new and edited messages. The other payloads answer backend prompts, such as
 * questions, delete confirmations, tool permissions and frontend-side tool runs, or they ask to
 * cancel or branch the conversation.
 */
package com.daltetra.dip.server.notifications.frontend.cobuild;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.cobuild.CobuildConsumerEnvironmentSelection;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildState;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
        // Nine concrete payloads are listed, each keyed by its own TYPE constant, so a class's
        // getType value and its mapping key cannot drift apart.
        @Mapping(type = CobuildFrontendPayload.UserMessagePayload.TYPE, value = CobuildFrontendPayload.UserMessagePayload.class),
        @Mapping(type = CobuildFrontendPayload.SetConsumerEnvironmentSelectionPayload.TYPE, value = CobuildFrontendPayload.SetConsumerEnvironmentSelectionPayload.class),
        @Mapping(type = CobuildFrontendPayload.AskQuestionToUserResponsePayload.TYPE, value = CobuildFrontendPayload.AskQuestionToUserResponsePayload.class),
        @Mapping(type = CobuildFrontendPayload.DeleteConfirmationResponsePayload.TYPE, value = CobuildFrontendPayload.DeleteConfirmationResponsePayload.class),
        @Mapping(type = CobuildFrontendPayload.ToolPermissionResponsePayload.TYPE, value = CobuildFrontendPayload.ToolPermissionResponsePayload.class),
        @Mapping(type = CobuildFrontendPayload.CancelPayload.TYPE, value = CobuildFrontendPayload.CancelPayload.class),
        @Mapping(type = CobuildFrontendPayload.EditMessagePayload.TYPE, value = CobuildFrontendPayload.EditMessagePayload.class),
        @Mapping(type = CobuildFrontendPayload.BranchConversationPayload.TYPE, value = CobuildFrontendPayload.BranchConversationPayload.class),
        @Mapping(type = CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload.TYPE, value = CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload.class)
    })
public abstract class CobuildFrontendPayload extends CobuildFrontendToBackendPayload {

    /**
     * Client-generated logical operation identifier.
     */
    @Nullable
    public String frontendId;


    // ===============================    Stateful payloads    ===============================

    /**
     * Payload that carries the conversation state sent to COBUILD.
     */
    public static abstract class StatefulPayload extends CobuildFrontendPayload {
        /**
         * The state may be absent, so readers must handle null.
         */
        @Nullable
        public CobuildState state;

        // The runId that was used to generate the state
        @Nullable
        public String runId;

        /**
         * Only subclasses can build a stateful payload.
         */
        protected StatefulPayload() {}
    }
    // ===============================  /Stateful payloads   ===============================


    public static abstract class UiEventPayload extends StatefulPayload {
        public static final String TYPE = "user_originated";
        // messages and edits carry a UI context
        public UiContext uiContext;
    }

    public static abstract class UserMessagePayloadBase extends UiEventPayload {

        /**
         * Nullable, so a message can be sent without an id.
         */
        @Nullable
        public String messageId;

        public String message;

        /**
         * The type annotation sits on the nested type, so it is ConversationKind itself that is
         * nullable; the same holds for intelligenceLevel below.
         */
        public CobuildConversationRecord.@Nullable ConversationKind kind;

        @Nullable
        public CobuildConsumerEnvironmentSelection consumerEnvironmentSelection;

        @Nullable
        public String sourceCoaskConversationId;

        public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel;

        /**
         * Starts as BUILD through the field initializer, so a payload that never sets a mode falls
         * back to BUILD.
         */
        public CobuildConversationMode conversationMode = CobuildConversationMode.BUILD;
    }

    public static final class UserMessagePayload extends UserMessagePayloadBase {
        public static final String TYPE = "user_message";

        /**
         * Only new messages carry this flag; an edit has no steer field.
         */
        public boolean steer;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    public static final class SetConsumerEnvironmentSelectionPayload extends CobuildFrontendPayload {
        public static final String TYPE = "set_consumer_environment_selection";
        @Nullable
        public CobuildConsumerEnvironmentSelection consumerEnvironmentSelection;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    public static final class CancelPayload extends CobuildFrontendPayload {
        public static final String TYPE = "cancel";

        /**
         * Only cancel requests carry this flag.
         */
        public boolean takeNextQueuedMessage;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    public static final class EditMessagePayload extends UserMessagePayloadBase {
        public static final String TYPE = "edit_message";

        /**
         * Names the message being replaced. All other message fields come from
         * UserMessagePayloadBase, so an edit carries the same options as a new message.
         */
        public String editedMessageId;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    public static final class BranchConversationPayload extends CobuildFrontendPayload {
        public static final String TYPE = "branch_conversation";

        @UIData
        public static final String LAST_MESSAGE_MARKER = "__cobuild_branch_from_last_message__";

        /**
         * The id of the message that the branch is cut before.
         */
        public String branchBeforeMessageId;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public static final class AskQuestionToUserResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "ask_question_to_user_response";

        /**
         * Links this answer to the question the backend asked.
         */
        public String questionId;

        public boolean rejected;

        /**
         * Holds the chosen answers as strings; usedCustomAnswer tells whether one of them was
         * typed by the user.
         */
        public List<String> answers;

        public boolean usedCustomAnswer;

        // optional UI context
        @Nullable
        public UiContext uiContext;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public enum ConfirmationChoice {
        APPROVE,
        CANCEL
    }

    @UIModel
    public static final class DeleteConfirmationResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "delete_confirmation_response";

        /**
         * Links this answer to the pending delete confirmation.
         */
        public String confirmationId;

        public ConfirmationChoice choice;

        /**
         * Deletion options may be absent, for example when the choice needs none.
         */
        @Nullable
        public List<TaggableObjectsDeletionService.DeletionRequestItem> options;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public static final class ToolPermissionResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "tool_permission_response";

        /**
         * Links this decision to the pending permission request.
         */
        public String permissionId;

        public CobuildToolPermissionService.DecisionChoice choice;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public static final class FrontendSideToolExecutionResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "frontend_side_tool_execution_response";

        /**
         * Links this result to the frontend-side tool run the backend started.
         */
        public String frontendSideToolExecutionId;

        /**
         * The result is kept as a raw JSON object, so its shape is not fixed by this class.
         */
        public JsonObject result;

        @Override
        public String getType() {
            return TYPE;
        }
    }
}
