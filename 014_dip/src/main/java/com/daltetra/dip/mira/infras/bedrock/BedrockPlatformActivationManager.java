/*
 * Turns platform-side invocation of Bedrock agents on or off, or deletes the AgentCore Harnesses
 * behind them. setActivation checks every requested agent and groups the agents by parent
 * identifier before making any remote call. It then reads the connection in a short read
 * transaction and builds AWS clients only for the agent types present. For each group it flips
 * classic alias invocation states, toggles a Runtime's deny policy through
 * BedrockRuntimeInvocationPolicy, or disables a Harness's Runtimes and then deletes the Harness.
 * Agents whose state changed are updated in memory and reported through the callback, and progress
 * advances by one per group.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.BedrockAgentClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentAlias;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentAliasSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AliasInvocationState;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetAgentAliasRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentAliasesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.UpdateAgentAliasRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.DeleteHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.Harness;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.HarnessVersionSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessVersionsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessVersionsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

final class BedrockPlatformActivationManager {

    /**
     * These injected fields are filled by the explicit autowire call in the constructor, not by
     * container construction, so they are null until that call has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    private final AuthCtx authCtx;
    private final BedrockMiraInfra infra;

    BedrockPlatformActivationManager(AuthCtx authCtx, BedrockMiraInfra infra) {
        this.authCtx = authCtx;
        this.infra = infra;
        // Runs after both final fields are set; without it connectionsDAO, transactionService and
        // awsClientBrokerService stay null and setActivation fails on first use.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Validation, grouping and the connection lookup all finish before any client is built, so one
     * unsupported agent or a missing region aborts the whole request with nothing changed
     * remotely. Once groups start processing, earlier groups stay changed if a later one throws.
     */
    void setActivation(List<KnownAgent> agents, PlatformActivationState target,
                       AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        if (target != PlatformActivationState.ENABLED && target != PlatformActivationState.DISABLED) {
            throw new IllegalArgumentException("Platform activation target must be ENABLED or DISABLED");
        }
        Map<String, List<BedrockKnownAgent>> groups = new LinkedHashMap<>();
        for (KnownAgent agent : agents) {
            PlatformActivationSupport support = infra.getPlatformActivationSupport(agent);
            // NONE is rejected for both targets, and enabling additionally requires
            // DISABLE_AND_ENABLE, so an agent supporting only DELETE can be part of a DISABLED
            // request but never an ENABLED one.
            if (support == PlatformActivationSupport.NONE ||
                    (target == PlatformActivationState.ENABLED && support != PlatformActivationSupport.DISABLE_AND_ENABLE)) {
                throw new IllegalArgumentException("This platform activation change is not supported for agent "
                        + KnownAgent.describeAgent(agent));
            }
            String identifier = infra.getPlatformActivationGroupRef(agent);
            if (identifier == null) {
                throw new IllegalArgumentException("Missing Bedrock parent identifier for agent "
                        + KnownAgent.describeAgent(agent));
            }
            // LinkedHashMap keeps groups in first-seen order, so agents sharing a parent
            // identifier are handled in a single remote pass; the cast throws ClassCastException
            // for any agent that is not a BedrockKnownAgent.
            groups.computeIfAbsent(identifier, ignored -> new ArrayList<>()).add((BedrockKnownAgent) agent);
        }

        BedrockAgentsConnection connection;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings httpSettings;
        // The transaction only covers the DAO read and settings resolution; it is closed before
        // any slow remote call.
        try (Transaction ignored = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockAgentsConnection.class);
            httpSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        }
        // Both client builders pass this value to Region.of, so a blank region is rejected here
        // instead of failing inside client construction.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException("Missing AWS region on Bedrock connection " + connection.name);
        }

        // The resolved query timeout is passed for both timeout arguments of each HTTP client
        // builder.
        final int timeoutMS = httpSettings.queryTimeoutMS;
        boolean agents_ = agents.stream().anyMatch(a -> ((BedrockKnownAgent) a).bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT);
        boolean agentCore = agents.stream().anyMatch(a -> ((BedrockKnownAgent) a).bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE);
        // Counts DELETE-only agents to choose the progress title; for a DISABLED request with 3
        // agents, 3 gives "Deleting AgentCore Harnesses", 1 gives the mixed title and 0 gives
        // "Disabling Bedrock resources". ENABLED always uses the enabling title.
        long deleteAll = agents.stream().filter(a -> infra.getPlatformActivationSupport(a) == PlatformActivationSupport.DELETE).count();
        String progressTitle = target == PlatformActivationState.ENABLED ? "Enabling Bedrock resources" :
                (deleteAll == agents.size() ? "Deleting AgentCore Harnesses" :
                        (deleteAll > 0 ? "Disabling Bedrock resources and deleting AgentCore Harnesses" : "Disabling Bedrock resources"));
        // Clients are only built for the agent types present in the request
        try (BedrockAgentClient bedrock = !agents_ ? null : awsClientBrokerService.createBedrockAgentClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), timeoutMS, timeoutMS, connection.params.trustAnySSLCertificate),
                AWSClientUtils.createRetryStrategy(httpSettings),
                Region.of(connection.params.region)).credentialsProvider(connection.getCredentialsProvider(authCtx)).build();
             BedrockAgentCoreControlClient control = !agentCore ? null : awsClientBrokerService.createBedrockAgentCoreControlClientBuilder(
                     awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), timeoutMS, timeoutMS, connection.params.trustAnySSLCertificate),
                     AWSClientUtils.createRetryStrategy(httpSettings),
                     Region.of(connection.params.region)).credentialsProvider(connection.getCredentialsProvider(authCtx)).build();
             var ignored = FutureProgress.pushAutoCloseableState(progressTitle, groups.size(), FutureProgressState.StateUnit.NONE)) {
            // The progress total is groups.size(), matched by the single incrementState call at
            // the end of each iteration.
            for (List<BedrockKnownAgent> group : groups.values()) {
                FutureProgressState.checkInterrupt();
                // The branch is picked from the first agent only, so every agent sharing a parent
                // identifier is treated as the same kind of resource.
                BedrockKnownAgent first = group.get(0);
                if (first.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
                    // The bedrock client is non-null here because an AGENT-typed agent exists in
                    // the request, which made agents_ true.
                    setClassicAgentActivation(bedrock, first.bedrockAgentId, group, target, callback);
                } else if (first.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME) {
                    setRuntimeActivation(control, first.agentRuntimeId, target);
                } else {
                    // Any remaining agent is treated as Harness-backed, and its platform-declared
                    // configuration is cast to the AgentCore type to read the Harness id.
                    String harnessId = ((PlatformDeclaredBedrockAgentCoreConfiguration)
                            first.platformDeclaredConfiguration).platformHarnessId;
                    deleteHarness(control, harnessId, group);
                }
                // Computed only after the remote step succeeded. Classic agents whose alias was
                // already confirmed inside setClassicAgentActivation already hold the target
                // state, so they are not reported a second time.
                List<BedrockKnownAgent> changed = group.stream()
                        .filter(agent -> agent.platformActivationState != target)
                        .toList();
                changed.forEach(agent -> agent.platformActivationState = target);
                if (!changed.isEmpty()) {
                    callback.onConfirmed(changed);
                }
                FutureProgress.incrementState(1);
            }
        }
    }

    /**
     * Lists every alias of the agent across all result pages and moves each one, not just the
     * selected ones, to the desired invocation state. Each alias is polled until the new state is
     * observed before the next alias is touched.
     */
    private void setClassicAgentActivation(BedrockAgentClient client, String agentId,
                                           List<BedrockKnownAgent> selected, PlatformActivationState target,
                                           AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        List<AgentAliasSummary> aliases = new ArrayList<>();
        client.listAgentAliasesPaginator(ListAgentAliasesRequest.builder().agentId(agentId).build())
                .forEach(page -> aliases.addAll(page.agentAliasSummaries()));
        // With no aliases, DISABLED is a no-op that lets the caller mark the group, while ENABLED
        // fails because nothing could accept invocations.
        if (aliases.isEmpty() && target == PlatformActivationState.ENABLED) {
            throw new IllegalStateException("No Bedrock aliases are available to enable for agent "
                    + KnownAgent.describeAgent(selected.get(0)) + " (Bedrock agent id: " + agentId + ")");
        }
        AliasInvocationState desired = target == PlatformActivationState.DISABLED ?
                AliasInvocationState.REJECT_INVOCATIONS : AliasInvocationState.ACCEPT_INVOCATIONS;
        for (AgentAliasSummary summary : aliases) {
            FutureProgressState.checkInterrupt();
            GetAgentAliasRequest getRequest = GetAgentAliasRequest.builder().agentId(agentId).agentAliasId(summary.agentAliasId()).build();
            AgentAlias alias = client.getAgentAlias(getRequest).agentAlias();
            // Name, description and routing configuration are copied from the freshly read alias
            // so that only the invocation state differs in the update.
            client.updateAgentAlias(UpdateAgentAliasRequest.builder()
                    .agentId(agentId).agentAliasId(summary.agentAliasId()).agentAliasName(alias.agentAliasName())
                    .description(alias.description()).routingConfiguration(alias.routingConfiguration())
                    .aliasInvocationState(desired).build());
            boolean confirmed = false;
            // Polls up to 120 times with 500 ms sleeps, about 60 seconds per alias, checking for
            // interruption on each attempt.
            for (int attempt = 0; attempt < 120; attempt++) {
                FutureProgressState.checkInterrupt();
                if (desired == client.getAgentAlias(getRequest).agentAlias().aliasInvocationState()) {
                    confirmed = true;
                    break;
                }
                Thread.sleep(500);
            }
            if (!confirmed) {
                throw new IllegalStateException("Bedrock alias " + summary.agentAliasId() + " did not reach " + desired);
            }
            // Only selected agents whose alias id matches this alias are marked and reported,
            // immediately after that alias is confirmed, so a failure on a later alias leaves
            // earlier confirmations already delivered.
            List<BedrockKnownAgent> changed = selected.stream()
                    .filter(agent -> summary.agentAliasId().equals(agent.bedrockAgentAliasId))
                    .toList();
            changed.forEach(agent -> agent.platformActivationState = target);
            if (!changed.isEmpty()) {
                callback.onConfirmed(changed);
            }
        }
    }

    /**
     * Resolves the Runtime's ARN and hands the policy change to BedrockRuntimeInvocationPolicy,
     * which serializes writes per ARN.
     */
    private void setRuntimeActivation(BedrockAgentCoreControlClient client, String runtimeId,
                                      PlatformActivationState target) throws InterruptedException {
        GetAgentRuntimeRequest getRequest = GetAgentRuntimeRequest.builder().agentRuntimeId(runtimeId).build();
        try {
            String runtimeArn = client.getAgentRuntime(getRequest).agentRuntimeArn();
            BedrockRuntimeInvocationPolicy.setDisabled(client, runtimeArn, target == PlatformActivationState.DISABLED);
        } catch (ResourceNotFoundException e) {
            // Enabling a Runtime that cannot be found is an error and is propagated unchanged.
            if (target == PlatformActivationState.ENABLED) {
                throw e;
            }
            // A Runtime that no longer exists counts as disabled
            try {
                // A second lookup separates a missing Runtime, which returns quietly, from a
                // not-found raised elsewhere during the policy change, which is rethrown while the
                // Runtime still exists.
                client.getAgentRuntime(getRequest);
            } catch (ResourceNotFoundException notFound) {
                return;
            }
            throw e;
        }
    }

    /**
     * Gathers Runtime ids from the group's agents, the current Harness and every listed Harness
     * version, then disables each Runtime before deleting the Harness. After that it polls until
     * the Harness can no longer be fetched.
     */
    private void deleteHarness(BedrockAgentCoreControlClient client, String harnessId,
                               List<BedrockKnownAgent> group) throws InterruptedException {
        GetHarnessRequest getHarnessRequest = GetHarnessRequest.builder().harnessId(harnessId).build();
        LinkedHashSet<String> runtimeIds = new LinkedHashSet<>();
        // LinkedHashSet removes duplicate Runtime ids while keeping first-seen order, so each
        // Runtime's policy is changed once.
        group.stream().map(agent -> agent.agentRuntimeId).filter(StringUtils::isNotBlank).forEach(runtimeIds::add);
        final Harness spec;
        try {
            spec = client.getHarness(getHarnessRequest).harness();
            // addHarnessRuntime throws if the Harness or any version lacks a backing Runtime id,
            // which stops the method before any Runtime is disabled or the Harness is deleted.
            addHarnessRuntime(runtimeIds, spec);
            for (var versions = client.listHarnessVersionsPaginator(
                    ListHarnessVersionsRequest.builder().harnessId(harnessId).build()).iterator(); versions.hasNext(); ) {
                ListHarnessVersionsResponse page = versions.next();
                for (HarnessVersionSummary version : page.harnessVersions()) {
                    FutureProgressState.checkInterrupt();
                    addHarnessRuntime(runtimeIds, client.getHarness(GetHarnessRequest.builder()
                            .harnessId(harnessId).harnessVersion(version.harnessVersion()).build()).harness());
                }
            }
        } catch (ResourceNotFoundException e) {
            // A not-found while collecting is rechecked against the Harness itself: if the Harness
            // is gone, only the Runtime ids gathered so far are disabled. Otherwise the not-found
            // came from a version lookup and is rethrown.
            try {
                client.getHarness(getHarnessRequest);
            } catch (ResourceNotFoundException notFound) {
                for (String runtimeId : runtimeIds) {
                    setRuntimeActivation(client, runtimeId, PlatformActivationState.DISABLED);
                }
                return;
            }
            throw e;
        }

        // Runtimes are disabled before the delete call, so their invocations are blocked whether
        // or not the deletion completes.
        for (String runtimeId : runtimeIds) {
            FutureProgressState.checkInterrupt();
            setRuntimeActivation(client, runtimeId, PlatformActivationState.DISABLED);
        }
        FutureProgressState.checkInterrupt();
        // A Harness already in DELETING is not sent another delete request, but the wait below
        // still runs.
        if (!"DELETING".equals(spec.statusAsString())) {
            // Managed memory is kept, and a fresh random client token is sent with each delete
            // request.
            client.deleteHarness(DeleteHarnessRequest.builder().harnessId(harnessId)
                    .deleteManagedMemory(false).clientToken(UUID.randomUUID().toString()).build());
        }
        // Up to 300 one-second polls, about five minutes; DELETE_FAILED stops early with the
        // reported reason, and not-found means the deletion is confirmed.
        for (int attempt = 0; attempt < 300; attempt++) {
            FutureProgressState.checkInterrupt();
            try {
                Harness current = client.getHarness(getHarnessRequest).harness();
                if ("DELETE_FAILED".equals(current.statusAsString())) {
                    throw new IllegalStateException("Bedrock Harness deletion failed for "
                            + harnessId + ": " + current.failureReason());
                }
            } catch (ResourceNotFoundException e) {
                return;
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("Bedrock Harness deletion could not be confirmed: " + harnessId);
    }

    /**
     * Adds the Runtime id that backs the Harness spec, or throws when the spec, its environment,
     * its AgentCore Runtime environment or the id is missing or blank.
     */
    private void addHarnessRuntime(Set<String> targets, Harness spec) {
        if (spec != null && spec.environment() != null && spec.environment().agentCoreRuntimeEnvironment() != null &&
                !StringUtils.isBlank(spec.environment().agentCoreRuntimeEnvironment().agentRuntimeId())) {
            targets.add(spec.environment().agentCoreRuntimeEnvironment().agentRuntimeId());
            return;
        }
        throw new IllegalStateException("Cannot resolve the Bedrock Harness backing Runtime; no Harness will be deleted");
    }
}
