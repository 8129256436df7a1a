/*
 * Shrinks a stored Cobuild conversation once a run reports too many input tokens, replacing older
 * messages with a summary written by the model. compactConversationIfNeeded loads the messages and
 * active skill names from the runtime store. planConversationCompaction splits them on block
 * boundaries into an older prefix to summarize and a recent suffix to keep. The normalized prefix
 * goes to the chat gateway for a sectioned summary, and the summary plus the kept messages are
 * written back with the skills those messages still reference. Activity updates are published to
 * the frontend before summarizing and after storing, and a summary left at the head by an earlier
 * pass is extracted and fed back in as the prior summary.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages conversation history compaction for the Cobuild runtime.
 */
@Service
public class CobuildConversationCompactionService {
    /**
     * Number of trailing message blocks kept verbatim, read once when the class loads; default 5.
     */
    private static final int COMPACTION_BLOCKS_TO_KEEP =
            DKUApp.getParams().getIntParam("dku.cobuild.compaction.blocksToKeep", 5);
    /**
     * Input-token count from a run at or above which compaction is attempted; default 60,000.
     */
    private static final int INPUT_TOKENS_COMPACTION_THRESHOLD =
            DKUApp.getParams().getIntParam("dku.cobuild.compaction.inputTokensThreshold", 60_000);
    /**
     * Marks the synthetic summary message at the head of a compacted conversation, and is how
     * later passes recognize it. Changing it means summaries already stored are no longer detected
     * and would be treated as ordinary system messages.
     */
    static final String SUMMARY_MESSAGE_PREFIX = "Conversation summary from earlier turns:\n";
    /**
     * Appended to the summary when the latest user message had to be carried over from the
     * summarized prefix.
     */
    private static final String PRESERVED_LATEST_USER_NOTE =
            "A preserved latest user message from earlier turns is shown below.\n";
    /**
     * System messages starting with either UI-context prefix are bound to the user message that
     * follows them, so both stay in the same block.
     */
    private static final String UI_CONTEXT_PREFIX = "UI context when the user sent this message:\n";
    private static final String LEGACY_UI_CONTEXT_PREFIX = "UI context when the user sent the following message:\n";
    private static final String GET_SKILL_TOOL = "get_skill";
    private static final String SKILL_NAME_FIELD = "skillName";
    private static final String FALLBACK_SUMMARY = "Earlier context was compacted.";
    /**
     * Per-message character cap applied when normalizing messages for the summary request.
     */
    private static final int MAX_SUMMARY_MESSAGE_CONTENT_LENGTH = 800;
    private static final String SUMMARY_SYSTEM_PROMPT = """
            You are summarizing a Cobuild conversation so another assistant can continue it later.

            Write a compact, factual plain-text continuation summary.
            Preserve exact names, ids, file names, dataset names, and error messages where they matter.
            Preserve explicit user instructions and constraints that must continue to apply.
            This includes required names, required connections, required tools, forbidden approaches, and format/language constraints.
            Preserve created and modified objects, important tool results, decisions, blockers, and unresolved questions.
            Do not invent details that are not present in the conversation.
            Output exactly these sections and keep them in this order:
            GOAL:
            USER_INSTRUCTIONS_AND_CONSTRAINTS:
            CREATED_OR_MODIFIED:
            IMPORTANT_RESULTS:
            DECISIONS:
            BLOCKERS:
            OPEN_QUESTIONS:
            NEXT_EXPECTED_ACTION:
            Under each section, write one or more short bullet lines.
            If a section is empty, write a single bullet line with "None."
            """;

    @Autowired private ChatGatewayClient gatewayClient;
    @Autowired private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;
    @Autowired private CobuildSkillService skillService;
    @Autowired private PubSubService pubSubService;
    @Autowired private TranslationService translationService;

    /**
     * Does nothing below the token threshold, or when the conversation has too few blocks to
     * split. Otherwise it summarizes the prefix and replaces the stored state. Summary failures
     * fall back to a fixed text, so the state is still replaced even when the gateway call fails.
     */
    public void compactConversationIfNeeded(
            AuthCtx authCtx,
            String userLanguage,
            String projectKey,
            String conversationId,
            String runId,
            int inputTokens
    ) {
        if (inputTokens < INPUT_TOKENS_COMPACTION_THRESHOLD) {
            return;
        }

        List<CobuildGatewayChatRequest.Message> conversationMessages =
                conversationRuntimeStoreService.getMessages(projectKey, conversationId);
        // The store's active skill names are resolved to skill objects so their tool lists can be
        // matched against tool calls that survive compaction.
        List<CobuildSkill> activeSkills = skillService.listRegisteredSkills(
                conversationRuntimeStoreService.getActiveSkillNames(projectKey, conversationId)
        );
        CompactionPlan compactionPlan = planConversationCompaction(conversationMessages, COMPACTION_BLOCKS_TO_KEEP, activeSkills);
        // Covers an empty history and one with no more blocks than are kept; nothing is published
        // or stored in those cases.
        if (!compactionPlan.didSplitConversation()) {
            return;
        }

        CobuildBackendToFrontendPayload.AssistantActivityPayload payload = new CobuildBackendToFrontendPayload.AssistantActivityPayload(
                "compaction",
                runId,
                translationService.translateNoContext(
                        userLanguage,
                        "COBUILD.ACTIVITY.COMPACTING_CONVERSATION",
                        "Compacting your conversation"
                ),
                null
        );
        // Tells the frontend that compaction is running before the slower gateway summary call
        // starts.
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getIdentifier(), conversationId, payload));

        String summaryText = generateConversationSummary(
                authCtx,
                projectKey,
                conversationId,
                runId,
                compactionPlan.compactedPrefix()
        );
        // Replaces both the message list and the active skill names, so skills only referenced in
        // the summarized prefix are dropped from the stored state.
        conversationRuntimeStoreService.replaceConversationState(
                projectKey,
                conversationId,
                compactionPlan.buildMessages(summaryText),
                compactionPlan.activeSkills()
        );
        logger.info("Compacted Cobuild conversation history conversationId=" + conversationId + " runId=" + runId +
                " inputTokens=" + inputTokens);
        // After compaction the frontend gets a randomly chosen, translated reasoning activity for
        // the same run, with an empty detail string.
        CobuildBackendToFrontendPayload.AssistantActivityPayload reasoningPayload = new CobuildBackendToFrontendPayload.AssistantActivityPayload(
                "reasoning",
                runId,
                randomReasoningDescription(userLanguage),
                ""
        );
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getIdentifier(), conversationId, reasoningPayload));
    }

    /**
     * Returns the trimmed model summary, or FALLBACK_SUMMARY when there is nothing to summarize,
     * the response has no text, or the gateway call throws. Exceptions are logged and never
     * propagate to the caller.
     */
    private String generateConversationSummary(
            AuthCtx authCtx,
            String projectKey,
            String conversationId,
            String runId,
            List<CobuildGatewayChatRequest.Message> messagesToSummarize
    ) {
        if (messagesToSummarize == null || messagesToSummarize.isEmpty()) {
            return FALLBACK_SUMMARY;
        }

        SummaryInput summaryInput = prepareSummaryInput(messagesToSummarize);
        // A prefix made only of dropped messages, such as blank contents or null entries, yields
        // no input, so no gateway call is made.
        if (StringUtils.isBlank(summaryInput.existingSummary()) && summaryInput.normalizedMessages().isEmpty()) {
            return FALLBACK_SUMMARY;
        }

        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.MAIN,
                "cobuild-conversation-compaction"
        );
        // Request order is the system instructions, then the prior summary embedded in a user
        // prompt, then the normalized events, then a closing user instruction.
        request.messages.add(systemMessage(SUMMARY_SYSTEM_PROMPT));
        request.messages.add(userMessage(buildSummaryRequestPrompt(summaryInput.existingSummary())));
        request.messages.addAll(summaryInput.normalizedMessages());
        request.messages.add(userMessage("Now provide the updated continuation summary."));
        // Tool choice "none" keeps the model from answering with tool calls, so a text summary is
        // expected.
        request.toolChoicePolicy = new JsonPrimitive("none");

        try {
            CobuildGatewayChatResponse summaryResponse = gatewayClient.chat(authCtx, projectKey, request);
            if (summaryResponse != null) {
                String summary = extractResponseText(summaryResponse);
                if (StringUtils.isNotBlank(summary)) {
                    return summary.trim();
                }
            }
            logger.warn("Cobuild summary request returned no usable text conversationId=" + conversationId + " runId=" + runId);
        } catch (Exception e) {
            logger.warn("Failed to generate Cobuild conversation summary conversationId=" + conversationId + " runId=" + runId, e);
        }

        return FALLBACK_SUMMARY;
    }

    /**
     * Package-visible for direct use. A leading synthetic summary becomes existingSummary and is
     * skipped, and every other message is normalized, with those that normalize to null left out.
     * For example, [summary, user, tool] gives the summary's text plus two normalized messages.
     */
    static SummaryInput prepareSummaryInput(List<CobuildGatewayChatRequest.Message> messagesToSummarize) {
        if (messagesToSummarize == null || messagesToSummarize.isEmpty()) {
            return new SummaryInput(null, List.of());
        }

        String existingSummary = extractLeadingSyntheticSummary(messagesToSummarize);
        int startIndex = existingSummary == null ? 0 : 1;
        List<CobuildGatewayChatRequest.Message> normalizedMessages = new ArrayList<>();
        for (int index = startIndex; index < messagesToSummarize.size(); index++) {
            CobuildGatewayChatRequest.Message normalizedMessage = normalizeMessageForSummary(messagesToSummarize.get(index));
            if (normalizedMessage != null) {
                normalizedMessages.add(normalizedMessage);
            }
        }
        return new SummaryInput(existingSummary, normalizedMessages);
    }

    /**
     * In the no-split cases compactedPrefix carries the whole unchanged conversation, which
     * buildMessages returns as is. With blocksToKeep of zero the split is still reported, with
     * everything in the prefix and nothing kept. Skill extraction looks only at the kept messages,
     * or at all messages when no split happens.
     */
    private static CompactionPlan planConversationCompaction(
            List<CobuildGatewayChatRequest.Message> messages,
            int blocksToKeep,
            List<CobuildSkill> activeSkills
    ) {
        if (messages == null || messages.isEmpty()) {
            return new CompactionPlan(messages == null ? List.of() : List.copyOf(messages), List.of(), List.of(), false);
        }
        if (blocksToKeep < 0) {
            return new CompactionPlan(List.copyOf(messages), List.of(), List.of(), false);
        }

        List<MessageBlock> blocks = buildMessageBlocks(messages);
        if (blocksToKeep == 0) {
            return new CompactionPlan(List.copyOf(messages), List.of(), List.of(), true);
        }
        // Fewer or equal blocks than are kept leaves nothing to compact.
        if (blocks.size() <= blocksToKeep) {
            return new CompactionPlan(
                    new ArrayList<>(messages),
                    List.of(),
                    extractActiveSkills(activeSkills, messages),
                    false
            );
        }

        // The cut falls on a block start, so the kept suffix never begins with tool results cut
        // off from their call. For blocks [0,2),[2,5),[5,6) and blocksToKeep 2, the cut is at
        // index 2: the prefix is messages 0 to 1 and the kept part is 2 to 5.
        MessageBlock firstKeptBlock = blocks.get(blocks.size() - blocksToKeep);
        List<CobuildGatewayChatRequest.Message> compactedPrefix = new ArrayList<>(
                messages.subList(0, firstKeptBlock.startInclusive())
        );
        List<CobuildGatewayChatRequest.Message> keptMessages = new ArrayList<>(
                messages.subList(firstKeptBlock.startInclusive(), messages.size())
        );
        return new CompactionPlan(
                compactedPrefix,
                keptMessages,
                extractActiveSkills(activeSkills, keptMessages),
                true
        );
    }

    /**
     * Package-visible variant that plans and builds with a supplied summary and no gateway call.
     * When no split happens it returns the original messages and didCompact false.
     */
    static CompactedConversation compactConversation(
            List<CobuildGatewayChatRequest.Message> messages,
            int blocksToKeep,
            String summaryText,
            List<CobuildSkill> activeSkills
    ) {
        CompactionPlan compactionPlan = planConversationCompaction(messages, blocksToKeep, activeSkills);
        if (!compactionPlan.didSplitConversation()) {
            return new CompactedConversation(compactionPlan.compactedPrefix(), compactionPlan.activeSkills(), false);
        }
        List<CobuildGatewayChatRequest.Message> compactedMessages = compactionPlan.buildMessages(summaryText);
        return new CompactedConversation(
                compactedMessages,
                compactionPlan.activeSkills(),
                true
        );
    }

    /**
     * Prefers the plain text field, then string content, and otherwise the JSON rendering of
     * structured content. It returns null only when text is blank and content is absent or JSON
     * null.
     */
    private static String extractResponseText(CobuildGatewayChatResponse response) {
        if (StringUtils.isNotBlank(response.text)) {
            return response.text;
        }
        if (response.content == null || response.content.isJsonNull()) {
            return null;
        }
        if (response.content.isJsonPrimitive() && response.content.getAsJsonPrimitive().isString()) {
            return response.content.getAsString();
        }
        return response.content.toString();
    }

    /**
     * Groups messages into half-open index ranges. A UI-context system message joins the user
     * message directly after it. An assistant message with tool calls joins all tool messages that
     * immediately follow it. Any other message is its own block. For example, [ui, user,
     * assistant+calls, tool, tool, assistant] gives [0,2), [2,5), [5,6).
     */
    private static List<MessageBlock> buildMessageBlocks(List<CobuildGatewayChatRequest.Message> messages) {
        List<MessageBlock> blocks = new ArrayList<>();
        int index = 0;
        while (index < messages.size()) {
            CobuildGatewayChatRequest.Message message = messages.get(index);
            if (isUiContextMessage(message) && index + 1 < messages.size() && isUserMessage(messages.get(index + 1))) {
                blocks.add(new MessageBlock(index, index + 2));
                index += 2;
                continue;
            }
            if (isAssistantToolCallMessage(message)) {
                int endExclusive = index + 1;
                while (endExclusive < messages.size() && isToolMessage(messages.get(endExclusive))) {
                    endExclusive += 1;
                }
                blocks.add(new MessageBlock(index, endExclusive));
                index = endExclusive;
                continue;
            }
            blocks.add(new MessageBlock(index, index + 1));
            index += 1;
        }
        return blocks;
    }

    /**
     * A null or blank summary is replaced by the fallback text, so the stored head message always
     * carries some content after the prefix.
     */
    private static CobuildGatewayChatRequest.Message buildSummaryMessage(String summaryText, boolean hasPreservedLatestUserMessage) {
        String normalizedSummary = summaryText == null ? "" : summaryText.trim();
        if (normalizedSummary.isEmpty()) {
            normalizedSummary = FALLBACK_SUMMARY;
        }

        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "system";
        StringBuilder content = new StringBuilder(SUMMARY_MESSAGE_PREFIX);
        content.append(normalizedSummary);
        if (hasPreservedLatestUserMessage) {
            content.append("\n").append(PRESERVED_LATEST_USER_NOTE);
        }
        message.content = new JsonPrimitive(content.toString());
        return message;
    }

    /**
     * A skill is kept when a kept get_skill call names it in args.skillName, or when any of its
     * tools is called in the kept messages. LinkedHashSet drops duplicates and keeps get_skill
     * names first, in call order, followed by matched skills in activeSkills order.
     */
    private static List<String> extractActiveSkills(
            List<CobuildSkill> activeSkills,
            List<CobuildGatewayChatRequest.Message> messages
    ) {
        Set<String> retainedToolNames = new HashSet<>();
        Set<String> skillNames = new LinkedHashSet<>();
        for (CobuildGatewayChatRequest.Message message : messages) {
            if (!isAssistantToolCallMessage(message)) {
                continue;
            }
            for (CobuildGatewayToolCall toolCall : message.toolCalls) {
                if (toolCall != null && StringUtils.isNotBlank(toolCall.name)) {
                    retainedToolNames.add(toolCall.name);
                }
                if (toolCall == null || !GET_SKILL_TOOL.equals(toolCall.name) || toolCall.args == null || !toolCall.args.isJsonObject()) {
                    continue;
                }
                JsonObject args = toolCall.args.getAsJsonObject();
                if (args.has(SKILL_NAME_FIELD) && args.get(SKILL_NAME_FIELD).isJsonPrimitive()) {
                    skillNames.add(args.get(SKILL_NAME_FIELD).getAsString());
                }
            }
        }
        // Tool-based matching is skipped entirely when no named tool calls remain.
        if (activeSkills != null && !retainedToolNames.isEmpty()) {
            for (CobuildSkill skill : activeSkills) {
                if (skill == null) {
                    continue;
                }
                for (String toolName : skill.getTools()) {
                    if (StringUtils.isNotBlank(toolName) && retainedToolNames.contains(toolName)) {
                        skillNames.add(skill.skillName());
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(skillNames);
    }

    private static boolean isUserMessage(CobuildGatewayChatRequest.Message message) {
        return message != null && "user".equals(message.role);
    }

    private static boolean isUiContextMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
                && "system".equals(message.role)
                && message.content != null
                && message.content.isJsonPrimitive()
                && message.content.getAsJsonPrimitive().isString()
                && (message.content.getAsString().startsWith(UI_CONTEXT_PREFIX)
                || message.content.getAsString().startsWith(LEGACY_UI_CONTEXT_PREFIX));
    }

    private static boolean isAssistantToolCallMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
                && "assistant".equals(message.role)
                && message.toolCalls != null
                && !message.toolCalls.isEmpty();
    }

    private static boolean isToolMessage(CobuildGatewayChatRequest.Message message) {
        return message != null && "tool".equals(message.role);
    }

    /**
     * Used to decide whether the kept suffix already contains a user turn; a null list counts as
     * none.
     */
    private static boolean hasUserMessage(List<CobuildGatewayChatRequest.Message> messages) {
        if (messages == null) {
            return false;
        }
        for (CobuildGatewayChatRequest.Message message : messages) {
            if (isUserMessage(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the last user message in the prefix and, if present, the nearest earlier UI-context
     * message, which need not sit directly before it. It returns [uiContext, user] or [user], and
     * an empty list when the prefix has no user message.
     */
    private static List<CobuildGatewayChatRequest.Message> extractLatestUserContextFromPrefix(
            List<CobuildGatewayChatRequest.Message> compactedPrefix
    ) {
        if (compactedPrefix == null || compactedPrefix.isEmpty()) {
            return List.of();
        }

        for (int index = compactedPrefix.size() - 1; index >= 0; index--) {
            if (!isUserMessage(compactedPrefix.get(index))) {
                continue;
            }
            List<CobuildGatewayChatRequest.Message> latestUserContext = new ArrayList<>();
            for (int uiIndex = index - 1; uiIndex >= 0; uiIndex--) {
                if (isUiContextMessage(compactedPrefix.get(uiIndex))) {
                    latestUserContext.add(compactedPrefix.get(uiIndex));
                    break;
                }
            }
            latestUserContext.add(compactedPrefix.get(index));
            return latestUserContext;
        }

        return List.of();
    }

    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "system";
        message.content = new JsonPrimitive(content);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "user";
        message.content = new JsonPrimitive(content);
        return message;
    }

    /**
     * A blank prior summary is written as "- None.", so the model always sees the prior-summary
     * section.
     */
    private static String buildSummaryRequestPrompt(String existingSummary) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Update the continuation summary using the prior summary and the new conversation events below.\n");
        prompt.append("Focus on durable state, not just the most recent accomplishment.\n\n");
        prompt.append("Prior summary:\n");
        if (StringUtils.isBlank(existingSummary)) {
            prompt.append("- None.\n\n");
        } else {
            prompt.append(existingSummary.trim()).append("\n\n");
        }
        prompt.append("New conversation events follow as normalized messages.");
        return prompt.toString();
    }

    /**
     * Returns the text after the summary prefix, trimmed, or null when the first message is not a
     * synthetic summary. Any preserved-user note added by buildSummaryMessage stays in the
     * returned text.
     */
    private static String extractLeadingSyntheticSummary(List<CobuildGatewayChatRequest.Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        CobuildGatewayChatRequest.Message firstMessage = messages.get(0);
        if (!isSyntheticSummaryMessage(firstMessage)) {
            return null;
        }
        return firstMessage.content.getAsString().substring(SUMMARY_MESSAGE_PREFIX.length()).trim();
    }

    private static boolean isSyntheticSummaryMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
                && "system".equals(message.role)
                && message.content != null
                && message.content.isJsonPrimitive()
                && message.content.getAsJsonPrimitive().isString()
                && message.content.getAsString().startsWith(SUMMARY_MESSAGE_PREFIX);
    }

    /**
     * Synthetic summaries anywhere in the list are dropped, not only a leading one. Tool-call
     * messages become assistant text and tool results become system lines holding only the tool
     * name and success flag. Other messages keep their role with content cut to 800 characters,
     * and blank ones are dropped.
     */
    private static CobuildGatewayChatRequest.Message normalizeMessageForSummary(CobuildGatewayChatRequest.Message message) {
        if (message == null || isSyntheticSummaryMessage(message)) {
            return null;
        }
        if (isAssistantToolCallMessage(message)) {
            return assistantTextMessage(summarizeAssistantToolCallMessage(message));
        }
        if (isToolMessage(message)) {
            return systemMessage(summarizeToolMessage(message));
        }
        String content = truncateForSummary(stringContent(message.content), MAX_SUMMARY_MESSAGE_CONTENT_LENGTH);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        CobuildGatewayChatRequest.Message normalizedMessage = new CobuildGatewayChatRequest.Message();
        normalizedMessage.role = message.role;
        normalizedMessage.content = new JsonPrimitive(content);
        return normalizedMessage;
    }

    /**
     * ThreadLocalRandom.nextInt needs a positive bound, so REASONING_DESCRIPTIONS must not be
     * empty.
     */
    private String randomReasoningDescription(String userLanguage) {
        CobuildRuntimeService.TranslatableString reasoning =
                CobuildRuntimeService.REASONING_DESCRIPTIONS
                        .get(ThreadLocalRandom.current().nextInt(CobuildRuntimeService.REASONING_DESCRIPTIONS.size()));
        return translationService.translateNoContext(userLanguage, reasoning.key(), reasoning.defaultValue());
    }

    /**
     * Produces one line per named tool call, with its args collapsed to single spaces and cut to
     * 800 characters. The joined text is cut again, so the whole result stays within the same cap.
     */
    private static String summarizeAssistantToolCallMessage(CobuildGatewayChatRequest.Message message) {
        List<String> lines = new ArrayList<>();
        lines.add("Assistant requested tool calls:");
        for (CobuildGatewayToolCall toolCall : Objects.requireNonNullElse(message.toolCalls, Collections.emptyList())) {
            if (toolCall == null || StringUtils.isBlank(toolCall.name)) {
                continue;
            }
            String argsSummary = truncateForSummary(
                    collapseWhitespace(stringContent(toolCall.args)),
                    MAX_SUMMARY_MESSAGE_CONTENT_LENGTH
            );
            if (StringUtils.isBlank(argsSummary)) {
                lines.add("- " + toolCall.name);
            } else {
                lines.add("- " + toolCall.name + " args=" + argsSummary);
            }
        }
        return truncateForSummary(String.join("\n", lines), MAX_SUMMARY_MESSAGE_CONTENT_LENGTH);
    }

    /**
     * The result payload itself is not included; only the message name and an optional [success]
     * or [failure] marker derived from the payload's "ok" field.
     */
    private static String summarizeToolMessage(CobuildGatewayChatRequest.Message message) {
        StringBuilder summary = new StringBuilder("Tool result");
        if (StringUtils.isNotBlank(message.name)) {
            summary.append(" from ").append(message.name);
        }
        Boolean success = parseToolResultSuccess(message.content);
        if (success != null) {
            summary.append(success ? " [success]" : " [failure]");
        }
        return truncateForSummary(summary.toString(), MAX_SUMMARY_MESSAGE_CONTENT_LENGTH);
    }

    /**
     * Returns null unless the content is a JSON string that parses to an object with a primitive
     * "ok" field. Parse errors are swallowed so malformed tool output simply yields no marker.
     */
    private static Boolean parseToolResultSuccess(JsonElement content) {
        if (content == null || content.isJsonNull() || !content.isJsonPrimitive() || !content.getAsJsonPrimitive().isString()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(content.getAsString());
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject object = parsed.getAsJsonObject();
            return object.has("ok") && object.get("ok").isJsonPrimitive() ? object.get("ok").getAsBoolean() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static CobuildGatewayChatRequest.Message assistantTextMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "assistant";
        message.content = new JsonPrimitive(content);
        return message;
    }

    /**
     * Null and JSON null become an empty string; string primitives are unwrapped; anything else is
     * serialized as JSON.
     */
    private static String stringContent(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return "";
        }
        if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
            return content.getAsString();
        }
        return JSON.json(content);
    }

    private static String collapseWhitespace(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Text at or under the limit is returned trimmed. Longer text keeps maxLength minus 14
     * characters plus the 12-character marker, so with 800 the result is 786 characters plus "
     * [truncated]", 798 in all.
     */
    private static String truncateForSummary(String text, int maxLength) {
        String normalizedText = text == null ? "" : text.trim();
        if (normalizedText.length() <= maxLength) {
            return normalizedText;
        }
        return normalizedText.substring(0, maxLength - 14) + " [truncated]";
    }

    /**
     * Half-open range of indices into the message list that must stay together when cutting.
     */
    record MessageBlock(int startInclusive, int endExclusive) {
    }

    record CompactionPlan(
            List<CobuildGatewayChatRequest.Message> compactedPrefix,
            List<CobuildGatewayChatRequest.Message> keptMessages,
            List<String> activeSkills,
            boolean didSplitConversation
    ) {
        /**
         * With a split, the result is the summary message, then the latest user turn from the
         * prefix when the kept part has no user message, then the kept messages. This keeps a user
         * turn in context after the cut.
         */
        List<CobuildGatewayChatRequest.Message> buildMessages(String summaryText) {
            if (!didSplitConversation) {
                return new ArrayList<>(compactedPrefix);
            }
            List<CobuildGatewayChatRequest.Message> compactedMessages = new ArrayList<>();
            List<CobuildGatewayChatRequest.Message> preservedLatestUserContext =
                    hasUserMessage(keptMessages) ? List.of() : extractLatestUserContextFromPrefix(compactedPrefix);
            compactedMessages.add(buildSummaryMessage(summaryText, !preservedLatestUserContext.isEmpty()));
            compactedMessages.addAll(preservedLatestUserContext);
            compactedMessages.addAll(keptMessages);
            return compactedMessages;
        }
    }

    /**
     * Result of compactConversation; didCompact mirrors whether the plan split the conversation.
     */
    record CompactedConversation(
            List<CobuildGatewayChatRequest.Message> messages,
            List<String> activeSkills,
            boolean didCompact
    ) {
    }

    /**
     * existingSummary is null when the summarized messages did not start with a synthetic summary.
     */
    record SummaryInput(
            String existingSummary,
            List<CobuildGatewayChatRequest.Message> normalizedMessages
    ) {
    }

    /**
     * Static logger; it is initialized when the class loads, so instance methods can use it
     * despite being declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.compaction");
}
