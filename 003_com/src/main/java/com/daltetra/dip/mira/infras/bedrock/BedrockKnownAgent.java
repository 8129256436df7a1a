/*
 * Holds the scanned description of one Bedrock agent, either a classic Bedrock Agent (id and alias
 * fields) or an AgentCore runtime or harness (runtime and endpoint fields). It converts that
 * description into an external agent type string and config. Both conversions switch on
 * `bedrockAgentType`, then check the fields that variant needs, and throw
 * `UnsupportedOperationException` instead of returning a partial config. Harness details come from
 * `platformDeclaredConfiguration`, not from the scanned fields. The infra argument supplies the
 * connection name copied into every config.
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
    /**
     * Agent type tag for Bedrock agents.
     */
    public static final String AGENT_TYPE_BEDROCK = "BEDROCK";

    /**
     * Selects which conversion path and which group of fields below applies; a null value blocks
     * both conversions.
     */
    public enum BedrockAgentType {
        AGENT, AGENT_CORE
    }

    /**
     * Only meaningful when `bedrockAgentType` is AGENT_CORE. HARNESS reads its ARN and endpoint
     * from platform-declared configuration, and RUNTIME reads them from the runtime fields.
     */
    public enum AgentCoreKind {
        RUNTIME, HARNESS
    }

    /**
     * Only HTTP runtimes can be converted to an external agent config. Any other value, including
     * UNKNOWN or null, makes the conversion throw.
     */
    public enum AgentCoreRuntimeProtocol {
        HTTP, A2A, MCP, AGUI, UNKNOWN
    }

    @ScanManaged public String bedrockRegion;
    @ScanManaged public BedrockAgentType bedrockAgentType;
    @ScanManaged public AgentCoreKind agentCoreKind;
    @ScanManaged public AgentCoreRuntimeProtocol agentCoreRuntimeProtocol;

    // Bedrock Agent
    @ScanManaged public String bedrockAgentId;
    @ScanManaged public String bedrockAgentArn;
    @ScanManaged public String bedrockAgentName;
    @ScanManaged public String bedrockAgentStatus;
    @ScanManaged public String bedrockAgentVersion;
    @ScanManaged public String bedrockAgentAliasId;
    @ScanManaged public String bedrockAgentAliasArn;
    @ScanManaged public String bedrockAgentAliasName;
    @ScanManaged public String bedrockAgentAliasStatus;
    @ScanManaged public String bedrockAgentAliasInvocationState;
    @ScanManaged public String bedrockAgentAliasRoutingVersion;

    // Bedrock AgentCore Runtime
    @ScanManaged public String agentRuntimeId;
    @ScanManaged public String agentRuntimeArn;
    @ScanManaged public String agentRuntimeName;
    @ScanManaged public String agentRuntimeStatus;
    @ScanManaged public String agentRuntimeVersion;
    @ScanManaged public String agentRuntimeEndpointId;
    @ScanManaged public String agentRuntimeEndpointArn;
    @ScanManaged public String agentRuntimeEndpointName;
    @ScanManaged public String agentRuntimeEndpointStatus;
    @ScanManaged public String agentRuntimeEndpointLiveVersion;
    @ScanManaged public String agentRuntimeEndpointTargetVersion;
    /**
     * `BedrockMiraInfra.getLogFetchDisabledReason` reports missing platform metadata when this is
     * blank, so log fetching depends on it even when the agent type is supported.
     */
    @ScanManaged public String logGroupName;

    /**
     * The switch expression has no default, so adding a `BedrockAgentType` constant without a case
     * here stops compilation instead of failing at run time.
     */
    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        if (bedrockAgentType == null) {
            throw new UnsupportedOperationException("Missing Bedrock agent type, cannot convert to an external agent");
        }
        return switch (bedrockAgentType) {
            case AGENT -> "BEDROCK_AGENT";
            case AGENT_CORE -> "BEDROCK_AGENT_CORE";
        };
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        // The cast runs before the null type check, so an infra of another class fails with
        // `ClassCastException` even when the type is missing.
        BedrockMiraInfra bedrockInfra = (BedrockMiraInfra) infra;
        if (bedrockAgentType == null) {
            throw new UnsupportedOperationException("Missing Bedrock agent type, cannot convert to an external agent config");
        }
        return switch (bedrockAgentType) {
            case AGENT -> toBedrockAgentExternalAgentConfig(bedrockInfra);
            case AGENT_CORE -> toBedrockAgentCoreExternalAgentConfig(bedrockInfra);
        };
    }

    /**
     * Both ids must be non-blank; null, empty and whitespace-only values all count as missing.
     */
    private BedrockAgentExternalAgentConfig toBedrockAgentExternalAgentConfig(BedrockMiraInfra infra) {
        if (StringUtils.isBlank(bedrockAgentId) || StringUtils.isBlank(bedrockAgentAliasId)) {
            throw new UnsupportedOperationException("Missing Bedrock agent ID or alias ID, cannot convert to an external agent config");
        }

        var config = new BedrockAgentExternalAgentConfig();
        config.connectionName = infra.connectionName;
        config.agentId = bedrockAgentId;
        config.agentAliasId = bedrockAgentAliasId;
        return config;
    }

    /**
     * `agentCoreKind` is checked first because HARNESS and RUNTIME take their identifiers from
     * different places. Only the HTTP protocol check in the runtime branch restricts the protocol.
     */
    private BedrockAgentCoreExternalAgentConfig toBedrockAgentCoreExternalAgentConfig(BedrockMiraInfra infra) {
        if (agentCoreKind == null) {
            throw new UnsupportedOperationException("Missing Bedrock AgentCore kind, cannot convert to an external agent config");
        }

        var config = new BedrockAgentCoreExternalAgentConfig();
        config.connectionName = infra.connectionName;

        if (agentCoreKind == AgentCoreKind.HARNESS) {
            // The pattern variables are bound in order and the conditions short-circuit, so
            // `deployment` is only read after both instanceof checks succeed. A missing
            // configuration, a deployment of another type, or a blank ARN or endpoint name all
            // lead to the same exception.
            if (!(platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentCoreConfiguration agentCoreConfiguration)
                || !(agentCoreConfiguration.deployment instanceof PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment)
                || StringUtils.isBlank(deployment.platformHarnessArn)
                || StringUtils.isBlank(agentCoreConfiguration.platformHarnessEndpointName)) {
                throw new UnsupportedOperationException("Missing Bedrock AgentCore Harness ARN or endpoint, cannot convert to an external agent config");
            }
            config.agentCoreKind = BedrockAgentCoreExternalAgentConfig.AgentCoreKind.HARNESS;
            config.harnessArn = deployment.platformHarnessArn;
            config.harnessEndpointName = agentCoreConfiguration.platformHarnessEndpointName;
        } else {
            // A null protocol also fails here, since it is not equal to HTTP.
            if (agentCoreRuntimeProtocol != AgentCoreRuntimeProtocol.HTTP) {
                throw new UnsupportedOperationException("Only Bedrock AgentCore runtimes using the HTTP protocol can be converted to an external agent");
            }
            if (StringUtils.isBlank(agentRuntimeArn) || StringUtils.isBlank(agentRuntimeEndpointName)) {
                throw new UnsupportedOperationException("Missing Bedrock AgentCore runtime ARN or endpoint, cannot convert to an external agent config");
            }
            config.agentCoreKind = BedrockAgentCoreExternalAgentConfig.AgentCoreKind.RUNTIME;
            config.agentRuntimeArn = agentRuntimeArn;
            config.agentRuntimeEndpointName = agentRuntimeEndpointName;
        }
        return config;
    }
}
