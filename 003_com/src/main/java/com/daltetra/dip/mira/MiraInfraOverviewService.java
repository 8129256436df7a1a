/*
 * Fills an infrastructure summary with agent counts and three health sections: agent scan, log
 * fetch and uptime tests. populate loads runtime statuses once, only for agents with log fetch or
 * uptime tests configured, and both feature sections read from that map. Each feature section
 * counts supported, configured and failed agents. It then chooses a display status by priority
 * (failed, then running, then succeeded) with the latest timestamp in that category. The health
 * issue count adds 1 for a failed scan to the failed-agent counts of both features.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraInfraOverviewService {
  @Autowired private MiraOperationsRegistry operationsRegistry;
  @Autowired private MiraSchedulerService schedulerService;
  @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;

  /**
   * Counters in the summary are incremented rather than reset, so the summary must start with
   * zeroed sections; populating it twice double-counts.
   */
  public void populate(@NonNull AbstractMiraInfra infra, @NonNull MiraInfraSummary summary,
                       @NonNull List<MiraAgentSummary> agents) throws Exception {
    summary.agentCount = agents.size();
    // DISCOVERED and MANAGED are the same states that isActiveMonitoringState treats as monitored.
    summary.hasNonDeletableAgents = agents.stream()
            .anyMatch(
                    agent -> agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED);
    // Loaded once and shared, so each agent's status is fetched at most once per call.
    Map<String, MiraAgentRuntimeStatus> runtimeStatuses = loadRuntimeStatuses(infra.name, agents);
    populateAgentScan(infra, summary);
    populateLogFetch(summary, agents, runtimeStatuses);
    populateUptimeTests(summary, agents, runtimeStatuses);
    // With no agents, healthIssueCount keeps its prior value even if the last scan failed.
    // Example: a failed scan, 2 log-fetch failures and 1 uptime failure give 4.
    if (summary.agentCount > 0) {
      summary.healthIssueCount = (summary.agentScan.displayStatus == MiraInfraSummary.RunHealthStatus.FAILED ? 1 : 0) +
              summary.logFetch.failedAgentCount +
              summary.uptimeTests.failedAgentCount;
    }
  }

  private void populateAgentScan(@NonNull AbstractMiraInfra infra, @NonNull MiraInfraSummary summary) {
    // Set even when no scan has run. With no operation snapshot, the display status and timestamp
    // keep their defaults.
    summary.agentScan.scheduled = schedulerService.isInfraScanScheduleConfigured(infra);
    DamOperation latestScan = operationsRegistry.getLatestInfraScanOperationSnapshot(infra.name);
    if (latestScan == null) {
      return;
    }
    summary.agentScan.displayStatus = toRunHealthStatus(latestScan.status);
    summary.agentScan.displayTimestamp = getOperationTimestamp(latestScan);
  }

  /**
   * Agents with neither feature configured are never looked up, and agents with no stored status
   * are left out of the map. Callers treat a missing entry as no data.
   */
  private Map<String, MiraAgentRuntimeStatus> loadRuntimeStatuses(String infraName,
                                                                  List<MiraAgentSummary> agents) {
    Map<String, MiraAgentRuntimeStatus> statuses = new HashMap<>();
    for (MiraAgentSummary agent : agents) {
      if (!isLogFetchConfigured(agent) && !isUptimeTestConfigured(agent)) {
        continue;
      }
      MiraAgentRuntimeStatus status = runtimeStatusService.getOrNull(infraName, agent.id);
      if (status != null) {
        statuses.put(agent.id, status);
      }
    }
    return statuses;
  }

  private void populateLogFetch(@NonNull MiraInfraSummary summary,
                                @NonNull List<MiraAgentSummary> agents,
                                Map<String, MiraAgentRuntimeStatus> runtimeStatuses) {
    long latestFailureTimestamp = 0;
    long latestRunningTimestamp = 0;
    long latestSuccessTimestamp = 0;
    for (MiraAgentSummary agent : agents) {
      // Supported only needs no disabled reason, whatever the agent's state. Configured adds the
      // further checks in isLogFetchConfigured, so configured never exceeds supported.
      if (agent.logFetchDisabledReason == null) {
        summary.logFetch.supportedAgentCount++;
      }
      if (!isLogFetchConfigured(agent)) {
        continue;
      }
      summary.logFetch.configuredAgentCount++;
      MiraAgentRuntimeStatus status = runtimeStatuses.get(agent.id);
      if (status == null || status.logFetchStatus == null) {
        continue;
      }
      long timestamp = status.logFetchTimestamp;
      // Only FAILED adds to the failed count. NOT_RUN falls to default and contributes no
      // timestamp.
      switch (toRunHealthStatus(status.logFetchStatus)) {
        case FAILED:
          summary.logFetch.failedAgentCount++;
          latestFailureTimestamp = Math.max(latestFailureTimestamp, timestamp);
          break;
        case RUNNING:
          latestRunningTimestamp = Math.max(latestRunningTimestamp, timestamp);
          break;
        case SUCCEEDED:
          latestSuccessTimestamp = Math.max(latestSuccessTimestamp, timestamp);
          break;
        default:
          break;
      }
    }
    applyDisplayStatus(summary.logFetch,
                       latestFailureTimestamp,
                       latestRunningTimestamp,
                       latestSuccessTimestamp);
  }

  /**
   * Uptime tests have no running category, since only SUCCEEDED and FAILED are tallied in the
   * second pass.
   */
  private void populateUptimeTests(@NonNull MiraInfraSummary summary,
                                   @NonNull List<MiraAgentSummary> agents,
                                   Map<String, MiraAgentRuntimeStatus> runtimeStatuses) {
    for (MiraAgentSummary agent : agents) {
      if (agent.canaryQueriesSupported) {
        summary.uptimeTests.supportedAgentCount++;
      }
      if (!isUptimeTestConfigured(agent)) {
        continue;
      }
      summary.uptimeTests.configuredAgentCount++;
    }
    // With nothing configured, the second pass is skipped and the section stays NOT_RUN.
    if (summary.uptimeTests.configuredAgentCount == 0) {
      return;
    }
    long latestFailureTimestamp = 0;
    long latestSuccessTimestamp = 0;
    for (MiraAgentSummary agent : agents) {
      if (!isUptimeTestConfigured(agent)) {
        continue;
      }
      MiraAgentRuntimeStatus status = runtimeStatuses.get(agent.id);
      if (status == null || status.uptimeStatus == null) {
        continue;
      }
      long timestamp = status.uptimeTimestamp;
      switch (status.uptimeStatus) {
        case SUCCEEDED:
          latestSuccessTimestamp = Math.max(latestSuccessTimestamp, timestamp);
          break;
        case FAILED:
          summary.uptimeTests.failedAgentCount++;
          latestFailureTimestamp = Math.max(latestFailureTimestamp, timestamp);
          break;
        default:
          break;
      }
    }
    // The running timestamp is passed as 0, so this section can never display RUNNING.
    applyDisplayStatus(summary.uptimeTests, latestFailureTimestamp, 0, latestSuccessTimestamp);
  }

  private boolean isLogFetchConfigured(@NonNull MiraAgentSummary agent) {
    // All four checks must hold; a null or blank target dataset id excludes the agent.
    return isActiveMonitoringState(agent) &&
            agent.logFetchDisabledReason == null &&
            agent.scheduledLogFetchEnabled &&
            StringUtils.isNotBlank(agent.targetDatasetId);
  }

  private boolean isUptimeTestConfigured(@NonNull MiraAgentSummary agent) {
    return isActiveMonitoringState(agent) && agent.canaryQueriesSupported && agent.includeInCanaryScan;
  }

  private boolean isActiveMonitoringState(@NonNull MiraAgentSummary agent) {
    return agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED;
  }

  /**
   * Failure wins regardless of timestamps. Example: one agent failed at 100 and another succeeded
   * at 200 gives FAILED with timestamp 100. If nothing failed and the other timestamps are 0, the
   * section keeps its existing status.
   */
  private void applyDisplayStatus(MiraInfraSummary.@NonNull AgentFeatureHealth health,
                                  long latestFailureTimestamp,
                                  long latestRunningTimestamp,
                                  long latestSuccessTimestamp) {
    if (health.failedAgentCount > 0) {
      health.displayStatus = MiraInfraSummary.RunHealthStatus.FAILED;
      health.displayTimestamp = latestFailureTimestamp;
    }
    else if (latestRunningTimestamp > 0) {
      health.displayStatus = MiraInfraSummary.RunHealthStatus.RUNNING;
      health.displayTimestamp = latestRunningTimestamp;
    }
    else if (latestSuccessTimestamp > 0) {
      health.displayStatus = MiraInfraSummary.RunHealthStatus.SUCCEEDED;
      health.displayTimestamp = latestSuccessTimestamp;
    }
  }

  /**
   * QUEUED counts as running and ABORTED as failed. The switch has no default branch, so every
   * constant must be listed for it to compile.
   */
  private MiraInfraSummary.RunHealthStatus toRunHealthStatus(@Nullable DamOperationStatus status) {
    if (status == null) {
      return MiraInfraSummary.RunHealthStatus.NOT_RUN;
    }
    return switch (status) {
      case QUEUED, RUNNING -> MiraInfraSummary.RunHealthStatus.RUNNING;
      case FINISHED, FINISHED_WITH_WARNINGS -> MiraInfraSummary.RunHealthStatus.SUCCEEDED;
      case FAILED, ABORTED -> MiraInfraSummary.RunHealthStatus.FAILED;
    };
  }

  /**
   * Same mapping for agent runtime statuses; a null status becomes NOT_RUN rather than being
   * ignored.
   */
  private MiraInfraSummary.RunHealthStatus toRunHealthStatus(MiraAgentRuntimeStatus.RuntimeStatus status) {
    if (status == null) {
      return MiraInfraSummary.RunHealthStatus.NOT_RUN;
    }
    return switch (status) {
      case RUNNING -> MiraInfraSummary.RunHealthStatus.RUNNING;
      case SUCCEEDED -> MiraInfraSummary.RunHealthStatus.SUCCEEDED;
      case FAILED -> MiraInfraSummary.RunHealthStatus.FAILED;
      case NOT_RUN -> MiraInfraSummary.RunHealthStatus.NOT_RUN;
    };
  }

  /**
   * Prefers the end time, then the start time, then the queued time. For example, a running
   * operation with start 500 and end 0 shows 500.
   */
  private long getOperationTimestamp(@NonNull DamOperation operation) {
    if (operation.endTimestamp > 0) {
      return operation.endTimestamp;
    }
    if (operation.startTimestamp > 0) {
      return operation.startTimestamp;
    }
    return operation.queuedTimestamp;
  }
}
