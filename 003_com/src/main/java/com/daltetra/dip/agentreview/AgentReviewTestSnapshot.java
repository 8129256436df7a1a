/*
 * Captures the result of one agent review execution and turns it into an
 * AgentReviewRawExecutionResult through toResult. The single-turn case wraps one agent response in
 * a lambda. The multi-turn case is ConversationState: it starts empty from initializeConversation,
 * grows through alternating addUserQuery and addAgentResponse calls, and is closed by terminate.
 * Each of those calls returns a new record, but every record shares the same message list,
 * trajectory deque and merger. Older instances therefore see later changes, and only the latest
 * returned state should be used.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.llm.online.LLMClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckReturnValue;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public interface AgentReviewTestSnapshot {

  @CheckReturnValue
  AgentReviewRawExecutionResult toResult();

  @CheckReturnValue
  static AgentReviewTestSnapshot buildFromSingleTurnQuestion(LLMClient.SimpleCompletionResponseOrError agentResponse) {
    final var answer = agentResponse.text;
    final var trajectory = extractTrajectory(agentResponse);
    return () -> {
      var result = new AgentReviewRawExecutionResult(AgentReviewTestMode.SINGLE_TURN);
      result.answer = answer;
      result.trajectory = trajectory;
      return result;
    };
  }

  @CheckReturnValue
  static ConversationState initializeConversation(Integer maxTurns) {
    final List<LLMClient.ChatMessage> messages = new ArrayList<>();
    ArrayDeque<String> turnTrajectories = new ArrayDeque<>();
    return new ConversationState(0, maxTurns, null, null, null, null, turnTrajectories, messages, new TrajectoryMerger());
  }

  /**
   * The trajectory is returned as serialized JSON text. It is null when there is no additional
   * information or no "trajectory" key.
   */
  private static @Nullable String extractTrajectory(LLMClient.SimpleCompletionResponseOrError response) {
    if (response.additionalInformation == null) return null;
    JsonElement trajectoryJsonElement = response.additionalInformation.get("trajectory");
    return trajectoryJsonElement == null ? null : trajectoryJsonElement.toString();
  }

  /**
   * A placeholder trajectory holding only the user's message as input, serialized to JSON. It is
   * replaced once the agent responds.
   */
  private static String seedTurnTrajectory(LLMClient.ChatMessage chatMessage) {
    JsonObject userTurn = new JsonObject();
    userTurn.addProperty("role", chatMessage.role);
    userTurn.addProperty("text", chatMessage.getTextEvenIfNotTextOnly());

    JsonArray messages = new JsonArray();
    messages.add(userTurn);

    JsonObject input = new JsonObject();
    input.add("messages", messages);

    JsonObject trajectory = new JsonObject();
    trajectory.add("input", input);
    return trajectory.toString();
  }


  record ConversationState (
    int currentTurn,
    @Nullable Integer maxTurns,
    @Nullable AgentReviewMultiTurnTestTerminationType terminationType,
    @Nullable String terminationReason,
    @Nullable String lastAgentAnswer,
    @Nullable String trajectory,
    ArrayDeque<String> turnTrajectories,
    List<LLMClient.ChatMessage> messages,
    TrajectoryMerger trajectoryMerger
  ) implements AgentReviewTestSnapshot {

    @CheckReturnValue
    public ConversationState addUserQuery(@Nullable String userQuery) {
      final var chatMessage = new LLMClient.ChatMessage("user", userQuery);
      turnTrajectories.add(seedTurnTrajectory(chatMessage));
      messages.add(chatMessage);
      return new ConversationState(currentTurn, maxTurns, terminationType, terminationReason, lastAgentAnswer, trajectory, turnTrajectories, messages, trajectoryMerger);
    }

    @CheckReturnValue
    public ConversationState addAgentResponse(LLMClient.SimpleCompletionResponseOrError agentResponse) {
      //merge trajectory
      trajectoryMerger.appendResponse(agentResponse);
      var turnTrajectory = extractTrajectory(agentResponse);
      // The placeholder is dropped even when the agent returns no trajectory. That turn then has
      // no entry, so turnTrajectories can hold fewer entries than the number of turns.
      turnTrajectories.removeLast(); //remove turn's placeholder trajectory
      if (turnTrajectory != null) {
        turnTrajectories.add(turnTrajectory);
      }
      // The merged trajectory is injected back into the response. The value read on the next line
      // is therefore the one stored as the state's trajectory.
      trajectoryMerger.injectIntoResponse(agentResponse);
      var trajectory = extractTrajectory(agentResponse);
      //append response
      final var chatMessage = new LLMClient.ChatMessage("assistant", agentResponse.text);
      messages.add(chatMessage);
      // This completes one exchange. For example, a conversation at turn 0 moves to turn 1 after
      // the first user query and agent answer.
      return new ConversationState(currentTurn + 1, maxTurns, terminationType, terminationReason, agentResponse.text, trajectory, turnTrajectories, messages, trajectoryMerger);
    }

    @CheckReturnValue
    public AgentReviewTestSnapshot terminate(AgentReviewTestSimulatedUser.StopDecision stopDecision) {
      return terminate(stopDecision.terminationType(), stopDecision.message());
    }

    @CheckReturnValue
    public AgentReviewTestSnapshot terminate(AgentReviewMultiTurnTestTerminationType terminationType) {
      return terminate(terminationType, null);
    }

    @CheckReturnValue
    public AgentReviewTestSnapshot terminate(AgentReviewMultiTurnTestTerminationType terminationType, @Nullable String terminationReason) {
      return new ConversationState(currentTurn, maxTurns, terminationType, terminationReason, lastAgentAnswer, trajectory, turnTrajectories, messages, trajectoryMerger);
    }

    @Override
    @CheckReturnValue
    public AgentReviewRawExecutionResult toResult() {
      var result = new AgentReviewRawExecutionResult(AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN);
      result.answer = this.lastAgentAnswer;
      result.terminationType = this.terminationType;
      result.terminationReason = this.terminationReason;
      result.trajectory = this.trajectory;
      result.maxTurns = this.maxTurns;
      // The deque is copied, so the result does not alias the live conversation state.
      result.turnTrajectories = new ArrayList<>(this.turnTrajectories);
      return result;
    }
  }

}
