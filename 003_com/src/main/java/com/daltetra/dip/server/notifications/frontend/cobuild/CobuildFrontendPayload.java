/*
 * Defines the messages a cobuild frontend sends to the backend, as one abstract base with a
 * concrete class for each kind of message. The PolyJSON list pairs each concrete class's TYPE with
 * that class, and getType returns the same constant, so a new kind needs both a class and a
 * mapping entry. StatefulPayload adds an optional state and run id, and UiEventPayload adds the UI
 * context the user acted in. UserMessagePayloadBase adds the message text, intelligence level and
 * conversation mode shared by new and edited messages. Each response kind carries the id of the
 * question, confirmation, permission request or tool execution it answers.
 */
package com.daltetra.dip.server.notifications.frontend.cobuild;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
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
        @Mapping(type = CobuildFrontendPayload.UserMessagePayload.TYPE,                   value = CobuildFrontendPayload.UserMessagePayload.class),
        @Mapping(type = CobuildFrontendPayload.AskQuestionToUserResponsePayload.TYPE,     value = CobuildFrontendPayload.AskQuestionToUserResponsePayload.class),
        @Mapping(type = CobuildFrontendPayload.DeleteConfirmationResponsePayload.TYPE,    value = CobuildFrontendPayload.DeleteConfirmationResponsePayload.class),
        @Mapping(type = CobuildFrontendPayload.ToolPermissionResponsePayload.TYPE,        value = CobuildFrontendPayload.ToolPermissionResponsePayload.class),
        @Mapping(type = CobuildFrontendPayload.CancelPayload.TYPE,                        value = CobuildFrontendPayload.CancelPayload.class),
        @Mapping(type = CobuildFrontendPayload.EditMessagePayload.TYPE,                   value = CobuildFrontendPayload.EditMessagePayload.class),
        @Mapping(type = CobuildFrontendPayload.BranchConversationPayload.TYPE,            value = CobuildFrontendPayload.BranchConversationPayload.class),
        @Mapping(type = CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload.TYPE, value = CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload.class),
})
public abstract class CobuildFrontendPayload extends CobuildFrontendToBackendPayload {
    // Nullable on every kind, since every payload class extends this base.
    public @Nullable String frontendId;

    public static abstract class StatefulPayload extends CobuildFrontendPayload {
        public @Nullable CobuildState state;
        public @Nullable String runId;

        protected StatefulPayload() {}
    }

    public static abstract class UiEventPayload extends StatefulPayload {
        /**
         * No getType returns this value; UserMessagePayload and EditMessagePayload each report
         * their own TYPE.
         */
        public static final String TYPE = "user_originated";    // Not mapped to a payload class

        /**
         * Not marked nullable, unlike the optional UiContext on AskQuestionToUserResponsePayload.
         */
        public UiContext uiContext;
    }

    public static abstract class UserMessagePayloadBase extends UiEventPayload {
        public @Nullable String messageId;
        public String message;
        /**
         * Nullable, so a message may leave the level unset.
         */
        public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel;
        /**
         * Every new instance starts as BUILD and keeps that value unless the field is set.
         */
        public CobuildConversationMode conversationMode = CobuildConversationMode.BUILD;
    }

    public static final class UserMessagePayload extends UserMessagePayloadBase {
        public static final String TYPE = "user_message";

        @Override
        public String getType() {
            return TYPE;
        }
    }

    // Carries nothing beyond the optional frontendId and, unlike the message kinds, has no state,
    // run id or UI context.
    public static final class CancelPayload extends CobuildFrontendPayload {
        public static final String TYPE = "cancel";

        @Override
        public String getType() {
            return TYPE;
        }
    }

    // Has every field of a new user message, plus the id of the message being edited.
    public static final class EditMessagePayload extends UserMessagePayloadBase {
        public static final String TYPE = "edit_message";

        public String editedMessageId;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    // Extends the base directly, so it has no state, run id or UI context, only the branch point.
    public static final class BranchConversationPayload extends CobuildFrontendPayload {
        public static final String TYPE = "branch_conversation";

        @UIData
        public static final String LAST_MESSAGE_MARKER = "__cobuild_branch_from_last_message__";  // Special value meaning "branch from the last message"

        /**
         * Holds either a message id or LAST_MESSAGE_MARKER.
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

        public String questionId;
        public boolean rejected;
        public List<String> answers;

        public boolean usedCustomAnswer;

        /**
         * Nullable here, whereas message payloads declare their UI context without the annotation.
         */
        public @Nullable UiContext uiContext;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public enum ConfirmationChoice {
        APPROVE,
        CANCEL,
    }

    @UIModel
    public static final class DeleteConfirmationResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "delete_confirmation_response";

        public String confirmationId;
        public ConfirmationChoice choice;
        /**
         * Nullable, so code reading the deletion items must allow for their absence.
         */
        public @Nullable List<TaggableObjectsDeletionService.DeletionRequestItem> options;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public static final class ToolPermissionResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "tool_permission_response";

        public String permissionId;
        /**
         * The decision type comes from the tool permission service rather than ConfirmationChoice.
         */
        public CobuildToolPermissionService.DecisionChoice choice;

        @Override
        public String getType() {
            return TYPE;
        }
    }

    @UIModel
    public static final class FrontendSideToolExecutionResponsePayload extends CobuildFrontendPayload {
        public static final String TYPE = "frontend_side_tool_execution_response";

        public String frontendSideToolExecutionId;
        /**
         * Kept as a raw Gson JsonObject, so this class fixes no shape for the result.
         */
        public JsonObject result;

        @Override
        public String getType() {
            return TYPE;
        }
    }
}
