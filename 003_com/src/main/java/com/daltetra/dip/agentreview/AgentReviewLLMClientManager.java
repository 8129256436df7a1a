/*
 * Bundles the LLM clients used to run an agent review: one for the agent together with its
 * completion settings, and one per trait id. Multi-turn reviews add a client that plays the
 * simulated user. Closing the manager closes the agent client, then each trait client, then the
 * simulated-user client for multi-turn managers. A failure to close one client is logged as a
 * warning and does not stop the others. The records supply the accessors, and the multi-turn
 * record can be built from a plain manager plus a simulated-user client.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.utils.DKULogger;

import java.util.Map;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface AgentReviewLLMClientManager extends AutoCloseable {
    LLMMeshClient agentClient();

    LLMClient.CompletionSettings agentCompletionSettings();

    Map<String, LLMMeshClient> llmClientPerTraitId();

    @Override
    default void close() {
        tryCloseAndLogOnFailure(agentClient(), "agent LLM client");
        for (LLMMeshClient client : llmClientPerTraitId().values()) {
            tryCloseAndLogOnFailure(client, "trait LLM client");
        }
    }

    /**
     * Catches any Exception from close, so one failing client does not leave the remaining ones
     * open.
     */
    private static void tryCloseAndLogOnFailure(AutoCloseable closeable, String subject) {
        try {
            closeable.close();
        } catch (Exception e) {
            logger.warn("Error while closing " + subject, e);
        }
    }

    record AgentReviewLLMClientManagerImpl(
        LLMMeshClient agentClient,
        LLMClient.CompletionSettings agentCompletionSettings,
        Map<String, LLMMeshClient> llmClientPerTraitId
    ) implements AgentReviewLLMClientManager {}

    interface MultiTurnAgentReviewLLMClientManager extends AgentReviewLLMClientManager {
        record MultiTurnAgentReviewLLMClientManagerImpl(
            LLMMeshClient agentClient,
            LLMClient.CompletionSettings agentCompletionSettings,
            Map<String, LLMMeshClient> llmClientPerTraitId,
            LLMMeshClient simulatedUserClient
        ) implements MultiTurnAgentReviewLLMClientManager {
            /**
             * Reuses the base's client instances and map rather than new ones, so this manager and
             * the base share them; closing both would close the shared clients twice.
             */
            MultiTurnAgentReviewLLMClientManagerImpl(AgentReviewLLMClientManager base, LLMMeshClient simulatedUserClient) {
                this(base.agentClient(), base.agentCompletionSettings(), base.llmClientPerTraitId(), simulatedUserClient);
            }
        }

        LLMMeshClient simulatedUserClient();

        @Override
        default void close() {
            // Overriding close replaces the parent default, so the default is called explicitly
            // first and the simulated-user client is closed last.
            AgentReviewLLMClientManager.super.close();
            AgentReviewLLMClientManager.tryCloseAndLogOnFailure(simulatedUserClient(), "simulated user LLM client");
        }
    }

    DKULogger logger = DKULogger.getLogger("dku.agentreview.llm-client-manager");
}
