/*
 * Bedrock infrastructure connection: agents are found only by scanning, and per-agent checks on
 * the `BedrockKnownAgent` type, AgentCore kind and runtime protocol decide which features are
 * offered: log fetch, cost metrics, canary queries, usage and platform-declared metadata, and
 * operational metrics. Every method that takes an agent first tests for `BedrockKnownAgent`.
 * Capability checks answer false or default capabilities for other agents, while the start methods
 * throw `IllegalArgumentException`. Scanners and fetchers receive this infra along with the user
 * and agent. Two delay settings are nullable fields whose fallbacks are applied in their getters.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UINullable;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class BedrockMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE="Bedrock";


    /**
     * The field can be set to null or a non-positive value, so read it through
     * `getQueryStabilizationGracePeriodMinutes`, which then falls back to 5.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

    @UINullable
    public Long traceStabilityDelayMinutes; // number of minutes to wait before considering a trace to be stable enough to be fetched. Default is 30 minutes.

    @Override
    public boolean canScan() {
        return true;
    }

    /**
     * Agents cannot be added by hand; they enter only through `startScan`.
     */
    @Override
    public boolean canManualAdd() {
        return false;
    }

    /**
     * Builds a new scanner on every call.
     */
    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new BedrockInfraScanner(user, this);
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) {
        // The type is checked before the cast, so a wrong agent type raises
        // `IllegalArgumentException` naming the agent instead of a cast error.
        if (!(agent instanceof BedrockKnownAgent)) {
            throw new IllegalArgumentException(String.format("Expected BedrockKnownAgent for Bedrock infra. Agent %s is not a bedrock agent", agent.displayName));
        }
        return new BedrockExecutionsLogFetcher(user, this, (BedrockKnownAgent) agent);
    }


    @Override
    public long getTraceStabilityDelayMinutes() {
        // Null, zero or negative values give 30; for example, null or -3 returns 30, while 45
        // returns 45.
        return (traceStabilityDelayMinutes != null && traceStabilityDelayMinutes > 0) ? traceStabilityDelayMinutes : 30;
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // Log fetching is allowed only for agents that support cost metrics and have a log group.
        // An MCP runtime returns UNSUPPORTED_AGENT_TYPE. An HTTP runtime with a blank
        // `logGroupName` returns MISSING_REQUIRED_PLATFORM_METADATA. A null result means log
        // fetching is enabled.
        if (!(agent instanceof BedrockKnownAgent && supportsCostMetricsForAgent(agent))) {
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        }

        return StringUtils.isNotBlank(((BedrockKnownAgent) agent).logGroupName)
            ? null
            : KnownAgent.LogFetchDisabledReason.MISSING_REQUIRED_PLATFORM_METADATA;
    }

    @Override
    public boolean supportsCostMetricsForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent)) {
            return false;
        }

        var bedrockAgent = (BedrockKnownAgent) agent;
        if (bedrockAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return false;
        }
        return bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
            || (bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
                && bedrockAgent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP);
    }

    @Override
    public boolean supportsCanaryQueriesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent)) {
            return false;
        }

        var bedrockAgent = (BedrockKnownAgent) agent;
        if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            return true;
        }
        if (bedrockAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return false;
        }
        return bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
            || (bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
                && bedrockAgent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP);
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent)) {
            return false;
        }

        var bedrockAgent = (BedrockKnownAgent) agent;
        if (bedrockAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return true;
        }
        return StringUtils.isNotBlank(bedrockAgent.agentRuntimeArn)
            && StringUtils.isNotBlank(bedrockAgent.agentRuntimeName)
            && StringUtils.isNotBlank(bedrockAgent.agentRuntimeEndpointName);
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent)) {
            return new UsageMetricCapabilities();
        }

        var bedrockAgent = (BedrockKnownAgent) agent;
        return new UsageMetricCapabilities(
            false,
            bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE
        );
    }

    @Override
    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent) || ((BedrockKnownAgent) agent).bedrockAgentType == null) {
            return new PlatformDeclaredMetadataCapabilities();
        }

        var bedrockAgent = (BedrockKnownAgent) agent;
        return switch (bedrockAgent.bedrockAgentType) {
            case AGENT -> new PlatformDeclaredMetadataCapabilities(true, true, true, true, true);
            case AGENT_CORE -> bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
                ? new PlatformDeclaredMetadataCapabilities(true, true, true, false, true)
                : new PlatformDeclaredMetadataCapabilities(true, false, false, false, true);
        };
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent)) {
            throw new IllegalArgumentException(String.format("Expected BedrockKnownAgent for Bedrock infra. Agent %s is not a bedrock agent", agent.displayName));
        }

        var bedrockAgent = (BedrockKnownAgent) agent;
        if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return new BedrockAgentCoreOperationalMetricsFetcher(user, this, bedrockAgent);
        }
        return new BedrockAgentOperationalMetricsFetcher(user, this, bedrockAgent);
    }

    /**
     * Falls back to 5 when the field is null, zero or negative; for example, 0 returns 5 and 12
     * returns 12.
     */
    public int getQueryStabilizationGracePeriodMinutes() {
        return (queryStabilizationGracePeriodMinutes != null && queryStabilizationGracePeriodMinutes > 0) ? queryStabilizationGracePeriodMinutes : 5;
    }

}
