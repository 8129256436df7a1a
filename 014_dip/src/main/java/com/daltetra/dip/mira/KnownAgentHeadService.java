/*
 * Builds the detail header for a known agent by combining the agent record with its runtime
 * monitoring status, its stored status, its provider URL, the infrastructure's capabilities, the
 * caller's permissions and the global settings. get builds one header and getAll builds one per
 * agent, and both go through buildHead. buildHead sets the capability flags before it derives the
 * monitoring-enabled flags and the overall status, because those flags depend on them. It writes
 * into the agent object passed in: alert configurations get their readable mitigations, and for
 * non-admins the agent's permissions list is replaced.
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

    public KnownAgentHeadService(MiraAgentStatusDAO agentStatusDAO, AgentProviderUrlService agentProviderUrlService,
            MiraAgentRuntimeStatusService runtimeStatusService, MiraSettingsService miraSettingsService,
            MiraRiskAlertAssociationService riskAlertAssociationService) {
        this.agentStatusDAO = agentStatusDAO;
        this.agentProviderUrlService = agentProviderUrlService;
        this.runtimeStatusService = runtimeStatusService;
        this.miraSettingsService = miraSettingsService;
        this.riskAlertAssociationService = riskAlertAssociationService;
    }

    public KnownAgentHead get(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent,
            KnownAgentPermissions permissions) throws IOException {
        return buildHead(authCtx, infra, agent, permissions);
    }

    public List<KnownAgentHead> getAll(AuthCtx authCtx, AbstractMiraInfra infra, List<KnownAgent> agents,
            List<KnownAgentPermissions> permissions) throws IOException {
        // Agents and permissions are paired by position, so a size mismatch fails with
        // IllegalArgumentException before any header is built; two empty lists give an empty
        // result.
        Preconditions.checkArgument(agents.size() == permissions.size(), "Each agent must have matching permissions");
        List<KnownAgentHead> heads = new ArrayList<>(agents.size());
        for (int i = 0; i < agents.size(); i++) {
            KnownAgent agent = agents.get(i);
            heads.add(buildHead(authCtx, infra, agent, permissions.get(i)));
        }
        return heads;
    }

    private KnownAgentHead buildHead(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws IOException {
        // Settings are read once per header and are used only for the tool dynamic fields at the
        // end.
        MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();

        KnownAgentHead head = new KnownAgentHead();
        head.agent = agent;
        // This assigns the mitigations returned for this caller to the agent's own alert
        // configurations, not to a copy.
        for (AlertConfiguration alertConfiguration : head.agent.alertConfigurations) {
            alertConfiguration.associatedMitigations =
                    riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
        }

        // The runtime status is looked up by infrastructure name and agent id; when one exists,
        // its details pass through JSON.deepCopy, and the flags and global status computed below
        // are written to that result.
        MiraAgentRuntimeStatus runtimeStatus = runtimeStatusService.getOrNull(infra.name, agent.id);
        if (runtimeStatus != null) {
            head.globalStatusDetails = (MiraAgentGlobalStatus) JSON.deepCopy(runtimeStatus.monitoringStatus.details);
        }
        head.infrastructureDisplayName = infra.getDisplayName();
        head.currentUserPermissions = permissions;
        if (permissions.admin) {
            head.defaultAgentOwner = infra.defaultAgentOwner;
        }
        head.status = agentStatusDAO.getOrNull(infra.name, agent.id);
        // A provider URL in the stored status takes precedence; the resolver is called only when
        // there is no stored status or its URL is null.
        head.links.providerUrl = (head.status != null && head.status.providerUrl != null) ? head.status.providerUrl : agentProviderUrlService.resolve(authCtx, infra, agent);
        head.capabilities.logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
        head.capabilities.interactionMetricsSupported = infra.supportsInteractionMetricsForAgent(agent);
        head.capabilities.tokenMetricsSupported = infra.supportsTokenMetricsForAgent(agent);
        head.capabilities.costMetricsSupported = infra.supportsCostMetricsForAgent(agent);
        head.capabilities.platformOperationalMetricsFetchSupported =
                infra.supportsOperationalMetricsFetchForAgent(agent);
        head.capabilities.platformOperationalMetricsFetchDisabledReason =
                infra.getOperationalMetricsFetchDisabledReason(agent);
        // Only DaltetraDamInfra exposes a detected remote version, so both version fields are
        // filled only for that type, with a fixed minimum set beside the detected value.
        if (infra instanceof DaltetraDamInfra) {
            DaltetraDamInfra daltetraInfra = (DaltetraDamInfra) infra;
            head.capabilities.platformOperationalMetricsFetchMinimumRemoteDSSVersion = "14.7.4";
            head.capabilities.platformOperationalMetricsFetchDetectedRemoteDSSVersion = daltetraInfra.remoteDSSVersion;
        }
        head.capabilities.canaryQueriesSupported = infra.supportsCanaryQueriesForAgent(agent);

        // An agent counts as monitored only in the DISCOVERED or MANAGED state; each flag below
        // also needs the infrastructure's switch, the agent's own opt-in and the capability
        // computed above.
        boolean isMonitored = agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED;
        MiraAgentGlobalStatus statusDetails = head.globalStatusDetails;
        statusDetails.logFetchMonitoringEnabled = isMonitored
                && infra.periodicFetchEnabled
                && agent.scheduledLogFetchEnabled
                && head.capabilities.logFetchDisabledReason != KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        statusDetails.platformMetricsMonitoringEnabled = isMonitored
                && infra.periodicFetchEnabled
                && agent.scheduledOperationalMetricsFetchEnabled
                && head.capabilities.platformOperationalMetricsFetchSupported;
        // includeInCanaryScan is compared with Boolean.TRUE, so null counts as not included.
        statusDetails.uptimeMonitoringEnabled = isMonitored
                && infra.scheduledCanaryQueriesEnabled
                && Boolean.TRUE.equals(agent.includeInCanaryScan)
                && head.capabilities.canaryQueriesSupported;
        // A disabled channel passes NO_STATUS instead of its recorded status, so a leftover log
        // fetch failure is ignored while log fetch is off; the discovery and platform activation
        // statuses are always passed.
        statusDetails.globalStatus = AgentMonitoringStatus.worstStatus(
                statusDetails.discoveryStatus,
                statusDetails.logFetchMonitoringEnabled ? statusDetails.logFetchStatus : AgentMonitoringStatus.NO_STATUS,
                statusDetails.platformMetricsMonitoringEnabled ? statusDetails.platformMetricsFetchStatus : AgentMonitoringStatus.NO_STATUS,
                statusDetails.uptimeMonitoringEnabled ? statusDetails.uptimeStatus : AgentMonitoringStatus.NO_STATUS,
                statusDetails.platformActivationStatus);
        head.globalStatus = statusDetails.globalStatus;

        head.capabilities.externalAgentSupported = agent.supportsExternalAgent();
        head.capabilities.allowEmergencyStopActions = infra.allowEmergencyStopActions;
        head.capabilities.platformActivationSupport = infra.getPlatformActivationSupport(agent);
        head.capabilities.usageMetricCapabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
        head.capabilities.platformDeclaredMetadataCapabilities =
                infra.getPlatformDeclaredMetadataCapabilitiesForAgent(agent);

        // Non-admin callers get the agent back with an empty permissions list; like the
        // mitigations, this changes the passed agent object.
        if (!permissions.admin) {
            head.agent.permissions = new ArrayList<>();
        }

        head.resolvedTools = agent.resolvedTools();
        // The settings list is copied into a new list, so the header does not share the list that
        // the settings object holds.
        head.toolDynamicFields = new ArrayList<>(settings.toolDynamicFields);

        return head;
    }

}
