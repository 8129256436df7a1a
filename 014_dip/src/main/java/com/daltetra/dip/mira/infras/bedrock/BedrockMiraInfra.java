/*
 * Configures and describes the Bedrock infrastructure. It holds tuning values for scanning and
 * trace fetching and answers per-agent capability questions before scanning, log or metrics
 * fetching, or changing an agent's activation state. Each per-agent method first checks that the
 * agent is a BedrockKnownAgent and then branches on bedrockAgentType and agentCoreKind. The same
 * three shapes recur throughout: Classic agents, AgentCore runtimes and AgentCore harnesses.
 * Actual work goes to separate objects created new on each call: the scanner, the execution log
 * fetcher, the activation manager and the operational metrics fetchers.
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

public class BedrockMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Bedrock";

    /**
     * Used whenever initialLookbackDays is null, zero or negative.
     */
    @UIData
    public static final long DEFAULT_INITIAL_LOOKBACK_DAYS = 28;

    /**
     * Read through getQueryStabilizationGracePeriodMinutes, which substitutes 5 for null, zero or
     * negative values.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

    /**
     * Nullable override; getTraceStabilityDelayMinutes returns 30 when this is null, zero or
     * negative.
     */
    @UINullable
    public Long traceStabilityDelayMinutes;
    public boolean fetchLegacyAwsSpansForAgentsWithOwnLogGroup = false;

    @Override
    public long getInitialLookbackDays() {
        if (this.initialLookbackDays != null && this.initialLookbackDays > 0)
            return this.initialLookbackDays;
        return DEFAULT_INITIAL_LOOKBACK_DAYS;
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
        // Rejects non-Bedrock agents up front so the fetcher always receives a BedrockKnownAgent.
        if (!(agent instanceof BedrockKnownAgent)) {
            throw new IllegalArgumentException(String
                    .format("Expected BedrockKnownAgent for Bedrock infra. Agent %s is not a Bedrock resource",
                            KnownAgent.describeAgent(agent)));
        }
        return new BedrockExecutionsLogFetcher(user, this, (BedrockKnownAgent) agent);
    }

    @Override
    public long getTraceStabilityDelayMinutes() {
        if (this.traceStabilityDelayMinutes != null && this.traceStabilityDelayMinutes > 0)
            return this.traceStabilityDelayMinutes;
        return 30L;
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // Returns null to mean log fetching is allowed, which requires passing the cost-metrics
        // check and having a log group name. For example, an HTTP AgentCore runtime with a blank
        // logGroupName gets MISSING_REQUIRED_PLATFORM_METADATA. A Classic agent gets
        // UNSUPPORTED_AGENT_TYPE whatever its log group.
        if (!(agent instanceof BedrockKnownAgent bedrockAgent) || !supportsCostMetricsForAgent(agent))
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        return StringUtils.isNotBlank(bedrockAgent.logGroupName)
                ? null
                : KnownAgent.LogFetchDisabledReason.MISSING_REQUIRED_PLATFORM_METADATA;
    }

    @Override
    public boolean supportsCostMetricsForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent bedrockAgent)) return false;
        if (bedrockAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) return false;
        // && binds tighter than ||, so this accepts any harness, but a runtime only when its
        // protocol is HTTP. This matches the protocol rule in BedrockKnownAgent's runtime
        // conversion.
        return bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
                || bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
                    && bedrockAgent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP;
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        // Token metrics follow the interaction-metrics answer rather than the cost-metrics one.
        return supportsInteractionMetricsForAgent(agent);
    }

    @Override
    public boolean supportsCanaryQueriesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent bedrockAgent)) return false;
        // Classic agents always qualify. AgentCore agents use the same harness-or-HTTP-runtime
        // rule as cost metrics, and a null type is rejected by the next check.
        if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) return true;
        if (bedrockAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) return false;
        return bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
                || bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
                    && bedrockAgent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP;
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent bedrockAgent)) return false;
        // Anything not AgentCore, including a null type, is accepted. AgentCore agents need a
        // runtime ARN, name and endpoint name, so a harness without those runtime fields is
        // refused.
        if (bedrockAgent.bedrockAgentType != BedrockKnownAgent.BedrockAgentType.AGENT_CORE) return true;
        return StringUtils.isNotBlank(bedrockAgent.agentRuntimeArn)
                && StringUtils.isNotBlank(bedrockAgent.agentRuntimeName)
                && StringUtils.isNotBlank(bedrockAgent.agentRuntimeEndpointName);
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Non-Bedrock agents get the default capabilities; for Bedrock agents the second flag is
        // true only for AgentCore and the first is always false.
        if (!(agent instanceof BedrockKnownAgent bedrockAgent)) return new UsageMetricCapabilities();
        return new UsageMetricCapabilities(
            false,
            bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE);
    }

    @Override
    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent bedrockAgent) || bedrockAgent.bedrockAgentType == null) {
            return new PlatformDeclaredMetadataCapabilities();
        }
        return switch (bedrockAgent.bedrockAgentType) {
            // The five flags are passed by position: Classic enables all of them, a harness all
            // but the fourth, and any other AgentCore kind (runtime or null) only the first and
            // last.
            case AGENT -> new PlatformDeclaredMetadataCapabilities(true, true, true, true, true);
            case AGENT_CORE -> bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
                ? new PlatformDeclaredMetadataCapabilities(true, true, true, false, true)
                : new PlatformDeclaredMetadataCapabilities(true, false, false, false, true);
        };
    }

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent bedrockAgent) || bedrockAgent.bedrockAgentType == null) {
            return PlatformActivationSupport.NONE;
        }
        // A Classic agent or an AgentCore runtime can be toggled both ways, a harness can only be
        // deleted, and an AgentCore agent with no kind gets NONE.
        if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT
                || bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME) {
            return PlatformActivationSupport.DISABLE_AND_ENABLE;
        }
        return bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
            ? PlatformActivationSupport.DELETE
            : PlatformActivationSupport.NONE;
    }

    @Override
    public @Nullable String getPlatformActivationGroupRef(KnownAgent agent) {
        // Builds a key from a type prefix and the platform ID; for example, an agent with runtime
        // ID r1 gives "bedrock-runtime:r1". A blank ID, a missing type, or a harness without a
        // declared configuration gives null.
        if (!(agent instanceof BedrockKnownAgent bedrockAgent) || bedrockAgent.bedrockAgentType == null)
            return null;
        if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            return StringUtils.isBlank(bedrockAgent.bedrockAgentId) ? null
                : "bedrock-agent:" + bedrockAgent.bedrockAgentId;
        }
        // Reached only for AgentCore agents, since null and AGENT types have already returned.
        if (bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME) {
            return StringUtils.isBlank(bedrockAgent.agentRuntimeId) ? null
                : "bedrock-runtime:" + bedrockAgent.agentRuntimeId;
        }
        if (bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS
                && bedrockAgent.platformDeclaredConfiguration
                instanceof PlatformDeclaredBedrockAgentCoreConfiguration configuration) {
            return StringUtils.isBlank(configuration.platformHarnessId) ? null
                : "bedrock-harness:" + configuration.platformHarnessId;
        }
        return null;
    }

    @Override
    public String getPlatformActivationConfirmationMessage(
            List<KnownAgent> agents, PlatformActivationState target) {
        boolean classic = false;
        boolean runtime = false;
        boolean harness = false;
        // Non-Bedrock agents are skipped. Each flag records whether at least one agent of that
        // shape is in the list, so one paragraph is added per shape present, not per agent.
        for (KnownAgent agent : agents) {
            if (!(agent instanceof BedrockKnownAgent bedrockAgent)) continue;
            classic |= bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT;
            runtime |= bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE
                && bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME;
            harness |= bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE
                && bedrockAgent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS;
        }
        List<String> consequences = new ArrayList<>();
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
        // The harness text does not depend on target; getPlatformActivationSupport offers only
        // DELETE for harnesses.
        if (harness) {
            consequences.add("The affected AgentCore Harness parents will be permanently deleted, making all their endpoints, including DEFAULT, unusable. Their managed memory will be preserved as independent AWS resources. The Harnesses cannot be enabled again from Agent Management. Their backing Runtimes will first be blocked; this block may remain if deletion fails or a backing Runtime remains after deletion.");
        }
        if (target == PlatformActivationState.DISABLED && (runtime || harness)) {
            consequences.add("This operation does not guarantee immediate termination of already-running sessions.");
        }
        // Paragraphs are separated by a blank line, and with no Bedrock agents the result is an
        // empty string. Disabling one runtime and one harness, for example, yields three
        // paragraphs: runtime, harness, then the running-sessions note.
        return String.join("\n\n", consequences);
    }

    @Override
    public void setPlatformActivationState(
            AuthCtx user,
            List<KnownAgent> agents,
            PlatformActivationState platformActivationState,
            PlatformActivationCallback callback) throws Exception {
        // A new manager is created for each request, bound to this infra and the user.
        new BedrockPlatformActivationManager(user, this)
            .setActivation(agents, platformActivationState, callback);
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) {
        if (!(agent instanceof BedrockKnownAgent bedrockAgent)) {
            throw new IllegalArgumentException(String
                    .format("Expected BedrockKnownAgent for Bedrock infra. Agent %s is not a Bedrock resource",
                            KnownAgent.describeAgent(agent)));
        }
        // AgentCore agents use their own fetcher; Classic agents and agents with a null type fall
        // through to the Classic fetcher.
        if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
            return new BedrockAgentCoreOperationalMetricsFetcher(user, this, bedrockAgent);
        }
        return new BedrockAgentOperationalMetricsFetcher(user, this, bedrockAgent);
    }

    /**
     * Substitutes the default of 5 when the field is null, zero or negative.
     */
    public int getQueryStabilizationGracePeriodMinutes() {
        if (this.queryStabilizationGracePeriodMinutes != null && this.queryStabilizationGracePeriodMinutes > 0)
            return this.queryStabilizationGracePeriodMinutes;
        return 5;
    }
}
