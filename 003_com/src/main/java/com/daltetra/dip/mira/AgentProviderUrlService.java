/*
 * Computes a provider URL for an agent, for each pairing of infrastructure type and known-agent
 * type that has a resolver. The constructor fixes a list of resolvers, each tying an agent class
 * and an infra class to a private method, and resolve runs the first one whose two classes both
 * match. Azure Foundry, Bedrock and Vertex URLs come from agent and infra fields alone. Daltetra,
 * Databricks and Agentforce first load the infra's named connection to get a base URL. A failing
 * resolver, or a pair with none, yields null.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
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
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentProviderUrlService {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agent-provider-url");

    private final ConnectionsDAO connectionsDAO;
    private final TransactionService transactionService;
    /**
     * Order matters because resolve stops at the first entry whose supports check passes, so a new
     * pairing must not be shadowed by an earlier entry that matches the same objects.
     */
    private final List<ProviderUrlResolver<?, ?>> providerUrlResolvers;

    public AgentProviderUrlService(ConnectionsDAO connectionsDAO, TransactionService transactionService) {
        this.connectionsDAO = connectionsDAO;
        this.transactionService = transactionService;

        providerUrlResolvers = List.of(
                resolver(AzureFoundryKnownAgent.class, AzureFoundryDamInfra.class, this::resolveAzureFoundryProviderUrl),
                resolver(BedrockKnownAgent.class, BedrockMiraInfra.class, this::resolveBedrockProviderUrl),
                resolver(VertexKnownAgent.class, VertexMiraInfra.class, this::resolveVertexProviderUrl),
                resolver(DaltetraKnownAgent.class, DaltetraDamInfra.class, this::resolveDaltetraProviderUrl),
                resolver(DatabricksKnownAgent.class, DatabricksMiraInfra.class, this::resolveDatabricksProviderUrl),
                resolver(AgentforceKnownAgent.class, AgentforceMiraInfra.class, this::resolveAgentforceProviderUrl)
        );
    }

    @Nullable
    public String resolve(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent) {
        for (var providerUrlResolver : providerUrlResolvers) {
            if (providerUrlResolver.supports(infra, agent)) {
                try {
                    return providerUrlResolver.resolve(authCtx, infra, agent);
                } catch (Exception e) {
                    // The catch wraps only the matching resolver. A failed connection lookup or
                    // builder error is logged as a warning with the infra name and agent id, the
                    // caller gets null instead of an exception, and later resolvers are not tried.
                    logger.warnV(
                            e,
                            "Could not compute provider URL for MIRA agent %s/%s",
                            infra.name,
                            agent.id
                    );
                    return null;
                }
            }
        }

        return null;
    }

    @Nullable
    private String resolveAzureFoundryProviderUrl(AuthCtx authCtx, AzureFoundryDamInfra infra, AzureFoundryKnownAgent agent) {
        return AgentProviderUrlBuilder.azureFoundry(
                agent.subscriptionId,
                agent.resourceGroupName,
                agent.foundryResourceName,
                agent.projectName,
                agent.agentName
        );
    }

    @Nullable
    private String resolveBedrockProviderUrl(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        // The agent type picks the identifier used: agentRuntimeId for AGENT_CORE and
        // bedrockAgentId for AGENT.
        if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return AgentProviderUrlBuilder.bedrockAgentCore(agent.bedrockRegion, agent.agentRuntimeId);
        }

        if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            return AgentProviderUrlBuilder.bedrockAgent(agent.bedrockRegion, agent.bedrockAgentId);
        }

        // Any other type, including a null bedrockAgentType, has no URL and yields null.
        return null;
    }

    @Nullable
    private String resolveVertexProviderUrl(AuthCtx authCtx, VertexMiraInfra infra, VertexKnownAgent agent) {
        // The project comes from the agent's googleId path while the region comes from the infra.
        // A null project id is passed to the builder as is.
        return AgentProviderUrlBuilder.vertex(
                extractVertexProjectId(agent.googleId),
                infra.region,
                agent.reasoningEngineId
        );
    }

    @Nullable
    private String resolveDaltetraProviderUrl(AuthCtx authCtx, DaltetraDamInfra infra, DaltetraKnownAgent agent) throws Exception {
        // Any exception from the connection lookup propagates to resolve, which logs it and
        // returns null.
        var connection = getConnection(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
        return AgentProviderUrlBuilder.daltetra(
                connection.params.url,
                agent.projectKey,
                agent.savedModelId,
                agent.activeVersion
        );
    }

    @Nullable
    private String resolveDatabricksProviderUrl(AuthCtx authCtx, DatabricksMiraInfra infra, DatabricksKnownAgent agent) throws Exception {
        var connection = getConnection(authCtx, infra.connectionName, DatabricksModelDeploymentConnection.class);
        var hostBaseUrl = connection.params.getHostBaseURL();

        // Only APP uses the app URL. Every other value, a null type included, falls through to the
        // serving-endpoint URL below.
        if (agent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.APP) {
            return AgentProviderUrlBuilder.databricksApp(hostBaseUrl, agent.endpointName);
        }

        return AgentProviderUrlBuilder.databricksServingEndpoint(hostBaseUrl, agent.endpointName);
    }

    @Nullable
    private String resolveAgentforceProviderUrl(AuthCtx authCtx, AgentforceMiraInfra infra, AgentforceKnownAgent agent) throws Exception {
        var connection = getConnection(authCtx, infra.connectionName, SalesforceConnection.class);
        return AgentProviderUrlBuilder.salesforceAgentforce(connection.params.orgUrl, agent.id);
    }

    /**
     * Reads a connection typed as connectionClass. It reuses the caller's transaction when one is
     * attached and otherwise opens a read transaction just for this lookup.
     */
    private <T extends DSSConnection> T getConnection(AuthCtx authCtx, String connectionName, Class<T> connectionClass) throws Exception {
        if (TransactionContext.hasAttachedTransaction()) {
            return connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, connectionClass);
        }

        // The try-with-resources closes the read transaction once the connection is returned, so
        // resolving a URL outside a transaction leaves none open.
        try (var ignored = transactionService.beginRead()) {
            return connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, connectionClass);
        }
    }

    /**
     * Returns the path segment that follows "projects" in a slash-separated resource name. Blank
     * or null input gives null.
     */
    @Nullable
    private String extractVertexProjectId(@Nullable String googleId) {
        if (StringUtils.isBlank(googleId)) {
            return null;
        }

        // For "projects/p1/locations/us/reasoningEngines/9" this returns p1. The loop stops one
        // token short of the end, so a final "projects" never reads past the array. For example,
        // "a/projects/" splits into two tokens and yields null.
        var tokens = googleId.split("/");
        for (int i = 0; i < tokens.length - 1; i++) {
            if ("projects".equals(tokens[i])) {
                return tokens[i + 1];
            }
        }

        return null;
    }

    private static <A extends KnownAgent, I extends AbstractMiraInfra> ProviderUrlResolver<A, I> resolver(
            Class<A> agentClass,
            Class<I> infraClass,
            ResolverFunction<A, I> resolverFunction
    ) {
        return new ProviderUrlResolver<>(agentClass, infraClass, resolverFunction);
    }

    /**
     * Works like a function of auth context, infra and agent, but may throw checked exceptions,
     * which resolve catches.
     */
    @FunctionalInterface
    private interface ResolverFunction<A extends KnownAgent, I extends AbstractMiraInfra> {
        @Nullable
        String resolve(AuthCtx authCtx, I infra, A agent) throws Exception;
    }

    /**
     * Holds one pairing. Check supports before calling resolve, because the casts in resolve throw
     * ClassCastException for objects of other classes.
     */
    private record ProviderUrlResolver<A extends KnownAgent, I extends AbstractMiraInfra>(
            Class<A> agentClass,
            Class<I> infraClass,
            ResolverFunction<A, I> resolverFunction
    ) {
        public boolean supports(AbstractMiraInfra infra, KnownAgent agent) {
            return infraClass.isInstance(infra) && agentClass.isInstance(agent);
        }

        @Nullable
        public String resolve(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
            // The casts only narrow the static types for the typed resolver method and cannot fail
            // once supports returned true.
            return resolverFunction.resolve(authCtx, infraClass.cast(infra), agentClass.cast(agent));
        }
    }
}
