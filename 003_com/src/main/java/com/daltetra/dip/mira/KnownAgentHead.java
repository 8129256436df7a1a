/*
 * A view object for one agent, bundling its stored configuration, optional scan status, infra
 * display name, the current user's permissions, links, capabilities and resolved tools. Fields are
 * public and the nested objects and lists start non-null, so a new instance carries empty parts
 * rather than nulls there. Fields marked UINullable may be null; the agent, infra display name and
 * permissions start null until set.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class KnownAgentHead {
    /**
     * Outside links for the agent; the provider URL may be null.
     */
    @UIModel
    public static class KnownAgentLinks {
        @UINullable
        public @Nullable String providerUrl;
    }

    /**
     * Flags for which features are available for this agent, with the reason fields set when a
     * feature is turned off.
     */
    @UIModel
    public static class KnownAgentCapabilities {
        @UINullable
        public KnownAgent.LogFetchDisabledReason logFetchDisabledReason;
        public boolean costMetricsSupported;
        public boolean platformOperationalMetricsFetchSupported;
        @UINullable
        public KnownAgent.PlatformOperationalMetricsFetchDisabledReason platformOperationalMetricsFetchDisabledReason;
        /**
         * Version text, kept as strings for display alongside the disabled reason.
         */
        @UINullable
        public String platformOperationalMetricsFetchMinimumRemoteDSSVersion;
        @UINullable
        public String platformOperationalMetricsFetchDetectedRemoteDSSVersion;
        public boolean canaryQueriesSupported;
        /**
         * Starts as a new object so the capability groups are present even when nothing is filled
         * in.
         */
        public AbstractMiraInfra.UsageMetricCapabilities usageMetricCapabilities = new AbstractMiraInfra.UsageMetricCapabilities();
        public AbstractMiraInfra.PlatformDeclaredMetadataCapabilities platformDeclaredMetadataCapabilities = new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities();
    }

    /**
     * Starts as NO_STATUS until a status is worked out.
     */
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    public MiraAgentGlobalStatus globalStatusDetails = new MiraAgentGlobalStatus();
    public KnownAgent agent;
    /**
     * Null when no scan status is known.
     */
    @UINullable
    public @Nullable KnownAgentStatus status;
    public String infrastructureDisplayName;
    public KnownAgentPermissions currentUserPermissions;
    public KnownAgentLinks links = new KnownAgentLinks();
    public KnownAgentCapabilities capabilities = new KnownAgentCapabilities();
    /**
     * Both lists start empty rather than null.
     */
    public List<KnownAgent.ToolCatalogResolvedTool> resolvedTools = new ArrayList<>();
    public List<ParamDesc> toolDynamicFields = new ArrayList<>();
}
