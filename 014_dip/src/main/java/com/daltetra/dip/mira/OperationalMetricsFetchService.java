/*
 * Queues and runs operational metrics fetches for one agent of an infra as local futures, with at
 * most one current operation per infra and agent pair. A request first tries to attach to the
 * current operation, then validates the agent in a read transaction, then re-checks and registers
 * a queued operation inside the scheduler's synchronized section before starting an
 * OperationalMetricsFetchThread. The thread waits for an infra execution slot, validates again,
 * runs the infra's fetcher, records post-actions and writes a report, or records the failure. Its
 * finally blocks write a fallback report, release the slot, update runtime status and complete the
 * operation, in that order.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperationalMetricsFetchService {
  @Autowired private TransactionService transactionService;
  @Autowired private MiraInfrasDAO infrasDAO;
  @Autowired private MiraAgentsDAO agentsDAO;
  @Autowired private MiraOperationsRegistry miraOperationsRegistry;
  @Autowired private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
  @Autowired private MiraSchedulerService miraSchedulerService;
  @Autowired private MiraOperationArtifactsService miraOperationArtifactsService;
  @Autowired private MiraLogsService miraLogsService;
  @Autowired private FutureHistoryService futureHistoryService;
  @Autowired private AgentFetchPostActionsService agentFetchPostActionsService;
  @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
  @Autowired private MiraSettingsService miraSettingsService;

  /**
   * Manual variant with no scheduled batch id; it delegates to the full overload.
   */
  public @NonNull FetchLaunch queueOperationalMetricsFetch(
      @NonNull AuthCtx owner,
      @NonNull String infraName,
      @NonNull String agentId)
      throws Exception {
    return queueOperationalMetricsFetch(owner, infraName, agentId, DamOperationTriggerType.MANUAL, null);
  }

  /**
   * Returns either the operation already current for this infra and agent, with
   * attachedToExistingOperation true, or a newly queued one. Validation runs outside the
   * synchronized section and admission runs inside it, so the registry is checked twice.
   */
  public @NonNull FetchLaunch queueOperationalMetricsFetch(
      @NonNull AuthCtx owner,
      @NonNull String infraName,
      @NonNull String agentId,
      @NonNull DamOperationTriggerType triggerType,
      @Nullable String scheduledFetchBatchId)
      throws Exception {
    // Routes log lines from this thread to the infra and agent logs until the request returns.
    try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId)) {
      // Fast path: if an operation is already current, it is returned without reading the infra or
      // agent and without checking that the fetch is still supported.
      FetchLaunch existing =
          miraSchedulerService.doSynchronizedOperation(
              () -> {
                DamOperationalMetricsFetchOperation current =
                    miraOperationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId);
                return current == null
                    ? null
                    : new FetchLaunch(current, getAttachedResponse(current), true);
              });
      if (existing != null) {
        return existing;
      }

      // Runs outside the synchronized section so the read transaction does not hold the scheduler
      // lock. Another request can register an operation in the meantime, which is why admission
      // checks the registry again.
      QueueConfiguration configuration = prepareQueueOperationalMetricsFetch(infraName, agentId);
      try {
        return miraSchedulerService.doSynchronizedOperation(
            () -> queueOperationalMetricsFetchUnderAdmission(
                owner,
                infraName,
                agentId,
                triggerType,
                scheduledFetchBatchId,
                configuration));
      } catch (Exception e) {
        // Refreshes the agent's runtime status when admission throws, then rethrows the original
        // exception.
        runtimeStatusService.refreshStatus(infraName, agentId);
        throw e;
      }
    }
  }

  /**
   * Carries the values read in the validation transaction into the synchronized section, so
   * admission does not need a transaction of its own.
   */
  record QueueConfiguration(int maxParallelOperations, String infraDisplayName) {
  }

  /**
   * Throws when the infra refuses an operational metrics fetch for this agent. Otherwise it
   * returns the infra's parallelism limit and display name.
   */
  QueueConfiguration prepareQueueOperationalMetricsFetch(
      @NonNull String infraName,
      @NonNull String agentId)
      throws Exception {
    try (Transaction ignoredRead = transactionService.beginRead()) {
      AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
      KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
      if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
        throw ErrorContext.iaef(
            "Operational metrics fetch is not supported for agent %s on infra %s",
            KnownAgent.describeAgent(agent),
            infraName);
      }
      return new QueueConfiguration(infra.getMaxParallelOperations(), infra.getDisplayName());
    }
  }

  /** Called from within {@code miraSchedulerService.doSynchronizedOperation}. */
  @NonNull FetchLaunch queueOperationalMetricsFetchUnderAdmission(
      @NonNull AuthCtx owner,
      @NonNull String infraName,
      @NonNull String agentId,
      @NonNull DamOperationTriggerType triggerType,
      @Nullable String scheduledFetchBatchId,
      QueueConfiguration configuration)
      throws Exception {
    logger.infoV("Received %s Agent Management operational metrics fetch request for %s/%s", triggerType, infraName, agentId);

    // Second registry check. Two callers can both miss the fast path, and only the first to enter
    // the synchronized section creates an operation; the second attaches to it here.
    DamOperationalMetricsFetchOperation currentOperation =
        miraOperationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId);
    if (currentOperation != null) {
      logger.infoV(
          "Operational metrics fetch request for %s/%s attached to existing operation %s",
          infraName,
          agentId,
          currentOperation.operationId);
      return new FetchLaunch(currentOperation, getAttachedResponse(currentOperation), true);
    }

    int maxParallelOperations = configuration.maxParallelOperations();
    String infraDisplayName = configuration.infraDisplayName();
    // Pushes the infra's current parallelism limit to the concurrency service before the operation
    // is queued. The same value is also handed to the thread for slot acquisition.
    miraExecutionConcurrencyService.updateInfraConcurrency(infraName, maxParallelOperations);

    DamOperationalMetricsFetchOperation operation =
        miraOperationsRegistry.createQueuedOperationalMetricsFetchOperation(
            owner,
            infraName,
            agentId,
            triggerType,
            scheduledFetchBatchId);
    // Stored on the operation for payload text; buildFetchPayload falls back to infraName when
    // this is blank.
    operation.infraDisplayName = infraDisplayName;
    logger.infoV(
        "Queued Agent Management operational metrics fetch operation %s for %s/%s",
        operation.operationId,
        infraName,
        agentId);

    FutureResponse<Void> response;
    try {
      // The future history key ties the started future to the operation, so getAttachedResponse
      // can later find its last response.
      response =
          futureHistoryService.startLocalFuture(
              operation.futureHistoryKey,
              new OperationalMetricsFetchThread(owner, infraName, agentId, operation, maxParallelOperations));
    } catch (Exception e) {
      logger.errorV(
          e,
          "Failed to start Agent Management operational metrics fetch operation %s for %s/%s",
          operation.operationId,
          infraName,
          agentId);
      // A start failure both fails and completes the operation, as the thread's own terminal path
      // does, before rethrowing.
      miraOperationsRegistry.failOperation(
          operation,
          "Operational metrics fetch failed to start: " + ExceptionUtils.getMessageWithCauses(e));
      miraOperationsRegistry.completeOperation(operation);
      throw e;
    }

    // Three outcomes: hasResult true means the future already ran, no result and no job id means
    // it never started, and otherwise it is running under jobId.
    if (!response.hasResult) {
      if (response.jobId == null) {
        miraOperationsRegistry.failOperation(operation, "Operational metrics fetch failed to start");
        miraOperationsRegistry.completeOperation(operation);
        // The operation is failed and completed before the exception, matching the catch block
        // above.
        throw new IllegalStateException("Operational metrics fetch failed to start");
      }
      // Only the submitted-job response is enriched here; a synchronous result is returned as
      // startLocalFuture produced it.
      response = enrichResponse(response, operation, false);
      logger.infoV(
          "Submitted Agent Management operational metrics fetch operation %s as future job %s",
          operation.operationId,
          response.jobId);
    } else {
      logger.infoV(
          "Agent Management operational metrics fetch operation %s completed synchronously",
          operation.operationId);
    }
    return new FetchLaunch(operation, response, false);
  }

  /**
   * attachedToExistingOperation tells callers whether they joined a fetch started by someone else
   * or started this one.
   */
  public record FetchLaunch(
      @NonNull DamOperationalMetricsFetchOperation operation,
      @NonNull FutureResponse<Void> response,
      boolean attachedToExistingOperation) {
  }

  /**
   * Background body of one fetch. It captures the parallelism limit read at queue time rather than
   * reading it again.
   */
  class OperationalMetricsFetchThread extends FutureHistoryService.HistoryFutureThread<Void> {
    private final @NonNull String infraName;
    private final @NonNull String agentId;
    private final @NonNull DamOperationalMetricsFetchOperation operation;
    private final int maxParallelOperations;

    OperationalMetricsFetchThread(
        @NonNull AuthCtx owner,
        @NonNull String infraName,
        @NonNull String agentId,
        @NonNull DamOperationalMetricsFetchOperation operation,
        int maxParallelOperations) {
      super(owner);
      this.infraName = infraName;
      this.agentId = agentId;
      this.operation = operation;
      this.maxParallelOperations = maxParallelOperations;
    }

    @Override
    public Void compute() throws Exception {
      try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId)) {
        // Left null until acquired, so the finally block releases a slot only if one was actually
        // taken.
        AutoCloseableLock executionSlot = null;
        KnownAgent agent = null;
        try {
          logger.infoV(
              "Waiting for an execution slot for Agent Management operational metrics fetch operation %s on infra %s",
              operation.operationId,
              infraName);
          // The "Queued" progress state is shown only while waiting for a slot and is popped once
          // the slot is obtained.
          try (FutureProgress.AutocloseableFutureProgressState ignoredState =
              FutureProgress.pushAutoCloseableState("Queued")) {
            // May block until another operation on the same infra releases its slot. An interrupt
            // here goes to the InterruptedException handler.
            executionSlot =
                miraExecutionConcurrencyService.acquireInfraExecutionSlot(infraName, maxParallelOperations);
          }

          // Marked running only after a slot is held, so queued and running operations can be told
          // apart.
          miraOperationsRegistry.markOperationRunning(operation);
          logger.infoV(
              "Starting Agent Management operational metrics fetch operation %s for %s/%s",
              operation.operationId,
              infraName,
              agentId);

          AbstractMiraInfra infra;
          // Validates again because the agent or infra may have changed while the operation waited
          // in the queue.
          try (Transaction ignoredRead = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
              throw ErrorContext.iaef(
                      "Operational metrics fetch is not supported for agent %s on infra %s",
                      KnownAgent.describeAgent(agent),
                      infraName);
            }
          }
          // Uses the owner captured by the future thread, the AuthCtx given at queue time.
          DSSAuthCtx owner = getOwner();
          DamOperationalMetricsFetchResult result =
              fetchOperationalMetrics(owner, infra, agent);
          // Post-actions are recorded before the status and report are set, so a failure here
          // sends the operation down the error path.
          agentFetchPostActionsService.recordFetchDone(
              infra,
              agent,
              AgentFetchPostActionsService.FetchActionKind.OPERATIONAL_METRICS,
              null,
              result,
              operation);

          // Any warning downgrades the status, so an empty warnings list is the only way to reach
          // FINISHED.
          operation.status =
              result.warnings.isEmpty()
                  ? DamOperationStatus.FINISHED
                  : DamOperationStatus.FINISHED_WITH_WARNINGS;
          String reportPath =
              miraOperationArtifactsService.writeOperationalMetricsFetchResult(operation, result);
          miraOperationsRegistry.finishOperationalMetricsFetchOperation(operation, reportPath);
          logger.infoV(
              "Completed Agent Management operational metrics fetch operation %s for %s/%s",
              operation.operationId,
              infraName,
              agentId);
          return null;
        } catch (InterruptedException e) {
          logger.warnV(
              e,
              "Agent Management operational metrics fetch operation %s for %s/%s was interrupted",
              operation.operationId,
              infraName,
              agentId);
          agentFetchPostActionsService.recordFetchFailed(operation.scheduledFetchBatchId,
              agentId,
              AgentFetchPostActionsService.FetchActionKind.OPERATIONAL_METRICS,
              "Operational metrics fetch was invalidated because its agent was reset or deleted");
          miraOperationsRegistry.abortOperation(operation, "Operational metrics fetch aborted");
          throw e;
        } catch (Exception e) {
          logger.errorV(
              e,
              "Agent Management operational metrics fetch operation %s for %s/%s failed",
              operation.operationId,
              infraName,
              agentId);
          agentFetchPostActionsService.recordFetchFailed(operation.scheduledFetchBatchId,
              agentId,
              AgentFetchPostActionsService.FetchActionKind.OPERATIONAL_METRICS,
              "Operational metrics fetch failed: " + ExceptionUtils.getMessageWithCauses(e));
          miraOperationsRegistry.failOperation(
              operation,
              "Operational metrics fetch failed: " + ExceptionUtils.getMessageWithCauses(e));
          throw e;
        } finally {
          // Make sure a report exists even when the fetch did not complete
          if (StringUtils.isBlank(operation.reportPath)) {
            try {
              String reportPath =
                  miraOperationArtifactsService.writeOperationalMetricsFetchResult(
                      operation,
                      buildOperationalMetricsFetchResult());
              miraOperationsRegistry.attachOperationalMetricsFetchReportPath(operation, reportPath);
            } catch (Exception writeError) {
              logger.errorV(
                  writeError,
                  "Failed to persist terminal Agent Management operational metrics fetch report for %s/%s/%s",
                  infraName,
                  agentId,
                  operation.operationId);
            }
          }
          // Released after the fallback report is written, so a slot is held until this
          // operation's artifacts are in place.
          if (executionSlot != null) {
            executionSlot.close();
          }
          // Runs after every terminal status assignment above, so runtime status sees the final
          // value.
          updateRuntimeStatus(operation);
        }
      } finally {
        // Outer finally: the operation is completed even when log setup, slot handling or the
        // inner finally throws.
        miraOperationsRegistry.completeOperation(operation);
      }
    }

    @Override
    public @NonNull FuturePayload getPayload() {
      // Adds the live status to the common payload, unlike enrichResponse, which also adds the
      // attached flag.
      return buildFetchPayload(operation).withExtra("operationStatus", operation.status.name());
    }
  }

  private void updateRuntimeStatus(@NonNull DamOperationalMetricsFetchOperation operation) {
    runtimeStatusService.updateOperationalMetricsFetchStatus(
        operation,
        operation.status);
  }

  /**
   * The display text prefers the infra's display name and falls back to its internal name; the
   * extras identify the operation for consumers of the payload.
   */
  private @NonNull FuturePayload buildFetchPayload(@NonNull DamOperationalMetricsFetchOperation operation) {
    return FuturePayload.newSimple(
            "mira_operational_metrics_api_fetch",
            "Fetch Agent Management operational metrics from API for "
                + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName)
                + "/"
                + operation.agentId)
        .withExtra("infraName", operation.infraName)
        .withExtra("agentId", operation.agentId)
        .withExtra("operationId", operation.operationId);
  }

  /**
   * Empty result used only as the fallback report content.
   */
  private @NonNull DamOperationalMetricsFetchResult buildOperationalMetricsFetchResult() {
    return new DamOperationalMetricsFetchResult();
  }

  private @NonNull DamOperationalMetricsFetchResult fetchOperationalMetrics(
      @NonNull AuthCtx owner,
      @NonNull AbstractMiraInfra infra,
      @NonNull KnownAgent agent)
      throws Exception {
    // Settings are read in their own auto transaction, outside the read transaction the caller has
    // already closed.
    MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
    ScheduleBaseOperationalMetricsFetcher fetcher = infra.startOperationalMetricsFetch(owner, agent);
    // The fetcher comes from the infra rather than the Spring context, so its dependencies are
    // injected here before use.
    SpringUtils.getInstance().autowire(fetcher);
    // Timezone and week start day decide how the fetcher computes metrics; fetchAndWrite both
    // fetches and persists them.
    fetcher.setMetricsComputationSettings(settings.timezone, settings.metricsWeekStartDay);
    return fetcher.fetchAndWrite();
  }

  /**
   * Rebuilds a response for an attaching caller from the future history's last recorded response.
   */
  private @NonNull FutureResponse<Void> getAttachedResponse(@NonNull DamOperationalMetricsFetchOperation operation) {
    FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
    if (item != null && item.lastResponse != null) {
      @SuppressWarnings("unchecked")
      FutureResponse<Void> response = (FutureResponse<Void>) JSON.deepCopy(item.lastResponse);
      return enrichResponse(response, operation, true);
    }
    // An operation that is current but has no history response is treated as an error instead of
    // returning an empty response.
    throw new IllegalStateException("Missing Agent Management future history for operational metrics fetch operation " + operation.operationId);
  }

  private @NonNull FutureResponse<Void> enrichResponse(
      @NonNull FutureResponse<Void> response,
      @NonNull DamOperationalMetricsFetchOperation operation,
      boolean attachedToExistingOperation) {
    // Replaces whatever payload the future recorded with one carrying the current status and the
    // attached flag.
    response.payload =
        buildFetchPayload(operation)
            .withExtra("attachedToExistingOperation", attachedToExistingOperation)
            .withExtra("operationStatus", operation.status.name());
    // Keeps an existing job display name and fills in the payload's display name only when it is
    // blank.
    if (StringUtils.isBlank(response.jobDisplayName)) {
      response.jobDisplayName = response.payload.displayName;
    }
    return response;
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.mira.operational-metrics-fetch");
}
