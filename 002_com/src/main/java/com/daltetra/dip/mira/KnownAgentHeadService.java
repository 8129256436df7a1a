/*
 * Builds a KnownAgentHead for each agent from the stored agent, its runtime and stored status,
 * MIRA settings and the capabilities the infrastructure reports for that agent. It derives which
 * monitoring aspects are enabled and folds their statuses into one global status. The head's agent
 * is the passed-in object itself and is changed in place: alert configurations receive their
 * readable mitigations, and non-admins have their permissions list emptied.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class KnownAgentHeadService {

	private final MiraAgentStatusDAO agentStatusDAO;
	private final AgentProviderUrlService agentProviderUrlService;
	private final MiraAgentRuntimeStatusService runtimeStatusService;
	private final MiraSettingsService miraSettingsService;
	private final MiraRiskAlertAssociationService riskAlertAssociationService;

	public KnownAgentHeadService(
			MiraAgentStatusDAO agentStatusDAO,
			AgentProviderUrlService agentProviderUrlService,
			MiraAgentRuntimeStatusService runtimeStatusService,
			MiraSettingsService miraSettingsService,
			MiraRiskAlertAssociationService riskAlertAssociationService) {
		this.agentStatusDAO = agentStatusDAO;
		this.agentProviderUrlService = agentProviderUrlService;
		this.runtimeStatusService = runtimeStatusService;
		this.miraSettingsService = miraSettingsService;
		this.riskAlertAssociationService = riskAlertAssociationService;
	}

	public KnownAgentHead get(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws IOException {
		return buildHead(authCtx, infra, agent, permissions);
	}

	/**
	 * Agents and permissions are parallel lists matched by index, so permissions.get(2) applies to
	 * agents.get(2). A size mismatch fails before any head is built.
	 */
	public List<KnownAgentHead> getAll(AuthCtx authCtx, AbstractMiraInfra infra, List<KnownAgent> agents, List<KnownAgentPermissions> permissions) throws IOException {
		Preconditions.checkArgument(agents.size() == permissions.size(), "Each agent must have matching permissions");
		List<KnownAgentHead> heads = new ArrayList<>(agents.size());
		for (int index = 0; index < agents.size(); index++) {
			KnownAgent agent = agents.get(index);
			heads.add(buildHead(authCtx, infra, agent, permissions.get(index)));
		}
		return heads;
	}

	private KnownAgentHead buildHead(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws IOException {
		// Settings are read once per head, so getAll reads them once for each agent.
		MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
		KnownAgentHead head = new KnownAgentHead();
		head.agent = agent;
		// Mutates the caller's alert configurations, replacing associated mitigations with those
		// readable under authCtx.
		for (AlertConfiguration configuration : head.agent.alertConfigurations) {
			configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(
					authCtx,
					configuration
			);
		}
		MiraAgentRuntimeStatus runtimeStatus = runtimeStatusService.getOrNull(infra.name, agent.id);
		if (runtimeStatus != null) {
			// The deep copy keeps the edits to details below from reaching the runtime status
			// object.
			head.globalStatusDetails = JSON.deepCopy(runtimeStatus.monitoringStatus.details);
		}
		head.infrastructureDisplayName = infra.getDisplayName();
		head.defaultIncludeInCanaryScan = infra.defaultIncludeInCanaryScan;
		head.currentUserPermissions = permissions;
		// The infrastructure's default owner is exposed only to admins.
		if (permissions.admin) {
			head.defaultAgentOwner = infra.defaultAgentOwner;
		}
		head.status = agentStatusDAO.getOrNull(infra.name, agent.id);
		// Prefers the provider URL in the stored status and calls the resolver only when the
		// status or its URL is null.
		head.links.providerUrl = head.status != null && head.status.providerUrl != null
				? head.status.providerUrl
				: agentProviderUrlService.resolve(authCtx, infra, agent);
		head.capabilities.logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
		head.capabilities.interactionMetricsSupported = infra.supportsInteractionMetricsForAgent(agent);
		head.capabilities.tokenMetricsSupported = infra.supportsTokenMetricsForAgent(agent);
		head.capabilities.costMetricsSupported = infra.supportsCostMetricsForAgent(agent);
		head.capabilities.platformOperationalMetricsFetchSupported = infra.supportsOperationalMetricsFetchForAgent(agent);
		head.capabilities.platformOperationalMetricsFetchDisabledReason = infra.getOperationalMetricsFetchDisabledReason(agent);
		if (infra instanceof DaltetraDamInfra daltetraInfra) {
			// Only Daltetra infrastructures get this version pair; for every other infrastructure
			// both fields stay null.
			head.capabilities.platformOperationalMetricsFetchMinimumRemoteDSSVersion = "14.7.4";
			head.capabilities.platformOperationalMetricsFetchDetectedRemoteDSSVersion = daltetraInfra.remoteDSSVersion;
		}
		head.capabilities.canaryQueriesSupported = infra.supportsCanaryQueriesForAgent(agent);
		// Monitoring counts only for DISCOVERED or MANAGED agents; any other state disables all
		// three aspects below.
		boolean monitoringActive = agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED;
		MiraAgentGlobalStatus details = head.globalStatusDetails;
		// Any disabled reason other than UNSUPPORTED_AGENT_TYPE still leaves log fetch monitoring
		// enabled, as long as both schedule flags are on.
		details.logFetchMonitoringEnabled = monitoringActive
			&& infra.periodicFetchEnabled
			&& agent.scheduledLogFetchEnabled
			&& head.capabilities.logFetchDisabledReason != KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
		details.platformMetricsMonitoringEnabled = monitoringActive
			&& infra.periodicFetchEnabled
			&& agent.scheduledOperationalMetricsFetchEnabled
			&& head.capabilities.platformOperationalMetricsFetchSupported;
		details.uptimeMonitoringEnabled = monitoringActive
			&& infra.scheduledCanaryQueriesEnabled
			&& infra.isAgentIncludedInCanaryScan(agent)
			&& head.capabilities.canaryQueriesSupported;
		// Discovery and platform activation always take part, while disabled aspects contribute
		// NO_STATUS. For example, an uptimeStatus recorded while uptime monitoring is off is
		// replaced by NO_STATUS before comparison.
		details.globalStatus = AgentMonitoringStatus.worstStatus(
				details.discoveryStatus,
				details.logFetchMonitoringEnabled ? details.logFetchStatus : AgentMonitoringStatus.NO_STATUS,
				details.platformMetricsMonitoringEnabled ? details.platformMetricsFetchStatus : AgentMonitoringStatus.NO_STATUS,
				details.uptimeMonitoringEnabled ? details.uptimeStatus : AgentMonitoringStatus.NO_STATUS,
				details.platformActivationStatus
		);
		head.globalStatus = details.globalStatus;
		head.capabilities.externalAgentSupported = agent.supportsExternalAgent();
		head.capabilities.allowEmergencyStopActions = infra.allowEmergencyStopActions;
		head.capabilities.platformActivationSupport = infra.getPlatformActivationSupport(agent);
		head.capabilities.usageMetricCapabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
		head.capabilities.platformDeclaredMetadataCapabilities = infra.getPlatformDeclaredMetadataCapabilitiesForAgent(agent);
		// Runs after every infrastructure capability call, so those calls still see the agent's
		// original permissions list.
		if (!permissions.admin) {
			head.agent.permissions = new ArrayList<>();
		}
		head.resolvedTools = agent.resolvedTools();
		// The copy keeps later changes to the head's list from altering the settings' list.
		head.toolDynamicFields = new ArrayList<>(settings.toolDynamicFields);
		return head;
	}
}
