/*
 * Enables or disables Agentforce bots in Salesforce by switching which bot version is active.
 * prepareVersion chooses the version to restore and records it on the agent; setActivation
 * requires that before it enables an agent. For each agent, setActivation lists the versions,
 * switches the chosen one, polls until Salesforce reports the target state, updates the agent's
 * cached version fields and reports the agent through the callback. Which version is restored
 * depends on lastDisabledVersionId, which is recorded when an agent is disabled. Each call opens
 * its own Salesforce client from the infra's named connection.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.salesforce.SalesforceHttpClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

final class AgentforcePlatformActivationManager {
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    private final AuthCtx authCtx;
    private final AgentforceMiraInfra infra;

    AgentforcePlatformActivationManager(AuthCtx authCtx, AgentforceMiraInfra infra) {
        this.authCtx = authCtx;
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * A null expectedVersionId skips the version-match check. The chosen version's id and number
     * are written onto the agent as well as returned.
     */
    AbstractMiraInfra.PlatformActivationVersion prepareVersion(AgentforceKnownAgent agent, @Nullable String expectedVersionId) throws Exception {
        try (SalesforceHttpClient client = openClient()) {
            SalesforceHttpClient.BotVersionRecord version = selectActivationVersion(
                    agent,
                    client.listBotVersions(agent.agentforceId),
                    expectedVersionId
            );
            agent.activationVersionId = version.id;
            agent.activationVersionNumber = version.versionNumber;
            return new AbstractMiraInfra.PlatformActivationVersion(version.id, version.versionNumber);
        }
    }

    /**
     * Agents are handled in list order, and progress advances one unit per agent. A failure on one
     * agent throws at once. Agents before it are already switched and reported through the
     * callback; agents after it are untouched.
     */
    void setActivation(List<KnownAgent> agents, PlatformActivationState target, AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        if (target != PlatformActivationState.ENABLED && target != PlatformActivationState.DISABLED) {
            throw new IllegalArgumentException("Platform activation target must be ENABLED or DISABLED");
        }
        boolean enabled = target == PlatformActivationState.ENABLED;
        try (
                SalesforceHttpClient client = openClient();
                FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                        enabled ? "Enabling Agentforce agents" : "Disabling Agentforce agents",
                        agents.size(),
                        FutureProgressState.StateUnit.NONE
                )) {
            for (KnownAgent agent : agents) {
                FutureProgressState.checkInterrupt();
                if (!(agent instanceof AgentforceKnownAgent agentforceAgent)) {
                    throw new IllegalArgumentException("Expected AgentforceKnownAgent for Agentforce infra");
                }
                List<SalesforceHttpClient.BotVersionRecord> versions = client.listBotVersions(agentforceAgent.agentforceId);
                SalesforceHttpClient.BotVersionRecord active = activeVersion(versions);
                if (enabled && StringUtils.isBlank(agentforceAgent.activationVersionId)) {
                    throw new IllegalStateException("Prepare the Agentforce activation version before enabling agent " + KnownAgent.describeAgent(agent));
                }
                // When disabling, the currently active version is used. If none is active,
                // selected is null, no call is made, and the poll below succeeds on its first
                // check.
                SalesforceHttpClient.BotVersionRecord selected = enabled
                        ? selectActivationVersion(agentforceAgent, versions, agentforceAgent.activationVersionId)
                        : active;

                // The call is skipped when enabling a version that is already active. Disabling
                // always deactivates the active version.
                if (selected != null && (!enabled || active == null || !selected.id.equals(active.id))) {
                    FutureProgressState.checkInterrupt();
                    client.setBotVersionActive(selected.id, enabled);
                    if (!enabled) {
                        // Recorded so a later enable restores this same version.
                        agentforceAgent.lastDisabledVersionId = selected.id;
                        agentforceAgent.lastDisabledVersionNumber = selected.versionNumber;
                    }
                }

                // Poll Salesforce until the activation change is visible
                boolean targetReached = false;
                // Checks up to 120 times, 500 ms apart, so about 60 seconds plus request time.
                // When enabling, selected is never null, because selectActivationVersion throws
                // instead of returning null.
                for (int attempt = 0; attempt < 120; attempt++) {
                    FutureProgressState.checkInterrupt();
                    SalesforceHttpClient.BotVersionRecord observed = activeVersion(client.listBotVersions(agentforceAgent.agentforceId));
                    boolean reached = enabled
                            ? observed != null && selected.id.equals(observed.id)
                            : observed == null;
                    if (!reached) {
                        Thread.sleep(500);
                        continue;
                    }
                    agentforceAgent.activeVersionId = observed == null ? null : observed.id;
                    agentforceAgent.activeVersionNumber = observed == null ? null : observed.versionNumber;
                    agentforceAgent.status = observed == null ? null : observed.status;
                    // After a disable, the activation fields point at the version just disabled.
                    // If nothing was active, they keep the earlier lastDisabled values.
                    agentforceAgent.activationVersionId = enabled ? selected.id : agentforceAgent.lastDisabledVersionId;
                    agentforceAgent.activationVersionNumber = enabled ? selected.versionNumber : agentforceAgent.lastDisabledVersionNumber;
                    agentforceAgent.platformActivationState = target;
                    targetReached = true;
                    break;
                }
                if (!targetReached) {
                    throw new IllegalStateException("Salesforce activation change could not be confirmed for agent " + KnownAgent.describeAgent(agent));
                }
                // Each agent is reported as soon as its own change is confirmed, not once at the
                // end.
                callback.onConfirmed(List.of(agentforceAgent));
                FutureProgress.incrementState(1.0);
            }
        }
    }

    /**
     * If lastDisabledVersionId is set, only that exact non-Draft version is accepted, and the
     * method throws if it is gone even when other versions exist. Otherwise the active version is
     * used, or else the highest-numbered non-Draft one. Example: no active version and versions 1
     * Inactive, 2 Inactive, 3 Draft give version 2. A differing expectedVersionId also throws, so
     * a stale confirmation cannot enable a different version.
     */
    private SalesforceHttpClient.BotVersionRecord selectActivationVersion(AgentforceKnownAgent agent, List<SalesforceHttpClient.BotVersionRecord> versions, @Nullable String expectedVersionId) {
        SalesforceHttpClient.BotVersionRecord selected = null;
        if (StringUtils.isNotBlank(agent.lastDisabledVersionId)) {
            selected = versions.stream()
                    .filter(version -> agent.lastDisabledVersionId.equals(version.id)
                            && !"Draft".equalsIgnoreCase(version.status))
                    .findFirst()
                    .orElse(null);
        } else {
            selected = activeVersion(versions);
            if (selected == null) {
                selected = versions.stream()
                        .filter(version -> !"Draft".equalsIgnoreCase(version.status))
                        .max(Comparator.comparing(version -> version.versionNumber))
                        .orElse(null);
            }
        }
        if (selected == null) {
            throw new IllegalStateException("The Agentforce version to restore is no longer available for agent " + KnownAgent.describeAgent(agent) + ". Check the agent in Salesforce before enabling it.");
        }
        if (expectedVersionId != null && !selected.id.equals(expectedVersionId)) {
            throw new IllegalStateException("The Agentforce activation version changed. Reopen the confirmation before enabling agent " + KnownAgent.describeAgent(agent));
        }
        return selected;
    }

    /**
     * The Active status match ignores case. More than one active version throws rather than
     * choosing one, and none gives null.
     */
    private SalesforceHttpClient.@Nullable BotVersionRecord activeVersion(List<SalesforceHttpClient.BotVersionRecord> versions) {
        SalesforceHttpClient.BotVersionRecord active = null;
        for (SalesforceHttpClient.BotVersionRecord version : versions) {
            if (!"Active".equalsIgnoreCase(version.status)) {
                continue;
            }
            if (active != null) {
                throw new IllegalStateException("Salesforce returned multiple active versions for agent " + version.botDefinitionId);
            }
            active = version;
        }
        return active;
    }

    /**
     * The connection is looked up inside a short read transaction, which is closed before the
     * client is built. Callers close the returned client through try-with-resources.
     */
    private SalesforceHttpClient openClient() throws Exception {
        SalesforceConnection connection;
        try (Transaction ignored = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx,
                    infra.connectionName,
                    SalesforceConnection.class
            );
        }
        return connection.getClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout()
        );
    }
}
