/*
 * Defines the messages the server sends to the frontend during a cobuild conversation, as one
 * abstract base with a nested subclass for each kind of message. Each subclass holds a TYPE
 * string, which getType returns, and the PolyJSON annotation pairs that same string with the class
 * so a serialized message can be mapped back to its concrete type. StatefulPayload adds a
 * CobuildState and a run id for the messages that report conversation state. Several payloads are
 * built by copying fields out of frontend payloads or recorded events, and the chart, SQL and
 * insight payloads can also turn themselves into a JsonObject for use as message content.
 */
package com.daltetra.dip.server.cobuild.protocol;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildState;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.models.activity.Activity;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
		// Each entry ties a subclass's TYPE constant to that subclass. Both this table and getType
		// read the same constant, so the key written for a class and the key looked up here stay
		// equal. A new payload subclass needs its own entry here as well as its own TYPE.
		@Mapping(type = CobuildBackendToFrontendPayload.ToolCallPayload.TYPE, value = CobuildBackendToFrontendPayload.ToolCallPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.AssistantMessagePayload.TYPE, value = CobuildBackendToFrontendPayload.AssistantMessagePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.RunAbortedPayload.TYPE, value = CobuildBackendToFrontendPayload.RunAbortedPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.AssistantActivityPayload.TYPE, value = CobuildBackendToFrontendPayload.AssistantActivityPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.AssistantUsagePayload.TYPE, value = CobuildBackendToFrontendPayload.AssistantUsagePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.ErrorPayload.TYPE, value = CobuildBackendToFrontendPayload.ErrorPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.DebugPayload.TYPE, value = CobuildBackendToFrontendPayload.DebugPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.WebAppUpdatePayload.TYPE, value = CobuildBackendToFrontendPayload.WebAppUpdatePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.NavigatePayload.TYPE, value = CobuildBackendToFrontendPayload.NavigatePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload.TYPE, value = CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload.TYPE, value = CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.ToolPermissionRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.ToolPermissionRequestPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.ToolPermissionResponsePayload.TYPE, value = CobuildBackendToFrontendPayload.ToolPermissionResponsePayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.ObjectsUpdatedNotificationPayload.TYPE, value = CobuildBackendToFrontendPayload.ObjectsUpdatedNotificationPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.ChartPayload.TYPE, value = CobuildBackendToFrontendPayload.ChartPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.InsightPayload.TYPE, value = CobuildBackendToFrontendPayload.InsightPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.SqlPayload.TYPE, value = CobuildBackendToFrontendPayload.SqlPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.PlanUpdatedPayload.TYPE, value = CobuildBackendToFrontendPayload.PlanUpdatedPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload.TYPE, value = CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.UserMessageEchoPayload.TYPE, value = CobuildBackendToFrontendPayload.UserMessageEchoPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload.TYPE, value = CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.RetryStartedPayload.TYPE, value = CobuildBackendToFrontendPayload.RetryStartedPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.ConversationRenamedPayload.TYPE, value = CobuildBackendToFrontendPayload.ConversationRenamedPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.CoaskSummaryStatusPayload.TYPE, value = CobuildBackendToFrontendPayload.CoaskSummaryStatusPayload.class),
		@Mapping(type = CobuildBackendToFrontendPayload.EditMessageSuccessPayload.TYPE, value = CobuildBackendToFrontendPayload.EditMessageSuccessPayload.class),

		@Mapping(type = CobuildBackendToFrontendPayload.ConversationBranchedPayload.TYPE, value = CobuildBackendToFrontendPayload.ConversationBranchedPayload.class)
})
public abstract class CobuildBackendToFrontendPayload implements CobuildPayloadWithType {
    // Several constructors below copy this from the incoming frontend payload or event. The chart
    // and SQL renderable-content methods strip it out again.
    public @Nullable String frontendId;

	// The constructor is protected, so only concrete subclasses can be created. The state field is
	// not annotated but has no default, so it is null until a caller assigns it.
	public static abstract class StatefulPayload extends CobuildBackendToFrontendPayload implements CobuildPayloadWithState {
		public CobuildState state;
		/**
		 * Only stateful payloads inherit this field. ToolCallPayload, UserMessageEchoPayload and
		 * RetryStartedPayload each declare their own runId because they extend the base class
		 * directly.
		 */
		public @Nullable String runId;

		protected StatefulPayload() {
		}

		@Override
		public @Nullable CobuildState getState() {
			return state;
		}
	}


	public static class ToolCallPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "tool_call";

		public @Nullable String runId;
		public @Nullable String requestId;
		public @Nullable String tool;
		/**
		 * Kept as a raw JsonElement so that any tool's arguments, whether an object, an array or a
		 * primitive, pass through without a typed model.
		 */
		public @Nullable JsonElement parameters;
		public @Nullable String reasoning;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public static class AssistantMessagePayload extends StatefulPayload {
		public static final String TYPE = "assistant_message";

		public @Nullable String message;
		public @Nullable List<CobuildConversationRecord.Attachment> attachments;
		/**
		 * A payload that is built and left untouched serializes with isPostCancellation false and
		 * isFinalMessage true. A sender has to set these explicitly to mark any other case.
		 */
		public boolean isPostCancellation = false;

		public boolean isFinalMessage = true;

		/**
		 * Boxed, so a missing duration stays null and is distinct from a real value of zero
		 * milliseconds.
		 */
		public @Nullable Long turnDurationMs;
		@Override
		public String getType() {
			return TYPE;
		}
	}

	public static class RunAbortedPayload extends StatefulPayload {
		public static final String TYPE = "run_aborted";

		public @Nullable String message;
		/**
		 * Held separately from message. Nothing in this class fills either field; the sender sets
		 * both.
		 */
		public @Nullable String composerMessage;

		public @Nullable Long turnDurationMs;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class AssistantActivityPayload extends StatefulPayload {
		public static final String TYPE = "assistant_activity";

		public @Nullable Activity activity;

		/**
		 * Delegates to the two-argument constructor, so runId becomes the empty string rather than
		 * null, and activity is null.
		 */
		public AssistantActivityPayload() {
			this("", null);
		}

		public AssistantActivityPayload(String runId, @Nullable Activity activity) {
			this.runId = runId;
			this.activity = activity;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class AssistantUsagePayload extends StatefulPayload {
		public static final String TYPE = "assistant_usage";

		public CobuildConversationRecord.@Nullable UsageSummary usage;
		public CobuildConversationRecord.@Nullable UsageSummary aggregatedUsage;

		/**
		 * Boxed Double, so it is null when not supplied rather than 0.0.
		 */
		public @Nullable Double monthlyExtraCreditsLimitConsumedRatio;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class ErrorPayload extends StatefulPayload {
		public static final String TYPE = "error";

		public @Nullable String message;
		public @Nullable String errorType;
		public @Nullable String originalErrorMessage;
		/**
		 * Optional raw JSON carried alongside the error text. It is passed through without being
		 * interpreted here.
		 */
		public @Nullable JsonObject payload;

		public @Nullable Long turnDurationMs;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class DebugPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "debug";

		/**
		 * No constructor sets this field, so it stays null until the sender assigns it.
		 */
		public String data;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class ConversationRenamedPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "conversation-rename";
		/**
		 * Unlike most payloads in this file, this type key uses a hyphen. The frontend must match
		 * that exact string.
		 */
		public String name;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class CoaskSummaryStatusPayload extends StatefulPayload {
		public static final String TYPE = "coask_summary_status";
		public String summaryId;
		public String messageId;
		public String documentName;
		/**
		 * Status and error are carried together. error is nullable, so a status can be sent with
		 * no error attached.
		 */
		public CobuildConversationRecord.CoaskPdfSummaryStatus status;
		public @Nullable SerializedError error;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public static final class ChartField {
		public String fieldId;
		public @Nullable String column;
		public @Nullable String displayName;
		public AxisDef.Type type;
		public @Nullable JsonObject fieldDefinition;

		public ChartField() {
		}

		public ChartField(String fieldId, @Nullable String column, @Nullable String displayName, AxisDef.Type type, @Nullable JsonObject fieldDefinition) {
			this.fieldId = fieldId;
			this.column = column;
			this.displayName = displayName;
			this.type = type;
			this.fieldDefinition = fieldDefinition;
		}

	}

	@UIModel
	public final static class EditMessageSuccessPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "edit_message_success";

		/**
		 * targetMessageId and messageId are separate values, and the constructor copies both
		 * exactly as given.
		 */
		public String targetMessageId;
		public String messageId;
		public String message;

		@Override
		public String getType() {
			return TYPE;
		}

		/**
		 * Kept private, so other code must use the three-argument constructor. Reflective
		 * deserializers such as Gson can still reach it.
		 */
		private EditMessageSuccessPayload() {
		}

		public EditMessageSuccessPayload(String targetMessageId, String messageId, String message) {
			this.targetMessageId = targetMessageId;
			this.messageId = messageId;
			this.message = message;
		}
	}

	@UIModel
	public final static class ConversationBranchedPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "conversation_branched";

		public String conversationId;

		@Override
		public String getType() {
			return TYPE;
		}

		private ConversationBranchedPayload() {
		}

		/**
		 * Sets the inherited frontendId directly, because this constructor takes it as an argument
		 * rather than copying it from a frontend payload.
		 */
		public ConversationBranchedPayload(String frontendId, String conversationId) {
			this.frontendId = frontendId;
			this.conversationId = conversationId;
		}
	}

	@UIModel
	public final static class ChartPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "chart";

		public @Nullable String messageId;
		public @Nullable String chatChartId;
		/**
		 * The chart definition and the pivot response are stored as raw JsonObjects rather than
		 * typed models. They are serialized as-is by toRenderableMessageContent.
		 */
		public JsonObject chartDef;
		public @Nullable JsonObject originalChartDef;
		public JsonObject pivotResponse;
		/**
		 * Boxed Boolean, so "not stated" (null) is distinct from false.
		 */
		public @Nullable Boolean savableChart;

		public SerializedShakerScript.@Nullable ChartsEngine engineType;
		public @Nullable String sqlQuery;
		public @Nullable String datasetName;
		public @Nullable List<ColumnSummary.UsableColumn> usableColumns;
		public @Nullable List<ChartField> chartFields;

		@Override
		public String getType() {
			return TYPE;
		}

		public ChartPayload() {
		}

		/**
		 * Copies every argument as given with no validation. messageId is not a parameter, so it
		 * stays null until it is assigned separately.
		 */
		public ChartPayload(String chatChartId, JsonObject chartDef, @Nullable JsonObject originalChartDef, JsonObject pivotResponse,
				@Nullable Boolean savableChart, SerializedShakerScript.@Nullable ChartsEngine engineType, @Nullable String sqlQuery, @Nullable String datasetName,
				@Nullable List<ColumnSummary.UsableColumn> usableColumns, @Nullable List<ChartField> chartFields) {
			this.chatChartId = chatChartId;
			this.chartDef = chartDef;
			this.originalChartDef = originalChartDef;
			this.pivotResponse = pivotResponse;
			this.savableChart = savableChart;
			this.engineType = engineType;
			this.sqlQuery = sqlQuery;
			this.datasetName = datasetName;
			this.usableColumns = usableColumns;
			this.chartFields = chartFields;
		}


		/**
		 * Serializes the whole payload through the project's Gson into a tree, then removes the
		 * frontendId key. For example, a payload with frontendId "f1" and sql "SELECT 1" yields an
		 * object that has sqlQuery and the chart fields but no frontendId. Gson skips static
		 * fields, so TYPE is not written into the result.
		 */
		public JsonObject toRenderableMessageContent() {
			var content = JSON.gson().toJsonTree(this).getAsJsonObject();
			content.remove("frontendId");
			return content;
		}

	}

	@UIModel
	public final static class InsightPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "insight";

		@UIModel
		public static class Content {
			/**
			 * New Content objects start at version 1 with non-null Source and Snapshot. When Gson
			 * builds Content through this no-arg constructor, keys absent from the input keep
			 * these defaults.
			 */
			public int version = 1;
			public Source source = new Source();
			public String capturedAt;
			public Snapshot snapshot = new Snapshot();
		}

		@UIModel
		public static class Source {

			public String projectKey;
			public String insightId;
			/**
			 * The annotation narrows the generated UI type to the literal 'chart', and the Java
			 * default matches it.
			 */
			@UIType("'chart'")
			public String insightType = "chart";

			public @Nullable String name;

			public @Nullable String dashboardId;
			public @Nullable String dashboardName;
			public @Nullable String pageId;
			public @Nullable String tileId;
		}

		@UIModel
		public static class Snapshot {
			public ChartDef chartDef;
			/**
			 * Held as a raw JsonObject in Java, while the annotation names PivotTableResponse as
			 * its type on the UI side and imports that class for it.
			 */
			@UIType(value = "PivotTableResponse", manualImports = PivotTableResponse.class)
			public JsonObject pivotResponse;
			public @Nullable DSSVisualizationTheme insightTheme;
			public @Nullable DSSVisualizationTheme dashboardTheme;
		}

		public Content content;

		@Override
		public String getType() {
			return TYPE;
		}

		public InsightPayload() {
		}

		/**
		 * Converts the loose JSON into a typed Content through the project's Gson. Fields missing
		 * from the input keep the defaults that Content sets.
		 */
		public InsightPayload(JsonObject content) {
			this.content = JSON.gson().fromJson(content, Content.class);
		}

		/**
		 * Unlike ChartPayload and SqlPayload, this serializes only content and not the payload
		 * itself. As a result, frontendId never appears in the output and there is nothing to
		 * strip.
		 */
		public JsonObject toRenderableMessageContent() {
			return JSON.toJsonObject(content);
		}
	}

	@UIModel
	public final static class SqlPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "sql";

		public @Nullable String messageId;
		public String sql;

		@Override
		public String getType() {
			return TYPE;
		}

		/**
		 * Delegates with the empty string, so sql is never null after construction. messageId
		 * stays null.
		 */
		public SqlPayload() {
			this("");
		}

		public SqlPayload(String sql) {
			this.sql = sql;
		}

		/**
		 * Same approach as ChartPayload: a full Gson tree of this payload with the frontendId key
		 * removed, leaving messageId and sql.
		 */
		public JsonObject toRenderableMessageContent() {
			var content = JSON.gson().toJsonTree(this).getAsJsonObject();
			content.remove("frontendId");
			return content;
		}

	}

	@UIModel
	public static final class PlanUpdatedPayload extends CobuildBackendToFrontendPayload {

		public static final String TYPE = "plan_updated";

		public CobuildPlan plan;
		/**
		 * Null when no diff was computed. Both static factories below always pass null here.
		 */
		public @Nullable CobuildPlanDiff diff;

		public boolean discarded;

		/**
		 * The two factories differ only in the discarded flag: this one passes true and
		 * updatedActivePlan passes false. A caller that wants to send a diff must use the
		 * four-argument constructor.
		 */
		public static PlanUpdatedPayload discardedPlan(CobuildPlan plan, String frontEndId) {
			return new PlanUpdatedPayload(plan, null, true, frontEndId);
		}

		public static PlanUpdatedPayload updatedActivePlan(CobuildPlan plan, String frontEndId) {
			return new PlanUpdatedPayload(plan, null, false, frontEndId);
		}

		public PlanUpdatedPayload() {
		}

		public PlanUpdatedPayload(@Nullable CobuildPlan plan, @Nullable CobuildPlanDiff diff, boolean discarded, String frontendId) {
			this.plan = plan;
			this.diff = diff;
			this.discarded = discarded;
			this.frontendId = frontendId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public static final class CobuildPlanDiff {
		public boolean updatedTitleOrDescription = false;
		public Set<String> newMilestoneIds = new HashSet<>();
		public Set<String> updatedMilestoneIds = new HashSet<>();
		public Set<String> removedMilestoneIds = new HashSet<>();
	}

	public static final class NavigatePayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "navigate";
		public String stateName;
		/**
		 * Optional parameters for the named state, kept as raw JSON.
		 */
		public @Nullable JsonObject stateParams;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public static final class WebAppUpdatePayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "web_app_update";

		public String webAppId;
		public @Nullable String fromCommit;
		public @Nullable String toCommit;
		public @Nullable String restartBackendJobId;

		public WebAppUpdatePayload() {
		}

		/**
		 * Only webAppId is required. The two commits and the backend job id may each be null.
		 */
		public WebAppUpdatePayload(String webAppId, @Nullable String fromCommit, @Nullable String toCommit,
				@Nullable String restartBackendJobId) {
			this.webAppId = webAppId;
			this.fromCommit = fromCommit;
			this.toCommit = toCommit;
			this.restartBackendJobId = restartBackendJobId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class ObjectsUpdatedNotificationPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "objects_updated";

		/**
		 * The constructor stores the list it is given as the same reference and does not copy it.
		 */
		public List<CobuildTaggableObjectChange> updatedObjects;

		public ObjectsUpdatedNotificationPayload() {
		}

		public ObjectsUpdatedNotificationPayload(List<CobuildTaggableObjectChange> updatedObjects) {
			this.updatedObjects = updatedObjects;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class AskQuestionToUserRequestPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "ask_question_to_user_request";

		public String questionId;
		public String title;
		/**
		 * Stored as given by the constructor. Together with the three flags that follow, it is
		 * sent unchanged to the frontend.
		 */
		public List<String> predefinedAnswers;
		public boolean allowCustomAnswer;
		public boolean allowMultipleAnswers;
		public boolean selectFirstAnswerByDefault;

		/**
		 * No constructor sets timestamp, so it stays null unless it is assigned afterwards.
		 */
		public @Nullable String timestamp;

		public @Nullable Long turnDurationMs;

		public AskQuestionToUserRequestPayload() {
		}

		/**
		 * Sets the inherited frontendId from the argument. timestamp is left unset.
		 */
		public AskQuestionToUserRequestPayload(String questionId, String title, List<String> predefinedAnswers,
				boolean allowCustomAnswer, boolean allowMultipleAnswers, boolean selectFirstAnswerByDefault,
				String frontendId, @Nullable Long turnDurationMs) {
			this.questionId = questionId;
			this.title = title;
			this.predefinedAnswers = predefinedAnswers;
			this.allowCustomAnswer = allowCustomAnswer;
			this.allowMultipleAnswers = allowMultipleAnswers;
			this.selectFirstAnswerByDefault = selectFirstAnswerByDefault;
			this.frontendId = frontendId;
			this.turnDurationMs = turnDurationMs;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class AskQuestionToUserResponsePayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "ask_question_to_user_response";

		public String questionId;
		public boolean rejected;
		public List<String> answers;
		public boolean usedCustomAnswer;

		public AskQuestionToUserResponsePayload() {
		}

		/**
		 * Copies the frontend's answer field by field, including frontendId. The answers list is
		 * the same reference as the frontend payload's list, not a copy.
		 */
		public AskQuestionToUserResponsePayload(CobuildFrontendPayload.AskQuestionToUserResponsePayload frontendPayload) {
			this.questionId = frontendPayload.questionId;
			this.rejected = frontendPayload.rejected;
			this.answers = frontendPayload.answers;
			this.usedCustomAnswer = frontendPayload.usedCustomAnswer;
			this.frontendId = frontendPayload.frontendId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class DeleteConfirmationRequestPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "delete_confirmation_request";

		public String confirmationId;
		public List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete;
		public TaggableObjectsDeletionService.DeletionImpact deletionImpacts;

		public DeleteConfirmationRequestPayload() {
		}

		/**
		 * Unpacks the recorded event into the four-argument constructor, so the rebuilt request
		 * keeps the event's id, objects, impacts and frontendId.
		 */
		public DeleteConfirmationRequestPayload(CobuildConversationRecord.Event.DeleteConfirmationRequestEvent event) {
			this(event.confirmationId, event.objectsToDelete, event.deletionImpacts, event.frontendId);
		}

		public DeleteConfirmationRequestPayload(String confirmationId,
				List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete,
				TaggableObjectsDeletionService.DeletionImpact deletionImpacts, @Nullable String frontendId) {
			this.confirmationId = confirmationId;
			this.objectsToDelete = objectsToDelete;
			this.deletionImpacts = deletionImpacts;
			this.frontendId = frontendId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class DeleteConfirmationResponsePayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "delete_confirmation_response";

		public String confirmationId;
		public CobuildFrontendPayload.ConfirmationChoice choice;

		public DeleteConfirmationResponsePayload() {
		}

		/**
		 * Copies the id, the choice and frontendId straight from the frontend's response.
		 */
		public DeleteConfirmationResponsePayload(CobuildFrontendPayload.DeleteConfirmationResponsePayload frontendPayload) {
			this.confirmationId = frontendPayload.confirmationId;
			this.choice = frontendPayload.choice;
			this.frontendId = frontendPayload.frontendId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class UserMessageEchoPayload extends CobuildBackendToFrontendPayload {
		public final static String TYPE = "user_message_echo";

		public @Nullable String messageId;
		public String message;
		public @Nullable String runId;

		public @Nullable Long turnDurationMs;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class PendingMessagesUpdatedPayload extends CobuildBackendToFrontendPayload {
		public final static String TYPE = "pending_messages_updated";

		/**
		 * No constructor exists, so both lists are null until the sender assigns them.
		 */
		public List<CobuildRuntimeConversation.PendingUserMessage> queuedMessages;
		public List<CobuildRuntimeConversation.PendingUserMessage> steeringMessages;

		@Override
		public String getType() {
			return TYPE;
		}
	}

	public final static class RetryStartedPayload extends CobuildBackendToFrontendPayload {
		public final static String TYPE = "retry_started";

		/**
		 * A plain field on this class, because it extends the base payload and not
		 * StatefulPayload.
		 */
		public String runId;

		public RetryStartedPayload() {
		}

		public RetryStartedPayload(String runId) {
			this.runId = runId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class ToolPermissionRequestPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "tool_permission_request";

		public String permissionId;
		public String toolName;
		public String actionDescription;
		public String permissionGroup;
		public String message;
		public @Nullable String tooltip;
		/**
		 * Defaults to the legacy choice list, so a payload made with the no-arg constructor, or
		 * deserialized without this key, offers those choices. The field holds a reference to that
		 * shared list, not a copy of it.
		 */
		public List<CobuildToolPermissionService.DecisionChoice> allowedChoices = CobuildPermissionGroups.LEGACY_DECISION_CHOICE_LIST;

		public ToolPermissionRequestPayload() {
		}

		/**
		 * Every field is copied as given, including allowedChoices, which replaces the legacy
		 * default.
		 */
		public ToolPermissionRequestPayload(String permissionId, String toolName, String actionDescription,
				String permissionGroup, String message, @Nullable String tooltip,
				List<CobuildToolPermissionService.DecisionChoice> allowedChoices) {
			this.permissionId = permissionId;
			this.toolName = toolName;
			this.actionDescription = actionDescription;
			this.permissionGroup = permissionGroup;
			this.message = message;
			this.tooltip = tooltip;
			this.allowedChoices = allowedChoices;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public final static class ToolPermissionResponsePayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "tool_permission_response";

		public String permissionId;
		public CobuildToolPermissionService.DecisionChoice choice;

		public ToolPermissionResponsePayload() {
		}

		/**
		 * Copies the permission id, the chosen decision and frontendId from the frontend's
		 * response.
		 */
		public ToolPermissionResponsePayload(CobuildFrontendPayload.ToolPermissionResponsePayload frontendPayload) {
			this.permissionId = frontendPayload.permissionId;
			this.choice = frontendPayload.choice;
			this.frontendId = frontendPayload.frontendId;
		}

		@Override
		public String getType() {
			return TYPE;
		}
	}

	@UIModel
	public static final class FrontendSideToolExecutionRequestPayload extends CobuildBackendToFrontendPayload {
		public static final String TYPE = "frontend_side_tool_execution_request";

		/**
		 * Identifies one frontend-side tool run. Together with the tool name and the raw JSON
		 * arguments, it is assigned by the sender because there is no constructor.
		 */
		public String frontendSideToolExecutionId;
		public String toolName;
		public JsonObject toolArgs;

		@Override
		public String getType() {
			return TYPE;
		}
	}
}
