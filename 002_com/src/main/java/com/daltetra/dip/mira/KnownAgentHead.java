/*
 * Holds the UI view of one known agent: the stored agent, its status, the current user's
 * permissions, a provider link, capabilities reported by the infrastructure and resolved tools.
 * KnownAgentHeadService fills it field by field, and nested objects and lists start non-null so
 * partial filling leaves no null containers.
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
     * Starts at NO_STATUS. When the head is built, it is set to the worst status among the
     * monitored aspects.
     */
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    /**
     * Replaced by a deep copy of the runtime status details when one exists, otherwise kept as
     * this empty instance.
     */
    public MiraAgentGlobalStatus globalStatusDetails = new MiraAgentGlobalStatus();
    public KnownAgent agent;
    @UINullable
    public @Nullable KnownAgentStatus status;
    public String infrastructureDisplayName;
    public boolean defaultIncludeInCanaryScan;
    /**
     * Left null unless the viewing user has admin permission.
     */
    @UINullable
    public @Nullable UserOrGroupRef defaultAgentOwner;
    public KnownAgentPermissions currentUserPermissions;

    public KnownAgentLinks links = new KnownAgentLinks();
    public KnownAgentCapabilities capabilities = new KnownAgentCapabilities();
    public List<KnownAgent.ToolCatalogResolvedTool> resolvedTools = new ArrayList<>();

    /**
     * Copied from the MIRA settings, so every agent's head carries the same list.
     */
    public List<ToolParamDesc> toolDynamicFields = new ArrayList<>();

    @UIModel
    public static class KnownAgentLinks {
        @UINullable
        public @Nullable String providerUrl;
    }

    @UIModel
    public static class KnownAgentCapabilities {
        @UINullable
        public KnownAgent.LogFetchDisabledReason logFetchDisabledReason;
        public boolean interactionMetricsSupported;
        public boolean tokenMetricsSupported;
        public boolean costMetricsSupported;
        public boolean platformOperationalMetricsFetchSupported;
        @UINullable
        public KnownAgent.PlatformOperationalMetricsFetchDisabledReason platformOperationalMetricsFetchDisabledReason;
        /**
         * Both version fields are set only for Daltetra infrastructures and stay null for every
         * other kind.
         */
        @UINullable
        public String platformOperationalMetricsFetchMinimumRemoteDSSVersion;
        @UINullable
        public String platformOperationalMetricsFetchDetectedRemoteDSSVersion;
        public boolean canaryQueriesSupported;
        public boolean externalAgentSupported;
        public boolean allowEmergencyStopActions;
        /**
         * Defaults to NONE until the infrastructure reports its activation support for the agent.
         */
        public PlatformActivationSupport platformActivationSupport = PlatformActivationSupport.NONE;
        public AbstractMiraInfra.UsageMetricCapabilities usageMetricCapabilities = new AbstractMiraInfra.UsageMetricCapabilities();
        public AbstractMiraInfra.PlatformDeclaredMetadataCapabilities platformDeclaredMetadataCapabilities = new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities();
    }
}
