/*
 * Builds and holds everything an agent review run needs before its tests execute. createIfValid
 * resolves the agent version, reads the latest commit of both projects and then picks one of two
 * plans. The single-turn-only plan is used when no multi-turn test is included; otherwise the
 * versatile plan is used. Each plan obtains an LLM client manager first and only then creates the
 * run record, closing the manager if that fails. The plan owns the manager and releases it in
 * close(), and instantiate turns each test into a test run plan.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * This component is the result of all preliminary operations required to start an agent review run
 */
@NullMarked
public interface AgentReviewRunPlan extends AutoCloseable {

    /**
     * Interface fields are implicitly static and final, so every plan implementation shares this
     * one logger.
     */
    DKULogger logger = DKULogger.getLogger("dku.agentreview.service");

    String projectKey();

    AgentReview agentReview();

    SavedModel.SavedModelInlineVersion agentInlineVersion();

    AgentReviewResolvedTestIds resolvedTestIds();

    AgentReviewRun agentReviewRun();

    AgentReviewLLMClientManager agentReviewLLMClientManager();

    DKUtils.SmartLogTailBuilder logTailBuilder();

    /**
     * Closing the plan closes its LLM client manager, so callers should use the plan in
     * try-with-resources or call close once the run ends.
     */
    @Override
    default void close() throws Exception {
        this.agentReviewLLMClientManager().close();
    }

    /**
     * By default every test becomes a single-turn plan that reuses this run's client manager and
     * log tail builder. VersatileRunPlan overrides this to route multi-turn tests elsewhere.
     */
    default AgentReviewTestRunPlan instantiate(AgentReviewTest agentReviewTest) {
        return new AgentReviewTestRunPlan.SingleTurnPlan(this.projectKey(), this.agentReview(), agentReviewTest, agentReviewLLMClientManager(), Optional.of(logTailBuilder()), false);
    }

    /**
     * Asks the git service for at most one log entry of the project and returns its commit id. Any
     * throwable, including the one thrown here for an empty log, is logged with the subject text,
     * and an empty string is returned instead, so a git problem never stops the run.
     */
    private static String getProjectLastCommitId(String projectKey, ProjectsJGitService projectsJGitService, String subject){
        try {
            final TaggableObjectsService.TaggableObjectRef projectRef = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
            DSSGitModel.ObjectLog objectLog = projectsJGitService.getObjectLogSince(projectRef, null, null, 1);
            if (CollectionUtils.isEmpty(objectLog.logEntries)) {
                throw new RuntimeException("There are no logs entries in project %s".formatted(projectKey));

            }
            GitModel.DKULogEntry dkuLogEntry = (GitModel.DKULogEntry) objectLog.logEntries.get(0);
            return dkuLogEntry.commitId;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve latest commit of %s %s", subject, projectKey);
            return "";
        }
    }

    static AgentReviewRunPlan createIfValid(DSSAuthCtx authCtx,
                                            String projectKey,
                                            AgentReview agentReview,
                                            SavedModel agent,
                                            String userLogin,
                                            AgentReviewResolvedTestIds resolvedTestIds,
                                            boolean alwaysUseActiveVersionOfAgent,
                                            @Nullable String runName,
                                            AgentReviewInternalDB agentReviewInternalDB,
                                            ProjectsJGitService projectsJGitService,
                                            AgentReviewLLMClientManagerFactory agentReviewLLMClientManagerFactory,
                                            DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception {
        // The agent's active version is used when the caller forces it or when the review has no
        // version set. For example, if the review pins version "v3" and the flag is false, "v3" is
        // used; if it pins a blank value, the active version is used.
        final String version = alwaysUseActiveVersionOfAgent || StringUtils.isBlank(agentReview.agentVersion) ? agent.getActiveVersion() : agentReview.agentVersion;
        // An unknown version fails with IllegalArgumentException. A known version that is not an
        // inline version fails at the cast with ClassCastException.
        SavedModel.SavedModelInlineVersion agentInlineVersion = (SavedModel.SavedModelInlineVersion) agent.getVersion(version).orElseThrow(() -> new IllegalArgumentException("Unknown agent version " + version + " for agent " + agentReview.agentSmartId));

        // Both commit lookups fall back to an empty string on error, so neither can abort plan
        // creation.
        final String agentProjectLastCommitId = getProjectLastCommitId(agent.projectKey, projectsJGitService,"agent's project");
        final String reviewProjectLastCommitId = getProjectLastCommitId(projectKey, projectsJGitService,"project");

        // Creating the run in the database is deferred into a Callable. This way each plan writes
        // the run only after its LLM client manager has been obtained.
        final Callable<AgentReviewRun> runCreator = () -> agentReviewInternalDB.createRun(userLogin, projectKey, agentReview, agentInlineVersion.versionId, agentProjectLastCommitId, reviewProjectLastCommitId, resolvedTestIds.toReview(), runName);

        // Any multi-turn test sends the whole run to the versatile plan, which can handle both
        // single-turn and multi-turn tests.
        if (resolvedTestIds.includeMultiTurnTests()) {
            return VersatileRunPlan.createIfValid(authCtx, projectKey, agentReview, agent, agentInlineVersion, resolvedTestIds, agentReviewLLMClientManagerFactory, logTailBuilder, runCreator);
        } else {
            return SingleTurnOnlyRunPlan.createIfValid(authCtx, projectKey, agentReview, agent, agentInlineVersion, resolvedTestIds, agentReviewLLMClientManagerFactory, logTailBuilder, runCreator);
        }
    }

    record SingleTurnOnlyRunPlan(String projectKey,
                                 AgentReview agentReview,
                                 SavedModel.SavedModelInlineVersion agentInlineVersion,
                                 AgentReviewResolvedTestIds resolvedTestIds,
                                 AgentReviewRun agentReviewRun,
                                 AgentReviewLLMClientManager agentReviewLLMClientManager,
                                 DKUtils.SmartLogTailBuilder logTailBuilder) implements AgentReviewRunPlan {

        public static SingleTurnOnlyRunPlan createIfValid(DSSAuthCtx authCtx,
                                                   String projectKey,
                                                   AgentReview agentReview,
                                                   SavedModel agent,
                                                   SavedModel.SavedModelInlineVersion agentInlineVersion,
                                                   AgentReviewResolvedTestIds resolvedTestIds,
                                                   AgentReviewLLMClientManagerFactory agentReviewLLMClientManagerFactory,
                                                   DKUtils.SmartLogTailBuilder logTailBuilder,
                                                   Callable<AgentReviewRun> runCreator) throws Exception {

            // The manager is sized by the number of tests to review and is obtained before the run
            // row exists. A factory failure therefore leaves no run record behind.
            AgentReviewLLMClientManager agentReviewLLMClientManager = agentReviewLLMClientManagerFactory.getSingleTurnManager(authCtx, agentReview, agent, agentInlineVersion, resolvedTestIds.toReview().size());
            final AgentReviewRun run;
            try {
                // If the run cannot be stored, the already acquired manager is closed before the
                // exception is rethrown, so it does not leak.
                run = runCreator.call();
            } catch (Exception e) {
                logger.errorV(e, "Could not create run in database");
                agentReviewLLMClientManager.close();
                throw e;
            }

            return new SingleTurnOnlyRunPlan(projectKey, agentReview, agentInlineVersion, resolvedTestIds, run, agentReviewLLMClientManager, logTailBuilder);
        }
    }

    record VersatileRunPlan(String projectKey,
                            AgentReview agentReview,
                            SavedModel.SavedModelInlineVersion agentInlineVersion,
                            AgentReviewResolvedTestIds resolvedTestIds,
                            AgentReviewRun agentReviewRun,
                            AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager agentReviewLLMClientManager,
                            DKUtils.SmartLogTailBuilder logTailBuilder) implements AgentReviewRunPlan {

        public static VersatileRunPlan createIfValid(DSSAuthCtx authCtx,
                                              String projectKey,
                                              AgentReview agentReview,
                                              SavedModel agent,
                                              SavedModel.SavedModelInlineVersion agentInlineVersion,
                                              AgentReviewResolvedTestIds resolvedTestIds,
                                              AgentReviewLLMClientManagerFactory agentReviewLLMClientManagerFactory,
                                              DKUtils.SmartLogTailBuilder logTailBuilder,
                                              Callable<AgentReviewRun> runCreator) throws Exception {

            // The simulated-user LLM id is checked first, before any manager is obtained or any
            // run is created. A blank id fails fast with IllegalStateException.
            final String simulatedUserLlmId = resolvedTestIds.simulatedUserLlmId();
            if (StringUtils.isBlank(simulatedUserLlmId)) {
                throw new IllegalStateException("Invalid run plan: it contains multi turn test(s) but agent review %s helper llm id is blank and no default llm is defined at the instance level".formatted(agentReview.id));

            }
            // Unlike the single-turn path, this manager also receives the simulated-user LLM id,
            // and the record keeps it under its multi-turn type.
            AgentReviewLLMClientManager.MultiTurnAgentReviewLLMClientManager agentReviewLLMClientManager = agentReviewLLMClientManagerFactory.getMultiTurnManager(authCtx, agentReview, agent, agentInlineVersion, resolvedTestIds.toReview().size(), simulatedUserLlmId);
            final AgentReviewRun run;
            try {
                run = runCreator.call();
            } catch (Exception e) {
                logger.errorV(e, "Could not create run in database");
                agentReviewLLMClientManager.close();
                throw e;
            }

            return new VersatileRunPlan(projectKey, agentReview, agentInlineVersion, resolvedTestIds, run, agentReviewLLMClientManager, logTailBuilder);
        }

        /**
         * Tests in MULTI_TURN_LLM_DRIVEN mode get a multi-turn plan built from this plan's
         * multi-turn manager. Every other mode falls back to the interface's single-turn default.
         */
        @Override
        public AgentReviewTestRunPlan instantiate(AgentReviewTest agentReviewTest) {
            if (agentReviewTest.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN) {
                return AgentReviewTestRunPlan.MultiTurnPlan.createFromRunPlan(projectKey, agentReview, agentReviewTest, agentReviewLLMClientManager, logTailBuilder);
            } else {
                return AgentReviewRunPlan.super.instantiate(agentReviewTest);
            }
        }

    }
}
