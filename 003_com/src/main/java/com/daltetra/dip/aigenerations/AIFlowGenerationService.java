/*
 * Runs an AI-driven flow assistant in two background phases. The planning phase sends the
 * conversation, dataset schemas and context to the AI server's text2flow/plan endpoint and turns
 * the reply into a plan of tasks. The execution phase walks those tasks through generate, create
 * and run steps. Both phases run as future threads started by the public start methods; each edits
 * one AIFlowAssistantState, saving it through the DAO and publishing it to subscribers many times
 * per run. In-flight HTTP requests are kept in a job-id keyed map so an abort hook can cancel
 * them, and objects created by tasks are recorded per conversation so deleteAICreatedObjects can
 * remove them later.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.aigenerations.AIFlowGenerationService.AIFlowAssistantState.Action;
import com.daltetra.dip.aigenerations.AIFlowGenerationService.AIFlowAssistantState.Phase;
import com.daltetra.dip.aigenerations.AIFlowGenerationService.Message.MessageRole;
import com.daltetra.dip.aigenerations.AIGenerationService.AIDatasetInformation;
import com.daltetra.dip.aigenerations.capabilities.AICapability;
import com.daltetra.dip.aigenerations.capabilities.AICapability.AICapabilityServerException;
import com.daltetra.dip.aigenerations.capabilities.AICapability.CapabilityCreationResponse;
import com.daltetra.dip.aigenerations.capabilities.AICapability.CapabilityCreationSettings;
import com.daltetra.dip.aigenerations.capabilities.AiCapabilityFactory;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.AiAssistantsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.backend.FlowAssistantStateUpdateEvent;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;

/**
 * Spring singleton that holds the injected services; the inner thread classes are non-static, so
 * they reach these fields and the shared currentRequests map through the enclosing instance.
 */
@Service
@Deprecated
public class AIFlowGenerationService {

    /**
     * Both phases throw this with a short phase label as type and user-facing text as message, for
     * example type "Task Run failed" with the flow job's error message; getMessage returns the
     * stored text, which equals the one passed to super.
     */
    public static class AIFlowGenerationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final String type;
        private final String message;

        public AIFlowGenerationException(String type, String message) {
            super(message);
            this.type = type;
            this.message = message;
        }

        public String getType() {
            return type;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * One step of a plan as exchanged with the AI server: capabilityId and capabilitySubtype
     * select the capability used at execution time, and creationResponse holds the created
     * object's description once the create step has run.
     */
    @UIModel
    public static class Task {
        public final String id;
        public String taskDescription;
        public List<String> inputDatasetNames;
        public List<String> outputDatasetNames;
        public String capabilityId;
        public String capabilitySubtype;
        public @Nullable CapabilityCreationResponse creationResponse;

        @VisibleForTesting
        public Task(String id, String taskDescription, List<String> inputDatasetNames, List<String> outputDatasetNames, String capabilityId, String capabilitySubtype, @Nullable CapabilityCreationResponse creationResponse) {
            this.id = id;
            this.taskDescription = taskDescription;
            this.inputDatasetNames = inputDatasetNames;
            this.outputDatasetNames = outputDatasetNames;
            this.capabilityId = capabilityId;
            this.capabilitySubtype = capabilitySubtype;
            this.creationResponse = creationResponse;
        }

        /**
         * A new task gets a random UUID as id, and every other field stays null until
         * deserialization or the caller fills it.
         */
        public Task() {
            this(UUID.randomUUID().toString(), null, null, null, null, null, null);
        }

        /**
         * Copies field references only: both dataset-name lists and the creation response are
         * shared with the source, so editing a list through the copy also edits the original.
         */
        public Task(Task taskToClone) {
            this(taskToClone.id, taskToClone.taskDescription, taskToClone.inputDatasetNames, taskToClone.outputDatasetNames, taskToClone.capabilityId, taskToClone.capabilitySubtype, taskToClone.creationResponse);
        }

        @Override
        public String toString() {
            return JSON.prettyLog(this);
        }
    }

    @UIModel
    public static class PlanFeedbacks {

        public enum FeedbackStatus {
            NONE,
            BAD,
            GOOD,
            BAD_ONGOING
        }

        /**
         * Both feedback values start at NONE for a new plan.
         */
        public FeedbackStatus generateFeedback = FeedbackStatus.NONE;
        public FeedbackStatus executeFeedback = FeedbackStatus.NONE;

        public PlanFeedbacks() {
        }

        /**
         * A null source leaves both feedbacks at NONE, which lets the Plan copy constructor handle
         * a plan whose feedback field was never set.
         */
        public PlanFeedbacks(PlanFeedbacks other) {
            if (other != null) {
                this.generateFeedback = other.generateFeedback;
                this.executeFeedback = other.executeFeedback;
            }
        }
    }

    @UIModel
    public static class Plan {
        public String explanation;
        public List<Task> tasks;
        /**
         * Stamped with the AI server's request id after a successful planning reply, in
         * requestAIServerBackendAndProcessResponse of the plan thread.
         */
        String requestId;
        public PlanFeedbacks planFeedbacks;

        /**
         * A default plan has an empty explanation, no tasks, an empty request id and fresh NONE
         * feedbacks.
         */
        public Plan() {
            this.explanation = "";
            this.tasks = new ArrayList<>();
            this.requestId = "";
            this.planFeedbacks = new PlanFeedbacks();
        }

        /**
         * Tasks are copied one by one into a new mutable ArrayList, but each Task copy still
         * shares its dataset lists and creation response with the source task.
         */
        public Plan(Plan planToClone) {
            this.explanation = planToClone.explanation;
            this.tasks = planToClone.tasks.stream()
                    .map(Task::new)
                    .collect(toCollection(ArrayList::new));
            this.requestId = planToClone.requestId;
            this.planFeedbacks = new PlanFeedbacks(planToClone.planFeedbacks);
        }
    }

    /**
     * Shape of the state returned by the planning endpoint; also built locally, with only an
     * explanation, when no request is sent, for example when the dataset context is empty or too
     * large.
     */
    @UIModel
    public static class PlanState {
        @Nullable Plan plan;
        @Nullable String previousTaskSummary;
        String conversationId;

        /**
         * The explanation becomes the plan text shown to the user; the plan has no tasks, so
         * executing it only posts that explanation.
         */
        public PlanState(String conversationId, String message) {
            this.conversationId = conversationId;
            plan = new Plan();
            plan.explanation = message;
        }
    }

    public static class CapabilityGeneration {
        public JsonObject config;
    }

    /**
     * State returned by the execute endpoint: the generated config plus the capability id that
     * getCapabilityCreationSettings uses to look up the capability through AiCapabilityFactory.
     */
    public static class CapabilityState {
        public String query;
        public CapabilityGeneration generationResult;
        public String capabilityId;
        public String capabilitySubtype;
    }

    /**
     * Outcome of one backend or capability step. ok is the only success flag: a failure can still
     * carry a result, as externalFailure(result, message) does for a creation response that
     * reported an error, so callers must test ok and not result != null.
     */
    public static record Result<T> (
            @Nullable T result,
            @Nullable Exception exception,
            @Nullable String displayableErrorMsg,
            boolean ok
    ) {
        public static <T> Result<T> success(T state) {
            return new Result<>(state, null, null, true);
        }

        /**
         * The display text is the exception's own message, which may be null.
         */
        public static <T> Result<T> exception(Exception e) {
            return new Result<>(null, e, e.getMessage(), false);
        }

        public static <T> Result<T> exception(Exception e, String overrideErrorMessage) {
            return new Result<>(null, e, overrideErrorMessage, false);
        }

        /**
         * Failure reported by the remote side or a precondition, with no Java exception attached.
         */
        public static <T> Result<T> externalFailure(String errorMessage) {
            return new Result<>(null, null, errorMessage, false);
        }

        public static <T> Result<T> externalFailure(T result, String errorMessage) {
            return new Result<>(result, null, errorMessage, false);
        }
    }

    /**
     * Inner part of every AI server reply; ok and error come from the server, and state is read
     * only when ok is true.
     */
    public static class GenerationResponse<T> {
        public boolean ok;
        public @Nullable String error;
        public @Nullable T state;
    }

    /**
     * Outer envelope of an AI server reply; requestId is forwarded to telemetry even when the
     * result is a failure.
     */
    public static class BackendResponse<T> {
        public String requestId;
        public GenerationResponse<T> result;
    }

    /**
     * Request body for /text2flow/plan, filled by createFlowGenerationPlanQuery;
     * messagesToSummarize stays null unless the last previous task still has no description.
     */
    public static class PlanBackendQuery {
        String licenseId;
        String conversationId;
        @Nullable List<Message> messagesToSummarize;
        List<String> previousTaskSummaries;
        List<Message> conversationHistory;
        String query;
        List<AIDatasetInformation> datasetsInformation;
        List<String> datasetsContext;
    }

    /**
     * Request body for /text2flow/execute: one task plus the schema information of its input
     * datasets.
     */
    public static class ExecutionBackendQuery {
        String licenseId;
        Task task;
        List<AIDatasetInformation> datasetsInformation;
    }

    /**
     * A finished task's conversation slice; a null description means it has not been summarized
     * yet, and getTaskToSummarize picks such an entry so its messages go to the planner.
     */
    @UIModel
    public static class TaskSummary {
        public final @Nullable String description;
        public final List<Message> messages;

        /**
         * Clones each message, whereas withDescription shares the message list with the source.
         */
        public TaskSummary(TaskSummary toClone) {
            this(toClone.description, clone(toClone.messages));
        }

        public TaskSummary(@Nullable String description, List<Message> messages) {
            this.description = description;
            this.messages = messages;
        }

        /**
         * Returns a new summary with the same message list reference, so later edits to messages
         * show in both objects.
         */
        public TaskSummary withDescription(@Nullable String description) {
            return new TaskSummary(description, this.messages);
        }

        private static List<Message> clone(List<Message> messages) {
            return messages.stream()
                    .map(Message::new)
                    .collect(Collectors.toList());
        }

        @Override
        public String toString() {
            return JSON.prettyLog(this);
        }
    }

    /**
     * A chat entry; in this file AUTOMATIC is used for notices generated by the service, such as
     * removed datasets or the confirm-plan prompt.
     */
    @UIModel
    public static final class Message {
        public enum MessageRole {
            ASSISTANT,
            USER,
            AUTOMATIC
        }

        public final String id;
        public final Long timestamp;
        public final MessageRole role;
        public @Nullable String content;
        public @Nullable List<Task> plan;

        @VisibleForTesting
        Message(String id, Long timestamp, MessageRole role, @Nullable String content, @Nullable List<Task> plan) {
            this.id = id;
            this.timestamp = timestamp;
            this.role = role;
            this.content = content;
            this.plan = plan;
        }
        /**
         * Every non-copy message gets a fresh random UUID and the current time in epoch
         * milliseconds.
         */
        private Message(MessageRole role, @Nullable String content, @Nullable List<Task> plan) {
            this(UUID.randomUUID().toString(), Instant.now().toEpochMilli(), role, content, plan);
        }

        public Message(MessageRole role, String content) {
            this(role, content, null);
        }

        /**
         * A plan message is an assistant message with null content; the plan thread's abort hook
         * checks whether the last message carries a plan to decide on adding a confirmation
         * prompt.
         */
        public Message(List<Task> plan) {
            this(MessageRole.ASSISTANT, null, plan);
        }

        /**
         * Shallow copy keeping id and timestamp; the plan list reference is shared with the
         * source.
         */
        public Message(Message messageToClone) {
            this(messageToClone.id, messageToClone.timestamp, messageToClone.role, messageToClone.content, messageToClone.plan);
        }

        @Override
        public String toString() {
            return JSON.prettyLog(this);
        }
    }

    @UIModel
    public static final class Conversation {
        public String id;
        public List<Message> messages;

        private Conversation(String id, List<Message> messages) {
            this.id = id;
            this.messages = messages;
        }

        /**
         * A new conversation always gets a random UUID; that id keys the per-conversation record
         * of AI-created objects.
         */
        public Conversation(List<Message> messages) {
            this(UUID.randomUUID().toString(), messages);
        }

        public Conversation() {
            this(new ArrayList<>());
        }

        /**
         * Keeps the same id, so a copied state still points to the same AI-created object record,
         * while the message list itself is new.
         */
        public Conversation(Conversation conversationToClone) {
            this(
                    conversationToClone.id,
                    conversationToClone.messages.stream()
                            .map(Message::new)
                            .collect(toCollection(ArrayList::new))
            );
        }
    }

    /**
     * Progress marker for the task being executed: index points into plan.tasks and action is the
     * step reached; executePlan resumes from these two values.
     */
    @UIModel
    public static final class CurrentTask {

        public enum Action {

            TASK_GENERATE,
            TASK_CREATE,
            TASK_RUN,
            TASK_DONE,
            TASK_GENERATE_FAILED,
            TASK_CREATE_FAILED,
            TASK_RUN_FAILED;

            /**
             * Yields the starting action first and then the steps still to run. Example: from
             * TASK_CREATE_FAILED it yields TASK_CREATE_FAILED, TASK_RUN, TASK_DONE and then stops;
             * from TASK_GENERATE it yields GENERATE, CREATE, RUN, DONE.
             */
            private static class ActionIterator implements Iterator<Action> {

                private Action current;

                ActionIterator(Action initAction) {
                    this.current = initAction;
                }

                @Override
                public boolean hasNext() {
                    // The sequence ends only after TASK_DONE has been returned, because that case
                    // sets current to null.
                    return this.current != null;
                }

                @Override
                public Action next() {
                    // The value held before advancing is returned, so the first call yields the
                    // starting action itself.
                    Action action = this.current;
                    switch (this.current) {

                        case TASK_GENERATE:
                            this.current = Action.TASK_CREATE;
                            break;
                        // A failed create or a failed run both resume at the run step, so a failed
                        // create is not attempted again.
                        case TASK_CREATE, TASK_CREATE_FAILED, TASK_RUN_FAILED:
                            this.current = Action.TASK_RUN;
                            break;
                        case TASK_RUN:
                            this.current = Action.TASK_DONE;
                            break;
                        // A failed generation is retried by generating again. The failed marker is
                        // yielded first, so the caller sees it once before TASK_GENERATE.
                        case TASK_GENERATE_FAILED:
                            this.current = Action.TASK_GENERATE;
                            break;
                        // A finished task ends the sequence.
                        case TASK_DONE:
                            this.current = null;
                            break;
                        default:
                            throw new NoSuchElementException();
                    }
                    return action;
                }
            }

            public static Iterator<Action> getIterator(Action fromAction) {
                return new ActionIterator(fromAction);
            }
        }

        /**
         * Index into plan.tasks of the task being worked on; executePlan writes it at the start of
         * each task.
         */
        public int index;
        public Action action;
        /**
         * creationSettings is set by the generate step and read by the create step;
         * creationResponse is set by creation and cleared to null after a successful run.
         */
        public @Nullable CapabilityCreationSettings creationSettings;
        public @Nullable CapabilityCreationResponse creationResponse;
        public @Nullable String errorMessage;

        public CurrentTask(int index, Action action) {
            this.index = index;
            this.action = action;
        }

        /**
         * Shallow copy: settings and response objects are shared with the source marker.
         */
        public CurrentTask(CurrentTask taskToClone) {
            this.index = taskToClone.index;
            this.action = taskToClone.action;
            this.creationSettings = taskToClone.creationSettings;
            this.creationResponse = taskToClone.creationResponse;
            this.errorMessage = taskToClone.errorMessage;
        }
    }

    /**
     * A dataset chosen as context, identified by datasetId; domId is copied but ignored by equals
     * and hashCode, so contexts with the same datasetId but different domId compare equal.
     */
    @UIModel
    public static final class DatasetContext {
        public String datasetId;
        public String domId;

        public DatasetContext(DatasetContext contextToClone) {
            this.datasetId = contextToClone.datasetId;
            this.domId = contextToClone.domId;
        }

        /**
         * Wraps a plain dataset name, such as an entry of a task's inputDatasetNames, so it can go
         * through resolveDatasetsContext.
         */
        public DatasetContext(String datasetId) {
            this.datasetId = datasetId;
            this.domId = null;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            final DatasetContext that = (DatasetContext) o;
            return Objects.equals(datasetId, that.datasetId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(datasetId);
        }

        @Override
        public String toString() {
            return JSON.prettyLog(this);
        }
    }

    /**
     * Whole assistant state stored per user and project. action gates the phases: execution
     * accepts only TASK_EXECUTE or FAILED. jobId holds the running future's id while a phase runs
     * and is cleared to null when the phase ends.
     */
    @UIModel
    public static class AIFlowAssistantState {

        public enum Phase {
            PLAN_CREATION,
            PLAN_EXECUTION
        }

        public enum Action {
            CHAT_WAIT,
            CHAT_THINK,
            TASK_EXECUTE,
            DONE,
            FAILED,
            ABORTED
        }

        public Conversation conversation;
        public Plan plan;
        public List<TaskSummary> previousTasks;
        @Nullable CurrentTask task;
        List<DatasetContext> datasetsContext;
        public Action action;
        public boolean canRevert;
        public List<String> errorMessages;
        public List<String> warningMessages;
        @Nullable String jobId;

        /**
         * A fresh state waits for chat input with an empty conversation, plan and context and
         * cannot be reverted.
         */
        public AIFlowAssistantState() {
            this.conversation = new Conversation();
            this.plan = new Plan();
            this.previousTasks = new ArrayList<>();
            this.task = null;
            this.datasetsContext = new ArrayList<>();
            this.action = Action.CHAT_WAIT;
            this.canRevert = false;
            this.errorMessages = new ArrayList<>();
            this.warningMessages = new ArrayList<>();
        }

        /**
         * Deep enough that changes to the copy's conversation, task list, summaries, contexts and
         * message lists do not reach the source; the CurrentTask and Task copies still share their
         * inner objects.
         */
        public AIFlowAssistantState(AIFlowAssistantState stateToClone) {
            this.conversation = new Conversation(stateToClone.conversation);
            this.plan = new Plan(stateToClone.plan);
            this.previousTasks = stateToClone.previousTasks.stream().map(TaskSummary::new).collect(toList());
            this.task = stateToClone.task != null ? new CurrentTask(stateToClone.task) : null;
            this.datasetsContext = stateToClone.datasetsContext.stream().map(DatasetContext::new).collect(toList());
            this.action = stateToClone.action;
            this.canRevert = stateToClone.canRevert;
            this.errorMessages = new ArrayList<>(stateToClone.errorMessages);
            this.warningMessages = new ArrayList<>(stateToClone.warningMessages);
            this.jobId = stateToClone.jobId;
        }
    }

    @Autowired
    private FutureService futureService;
    @Autowired
    private AIGenerationService aiGenerationService;
    @Autowired
    private LicenseStatusService licenseStatusService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private AiAssistantsDAO aiAssistantsDAO;
    @Autowired
    private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private FlowExecutionService2 flowExecutionService;
    @Autowired
    private AiAssistantTransactionService aiAssistantTransactionService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private TranslationService translationService;
    /**
     * Performs the state transformations (applying plans, creation results, renames, success
     * marking); this class only sequences those calls and saves the results.
     */
    @Autowired
    private AIFlowStateEditor assistantStateEditor;

    /**
     * Sentinel explanation value; setAIFlowAssistantStateAndNotify replaces it with translated
     * text through _EXPLANATION_TRANSLATIONS.
     */
    static final String FLOW_ASSISTANT_NOT_SUPPORTED_CAPABILITY = "FLOW_ASSISTANT_NOT_SUPPORTED_CAPABILITY";

    /**
     * Builds a planning thread with the current licensing status and hands it to the future
     * service; the caller receives a FutureResponse, while progress reaches subscribers through
     * the state notifications.
     */
    public FutureResponse<AIFlowAssistantState> startFlowGenerationPlan(AuthCtx authCtx, String projectKey, String query, AIFlowAssistantState state, List<DatasetContext> additionalContext, @Nullable String frontendId) throws Exception {
        SimpleFutureThread<AIFlowAssistantState> futureThread = new AIFlowGenerationPlanThread(authCtx, licenseStatusService.getLicensingStatus(), projectKey, query, state, additionalContext, frontendId);
        return futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<AIFlowAssistantState>>() {});
    }

    /**
     * Same launch path as planning; the thread rejects states whose action is not TASK_EXECUTE or
     * FAILED.
     */
    public FutureResponse<AIFlowAssistantState> startFlowGenerationExecution(AuthCtx authCtx, String projectKey, AIFlowAssistantState state) throws Exception {
        SimpleFutureThread<AIFlowAssistantState> futureThread = new AIFlowGenerationExecutionThread(authCtx, licenseStatusService.getLicensingStatus(), projectKey, state);
        return futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<AIFlowAssistantState>>() {});
    }

    /**
     * Used by the plan thread before summarizing a previous task; it passes the conversation id to
     * the DAO's clear call and commits in its own write transaction.
     */
    private void clearAICreatedObjects(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
        try (RWTransaction t = aiAssistantTransactionService.beginWrite(authCtx)) {
            aiAssistantsDAO.clearAIGeneratedObjects(t, projectKey, conversationId);
            t.commit("Clear ai-generated-objects.json for %s in %s".formatted(conversationId, projectKey));
        }
    }

    /**
     * Removes objects tracked for a conversation in four steps: read the tracked set, check each
     * item for delete permission and readability in a read transaction, delete the accepted items
     * with no transaction open, then drop the conversation's entry in a new write transaction.
     * With onlyDeleteReferences the entry is removed at once and nothing is deleted. The result
     * lists translated messages for skipped items.
     */
    public List<String> deleteAICreatedObjects(AuthCtx authCtx, String projectKey, String conversationId, boolean onlyDeleteReferences) throws Exception {
        Set<TaggableObjectsService.TaggableObjectRef> ignored = new HashSet<>();
        Set<DeletionRequestItem> toDelete = new LinkedHashSet<>();
        Map<DeletionRequestItem, TaggableObject> taggableObjectsMap = new HashMap<>();

        // we don't delete if we only want to delete the reference.
        LinkedHashSet<DeletionRequestItem> entry = new LinkedHashSet<>();
        try (RWTransaction t = aiAssistantTransactionService.beginWrite(authCtx)) {
            AIGeneratedObjects items = aiAssistantsDAO.getAIGeneratedObjects(t, projectKey);
            if (items != null) {
                if (onlyDeleteReferences) {
                    // Removing the entry without touching the objects leaves them in the project
                    // but no longer tracked for this conversation.
                    items.objectsToDeleteByConversationId.remove(conversationId); // clean and commit the transaction.
                    aiAssistantsDAO.saveAIGeneratedObjects(t, projectKey, items);
                    t.commit("Reset ai-generated-objects.json in" + projectKey);
                } else {
                    if (items.objectsToDeleteByConversationId.containsKey(conversationId)) {
                        entry = items.objectsToDeleteByConversationId.get(conversationId);
                    }
                }
            }
        }
        // Returns before any read or delete work; an existing but empty entry is left in the
        // record.
        if (entry.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> failedItems;
        try (Transaction t = transactionService.beginRead()) {
            // check which objects can be deleted
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            failedItems = new ArrayList<>();
            // Each tracked ref, including items later skipped, is added to the ignored set handed
            // to the delete call.
            for (DeletionRequestItem dr : entry) {
                TaggableObjectRef drAsTaggableObjectRef = new TaggableObjectRef(dr.projectKey, dr.type, dr.id);
                ignored.add(drAsTaggableObjectRef);
                // items that cannot be read or deleted are skipped and reported
                try {
                    // The permission check runs first, so a forbidden item is never read; either
                    // failure skips only that item and adds its message to the result.
                    taggableObjectsDeletionService.failIfCannotDelete(dr, authCtx);
                    TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(dr);
                    toDelete.add(dr);
                    taggableObjectsMap.put(dr, to);
                } catch (Exception e) {
                    String msg = translationService.translateNoContext(lang,
                            "AIFLOW_GENERATION.ERROR.SKIPPING_DELETION",
                            "Skipping deletion item {{displayName}} because it could not be read or cannot be deleted: {{errorMessage}}",
                            "displayName", dr.displayName,
                            "errorMessage", e.getMessage());
                    logger.warn(msg, e);
                    failedItems.add(msg);
                }
            }
        }

        // Runs after the read transaction has closed, with only the accepted items and their read
        // objects.
        taggableObjectsDeletionService.delete_NT(toDelete, taggableObjectsMap, projectKey, ignored, authCtx);

        // Reloads the record rather than reusing the earlier copy, so entries written for other
        // conversations since the first read are kept.
        try (RWTransaction t = aiAssistantTransactionService.beginWrite(authCtx)) {
            AIGeneratedObjects current = aiAssistantsDAO.getAIGeneratedObjects(t, projectKey);
            if (current != null) {
                current.objectsToDeleteByConversationId.remove(conversationId); // clean and commit the transaction.
                aiAssistantsDAO.saveAIGeneratedObjects(t, projectKey, current);
            }
            t.commit("Deleted " + conversationId + "ai-generated-objects in" + projectKey);
        }
        return failedItems;
    }

    public AIFlowAssistantState getAIFlowAssistantState(AuthCtx authCtx, String projectKey) throws Exception {
        try (Transaction t = aiAssistantTransactionService.beginRead()) {
            return aiAssistantsDAO.getAIFlowAssistantState(t, projectKey, authCtx);
        }
    }

    /**
     * A null state clears the stored state, and the commit message records which of the two
     * happened.
     */
    public void setAIFlowAssistantState(AuthCtx authCtx, String projectKey, @Nullable AIFlowAssistantState state) throws Exception {
        try (RWTransaction t = aiAssistantTransactionService.beginWrite(authCtx)) {
            aiAssistantsDAO.setAIFlowAssistantState(t, projectKey, authCtx, state);
            t.commit((state != null ? "Saved" : "Cleared") + " AI Flow Assistant state for user " + authCtx.getIdentifier() + " and project " + projectKey);
        }
    }

    record TranslationKey(String key, String defaultTranslation) { }
    /**
     * Maps sentinel explanation strings to a translation key and default text; only
     * FLOW_ASSISTANT_NOT_SUPPORTED_CAPABILITY is mapped.
     */
    static final Map<String, TranslationKey> _EXPLANATION_TRANSLATIONS = Map.of(
            FLOW_ASSISTANT_NOT_SUPPORTED_CAPABILITY, new TranslationKey(
                    "AIFLOW_GENERATION.MESSAGE.NOT_SUPPORTED",
                    "That's not a supported capability so I am not able to help with that right now. Select the datasets you want to work with and tell me what you need."
            )
    );

    /**
     * Saves first, then translates a sentinel explanation in place on the given state object, then
     * publishes; a null state is published as a fresh default state, so subscribers always get an
     * object. refreshFlow and frontendId go to the event unchanged.
     */
    public void setAIFlowAssistantStateAndNotify(String lang, AuthCtx authCtx, String projectKey, @Nullable AIFlowAssistantState state, boolean refreshFlow, @Nullable String frontendId) throws Exception {
        setAIFlowAssistantState(authCtx, projectKey, state);

        // Translate explanation for simple messages
        if (state != null && state.plan != null && _EXPLANATION_TRANSLATIONS.containsKey(state.plan.explanation)) {
            TranslationKey config = _EXPLANATION_TRANSLATIONS.get(state.plan.explanation);
            state.plan.explanation = translationService.translateNoContext(lang, config.key(), config.defaultTranslation());
        }

        pubSubService.publish(new FlowAssistantStateUpdateEvent(projectKey, authCtx.getIdentifier(), state == null ? new AIFlowAssistantState() : state, refreshFlow, frontendId));
    }

    /**
     * Job id to in-flight AI server POST; entries are added just before a request executes and
     * removed in finally, and onAbort looks up its own job id here to abort the HTTP call. Shared
     * by all generation threads of this service.
     */
    private final Map<String, HttpPost> currentRequests = new ConcurrentHashMap<>();

    /**
     * Common base of both phases: captures settings, language and licensing once at construction
     * and provides dataset resolution, error-to-Result helpers and the abort routine. resultState
     * is the state this thread edits and publishes; subclasses reassign it with the editor's
     * results.
     */
    private abstract class AIFlowGenerationThread<T> extends SimpleFutureThread<T> {

        final protected LicensingStatus licensingStatus;
        final protected GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings;
        final protected GeneralSettingsDAO.GeneralSettings generalSettings;
        final protected String projectKey;
        final private String endpointName;
        final protected String featureName;
        final protected String lang;
        protected AIFlowAssistantState resultState;
        List<DatasetContext> additionalContext;

        /**
         * Runs on the caller's thread, so general settings and the user's language are read before
         * the future starts.
         */
        public AIFlowGenerationThread(AuthCtx owner, LicensingStatus licensingStatus, String projectKey, String endpointName, String featureName, AIFlowAssistantState state, List<DatasetContext> additionalContext) {
            super(owner);
            this.licensingStatus = licensingStatus;
            this.aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            this.projectKey = projectKey;
            this.endpointName = endpointName;
            this.featureName = featureName;
            this.resultState = state;
            this.additionalContext = additionalContext;
            try (Transaction t = transactionService.beginRead()) {
                // Compute once in order to avoid reader user settings in current thread
                this.lang = userSettingsService.getLangForUser(owner.getIdentifier());
            }
        }

        /**
         * Any size other than one takes the plural text. Example: datasets a and b give "a, b" in
         * the plural message; the singular branch reads get(0), so it needs a one-element list.
         */
        protected String getNoSchemaMessage(List<AIDatasetInformation> datasetsWithNoSchema) {
            boolean isPlural = datasetsWithNoSchema.size() != 1;
            String datasetNames = datasetsWithNoSchema.stream()
                    .map(dataset -> dataset.name)
                    .collect(Collectors.joining(", "));

            if (isPlural) {
                return translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.DATASET_NO_SCHEMA.PLURAL",
                    "Datasets {{datasetNames}} have no schema, please build them or define their schema",
                    "datasetNames", datasetNames
                );
            }
            return translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.DATASET_NO_SCHEMA.SINGULAR",
                "Dataset {{datasetName}} has no schema, please build it or define its schema",
                "datasetName", datasetsWithNoSchema.get(0).name
            );
        }

        /**
         * Same plural rule as the no-schema message; removed entries are dataset ids as written in
         * the context.
         */
        protected String getDatasetsRemovedMessage(List<String> removedDatasets) {
            boolean isPlural = removedDatasets.size() != 1;
            String datasetNames = String.join(", ", removedDatasets);

            if (isPlural) {
                return translationService.translateNoContext(lang, "AIFLOW_GENERATION.MESSAGE.DATASETS_REMOVED_FROM_CONTEXT.PLURAL",
                        "Datasets {{datasetNames}} don't exist in your project, they have been removed from your context, trying to generate the plan without them",
                        "datasetNames", datasetNames
                );
            }
            return translationService.translateNoContext(lang, "AIFLOW_GENERATION.MESSAGE.DATASETS_REMOVED_FROM_CONTEXT.SINGULAR",
                    "Dataset {{datasetName}} doesn't exist in your project, it has been removed from your context, trying to generate the plan without it",
                    "datasetName", removedDatasets.get(0)
            );
        }

        /**
         * Sets the aborted action and clears jobId, saves and notifies with a flow refresh, then
         * aborts this thread's registered HTTP request if there is one. Any failure is logged and
         * swallowed so the abort hook does not throw; a failed save also skips the HTTP abort.
         */
        protected void onAbort(Phase phaseName, Action actionWhenAborted) {
            logger.info("AI flow generation " + phaseName + " aborted");
            resultState.action = actionWhenAborted;
            resultState.jobId = null;
            try {
                setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, true, null);
                HttpPost pm = currentRequests.get(this.jobId);
                if (pm != null) {
                    pm.abort();
                }
            } catch (Exception e) {
                logger.error("Failed to notify AI flow generation " + phaseName + " abortion", e);
            }
        }

        record DatasetResolutionResult(List<Dataset> datasets, List<DatasetContext> validDatasetContext, List<String> removedDatasetIds) { }

        /**
         * Resolves each context id relative to projectKey, checks access, then looks the dataset
         * up; missing datasets are dropped and reported by id, and the input list is not modified.
         * Example: contexts [a, b] where b no longer exists give datasets [a], valid context [a]
         * and removed [b].
         */
        protected DatasetResolutionResult resolveDatasetsContext(final List<DatasetContext> datasetsContext) throws IOException, DKUSecurityException {
            List<Dataset> datasets = new ArrayList<>();
            List<String> removedDatasetIds = new ArrayList<>();
            // the list should be declared and used during concurrent context so that updates to resultState.datasetsContext while processing do not
            // affect the context of older processes (eg. the plan creation that was since aborted and puts the resultState to wait/abort)
            List<DatasetContext> validDatasetContext = new ArrayList<>();

            try (Transaction t = transactionService.beginRead()) {
                for (DatasetContext contextDataset : datasetsContext) {
                    String contextDatasetId = contextDataset.datasetId;
                    DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, contextDatasetId);
                    // Runs before the existence lookup, so an access failure ends the whole
                    // resolution rather than dropping one dataset.
                    projectsService.failIfNoDatasetReadUseAccess(owner, datasetLoc, projectKey);

                    Dataset d = datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getName());
                    if (d == null) {
                        logger.warn("Removing dataset [" + contextDatasetId + "] from Flow Assistant context");
                        removedDatasetIds.add(contextDatasetId);
                        // not adding the dataset to validDatasetContext so that it won't be reselected in the next planning thread/flow task generation etc.
                        continue;
                    }
                    validDatasetContext.add(contextDataset);
                    datasets.add(d);
                }
            }

            return new DatasetResolutionResult(datasets, validDatasetContext, removedDatasetIds);
        }

        /**
         * Builds the name-to-TWR map first because getDatasetsInformation takes it as input; the
         * execution phase passes an empty query.
         */
        protected List<AIDatasetInformation> getDatasetsInformation(List<Dataset> datasets, String query) {
            var datasetNameToTWRMap = aiGenerationService.getDatasetNameToTWRMap(this.owner, this.projectKey, datasets);
            return aiGenerationService.getDatasetsInformation(this.projectKey, datasets, query, datasetNameToTWRMap);
        }

        /**
         * Logs, reports a failed validation to telemetry with the exception text, and returns a
         * failure whose display text names the endpoint, adding the exception message only when
         * isErrorMessageIncluded, e.g. "Exception while getting response from text2flow/plan:
         * <message>".
         */
        protected <U> Result<U> handleFailedRequestFromAIServer(Exception e, boolean isErrorMessageIncluded) {
            String error = "Exception while getting response from " + endpointName;
            logger.error(error, e);
            AIFeaturesUtil.logValidation(null, e.getMessage(), licensingStatus, aiDrivenAnalyticsSettings.telemetryEnabled, featureName, false, generalSettings);
            return Result.exception(e, error + (isErrorMessageIncluded ? (": " + e.getMessage()) : ""));
        }

        /**
         * Keeps the exception's own message as display text, so configuration errors show as
         * raised.
         */
        protected <U> Result<U> handleFailedGeneration(String errorMessage, Exception e) {
            logger.error(errorMessage, e);
            return Result.exception(e);
        }

        /**
         * Example: errorMessage "AI plan generation failed" with includeMessage true and a
         * "timeout" exception displays "AI plan generation failed: timeout".
         */
        protected <U> Result<U> handleFailedGenerationOverridingMessage(String errorMessage, Exception e, boolean includeMessage) {
            logger.error(errorMessage, e);
            String overrideMessage = errorMessage + (includeMessage ? (": " + e.getMessage()) : "");
            return Result.exception(e, overrideMessage);
        }

        /**
         * The server's error becomes the display message; the fixed warning text only goes to the
         * log.
         */
        protected <U> Result<U> handleWarningFromAIServer(String errorMessage, String warningMessage) {
            logger.warn(warningMessage);
            return Result.externalFailure(errorMessage);
        }

        /**
         * Reads licensing again instead of using the captured licensingStatus; a missing or
         * community license and disabled AI settings each throw before the state is touched.
         */
        protected void checkUserCanUseAIFlowGeneration() {
            LicensingStatus ls = licenseStatusService.getLicensingStatus();
            if (ls == null || ls.community) {
                throw new IllegalArgumentException(translationService.translateNoContext(lang,
                    "AIFLOW_GENERATION.ERROR.NOT_AVAILABLE_FREE_EDITION",
                    "AI Assistants are not available with Daltetra Free Edition"));
            }
            if (!aiDrivenAnalyticsSettings.enabled) {
                throw new IllegalStateException(translationService.translateNoContext(lang,
                    "AIFLOW_GENERATION.ERROR.NOT_ENABLED",
                    "AI Assistants are not enabled"));
            }
        }
    }

    /**
     * Planning phase: turns the user's query and dataset context into a plan through
     * text2flow/plan and applies it to the state.
     */
    private class AIFlowGenerationPlanThread extends AIFlowGenerationThread<AIFlowAssistantState> {

        private final String query;
        /**
         * Passed to the final notification only when the state ends in CHAT_WAIT.
         */
        String frontendId;

        public AIFlowGenerationPlanThread(AuthCtx owner, LicensingStatus licensingStatus, String projectKey, String query, AIFlowAssistantState state, List<DatasetContext> additionalContext, @Nullable String frontendId) {
            super(owner, licensingStatus, projectKey, "text2flow/plan", "text2flow_planning", state, additionalContext);
            this.query = query;
            this.frontendId = frontendId;
        }

        @Override
        protected AIFlowAssistantState compute() throws Exception {
            checkUserCanUseAIFlowGeneration();
            // On abort, removes the most recent user message, adds the confirm-plan prompt if the
            // message now last carries a plan, then resets to CHAT_WAIT through onAbort.
            try (FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(() -> {
                List<Message> messages = resultState.conversation.messages;
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).role == Message.MessageRole.USER) {
                        messages.remove(i);
                        break;
                    }
                }
                if (!messages.isEmpty() && messages.get(messages.size() - 1).plan != null) {
                    messages.add(new Message(MessageRole.AUTOMATIC, translationService.translateNoContext(lang, "AIFLOW_GENERATION.MESSAGE.CONFIRM_PLAN", "If you're happy with the plan, click Generate. Otherwise, describe the changes you'd like.")));
                }
                onAbort(Phase.PLAN_CREATION, Action.CHAT_WAIT);
            })) {
                try {
                    // Marks the state as running under this future; the finally block clears it
                    // only when not aborted, because onAbort clears it itself.
                    resultState.jobId = this.jobId;

                    Optional<TaskSummary> taskToSummarize = getTaskToSummarize();
                    // A pending summary means the AI-created object record of this conversation is
                    // cleared before planning, so those objects are no longer removed by
                    // deleteAICreatedObjects.
                    if (taskToSummarize.isPresent()) {
                        clearAICreatedObjects(this.owner, this.projectKey, resultState.conversation.id);
                    }

                    resultState.action = Action.CHAT_THINK;
                    // this is how validDatasetContext is updated and therefore do not affect concurrent threads
                    DatasetResolutionResult userDatasetResolutionResult = resolveDatasetsContext(resultState.datasetsContext);
                    resultState.datasetsContext = userDatasetResolutionResult.validDatasetContext;
                    // Additional context is resolved on its own: it is not stored in the state,
                    // and datasets missing from it are not reported.
                    DatasetResolutionResult additionalDatasetsResolutionResult = resolveDatasetsContext(additionalContext);

                    if (!userDatasetResolutionResult.removedDatasetIds().isEmpty()) {
                        resultState.conversation.messages.add(new Message(MessageRole.AUTOMATIC, getDatasetsRemovedMessage(userDatasetResolutionResult.removedDatasetIds())));
                    }
                    // First notification shows CHAT_THINK; the flow refreshes only when datasets
                    // were dropped from the context.
                    AIFlowGenerationService.this.setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, !userDatasetResolutionResult.removedDatasetIds().isEmpty(), null);

                    List<Dataset> fullDatasetList = new ArrayList<>(userDatasetResolutionResult.datasets());
                    fullDatasetList.addAll(additionalDatasetsResolutionResult.datasets());

                    Params params = DKUApp.getParams();
                    GeneralSettingsService generalSettingsService = AIFlowGenerationService.this.generalSettingsService;
                    PlanState planState;
                    // todo should we only consider datasets that are in the context or too what are coming from the flow/down_tree ?
                    int largeFlowThreshold = params.getIntParam("dku.flow.assistant.max.flow.size", 50);
                    if (fullDatasetList.isEmpty() || fullDatasetList.size() > largeFlowThreshold) {
                        if (fullDatasetList.isEmpty()) {
                            planState = new PlanState(resultState.conversation.id, translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.EMPTY_CONTEXT", "Please add at least one dataset into the context"));
                        } else if (resultState.datasetsContext.isEmpty()) {
                            planState = new PlanState(resultState.conversation.id, translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.TOO_MANY_DATASETS_IN_FLOW", "There are too many datasets in your flow, please add datasets to your context using @ or right click"));
                        } else {
                            planState = new PlanState(resultState.conversation.id, translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.TOO_MANY_DATASETS_IN_CONTEXT", "There are too many datasets in your context, please refine your context"));
                        }
                    } else {
                        AIFlowGenerationService.this.setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, false, null);

                        List<AIDatasetInformation> datasetsInformation = getDatasetsInformation(fullDatasetList, query);

                        // A dataset with ok false is reported as having no schema, and the backend
                        // is not called while any such dataset remains.
                        List<AIDatasetInformation> datasetWithNoSchema = datasetsInformation.stream()
                                .filter(dataset -> !dataset.ok)
                                .toList();

                        if (datasetWithNoSchema.isEmpty()) {
                            Result<PlanState> planGeneration = plan(datasetsInformation, taskToSummarize);
                            // A failed backend result is thrown so the generic handler below turns
                            // it into a friendly message and the FAILED action.
                            if (!planGeneration.ok) {
                                throw new IllegalArgumentException(planGeneration.displayableErrorMsg);
                            }
                            planState = planGeneration.result;
                        } else {
                            planState = new PlanState(resultState.conversation.id, getNoSchemaMessage(datasetWithNoSchema));
                        }
                    }

                    // An aborted run discards the generated plan; the abort hook has already saved
                    // the reverted state.
                    if (!isAborted()) {
                        resultState = assistantStateEditor.applyGeneratedPlan(lang, resultState, planState);
                    }
                } catch (DKUSecurityException e) {
                    this.resultState.action = Action.FAILED;
                    throw e;
                } catch (Exception e) {
                    // An aborted run keeps the CHAT_WAIT action set by onAbort instead of being
                    // marked FAILED.
                    if (isAborted()) {
                        AIFlowGenerationService.logger.warn("Aborted AI plan generation task finished with an exception", e);
                    } else {
                        AIFlowGenerationService.logger.error("AI flow generation plan creation failed: " + e.getMessage(), e);
                        resultState.action = Action.FAILED;
                    }
                    // Every other exception, aborted or not, is rethrown with a translated message
                    // that includes the original text when there is one.
                    throw new AIFlowGenerationException("AI flow generation plan creation", getFriendlyErrorMessage(e.getMessage()));
                } finally {
                    // Skipped after an abort because onAbort has already saved and notified;
                    // otherwise the state is published once more with jobId cleared.
                    if (!isAborted()) {
                        resultState.jobId = null;
                        AIFlowGenerationService.this.setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, true, this.resultState.action == Action.CHAT_WAIT ? frontendId : null);
                    }
                }
                return this.resultState;
            }
        }

        /**
         * Only the last previous task is considered, and only if its description is still null.
         * Example: summaries [described, null] yield the second entry; [null, described] yield
         * nothing.
         */
        private Optional<TaskSummary> getTaskToSummarize() {
            List<TaskSummary> previousTasks = resultState.previousTasks;
            if (previousTasks.isEmpty()) {
                return Optional.empty();
            } else {
                TaskSummary lastTask = previousTasks.get(previousTasks.size() - 1);
                return lastTask.description == null ? Optional.of(lastTask) : Optional.empty();
            }
        }

        /**
         * A null or empty detail gives the generic text; otherwise the detail is embedded in the
         * translated message.
         */
        private String getFriendlyErrorMessage(@Nullable String errorDetailsMessage) {
            if (errorDetailsMessage == null || errorDetailsMessage.isEmpty()) {
                return translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.AI_PLAN_SUGGESTION_FAILED", "Unfortunately, AI was not able to suggest a plan from your instructions. You may want to update the description and try again.");
            } else {
                return translationService.translateNoContext(lang, "AIFLOW_GENERATION.ERROR.AI_PLAN_SUGGESTION_FAILED_WITH_DETAILS", "Unfortunately, AI was not able to suggest a plan from your instructions. You may want to update the description and try again.\nError message: `{{errorMessage}}`", "errorMessage", errorDetailsMessage);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_flow_generation_plan", "AI Flow Generation Plan");
        }

        /**
         * Pushes the query onto the log NDC for the call; IO failures hide the exception text from
         * the user, while coded runtime exceptions show it.
         */
        private Result<PlanState> plan(List<AIDatasetInformation> datasetsInformation, Optional<TaskSummary> taskToSummarize) throws DKUSecurityException {
            NDC.push("ai-flowgenerationplan: " + this.query);
            try {
                PlanBackendQuery planQuery = createFlowGenerationPlanQuery(this.query, datasetsInformation, taskToSummarize);
                return requestAIServerBackendAndProcessResponse(planQuery);
            } catch (IOException e) {
                return handleFailedRequestFromAIServer(e, false);
            } catch (CodedRuntimeException e) {
                return handleFailedRequestFromAIServer(e, true);
            } finally {
                NDC.pop();
            }
        }

        private PlanBackendQuery createFlowGenerationPlanQuery(String query, List<AIDatasetInformation> datasetsInformation, Optional<TaskSummary> taskToSummarize) throws IOException {
            PlanBackendQuery ret = new PlanBackendQuery();
            ret.conversationHistory = assistantStateEditor.sanitizeConversationForLlm(projectKey, resultState.conversation.messages);
            // Assumes the sanitized history holds at least one message, because subList(0, -1)
            // throws IndexOutOfBoundsException on an empty list.
            ret.conversationHistory = ret.conversationHistory.subList(0, ret.conversationHistory.size() - 1); // remove last user input which is sent in query
            // Summaries are sent in list order, including null descriptions.
            ret.previousTaskSummaries = resultState.previousTasks.stream().map(summary -> summary.description).toList();
            ret.query = assistantStateEditor.sanitizeQueryForLlm(projectKey, query);
            LicensingStatus ls = licenseStatusService.getLicensingStatus();
            // Without a license content the license id is sent as null.
            ret.licenseId = ls != null && ls.licenseContent != null ? ls.licenseContent.licenseId : null;
            ret.conversationId = resultState.conversation.id;
            ret.datasetsInformation = datasetsInformation;
            ret.datasetsContext = new ArrayList<>();
            if(resultState.datasetsContext != null && !resultState.datasetsContext.isEmpty()) {
                ret.datasetsContext.addAll(resultState.datasetsContext.stream().map(datasetContext -> datasetContext.datasetId).toList());
            }
            // Only a pending summary's messages are attached; otherwise the field stays null.
            taskToSummarize.ifPresent(taskSummary -> ret.messagesToSummarize = taskSummary.messages);
            return ret;
        }

        /**
         * Sends the query, converts the reply into a Result and reports telemetry. Security errors
         * propagate; connection configuration errors keep their own message; any other failure
         * displays "AI plan generation failed: <message>".
         */
        private Result<PlanState> requestAIServerBackendAndProcessResponse(PlanBackendQuery flowGenerationPlanQuery) throws IOException, DKUSecurityException {
            String requestId = null;
            Optional<String> error = Optional.empty();
            Result<PlanState> planGeneration;
            try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(owner, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {
                HttpPost postObject = apiClient.createPostObject("/text2flow/plan", flowGenerationPlanQuery);
                // Registered under this job's id so onAbort can abort the request mid-flight;
                // removed in finally whatever the outcome.
                currentRequests.put(this.jobId, postObject);
                BackendResponse<PlanState> resp = apiClient.executePostObject(postObject, new TypeToken<BackendResponse<PlanState>>(){});
                logger.info("AI Response: " + JSON.log(resp));
                requestId = resp.requestId;
                GenerationResponse<PlanState> stateGeneration = resp.result;

                if (!stateGeneration.ok) {
                    planGeneration = handleWarningFromAIServer(stateGeneration.error,"AI flow generation was not able to suggest a valid plan");
                } else {
                    planGeneration = Result.success(resp.result.state);
                }
            } catch (DKUSecurityException e) {
                throw e;
            } catch (AIFeaturesUtil.AIServerConnectionException e) {
                planGeneration = handleFailedGeneration("Configuration error while connecting to AI server", e);
            } catch (Exception e) {
                planGeneration = handleFailedGenerationOverridingMessage("AI plan generation failed", e, true);
            } finally {
                currentRequests.remove(this.jobId);
            }

            // Telemetry gets "Error: <message>" for any failure and an empty string on success.
            if (planGeneration.displayableErrorMsg != null) {
                error = Optional.of("Error: " + planGeneration.displayableErrorMsg);
            }

            // Ties the plan to the server request id; a failed result has no plan and is left
            // unchanged.
            if (planGeneration.result != null && planGeneration.result.plan != null) {
                planGeneration.result.plan.requestId = requestId;
            }

            AIFeaturesUtil.logValidation(requestId, error.orElse(""), licensingStatus, aiDrivenAnalyticsSettings.telemetryEnabled, featureName, planGeneration.ok, generalSettings);
            return planGeneration;
        }
    }

    /**
     * Execution phase: walks plan tasks from the stored marker through generate, create and run,
     * so an interrupted or failed run can resume where it stopped.
     */
    private class AIFlowGenerationExecutionThread extends AIFlowGenerationThread<AIFlowAssistantState> {

        /**
         * Id of the flow job launched by the latest run step, read by the abort hook; it keeps its
         * last value after that job ends.
         */
        Optional<String> runJobId = Optional.empty();

        public AIFlowGenerationExecutionThread(AuthCtx owner, LicensingStatus licensingStatus, String projectKey, AIFlowAssistantState state) {
            super(owner, licensingStatus, projectKey, "text2flow/execute", "text2flow_execution", state, new ArrayList<>());
        }

        @Override
        protected AIFlowAssistantState compute() throws Exception {
            checkUserCanUseAIFlowGeneration();
            // On abort, aborts a launched flow job if there is one, allows revert, and sets
            // ABORTED.
            try (FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(() -> {
                runJobId.ifPresent(s -> flowExecutionService.abort_NT(owner, projectKey, s));
                resultState.canRevert = true;
                onAbort(Phase.PLAN_EXECUTION, Action.ABORTED);
            })) {
                resultState.jobId = this.jobId;

                // Only TASK_EXECUTE or FAILED states may run, so starting again resumes a failed
                // execution. A plan without tasks just posts its explanation as an assistant
                // message and is then marked executed.
                if (!List.of(Action.TASK_EXECUTE, Action.FAILED).contains(this.resultState.action)) {
                    throw new IllegalArgumentException("Not executing a task");
                } else if (this.resultState.plan.tasks.isEmpty()) {
                    this.resultState.conversation.messages.add(new Message(Message.MessageRole.ASSISTANT, this.resultState.plan.explanation));
                } else {
                    executePlan();
                }

                // Skipped after an abort, so an aborted run is not marked as executed.
                if (!isAborted()) {
                    resultState = assistantStateEditor.markAsSuccessfullyExecuted(resultState, lang);
                }
            } catch (Exception e) {
                // Any failure, including one that follows an abort, makes the state revertible and
                // is rethrown as AIFlowGenerationException.
                resultState.action = isAborted() ? Action.ABORTED : Action.FAILED;
                resultState.canRevert = true;
                if (resultState.task != null) {
                    // The fix-manually prompt replaces the latest automatic message only for a run
                    // failure, or for a create failure that still left a creation response.
                    boolean runFailed = resultState.task.action == CurrentTask.Action.TASK_RUN_FAILED;
                    boolean createFailed =
                            resultState.task.action == CurrentTask.Action.TASK_CREATE_FAILED &&
                                    resultState.task.creationResponse != null;
                    if (runFailed || createFailed) {
                        String message  = translationService.translateNoContext(
                                lang,
                                "FLOW_ASSISTANT.CHAT.AUTOMATIC.ERROR_OCCURRED_FIX_MANUALLY",
                                "An error occurred, fix manually & resume, revert everything, or keep & create a new chat.");
                        resultState.conversation = assistantStateEditor.getWithReplacedLatestAutomaticMessage(resultState.conversation, message);
                    }
                }

                String errorType = "AI flow generation plan execution failed";
                // Falls back to the exception's simple class name when it has no message.
                String errorDetails = Optional.ofNullable(e.getMessage()).orElse(e.getClass().getSimpleName());

                // Keeps a more specific message already set by executePlan and only fills an empty
                // one.
                if (resultState.task != null && StringUtils.isEmpty(resultState.task.errorMessage)) {
                    resultState.task.errorMessage = errorType + ": " + errorDetails;
                }

                logger.error(errorType, e);
                throw new AIFlowGenerationException(errorType, errorDetails);
            } finally {
                // After an abort, onAbort has already saved and notified, so this final publish is
                // skipped.
                if (!isAborted()) {
                    resultState.jobId = null;
                    AIFlowGenerationService.this.setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, true, null);
                }
            }

            return this.resultState;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_flow_generation", "AI Flow Generation");
        }

        /**
         * The outer loop walks tasks from the stored index; the inner loop follows the action
         * iterator from the stored action, saving and notifying before each step. When a task is
         * done, the index advances and the next task starts at TASK_GENERATE. Example: index 1
         * with TASK_RUN_FAILED reruns task 1's run step, then runs tasks 2 onward in full.
         */
        private void executePlan() throws Exception {
            resultState.action = Action.TASK_EXECUTE;

            // Without a marker there is no index or step to resume from, so execution stops with
            // an error.
            if (resultState.task == null) {
                throw new IllegalArgumentException("Undefined current task");
            }

            int index = resultState.task.index;

            while (index < resultState.plan.tasks.size()) {
                resultState.task.index = index;
                Iterator<CurrentTask.Action> actionIterator = CurrentTask.Action.getIterator(resultState.task.action);
                // Each task starts with refreshFlow false; the value set by one step is used by
                // the notification before the next step.
                boolean refreshFlow = false;
                while (actionIterator.hasNext()) {
                    resultState.task.action = actionIterator.next();
                    AIFlowGenerationService.logger.debug("Executing task index " + resultState.task.index + " action " + resultState.task.action);
                    // The state is saved with the step about to run, so an interruption leaves a
                    // marker pointing at that step.
                    AIFlowGenerationService.this.setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, refreshFlow, null);

                    switch (resultState.task.action) {
                        case TASK_GENERATE:
                           {
                                Task currentTask = resultState.plan.tasks.get(resultState.task.index);

                                // this is how validDatasetContext is updated and does not affect the context that is passed to following calls
                                List<DatasetContext> inputContext = currentTask.inputDatasetNames.stream().map(DatasetContext::new).toList();
                                DatasetResolutionResult inputResolution = this.resolveDatasetsContext(inputContext);
                                // Any missing input stops the task as TASK_GENERATE_FAILED, so a
                                // later resume regenerates it.
                                if (!inputResolution.removedDatasetIds().isEmpty()) {
                                    String missingIds = String.join(", ",inputResolution.removedDatasetIds());
                                    String error = "Some input datasets were removed: [" + missingIds + "]. Please ensure these datasets are available before retrying. Or generate a new plan";
                                    resultState.task.action = CurrentTask.Action.TASK_GENERATE_FAILED;
                                    resultState.task.errorMessage = error;
                                    throw new AIFlowGenerationException("Task Generation failed", error);
                                }

                                List<Dataset> datasetList = inputResolution.datasets();
                                List<AIDatasetInformation> datasetInformations = getDatasetsInformation(datasetList, "");
                                List<AIDatasetInformation> datasetWithNoSchema = datasetInformations.stream()
                                        .filter(dataset -> !dataset.ok)
                                        .toList();
                                if (!datasetWithNoSchema.isEmpty()) {
                                    String error = getNoSchemaMessage(datasetWithNoSchema);
                                    resultState.task.action = CurrentTask.Action.TASK_GENERATE_FAILED;
                                    resultState.task.errorMessage = error;
                                    throw new AIFlowGenerationException("Task Generation failed", error);
                                }

                                // A failed generation also marks TASK_GENERATE_FAILED with the
                                // display message, both in the state and in the thrown exception.
                                Result<CapabilityCreationSettings> creationSettingsGeneration = generateTask(currentTask, datasetList, datasetInformations);
                                if (!creationSettingsGeneration.ok) {
                                    resultState.task.action = CurrentTask.Action.TASK_GENERATE_FAILED;
                                    resultState.task.errorMessage = creationSettingsGeneration.displayableErrorMsg;
                                    throw new AIFlowGenerationException("Task Generation failed", creationSettingsGeneration.displayableErrorMsg);
                                }
                                resultState.task.creationSettings = creationSettingsGeneration.result;

                                // Apply renamed output datasets to subsequent tasks of the plan
                                Map<String, String> renamedOutputDatasets = Objects.requireNonNull(resultState.task.creationSettings).renamedOutputDatasets;
                                if (!renamedOutputDatasets.isEmpty()) {
                                    // The editor can return a new state object, and later steps
                                    // read resultState, so the reassignment is needed.
                                    resultState = assistantStateEditor.renameDatasets(resultState, resultState.task.index, renamedOutputDatasets);
                                }

                                refreshFlow = false;
                            }
                            break;

                        case TASK_CREATE:
                            {
                                // Null creation settings give a "No creation settings found"
                                // failure result.
                                Result<CapabilityCreationResponse> creationResponse = createTask(resultState.task.creationSettings);
                                // The creation result is applied before the ok check, so a failed
                                // creation response is still recorded in the state.
                                resultState = assistantStateEditor.applyTaskCreationResult(resultState, creationResponse);
                                if (!creationResponse.ok) {
                                    throw new AIFlowGenerationException("Task Creation failed", creationResponse.displayableErrorMsg);
                                }
                                refreshFlow = true;
                            }
                            break;

                        case TASK_RUN:
                            {
                                // Uses the response stored by the create step; a null response
                                // yields a failure result.
                                Result<Void> runStatus = runCapability(resultState.task.creationResponse);
                                if (!runStatus.ok) {
                                    resultState.task.action = CurrentTask.Action.TASK_RUN_FAILED;
                                    resultState.task.errorMessage = runStatus.displayableErrorMsg;
                                    throw new AIFlowGenerationException("Task Run failed", runStatus.displayableErrorMsg);
                                }
                                // Cleared after a successful run, so a later resume of this run
                                // step would fail with a null response.
                                resultState.task.creationResponse = null;
                                refreshFlow = true;
                            }
                            break;

                        // Failure markers and TASK_DONE come out of the iterator only to be passed
                        // over; continue jumps to the next iterator value and skips the abort
                        // check below.
                        case TASK_GENERATE_FAILED, TASK_CREATE_FAILED, TASK_RUN_FAILED, TASK_DONE:
                            continue;

                        default:
                            throw new RuntimeException("Invalid current task action " + resultState.task.action);
                    }

                    // Abort is checked only after a completed step. If it came right after
                    // creation, the marker advances to TASK_RUN and is saved, so a resume runs the
                    // created object instead of creating it again.
                    if (isAborted()) {
                        if (resultState.task.action == CurrentTask.Action.TASK_CREATE) {
                            resultState.task.action = actionIterator.next();
                            AIFlowGenerationService.this.setAIFlowAssistantStateAndNotify(lang, owner, projectKey, resultState, refreshFlow, null);
                        }
                        return;
                    }
                }
                // Moving to the next task always restarts at the generate step.
                index += 1;
                resultState.task.action = CurrentTask.Action.TASK_GENERATE;
            }
        }

        /**
         * Builds and sends the execute query inside an NDC scope; IO failures hide the exception
         * text, coded runtime exceptions show it.
         */
        private Result<CapabilityCreationSettings> generateTask(Task task, List<Dataset> datasets, List<AIDatasetInformation> datasetInformations) throws DKUSecurityException {
            NDC.push("ai-flowgenerationexecute");
            try {
                ExecutionBackendQuery executeQuery = createFlowGenerationExecuteQuery(task, datasetInformations);
                return requestAIServerBackendAndProcessResponse(datasets, executeQuery);
            } catch (IOException e) {
                return handleFailedRequestFromAIServer(e, false);
            } catch (CodedRuntimeException e) {
                return handleFailedRequestFromAIServer(e, true);
            } finally {
                NDC.pop();
            }
        }

        /**
         * Looks up the capability by settings.capabilityId, creates the object, records it for
         * later deletion, then reports resp.error as an external failure that carries resp. Any
         * exception, including one from recording, becomes Result.exception without the response.
         */
        public Result<CapabilityCreationResponse> createTask(CapabilityCreationSettings settings) {
            NDC.push("ai-flowgenerationcreate");
            try {
                if (settings == null) {
                    return Result.externalFailure("No creation settings found");
                }
                AICapability capability = AiCapabilityFactory.get(settings.capabilityId);
                CapabilityCreationResponse resp = capability.create(owner, settings);
                // Recording happens before the error check, so outputs of a creation that reported
                // an error are still tracked.
                appendCreatedObjectsToDeletionList(settings, resp);
                if (resp.error != null) {
                    return Result.externalFailure(resp, resp.error);
                }
                return Result.success(resp);
            } catch (Exception e) {
                return Result.exception(e);
            } finally {
                NDC.pop();
            }
        }

        /*
         *  Records the objects created by the task so that they can be deleted later:
         *   - for a recipe: its output datasets
         *   - otherwise: the id in the creation response, if any
         */
        private void appendCreatedObjectsToDeletionList(CapabilityCreationSettings settings, @Nullable CapabilityCreationResponse resp) throws Exception {
            LinkedHashSet<DeletionRequestItem> toAddToDeletionList = new LinkedHashSet<>();
            // capabilityId must be a TaggableType constant name, otherwise valueOf throws
            // IllegalArgumentException and createTask returns an exception result.
            ITaggingService.TaggableType type = ITaggingService.TaggableType.valueOf(settings.capabilityId);

            // recipes are tracked through the datasets they output
            if(type == ITaggingService.TaggableType.RECIPE) {
                type = ITaggingService.TaggableType.DATASET;

                if(settings.outputDatasetNames != null) {
                    for(String outputDatasetName: settings.outputDatasetNames) {
                        DeletionRequestItem item = new DeletionRequestItem(projectKey, type, outputDatasetName);
                        item.displayName = outputDatasetName;
                        // Recipe outputs are deleted later together with their data and metastore
                        // table.
                        item.options.dropData = true;
                        item.options.dropMetastoreTable = true;
                        toAddToDeletionList.add(item);
                    }
                }
            } else if (resp != null && !StringUtils.isEmpty(resp.id)){
                // Non-recipe objects are tracked by the id from the creation response; a missing
                // or empty id records nothing.
                DeletionRequestItem item = new DeletionRequestItem(projectKey, type, resp.id);
                item.displayName = resp.id;
                toAddToDeletionList.add(item);
            }

            // Written in its own committed write transaction, so the record persists even if the
            // following run step fails; an empty set is still appended.
            try (RWTransaction t = aiAssistantTransactionService.beginWrite(this.owner)) {
                // And update this ai-generate-object in the disk.
                aiAssistantsDAO.appendAIGeneratedObjects(t, projectKey, this.resultState.conversation.id, toAddToDeletionList);
                t.commit("Saved AI-generated objects for " + projectKey);
            }
        }

        /**
         * Launches the created object by its capability type and id. When a job id comes back,
         * waits for the job and treats DONE or ABORTED as success and any other final state as a
         * failure carrying the job's error message; no job id means success without waiting.
         */
        private Result<Void> runCapability(CapabilityCreationResponse creation) {
            NDC.push("ai-flowgenerationrun");
            try {
                if (creation == null) {
                    return Result.externalFailure("No creation settings found");
                }
                AICapability capability = AiCapabilityFactory.get(creation.capabilityTypeId);
                // Stored in the field before waiting, so the abort hook can abort this job while
                // waitUntilFinished_NT blocks.
                runJobId = capability.run(owner, projectKey, creation.id);
                if(runJobId.isPresent()) {
                    EnhancedSerializedJobStatus status = flowExecutionService.waitUntilFinished_NT(projectKey, runJobId.get());
                    if(!List.of(JobState.DONE, JobState.ABORTED).contains(status.baseStatus.state)) {
                        return Result.externalFailure(status.errorMessage);
                    }
                }
                return Result.success(null);
            } catch (Exception e) {
                return Result.exception(e);
            } finally {
                NDC.pop();
            }
        }

        private ExecutionBackendQuery createFlowGenerationExecuteQuery(Task task, List<AIDatasetInformation> datasetInformations) {
            ExecutionBackendQuery ret = new ExecutionBackendQuery();
            ret.task = task;
            LicensingStatus ls = licenseStatusService.getLicensingStatus();
            // Without a license content the license id is sent as null.
            ret.licenseId = ls != null && ls.licenseContent != null ? ls.licenseContent.licenseId : null;
            ret.datasetsInformation = datasetInformations;
            return ret;
        }

        /**
         * Same request, registration and telemetry pattern as the planning call, but a successful
         * reply is turned into creation settings through the capability named in the reply; if
         * that conversion throws, the generic catch displays "AI plan execution failed:
         * <message>".
         */
        private Result<CapabilityCreationSettings> requestAIServerBackendAndProcessResponse(List<Dataset> datasets, ExecutionBackendQuery flowGenerationExecuteQuery) throws IOException, DKUSecurityException {
            String requestId = null;
            Optional<String> error = Optional.empty();
            Result<CapabilityCreationSettings> creationSettingsGeneration;
            try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(owner, generalSettings,
                    AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {
                HttpPost postObject = apiClient.createPostObject("/text2flow/execute", flowGenerationExecuteQuery);
                // Registered so onAbort can cancel this request; removed in finally.
                currentRequests.put(this.jobId, postObject);
                BackendResponse<CapabilityState> resp = apiClient.executePostObject(postObject,
                        new TypeToken<BackendResponse<CapabilityState>>(){});
                logger.info("AI Response: " + JSON.log(resp));
                requestId = resp.requestId;
                GenerationResponse<CapabilityState> stateGeneration = resp.result;

                if (!stateGeneration.ok) {
                    creationSettingsGeneration = handleWarningFromAIServer(stateGeneration.error, "AI flow generation was not able to execute the plan");
                } else {
                    creationSettingsGeneration = Result.success(getCapabilityCreationSettings(datasets, stateGeneration, lang));
                }
            } catch (DKUSecurityException e) {
                throw e;
            } catch (AIFeaturesUtil.AIServerConnectionException e) {
                creationSettingsGeneration = handleFailedGeneration("Configuration error while connecting to AI server", e);
            } catch (Exception e) {
                creationSettingsGeneration = handleFailedGenerationOverridingMessage("AI plan execution failed", e, true);
            } finally {
                currentRequests.remove(this.jobId);
            }

            if (creationSettingsGeneration.displayableErrorMsg != null) {
                error = Optional.of("Error: " + creationSettingsGeneration.displayableErrorMsg);
            }

            // The settings carry the server request id forward; a failed result has none and is
            // left unchanged.
            if (creationSettingsGeneration.result != null) {
                creationSettingsGeneration.result.requestId = requestId;
            }

            AIFeaturesUtil.logValidation(requestId, error.orElse(""), licensingStatus, aiDrivenAnalyticsSettings.telemetryEnabled, featureName, creationSettingsGeneration.ok, generalSettings);
            return creationSettingsGeneration;
        }

        /**
         * A successful reply without a state raises AICapabilityServerException, which the
         * caller's generic catch turns into a failed Result.
         */
        private CapabilityCreationSettings getCapabilityCreationSettings(List<Dataset> datasets, GenerationResponse<CapabilityState> stateGeneration, String lang) throws Exception {
            if (stateGeneration.state == null) {
                throw new AICapabilityServerException("Missing capability state", "AI execution was not able to generate a capability state");
            }
            AICapability capability = AiCapabilityFactory.get(stateGeneration.state.capabilityId);
            return capability.getCreationSettings(this.owner, stateGeneration.state, projectKey, lang, datasets);
        }
    }

    /**
     * Stored record of deletable objects per conversation id; the default constructor uses a
     * LinkedHashMap, so conversations keep insertion order, and each item set is a LinkedHashSet.
     */
    public static class AIGeneratedObjects {
        public final Map<String, LinkedHashSet<DeletionRequestItem>> objectsToDeleteByConversationId;

        public AIGeneratedObjects() {
            this(new LinkedHashMap<>());
        }

        public AIGeneratedObjects(Map<String, LinkedHashSet<DeletionRequestItem>> objectsToDeleteByConversationId) {
            this.objectsToDeleteByConversationId = objectsToDeleteByConversationId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AIGeneratedObjects that = (AIGeneratedObjects) o;
            return Objects.equals(objectsToDeleteByConversationId, that.objectsToDeleteByConversationId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(objectsToDeleteByConversationId);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(AIFlowGenerationService.class);
}
