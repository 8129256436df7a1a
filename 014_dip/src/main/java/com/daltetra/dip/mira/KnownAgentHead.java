/*
 * Gathers, for UI display, a known agent together with its monitoring status, infrastructure
 * display name, default owner, the current user's permissions, links, capability flags and
 * resolved tools. Nested classes group the links and the capability flags. Most fields start with
 * non-null defaults: empty objects, empty lists or NO_STATUS. The fields marked nullable may be
 * left null.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.ToolParamDesc;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class KnownAgentHead {
    /**
     * Starts as NO_STATUS with empty details until a status is assigned.
     */
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    public MiraAgentGlobalStatus globalStatusDetails = new MiraAgentGlobalStatus();
    public KnownAgent agent;
    /**
     * May be null when no runtime status is available for the agent.
     */
    @UINullable
    public @Nullable KnownAgentStatus status;
    public String infrastructureDisplayName;
    @UINullable
    public @Nullable UserOrGroupRef defaultAgentOwner;
    public KnownAgentPermissions currentUserPermissions;
    /**
     * Links, capabilities and both lists are created empty so consumers can read them without null
     * checks unless they are replaced.
     */
    public KnownAgentLinks links = new KnownAgentLinks();
    public KnownAgentCapabilities capabilities = new KnownAgentCapabilities();
    public List<KnownAgent.ToolCatalogResolvedTool> resolvedTools = new ArrayList<>();
    public List<ToolParamDesc> toolDynamicFields = new ArrayList<>();

    @UIModel
    public static class KnownAgentLinks {
        @UINullable
        public @Nullable String providerUrl;
    }

    @UIModel
    public static class KnownAgentCapabilities {
        /**
         * Left null unless a reason is set for disabling log fetching.
         */
        @UINullable
        public KnownAgent.LogFetchDisabledReason logFetchDisabledReason;
        public boolean interactionMetricsSupported;
        public boolean tokenMetricsSupported;
        public boolean costMetricsSupported;
        public boolean platformOperationalMetricsFetchSupported;
        @UINullable
        public KnownAgent.PlatformOperationalMetricsFetchDisabledReason platformOperationalMetricsFetchDisabledReason;
        /**
         * The minimum and detected remote versions are optional strings and may stay null.
         */
        @UINullable
        public String platformOperationalMetricsFetchMinimumRemoteDSSVersion;
        @UINullable
        public String platformOperationalMetricsFetchDetectedRemoteDSSVersion;
        public boolean canaryQueriesSupported;
        public boolean externalAgentSupported;
        public boolean allowEmergencyStopActions;
        public PlatformActivationSupport platformActivationSupport = PlatformActivationSupport.NONE;
        public AbstractMiraInfra.UsageMetricCapabilities usageMetricCapabilities = new AbstractMiraInfra.UsageMetricCapabilities();
        public AbstractMiraInfra.PlatformDeclaredMetadataCapabilities platformDeclaredMetadataCapabilities = new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities();
    }
}
