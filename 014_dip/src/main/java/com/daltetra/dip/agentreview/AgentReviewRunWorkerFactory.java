/*
 * Builds two kinds of worker for agent reviews: a quick run that executes one test plan and
 * exposes partial results, and a full run that loops over the plan's tests, stores a result for
 * each and records how the run ended. Both workers give AgentReviewTestExecutionService an abort
 * check that reads the thread's aborted flag, and the full run also checks that flag between
 * tests. Results and final run states go to AgentReviewInternalDB, progress goes through
 * FutureProgress, and messages go both to the server logger and to the run plan's log tail.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the background threads that execute agent review runs. A worker owns the plan it is
 * given and closes it when it ends, whatever the outcome.
 */
@Service
public class AgentReviewRunWorkerFactory {
    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.service");

    @Autowired
    private AgentReviewInternalDB agentReviewInternalDB;
    @Autowired
    private AgentReviewTestExecutionService agentReviewTestExecutionService;

    /**
     * Runs one test once, without storing anything. Partial results (for example each turn of a
     * multi-turn test) become the worker's result as they arrive, so that a poller sees them.
     */
    public FutureHistoryService.HistoryFutureThread<AgentReviewRawExecutionResult> createQuickRunWorker(
            DSSAuthCtx authCtx, AgentReviewTestRunPlan runPlan, String historyKey) {
        return new FutureHistoryService.HistoryFutureThread<>(authCtx) {
            // Written by the service's callback on the worker thread and read by pollers through
            // getResult; volatile makes the latest write visible to them.
            private volatile AgentReviewRawExecutionResult partialResult;

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("agent-review-quick-run", "Quick run"); // NO_I18N
                AgentReview agentReview = runPlan.agentReview();
                fp.targets.add(new FuturePayload.FuturePayloadTarget(agentReview.projectKey, agentReview.id, agentReview.name, ITaggingService.TaggableType.AGENT_REVIEW.name()));
                return fp;
            }

            @Override
            public AgentReviewRawExecutionResult getResult() {
                // Once compute has returned, its result takes precedence; until then the latest
                // partial result is returned, which is null before the first one arrives.
                AgentReviewRawExecutionResult result = super.getResult();
                return result != null ? result : partialResult;
            }

            @Override
            protected AgentReviewRawExecutionResult compute() throws Exception {
                // Closes the plan when compute ends, whether it returns or throws.
                try (AgentReviewTestRunPlan plan = runPlan) {
                    logger.debugV("Starting agent review quick run %s", historyKey);
                    // Each partial result replaces the one before it, so a poller sees only the
                    // latest.
                    return agentReviewTestExecutionService.executeQuickRun(authCtx, plan, () -> aborted,
                            result -> partialResult = result);
                }
            }
        };
    }

    /**
     * Runs every test of the plan, stores one result per test and ends the run as finished,
     * aborted or failed. The thread's logs also go to the run's log file through logAppender, and
     * runCacheInvalidator is called with the run's identifier when the run ends.
     */
    public FutureHistoryService.HistoryFutureThread<AgentReviewRun> createRunWorker(
            DSSAuthCtx authCtx, AgentReviewRunPlan runPlan,
            Function<AgentReviewRun, AutoClosableAppenderWrapper> logAppender,
            Consumer<AgentReviewRunIdentifier> runCacheInvalidator) {
        return new FutureHistoryService.HistoryFutureThread<>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                AgentReview agentReview = runPlan.agentReview();
                FuturePayload fp = FuturePayload.newSimple("agent-review-run", "Run agent review '%s'".formatted(agentReview.id)); // NO_I18N
                fp.targets.add(new FuturePayload.FuturePayloadTarget(agentReview.projectKey, agentReview.id, agentReview.name, ITaggingService.TaggableType.AGENT_REVIEW.name()));
                return fp;
            }

            @Override
            public SmartLogTail getLog() {
                // Reads the same builder that log appends to, so the tail shows the run's messages
                // as they are written.
                return runPlan.logTailBuilder().get();
            }

            @Override
            protected AgentReviewRun compute() throws Exception {
                String projectKey = runPlan.projectKey();
                AgentReview agentReview = runPlan.agentReview();
                AgentReviewRun run = runPlan.agentReviewRun();
                // Only these ids are run; their count is the progress total and the count in the
                // start message.
                List<String> testIds = runPlan.resolvedTestIds().toReview();
                // Resources close in reverse order, the plan first and then the appender, and both
                // close before the finally block calls the invalidator.
                try (AutoClosableAppenderWrapper ignored = logAppender.apply(run); AgentReviewRunPlan plan = runPlan) {
                    // Progress advances by one per id, skipped ones included: with 3 ids of which
                    // 1 is missing, progress still reaches 3 of 3.
                    try (FutureProgress.AutocloseableFutureProgressState allTestsState = FutureProgress.pushAutoCloseableState("Computing", testIds.size(), com.daltetra.dip.futures.FutureProgressState.StateUnit.NONE)) {
                        log("Starting run %s for agent review %s.%s, on %s tests".formatted(run.id, projectKey, agentReview.id, testIds.size()));
                        for (String testId : testIds) {
                            // The flag is checked only between tests; a test that is already
                            // running stops only through the check passed to the service.
                            if (aborted) {
                                throw new InterruptedException("Agent review run has been aborted");
                            }
                            AgentReviewTest test = agentReviewInternalDB.getTest(projectKey, testId);
                            // A test that no longer exists gets no stored result, and its warning
                            // goes to the server logger only, not to the run's log tail.
                            if (test == null) {
                                logger.warnV("Test with id %s in project %s does not exist, skipping it", testId, projectKey);
                            } else {
                                runTest(plan, run, test);
                            }
                            FutureProgress.incrementState(1.0);
                        }
                        log("Run %s for agent review %s.%s completed.".formatted(run.id, projectKey, agentReview.id));
                        // The finished run becomes the worker's result; if finishRun throws, the
                        // generic catch below records the run as failed instead.
                        return agentReviewInternalDB.finishRun(projectKey, agentReview.id, run.id);
                    } catch (InterruptedException e) {
                        log("Agent review run aborted.");
                        logger.warn("Agent review run aborted", e);
                        return agentReviewInternalDB.abortRun(projectKey, agentReview.id, run.id);
                    } catch (Exception e) {
                        log("Critical error during agent review run: " + e.getMessage());
                        logger.warn("Error while running agent review", e);
                        return agentReviewInternalDB.failRun(projectKey, agentReview.id, run.id, "Error while running agent review: " + e.getMessage());
                    }
                } finally {
                    // Runs however compute ends, even when abortRun or failRun throws, so the
                    // run's cache entry is always invalidated.
                    runCacheInvalidator.accept(new AgentReviewRunIdentifier(projectKey, agentReview.id, run.id));
                }
            }

            /**
             * A test that fails still gets an empty result, so that it shows in the run as failed
             * instead of missing. An abort is passed on.
             */
            private void runTest(AgentReviewRunPlan plan, AgentReviewRun run, AgentReviewTest test) throws Exception {
                List<AgentReviewRawExecutionResult> results;
                // An exception from instantiate itself also lands in the catches below; the test
                // plan is closed before the result is stored.
                try (AgentReviewTestRunPlan testPlan = plan.instantiate(test)) {
                    log("Performing test %s: %s".formatted(test.id, test.query));
                    results = agentReviewTestExecutionService.execute(authCtx, testPlan, () -> aborted);
                } catch (InterruptedException e) {
                    // Passed on so that an abort is not recorded as an empty result; compute turns
                    // it into an aborted run.
                    throw e;
                } catch (Exception e) {
                    String errMsg = "An error happened during the execution of test %s of agent review %s".formatted(test.id, plan.agentReview().id);
                    log(errMsg);
                    logger.warn(errMsg, e);
                    results = Collections.emptyList();
                }
                // Runs for both success and failure; if it throws, the exception reaches compute
                // and the whole run fails.
                agentReviewInternalDB.createResult(plan.projectKey(), plan.agentReview(), run.id, test, results);
            }

            // Writes to both the server log and the run's tail, unlike direct logger calls, which
            // skip the tail.
            private void log(String message) {
                logger.info(message);
                runPlan.logTailBuilder().appendLine(message);
            }
        };
    }
}
