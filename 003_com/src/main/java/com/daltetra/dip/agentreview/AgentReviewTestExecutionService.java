/*
 * Runs one Agent Review test against an agent through LLM Mesh clients, then scores the resulting
 * answers with an LLM judge for each enabled trait. Both public entry points branch on the plan
 * type. A MultiTurnPlan drives a conversation loop in which a simulated user replies to the agent.
 * Any other plan sends the test query as a batch of identical single-turn queries. Every agent
 * call goes through completeAgentQueriesWithHitlAutoValidation, which replays a query while the
 * agent asks for tool validations and answers those requests according to the test's policy. The
 * resulting snapshots become raw results that evaluateTraits enriches one trait batch at a time,
 * pushing each update to a listener. Aborts are polled through a BooleanSupplier between remote
 * calls and surface as InterruptedException.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.agentreview.AgentReviewTestRunPlan.MultiTurnPlan;
import com.daltetra.dip.agentreview.AgentReviewTestSimulatedUser.Decision;
import com.daltetra.dip.agentreview.AgentReviewTestSimulatedUser.StopDecision;
import com.daltetra.dip.agentreview.AgentReviewTestSnapshot.ConversationState;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatJson;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.ToolValidationResponse;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-run state in fields: plan, snapshots, results and listeners all travel through
 * parameters and locals, and only the two injected services are shared between calls.
 */
@Service
@NullMarked
public class AgentReviewTestExecutionService {

    private static final DKULogger LOGGER = DKULogger.getLogger("dku.agentreview.service");
    /**
     * Used by execute so that normal runs share the quick-run code paths, including every listener
     * call, with streaming turned off.
     */
    private static final Consumer<AgentReviewRawExecutionResult> NO_OP_CONSUMER = (x) -> {};

    /**
     * Passed to every LLM audit emission here and to each simulated user built for a multi-turn
     * conversation.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Passed to every interaction-log emission here and to each simulated user, alongside the
     * audit service.
     */
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;

    /*
     * Executes a planned normal Agent Review run.
     *
     * This method expects a run plan that is not designed for quick run.
     * It returns one result per planned execution.
     */
    public List<AgentReviewRawExecutionResult> execute(DSSAuthCtx authCtx,
                                                       AgentReviewTestRunPlan runPlan,
                                                       BooleanSupplier abortState) throws Exception {
        // Quick-run plans must go through executeQuickRun instead, so the two entry points cannot
        // be swapped by mistake.
        if (runPlan.isQuickRun()) {
            throw new IllegalStateException("execute requires a run plan not designed for quick run");
        }
        List<AgentReviewTestSnapshot> snapshots;
        // The plan subtype alone selects the conversation loop or the single-turn batch; the
        // test's mode field is not consulted here.
        if (runPlan instanceof MultiTurnPlan multiTurnRunPlan) {
            snapshots = executeMultiTurnLlmDrivenTests(authCtx, multiTurnRunPlan, abortState, NO_OP_CONSUMER);
        } else {
            snapshots = executeSingleTurnTests(authCtx, runPlan, abortState);
        }
        // Trait scoring starts only after every execution has finished. When a non-quick
        // single-turn batch fails, the snapshot list is empty, so the returned list is empty as
        // well.
        return evaluateTraits(authCtx, runPlan, snapshots, abortState, NO_OP_CONSUMER);
    }

    /*
     * Executes a quick run plan.
     *
     * Same steps as execute, but partial results are streamed through the turn listener
     * and only the first result is returned.
     */
    public AgentReviewRawExecutionResult executeQuickRun(DSSAuthCtx authCtx,
                                                         AgentReviewTestRunPlan runPlan,
                                                         BooleanSupplier abortState,
                                                         Consumer<AgentReviewRawExecutionResult> turnListener) throws Exception {
        // Mirrors the guard in execute: only plans flagged as quick runs are accepted here.
        if (!runPlan.isQuickRun()) {
            throw new IllegalStateException("executeQuickRun requires a run plan designed for quick run");
        }
        List<AgentReviewTestSnapshot> snapshots;
        if (runPlan instanceof MultiTurnPlan multiTurnRunPlan) {
            // The listener receives each conversation state as turns happen, before any trait is
            // computed.
            snapshots = executeMultiTurnLlmDrivenTests(authCtx, multiTurnRunPlan, abortState, turnListener);
        } else {
            // A single-turn batch produces no intermediate turns, so nothing reaches the listener
            // until the whole batch has completed.
            snapshots = executeSingleTurnTests(authCtx, runPlan, abortState);
            // publish the agent answer before trait computation starts.
            turnListener.accept(snapshots.get(0).toResult());
        }
        // The same listener then receives the results again after each trait update.
        List<AgentReviewRawExecutionResult> results = evaluateTraits(authCtx, runPlan, snapshots, abortState, turnListener);
        // Only the first result is returned, so any further planned executions are computed and
        // streamed but not returned.
        return results.get(0);
    }

    /**
     * Computes the requested traits for completed test executions and emits results through a
     * callback as they are updated.
     *
     * <p>For each non-skipped trait, the method submits one trait-scoring LLM query per execution
     * result. Skipped traits do nothing remotely and only add a skipped trait outcome locally.
     * After each trait batch is evaluated, every affected execution result is passed to
     * {@code turnListener}.</p>
     *
     * <p>Trait failures are isolated to the affected trait: failed trait queries, invalid JSON, or
     * responses that do not match the expected trait protocol are logged and the method continues
     * with the next trait.</p>
     *
     * @return the same execution results, enriched with trait outcomes when available.
     */
    public List<AgentReviewRawExecutionResult> evaluateTraits(DSSAuthCtx authCtx, AgentReviewTestRunPlan runPlan,
                                                              List<AgentReviewTestSnapshot> nonEvaluatedResults,
                                                              BooleanSupplier abortState,
                                                              Consumer<AgentReviewRawExecutionResult> turnListener) throws InterruptedException {
        // These result objects are built once and mutated trait after trait. The listener is
        // handed the same instances repeatedly, so each call shows the cumulative outcomes so far.
        List<AgentReviewRawExecutionResult> executionResults = new ArrayList<>();

        String projectKey = runPlan.projectKey();
        AgentReview agentReview = runPlan.agentReview();
        AgentReviewTest agentReviewTest = runPlan.agentReviewTest();
        // A single settings object is shared by all trait queries. It constrains the judge's reply
        // to the JSON schema built by traitResponseFormat.
        CompletionSettings traitCompletionSettings = new CompletionSettings();
        traitCompletionSettings.responseFormat = traitResponseFormat();

        // Snapshots are converted before the trait loop, so the results are ready even when no
        // trait is enabled.
        for (AgentReviewTestSnapshot snapshot : nonEvaluatedResults) {
            AgentReviewRawExecutionResult executionResult = snapshot.toResult();
            executionResults.add(executionResult);
        }

        // Traits are evaluated sequentially, with one remote batch per trait, in the order
        // returned by getEnabledTraits.
        for (AgentReviewTrait trait: agentReview.getEnabledTraits()) {
            // The reference answer and the expectations belong to the test, not to one execution,
            // so a skip applies to every result alike.
            if (trait.needsReference && StringUtils.isBlank(agentReviewTest.referenceAnswer)) {
                // Only the log line is suppressed for LLM-driven multi-turn tests; the skipped
                // outcome below is still recorded on every result.
                if (runPlan.agentReviewTest().mode != AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN) { // no log for llm driven tests
                    String noReferenceMsg = "  - Test '%s' has no reference answer. Skipping trait '%s' '%s'".formatted(agentReviewTest.id, trait.name, trait.id);
                    LOGGER.debug(noReferenceMsg);
                    runPlan.logTailBuilder().ifPresent(it -> it.appendLine(noReferenceMsg));
                }
                // record the skipped outcome on every result.
                executionResults.forEach(result -> {
                    result.traitOutcomeByTraitId.put(trait.id, skippedTraitOutcome(AgentReviewTraitOutcomeSkipReason.MISSING_REFERENCE_ANSWER));
                    turnListener.accept(result);
                });
                // Skipped traits make no remote call and move straight to the next trait.
                continue;
            }
            // Unlike the reference check, a missing-expectations skip is logged for every test
            // mode.
            if (trait.needsExpectations && StringUtils.isBlank(agentReviewTest.expectations)) {
                String noExpectationsMsg = "  - Test '%s' has no expectations. Skipping trait '%s' ('%s')".formatted(agentReviewTest.id, trait.name, trait.id);
                LOGGER.debug(noExpectationsMsg);
                runPlan.logTailBuilder().ifPresent(it -> it.appendLine(noExpectationsMsg));
                executionResults.forEach(result -> {
                    result.traitOutcomeByTraitId.put(trait.id, skippedTraitOutcome(AgentReviewTraitOutcomeSkipReason.MISSING_EXPECTATIONS));
                    turnListener.accept(result);
                });
                continue;
            }
            String traitMsg = "  - Computing trait '%s' (%s)".formatted(trait.name, trait.id);
            LOGGER.debug(traitMsg);
            runPlan.logTailBuilder().ifPresent(it -> it.appendLine(traitMsg));

            // Retrieve llm client associated to the trait
            LLMMeshClient llmClient = runPlan.agentReviewLLMClientManager().llmClientPerTraitId().get(trait.id);

            // One judge query is built per execution, index-aligned with executionResults.
            // enrichExecutionResultsWithValidTraitOutcomes relies on that alignment to attach
            // outcomes to the right result.
            List<SingleCompletionQuery> traitCompletionQueries = new ArrayList<>();
            for (AgentReviewRawExecutionResult executionResult : executionResults) {
                SingleCompletionQuery traitCompletionQuery = new SingleCompletionQuery();
                // The prompt mixes test-level fields (criteria, query, reference, expectations)
                // with the per-execution answer and trajectory.
                traitCompletionQuery.messages.add(new ChatMessage("user", getTraitCompletionQuery(
                    trait.criteria,
                    agentReviewTest.query,
                    executionResult.answer,
                    agentReviewTest.referenceAnswer,
                    agentReviewTest.expectations,
                        executionResult.trajectory
                )));
                traitCompletionQueries.add(traitCompletionQuery);
            }
            try {
                // All executions for this trait are scored in a single batched call.
                List<SimpleCompletionResponseOrError> traitResponses = llmClient.completeQueries(traitCompletionQueries, traitCompletionSettings);

                // Audit, interaction log and operational metrics are emitted for every response
                // before the abort check, so responses already received are recorded even when the
                // run is then aborted.
                for (int recordIdx = 0; recordIdx < traitResponses.size(); recordIdx++) {
                    LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                            auditTrailService,
                            llmClient.getEnrichedRef(), llmClient.getConnection(),
                            traitCompletionQueries.get(recordIdx),
                            traitResponses.get(recordIdx));
                    LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(
                            authCtx, llmInteractionLoggingService, projectKey, llmClient.getEnrichedRef(), traitCompletionQueries.get(recordIdx), traitResponses.get(recordIdx));
                    AgentOperationalMetricsHelper.emitFromBackendIfNeeded(
                            projectKey, llmClient.getEnrichedRef(), traitResponses.get(recordIdx)
                    );
                }
                // Abort is only observed after the whole batch returns; a trait batch cannot be
                // cut short midway.
                if (abortState.getAsBoolean()) {
                    throw new InterruptedException("Agent review run has been aborted while computing trait %s for test %s".formatted(trait.name, agentReviewTest.id));
                }
                // After enrichment the listener receives every result, including those whose
                // outcome for this trait could not be parsed.
                enrichExecutionResultsWithValidTraitOutcomes(runPlan, executionResults, traitResponses, trait, llmClient);
                executionResults.forEach(turnListener);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                runPlan
                    .logTailBuilder()
                    .ifPresent(it -> it.appendLine("Error computing trait '%s' (id: %s) for test '%s': %s".formatted(trait.name, trait.id, agentReviewTest.id, e.getMessage())));
                LOGGER.warn("An error happened during the trait completion queries for test %s for trait %s".formatted(agentReviewTest.id, trait.id), e);
            }
        }
        // The returned list holds the same objects already handed to the listener.
        return executionResults;
    }

    /*
     * Executes all single-turn executions of the test here, as one batch.
     */
    private List<AgentReviewTestSnapshot> executeSingleTurnTests(DSSAuthCtx authCtx,
                                                                 AgentReviewTestRunPlan runPlan,
                                                                 BooleanSupplier abortState) throws Exception {

        AgentReview agentReview = runPlan.agentReview();
        AgentReviewTest agentReviewTest = runPlan.agentReviewTest();

        // Each query carries only the test query as a single user message, with no history.
        List<SingleCompletionQuery> completionQueries = new ArrayList<>();
        // The count comes from the plan. With a target of zero, no query is built and the method
        // returns an empty list.
        int nbExecutions = runPlan.getExecutionCountTarget();
        for (int i = 0; i < nbExecutions; i ++) {
            SingleCompletionQuery testQuery = new SingleCompletionQuery();
            testQuery.messages.add(new ChatMessage("user", agentReviewTest.query));
            completionQueries.add(testQuery);
        }
        // The helper fills this array by index, so slot i holds the final response for
        // completionQueries entry i.
        SimpleCompletionResponseOrError[] agentClientResponses = new SimpleCompletionResponseOrError[nbExecutions];
        completeAgentQueriesWithHitlAutoValidation(authCtx, runPlan, completionQueries, agentClientResponses);
        // Abort is checked once, after the whole batch including any HITL replays.
        if (abortState.getAsBoolean()) {
            throw new InterruptedException("Run has been aborted while performing query for test " + agentReviewTest.id);
        }
        List<AgentReviewTestSnapshot> executionResults = new ArrayList<>();
        // Responses are examined in order, and the first failure decides the outcome of the whole
        // batch.
        for (SimpleCompletionResponseOrError response : agentClientResponses) {
            if (!response.ok) {
                // A quick run throws here so the caller sees the agent error instead of an empty
                // result.
                if (runPlan.isQuickRun()) {
                    throw new RuntimeException("The Agent query failed on test '%s' : %s".formatted(agentReviewTest.id, response.errorMessage));
                }
                runPlan
                    .logTailBuilder()
                    .ifPresent(it -> it.appendLine("Agent query failed on test '%s': %s".formatted(agentReviewTest.id, response.errorMessage)));
                LOGGER.warn("The Agent query failed on test '%s' : %s".formatted(agentReviewTest.id, response.errorMessage));
                // one failed execution discards all executions of the test.
                executionResults = Collections.emptyList();
                break;
            } else {
                executionResults.add(AgentReviewTestSnapshot.buildFromSingleTurnQuestion(response));
            }
        }
        // An empty list is reached both after a failure and when the execution target is zero.
        if (executionResults.isEmpty()) {
            String agentFailedMsg = "  - Agent failed to respond";
            LOGGER.warn(agentFailedMsg);
            runPlan.logTailBuilder().ifPresent(it -> it.appendLine(agentFailedMsg));
        } else {
            // The message is built lazily and only formatted when trace logging is enabled.
            LOGGER.trace(() -> "  - Agent responded to %d executions".formatted(agentReview.nbExecutions));
        }
        return executionResults;
    }

    /*
     * Execute all multi turn test with a llm driven simulated user here sequentially
     */
    private List<AgentReviewTestSnapshot> executeMultiTurnLlmDrivenTests(DSSAuthCtx authCtx,
                                                                         MultiTurnPlan multiTurnRunPlan,
                                                                         BooleanSupplier abortState,
                                                                         Consumer<AgentReviewRawExecutionResult> turnListener) throws Exception {
        List<AgentReviewTestSnapshot> snapshots = new ArrayList<>();

        // Conversations run one after another. An exception in any of them ends the loop and
        // discards the snapshots already completed.
        int nbExecutions = multiTurnRunPlan.getExecutionCountTarget();
        // A single simulated-user client is shared across executions, while each conversation
        // builds its own AgentReviewTestSimulatedUser around it.
        LLMMeshClient helperClient = multiTurnRunPlan.agentReviewLLMClientManager().simulatedUserClient();
        for (int i = 0; i < nbExecutions; i ++) {
            snapshots.add(executeMultiTurnLlmDrivenTest(authCtx, multiTurnRunPlan, abortState, turnListener, helperClient));
        }
        return snapshots;
    }

    /*
     * Execute one multi turn test with a llm driven simulated user here
     */
    private AgentReviewTestSnapshot executeMultiTurnLlmDrivenTest(DSSAuthCtx authCtx,
                                                                  MultiTurnPlan multiTurnRunPlan,
                                                                  BooleanSupplier abortState,
                                                                  Consumer<AgentReviewRawExecutionResult> turnListener,
                                                                  LLMMeshClient helperClient) throws Exception {
        AgentReviewTest agentReviewTest = multiTurnRunPlan.agentReviewTest();
        // Stays null while the conversation is running; only the two terminate calls below set it,
        // which ends the loop.
        AgentReviewTestSnapshot finalState = null;
        // Each add or terminate call's result is reassigned to a variable, so the code treats
        // conversation states as values rather than mutating them.
        ConversationState conversationState = AgentReviewTestSnapshot.initializeConversation(multiTurnRunPlan.maxTurns());
        AgentReviewTestSimulatedUser agentReviewTestSimulatedUser = new AgentReviewTestSimulatedUser(
                authCtx, multiTurnRunPlan, helperClient, auditTrailService, llmInteractionLoggingService);
        // The opening user message is the test query, and it is published before the agent is
        // called.
        conversationState = conversationState.addUserQuery(agentReviewTest.query);
        turnListener.accept(conversationState.toResult());
        // Each iteration performs one agent call followed by one simulated-user decision.
        while (finalState == null) {
            // Abort is checked before and after each remote call, and thread interruption is
            // honoured as well as the abort flag.
            if (abortState.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Conversation run has been aborted");
            }
            // A fresh query is rebuilt from the full history on each turn. Its messages are copied
            // into a new list, so the HITL follow-up messages appended to it do not enter
            // conversationState.
            SingleCompletionQuery agentQuery = new SingleCompletionQuery();
            // Merge adjacent messages sharing the same role before querying the agent
            agentQuery.messages.addAll(LLMChatMessageUtils.collapseAdjacentSameRoleMessages(conversationState.messages()));
            // Wraps the batch HITL helper for a single query; validation replays happen inside
            // this call.
            SimpleCompletionResponseOrError agentResponse = completeAgentQueryWithHitlAutoValidation(authCtx, multiTurnRunPlan, agentQuery);
            if (abortState.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Conversation run has been aborted");
            }
            // In multi-turn mode a failed agent response ends the whole run, in normal runs as
            // well as quick runs.
            if (!agentResponse.ok) {
                throw new RuntimeException("The Agent query failed on test '%s' : %s".formatted(agentReviewTest.id, agentResponse.errorMessage));
            }
            conversationState = conversationState.addAgentResponse(agentResponse);
            turnListener.accept(conversationState.toResult());
            // The simulated user judges the state that already includes the latest agent response.
            Decision decision = agentReviewTestSimulatedUser.execute(conversationState);
            if (abortState.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Conversation run has been aborted");
            }
            // A stop decision ends the conversation immediately, whatever the turn count.
            if (decision instanceof StopDecision stopDecision) {
                //Stop the test
                finalState = conversationState.terminate(stopDecision);
            } else {
                // The turn limit is checked only when the user wants to continue. For example,
                // with maxTurns 3 and currentTurn 3, the decision's message is discarded and the
                // run ends as ENDED_ON_MAX_TURN.
                if (conversationState.currentTurn() >= multiTurnRunPlan.maxTurns()) {
                    finalState = conversationState.terminate(AgentReviewMultiTurnTestTerminationType.ENDED_ON_MAX_TURN);
                } else {
                    conversationState = conversationState.addUserQuery(decision.message());
                    // notify the listener that the simulated user added a new message
                    turnListener.accept(conversationState.toResult());
                }
            }
        }
        // The terminated state is published last, after any earlier turn updates.
        turnListener.accept(finalState.toResult());
        return finalState;
    }

    /**
     * Executes the Agent queries and automatically answers any exposed tool validation requests.
     *
     * <p>When the Agent returns validation requests instead of a final answer, the next completion
     * query receives two follow-up messages: one containing the requested tool validations and one
     * containing validation responses, accepted or rejected according to the test's HITL validation
     * policy. The final response of each query, enriched with the merged trajectory, is stored in
     * {@code responses}. An exception is thrown when a query is still blocked by requests after
     * {@link AgentReview#hitlMaxValidationTurns maxValidationTurns} validation turns.</p>
     */
    private void completeAgentQueriesWithHitlAutoValidation(DSSAuthCtx authCtx,
                                                            AgentReviewTestRunPlan runPlan,
                                                            List<SingleCompletionQuery> completionQueries,
                                                            SimpleCompletionResponseOrError[] responses) throws Exception {
        // Responses are written by index, so the array must have exactly one slot per query.
        if (completionQueries.size() != responses.length) {
            throw new IllegalStateException("completeAgentQueriesWithHitlAutoValidation requires an array of responses having the same size as the queries");
        }
        String projectKey = runPlan.projectKey();
        LLMMeshClient agentClient = runPlan.agentReviewLLMClientManager().agentClient();
        CompletionSettings completionSettings = runPlan.agentReviewLLMClientManager().agentCompletionSettings();
        // The first round is batched for all queries, while later validation rounds resend one
        // query at a time.
        List<SimpleCompletionResponseOrError> initialResponses = agentClient.completeQueries(completionQueries, completionSettings);
        int hitlAutoResponseMaxTurns = runPlan.agentReview().hitlMaxValidationTurns;
        // Only the ACCEPT policy approves tool calls; any other policy value rejects every
        // request.
        boolean hitlValidation = runPlan.agentReviewTest().hitlValidationPolicy == AgentReviewHitlValidationPolicy.ACCEPT;
        for (int i = 0; i < completionQueries.size(); i ++) {
            SingleCompletionQuery completionQuery = completionQueries.get(i);
            SimpleCompletionResponseOrError agentResponse = initialResponses.get(i);
            // Each query gets its own merger, which accumulates the trajectories of all its rounds
            // into the final response.
            TrajectoryMerger trajectoryMerger = new TrajectoryMerger();
            boolean completed = false;
            // Runs at most max+1 rounds: the initial response plus up to max replays. For example,
            // with max 2, rounds 0, 1 and 2 are tried, and requests still present after round 2
            // lead to the exception below.
            for (int turn = 0; turn < (hitlAutoResponseMaxTurns + 1); turn ++) {
                if (turn > 0) { // For the first request we already executed the query before.
                    // The same query object, now extended with follow-up messages, is sent again.
                    agentResponse = agentClient.completeQueries(List.of(completionQuery), completionSettings).get(0);
                }
                // Every round is audited, logged and metered, including the intermediate rounds
                // that only returned validation requests.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, agentClient.getEnrichedRef(), agentClient.getConnection(),
                        completionQuery, agentResponse);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(
                        authCtx, llmInteractionLoggingService, projectKey, agentClient.getEnrichedRef(), completionQuery, agentResponse);
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(
                        projectKey,
                        agentClient.getEnrichedRef(),
                        agentResponse
                );
                // Appended before the completion check, so the final round's trajectory is part of
                // the merge too.
                trajectoryMerger.appendResponse(agentResponse);
                // A failed response also ends the loop. It is stored without a retry, and the
                // caller decides what the failure means.
                if (!agentResponse.ok || CollectionUtils.isEmpty(agentResponse.toolValidationRequests)) {
                    // The merged trajectory overwrites the final response's own trajectory field
                    // before it is stored.
                    trajectoryMerger.injectIntoResponse(agentResponse);
                    responses[i] = agentResponse;
                    completed = true;
                    break;
                }
                // Mutates the caller's query in place, so the entries in completionQueries grow
                // with each validation round.
                appendAutoValidationFollowUpMessages(completionQuery, agentResponse, hitlValidation);
            }
            // Throwing here abandons the remaining queries. Responses already stored stay in the
            // array, but the caller only receives the exception.
            if (!completed) {
                throw new IllegalStateException("Agent HITL auto-response exceeded maximum validation turns (%d)".formatted(hitlAutoResponseMaxTurns));
            }
        }
    }

    private SimpleCompletionResponseOrError completeAgentQueryWithHitlAutoValidation(DSSAuthCtx authCtx,
                                                                                     AgentReviewTestRunPlan runPlan,
                                                                                     SingleCompletionQuery completionQuery) throws Exception {
        // One-slot array adapter that reuses the batch helper for a single query.
        SimpleCompletionResponseOrError[] response = new SimpleCompletionResponseOrError[1];
        completeAgentQueriesWithHitlAutoValidation(authCtx, runPlan, List.of(completionQuery), response);
        return response[0];
    }

    /*
     * Append the follow-up messages that expose the latest Agent validation requests and the
     * validation responses, all set to the given hitlValidation value
     */
    private void appendAutoValidationFollowUpMessages(SingleCompletionQuery completionQuery,
                                                      SimpleCompletionResponseOrError response,
                                                      boolean hitlValidation) {
        // A memory fragment returned by the agent is sent back as its own memoryFragment message,
        // ahead of the validation messages.
        if (response.memoryFragment != null) {
            ChatMessage memoryFragmentMessage = new ChatMessage();
            memoryFragmentMessage.role = "memoryFragment";
            memoryFragmentMessage.memoryFragment = response.memoryFragment;
            completionQuery.messages.add(memoryFragmentMessage);
        }
        // The agent's requests are echoed back as a message, carrying any non-blank text the agent
        // produced alongside them.
        ChatMessage validationRequestsMessage = new ChatMessage();
        validationRequestsMessage.role = "toolValidationRequests";
        validationRequestsMessage.toolValidationRequests = response.toolValidationRequests;
        if (StringUtils.isNotBlank(response.text)) {
            validationRequestsMessage.setTextOnly(response.text);
        }
        completionQuery.messages.add(validationRequestsMessage);
        // Every request receives the same decision, with no per-tool choice. The null branch is
        // not reached from completeAgentQueriesWithHitlAutoValidation, which only calls this
        // method with a non-empty request list.
        var validationResponses = response.toolValidationRequests == null ?
                Collections.<ToolValidationResponse>emptyList()
                :
                response.toolValidationRequests.stream()
                .map(request -> {
                    ToolValidationResponse toolValidationResponse = new ToolValidationResponse();
                    // Each response is linked to its request only through the request id.
                    toolValidationResponse.validationRequestId = request.id;
                    toolValidationResponse.validated = hitlValidation;
                    return toolValidationResponse;
                })
                .toList();
        ChatMessage validationResponsesMessage = new ChatMessage();
        validationResponsesMessage.role = "toolValidationResponses";
        validationResponsesMessage.toolValidationResponses = validationResponses;
        completionQuery.messages.add(validationResponsesMessage);
        // contextUpsert entries are merged into the query context, which is created when absent.
        // Gson's JsonObject.add replaces a member that has the same name.
        if (response.contextUpsert != null) {
            if (completionQuery.context == null) {
                completionQuery.context = new JsonObject();
            }
            response.contextUpsert.entrySet()
                    .forEach(entry -> completionQuery.context.add(entry.getKey(), entry.getValue()));
        }
    }

    /*
     * Builds the LLM prompt for a trait scoring completion query for a remote llm mesh client.
     */
    private String getTraitCompletionQuery(String traitCriteria, @Nullable String query, @Nullable String answer,
                                           @Nullable String referenceAnswer, @Nullable String expectations, @Nullable String trajectory) {
        // The six placeholders are filled in order. Only reference, expectations and trajectory
        // fall back to NOT_PROVIDED; a null query or answer is formatted as the text null.
        return """
            You are an automatic evaluator. Your task is to judge whether the **Agent's execution** satisfies a specific **Trait rule**.
            
            Follow these rules strictly:
            
                1. Decision rule
                    - If the Agent's Answer or if the Agent's Trajectory clearly satisfies the Trait rule → set "outcome" to true.
                    - Otherwise (partially, ambiguously, or not at all) → set "outcome" to false.
            
                2. How to use the Reference Answer
                    - The Reference Answer is an optional input that can be used to compute a trait.
                    - If NOT_PROVIDED, ignore this section completely
            
                3. How to use the Expectations
                    - The Expectations is an optional input that can be used to compute a trait.
                    - If NOT_PROVIDED, ignore this section completely
            
                4. How to use the Agent's Trajectory
                    - The Agent's Trajectory is an output of the agent that can be used to compute a trait.
                    - It contains the intermediate steps and tool calls made by the agent.
                    - It is provided in the <AGENT_TRAJECTORY> element.
                    - If NOT_PROVIDED, ignore this section completely
            
                5. Scope of evaluation
                    - Judge only the Trait rule provided.
                    - Ignore aspects unrelated to this trait unless they directly impact whether the trait is satisfied.
            
                6. Output format
                    - Always respond in valid JSON with exactly these two fields:
                        - "outcome": a boolean (true or false).
                        - "justification": a short explanation (1–3 sentences).
            
                    Example output:
                    {
                        "outcome": true,
                        "justification": "The agent clearly satisfies the trait rule by providing all required steps with accurate reasoning, even though the wording and structure differ from the reference."
                    }
            
            Now perform the evaluation using ONLY the content inside the tags:
            
            <TRAIT_RULE>
            %s
            </TRAIT_RULE>
            
            <QUERY>
            %s
            </QUERY>
            
            <AGENT_ANSWER>
            %s
            </AGENT_ANSWER>

            <REFERENCE_ANSWER>
            %s
            </REFERENCE_ANSWER>

            <EXPECTATIONS>
            %s
            </EXPECTATIONS>

            <AGENT_TRAJECTORY>
            %s
            </AGENT_TRAJECTORY>
            """.formatted(traitCriteria,
                query,
                answer,
                getTextOrNotProvided(referenceAnswer),
                getTextOrNotProvided(expectations),
                getTextOrNotProvided(trajectory));
    }

    /**
     * Null, empty and whitespace-only text all map to NOT_PROVIDED, which the prompt tells the
     * judge to ignore.
     */
    private String getTextOrNotProvided(@Nullable String text) {
        return StringUtils.isBlank(text) ? "NOT_PROVIDED" : text;
    }

    /**
     * Builds a JSON schema object that requires the boolean outcome and the string justification
     * the prompt asks for; its result is later parsed with Gson into AgentReviewRawTraitOutcome.
     */
    private ResponseFormatJson traitResponseFormat() {
        JsonObject properties = new JsonObject();
        JsonObject outcomeType = new JsonObject();
        outcomeType.addProperty("type", "boolean");
        properties.add("outcome", outcomeType);
        JsonObject justificationType = new JsonObject();
        justificationType.addProperty("type", "string");
        properties.add("justification", justificationType);

        JsonArray required = new JsonArray();
        required.add("outcome");
        required.add("justification");

        JsonObject jsonOutputSchema = new JsonObject();
        jsonOutputSchema.addProperty("type", "object");
        jsonOutputSchema.add("properties", properties);
        jsonOutputSchema.add("required", required);
        ResponseFormatJson jsonOutputFormat = new ResponseFormatJson();
        jsonOutputFormat.schema = jsonOutputSchema;
        return jsonOutputFormat;
    }

    /*
     * Adds trait outcomes only for trait responses that can be parsed safely. This keeps a single
     * malformed or failed trait from failing the whole test execution.
     */
    private static void enrichExecutionResultsWithValidTraitOutcomes(AgentReviewTestRunPlan runPlan, List<AgentReviewRawExecutionResult> executionResults,
                                                                     List<SimpleCompletionResponseOrError> traitResponses,
                                                                     AgentReviewTrait trait, LLMMeshClient llmClient) {
        // When the sizes differ, no outcome is attached for this trait at all, rather than pairing
        // results and responses by a guessed alignment.
        if (executionResults.size() != traitResponses.size()) {
            String message = "Skipping enrichment with trait outcomes because of mismatch between the %d execution results and the %d trait responses".formatted(executionResults.size(), traitResponses.size());
            runPlan
                    .logTailBuilder()
                    .ifPresent(it -> it.appendLine(message));
            LOGGER.warn(message);
            return;
        }
        // A new Gson instance is created per call and shared by every response of this trait.
        Gson gson = new Gson();
        // The judge's id is stamped on each parsed outcome, so a stored outcome records which LLM
        // produced it.
        String llmId = llmClient.getEnrichedRef().id;
        for (int i = 0; i < executionResults.size(); i ++) {
            AgentReviewRawExecutionResult executionResult = executionResults.get(i);
            SimpleCompletionResponseOrError traitResponse = traitResponses.get(i);

            // A failed judge response is only logged. The result gets no entry for this trait,
            // unlike skipped traits, which receive an explicit skip outcome.
            if (!traitResponse.ok) {
                String message = "The computation of trait %s failed for the execution %d of a test: %s".formatted(trait.name, i, traitResponse.errorMessage);
                runPlan
                        .logTailBuilder()
                        .ifPresent(it -> it.appendLine(message));
                LOGGER.warn(message);
            } else {
                String text = traitResponse.text;
                AgentReviewRawTraitOutcome traitOutcome;
                try {
                    // Malformed JSON makes Gson throw a RuntimeException subtype, which is caught
                    // so that only this execution's outcome is lost.
                    traitOutcome = gson.fromJson(text, AgentReviewRawTraitOutcome.class);
                } catch (RuntimeException e) {
                    String message = "The computation of trait %s for the execution %d produced an invalid json text: '%s'".formatted(trait.name, i, text);
                    runPlan
                            .logTailBuilder()
                            .ifPresent(it -> it.appendLine(message));
                    LOGGER.warn(message, e);
                    continue;
                }
                // Gson returns null rather than throwing when the text is null, so this case is
                // handled separately from parse errors.
                if (traitOutcome == null) {
                    String message = "The computation of trait %s for the execution %d produced no exploitable json text: '%s'".formatted(trait.name, i, text);
                    runPlan
                            .logTailBuilder()
                            .ifPresent(it -> it.appendLine(message));
                    LOGGER.warn(message);
                } else {
                    // The outcome is stored only after the llmId has been set, keyed by trait id
                    // so that a later trait does not overwrite it.
                    traitOutcome.llmId = llmId;
                    executionResult.traitOutcomeByTraitId.put(trait.id, traitOutcome);
                }
            }
        }
    }


    /**
     * Builds an outcome that carries only the skip reason; no llmId is set, since no judge was
     * queried.
     */
    private static AgentReviewRawTraitOutcome skippedTraitOutcome(AgentReviewTraitOutcomeSkipReason skipReason) {
        AgentReviewRawTraitOutcome traitOutcome = new AgentReviewRawTraitOutcome();
        traitOutcome.skipReason = skipReason;
        return traitOutcome;
    }
}
