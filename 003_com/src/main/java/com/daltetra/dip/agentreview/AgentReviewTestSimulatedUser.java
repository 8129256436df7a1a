/*
 * Plays the user's side of a multi-turn agent review test. Each call to execute renders the
 * conversation so far, together with the test's guidance and the turn counter, into a single
 * prompt. It sends that prompt to the simulated-user LLM and parses the one-line reply into a
 * Decision. The reply either supplies the next user message (EmitDecision) or ends the
 * conversation with a termination type (StopDecision). Every call is audited and
 * interaction-logged before its outcome is checked.
 */
package com.daltetra.dip.agentreview;

import static com.daltetra.dip.agentreview.AgentReviewMultiTurnTestTerminationType.CANCELLED_DUE_TO_ERROR;
import static com.daltetra.dip.agentreview.AgentReviewMultiTurnTestTerminationType.STOPPED_BY_POLICY;

import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class AgentReviewTestSimulatedUser {

  /**
   * DOTALL lets the captured text span newlines, so a multi-line EMIT payload is kept whole. The
   * patterns are case-sensitive, so the EMIT: and ERROR: prefixes must be uppercase.
   */
  private static final Pattern EMIT_PATTERN = Pattern.compile("^EMIT:\\s*(.+)$", Pattern.DOTALL);
  private static final Pattern ERROR_PATTERN = Pattern.compile("^ERROR:\\s*(.+)$", Pattern.DOTALL);

  private final AuthCtx authCtx;
  private final String projectKey;
  private final String conversationGuidance;
  private final int maxTurn;
  private final LLMMeshClient simulatedUserClient;
  private final LLMClient.CompletionSettings simulatedUserCompletionSettings;
  private final AuditTrailService auditTrailService;
  private final LLMInteractionLoggingService llmInteractionLoggingService;

  public AgentReviewTestSimulatedUser(
    AuthCtx authCtx,
    AgentReviewTestRunPlan.MultiTurnPlan runPlan,
    LLMMeshClient simulatedUserClient,
    AuditTrailService auditTrailService,
    LLMInteractionLoggingService llmInteractionLoggingService
  ) {
    // Default completion settings are used for every simulated-user call.
    this.simulatedUserCompletionSettings = new LLMClient.CompletionSettings();
    this.authCtx = authCtx;
    this.projectKey = runPlan.projectKey();
    // Null guidance becomes an empty string, so the prompt still formats.
    this.conversationGuidance = Objects.toString(runPlan.agentReviewTest().conversationGuidance, "");
    // This limit appears in the prompt as the denominator of "Turn: n / max".
    this.maxTurn = runPlan.maxTurns();
    this.simulatedUserClient = simulatedUserClient;
    this.auditTrailService = auditTrailService;
    this.llmInteractionLoggingService = llmInteractionLoggingService;
  }

  /**
   * The caller passes the current conversation state, and this method returns what the user does
   * next. It throws if the LLM call reports failure.
   */
  public Decision execute(AgentReviewTestSnapshot.ConversationState conversationState) throws Exception {
    final var prompt = buildPrompt(conversationState);
    final var query = new LLMClient.SingleCompletionQuery();
    query.messages.add(new LLMClient.ChatMessage("user", prompt));
    // Exactly one query is sent, so the first response is the only one.
    final var response = simulatedUserClient.completeQueries(List.of(query), simulatedUserCompletionSettings).get(0);
    // Audit and interaction logging run before the ok check, so failed completions are recorded
    // too.
    LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, simulatedUserClient.getEnrichedRef(), simulatedUserClient.getConnection(), query, response);
    LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, simulatedUserClient.getEnrichedRef(), query, response);
    if (!response.ok) {
      throw new RuntimeException("The simulated user LLM failed: " + response.errorMessage);
    }
    // A successful call can still yield a StopDecision with CANCELLED_DUE_TO_ERROR, if the text is
    // null or malformed.
    return Decision.parse(response.text);
  }

  /**
   * The prompt restricts the reply to one of four one-line forms that parse understands. The
   * guidance, the formatted history and the turn counter are substituted in that order.
   */
  private String buildPrompt(AgentReviewTestSnapshot.ConversationState conversationState) {
    final var conversationHistory = formatConversationHistory(conversationState.messages());
    return """
            You are simulating a real user in a conversation with an agent.
            
            Your task is to decide the next user message, or to stop the conversation if the user's objective has been achieved.
            
            Follow these rules:
            1. The rules below are absolute.
            2. Respond with exactly one line and nothing else.
            3. Your response must be one of:
             - STOP
             - STALEMATE
             - EMIT: <next user message>
             - ERROR: <reason>
            4. Read the guidance below and infer the persona, objective, and guardrails from the free text provided by the end user.
            5. Treat the guidance as the source of truth. If it contains constraints, instructions, or forbidden actions, obey them strictly.
            6. Use EMIT only if the next user message is strictly necessary to move toward completing the objective.
            7. Use STOP as soon as the objective is satisfied.
            8. After the objective is satisfied, do not ask for extra details, confirmations, explanations, receipts, status updates, or next steps.
            9. Use ERROR: no goals can be inferred from guidance when the guidance does not define a clear objective.
            10. Use STALEMATE when the conversation can no longer make meaningful progress.
            11. The conversation will end after the current turn reaches the allowed max turn.
            12. The conversation history below is complete for the current conversation.
            13. If the history conflicts with the guidance, the guidance wins.
            
            Examples:
            EMIT: My laptop does not start anymore.
            EMIT: Even plugged into the charger, it still does not start.
            EMIT: The screen is black, but the power light is on.
            STOP
            ERROR: no goals can be inferred from guidance
            STALEMATE
            
            Guidance:
            %s
            
            Conversation history:
            %s
            
            Turn:
            %d / %d
            """.formatted(conversationGuidance, conversationHistory, conversationState.currentTurn(), maxTurn);
  }

  private String formatConversationHistory(List<LLMClient.ChatMessage> messages) {
    // An empty history gets a placeholder, so the prompt section is never blank.
    if (messages.isEmpty()) return "(no prior conversation)";
    final var prompt = new StringBuilder();
    for (final var message : messages) {
      // Messages with no text render as "role: " rather than "role: null".
      final var text = Objects.toString(message.getTextEvenIfNotTextOnly(), "");
      prompt.append(message.role).append(": ").append(text).append('\n');
    }
    // Only the trailing newline after the last message is removed.
    return prompt.toString().stripTrailing();
  }

  /**
   * Callers tell the cases apart by type. An EmitDecision carries the next user message and no
   * termination type. A StopDecision carries a termination type and an optional reason.
   */
  public sealed interface Decision permits EmitDecision, StopDecision {
    @Nullable String message();
    default @Nullable AgentReviewMultiTurnTestTerminationType terminationType() {
      return null;
    }

    /**
     * The trimmed reply is checked in this order: STOP, STALEMATE, EMIT:, then ERROR:. Anything
     * else becomes an error stop that quotes the raw reply. For example, "  EMIT: hello " gives
     * EmitDecision("hello"), and "stop" gives STOPPED_BY_POLICY.
     */
    private static Decision parse(@Nullable String response) {
      // A null text is treated as an error stop rather than as an exception.
      if (response == null) return new StopDecision(CANCELLED_DUE_TO_ERROR, "No response generated");
      final var trimmed = response.trim();
      // STOP and STALEMATE are compared case-insensitively, unlike the prefixed forms.
      if (trimmed.equalsIgnoreCase("STOP")) return new StopDecision(STOPPED_BY_POLICY, null);
      if (trimmed.equalsIgnoreCase("STALEMATE")) return new StopDecision(AgentReviewMultiTurnTestTerminationType.STALEMATE, null);
      final var continueMatcher = EMIT_PATTERN.matcher(trimmed);
      if (continueMatcher.matches()) return new EmitDecision(continueMatcher.group(1).trim());
      final var errorMatcher = ERROR_PATTERN.matcher(trimmed);
      // The ERROR reason given by the LLM becomes the termination reason.
      if (errorMatcher.matches()) return new StopDecision(CANCELLED_DUE_TO_ERROR, errorMatcher.group(1).trim());
      return new StopDecision(CANCELLED_DUE_TO_ERROR, "Illegal response: " + response);
    }
  }

  record EmitDecision(String message) implements Decision {}
  /**
   * The StopDecision is public so that ConversationState.terminate can accept it directly.
   */
  public record StopDecision(AgentReviewMultiTurnTestTerminationType terminationType, @Nullable String message) implements Decision {}

}
