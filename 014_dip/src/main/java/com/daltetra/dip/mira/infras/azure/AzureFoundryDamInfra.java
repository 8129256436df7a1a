/*
 * Holds the Azure Foundry settings: the subscription and resource-group scan scope, the trace
 * stability delay, and the per-project Application Insights sources that scanning fills in. It
 * decides whether logs can be fetched for an agent, reading the scanned project source first and
 * falling back to fields on the agent. getAgentsWithScannedLogSourceMetadata selects agents whose
 * project has a scanned source, and applyScannedAgentLogSourceMetadata copies that source onto
 * them. Scanning, activation changes and log fetching are handed to a new scanner or fetcher built
 * per call.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class AzureFoundryDamInfra extends MiraInfraWithConnection {

    public static final String TYPE = "AzureFoundry";

    /** User-configured scanning scope. */
    public List<SubscriptionScope> subscriptionsToScan = new ArrayList<>();

    /** Optional trace stability delay in minutes. Defaults to 30 minutes when unset or invalid. */
    @UINullable
    public Long traceStabilityDelayMinutes;

    /**
     * Keyed by getProjectSourceKey of the project resource id; the log-fetch methods below read it
     * before falling back to the agent's own fields.
     */
    @ScanManaged
    public Map<String, ProjectApplicationInsightsSource> applicationInsightsSourcesByProject = new LinkedHashMap<>();

    @UIModel
    public static class ProjectApplicationInsightsSource {
        @UINullable
        public String resourceId;
        @UINullable
        public KnownAgent.LogFetchDisabledReason disabledReason;
    }

    /**
     * Null or blank ids map to the empty key; Locale.ROOT keeps lowercasing independent of the
     * default locale, so the same id always yields the same key.
     */
    static String getProjectSourceKey(String projectResourceId) {
        return StringUtils.trimToEmpty(projectResourceId).toLowerCase(Locale.ROOT);
    }

    public static class SubscriptionScope {
        public String subscriptionId;
        public List<String> resourceGroupNames = new ArrayList<>(); // empty = all RGs in the subscription
    }

    /**
     * A null or empty scope means every subscription is in scope, and subscription ids compare
     * ignoring case.
     */
    public boolean includesSubscription(String subscriptionId) {
        return subscriptionsToScan == null
                || subscriptionsToScan.isEmpty()
                || subscriptionsToScan.stream().anyMatch(scope -> StringUtils.equalsIgnoreCase(scope.subscriptionId, subscriptionId));
    }

    /**
     * True when the scope is empty, or when some scope matches the subscription and either lists
     * no resource groups or names this one, ignoring case.
     */
    public boolean includesResourceGroup(String subscriptionId, String resourceGroupName) {
        return subscriptionsToScan == null
                || subscriptionsToScan.isEmpty()
                || subscriptionsToScan.stream().anyMatch(scope ->
                StringUtils.equalsIgnoreCase(scope.subscriptionId, subscriptionId)
                        && (scope.resourceGroupNames == null
                        || scope.resourceGroupNames.isEmpty()
                        || scope.resourceGroupNames.stream()
                                .anyMatch(name -> StringUtils.equalsIgnoreCase(name, resourceGroupName))));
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
    public InfraScanner startScan(AuthCtx user) {
        return new AzureFoundryInfraScanner(user, this);
    }

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        return agent instanceof AzureFoundryKnownAgent
                ? PlatformActivationSupport.DISABLE_AND_ENABLE
                : PlatformActivationSupport.NONE;
    }

    @Override
    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        // An agent with no kind gets the default capabilities, the same as a non-Azure agent; the
        // switch expression has no default branch, so a new agent kind will not compile until it
        // gets a case here.
        if (agent instanceof AzureFoundryKnownAgent azureAgent) {
            if (azureAgent.agentKind == null) {
                return new PlatformDeclaredMetadataCapabilities();
            }
            return switch (azureAgent.agentKind) {
                case PROMPT  -> new PlatformDeclaredMetadataCapabilities(true, true, true, false, true);
                case WORKFLOW -> new PlatformDeclaredMetadataCapabilities(true, false, false, false, false);
                case HOSTED -> new PlatformDeclaredMetadataCapabilities(true, false, true, false, true);
                case CONTAINER_APP -> new PlatformDeclaredMetadataCapabilities(true, false, false, false, true);
                case UNKNOWN -> new PlatformDeclaredMetadataCapabilities(true, false, false, false, false);
            };
        }
        return new PlatformDeclaredMetadataCapabilities();
    }

    @Override
    public void setPlatformActivationState(AuthCtx user, List<KnownAgent> agents, PlatformActivationState platformActivationState, PlatformActivationCallback callback) throws Exception {
        // A fresh scanner is built for each call, bound to this infra and the calling user.
        new AzureFoundryInfraScanner(user, this).setPlatformActivationState(agents, platformActivationState, callback);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) {
        // Only Azure Foundry agents can get a log fetcher; any other agent fails at once, with its
        // description in the message.
        if (!(agent instanceof AzureFoundryKnownAgent azureAgent)) {
            throw new IllegalArgumentException("Expected AzureFoundryKnownAgent for Azure Foundry infra: " + KnownAgent.describeAgent(agent));
        }
        return new AzureFoundryExecutionsLogFetcher(user, this, azureAgent);
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        if (agent instanceof AzureFoundryKnownAgent azureAgent) {
            // Scanned project data wins over the agent's own fields. A stored reason is returned
            // as is. Otherwise logs are enabled only when the stored id equals the agent's
            // normalized id, ignoring case, so an agent not yet updated by
            // applyScannedAgentLogSourceMetadata reads as not scanned.
            ProjectApplicationInsightsSource projectSource = applicationInsightsSourcesByProject == null ? null
                    : applicationInsightsSourcesByProject.get(getProjectSourceKey(azureAgent.projectResourceId));
            if (projectSource != null) {
                if (projectSource.disabledReason != null) {
                    return projectSource.disabledReason;
                }
                return projectSource.resourceId != null
                        && StringUtils.equalsIgnoreCase(projectSource.resourceId,
                                AzureFoundryApplicationInsightsSource.normalizeResourceId(azureAgent.applicationInsightsResourceId))
                        ? null
                        : KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_NOT_SCANNED;
            }
            // Without scanned project data, the agent's recorded discovery issue comes first;
            // after that, a blank id counts as not scanned and an id that fails normalization
            // counts as invalid.
            if (azureAgent.applicationInsightsDiscoveryIssue != null) {
                return azureAgent.applicationInsightsDiscoveryIssue;
            }
            if (StringUtils.isBlank(azureAgent.applicationInsightsResourceId)) {
                return KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_NOT_SCANNED;
            }
            return AzureFoundryApplicationInsightsSource.normalizeResourceId(azureAgent.applicationInsightsResourceId) != null
                    ? null
                    : KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_INVALID_APPLICATION_INSIGHTS;
        }
        return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
    }

    @Override
    public List<KnownAgent> getAgentsWithScannedLogSourceMetadata(List<KnownAgent> knownAgents) {
        // Keeps only Azure Foundry agents whose project has an entry in the scanned map, so
        // applyScannedAgentLogSourceMetadata finds a source for each agent it gets from here.
        return knownAgents.stream()
                .filter(agent -> agent instanceof AzureFoundryKnownAgent azureAgent
                        && applicationInsightsSourcesByProject.containsKey(getProjectSourceKey(azureAgent.projectResourceId)))
                .toList();
    }

    @Override
    public boolean applyScannedAgentLogSourceMetadata(KnownAgent agent) {
        if (agent instanceof AzureFoundryKnownAgent azureAgent) {
            ProjectApplicationInsightsSource source = applicationInsightsSourcesByProject.get(getProjectSourceKey(azureAgent.projectResourceId));
            if (source == null) {
                return false;
            }
            // After access denial or a failed discovery, the agent keeps the resource id it
            // already had, while the reason is still copied. For example, an agent holding id X
            // whose source has reason ACCESS_DENIED keeps X and gets that issue.
            boolean discoveryFailed = source.disabledReason == KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_ACCESS_DENIED
                    || source.disabledReason == KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_DISCOVERY_FAILED;
            String resourceId = discoveryFailed ? azureAgent.applicationInsightsResourceId : source.resourceId;
            // Reports a change when either the id or the issue differs from what the agent held
            // before, so callers can tell whether the agent needs saving.
            boolean updated = !Objects.equals(resourceId, azureAgent.applicationInsightsResourceId)
                    || source.disabledReason != azureAgent.applicationInsightsDiscoveryIssue;
            azureAgent.applicationInsightsResourceId = resourceId;
            azureAgent.applicationInsightsDiscoveryIssue = source.disabledReason;
            return updated;
        }
        return false;
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        return agent instanceof AzureFoundryKnownAgent;
    }

    @Override
    public long getTraceStabilityDelayMinutes() {
        // Unset, zero or negative values fall back to 30 minutes.
        if (traceStabilityDelayMinutes != null && traceStabilityDelayMinutes > 0) {
            return traceStabilityDelayMinutes;
        }
        return 30L;
    }
}
