package com.daltetra.dip.aigenerations;

import com.daltetra.dip.aigenerations.AIFlowGenerationService.AIFlowAssistantState;
import com.daltetra.dip.aigenerations.AIFlowGenerationService.AIFlowGenerationException;
import com.daltetra.dip.aigenerations.AIFlowGenerationService.Message;
import com.daltetra.dip.aigenerations.AIFlowGenerationService.Task;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class AIFlowPlanEditor {

    private final TransactionService transactionService;
    private final DatasetsDAO datasetsDAO;
    private final ProjectsService projectsService;

    @Autowired
    public AIFlowPlanEditor(TransactionService transactionService, DatasetsDAO datasetsDAO, ProjectsService projectsService) {
        this.transactionService = transactionService;
        this.datasetsDAO = datasetsDAO;
        this.projectsService = projectsService;
    }

    /**
     * Mentions are stripped before AUTOMATIC messages are dropped. The returned list is
     * unmodifiable.
     */
    public List<Message> sanitizeConversationForLlm(String projectKey, List<Message> messages) {
        Pattern datasetMentionPattern = buildDatasetMentionPattern(projectKey);
        return messages.stream()
                .map(message -> cleanupDatasetMentions(message, datasetMentionPattern))
                // Don't send automatic messages to the LLM
                .filter(m -> m.role != Message.MessageRole.AUTOMATIC)
                .toList();
    }

    public String sanitizeQueryForLlm(String projectKey, String query) {
        // Remove the @ substitution for different dataset names
        Pattern datasetMentionPattern = buildDatasetMentionPattern(projectKey);
        return datasetMentionPattern.matcher(query).replaceAll("$1");
    }

    private Pattern buildDatasetMentionPattern(String projectKey) {
        // Find all datasets names, local or exposed
        try (Transaction ignored = transactionService.beginRead()) {
            Stream<String> localDatasets = datasetsDAO.listUnsafe(projectKey).stream().map(SerializedDataset::getId);
            Stream<String> foreignDatasets = projectsService.getExposedDatasets(projectKey).stream().map(AnyLoc::getFullName);
            // Filter the @ characters that designate a dataset name in messages
            Stream<String> datasetNames = Stream.concat(localDatasets, foreignDatasets);
            // The lookbehind leaves an "@" glued to a preceding word character (as in
            // "user@orders") untouched, and \b stops "@orders" from matching inside "@orders_raw".
            // Matching ignores case, and "$1" keeps only the name, so "join @Orders" becomes "join
            // Orders".
            // With no dataset at all, the never-matching "(?!)" leaves every "@" untouched.
            String alternatives = datasetNames.map(Pattern::quote).collect(Collectors.joining("|"));
            return Pattern.compile("(?<!\\w)@(%s)\\b".formatted(alternatives.isEmpty() ? "(?!)" : alternatives), Pattern.CASE_INSENSITIVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed sanitizing conversation history", e);
        }
    }

    private static Message cleanupDatasetMentions(Message message, Pattern datasetMentionPattern) {
        String content = message.content;
        if (content == null) return message;
        // A copy is edited so the caller's messages are never changed. Messages with null content
        // are returned as the same instance.
        Message copy = new Message(message);
        copy.content = datasetMentionPattern.matcher(content).replaceAll("$1");
        return copy;
    }

    /*
    Renames datasets from index (inclusive) to the end.
    Apply it both to the current assistant plan and the plan of the last assistant message
     */
    public AIFlowAssistantState renameDatasets(AIFlowAssistantState state, int fromIndex, Map<String, String> renameMappings) {
        // Renames are applied in place to the task lists reached from newState: its current plan
        // and the last assistant message's plan.
        AIFlowAssistantState newState = new AIFlowAssistantState(state);
        renameDatasetsFrom(newState.plan.tasks, fromIndex, renameMappings);
        renameDatasetsFrom(findAssistantPlan(newState), fromIndex, renameMappings);
        return newState;
    }

    private static void renameDatasetsFrom(List<Task> tasks, int fromIndex, Map<String, String> renameMappings) {
        // The task at fromIndex keeps its inputs, which come from earlier tasks, and only its
        // outputs are renamed. Later tasks rename both. With fromIndex 2 and {a→b}, task 2 outputs
        // and tasks 3+ inputs and outputs change. A fromIndex at or past the end changes nothing.
        for (var i = fromIndex; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            // Rename input datasets for all following tasks
            if (i > fromIndex) {
                task.inputDatasetNames = applyRenames(task.inputDatasetNames, renameMappings);
            }
            // Rename output dataset for all tasks
            task.outputDatasetNames = applyRenames(task.outputDatasetNames, renameMappings);
        }
    }

    private static List<String> applyRenames(List<String> names, Map<String, String> renameMappings) {
        // Names absent from the mapping pass through unchanged. The result is an unmodifiable
        // list.
        return names.stream().map(name -> renameMappings.getOrDefault(name, name)).toList();
    }

    /**
     * Only the most recent ASSISTANT message is checked. If it has no plan, this throws even when
     * an earlier assistant message had one.
     */
    private static List<Task> findAssistantPlan(AIFlowAssistantState state) {
        List<Message> messages = state.conversation.messages;
        Message lastAssistantMessage = null;
        for (var i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).role == Message.MessageRole.ASSISTANT) {
                lastAssistantMessage = messages.get(i);
                break;
            }
        }
        if (lastAssistantMessage != null && lastAssistantMessage.plan != null) {
            return lastAssistantMessage.plan;
        }
        throw new AIFlowGenerationException("Task Run failed", "Expected the last assistant message to exist and contain a plan");
    }

}
