/*
 * Connects the monitoring platform to AWS Bedrock agents. It supplies the scanner, the log
 * fetcher, the operational metrics fetchers and the activation manager, and it answers per-agent
 * capability questions. Most answers branch on the agent's Bedrock type: the classic AGENT type or
 * AGENT_CORE. For AgentCore agents they also branch on the kind (HARNESS or RUNTIME) and, for
 * runtimes, on the protocol. Tunable settings are public fields that may be null, and their
 * getters fall back to fixed defaults. Activation goes in two steps: the UI first shows
 * getPlatformActivationConfirmationMessage for the chosen agents, then setPlatformActivationState
 * hands the same agents to BedrockPlatformActivationManager.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent.AgentCoreKind.HARNESS;
import static com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent.AgentCoreKind.RUNTIME;
import static com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent.BedrockAgentType.AGENT;
import static com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent.BedrockAgentType.AGENT_CORE;

public class BedrockMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Bedrock";

    @UIData
    public static final long DEFAULT_INITIAL_LOOKBACK_DAYS = 28L;

    /**
     * Read through getQueryStabilizationGracePeriodMinutes, which treats null or non-positive
     * values as 5.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

    /**
     * Has no default of its own, so an unset value means the 30-minute fallback in
     * getTraceStabilityDelayMinutes.
     */
    @UINullable
    public Long traceStabilityDelayMinutes;

    public boolean fetchLegacyAwsSpansForAgentsWithOwnLogGroup = true;

    @Override
    public long getInitialLookbackDays() {
        // Uses the inherited initialLookbackDays only when it is set and positive, so null, 0 or
        // -3 all give 28 days.
        if (initialLookbackDays != null && initialLookbackDays > 0) {
            return initialLookbackDays;
        } else {
            return DEFAULT_INITIAL_LOOKBACK_DAYS;
        }
    }

    @Override
    public boolean canScan() {
        return true;
    }

    @Override
    public boolean canManualAdd() {
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new BedrockInfraScanner(user, this);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) {
        // Rejects agents of other infrastructures before the cast below, with a message that names
        // the agent.
        if (!(agent instanceof BedrockKnownAgent)) {
            throw new IllegalArgumentException(String.format("Expected BedrockKnownAgent for Bedrock infra. Agent %s is not a Bedrock resource", KnownAgent.describeAgent(agent)));
        }

        return new BedrockExecutionsLogFetcher(user, this, (BedrockKnownAgent)agent);
    }

    @Override
    public long getTraceStabilityDelayMinutes() {
        // Null, zero or negative values fall back to 30 minutes; for example, 45 gives 45 and 0
        // gives 30.
        return traceStabilityDelayMinutes != null && traceStabilityDelayMinutes > 0 ? traceStabilityDelayMinutes : 30L;
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // Log fetching requires the same agent shapes as cost metrics: an AgentCore harness, or an
        // AgentCore runtime over HTTP. A null result means fetching is enabled.
        if (!(agent instanceof BedrockKnownAgent) || !supportsCostMetricsForAgent(agent)) {
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        }
        BedrockKnownAgent awsAgent = (BedrockKnownAgent) agent;

        // A blank log group name means there is nowhere to read logs from, so the agent is
        // reported as lacking platform metadata instead of unsupported.
        if (StringUtils.isNotBlank(awsAgent.logGroupName)) {
            return null;
        } else {
            return KnownAgent.LogFetchDisabledReason.MISSING_REQUIRED_PLATFORM_METADATA;
        }
    }

    @Override
    public boolean supportsCostMetricsForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent)) {
            return false;
        }
        if (awsAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return false;
        }
        // && binds tighter than ||, so a harness qualifies whatever its protocol, while a runtime
        // needs the HTTP protocol.
        return awsAgent.agentCoreKind == HARNESS
                || awsAgent.agentCoreKind == RUNTIME
                && awsAgent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP;
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        // Token metrics follow the inherited interaction-metrics check for the same agent.
        return supportsInteractionMetricsForAgent(agent);
    }

    @Override
    public boolean supportsCanaryQueriesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent)) {
            return false;
        }
        // Classic agents always qualify for canary queries, unlike in the cost check, which
        // rejects them.
        if (awsAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            return true;
        }
        if (awsAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return false;
        }
        return awsAgent.agentCoreKind == HARNESS
                || awsAgent.agentCoreKind == RUNTIME
                && awsAgent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP;
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent)) {
            return false;
        }
        // Any type other than AGENT_CORE, including a null type, is accepted without further
        // checks.
        if (awsAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return true;
        }
        // AgentCore fetching needs the runtime ARN, name and endpoint name together; any blank one
        // disables it.
        return StringUtils.isNotBlank(awsAgent.agentRuntimeArn)
                && StringUtils.isNotBlank(awsAgent.agentRuntimeName)
                && StringUtils.isNotBlank(awsAgent.agentRuntimeEndpointName);
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent)) {
            return new UsageMetricCapabilities();
        }
        // The second flag is true only for AgentCore agents; the first is false for every Bedrock
        // agent.
        return new UsageMetricCapabilities(
                false,
                awsAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE
        );
    }

    @Override
    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        // The null check must come first, because a switch on a null enum throws
        // NullPointerException.
        if (!(agent instanceof BedrockKnownAgent awsAgent) || awsAgent.bedrockAgentType == null) {
            return new PlatformDeclaredMetadataCapabilities();
        }
        // The switch has no default, so it covers every constant of BedrockAgentType. Harnesses
        // keep more flags than runtimes.
        return switch (awsAgent.bedrockAgentType) {
            case AGENT -> new PlatformDeclaredMetadataCapabilities(true, true, true, true, true);
            case AGENT_CORE -> awsAgent.agentCoreKind == HARNESS ?
                    new PlatformDeclaredMetadataCapabilities(true, true, true, false, true) :
                    new PlatformDeclaredMetadataCapabilities(true, false, false, false, true);
        };
    }

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent) || awsAgent.bedrockAgentType == null) {
            return PlatformActivationSupport.NONE;
        }
        // Runtimes can be switched off and on again, while harnesses can only be deleted. An
        // AgentCore agent with no kind gets NONE.
        if (awsAgent.bedrockAgentType == AGENT || awsAgent.agentCoreKind == RUNTIME) {
            return PlatformActivationSupport.DISABLE_AND_ENABLE;
        }
        return awsAgent.agentCoreKind == HARNESS
                ? PlatformActivationSupport.DELETE
                : PlatformActivationSupport.NONE;
    }

    @Override
    public @Nullable String getPlatformActivationGroupRef(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent) || awsAgent.bedrockAgentType == null) {
            return null;
        }
        if (awsAgent.bedrockAgentType == AGENT) {
            // The reference is a type prefix plus the platform id, for example "bedrock-agent:abc"
            // for agent id "abc". A blank id yields null.
            return StringUtils.isBlank(awsAgent.bedrockAgentId) ? null : "bedrock-agent:" + awsAgent.bedrockAgentId;
        }
        if (awsAgent.agentCoreKind == RUNTIME) {
            return StringUtils.isBlank(awsAgent.agentRuntimeId) ? null : "bedrock-runtime:" + awsAgent.agentRuntimeId;
        }
        // A harness id lives in the platform-declared configuration, so a harness without that
        // configuration type yields null.
        if (awsAgent.agentCoreKind == HARNESS
                && awsAgent.platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentCoreConfiguration configuration)
        {
            return StringUtils.isBlank(configuration.platformHarnessId)
                    ? null
                    : "bedrock-harness:" + configuration.platformHarnessId;
        }
        return null;
    }

    @Override
    public String getPlatformActivationConfirmationMessage(List<KnownAgent> agents, PlatformActivationState target) {
        var classic = false;
        var runtime = false;
        var harness = false;
        // Each flag records whether at least one selected agent is of that shape. Agents from
        // other infrastructures are skipped.
        for (var agent : agents) {
            if (!(agent instanceof BedrockKnownAgent awsAgent)) {
                continue;
            }
            // The classic flag checks only the type, while runtime and harness also require
            // AGENT_CORE, so a classic agent never sets them.
            classic |= awsAgent.bedrockAgentType == AGENT;
            runtime |= awsAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE
                    && awsAgent.agentCoreKind == RUNTIME;
            harness |= awsAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE
                    && awsAgent.agentCoreKind == HARNESS;
        }
        // Each message is added once per agent shape, however many agents share it. If no Bedrock
        // agents are selected, the result is an empty string.
        var consequences = new ArrayList<String>();
        if (classic) {
            consequences.add(target == PlatformActivationState.DISABLED
                    ? "All aliases of the affected Bedrock Agents Classic agents will reject invocations. They can be enabled again from Agent Management."
                    : "All aliases of the affected Bedrock Agents Classic agents will accept invocations again.");
        }
        if (runtime) {
            consequences.add(target == PlatformActivationState.DISABLED
                    ? "New invocations will be blocked on all endpoints of the affected AgentCore Runtimes, including DEFAULT. Runtimes, versions and endpoints will be preserved and can be enabled again from Agent Management."
                    : "The Agent Management invocation block will be removed from the affected AgentCore Runtimes. Other access policies will be preserved.");
        }
        if (harness) {
            // The harness warning is the same for both targets, since harnesses support only
            // deletion and cannot be re-enabled.
            consequences.add("The affected AgentCore Harness parents will be permanently deleted, making all their endpoints, including DEFAULT, unusable. Their managed memory will be preserved as independent AWS resources. The Harnesses cannot be enabled again from Agent Management. Their backing Runtimes will first be blocked; this block may remain if deletion fails or a backing Runtime remains after deletion.");
        }
        // Only disabling AgentCore agents adds the session caveat, because running sessions may
        // continue after a runtime is blocked.
        if (target == PlatformActivationState.DISABLED && (runtime || harness)) {
            consequences.add("This operation does not guarantee immediate termination of already-running sessions.");
        }
        // Messages are separated by blank lines, for example the classic and runtime texts become
        // two paragraphs.
        return String.join("\n\n", consequences);
    }

    @Override
    public void setPlatformActivationState(AuthCtx user,
                                            List<KnownAgent> agents,
                                            PlatformActivationState platformActivationState,
                                            PlatformActivationCallback callback) throws Exception
    {
        // A new manager is built per call, bound to the requesting user and this infrastructure's
        // connection settings.
        new BedrockPlatformActivationManager(user, this).setActivation(agents, platformActivationState, callback);
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent awsAgent)) {
            throw new IllegalArgumentException(String.format("Expected BedrockKnownAgent for Bedrock infra. Agent %s is not a Bedrock resource", KnownAgent.describeAgent(agent)));
        }

        // AgentCore agents get their own fetcher. Every other type, including a null type, uses
        // the classic agent fetcher.
        if (awsAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return new BedrockAgentCoreOperationalMetricsFetcher(user, this, awsAgent);
        } else {
            return new BedrockAgentOperationalMetricsFetcher(user, this, awsAgent);
        }
    }

    public int getQueryStabilizationGracePeriodMinutes() {
        // Same fallback as the field's initial value: null or non-positive gives 5, so 0 gives 5
        // and 12 gives 12.
        return queryStabilizationGracePeriodMinutes != null && queryStabilizationGracePeriodMinutes > 0 ? queryStabilizationGracePeriodMinutes : 5;
    }
}
