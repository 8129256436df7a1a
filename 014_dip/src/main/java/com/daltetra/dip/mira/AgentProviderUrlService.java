/*
 * Builds provider-console URLs for known agents by matching the infra type and agent type against
 * a fixed list of resolvers. The list is built in the constructor. Each entry pairs an agent class
 * and an infra class with a private method of this service. The public resolve method picks the
 * first matching entry, casts both arguments and calls that method. Some methods read a stored
 * connection to get a host or org URL, opening a read transaction when none is attached.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksAgentsConnection;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.AgentProviderUrlBuilder;
import com.daltetra.dip.mira.infras.azure.AzureFoundryDamInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.BedrockMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksKnownAgent;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraKnownAgent;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceKnownAgent;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexKnownAgent;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds provider-side console URLs for known MIRA agents.
 */
@Service
public class AgentProviderUrlService {

    private final ConnectionsDAO connectionsDAO;
    private final TransactionService transactionService;
    /**
     * Entries are checked in list order, so if two entries could both match the same infra and
     * agent, the earlier one wins.
     */
    private final List<ProviderUrlResolver<?, ?>> providerUrlResolvers;

    public AgentProviderUrlService(ConnectionsDAO connectionsDAO, TransactionService transactionService) {
        this.connectionsDAO = connectionsDAO;
        this.transactionService = transactionService;
        this.providerUrlResolvers = List.of(
            resolver(AzureFoundryKnownAgent.class, AzureFoundryDamInfra.class, this::resolveAzureFoundryProviderUrl),
            resolver(BedrockKnownAgent.class, BedrockMiraInfra.class, this::resolveBedrockProviderUrl),
            resolver(VertexKnownAgent.class, VertexMiraInfra.class, this::resolveVertexProviderUrl),
            resolver(DaltetraKnownAgent.class, DaltetraDamInfra.class, this::resolveDaltetraProviderUrl),
            resolver(DatabricksKnownAgent.class, DatabricksMiraInfra.class, this::resolveDatabricksProviderUrl),
            resolver(AgentforceKnownAgent.class, AgentforceMiraInfra.class, this::resolveAgentforceProviderUrl)
        );
    }

    /**
     * Returns null in two cases: no resolver supports this infra and agent pair, or the chosen
     * resolver throws. A thrown exception is logged as a warning, not rethrown, so a missing
     * connection or bad agent data never fails the caller.
     */
    @Nullable
    public String resolve(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent) {
        for (ProviderUrlResolver<?, ?> providerUrlResolver : providerUrlResolvers) {
            if (providerUrlResolver.supports(infra, agent)) {
                try {
                    return providerUrlResolver.resolve(authCtx, infra, agent);
                } catch (Exception e) {
                    logger.warnV(e, "Could not compute provider URL for MIRA agent %s/%s", infra.name, agent.id);
                    return null;
                }
            }
        }
        return null;
    }

    @Nullable
    private String resolveAzureFoundryProviderUrl(AuthCtx authCtx, AzureFoundryDamInfra infra, AzureFoundryKnownAgent agent) {
        return AgentProviderUrlBuilder.azureFoundry(agent.subscriptionId, agent.resourceGroupName,
            agent.foundryResourceName, agent.projectName, agent.agentName);
    }

    @Nullable
    private String resolveBedrockProviderUrl(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        // Any Bedrock agent type other than AGENT_CORE or AGENT, including null, yields no URL.
        if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return AgentProviderUrlBuilder.bedrockAgentCore(agent.bedrockRegion, agent.agentRuntimeId);
        } else if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            return AgentProviderUrlBuilder.bedrockAgent(agent.bedrockRegion, agent.bedrockAgentId);
        }
        return null;
    }

    @Nullable
    private String resolveVertexProviderUrl(AuthCtx authCtx, VertexMiraInfra infra, VertexKnownAgent agent) {
        // The project ID comes from the agent's Google resource name, not from the infra; the
        // infra supplies only the region. The ID may be null here.
        String gcpProjectId = extractVertexProjectId(agent.googleId);
        return AgentProviderUrlBuilder.vertex(gcpProjectId, infra.region, agent.reasoningEngineId);
    }

    @Nullable
    private String resolveDaltetraProviderUrl(AuthCtx authCtx, DaltetraDamInfra infra, DaltetraKnownAgent agent) throws Exception {
        RemoteDSSNodeConnection connection = getConnection(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
        return AgentProviderUrlBuilder.daltetra(
            connection.params.url,
            agent.projectKey,
            agent.savedModelId,
            agent.activeVersion
        );
    }

    @Nullable
    private String resolveDatabricksProviderUrl(AuthCtx authCtx, DatabricksMiraInfra infra, DatabricksKnownAgent agent) throws Exception {
        DatabricksAgentsConnection connection = getConnection(authCtx, infra.connectionName, DatabricksAgentsConnection.class);
        String hostBaseUrl = connection.params.getHostBaseURL();
        // Only the APP type gets an app URL; every other type, null included, is treated as a
        // serving endpoint.
        if (agent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.APP) {
            return AgentProviderUrlBuilder.databricksApp(hostBaseUrl, agent.endpointName);
        } else {
            return AgentProviderUrlBuilder.databricksServingEndpoint(hostBaseUrl, agent.endpointName);
        }
    }

    @Nullable
    private String resolveAgentforceProviderUrl(AuthCtx authCtx, AgentforceMiraInfra infra, AgentforceKnownAgent agent) throws Exception {
        SalesforceConnection connection = getConnection(authCtx, infra.connectionName, SalesforceConnection.class);
        return AgentProviderUrlBuilder.salesforceAgentforce(connection.params.orgUrl, agent.id);
    }

    /**
     * Inside an attached transaction the lookup runs directly. Otherwise a read transaction is
     * opened just for this lookup and closed by try-with-resources. Lookup failures propagate and
     * are caught in resolve.
     */
    private <T extends DSSConnection> T getConnection(AuthCtx authCtx, String connectionName, Class<T> cls) throws Exception {
        if (TransactionContext.hasAttachedTransaction()) {
            return connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, cls);
        }
        try (Transaction ignored = transactionService.beginRead()) {
            return connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, cls);
        }
    }

    @Nullable
    private String extractVertexProjectId(@Nullable String googleId) {
        if (StringUtils.isBlank(googleId)) {
            return null;
        }
        String[] tokens = googleId.split("/");
        for (int i = 0; i < tokens.length - 1; i++) {
            if ("projects".equals(tokens[i])) {
                return tokens[i + 1];
            }
        }
        return null;
    }

    /**
     * Lets each resolver's type parameters be inferred from the class literals and method
     * reference given in the constructor.
     */
    private static <A extends KnownAgent, I extends AbstractMiraInfra> ProviderUrlResolver<A, I> resolver(
        Class<A> agentClass,
        Class<I> infraClass,
        ResolverFunction<A, I> resolverFunction
    ) {
        return new ProviderUrlResolver<>(agentClass, infraClass, resolverFunction);
    }

    @FunctionalInterface
    private interface ResolverFunction<A extends KnownAgent, I extends AbstractMiraInfra> {
        @Nullable
        String resolve(AuthCtx authCtx, I infra, A agent) throws Exception;
    }

    /**
     * Couples the type checks in supports with the casts in resolve.
     */
    private record ProviderUrlResolver<A extends KnownAgent, I extends AbstractMiraInfra>(
        Class<A> agentClass,
        Class<I> infraClass,
        ResolverFunction<A, I> resolverFunction
    ) {
        /**
         * Both the infra and the agent must be instances of the registered classes; subclasses
         * also match.
         */
        public boolean supports(AbstractMiraInfra infra, KnownAgent agent) {
            return infraClass.isInstance(infra) && agentClass.isInstance(agent);
        }

        @Nullable
        public String resolve(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
            return resolverFunction.resolve(authCtx, infraClass.cast(infra), agentClass.cast(agent));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agent-provider-url");
}
