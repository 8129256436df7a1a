/*
 * Decides which test ids of an agent review a run will execute. resolve takes the simulated-user
 * LLM id from the review's helper LLM or, failing that, from the instance default evaluation LLM.
 * With an LLM id, tests of every mode can run. Without one, only single-turn tests run and the
 * rest are reported as non-runnable. Requested ids that match no existing test come back as stale.
 * When nothing is left to review, the reason is logged, appended to the log tail and thrown as an
 * IllegalArgumentException.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record AgentReviewResolvedTestIds(
    List<String> toReview,
    List<String> staleIds,
    List<String> nonRunnableMultiRun,
    boolean includeMultiTurnTests,
    @Nullable String simulatedUserLlmId)
{
    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.service");

    /**
     * A null or empty testIds means every test of the review is selected.
     */
    public static AgentReviewResolvedTestIds resolve(
        String projectKey,
        AgentReview agentReview,
        @Nullable List<String> testIds,
        AgentReviewInternalDB agentReviewInternalDB,
        DKUtils.SmartLogTailBuilder logTailBuilder) throws SQLException
    {
        var agentReviewId = agentReview.id;
        var simulatedUserLlmId = agentReview.helperLLMId;
        if (StringUtils.isBlank(simulatedUserLlmId)) {
            simulatedUserLlmId = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()
                .generativeAISettings
                .defaultEvalLLMCompletionModelId;
        }
        AgentReviewResolvedTestIds results;
        // If both the review and the instance lack an LLM id, only single-turn tests can run.
        if (StringUtils.isBlank(simulatedUserLlmId)) {
            results = resolveSingleTurnTestIds(projectKey, agentReview, testIds, agentReviewInternalDB);
        } else {
            if (CollectionUtils.isEmpty(testIds)) {
                logger.info(
                    "No test has been selected. Will run all tests of the agent review %s".formatted(agentReviewId));
                var toReview = new ArrayList<String>();
                // Ids from every mode are concatenated in the map's iteration order.
                var idsByMode = agentReviewInternalDB.listTestIdsByModes(projectKey, agentReviewId);
                for (var ids : idsByMode.values()) {
                    toReview.addAll(ids);
                }
                // Relies on the map holding an entry, possibly empty, for the multi-turn mode.
                var includeMultiTurnTests = !idsByMode.get(AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN).isEmpty();
                results = new AgentReviewResolvedTestIds(
                    toReview,
                    List.of(),
                    List.of(),
                    includeMultiTurnTests,
                    simulatedUserLlmId);
            } else {
                var liveTests = agentReviewInternalDB.getExistingTests(
                    projectKey,
                    agentReviewId,
                    testIds);
                // Starts with every requested id marked stale and removes each one found.
                // ArrayList.remove drops only the first occurrence, so with requests [a, b, a] and
                // test a returned once, toReview is [a] and staleIds is [b, a].
                var staleIds = new ArrayList<>(testIds);
                var toReview = new ArrayList<String>();
                var includeMultiTurnTests = false;
                for (var test : liveTests) {
                    toReview.add(test.id);
                    staleIds.remove(test.id);
                    // True as soon as any found test is multi-turn.
                    includeMultiTurnTests |= test.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN;
                }
                // Nothing is non-runnable here, because multi-turn tests can run with a
                // simulated-user LLM.
                results = new AgentReviewResolvedTestIds(toReview, staleIds, List.of(), includeMultiTurnTests, simulatedUserLlmId);
            }
        }
        if (results.toReview().isEmpty()) {
            // nonRunnableMultiRun is only filled on the single-turn path, so a non-empty list
            // means the tests found were skipped for lack of a helper LLM.
            if (results.nonRunnableMultiRun().isEmpty()) {
                var noRunnableTestsMsg = "No runnable tests found for agent review %s: skipping run."
                        .formatted(agentReviewId);
                logger.warn(noRunnableTestsMsg);
                logTailBuilder.appendLine(noRunnableTestsMsg);
                // The same text goes to the logger, the log tail and the exception, so the caller
                // sees what was logged.
                throw new IllegalArgumentException(noRunnableTestsMsg);
            } else {
                var noRunnableTestsMsg = "No runnable single turn tests found for agent review %s. %d multi-turn test(s) were skipped because no helper LLM is configured; skipping run."
                        .formatted(agentReviewId, results.nonRunnableMultiRun().size());
                logger.warn(noRunnableTestsMsg);
                logTailBuilder.appendLine(noRunnableTestsMsg);
                throw new IllegalArgumentException(noRunnableTestsMsg);
            }
        }
        return results;
    }

    /**
     * Used when there is no simulated-user LLM id, so the multi-turn flag is always false and the
     * LLM id is null.
     */
    private static AgentReviewResolvedTestIds resolveSingleTurnTestIds(
        String projectKey,
        AgentReview agentReview,
        @Nullable List<String> testIds,
        AgentReviewInternalDB agentReviewInternalDB) throws SQLException
    {
        var agentReviewId = agentReview.id;
        if (CollectionUtils.isEmpty(testIds)) {
            logger.info(
                ("No test has been selected. Will run all single turn tests of the agent review %s because helper" +
                        " llm id is not set and instance does not define a default llm id")
                    .formatted(agentReviewId));
            var allTests = agentReviewInternalDB.listTestIdsByModes(projectKey, agentReviewId);
            // Relies on the map holding entries for both modes; single-turn ids are reviewed and
            // multi-turn ids are reported as non-runnable.
            return new AgentReviewResolvedTestIds(
                allTests.get(AgentReviewTestMode.SINGLE_TURN),
                List.of(),
                allTests.get(AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN),
                false,
                null);
        }

        var tests = agentReviewInternalDB.getExistingTests(projectKey, agentReviewId, testIds);
        var staleIds = new ArrayList<>(testIds);
        var toReview = new ArrayList<String>();
        var nonRunnableMultiRun = new ArrayList<String>();
        for (var test : tests) {
            // A test counts as not stale whatever its mode; only SINGLE_TURN tests are reviewed.
            // For requests [s1, m1, x] where s1 is single-turn and m1 is multi-turn, the result is
            // toReview [s1], nonRunnableMultiRun [m1] and stale [x].
            staleIds.remove(test.id);
            if (test.mode == AgentReviewTestMode.SINGLE_TURN) {
                toReview.add(test.id);
                continue;
            }
            nonRunnableMultiRun.add(test.id);
        }
        return new AgentReviewResolvedTestIds(toReview, staleIds, nonRunnableMultiRun, false, null);
    }
}
