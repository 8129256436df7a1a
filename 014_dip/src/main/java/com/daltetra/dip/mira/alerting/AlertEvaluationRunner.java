/*
 * Runs alert evaluation for monitored agents and records progress on a shared
 * DamAlertEvaluationOperation. A scheduled pass reconciles configurations, checks the global
 * switch, gathers every agent of every infrastructure and hands them to evaluateAlerts.
 * evaluateAlerts removes duplicate agents and runs one task per agent on a fixed pool of daemon
 * threads, bounded by a configurable timeout. Each task calls evaluateAgent, which resolves the
 * agent's enabled configurations and takes each one through planning, observation loading,
 * evaluation, closure conditions, persistence and report queuing. Worker threads update the
 * operation's counters under its monitor, and an interrupt in any worker stops and aborts the
 * whole run.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraSettingsDAO;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlertEvaluationRunner {

    /**
     * Actor recorded for alert lifecycle changes made by the automatic pass; manual runs pass
     * their own actor to evaluateAlerts.
     */
    private static final AlertLifecycleActor SCHEDULED_EVALUATION_ACTOR = AlertLifecycleActor.scheduler("mira-alert-evaluator");

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private MiraSettingsDAO miraSettingsDAO;
    @Autowired
    private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;
    @Autowired
    private AlertConfigurationResolutionService configurationResolutionService;
    @Autowired
    private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
    @Autowired
    private AgentReviewAlertEvaluationService agentReviewAlertEvaluationService;
    @Autowired
    private AgentReviewAlertApplicationService agentReviewAlertApplicationService;
    @Autowired
    private TimeBucketedMetricAlertEvaluationService timeBucketedMetricAlertEvaluationService;
    @Autowired
    private TimeBucketedMetricAlertApplicationService timeBucketedMetricAlertApplicationService;
    @Autowired
    private AlertingStateRepository alertingStateRepository;
    @Autowired
    private AlertEvaluationApplicationService applicationService;
    @Autowired
    private MiraAlertReporterService reporterService;

    /**
     * Runs one automatic all-agent evaluation pass.
     *
     * Run-wide reconciliation failures are counted on the operation and the evaluation still proceeds.
     */
    public void evaluateScheduledAlerts(DamAlertEvaluationOperation operation) throws Exception {
        // Monotonic start time, used only for the durationMs figure in the completion log.
        long startedAtNanos = System.nanoTime();
        logger.info("Starting scheduled MIRA alert evaluation");
        // Reconciliation runs before the enabled check, so it still happens when automatic
        // evaluation is off. It returns a failure count that is added to the operation rather than
        // thrown.
        operation.failureCount += alertConfigurationReconciliationService.reconcileCurrentConfiguration();
        // The read transaction covers only the settings check and closes before agent selection,
        // which opens its own transactions.
        try (Transaction tx = transactionService.beginRead()) {
            if (!miraSettingsDAO.getUnsafe().alertEvaluationEnabled) {
                logger.info("Skipping scheduled MIRA alert evaluation: automatic evaluation is disabled");
                // Marks selection as finished with zero agents so that callers watching the
                // operation see a completed run.
                operation.selectionComplete = true;
                return;
            }
        }
        // Each infrastructure is read in its own transaction. An error in one infrastructure adds
        // one failure and the loop moves on to the rest.
        List<AgentRef> selection = new ArrayList<>();

        for (String infraName : loadInfrastructureNames()) {
            try {
                List<String> agentIds = loadSelectedAgentIds(infraName);
                for (String agentId : agentIds) {
                    selection.add(new AgentRef(infraName, agentId));
                }
                // This running total is provisional, because evaluateAlerts overwrites
                // selectedAgentCount with the size after duplicates are removed.
                operation.selectedAgentCount += agentIds.size();
            } catch (Exception e) {
                operation.failureCount++;
                logger.warnV(e, "Failed to select agents for alert evaluation in infrastructure %s", infraName);
            }
        }

        // A null requester means no permission check and no per-agent reconciliation.
        // loadAgentEvaluationContext_T also re-checks the automatic-evaluation switch for every
        // agent, so turning it off mid-run skips the remaining agents.
        evaluateAlerts(selection, SCHEDULED_EVALUATION_ACTOR, null, MiraSchedulerService.AlertEvaluationMode.DUE, operation);
        logger.infoV(
                "Completed scheduled MIRA alert evaluation: selectedAgents=%d, agentsWithAppliedResults=%d, evaluationFailures=%d, durationMs=%d",
                operation.selectedAgentCount,
                operation.evaluatedAgentCount,
                operation.failureCount,
                (System.nanoTime() - startedAtNanos) / 1_000_000L
        );
    }

    /**
     * Evaluates agents concurrently and records counts on the caller-visible operation.
     */
    public int evaluateAlerts(
            List<AgentRef> agents,
            AlertLifecycleActor actor,
            @Nullable AuthCtx requester,
            MiraSchedulerService.AlertEvaluationMode mode,
            DamAlertEvaluationOperation operation
    ) throws Exception {
        // Pool size, default 4. Zero or a negative value is rejected before any agent is counted
        // or any thread is created.
        int workers = DKUApp.getParams().getIntParam("dku.mira.alerting.workers", 4);
        if (workers < 1) {
            throw new IllegalArgumentException("Alert evaluation workers must be positive");
        }
        // Hours are converted to milliseconds and truncated. The default 24.0 gives 86,400,000 ms
        // and 0.5 gives 1,800,000 ms. A value small enough to truncate to 0 ms, or a negative one,
        // is rejected below.
        long timeoutMillis = (long) (DKUApp.getParams().getDoubleParam(
                "dku.mira.alerting.timeout.hours",
                24.0
        ) * 3_600_000.0);
        if (timeoutMillis < 1) {
            throw new IllegalArgumentException("Alert evaluation timeout must be positive");
        }
        // The LinkedHashSet drops refs that are equal while keeping first-seen order. For example,
        // [a, b, a] becomes [a, b], and selectedAgentCount is set to 2.
        var selection = List.copyOf(new LinkedHashSet<>(agents));
        operation.selectedAgentCount = selection.size();
        operation.selectionComplete = true;

        logger.infoV("Evaluating alerts for %d agent%s workers=%d mode=%s",
                selection.size(), selection.size() == 1 ? "" : "s", workers, mode);
        // Workers open their own read transactions on pool threads, so the caller must not hold
        // one when the run starts.
        TransactionContext.assertNoAttachedTransaction();
        // The audit context is captured on the calling thread so that a copy can be installed in
        // each worker.
        AuditContextBase.AuditContextData auditContext = AuditContextBase.getContextData();
        // All workers log against the caller's call start time, so their timings line up with the
        // calling request.
        var startTime = DKULogger.getCurrentStartOrNow();
        // Holds the FutureAborter of each worker that is currently running, so that an interrupt
        // or the final cleanup can abort every in-flight task.
        var aborters = ConcurrentHashMap.<FutureAborter>newKeySet();
        // Shared stop flag. It is set by a worker that ends interrupted and is read by the
        // submitting loop, by the workers and by the post-wait check.
        var interrupted = new AtomicBoolean();
        // Daemon threads with numbered names, so a stuck evaluation does not keep the JVM alive.
        var threadFactory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("mira-alert-agent-%d")
                .build();
        // Each pool thread is created inside FutureAborter.withoutAbortPropagation.
        var executor = Executors.newFixedThreadPool(workers,
                runnable -> FutureAborter.withoutAbortPropagation(() -> threadFactory.newThread(runnable)));
        var tasks = new ArrayList<Future<?>>();
        // The timeout budget starts here, so time spent submitting tasks is counted against it.
        long executionStartedAtNanos = System.nanoTime();
        try {
            for (var agent : selection) {
                // Checked before each submission, so an interrupt from the caller or a worker
                // stops queuing the remaining agents.
                if (Thread.currentThread().isInterrupted() || interrupted.get()) {
                    throw new InterruptedException("Alert evaluation was interrupted");
                }
                tasks.add(executor.submit(() -> {
                    // Per-task setup in order: logging call scope, aborter registration, alerting
                    // log capture, then the copied audit context. The finally block undoes them in
                    // reverse.
                    DKULogger.startCurrentCallWithExplicitStartTime(startTime);
                    var aborter = FutureAborter.init();
                    // Registered before any work so that another worker's interrupt handling, or
                    // the outer finally, can abort this task.
                    aborters.add(aborter);
                    // While the try block runs, this thread's log output also goes to the alerting
                    // log file. Closing the resource stops the capture.
                    try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
                        if (auditContext != null) {
                            var childAuditContext = new AuditContextBase.AuditContextData();
                            // Each worker gets its own copy of the caller's audit context.
                            childAuditContext.path = auditContext.path;
                            childAuditContext.clientIP = auditContext.clientIP;
                            childAuditContext.originalIP = auditContext.originalIP;
                            childAuditContext.xForwardedFor = auditContext.xForwardedFor;
                            // Copied deeply, so a worker never shares a mutable auth context with
                            // the caller or with other workers.
                            childAuditContext.authCtx = auditContext.authCtx == null ? null : auditContext.authCtx.deepCopy();
                            if (auditContext.custom != null) {
                                childAuditContext.custom = auditContext.custom.deepCopy();
                            }
                            AuditContextBase.setContextData(childAuditContext);
                        }
                        // A task that was queued before a stop is drained without evaluating.
                        // evaluateAgent is not called, so processedAgentCount is not incremented
                        // for that agent.
                        if (!interrupted.get() && !Thread.currentThread().isInterrupted()) {
                            evaluateAgent(agent.infraName(), agent.agentId(), actor, requester, mode, operation);
                        }
                    } catch (Exception e) {
                        // Several workers update the same operation, so every counter change goes
                        // through its monitor.
                        synchronized (operation) {
                            operation.failureCount++;
                        }
                        logger.warnV(
                                e,
                                "Failed to prepare alert evaluation for %s/%s",
                                agent.infraName(),
                                agent.agentId()
                        );
                    } finally {
                        // The aborter is removed before deinit, so cleanup elsewhere never aborts
                        // a task that has already finished.
                        aborters.remove(aborter);
                        FutureAborter.deinit();
                        // Clears the audit context, because the pooled thread runs other agents'
                        // tasks afterwards.
                        AuditContextBase.setContextData(null);
                        DKULogger.endCurrentCall();
                        // An interrupted worker stops the whole run and aborts the other workers.
                        if (Thread.currentThread().isInterrupted()) {
                            interrupted.set(true);
                            // shutdownNow makes further submissions fail with
                            // RejectedExecutionException, which the submitting loop turns into an
                            // interruption.
                            executor.shutdownNow();
                            aborters.forEach(FutureAborter::abort);
                        }
                    }
                }));
            }
            // Stops new submissions while letting already queued tasks finish.
            executor.shutdown();
            // Remaining budget. For example, with the default 86,400,000 ms and 2,000 ms spent
            // submitting, the wait is 86,398,000 ms. A budget already used up goes straight to the
            // timeout.
            long remainingMillis = timeoutMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - executionStartedAtNanos);
            // On timeout the exception leaves through the finally block, which cancels and aborts
            // the workers that are still running.
            if (remainingMillis <= 0 || !executor.awaitTermination(remainingMillis, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Alert evaluation exceeded the configured execution timeout");
            }
            // Checked only after every worker has stopped, so a stop set by any worker turns the
            // whole run into an InterruptedException.
            if (interrupted.get()) {
                throw new InterruptedException("Alert evaluation was interrupted");
            }
            // Worker bodies catch Exception themselves, so an ExecutionException here carries a
            // Throwable that escaped those catches, such as an Error or a failure during cleanup.
            // Each one counts as a failure.
            Throwable workerFailure = null;
            for (var task : tasks) {
                try {
                    task.get();
                } catch (ExecutionException e) {
                    synchronized (operation) {
                        operation.failureCount++;
                    }
                    var cause = e.getCause();
                    // The first failure becomes the primary one and later ones are attached as
                    // suppressed. The identity check is needed because addSuppressed rejects the
                    // same instance.
                    if (workerFailure == null) {
                        workerFailure = cause;
                    } else if (workerFailure != cause) {
                        workerFailure.addSuppressed(cause);
                    }
                }
            }
            // Errors and Exceptions are rethrown unwrapped so the caller sees the original type.
            if (workerFailure instanceof Error error) {
                throw error;
            }
            if (workerFailure instanceof Exception exception) {
                throw exception;
            }
            if (workerFailure != null) {
                // Any other Throwable subclass is wrapped, because this method only declares
                // Exception.
                throw new Exception("Alert evaluation worker failed", workerFailure);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status before propagating, so the caller can still see it.
            Thread.currentThread().interrupt();
            throw e;
        } catch (RejectedExecutionException e) {
            if (!interrupted.get()) {
                throw e;
            }
            Thread.currentThread().interrupt();
            throw new InterruptedException("Alert evaluation was interrupted");
        } finally {
            // Runs on every exit, including normal completion. It cancels queued tasks, aborts
            // running ones and waits without a time limit, ignoring interrupts, so no worker
            // outlives this call.
            executor.shutdownNow();
            aborters.forEach(FutureAborter::abort);
            Uninterruptibles.awaitTerminationUninterruptibly(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        // Returns the number of agents for which at least one configuration applied results.
        return operation.evaluatedAgentCount;
    }

    /**
     * Reads the names of every infrastructure in a single read transaction.
     */
    private List<String> loadInfrastructureNames() throws Exception {
        try (Transaction tx = transactionService.beginRead()) {
            return infrasDAO.listUnsafe().stream().map(infra -> infra.name).toList();
        }
    }

    /**
     * If the infrastructure was removed after the names were listed, the method yields an empty
     * list instead of failing.
     */
    private List<String> loadSelectedAgentIds(String infraName) throws Exception {
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
            if (infra == null) {
                return List.of();
            }
            return agentsDAO.listForInfraUnsafe(infraName).stream().map(agent -> agent.id).toList();
        }
    }

    /**
     * Never throws: each failure is counted and logged, and an interrupt is re-asserted on the
     * thread. The finally block counts the agent as processed exactly once per call, including
     * early returns.
     */
    private void evaluateAgent(
            String infraName,
            String agentId,
            AlertLifecycleActor actor,
            @Nullable AuthCtx requester,
            MiraSchedulerService.AlertEvaluationMode mode,
            DamAlertEvaluationOperation operation
    ) {
        // Becomes true when any configuration's results were applied. It decides whether the agent
        // counts toward evaluatedAgentCount.
        boolean evaluationApplied = false;
        logger.infoV("Evaluating alerts for %s/%s mode=%s", infraName, agentId, mode);
        try {
            // Requester-driven runs work on a copy of the requester, check write permission on the
            // current infrastructure and agent, and reconcile only this agent's configurations
            // before evaluating.
            if (requester != null) {
                requester = Objects.requireNonNull(requester.deepCopy());
                try (Transaction tx = transactionService.beginRead()) {
                    var infra = infrasDAO.getOrNullUnsafe(infraName);
                    var agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
                    if (infra == null || agent == null) {
                        // A missing infrastructure or agent ends the evaluation quietly. The agent
                        // is still counted as processed but not as a failure.
                        return;
                    }
                    // A failure raised by the permission check reaches the outer catch and counts
                    // as one failure for the agent.
                    permissionsService.checkAgentWrite(requester, infra, agent);
                }

                // Reconciliation reports its failures through this list. Each one is counted and
                // logged, and evaluation then continues.
                var reconciliationFailures = new ArrayList<Exception>();
                alertConfigurationReconciliationService.reconcileAgentConfigurations(
                        infraName,
                        List.of(agentId),
                        reconciliationFailures
                );
                for (Exception e : reconciliationFailures) {
                    synchronized (operation) {
                        operation.failureCount++;
                    }
                    logger.warnV(e, "Failed to reconcile alert configurations for %s/%s", infraName, agentId);
                }
            }

            // A single run timestamp shared by the context and by any error record written for
            // this agent.
            Instant evaluationRunStartedAt = Instant.now();
            AgentEvaluationContext context;
            MiraGlobalAlertingSettings globalAlertingSettings;
            List<MiraAgentScope> scopes;
            // Context, global settings and scope configurations are read in one transaction, so
            // resolution works on a consistent snapshot after the transaction closes.
            try (Transaction tx = transactionService.beginRead()) {
                context = loadAgentEvaluationContext_T(infraName, agentId, requester, evaluationRunStartedAt);
                if (context == null) {
                    logger.infoV("Skipping alert evaluation for %s/%s: agent is inactive, unavailable or automatic evaluation is disabled", infraName, agentId);
                    return;
                }
                globalAlertingSettings = globalAlertingSettingsDAO.getUnsafe();
                scopes = configurationResolutionService.readScopeAlertConfigurationsUnsafe_T();
            }
            // Scope configurations are snapshotted against the agent's settings before resolution
            // merges them with the agent's and global settings.
            AlertConfigurationResolutionService.ResolvedConfigurations resolvedConfigurations = configurationResolutionService.resolveConfigurations(
                    context.infrastructure(),
                    context.agent(),
                    context.settings(),
                    globalAlertingSettings,
                    configurationResolutionService.snapshotScopeAlertConfigurations(scopes, context.settings())
            );

            for (AlertConfigurationResolutionService.ResolvedConfiguration configuration : resolvedConfigurations.enabledConfigurations()) {
                // Checked between configurations, so an interrupt stops the agent at a
                // configuration boundary.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Alert evaluation was interrupted");
                }
                // Declared outside the try block so that the failure handler can build an error
                // record from the previous window and tell whether results were computed.
                LatestAlertEvaluation previous = null;
                EvaluationResults results = null;
                // Tracks the current step, which is named in the failure log.
                String stage = "planning";
                try {
                    // Configurations that cannot be evaluated for this infrastructure or agent are
                    // skipped without counting a failure.
                    if (!configuration.canEvaluate(context.infrastructure(), context.agent())) {
                        continue;
                    }
                    if (configuration instanceof AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration) {
                        // Only metric configurations load their latest stored evaluation.
                        previous = alertingStateRepository.getLatestEvaluation(configuration.loc()).orElse(null);
                    }
                    // The previous evaluation is passed only in DUE mode. Other modes plan without
                    // it.
                    var plan = planEvaluation(context, configuration, mode == MiraSchedulerService.AlertEvaluationMode.DUE ? previous : null, mode);
                    stage = "loading observations";
                    var observations = loadObservations(context, plan);
                    stage = "evaluating the configuration";
                    var triggerResults = evaluateAlertConfiguration(context, plan, observations);
                    stage = "computing closure conditions";
                    results = computeClosureConditions(configuration, triggerResults);
                    stage = "persisting alert transitions";
                    var outcomes = updateAndSaveAlerts(context, configuration, results, mode, actor, operation);
                    // Recomputations blocked during persistence are collected on the operation.
                    operation.blockedRecomputations.addAll(outcomes.blockedRecomputations());
                    evaluationApplied |= outcomes.applied();
                    stage = "queuing reports";
                    // Reports are queued only after persistence returns its outcomes.
                    reporterService.enqueueReports(context, outcomes.reports());
                } catch (InterruptedException e) {
                    // Passed to the outer handler, which sets the interrupt flag again, so the
                    // worker's finally block stops the whole run.
                    throw e;
                } catch (Exception e) {
                    // An interrupt hidden as a cause of another exception, or a set interrupt
                    // flag, is treated as an interruption rather than as an evaluation failure.
                    if (Thread.currentThread().isInterrupted()
                            || ExceptionUtils.hasCauseOfClass(e, InterruptedException.class)) {
                        var interruption = new InterruptedException("Alert evaluation was interrupted");
                        interruption.initCause(e);
                        throw interruption;
                    }
                    logger.warnV(
                            e,
                            "Failed while %s for alert %s on %s/%s",
                            stage,
                            configuration.loc().configurationId,
                            infraName,
                            agentId
                    );
                    // Results are null when the failure happened before closure conditions
                    // finished. In that case an EVALUATION_ERROR record is stored, keeping the
                    // previous window start, end and timezone, or nulls when there is none. A
                    // later failure while persisting or queuing is only counted.
                    if (results == null) {
                        synchronized (operation) {
                            operation.failureCount++;
                        }
                        var unavailable = LatestAlertEvaluation.builder(
                                configuration.loc(),
                                evaluationRunStartedAt,
                                new AlertEvaluationStamp(
                                        configuration.snapshot(),
                                        previous == null ? null : previous.evaluationStamp().windowEndExclusive(),
                                        previous == null ? null : previous.evaluationStamp().monitoringTimezone(),
                                        evaluationRunStartedAt
                                )
                        )
                                .windowStartInclusive(previous == null ? null : previous.windowStartInclusive())
                                .unknownReason(LatestAlertEvaluation.UnknownReason.EVALUATION_ERROR)
                                .build();
                        // Only the unavailable field is set, so updateAndSaveAlerts records the
                        // error evaluation instead of applying results.
                        var outcomes = updateAndSaveAlerts(
                                context,
                                configuration,
                                new EvaluationResults(null, null, unavailable),
                                mode,
                                actor,
                                operation
                        );
                        evaluationApplied |= outcomes.applied();
                    } else {
                        synchronized (operation) {
                            operation.failureCount++;
                        }
                    }
                }
            }

            logger.infoV("Finished alert evaluation for %s/%s resultsApplied=%s", infraName, agentId, evaluationApplied);
        } catch (InterruptedException e) {
            // Restores the interrupt status, which the worker's finally block reads to stop the
            // other workers.
            Thread.currentThread().interrupt();
            logger.warnV(e, "Agent Management alert evaluation for %s/%s was interrupted", infraName, agentId);
        } catch (Exception e) {
            synchronized (operation) {
                operation.failureCount++;
            }
            logger.warnV(
                    e,
                    "Failed to evaluate Agent Management alerts for %s/%s",
                    infraName,
                    agentId
            );
        } finally {
            // Counters are updated together under the monitor, so processedAgentCount is never
            // lower than evaluatedAgentCount.
            synchronized (operation) {
                operation.processedAgentCount++;
                if (evaluationApplied) {
                    operation.evaluatedAgentCount++;
                }
            }
        }
    }

    /**
     * Chooses the evaluator by configuration subtype. Anything other than an agent-review
     * configuration is cast to a metric configuration, and any other type fails that cast during
     * planning.
     */
    private EvaluationPlan planEvaluation(
            AgentEvaluationContext context,
            AlertConfigurationResolutionService.ResolvedConfiguration configuration,
            @Nullable LatestAlertEvaluation previous,
            MiraSchedulerService.AlertEvaluationMode mode
    ) throws Exception {
        if (configuration instanceof AlertConfigurationResolutionService.ResolvedAgentReviewConfiguration review) {
            return new EvaluationPlan(agentReviewAlertEvaluationService.planEvaluation(review), null);
        }
        var metric = (AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration) configuration;
        // Metric planning gets the current time and the mode along with the previous evaluation.
        return new EvaluationPlan(null, timeBucketedMetricAlertEvaluationService.planEvaluation(context, metric, previous, Instant.now(), mode));
    }

    /**
     * The plan's non-null half decides which evaluator loads observations.
     */
    private LoadedObservations loadObservations(
            AgentEvaluationContext context,
            EvaluationPlan plan
    ) throws Exception {
        if (plan.review() != null) {
            return new LoadedObservations(agentReviewAlertEvaluationService.loadObservations(context.agent(), plan.review()), null);
        }
        return new LoadedObservations(null, timeBucketedMetricAlertEvaluationService.loadObservations(context, plan.metrics()));
    }

    /**
     * Review configurations are evaluated against the run start time, and metric configurations
     * against the agent context.
     */
    private EvaluationResults evaluateAlertConfiguration(
            AgentEvaluationContext context,
            EvaluationPlan plan,
            LoadedObservations observations
    ) {
        if (plan.review() != null) {
            return new EvaluationResults(agentReviewAlertEvaluationService.evaluateConfiguration(
                    plan.review(),
                    observations.review(),
                    context.evaluationRunStartedAt()
            ), null, null);
        }
        return new EvaluationResults(null, timeBucketedMetricAlertEvaluationService.evaluateConfiguration(
                context,
                plan.metrics(),
                observations.metrics()
        ), null);
    }

    /**
     * Closure conditions are computed by the evaluator that produced the results, and the result
     * group is kept as it is.
     */
    private EvaluationResults computeClosureConditions(
            AlertConfigurationResolutionService.ResolvedConfiguration configuration,
            EvaluationResults results
    ) {
        if (results.review() != null) {
            return new EvaluationResults(agentReviewAlertEvaluationService.computeClosureConditions(
                    (AlertConfigurationResolutionService.ResolvedAgentReviewConfiguration) configuration,
                    results.review()
            ), null, null);
        }
        return new EvaluationResults(null, timeBucketedMetricAlertEvaluationService.computeClosureConditions(results.metrics()), null);
    }

    /**
     * Does not throw. A persistence failure is logged and counted, or the interrupt flag is set
     * again, and the outcomes gathered so far are returned.
     */
    private AlertEvaluationApplicationResults updateAndSaveAlerts(
            AgentEvaluationContext context,
            AlertConfigurationResolutionService.ResolvedConfiguration configuration,
            EvaluationResults results,
            MiraSchedulerService.AlertEvaluationMode mode,
            AlertLifecycleActor actor,
            DamAlertEvaluationOperation operation
    ) {
        var outcomes = new AlertEvaluationApplicationResults();
        try {
            // Error records go through the application service with the configuration that is
            // current for the record's location and stamp.
            if (results.unavailable() != null) {
                var evaluation = results.unavailable();
                var currentConfiguration = applicationService.loadCurrentConfiguration(evaluation.loc(), evaluation.evaluationStamp());
                outcomes.add(applicationService.recordUnavailableEvaluation(evaluation, actor, true, true, currentConfiguration), evaluation, null);
                return outcomes;
            }
            if (results.review() != null) {
                agentReviewAlertApplicationService.applyEvaluationResult(results.review(), actor, outcomes);
            } else {
                timeBucketedMetricAlertApplicationService.applyEvaluationResults(context, results.metrics().results(), mode, actor, outcomes);
            }
        } catch (Exception e) {
            // An interruption is not counted as a failure. The interrupt flag is set again so the
            // caller's per-configuration check stops the agent.
            if (e instanceof InterruptedException
                    || Thread.currentThread().isInterrupted()
                    || ExceptionUtils.hasCauseOfClass(e, InterruptedException.class)) {
                Thread.currentThread().interrupt();
            } else {
                synchronized (operation) {
                    operation.failureCount++;
                }
            }
            logger.warnV(
                    e,
                    "Failed to persist alert evaluation %s for %s/%s",
                    configuration.loc().configurationId,
                    context.infrastructure().name,
                    context.agent().id
            );
        }
        // After a failure the outcomes can be empty or partial. Callers use applied() to decide
        // whether the agent counts as evaluated.
        return outcomes;
    }

    /**
     * Exactly one evaluator-specific plan/result group is non-null at each stage.
     */
    private record EvaluationPlan(
            AgentReviewAlertEvaluationService.@Nullable EvaluationPlan review,
            TimeBucketedMetricAlertEvaluationService.@Nullable EvaluationPlan metrics
    ) {
    }

    /**
     * Observations for the evaluator chosen by the plan. Only that evaluator's field is set.
     */
    private record LoadedObservations(
            AlertEvaluationEvidence.@Nullable AgentReviewResult review,
            TimeBucketedMetricAlertEvaluationService.@Nullable LoadedObservations metrics
    ) {
    }

    /**
     * Only the error path sets the unavailable field, and it leaves the other two null.
     */
    private record EvaluationResults(
            AgentReviewAlertEvaluationService.@Nullable Result review,
            TimeBucketedMetricAlertEvaluationService.@Nullable EvaluatedConfiguration metrics,
            @Nullable LatestAlertEvaluation unavailable
    ) {
    }

    /**
     * Loads the agent-wide context only.
     *
     * Returns null when the infrastructure or agent is missing, the agent is inactive,
     * or automatic evaluation is disabled for a run without a requester.
     */
    private @Nullable AgentEvaluationContext loadAgentEvaluationContext_T(
            String infraName,
            String agentId,
            @Nullable AuthCtx requester,
            Instant evaluationRunStartedAt
    ) throws Exception {
        // Settings are read first. A run with a requester ignores the automatic-evaluation switch.
        MiraSettings settings = miraSettingsDAO.getUnsafe();
        if (requester == null && !settings.alertEvaluationEnabled) {
            return null;
        }
        AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
        if (infra == null) {
            return null;
        }
        KnownAgent agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
        // Agents whose monitoring state is inactive get no context, and evaluateAgent logs a skip.
        if (agent == null || AlertConfigurationResolutionService.isInactiveMonitoringState(agent)) {
            return null;
        }
        return new AgentEvaluationContext(infra, agent, settings, evaluationRunStartedAt);
    }

    /**
     * Logger for the evaluation run. Worker threads also copy its output to the alerting log file.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.evaluation");
}
