/*
 * Promotes discovered agents to managed ones, enabling each monitoring capability their
 * infrastructure supports, and starts initial monitoring. For each agent id, a write transaction
 * run as the owner checks that the agent is still DISCOVERED, sets the log fetch, operational
 * metrics and canary flags from the infra, marks it MANAGED, adds the change to a history batch
 * and commits. Log dataset setup or validation follows outside that transaction. After all agents
 * are processed, initial log fetches are queued and one canary run is started for the collected
 * ids. Failures at any stage become warnings in the result rather than exceptions.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomaticAgentMonitoringService {

	private static final DKULogger logger = DKULogger.getLogger("dku.mira");

	@Autowired private TransactionService transactionService;
	@Autowired private MiraInfrasDAO infrasDAO;
	@Autowired private MiraAgentsDAO agentsDAO;
	@Autowired private LogFetchDatasetSetupService logFetchDatasetSetupService;
	@Autowired private LogFetchService logFetchService;
	@Autowired private CanaryRunService canaryRunService;
	@Autowired private AgentHistoryAppendService agentHistoryAppendService;

	/**
	 * Returned to the caller. It lists agents whose state change committed, plus one warning text
	 * per failure, even for agents that are also listed as configured.
	 */
	@UIModel
	public static class MonitoringSetupResult {
		public List<String> configuredAgentIds = new ArrayList<>();
		public List<String> warnings = new ArrayList<>();
	}

	public @NonNull MonitoringSetupResult setupDiscoveredAgents(
			@NonNull AuthCtx owner,
			@NonNull String infraName,
			@NonNull List<String> agentIds,
			@NonNull AgentHistoryTrigger historyTrigger,
			@NonNull DamOperationTriggerType operationTrigger,
			@Nullable String historyUpdaterLogin,
			@Nullable String operationId
	) {
		var result = new MonitoringSetupResult();
		// Only agents whose log dataset step succeeded are queued for a first fetch. The canary
		// set keeps input order for the single canary run.
		var logFetchAgentIds = new ArrayList<String>();
		var canaryAgentIds = new LinkedHashSet<String>();

		// The outer catch isolates each agent, so one failure never stops the rest of the list.
		for (var agentId : agentIds) {
			try {
				boolean logFetchEnabled;
				boolean canaryEnabled;

				try (var t = transactionService.beginWriteAsLoggedInUser(owner)) {
					var infra = infrasDAO.getMandatory(infraName);
					var agent = agentsDAO.getMandatory(infraName, agentId);
					// Rejects an agent that changed state since discovery. For example, an id
					// repeated in agentIds fails here on its second pass and only adds a warning.
					if (agent.state != KnownAgent.State.DISCOVERED) {
						throw new IllegalStateException("Agent is no longer eligible for monitoring setup");
					}

					// The deep copy keeps the pre-change state for the history entry, since the
					// lines below mutate agent in place.
					var previousAgent = JSON.deepCopy(agent);
					agent.scheduledLogFetchEnabled = infra.canStartLogFetchForAgent(agent);
					agent.scheduledOperationalMetricsFetchEnabled = infra.supportsOperationalMetricsFetchForAgent(agent);
					agent.includeInCanaryScan = infra.supportsCanaryQueriesForAgent(agent);

					// Refuses to mark an agent MANAGED when nothing could monitor it. A null
					// includeInCanaryScan counts as off, and throwing here means save and commit
					// are never reached.
					if (!(agent.scheduledLogFetchEnabled ||
							agent.scheduledOperationalMetricsFetchEnabled ||
							Boolean.TRUE.equals(agent.includeInCanaryScan))) {
						throw new IllegalStateException("No supported monitoring capability is available");
					}

					agent.state = KnownAgent.State.MANAGED;
					agentsDAO.save(agent);

					// The batch is created inside the transaction with the trigger, login and
					// operation id, then receives the before and after states of the agent.
					var historyBatch = agentHistoryAppendService.newBatchAfterCommit(historyTrigger, historyUpdaterLogin, operationId);
					historyBatch.add(previousAgent, agent);

					logFetchEnabled = agent.scheduledLogFetchEnabled;
					canaryEnabled = Boolean.TRUE.equals(agent.includeInCanaryScan);
					t.commit("Enable monitoring for discovered Mira agent " + infraName + "/" + agentId);
				}

				// Reached only after the commit succeeded. Later warnings for this agent do not
				// remove it from this list.
				result.configuredAgentIds.add(agentId);

				var logFetchDatasetConfigured = false;
				if (logFetchEnabled) {
					try {
						setupOrValidateLogDataset(
								owner,
								infraName,
								agentId,
								historyTrigger,
								historyUpdaterLogin,
								operationId
						);
						logFetchDatasetConfigured = true;
					} catch (Exception e) {
						// A dataset failure is kept as a warning and does not undo the committed
						// MANAGED state or flags. It only keeps the agent out of the initial log
						// fetch, while its canary participation is unaffected.
						var warning = String.format(
								"Fetched logs setup failed for agent %s: %s",
								agentId,
								StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName())
						);
						result.warnings.add(warning);
						logger.errorV(
								e,
								"%s on infrastructure %s; agent-level monitoring flags remain enabled",
								warning,
								infraName
						);
					}
				}

				if (logFetchDatasetConfigured) {
					logFetchAgentIds.add(agentId);
				}
				if (canaryEnabled) {
					canaryAgentIds.add(agentId);
				}
			} catch (Exception e) {
				var warning = String.format(
						"Monitoring setup failed for agent %s: %s",
						agentId,
						StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName())
				);
				result.warnings.add(warning);
				logger.errorV(e, "%s on infrastructure %s", warning, infraName);
			}
		}

		// Runs after the loop, so every state change is committed before any fetch is queued. Each
		// failed queueing adds its own warning.
		for (var agentId : logFetchAgentIds) {
			try {
				logFetchService.queueLogFetch(owner, infraName, agentId, operationTrigger, null);
			} catch (Exception e) {
				var warning = String.format(
						"Initial log fetch failed for monitored agent %s: %s",
						agentId,
						StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName())
				);
				result.warnings.add(warning);
				logger.errorV(e, "%s on infrastructure %s", warning, infraName);
			}
		}

		// One run covers every canary agent. If it fails, a single warning is added without agent
		// ids.
		if (!canaryAgentIds.isEmpty()) {
			try {
				canaryRunService.startConfiguredCanaryRun(owner, infraName, canaryAgentIds, operationTrigger);
			} catch (Exception e) {
				var warning = String.format(
						"Initial uptime tests failed for monitored agents: %s",
						StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName())
				);
				result.warnings.add(warning);
				logger.errorV(e, "%s on infrastructure %s", warning, infraName);
			}
		}

		return result;
	}

	/**
	 * Ensures the agent has a target dataset for fetched logs. An existing assignment is only
	 * validated; otherwise a dataset is created from the suggested setup info.
	 */
	private void setupOrValidateLogDataset(
			@NonNull AuthCtx owner,
			@NonNull String infraName,
			@NonNull String agentId,
			@NonNull AgentHistoryTrigger historyTrigger,
			@Nullable String historyUpdaterLogin,
			@Nullable String operationId
	) throws Exception {
		final boolean hasAssignedLogDataset;
		final String defaultProjectKey;
		try (var ignored = transactionService.beginRead()) {
			var infra = infrasDAO.getMandatory(infraName);
			var agent = agentsDAO.getMandatory(infraName, agentId);
			hasAssignedLogDataset = StringUtils.isNotBlank(agent.targetDatasetId);
			defaultProjectKey = infra.defaultProjectKey;
		}

		if (hasAssignedLogDataset) {
			logFetchService.validateConfiguration(owner, infraName, agentId, null);
			return;
		}

		var setupInfo = logFetchDatasetSetupService.getSetupInfo(owner, infraName, agentId, defaultProjectKey);
		// The infra's default project wins when non-blank. With a blank infra default and a setup
		// default of P1, the key is P1.
		var projectKey = StringUtils.defaultIfBlank(defaultProjectKey, setupInfo.defaultProjectKey);
		// All three values are needed to create the dataset, so a missing one fails here and
		// becomes a warning in setupDiscoveredAgents.
		if (StringUtils.isBlank(projectKey)
				|| StringUtils.isBlank(setupInfo.connectionName)
				|| StringUtils.isBlank(setupInfo.suggestedDatasetName)) {
			throw new IllegalStateException("A default project and fetched logs managed dataset connection are required");
		}

		// When the setup info suggests no partitioning time dimension, DAY is used.
		logFetchDatasetSetupService.setupDataset(
				owner,
				infraName,
				agentId,
				projectKey,
				setupInfo.suggestedDatasetName,
				setupInfo.connectionName,
				setupInfo.defaultPartitioningTimeDimension == null
						? InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption.DAY
						: setupInfo.defaultPartitioningTimeDimension,
				false,
				historyTrigger,
				historyUpdaterLogin,
				operationId
		);
	}
}
