/*
 * Builds the LLM mesh clients that an agent review run needs: one for the agent version under
 * test, one for each enabled trait and, for multi-turn runs, one for the simulated user.
 * getSingleTurnManager first validates the enabled traits. It reads the default evaluation LLM
 * from general settings only when some trait has no LLM of its own, then opens the agent client,
 * then each trait client, and wraps them all in a manager. getMultiTurnManager starts from that
 * manager and adds the simulated-user client. If construction fails partway, the clients opened so
 * far are closed before a wrapping RuntimeException is thrown.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@NullMarked
public class AgentReviewLLMClientManagerFactory {
    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.llm-client-manager");

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private LLMRefEnricherService llmRefEnricherService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Returns a manager holding the agent client and a map of trait clients keyed by trait id. The
     * agent client receives nbTests as its last factory argument, and each trait client receives
     * nbTests times agentReview.nbExecutions.
     */
    public AgentReviewLLMClientManager getSingleTurnManager(
        AuthCtx authCtx,
        AgentReview agentReview,
        SavedModel agent,
        SavedModel.SavedModelInlineVersion agentInlineVersion,
        int nbTests
    ) {
        // Declared outside the try so the catch block can close it; while it is still null,
        // closeIgnoringException skips it.
        @Nullable LLMMeshClient agentClient = null;
        // Created empty here and passed unchanged to the manager.
        final var agentCompletionSettings = new LLMClient.CompletionSettings();
        // Each trait client is put here as soon as it is created, so the catch block can close it
        // if a later step fails.
        final var llmClientPerTraitId = new HashMap<String, LLMMeshClient>();
        try {
            // Make sure all traits that need to be computed have a configured criteria
            var agentReviewTraits = agentReview.traits == null ? List.<AgentReviewTrait>of() : agentReview.traits;
            var traits = new ArrayList<AgentReviewTrait>();
            boolean needDefaultCompletionLlmId = false;
            for (var trait : agentReviewTraits) {
                // Disabled traits are skipped before validation, so a disabled trait with a blank
                // name or criteria does not fail the build.
                if (!trait.enabled) {
                    continue;
                }
                if (StringUtils.isBlank(trait.name)) {
                    throw new IllegalArgumentException("Missing trait name for trait '%s'".formatted(trait.id));
                }
                if (StringUtils.isBlank(trait.criteria)) {
                    throw new IllegalArgumentException(
                        "No criteria is defined for trait '%s' (name='%s')".formatted(trait.id, trait.name));
                }
                traits.add(trait);
                // OR-accumulates over the enabled traits: one blank llmId is enough to trigger the
                // settings read. For example, llmIds "a", "" and "b" yield true.
                needDefaultCompletionLlmId |= StringUtils.isBlank(trait.llmId);
            }
            // Retrieve default completion LLM ID if needed
            var defaultCompletionLlmId = (String) null;
            if (needDefaultCompletionLlmId) {
                // The settings are read inside a read transaction that try-with-resources closes.
                // Any exception, including one caused by missing generative AI settings, becomes
                // an IllegalArgumentException.
                try (var ignored = transactionService.retrieveOrBeginRead()) {
                    var generalSettings = generalSettingsDAO.read();
                    // Not checked for blankness here; the trait loop passes whatever value is
                    // found on to getEnrichedLLMRef.
                    defaultCompletionLlmId = generalSettings.generativeAISettings.defaultEvalLLMCompletionModelId;
                } catch (Exception e) {
                    throw new IllegalArgumentException("Cannot find default completion llm id", e);
                }
            }
            // Initialize the agent client
            var agentRef = (EnrichedLLMStructuredRef) null;
            try {
                var llmRefEnricherService = SpringUtils.getBean(LLMRefEnricherService.class);
                // Resolves the specific agent version within the review's project into an enriched
                // LLM reference.
                agentRef = llmRefEnricherService.getEnrichedLLMRefFromAgentSMVersion(
                    authCtx,
                    agent,
                    agentInlineVersion.versionId,
                    agentReview.projectKey);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                    "Cannot find agent version %s of agent %s in project %s".formatted(
                        agentInlineVersion.versionId,
                        agentReview.agentSmartId,
                        agentReview.projectKey),
                    e);
            }
            // The agent client uses the guardrails settings stored on the inline version, whereas
            // trait clients use connection- and LLM-level settings.
            var guardrailsPipelineSettings = agentInlineVersion.guardrailsPipelineSettings;
            try {
                agentClient = LLMMeshClientFactory.get(
                    authCtx,
                    agentReview.projectKey,
                    agentRef,
                    guardrailsPipelineSettings,
                    null,
                    nbTests);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                    "An error happened during the initialization of the HTTP client for the agent",
                    e);
            }
            // Initialize the clients for the traits
            for (var trait : traits) {
                var llmId = trait.llmId;
                EnrichedLLMStructuredRef enrichedLLMRef;
                try {
                    // A trait without its own LLM falls back to the instance default read above.
                    if (StringUtils.isBlank(llmId)) {
                        logger.debugV("Trait %s has no LLM configure. Using instance default %s",
                            trait.name,
                            defaultCompletionLlmId);
                        llmId = defaultCompletionLlmId;
                    }
                    enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(llmId, authCtx, agentReview.projectKey);
                } catch (Exception e) {
                    // Although this is a RuntimeException rather than an IllegalArgumentException,
                    // the outer catch wraps it the same way.
                    throw new RuntimeException(
                        "Error while retrieving LLM '%s' for trait '%s'".formatted(llmId, trait.name),
                        e);
                }
                try {
                    var traitClient = LLMMeshClientFactory.get(
                        authCtx,
                        agentReview.projectKey,
                        enrichedLLMRef,
                        GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(
                            authCtx,
                            agentReview.projectKey,
                            enrichedLLMRef),
                        null,
                        nbTests * agentReview.nbExecutions);
                    // Keyed by trait id; if two enabled traits share an id, the map keeps the
                    // later client.
                    llmClientPerTraitId.put(trait.id, traitClient);
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                        "An error happened during the initialization of the HTTP client for trait '%s' (name='%s')".formatted(
                            trait.id,
                            trait.name),
                        e);
                }
            }
            return new AgentReviewLLMClientManager.AgentReviewLLMClientManagerImpl(
                agentClient,
                agentCompletionSettings,
                llmClientPerTraitId);
        } catch (Throwable t) {
            // If anything happened after some clients were initialized, close them
            // before throwing the wrapping exception
            closeIgnoringException(agentClient);
            for (var client : llmClientPerTraitId.values()) {
                closeIgnoringException(client);
            }
            throw new RuntimeException("Error while initializing the LLM clients for the agent and traits", t);
        }
    }

    /**
     * Builds the single-turn manager, then adds a client for the simulated user, whose LLM id the
     * caller supplies; that client receives 1 as its last factory argument.
     */
    public AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager getMultiTurnManager(
        AuthCtx authCtx,
        AgentReview agentReview,
        SavedModel agent,
        SavedModel.SavedModelInlineVersion agentInlineVersion,
        int nbTests,
        String simulatedUserLlmId
    ) {
        // Stays null until creation succeeds, so the catch block only closes a client that exists.
        @Nullable LLMMeshClient simulatedUserClient = null;

        // If the initialization of any of its clients fails, getSingleTurnManager closes the others itself.
        var base = getSingleTurnManager(authCtx, agentReview, agent, agentInlineVersion, nbTests);
        try {
            // Fetched through SpringUtils, as in the agent version lookup, rather than taken from
            // the injected field.
            var llmRefEnricherService = SpringUtils.getBean(LLMRefEnricherService.class);
            var helperLlmRef = llmRefEnricherService.getEnrichedLLMRef(simulatedUserLlmId, authCtx, agentReview.projectKey);
            var helperGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(
                authCtx,
                agentReview.projectKey,
                helperLlmRef);

            simulatedUserClient = LLMMeshClientFactory.get(
                authCtx,
                agentReview.projectKey,
                helperLlmRef,
                helperGuardrailsPipelineSettings,
                null,
                1);

            return new AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManagerImpl(base, simulatedUserClient);
        } catch (Throwable t) {
            // The already-built single-turn manager is closed through its own close method, then
            // the simulated-user client if it was created.
            base.close();
            closeIgnoringException(simulatedUserClient);
            throw new RuntimeException("Error while initializing the LLM client for the simulated user", t);
        }
    }

    /**
     * Null-safe and swallows any Exception from close, so cleanup of the remaining clients
     * continues and the original failure is the one reported.
     */
    private static void closeIgnoringException(@Nullable LLMMeshClient client) {
        if (client != null) {
            try {
                client.close();
            } catch (Exception ignored) {
                // This would not be expected to happen but rather not crash because of this
            }
        }
    }
}
