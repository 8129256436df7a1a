/*
 * Compacts a stored conversation of gateway chat messages once the reported input token count
 * reaches a threshold. planConversationCompaction groups messages into blocks: a user exchange
 * with its UI context, an assistant tool call with its tool results, or a single message. It keeps
 * the last N blocks verbatim and marks everything before them as the prefix to summarize.
 * generateConversationSummary normalizes that prefix, folds in any earlier summary message, and
 * asks the chat gateway for a sectioned summary. compactConversationIfNeeded saves a checkpoint of
 * the pre-compaction state before replacing the stored messages and skills, and
 * findOldestSnapshotContainingMessage reads those checkpoints back for rollback.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.ActivityStarted;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service handles Cobuild conversation compaction.
 *
 * <p>The same overall algorithm is applied in two separate paths:</p>
 * <ul>
 *   <li>Runtime compaction splits the stored Cobuild conversation. It asks the AI for a synthetic
 *   summary, persists a checkpoint of the conversation before compaction, and replaces the stored
 *   runtime messages with the compacted messages (synthetic summary, preserved latest-exchange
 *   context, kept messages) and the active skills that remain after compaction.</li>
 *   <li>Debug compaction does the same split and summary but does not persist the result. It returns
 *   the active skills that would remain visible after compaction and the summary text.</li>
 * </ul>
 *
 * <p>Both paths consume the same pure planning result. They only differ in whether that result is
 * persisted into the runtime store or merely returned for debugging.</p>
 */
@Service
public class CobuildConversationCompactionService {
    // Number of trailing message blocks kept verbatim after compaction
    @VisibleForTesting
    static final int COMPACTION_BLOCKS_TO_KEEP = DKUApp.getParams().getIntParam("dku.cobuild.compaction.blocksToKeep", 3);

    /**
     * Threshold used when no local AI server is enabled; it comes from the
     * "dku.cobuild.compaction.inputTokensThreshold" parameter and defaults to 200_000.
     */
    private static final int AI_SERVICES_INPUT_TOKENS_COMPACTION_THRESHOLD =
            DKUApp.getParams().getIntParam("dku.cobuild.compaction.inputTokensThreshold", 200_000);
    /**
     * Fallback threshold for a local server when the admin Cobuild settings leave
     * inputTokensCompactionThreshold null.
     */
    private static final int BYO_INPUT_TOKENS_COMPACTION_THRESHOLD = 100_000;

    /**
     * Used both to build the summary message and to recognize it later, and
     * extractLeadingSyntheticSummary strips exactly this many characters. A stored message
     * starting with different text is not treated as a summary, and its content would be
     * summarized as an ordinary system message.
     */
    static final String SUMMARY_MESSAGE_PREFIX = "Conversation summary from earlier turns:\n";

    /**
     * Appended after the summary text only when a preserved user block follows the summary in the
     * rebuilt message list.
     */
    private static final String PRESERVED_LATEST_EXCHANGE_NOTE =
            "A preserved latest exchange context from earlier turns is shown below.\n";
    /**
     * isUiContextMessage accepts either this prefix or the one below, so messages with either
     * wording group with their user message into one block.
     */
    private static final String UI_CONTEXT_PREFIX = "UI context when the user sent this message:\n";
    private static final String LEGACY_UI_CONTEXT_PREFIX = "UI context when the user sent the following message:\n";
    /**
     * A get_skill call's skillName argument found in kept messages keeps that skill active after
     * compaction.
     */
    private static final String GET_SKILL_TOOL = "get_skill";
    private static final String SKILL_NAME_FIELD = "skillName";
    /**
     * Returned when there is nothing to summarize, or when the gateway fails or answers with blank
     * text. It also replaces a blank summary inside buildSummaryMessage.
     */
    private static final String FALLBACK_SUMMARY = "Earlier context was compacted.";
    /**
     * Cap for system-message content in the summary input; user and assistant text is passed in
     * full.
     */
    private static final int MAX_SUMMARY_TEXT_MESSAGE_CONTENT_LENGTH = 2_000;
    /**
     * Cap for each tool-call argument summary, for the whole tool-call listing, and for
     * tool-result lines.
     */
    private static final int MAX_SUMMARY_TOOL_MESSAGE_CONTENT_LENGTH = 800;

    /**
     * Sent as the first, system message of the summary request; the fixed section headings define
     * the shape of every generated summary that later becomes the next prior summary.
     */
    @VisibleForTesting
    static final String SUMMARY_SYSTEM_PROMPT = """
You are summarizing a Cobuild conversation so another assistant can continue it later.

# General Guidance And Required Format

Write a compact, factual plain-text continuation summary.
Preserve exact names, ids, file names, dataset names, and error messages where they matter.
Preserve explicit user instructions and constraints that must continue to apply.
This includes required names, required connections, required tools, forbidden approaches, and format/language constraints.
Preserve created and modified objects, important tool results, decisions, blockers, and unresolved questions.
Do not duplicate or restate the most recent conversation turns that will remain outside the summary.
Do not invent details that are not present in the conversation.
Output exactly these sections and keep them in this order:
GOAL:
USER_INSTRUCTIONS_AND_CONSTRAINTS:
OPEN_WORK:
CREATED_OR_MODIFIED:
IMPORTANT_RESULTS:
DECISIONS:
BLOCKERS:
OPEN_QUESTIONS:
NEXT_EXPECTED_ACTION:
Under each section, write one or more short bullet lines.
If a section is empty, write a single bullet line with "None."

# Open Work Instructions

OPEN_WORK contains only user-approved work that still has unfinished steps.
If the source conversation contains an explicit numbered plan that belongs in OPEN_WORK, preserve each original step number separately in OPEN_WORK.
Do not merge multiple future steps into a range such as "Step 5+", "remaining steps", "later steps", or similar shorthand.
You may shorten wording inside each step, but do not merge, drop, or renumber explicit steps.
If an approved plan is fully completed, write "- None." in OPEN_WORK and record its outcomes in the factual sections instead.
If a plan is partially completed and remains applicable, preserve its remaining steps with their original numbers.
If a newer approved plan explicitly replaces or revises an earlier plan, keep only the newer plan in OPEN_WORK and record relevant completed work and the reason for the change elsewhere.
A newer approved plan does not automatically replace an earlier one: retain unfinished steps from each plan when both still apply.
Do not include declined, draft, or refined-but-not-yet-approved plans in OPEN_WORK.
Example:
- Bad: Step 5+: Continue with feature engineering/modeling as needed.
- Good: Step 5: Add cheap engineered features.
- Good: Step 6: Handle model_a/model_b carefully.
""";
    /**
     * buildSummaryRequestPrompt appends the prior summary (or "- None.") after the trailing "Prior
     * summary:" line, followed by a note that normalized events come next.
     */
    private static final String SUMMARY_QUERY_PROMPT = """
Update the continuation summary using the prior summary and the new conversation events below.
Focus on durable state, not just the most recent accomplishment.
The prior summary only covers earlier turns that were compacted.
Do not restate or reconcile newer turns that are not included below.
When later turns refer to numbered steps from an earlier recommendation or plan, preserve the full referenced step list even if the compacted turns only executed or discussed a subset.
Do not collapse the plan to only the subset that was just requested or completed.
When the prior summary or new events contain an explicit numbered plan, carry it forward step-by-step unless a newer explicit numbered plan supersedes it.
Mentions like "do step 3 and 4" or "continue with step 2" do not authorize collapsing the remaining steps.
Preserve unexecuted future steps individually if later turns may refer to them.

Prior summary:
""";

    /**
     * Used only for the single summary chat call in generateConversationSummary.
     */
    @Autowired private ChatGatewayClient gatewayClient;
    @Autowired private CobuildDAO cobuildDAO;
    @Autowired private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;
    @Autowired private CobuildPlanStoreService planStoreService;
    @Autowired private CobuildSkillService skillService;
    @Autowired private PubSubService pubSubService;
    @Autowired private TranslationService translationService;

    /**
     * Returns true only when the conversation was split, a checkpoint was saved and the stored
     * state was replaced. Steps run in a fixed order: threshold check, load state, plan and
     * summarize, save checkpoint, replace state.
     */
    public boolean compactConversationIfNeeded(
        AuthCtx authCtx,
        String userLanguage,
        String projectKey,
        String conversationId,
        String runId,
        int inputTokens) {
        // With the AI-services default of 200_000, an inputTokens value of 199_999 returns false
        // before any state is loaded.
        if (inputTokens < getInputTokensCompactionThreshold()) {
            return false;
        }
        CobuildRuntimeConversation runtimeBeforeCompaction = conversationRuntimeStoreService.getConversationState(projectKey, conversationId);
        List<CobuildGatewayChatRequest.Message> messages = runtimeBeforeCompaction.messages;
        List<String> activeSkillNames = runtimeBeforeCompaction.activeSkills;
        Optional<CompactionResult> result;
        try {
            // Exceptions from planning, skill or plan lookup, or event publishing also reach the
            // catch below, not only checkpoint failures.
            result = applyCompaction(authCtx, userLanguage, projectKey, conversationId, runId, messages, activeSkillNames);
            if (result.isEmpty()) {
                return false;
            }
            // We must persist the compaction checkpoint before applying the compaction
            cobuildDAO.saveCobuildConversationCompactionCheckpoint(
                projectKey,
                conversationId,
                buildCheckpoint(projectKey, conversationId, runtimeBeforeCompaction));
        } catch (Exception e) {
            // Every failure before the replacement returns false with the stored conversation
            // untouched, because the state is replaced only after the checkpoint is saved.
            logger.error("Failed to save Cobuild compaction checkpoint conversationId=" + conversationId + " runId=" + runId, e);
            return false;
        }
        // The checkpoint is already saved here, so a snapshot of the pre-compaction state exists
        // even if this replacement throws.
        CompactionResult compactionResult = result.get();
        conversationRuntimeStoreService.replaceConversationState(
            projectKey,
            conversationId,
            compactionResult.compactionLayout().buildMessages(compactionResult.summaryText()),
            compactionResult.compactionLayout().activeSkills());
        logger.info("Compacted Cobuild conversation history conversationId=%s runId=%s inputTokens=%d".formatted(conversationId, runId, inputTokens));
        return true;
    }

    /**
     * Builds a snapshot of the full pre-compaction runtime plus the position of every user message
     * that has an id, which findOldestSnapshotContainingMessage later searches.
     */
    private CobuildConversationCompactionCheckpoint buildCheckpoint(
        String projectKey,
        String conversationId,
        CobuildRuntimeConversation runtimeBeforeCompaction
    ) throws Exception {
        CobuildConversationCompactionCheckpoint checkpoint = new CobuildConversationCompactionCheckpoint();
        List<Long> existingSequences =
            cobuildDAO.listCobuildConversationCompactionCheckpointSequences(projectKey, conversationId);
        // Treats the last listed sequence as the highest. For example, [1, 2, 5] gives 6 and an
        // empty list gives 1. incrementExact throws at Long.MAX_VALUE, and the caller's catch
        // turns that into a false return.
        checkpoint.sequence = existingSequences.isEmpty() ? 1L : Math.incrementExact(existingSequences.get(existingSequences.size() - 1));
        checkpoint.createdAtMs = System.currentTimeMillis();
        checkpoint.runtimeBeforeCompaction = runtimeBeforeCompaction;
        // The indexes refer to the pre-compaction message list stored in the checkpoint. User
        // messages with a blank id are skipped and so can never be found as rollback targets.
        for (int messageIndex = 0; messageIndex < runtimeBeforeCompaction.messages.size(); messageIndex++) {
            CobuildGatewayChatRequest.Message message = runtimeBeforeCompaction.messages.get(messageIndex);
            if (!isUserMessage(message) || StringUtils.isBlank(message.id)) {
                continue;
            }
            CobuildConversationCompactionCheckpoint.UserMessageBoundary boundary =
                new CobuildConversationCompactionCheckpoint.UserMessageBoundary();
            boundary.messageId = message.id;
            boundary.runId = message.runId;
            boundary.messageIndex = messageIndex;
            checkpoint.userMessageBoundaries.add(boundary);
        }
        return checkpoint;
    }

    /**
     * With a local AI server enabled, the admin setting wins and falls back to 100_000; otherwise
     * the AI-services parameter applies.
     */
    private int getInputTokensCompactionThreshold() {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (generalSettings.localAIServerSettings != null && generalSettings.localAIServerSettings.useLocalServer) {
            Integer threshold = CobuildAdminSettingsUtils.getCobuildSettings().inputTokensCompactionThreshold;
            return threshold != null ? threshold : BYO_INPUT_TOKENS_COMPACTION_THRESHOLD;
        }
        return AI_SERVICES_INPUT_TOKENS_COMPACTION_THRESHOLD;
    }

    /**
     * Skill names that would remain active after compaction, plus the generated summary or "Did
     * not compact".
     */
    public record DebugCompactionResult(List<String> activeSkills, String summaryText) {}

    /**
     * Debug-only entry point. Runs the same summarisation logic as the runtime compaction, but
     * returns only the active skills and the raw summary text as plain strings.
     */
    @VisibleForTesting
    public DebugCompactionResult getDebugCompactionResult(
        AuthCtx authCtx,
        String userLanguage,
        String projectKey,
        String conversationId,
        String runId,
        List<CobuildGatewayChatRequest.Message> messages,
        List<String> activeSkillNames) throws Exception {
        // When nothing is split, the incoming skill names are returned unchanged. When a split
        // happens, this path still publishes activity events and calls the gateway, but nothing is
        // stored.
        return applyCompaction(authCtx, userLanguage, projectKey, conversationId, runId, messages, activeSkillNames)
            .map(result -> new DebugCompactionResult(
                result.compactionLayout().activeSkills(),
                result.summaryText()))
            .orElseGet(() -> new DebugCompactionResult(activeSkillNames, "Did not compact"));
    }

    /**
     * Shared by the runtime and debug paths. It resolves the registered skills and current plan,
     * plans the split, and returns empty without publishing anything when no split occurs.
     * Otherwise it publishes a start event, summarizes the compacted prefix and publishes an end
     * event. Lookup failures propagate to the caller.
     */
    private Optional<CompactionResult> applyCompaction(
            AuthCtx authCtx,
            String userLanguage,
            String projectKey,
            String conversationId,
            String runId,
            List<CobuildGatewayChatRequest.Message> messages,
            List<String> activeSkillNames) throws Exception {
        List<CobuildSkill> activeSkills = skillService.listRegisteredSkills(activeSkillNames);
        Optional<CobuildPlan> currentPlan = planStoreService.getCurrentPlan(authCtx, projectKey, conversationId);
        CompactionLayout compactionLayout =
            planConversationCompaction(messages, COMPACTION_BLOCKS_TO_KEEP, activeSkills, currentPlan);
        if (!compactionLayout.didSplitConversation()) {
            return Optional.empty();
        }
        // One random id links the ActivityStarted and ActivityEnded events, so the frontend can
        // pair them.
        String activityProcessId = UUID.randomUUID().toString();
        CobuildBackendToFrontendPayload.AssistantActivityPayload payload =
                new CobuildBackendToFrontendPayload.AssistantActivityPayload(
                        runId,
                        new ActivityStarted(
                                activityProcessId,
                                translationService.translateNoContext(
                                        userLanguage,
                                        "COBUILD.ACTIVITY.COMPACTING_CONVERSATION.STARTED",
                                        "Compacting your conversation")
                        ));
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getIdentifier(), conversationId, payload));
        // Only the compacted prefix is summarized; when blocksToKeep is 0 that prefix is the whole
        // message list.
        String summaryText = generateConversationSummary(
                authCtx, projectKey, conversationId, runId, compactionLayout.compactedPrefix());
        CobuildBackendToFrontendPayload.AssistantActivityPayload completedPayload =
                new CobuildBackendToFrontendPayload.AssistantActivityPayload(
                        runId,
                        new ActivityEnded(
                                activityProcessId
                        ));
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getIdentifier(), conversationId, completedPayload));

        return Optional.of(new CompactionResult(compactionLayout, summaryText));
    }

    /**
     * Pairs the pure planning result with the summary text so callers can rebuild messages or
     * return the text.
     */
    private record CompactionResult(CompactionLayout compactionLayout, String summaryText) {}

    /**
     * Builds a request of: system prompt, prior-summary prompt, normalized prefix messages, and a
     * closing user instruction. Gateway errors and blank answers are logged and yield
     * FALLBACK_SUMMARY; a non-blank answer is returned trimmed.
     */
    private String generateConversationSummary(
        AuthCtx authCtx,
        String projectKey,
        String conversationId,
        String runId,
        List<CobuildGatewayChatRequest.Message> messagesToSummarize) {
        if (messagesToSummarize == null || messagesToSummarize.isEmpty()) {
            return FALLBACK_SUMMARY;
        }
        SummaryInput summaryInput = prepareSummaryInput(messagesToSummarize);
        // For example, a prefix made only of tool-call messages whose names are blank normalizes
        // to nothing, so no gateway call is made.
        if (StringUtils.isBlank(summaryInput.existingSummary())
            && summaryInput.normalizedMessages().isEmpty()) {
            return FALLBACK_SUMMARY;
        }
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "cobuild-conversation-compaction");
        request.messages.add(
            systemMessage(SUMMARY_SYSTEM_PROMPT));
        request.messages.add(
            userMessage(buildSummaryRequestPrompt(summaryInput.existingSummary())));
        request.messages.addAll(summaryInput.normalizedMessages());
        request.messages.add(
            userMessage("Now provide the updated continuation summary."));
        // Tool use is disabled so the gateway is asked for a text answer rather than tool calls,
        // which extractResponseText could not use as a summary.
        request.toolChoicePolicy = new JsonPrimitive("none");
        try {
            CobuildGatewayChatResponse summaryResponse = gatewayClient.chat(authCtx, projectKey, request);
            if (summaryResponse != null) {
                String summary = CobuildGatewayResponseUtils.extractResponseText(summaryResponse);
                if (StringUtils.isNotBlank(summary)) {
                    return summary.trim();
                }
            }
            logger.warn(
                "Cobuild summary request returned no usable text conversationId="
                    + conversationId
                    + " runId="
                    + runId);
        } catch (Exception e) {
            logger.warn(
                "Failed to generate Cobuild conversation summary conversationId="
                    + conversationId
                    + " runId="
                    + runId,
                e);
        }
        return FALLBACK_SUMMARY;
    }

    /**
     * If the first message is an earlier summary, its text becomes existingSummary and the message
     * is skipped; the rest are normalized and nulls dropped. For example, [summary "X", user "hi",
     * tool call with a blank name] gives ("X", [user "hi"]).
     */
    static SummaryInput prepareSummaryInput(List<CobuildGatewayChatRequest.Message> messagesToSummarize) {
        if (messagesToSummarize == null || messagesToSummarize.isEmpty()) {
            return new SummaryInput(null, List.of());
        }
        String existingSummary = extractLeadingSyntheticSummary(messagesToSummarize);
        int startIndex = existingSummary == null ? 0 : 1;
        List<CobuildGatewayChatRequest.Message> normalizedMessages = new ArrayList<>();
        for (int index = startIndex; index < messagesToSummarize.size(); index++) {
            CobuildGatewayChatRequest.Message normalizedMessage =
                normalizeMessageForSummary(messagesToSummarize.get(index));
            if (normalizedMessage != null) {
                normalizedMessages.add(normalizedMessage);
            }
        }
        return new SummaryInput(existingSummary, normalizedMessages);
    }

    /**
     * Pure planning with no I/O. Null or empty input, a negative blocksToKeep, and a block count
     * no greater than blocksToKeep all mean no split. In those cases the full message list is
     * returned in compactedPrefix, which buildMessages then returns as is.
     */
    @VisibleForTesting
    static CompactionLayout planConversationCompaction(
        List<CobuildGatewayChatRequest.Message> messages,
        int blocksToKeep,
        List<CobuildSkill> activeSkills,
        Optional<CobuildPlan> currentPlan
    ) {
        // Returns an immutable copy, or an empty list for null, with the split flag false.
        if (messages == null || messages.isEmpty()) {
            return new CompactionLayout(
              messages == null ? List.of() : List.copyOf(messages),
              List.of(),
              List.of(),
              List.of(),
              false);
        }
        // A negative count disables compaction; the active skills come back empty here, unlike the
        // no-split case below.
        if (blocksToKeep < 0) {
            return new CompactionLayout(List.copyOf(messages), List.of(), List.of(), List.of(), false);
        }
        List<MessageBlock> blocks = buildMessageBlocks(messages);
        // Every message becomes the prefix and nothing is kept verbatim, so the latest block
        // holding a user message across all blocks is copied after the summary. The active skills
        // list is empty in this case.
        if (blocksToKeep == 0) {
            // but keep the latest user context
            return new CompactionLayout(
              List.copyOf(messages),
              List.of(),
              extractLatestUserContextBlock(messages, blocks, blocks.size()),
              List.of(),
              true);
        }
        // For example, 3 blocks with blocksToKeep 3 returns no split, with active skills derived
        // from all messages.
        if (blocks.size() <= blocksToKeep) {
            return new CompactionLayout(new ArrayList<>(messages), List.of(), List.of(),
              extractActiveSkills(activeSkills, messages, currentPlan), false);
        }
        // For example, 5 blocks with blocksToKeep 3 gives firstKeptBlockIndex 2: messages before
        // block 2's start are compacted and the rest are kept. Because blocks never cut a
        // tool-call group, the split always falls on a block edge.
        int firstKeptBlockIndex = blocks.size() - blocksToKeep;
        MessageBlock firstKeptBlock = blocks.get(firstKeptBlockIndex);
        List<CobuildGatewayChatRequest.Message> compactedPrefix =
            new ArrayList<>(messages.subList(0, firstKeptBlock.startInclusive()));
        List<CobuildGatewayChatRequest.Message> keptMessages =
            new ArrayList<>(messages.subList(firstKeptBlock.startInclusive(), messages.size()));
        // If the kept tail has no user message, for instance a long chain of tool calls, the
        // newest user block from the compacted part is also copied after the summary. Those
        // messages are both summarized and repeated verbatim.
        List<CobuildGatewayChatRequest.Message> preservedLatestUserContext = hasUserMessage(keptMessages)
                ? List.of()
                : extractLatestUserContextBlock(messages, blocks, firstKeptBlockIndex);
        return new CompactionLayout(
            compactedPrefix,
            keptMessages,
            preservedLatestUserContext,
            extractActiveSkills(activeSkills, keptMessages, currentPlan),
            true);
    }

    /**
     * Compacts a display conversation into a synthetic summary plus the last message blocks.
     */
    @VisibleForTesting
    static CompactedConversation compactConversation(
        List<CobuildGatewayChatRequest.Message> messages,
        int blocksToKeep,
        String summaryText,
        List<CobuildSkill> activeSkills,
        Optional<CobuildPlan> currentPlan
    ) {
        // When no split happens, the layout's compactedPrefix is the unsplit message list and is
        // returned unchanged with didCompact false.
        CompactionLayout compactionLayout =
            planConversationCompaction(messages, blocksToKeep, activeSkills, currentPlan);
        if (!compactionLayout.didSplitConversation()) {
            return new CompactedConversation(
                compactionLayout.compactedPrefix(),
                compactionLayout.activeSkills(),
                false);
        }
        List<CobuildGatewayChatRequest.Message> compactedMessages = compactionLayout.buildMessages(summaryText);
        return new CompactedConversation(compactedMessages, compactionLayout.activeSkills(), true);
    }

    /**
     * Partitions the messages into contiguous half-open ranges that cover every index once, in
     * order. For example, [uiCtx, user, toolCall, tool, tool, assistantText, uiCtx, user] gives
     * [0,2), [2,5) and [5,8).
     */
    private static List<MessageBlock> buildMessageBlocks(List<CobuildGatewayChatRequest.Message> messages) {
        List<MessageBlock> blocks = new ArrayList<>();
        int index = 0;
        while (index < messages.size()) {
            CobuildGatewayChatRequest.Message message = messages.get(index);
            // User-exchange patterns are tried first, so an assistant text followed by a user
            // message joins that exchange instead of standing alone.
            int userExchangeEndExclusive = findUserReplyContextBlockEndExclusive(messages, index);
            // First, we try taking a whole user block with UI context and assistant replies. This has priority
            // to ensure we do not split consecutive user messages across two compaction blocks.
            if (userExchangeEndExclusive != -1) {
                blocks.add(new MessageBlock(index, userExchangeEndExclusive));
                index = userExchangeEndExclusive;
                continue;
            }
            // Second, we try taking a whole assistant tool context
            if (isAssistantToolCallMessage(message)) {
                // Absorbs every consecutive tool-result message after the call, so the call and
                // its results land in the same block.
                int endExclusive = index + 1;
                while (endExclusive < messages.size() && isToolMessage(messages.get(endExclusive))) {
                    endExclusive++;
                }
                blocks.add(new MessageBlock(index, endExclusive));
                index = endExclusive;
                continue;
            }
            // Otherwise, the message forms a block on its own
            blocks.add(new MessageBlock(index, index + 1));
            // A user message with no preceding UI context or assistant text, or any other
            // unmatched message, becomes its own block.
            index++;
        }
        return blocks;
    }

    // The summary message is a bare 'system' role
    private static CobuildGatewayChatRequest.Message buildSummaryMessage(
        String summaryText,
        boolean hasPreservedLatestExchangeContext
    ) {
        // A null or blank summary is replaced by FALLBACK_SUMMARY, so the message always has text
        // after the prefix. For example, with "S" and preserved context the content is the prefix,
        // then "S", a newline and the note.
        String normalizedSummary = summaryText == null ? "" : summaryText.trim();
        if (normalizedSummary.isEmpty()) {
            normalizedSummary = FALLBACK_SUMMARY;
        }
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        StringBuilder content = new StringBuilder(SUMMARY_MESSAGE_PREFIX);
        content.append(normalizedSummary);
        if (hasPreservedLatestExchangeContext) {
            content.append("\n").append(PRESERVED_LATEST_EXCHANGE_NOTE);
        }
        message.content = new JsonPrimitive(content.toString());
        return message;
    }

    /**
     * Collects tool names from the plan milestones and from kept tool calls, and records skillName
     * values from get_skill calls. It then adds each active skill that unlocks any of those tool
     * names. The LinkedHashSet drops duplicates and keeps the get_skill names first, in the order
     * they were encountered.
     */
    private static List<String> extractActiveSkills(
        List<CobuildSkill> activeSkills,
        List<CobuildGatewayChatRequest.Message> retainedMessages,
        Optional<CobuildPlan> currentPlan
    ) {
        Set<String> retainedToolNames = new HashSet<>();
        collectPlannedTools(currentPlan, retainedToolNames);
        Set<String> skillNames = new LinkedHashSet<>();
        for (CobuildGatewayChatRequest.Message message : retainedMessages) {
            if (!isAssistantToolCallMessage(message)) {
                continue;
            }
            for (CobuildGatewayToolCall toolCall : message.toolCalls) {
                if (toolCall != null && StringUtils.isNotBlank(toolCall.name)) {
                    retainedToolNames.add(toolCall.name);
                }
                if (toolCall != null
                    && GET_SKILL_TOOL.equals(toolCall.name)
                    && toolCall.args != null
                    && toolCall.args.isJsonObject()) {
                    JsonObject args = toolCall.args.getAsJsonObject();
                    if (args.has(SKILL_NAME_FIELD)
                        && args.get(SKILL_NAME_FIELD).isJsonPrimitive()) {
                        // getAsString also accepts a numeric or boolean primitive, so such values
                        // are kept as text.
                        skillNames.add(args.get(SKILL_NAME_FIELD).getAsString());
                    }
                }
            }
        }
        // With no skills to check, or no tool names at all, only the get_skill names are returned.
        // A kept get_skill call itself adds a tool name, so this branch means none were kept.
        if (activeSkills == null || retainedToolNames.isEmpty()) {
            return new ArrayList<>(skillNames);
        }
        for (CobuildSkill skill : activeSkills) {
            if (skill == null) {
                continue;
            }
            // Breaks after the first matching tool, since a skill name needs adding only once.
            for (String toolName : skill.getToolNamesUnlockedByThisSkill()) {
                if (StringUtils.isNotBlank(toolName) && retainedToolNames.contains(toolName)) {
                    skillNames.add(skill.skillName());
                    break;
                }
            }
        }
        return new ArrayList<>(skillNames);
    }

    /**
     * The snapshot state to restore, the checkpoint it came from, and where the target user
     * message sits inside it.
     */
    public record RollbackBase(
        CobuildRuntimeConversation conversation,
        Long checkpointSequence,
        // Index in "conversation.messages" of the target user message
        int messageIndex) {}

    /**
     * Walks sequences from last to first and returns the oldest checkpoint in the newest unbroken
     * run of checkpoints containing the message. For [1,2,3,4] with the message in 2 and 3, it
     * returns 2; with the message in 1 and 3, it returns 3. Returns null when there is no match or
     * on any exception.
     */
    @Nullable
    public RollbackBase findOldestSnapshotContainingMessage(String projectKey, String conversationId, String targetMessageId) {
        try {
            List<Long> sequences =
                cobuildDAO.listCobuildConversationCompactionCheckpointSequences(projectKey, conversationId);
            RollbackBase oldestMatch = null;
            for (int index = sequences.size() - 1; index >= 0; index--) {
                Long sequence = sequences.get(index);
                CobuildConversationCompactionCheckpoint checkpoint =
                    cobuildDAO.getCobuildConversationCompactionCheckpoint(projectKey, conversationId, sequence);
                // A missing checkpoint yields an empty Optional and counts as a non-match, which
                // can end a run of matches.
                Optional<CobuildConversationCompactionCheckpoint.UserMessageBoundary> boundary =
                    Optional.ofNullable(checkpoint)
                        .flatMap(c ->
                            c.userMessageBoundaries.stream()
                                .filter(b -> b.messageId.equals(targetMessageId))
                                .findFirst());
                if (boundary.isPresent()) {
                    oldestMatch = new RollbackBase(checkpoint.runtimeBeforeCompaction, sequence, boundary.get().messageIndex);
                } else if (oldestMatch != null) {
                    // Return the last match then as we started from the most recent to the oldest and
                    // we have found the last "oldest" match
                    return oldestMatch;
                }
            }
            // Reached when no checkpoint matched, or when the run of matches extends to the first
            // listed sequence.
            if (oldestMatch == null) {
                return null;
            }
            return oldestMatch;
        } catch (Exception e) {
            logger.warn("Failed to load Cobuild compaction checkpoints projectKey="
                + projectKey + " conversationId=" + conversationId, e);
            return null;
        }
    }

    /**
     * Tools named in the plan's milestone implementation notes count as retained, so skills
     * unlocking them stay active even if no kept message calls those tools.
     */
    private static void collectPlannedTools(Optional<CobuildPlan> currentPlan, Set<String> retainedToolNames) {
        currentPlan.ifPresent(plan ->
            plan.milestones.forEach(milestone -> {
                if (milestone.implementationNotes != null && milestone.implementationNotes.tools != null) {
                    retainedToolNames.addAll(milestone.implementationNotes.tools);
                }
            }));
    }

    private static boolean isUserMessage(CobuildGatewayChatRequest.Message message) {
        return message != null && RuntimeMessageRole.user == message.role;
    }

    /**
     * A system message whose string content starts with either UI-context prefix; non-string
     * content never matches.
     */
    public static boolean isUiContextMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
          && RuntimeMessageRole.system == message.role
          && message.content != null
          && message.content.isJsonPrimitive()
          && message.content.getAsJsonPrimitive().isString()
          && (message.content.getAsString().startsWith(UI_CONTEXT_PREFIX)
              || message.content.getAsString().startsWith(LEGACY_UI_CONTEXT_PREFIX));
    }

    private static boolean isAssistantToolCallMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
            && RuntimeMessageRole.assistant == message.role
            && message.toolCalls != null
            && !message.toolCalls.isEmpty();
    }

    /**
     * An assistant message with no tool calls and non-blank content; non-string content is judged
     * by its JSON form.
     */
    private static boolean isAssistantTextMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
          && RuntimeMessageRole.assistant == message.role
          && (message.toolCalls == null || message.toolCalls.isEmpty())
          && StringUtils.isNotBlank(stringContent(message.content));
    }

    private static boolean isToolMessage(CobuildGatewayChatRequest.Message message) {
        return message != null && RuntimeMessageRole.tool == message.role;
    }

    /**
     * A null list counts as having no user message.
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
     * Grab the latest user block in the range blocks[0..endBlockExclusive)
     */
    private static List<CobuildGatewayChatRequest.Message> extractLatestUserContextBlock(
            List<CobuildGatewayChatRequest.Message> messages,
            List<MessageBlock> blocks,
            int endBlockExclusive
    ) {
        // Returns a mutable copy of the block's messages, or an empty list when nothing qualifies.
        if (messages == null || messages.isEmpty() || blocks == null || blocks.isEmpty()) {
            return List.of();
        }
        // Bounding lets callers pass blocks.size() to search all blocks.
        int boundedEndBlockExclusive = Math.min(endBlockExclusive, blocks.size());
        for (int blockIndex = boundedEndBlockExclusive - 1; blockIndex >= 0; blockIndex--) {
            MessageBlock block = blocks.get(blockIndex);
            if (hasUserMessage(messages.subList(block.startInclusive(), block.endExclusive()))) {
                return new ArrayList<>(
                    messages.subList(block.startInclusive(), block.endExclusive()));
            }
        }
        return List.of();
    }

    /**
     * Returns the end index of a user-exchange block starting at startInclusive, or -1. The
     * accepted shapes are: steering then one or more (UI context, user) pairs; assistant text then
     * user; assistant text, UI context, user; UI context then user; UI context, assistant text,
     * user.
     */
    private static int findUserReplyContextBlockEndExclusive(List<CobuildGatewayChatRequest.Message> messages, int startInclusive) {
        if (messages == null || startInclusive < 0 || startInclusive >= messages.size()) {
            return -1;
        }
        if (isSteeringMessage(messages.get(startInclusive))) {
            // steering message followed by one or more (UI context, user) pairs
            int endExclusive = startInclusive + 1;
            while (endExclusive + 1 < messages.size()
                && isUiContextMessage(messages.get(endExclusive))
                && isUserMessage(messages.get(endExclusive + 1))) {
                endExclusive += 2;
            }
            // A steering message with no following pair returns -1 and becomes a single block. For
            // a steering message at 4 with pairs at 5–6 and 7–8, the result is 9.
            return endExclusive == startInclusive + 1 ? -1 : endExclusive;
        }
        // If neither assistant-text shape matches, the UI-context check below cannot match either,
        // so -1 results.
        if (isAssistantTextMessage(messages.get(startInclusive))) {
            // assistant text followed by a user message, optionally preceded by its UI context
            if (startInclusive + 1 < messages.size() && isUserMessage(messages.get(startInclusive + 1))) {
                return startInclusive + 2;
            }
            if (startInclusive + 2 < messages.size()
                && isUiContextMessage(messages.get(startInclusive + 1))
                && isUserMessage(messages.get(startInclusive + 2))) {
                return startInclusive + 3;
            }
        }
        // UI context followed by a user message, optionally with an assistant text in between
        if (isUiContextMessage(messages.get(startInclusive))) {
            if (startInclusive + 1 < messages.size() && isUserMessage(messages.get(startInclusive + 1))) {
                return startInclusive + 2;
            }
            if (startInclusive + 2 < messages.size()
                && isAssistantTextMessage(messages.get(startInclusive + 1))
                && isUserMessage(messages.get(startInclusive + 2))) {
                return startInclusive + 3;
            }
        }
        return -1;
    }

    /**
     * Only an exact match of the full text counts; any difference in wording or whitespace makes
     * the message an ordinary system message.
     */
    private static boolean isSteeringMessage(CobuildGatewayChatRequest.Message message) {
        return message != null
            && RuntimeMessageRole.system.equals(message.role)
            && message.content != null
            && message.content.isJsonPrimitive()
            && message.content.getAsJsonPrimitive().isString()
            && "New user input arrived while you were working on the current task.\nTreat the following content as an addition or refinement to the current task unless it explicitly changes the goal.\nDo not assume that earlier tool work was cancelled.\nUnless the goal changed, your final answer should cover the original request and all relevant work completed, not just the latest input.\n"
                .equals(message.content.getAsString());
    }

    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        message.content = new JsonPrimitive(content);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.user;
        message.content = new JsonPrimitive(content);
        return message;
    }

    /**
     * For example, a blank prior summary gives SUMMARY_QUERY_PROMPT + "- None.\n\n" + the closing
     * note; otherwise the trimmed summary takes that place.
     */
    @VisibleForTesting
    static String buildSummaryRequestPrompt(String existingSummary) {
        StringBuilder prompt = new StringBuilder(SUMMARY_QUERY_PROMPT);
        if (StringUtils.isBlank(existingSummary)) {
            prompt.append("- None.\n\n");
        } else {
            prompt.append(existingSummary.trim()).append("\n\n");
        }
        prompt.append("New conversation events follow as normalized messages.");
        return prompt.toString();
    }

    /**
     * Only the first message is checked. The text after the prefix is trimmed and may be empty; an
     * empty string still causes prepareSummaryInput to skip that first message.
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
          && RuntimeMessageRole.system == message.role
          && message.content != null
          && message.content.isJsonPrimitive()
          && message.content.getAsJsonPrimitive().isString()
          && message.content.getAsString().startsWith(SUMMARY_MESSAGE_PREFIX);
    }

    /**
     * Summary messages anywhere in the list are dropped. Tool calls become assistant text and tool
     * results become a system line without their content, so the request holds no tool-role
     * messages. System text is capped at 2_000 characters, and blank results are dropped.
     */
    private static CobuildGatewayChatRequest.Message normalizeMessageForSummary(
        CobuildGatewayChatRequest.Message message
    ) {
        if (message == null || isSyntheticSummaryMessage(message)) {
            return null;
        }
        if (isAssistantToolCallMessage(message)) {
            String summary = summarizeAssistantToolCallMessage(message);
            return StringUtils.isBlank(summary) ? null : assistantTextMessage(summary);
        }
        if (isToolMessage(message)) {
            String summary = summarizeToolMessage(message);
            return StringUtils.isBlank(summary) ? null : systemMessage(summary);
        }
        String rawContent = stringContent(message.content);
        String content =
          RuntimeMessageRole.system == message.role
            ? truncateForSummary(rawContent, MAX_SUMMARY_TEXT_MESSAGE_CONTENT_LENGTH)
            : rawContent;
        if (StringUtils.isBlank(content)) {
            return null;
        }
        CobuildGatewayChatRequest.Message normalizedMessage = new CobuildGatewayChatRequest.Message();
        normalizedMessage.role = message.role;
        normalizedMessage.content = new JsonPrimitive(content);
        return normalizedMessage;
    }

    /**
     * For example, one call gives "Assistant requested tool calls:\n- get_skill args={...}".
     * Arguments have whitespace collapsed and each is capped, as is the whole listing. Returns
     * null when no call has a name.
     */
    private static String summarizeAssistantToolCallMessage(CobuildGatewayChatRequest.Message message) {
        List<String> lines = new ArrayList<>();
        lines.add("Assistant requested tool calls:");
        for (CobuildGatewayToolCall toolCall : Objects.requireNonNullElse(message.toolCalls, Collections.<CobuildGatewayToolCall>emptyList())) {
            if (toolCall == null || StringUtils.isBlank(toolCall.name)) {
                continue;
            }
            String argsSummary = truncateForSummary(collapseWhitespace(stringContent(toolCall.args)), MAX_SUMMARY_TOOL_MESSAGE_CONTENT_LENGTH);
            if (StringUtils.isBlank(argsSummary)) {
                lines.add("- " + toolCall.name);
                continue;
            }
            lines.add("- " + toolCall.name + " args=" + argsSummary);
        }
        if (lines.size() == 1) {
            return null;
        }
        return truncateForSummary(String.join("\n", lines), MAX_SUMMARY_TOOL_MESSAGE_CONTENT_LENGTH);
    }

    /**
     * For example, "Tool result from list_datasets [success]"; the flag is omitted when the result
     * has no readable "ok" field.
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
        return truncateForSummary(summary.toString(), MAX_SUMMARY_TOOL_MESSAGE_CONTENT_LENGTH);
    }

    /**
     * Parses string content as JSON and reads a primitive "ok" field. Gson's getAsBoolean treats a
     * non-boolean primitive as text parsed by Boolean.parseBoolean, so only "true", ignoring case,
     * is true. Content that is not a string, not an object, or fails to parse gives null.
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
            return object.has("ok")
                ? object.get("ok").isJsonPrimitive() ? object.get("ok").getAsBoolean() : null
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static CobuildGatewayChatRequest.Message assistantTextMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.assistant;
        message.content = new JsonPrimitive(content);
        return message;
    }

    /**
     * Null or JSON null gives "", a string primitive gives its raw text, and anything else gives
     * its JSON serialization.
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
     * Trims first. Longer text keeps maxLength - 14 characters plus " [truncated]" (12
     * characters), so 2_000 yields 1_998 characters. maxLength must be at least 14.
     */
    private static String truncateForSummary(String text, int maxLength) {
        String normalizedText = text == null ? "" : text.trim();
        if (normalizedText.length() <= maxLength) {
            return normalizedText;
        }
        return normalizedText.substring(0, maxLength - 14) + " [truncated]";
    }

    /**
     * Half-open index range [startInclusive, endExclusive) into the message list.
     */
    record MessageBlock(int startInclusive, int endExclusive) {}

    /**
     * When didSplitConversation is false, compactedPrefix holds the unsplit message list and
     * keptMessages is empty.
     */
    record CompactionLayout(
        List<CobuildGatewayChatRequest.Message> compactedPrefix,
        List<CobuildGatewayChatRequest.Message> keptMessages,
        List<CobuildGatewayChatRequest.Message> preservedLatestUserContext,
        List<String> activeSkills,
        boolean didSplitConversation
    ) {

        /**
         * Rebuilds the stored order: summary message, then the preserved user block, then the kept
         * messages.
         */
        List<CobuildGatewayChatRequest.Message> buildMessages(String summaryText) {
            if (!didSplitConversation) {
                return new ArrayList<>(compactedPrefix);
            }
            List<CobuildGatewayChatRequest.Message> compactedMessages = new ArrayList<>();
            compactedMessages.add(buildSummaryMessage(summaryText, !preservedLatestUserContext.isEmpty()));
            compactedMessages.addAll(preservedLatestUserContext);
            compactedMessages.addAll(keptMessages);
            return compactedMessages;
        }
    }

    /**
     * Result of compactConversation; when didCompact is false the messages are the unsplit input.
     */
    record CompactedConversation(
        List<CobuildGatewayChatRequest.Message> messages,
        List<String> activeSkills,
        boolean didCompact
    ) {}

    /**
     * existingSummary is null when the prefix did not start with a summary message.
     */
    record SummaryInput(
        String existingSummary,
        List<CobuildGatewayChatRequest.Message> normalizedMessages
    ) {}
    /**
     * Used for checkpoint failures, summary failures and successful compaction logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.compaction");
}
