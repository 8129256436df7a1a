/*
 * Builds KnownAgentHead views for known agents. Each view combines the result of JSON.deepCopy on
 * the agent with runtime monitoring status, the stored agent status, a provider URL, the
 * infrastructure's capability answers and tool settings. getAll pairs agents with permissions by
 * list index and calls buildHead once per agent; get does the same for a single agent. Settings,
 * runtime status and stored status are fetched again on every buildHead call, so nothing is cached
 * across heads.
 */
package com.daltetra.dip.mira;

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

    public KnownAgentHeadService(
            MiraAgentStatusDAO agentStatusDAO,
            AgentProviderUrlService agentProviderUrlService,
            MiraAgentRuntimeStatusService runtimeStatusService,
            MiraSettingsService miraSettingsService) {
        this.agentStatusDAO = agentStatusDAO;
        this.agentProviderUrlService = agentProviderUrlService;
        this.runtimeStatusService = runtimeStatusService;
        this.miraSettingsService = miraSettingsService;
    }

    /**
     * Skips the size check that getAll performs, because a single agent is paired directly with
     * its permissions.
     */
    public KnownAgentHead get(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws IOException {
        return buildHead(authCtx, infra, agent, permissions);
    }

    public List<KnownAgentHead> getAll(AuthCtx authCtx, AbstractMiraInfra infra, List<KnownAgent> agents, List<KnownAgentPermissions> permissionsPerKnownAgent) throws IOException {
        // Mismatched lists fail with IllegalArgumentException before any head is built; for
        // example, 3 agents with 2 permission entries build nothing.
        Preconditions.checkArgument(agents.size() == permissionsPerKnownAgent.size(), "Each agent must have matching permissions");

        // The output keeps input order: heads.get(i) belongs to agents.get(i) and was built with
        // permissionsPerKnownAgent.get(i).
        List<KnownAgentHead> heads = new ArrayList<>(agents.size());
        for (int i = 0; i < agents.size(); i++) {
            KnownAgent agent = agents.get(i);
            heads.add(buildHead(authCtx, infra, agent, permissionsPerKnownAgent.get(i)));
        }
        return heads;
    }

    private KnownAgentHead buildHead(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws IOException {
        // Read on every call, so getAll over n agents asks miraSettingsService n times.
        MiraSettings mSettings = miraSettingsService.getSettingsUnsafe();
        var head = new KnownAgentHead();
        head.agent = JSON.deepCopy(agent);
        // When no runtime status exists, globalStatusDetails and globalStatus keep whatever
        // KnownAgentHead initialises them to.
        MiraAgentRuntimeStatus runtimeStatus = runtimeStatusService.getOrNull(infra.name, agent.id);
        if (runtimeStatus != null) {
            head.globalStatusDetails = runtimeStatus.monitoringStatus.details;
            // Relies on monitoringStatus.details being present whenever a runtime status exists;
            // the summary status is taken from those details.
            head.globalStatus = head.globalStatusDetails.globalStatus;
        }
        head.infrastructureDisplayName = infra.getDisplayName();
        head.currentUserPermissions = permissions;
        head.status = agentStatusDAO.getOrNull(infra.name, agent.id);
        // A stored providerUrl wins. resolve, which needs authCtx, is called only when there is no
        // stored status or its providerUrl is null.
        head.links.providerUrl = (head.status != null && head.status.providerUrl != null)
                ? head.status.providerUrl
                : agentProviderUrlService.resolve(authCtx, infra, agent);
        // Each capability below is asked of the infra for this specific agent, so two agents on
        // the same infra can differ.
        head.capabilities.logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
        head.capabilities.costMetricsSupported = infra.supportsCostMetricsForAgent(agent);
        head.capabilities.platformOperationalMetricsFetchSupported = infra.supportsOperationalMetricsFetchForAgent(agent);
        head.capabilities.platformOperationalMetricsFetchDisabledReason = infra.getOperationalMetricsFetchDisabledReason(agent);
        // Both version fields are set only for DaltetraDamInfra. Other infras leave them unset.
        if (infra instanceof DaltetraDamInfra dip) {
            // The minimum is a fixed literal, while the detected value is read from this infra
            // instance's remoteDSSVersion field.
            head.capabilities.platformOperationalMetricsFetchMinimumRemoteDSSVersion = "14.7.4";
            head.capabilities.platformOperationalMetricsFetchDetectedRemoteDSSVersion = dip.remoteDSSVersion;
        }
        head.capabilities.canaryQueriesSupported = infra.supportsCanaryQueriesForAgent(agent);
        head.capabilities.usageMetricCapabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
        head.capabilities.platformDeclaredMetadataCapabilities = infra.getPlatformDeclaredMetadataCapabilitiesForAgent(agent);
        // For non-admins, permissions is replaced on head.agent, the object returned by
        // JSON.deepCopy, and not on the agent argument.
        if (!permissions.admin) {
            head.agent.permissions = new ArrayList<>();
        }
        // Taken from the agent argument rather than from head.agent.
        head.resolvedTools = agent.resolvedTools();
        // The ArrayList copy means later changes to the head's list do not alter the settings'
        // list.
        head.toolDynamicFields = new ArrayList<>(mSettings.toolDynamicFields);
        return head;
    }
}
