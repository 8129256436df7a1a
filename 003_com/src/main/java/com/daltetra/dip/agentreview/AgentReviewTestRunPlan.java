/*
 * Describes how one agent review test will run: which project, review and test, which LLM client
 * manager, whether it is a quick single-execution run, and how many LLM queries it may issue. The
 * sealed interface has two record forms. SingleTurnPlan sends one question per execution.
 * MultiTurnPlan runs a conversation bounded by a turn limit. createQuickRunIfValid picks between
 * them from the test's mode and builds the matching client manager through the factory. Each plan
 * owns that manager and releases it on close, so plans are meant for try-with-resources.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public sealed interface AgentReviewTestRunPlan extends AutoCloseable permits AgentReviewTestRunPlan.MultiTurnPlan, AgentReviewTestRunPlan.SingleTurnPlan {

  /**
   * The logger is shared by both record forms; it is used for the maxTurns fallback warning.
   */
  DKULogger logger = DKULogger.getLogger("dku.agentreview.service");

  String projectKey();
  AgentReview agentReview();
  AgentReviewTest agentReviewTest();
  AgentReviewLLMClientManager agentReviewLLMClientManager();
  Optional<DKUtils.SmartLogTailBuilder> logTailBuilder();
  boolean isQuickRun();
  int maxQueryCount();

  /**
   * A quick run always targets one execution. Otherwise the review's configured nbExecutions is
   * the target.
   */
  default int getExecutionCountTarget() {
    return isQuickRun() ? 1 : agentReview().nbExecutions;
  }

  /**
   * The plan owns its client manager, so closing the plan closes the manager.
   */
  @Override
  default void close() throws Exception {
    agentReviewLLMClientManager().close();
  }

  /**
   * Builds a quick-run plan with no log tail. It throws IllegalArgumentException if the agent
   * version cannot be resolved, or if a multi-turn test has no usable helper LLM.
   */
  public static AgentReviewTestRunPlan createQuickRunIfValid(AuthCtx authCtx,
                                                             String projectKey,
                                                             AgentReview agentReview,
                                                             AgentReviewTest agentReviewTest,
                                                             SavedModel agent,
                                                             AgentReviewLLMClientManagerFactory agentReviewLLMClientManagerFactory
  ) {
    // A blank agentVersion on the review falls back to the agent's active version.
    var version = StringUtils.isBlank(agentReview.agentVersion) ? agent.getActiveVersion() : agentReview.agentVersion;
    // An unknown version fails here, before any client manager is created.
    var agentInlineVersion = agent.getVersion(version).orElseThrow(() -> new IllegalArgumentException(
      "Unknown agent version " + version + " for agent " + agentReview.agentSmartId));
    //build a run plan, just like for a real run, but with only 1 execution
    final boolean isMultiTurn = agentReviewTest.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN;
    // Only multi-turn tests need a simulated-user LLM. The single-turn branch skips the helper LLM
    // lookup entirely.
    if (isMultiTurn) {
      var simulatedUserLlmId = agentReview.helperLLMId;
      // The review's helperLLMId is tried first, then the instance-wide default eval completion
      // model.
      if (StringUtils.isBlank(simulatedUserLlmId)) simulatedUserLlmId = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.defaultEvalLLMCompletionModelId;
      // The check runs again after the fallback, so both being blank is the only failing case.
      if (StringUtils.isBlank(simulatedUserLlmId)) throw new IllegalArgumentException("Agent review %s does not define a valid helper LLM and no default value is configured at the instance level".formatted(agentReviewTest.agentReviewId));
      final var agentReviewLLMClientManager = agentReviewLLMClientManagerFactory.getMultiTurnManager(authCtx, agentReview, agent, agentInlineVersion, 1, simulatedUserLlmId);
      return MultiTurnPlan.createQuickRunPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager);
    } else {
      final var agentReviewLLMClientManager = agentReviewLLMClientManagerFactory.getSingleTurnManager(authCtx, agentReview, agent, agentInlineVersion, 1);
      // The final true marks the plan as a quick run, so getExecutionCountTarget returns 1.
      return new SingleTurnPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager, Optional.empty(), true);
    }
  }

  /**
   * maxTurns caps the conversation length, and this value is passed to the simulated user.
   */
  record MultiTurnPlan(
    String projectKey,
    AgentReview agentReview,
    AgentReviewTest agentReviewTest,
    AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager agentReviewLLMClientManager,
    Optional<DKUtils.SmartLogTailBuilder> logTailBuilder,
    boolean isQuickRun,
    int maxTurns
  ) implements AgentReviewTestRunPlan
  {

    /**
     * Quick-run factory: it has no log tail and sets isQuickRun to true.
     */
    static MultiTurnPlan createQuickRunPlan(String projectKey,
                                            AgentReview agentReview,
                                            AgentReviewTest agentReviewTest,
                                            AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager agentReviewLLMClientManager
    ) {
      // A null, zero, negative or above-50 maxTurns is replaced by 5 and a warning is logged. For
      // example, 0 or 60 become 5, while 12 stays 12.
      if (agentReviewTest.maxTurns == null || agentReviewTest.maxTurns<=0 || agentReviewTest.maxTurns>50) {
        final int forcedValue = 5;
        final String msg = "Agent review test %s does not define a valid maxTurns: %d, will use %d".formatted(agentReviewTest.id, agentReviewTest.maxTurns, forcedValue);
        logger.warn(msg);
        return new MultiTurnPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager, Optional.empty(), true, forcedValue);
      }
      return new MultiTurnPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager, Optional.empty(), true, agentReviewTest.maxTurns);
    }
    /**
     * Full-run factory: it keeps the given log tail builder and sets isQuickRun to false. It
     * applies the same maxTurns fallback as the quick-run factory.
     */
    static MultiTurnPlan createFromRunPlan(String projectKey,
                                                       AgentReview agentReview,
                                                       AgentReviewTest agentReviewTest,
                                                       AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager agentReviewLLMClientManager,
                                                       DKUtils.SmartLogTailBuilder logTailBuilder) {
      if (agentReviewTest.maxTurns == null || agentReviewTest.maxTurns<=0 || agentReviewTest.maxTurns>50) {
        final int forcedValue = 5;
        final String msg = "Agent review test %s does not define a valid maxTurns: %d, will use %d".formatted(agentReviewTest.id, agentReviewTest.maxTurns, forcedValue);
        logger.warn(msg);
        return new MultiTurnPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager, Optional.of(logTailBuilder), false, forcedValue);
      }
      return new MultiTurnPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager, Optional.of(logTailBuilder), false, agentReviewTest.maxTurns);
    }

    @Override
    public int maxQueryCount() {
      // Each turn counts two queries, one for the simulated user and one for the agent, plus one
      // query per enabled trait, all multiplied by nbExecutions. For example, 3 executions, 5
      // turns and 2 traits give 3 * (10 + 2) = 36. nbExecutions is used here even for quick runs.
      return agentReview.nbExecutions * (2 * (maxTurns) + agentReview.getEnabledTraits().size());
    }
  }

  record SingleTurnPlan(
    String projectKey,
    AgentReview agentReview,
    AgentReviewTest agentReviewTest,
    AgentReviewLLMClientManager agentReviewLLMClientManager,
    Optional<DKUtils.SmartLogTailBuilder> logTailBuilder,
    boolean isQuickRun
  ) implements AgentReviewTestRunPlan {

    @Override
    public int maxQueryCount() {
      // Each execution makes one agent query plus one query per enabled trait. For example, 3
      // executions with 2 traits give 3 * (1 + 2) = 9.
      return agentReview.nbExecutions * (1 + agentReview.getEnabledTraits().size());
    }
  }

}
