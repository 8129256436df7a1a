/*
 * Holds scan-populated metadata for a Bedrock agent, covering both Bedrock Agents Classic and
 * AgentCore, and converts it into the external agent configuration used to call the agent.
 * bedrockAgentType selects the branch: Classic agents need an agent ID and an alias ID. AgentCore
 * harnesses need a declared harness ARN and endpoint name, and AgentCore runtimes need the HTTP
 * protocol plus a runtime ARN and endpoint name. Each missing piece is reported by throwing
 * UnsupportedOperationException instead of returning a partial config.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.BedrockAgentCoreExternalAgentConfig;
import com.daltetra.dip.agents.external.BedrockAgentExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;

import org.apache.commons.lang.StringUtils;

public class BedrockKnownAgent extends KnownAgent {
    public static final String AGENT_TYPE_BEDROCK = "BEDROCK";

    public enum BedrockAgentType {
        AGENT, // Bedrock Agents Classic
        AGENT_CORE; // Bedrock AgentCore
    }

    /**
     * Only meaningful when bedrockAgentType is AGENT_CORE; it chooses between the runtime and
     * harness conversion paths.
     */
    public enum AgentCoreKind {
        RUNTIME,
        HARNESS
    }

    /**
     * Only HTTP runtimes can be converted to an external config; UNKNOWN and null are rejected.
     */
    public enum AgentCoreRuntimeProtocol {
        HTTP,
        A2A,
        MCP,
        AGUI,
        UNKNOWN
    }

    @ScanManaged
    public String bedrockRegion;
    @ScanManaged
    public BedrockAgentType bedrockAgentType;

    @ScanManaged
    public AgentCoreKind agentCoreKind;
    @ScanManaged
    public AgentCoreRuntimeProtocol agentCoreRuntimeProtocol;

    // Bedrock Agents Classic
    @ScanManaged
    public String bedrockAgentId;
    @ScanManaged
    public String bedrockAgentAliasId;
    @ScanManaged
    public String bedrockAgentAliasArn;
    @ScanManaged
    public String bedrockAgentAliasInvocationState;

    // Bedrock AgentCore Runtime metadata
    @ScanManaged
    public String agentRuntimeId;
    @ScanManaged
    public String agentRuntimeArn;
    @ScanManaged
    public String agentRuntimeName;
    @ScanManaged
    public String agentRuntimeEndpointId;
    @ScanManaged
    public String agentRuntimeEndpointArn;
    @ScanManaged
    public String agentRuntimeEndpointName;
    @ScanManaged
    public String agentRuntimeEndpointLiveVersion;
    /**
     * BedrockMiraInfra requires a non-blank value here before it allows log fetching for the
     * agent.
     */
    @ScanManaged
    public String logGroupName;

    /**
     * A null type can't be mapped, so this throws rather than picking a default.
     */
    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        if (bedrockAgentType == null)
            throw new UnsupportedOperationException("Missing Bedrock integration type, cannot convert to an external agent");
        return switch (bedrockAgentType) {
            case AGENT -> "BEDROCK_AGENT";
            case AGENT_CORE -> "BEDROCK_AGENT_CORE";
        };
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        // The infra must be a BedrockMiraInfra; any other type fails this cast with
        // ClassCastException before the type check below.
        BedrockMiraInfra bedrockInfra = (BedrockMiraInfra) infra;
        if (bedrockAgentType == null)
            throw new UnsupportedOperationException("Missing Bedrock integration type, cannot convert to an external agent config");
        return switch (bedrockAgentType) {
            case AGENT -> toBedrockAgentExternalAgentConfig(bedrockInfra);
            case AGENT_CORE -> toBedrockAgentCoreExternalAgentConfig(bedrockInfra);
        };
    }

    private BedrockAgentExternalAgentConfig toBedrockAgentExternalAgentConfig(BedrockMiraInfra infra) {
        // Both IDs are required because the config addresses an alias of an agent; blank counts as
        // missing.
        if (StringUtils.isBlank(bedrockAgentId) || StringUtils.isBlank(bedrockAgentAliasId))
            throw new UnsupportedOperationException("Missing Bedrock Agents Classic agent ID or alias ID, cannot convert to an external agent config");

        var config = new BedrockAgentExternalAgentConfig();
        config.connectionName = infra.connectionName;
        config.agentId = bedrockAgentId;
        config.agentAliasId = bedrockAgentAliasId;
        return config;
    }

    private BedrockAgentCoreExternalAgentConfig toBedrockAgentCoreExternalAgentConfig(BedrockMiraInfra infra) {
        if (agentCoreKind == null)
            throw new UnsupportedOperationException("Missing Bedrock AgentCore kind, cannot convert to an external agent config");

        var config = new BedrockAgentCoreExternalAgentConfig();
        config.connectionName = infra.connectionName;
        // A harness takes its ARN and endpoint from the inherited platformDeclaredConfiguration,
        // not from the runtime fields. The pattern variables bound in the condition stay in scope
        // afterwards because the failing branch ends in a throw.
        if (agentCoreKind == AgentCoreKind.HARNESS) {
            if (!(platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentCoreConfiguration agentCoreConfiguration)
                || !(agentCoreConfiguration.deployment instanceof PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment)
                || StringUtils.isBlank(deployment.platformHarnessArn)
                || StringUtils.isBlank(agentCoreConfiguration.platformHarnessEndpointName))
                throw new UnsupportedOperationException("Missing Bedrock AgentCore Harness ARN or endpoint, cannot convert to an external agent config");
            config.agentCoreKind = BedrockAgentCoreExternalAgentConfig.AgentCoreKind.HARNESS;
            config.harnessArn = deployment.platformHarnessArn;
            config.harnessEndpointName = agentCoreConfiguration.platformHarnessEndpointName;
        } else {
            // Any kind other than HARNESS reaches this branch and is treated as a runtime, which
            // must use HTTP; a null protocol also fails this check.
            if (agentCoreRuntimeProtocol != AgentCoreRuntimeProtocol.HTTP)
                throw new UnsupportedOperationException("Only Bedrock AgentCore runtimes using the HTTP protocol can be converted to an external agent");
            if (StringUtils.isBlank(agentRuntimeArn) || StringUtils.isBlank(agentRuntimeEndpointName))
                throw new UnsupportedOperationException("Missing Bedrock AgentCore runtime ARN or endpoint, cannot convert to an external agent config");
    
            config.agentCoreKind = BedrockAgentCoreExternalAgentConfig.AgentCoreKind.RUNTIME;
            config.agentRuntimeArn = agentRuntimeArn;
            config.agentRuntimeEndpointName = agentRuntimeEndpointName;
        }
        return config;
    }
}
