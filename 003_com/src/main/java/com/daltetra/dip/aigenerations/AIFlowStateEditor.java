/*
 * Builds changed copies of the AI flow assistant's state as a conversation moves from planning to
 * task creation to completion, and strips "@" dataset mentions from text before it reaches the
 * LLM. Each public state method passes its input to a copy constructor, edits the copy and returns
 * it, so callers must keep the returned value. The plan is held in two places: newState.plan.tasks
 * and the plan attached to the last assistant message. renameDatasets and applyTaskCreationResult
 * update both, which keeps them in step. Automatic messages are added for the user, replaced one
 * at a time, and filtered out of what the LLM sees.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.aigenerations.capabilities.AICapability;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
class AIFlowStateEditor {
    private final TransactionService transactionService;
    private final DatasetsDAO datasetsDAO;
    private final ProjectsService projectsService;
    private final TranslationService translationService;
    /**
     * Upper bound on the number of previousTasks entries after applyGeneratedPlan trims the list;
     * injected from the int bean below, which returns 15.
     */
    private final int maxPreviousTasksCount;

    @Component
    static class Configuration {
        /**
         * Exposes the int 15 as a Spring bean so that it can be injected into the constructor's
         * int parameter.
         */
        @Bean
        public int maxPreviousTasksCount() {
            return 15;
        }
    }

    @Autowired
    public AIFlowStateEditor(
            TransactionService transactionService,
            DatasetsDAO datasetsDAO,
            ProjectsService projectsService,
            TranslationService translationService,
            int maxPreviousTasksCount
    ) {
        this.transactionService = transactionService;
        this.datasetsDAO = datasetsDAO;
        this.projectsService = projectsService;
        this.translationService = translationService;
        this.maxPreviousTasksCount = maxPreviousTasksCount;
    }

    /** Removes the "@" sign from the beginning of dataset names. */
    public List<AIFlowGenerationService.Message> sanitizeConversationForLlm(
            String projectKey, List<AIFlowGenerationService.Message> messages
    ) {
        // The pattern is built once per call from the project's current datasets, so every message
        // is matched against the same set of names.
        var datasetMentionPattern = buildDatasetMentionPattern(projectKey);
        return messages
                .stream()
                .map((message) -> cleanupDatasetMentions(message, datasetMentionPattern))
                // Filter out automatic messages from the conversation passed to
                // the LLM
                .filter((m) -> m.role != AIFlowGenerationService.Message.MessageRole.AUTOMATIC)
                .toList();
    }

    /** Removes the "@" sign from the beginning of dataset names. */
    public String sanitizeQueryForLlm(String projectKey, String query) {
        var datasetMentionPattern = buildDatasetMentionPattern(projectKey);
        // Group 1 holds the dataset name, so replacing the match with $1 drops only the "@". For
        // example, with a dataset named sales, "use @Sales now" becomes "use Sales now", and the
        // user's casing is kept.
        return datasetMentionPattern.matcher(query).replaceAll("$1");
    }

    private Pattern buildDatasetMentionPattern(String projectKey) {

        // The read transaction stays open while both dataset listings are fetched, and
        // try-with-resources closes it even when an exception escapes.
        try (Transaction ignored = transactionService.beginRead()) {
            // Local datasets are matched by their bare id; datasets exposed to this project from
            // elsewhere are matched by their full name.
            Stream<String> localDatasets = datasetsDAO
                    .listUnsafe(projectKey)
                    .stream()
                    .map(SerializedDataset::getId);

            Stream<String> foreignDatasets = projectsService
                    .getExposedDatasets(projectKey)
                    .stream()
                    .map(AnyLoc::getFullName);

            Stream<String> datasetNames = Stream.concat(localDatasets, foreignDatasets);

            // (?<!\w): Negative lookbehind to make sure the "@" isn't in the
            // middle of a word, e.g., "hello@world".
            String alternatives = datasetNames.map(Pattern::quote).collect(Collectors.joining("|"));
            // With no datasets, the empty group (?!) can never match, so text passes through
            // unchanged. The trailing \b stops "@sales" from matching inside "@sales_old", though
            // the regex backtracks to a longer alternative such as sales_old if one exists.
            return Pattern.compile(
                    "(?<!\\w)@(%s)\\b".formatted(alternatives.isEmpty() ? "(?!)" : alternatives),
                    // Make the matching case-insensitive
                    Pattern.CASE_INSENSITIVE
            );
        } catch (IOException e) {
            // Any IOException from the listing is rethrown unchecked, so both sanitize methods
            // fail rather than return unsanitized text.
            throw new UncheckedIOException("Failed sanitizing conversation history", e);
        }
    }

    private static AIFlowGenerationService.Message cleanupDatasetMentions(
            AIFlowGenerationService.Message message, Pattern datasetMentionPattern) {
        String content = message.content;
        // A message without content is returned as the same instance instead of being copied.
        if (content == null) {
            return message;
        }

        // The rewritten content is assigned only on the copy, so the caller's message object is
        // not modified.
        AIFlowGenerationService.Message copy = new AIFlowGenerationService.Message(message);
        copy.content = datasetMentionPattern.matcher(content).replaceAll("$1");

        return copy;
    }

    public AIFlowGenerationService.AIFlowAssistantState applyGeneratedPlan(
        String lang,
        AIFlowGenerationService.AIFlowAssistantState currentState,
        AIFlowGenerationService.PlanState generatedPlan
    ) {
        // A null plan is rejected with IllegalArgumentException before any state is copied.
        if (generatedPlan == null || generatedPlan.plan == null) {
            throw new IllegalArgumentException("Missing plan");
        }

        var plan = Objects.requireNonNull(generatedPlan.plan);

        var newState = new AIFlowGenerationService.AIFlowAssistantState(currentState);
        newState.plan = plan;
        newState.conversation.id = generatedPlan.conversationId;
        newState.action = AIFlowGenerationService.AIFlowAssistantState.Action.CHAT_WAIT;
        var messages = newState.conversation.messages;

        // The summary completes the latest previous task. That entry must exist and have a null
        // description, or Preconditions throws IllegalArgumentException. It is then replaced by a
        // copy that carries the summary.
        if (generatedPlan.previousTaskSummary != null) {
            var previousTasks = newState.previousTasks;
            Preconditions.checkArgument(
                    !previousTasks.isEmpty(),
                    "Should not have a summary if there is no previous task"
            );
            var taskSummary = previousTasks.remove(previousTasks.size() - 1);
            Preconditions.checkArgument(
                    taskSummary.description == null,
                    "Latest task summary should be null but was: \"%s\"",
                    taskSummary.description
            );
            previousTasks.add(taskSummary.withDescription(generatedPlan.previousTaskSummary));

            // Limit the number of previous tasks kept
            if (previousTasks.size() > maxPreviousTasksCount) {
                // The remove and re-add above leave the size unchanged, so at most one oldest
                // entry is dropped here. For example, with the limit 15 and 16 entries, index 0 is
                // removed and 15 remain.
                previousTasks.remove(0);
            }
        }

        // Replace a known explanation string with its translation
        if (AIFlowGenerationService._EXPLANATION_TRANSLATIONS.containsKey(plan.explanation)) {
            // The explanation string itself is the lookup key, and the translated text replaces it
            // on the plan stored in the new state.
            AIFlowGenerationService.TranslationKey config = AIFlowGenerationService._EXPLANATION_TRANSLATIONS.get(plan.explanation);
            plan.explanation = translationService.translateNoContext(lang, config.key(), config.defaultTranslation());
        }

        // Note that we're adding the explanation even if there are no
        // tasks.
        messages.add(new AIFlowGenerationService.Message(AIFlowGenerationService.Message.MessageRole.ASSISTANT, plan.explanation));
        // When there are tasks, the plan message and an AUTOMATIC confirmation prompt follow the
        // explanation. sanitizeConversationForLlm later drops that prompt, and
        // getWithReplacedLatestAutomaticMessage can replace it.
        if (!plan.tasks.isEmpty()) {
            String automaticMessage = translationService.translateNoContext(
                    lang, "AIFLOW_GENERATION.MESSAGE.CONFIRM_PLAN", "If you're happy with the plan, click Generate. Otherwise, describe the changes you'd like.");
            messages.add(new AIFlowGenerationService.Message(plan.tasks));
            messages.add(new AIFlowGenerationService.Message(AIFlowGenerationService.Message.MessageRole.AUTOMATIC, automaticMessage));
        }
        return newState;
    }

    public AIFlowGenerationService.AIFlowAssistantState renameDatasets(
        AIFlowGenerationService.AIFlowAssistantState state, int fromIndex,
        Map<String, String> renameMappings
    ) {
        var newState = new AIFlowGenerationService.AIFlowAssistantState(state);

        // Both the state's plan and the plan on the last assistant message are renamed with the
        // same index and mappings; findAssistantPlan throws if that message has no plan.
        renameDatasetsFrom(newState.plan.tasks, fromIndex, renameMappings);
        renameDatasetsFrom(findAssistantPlan(newState), fromIndex, renameMappings);

        return newState;
    }

    /**
     * Applies the renames to the output datasets of all tasks starting at fromIndex,
     * and to the input datasets of the tasks that follow it.
     */
    private static void renameDatasetsFrom(
        List<AIFlowGenerationService.Task> tasks, int fromIndex, Map<String, String> renameMappings
    ) {
        // Example with fromIndex 1, mapping {a: b} and three tasks: task 0 is untouched, task 1
        // has only its outputs renamed, and task 2 has both inputs and outputs renamed. A
        // fromIndex at or past the list size changes nothing.
        for (int i = fromIndex; i < tasks.size(); i++) {
            var task = tasks.get(i);
            // The input datasets of the first renamed task are left unchanged
            if (i > fromIndex) {
                task.inputDatasetNames = applyRenames(task.inputDatasetNames, renameMappings);
            }
            task.outputDatasetNames = applyRenames(task.outputDatasetNames, renameMappings);
        }
    }

    private static List<String> applyRenames(List<String> names, Map<String, String> renameMappings) {
        // Names absent from the mapping are kept. The result of toList() is unmodifiable, so it
        // replaces the task's list instead of editing it.
        return names
                .stream()
                .map((name) -> renameMappings.getOrDefault(name, name))
                .toList();
    }

    public AIFlowGenerationService.AIFlowAssistantState applyTaskCreationResult(
        AIFlowGenerationService.AIFlowAssistantState currentState,
        AIFlowGenerationService.Result<AICapability.CapabilityCreationResponse> creationResponse
    ) {
        var newState = new AIFlowGenerationService.AIFlowAssistantState(currentState);
        AICapability.CapabilityCreationResponse response = creationResponse.result();

        // The response is stored even when the creation failed
        newState.task.creationResponse = response;
        // task.index must be a valid index into both the assistant message's plan and plan.tasks;
        // otherwise get throws IndexOutOfBoundsException before the ok check runs.
        findAssistantPlan(newState).get(newState.task.index).creationResponse = response;
        newState.plan.tasks.get(newState.task.index).creationResponse = response;
        // On failure the task is marked TASK_CREATE_FAILED with the displayable message; on
        // success its action is left unchanged.
        if (!creationResponse.ok()) {
            newState.task.action = AIFlowGenerationService.CurrentTask.Action.TASK_CREATE_FAILED;
            newState.task.errorMessage = creationResponse.displayableErrorMsg();
        } else {
            // The creationSettings are not needed anymore if the task creation succeeds!
            newState.task.creationSettings = null;
        }

        return newState;
    }

    private static List<AIFlowGenerationService.Task> findAssistantPlan(AIFlowGenerationService.AIFlowAssistantState state) {
        var messages = state.conversation.messages;
        AIFlowGenerationService.Message lastAssistantMessage = null;
        // The scan stops at the newest ASSISTANT message. If that message has no plan, the method
        // throws, even when an older assistant message carries one.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).role == AIFlowGenerationService.Message.MessageRole.ASSISTANT) {
                // Find the last message from the assistant
                lastAssistantMessage = messages.get(i);
                break;
            }
        }
        if (lastAssistantMessage != null && lastAssistantMessage.plan != null) {
            return lastAssistantMessage.plan;
        } else {
            // We are not in the state we expected!
            throw new AIFlowGenerationService.AIFlowGenerationException(
                    "Task Run failed",
                    "Expected the last assistant message to exist and contain a plan"
            );
        }
    }

    public AIFlowGenerationService.Conversation getWithReplacedLatestAutomaticMessage(
            AIFlowGenerationService.Conversation conversation, String newAutomaticMessage
    ) {
        // Remove the last message if it is an automatic one and add a new one
        var newConversation = new AIFlowGenerationService.Conversation(conversation);
        var messages = newConversation.messages;
        // Only the final message is checked, so at most one message is removed. For example,
        // [user, automatic] becomes [user, new], while [automatic, user] becomes [automatic, user,
        // new].
        if (!messages.isEmpty()) {
            AIFlowGenerationService.Message lastMessage = messages.get(messages.size() - 1);
            if (lastMessage.role == AIFlowGenerationService.Message.MessageRole.AUTOMATIC) {
                messages.remove(messages.size() - 1);
            }
        }
        // Adding the automatic completion at the end of the conversation
        messages.add(new AIFlowGenerationService.Message(AIFlowGenerationService.Message.MessageRole.AUTOMATIC, newAutomaticMessage));
        return newConversation;
    }

    public AIFlowGenerationService.AIFlowAssistantState markAsSuccessfullyExecuted(
        AIFlowGenerationService.AIFlowAssistantState state, String lang
    ) {
        var newState = new AIFlowGenerationService.AIFlowAssistantState(state);
        // Clearing the current task and setting DONE with canRevert ends the run for this plan.
        newState.task = null;
        newState.action = AIFlowGenerationService.AIFlowAssistantState.Action.DONE;
        newState.canRevert = true;
        // Adding the automatic completion at the end of the conversation
        String message = translationService.translateNoContext(lang, "FLOW_ASSISTANT.CHAT.AUTOMATIC.FINISHED",
                "Great! I have finished with this task, if you are happy with the " +
                        "result you can carry on with a new task. " +
                        "Otherwise, you can revert the changes and ask for modifications.");
        // The conversation is rebuilt from the input state's conversation, so a pending automatic
        // prompt, such as the plan confirmation, is replaced by the finished message.
        newState.conversation = getWithReplacedLatestAutomaticMessage(state.conversation, message);
        // Add the datasets produced by the generated tasks to the datasets context
        newState.datasetsContext = withOutputDatasetsInContext(
                newState.datasetsContext, newState.plan.tasks
        );
        return newState;
    }

    private static List<AIFlowGenerationService.DatasetContext> withOutputDatasetsInContext(
            List<AIFlowGenerationService.DatasetContext> existingContext,
            List<AIFlowGenerationService.Task> tasks) {
        var outputDatasets = tasks
                .stream()
                .flatMap(task -> task.outputDatasetNames.stream())
                .map(AIFlowGenerationService.DatasetContext::new);
        // Existing entries keep their order and come first. Output names follow, task by task in
        // task order, and distinct() drops repeats according to DatasetContext's equals.
        return Stream
                .concat(existingContext.stream(), outputDatasets)
                .distinct()
                .toList();
    }
}
