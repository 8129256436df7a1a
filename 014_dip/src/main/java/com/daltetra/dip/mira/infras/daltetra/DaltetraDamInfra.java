/*
 * Describes a Daltetra infrastructure reached through a connection. It can be scanned but not
 * added by hand, and it passes scanning, platform activation, log fetching and operational metrics
 * fetching to scanner and fetcher objects built around itself. The scan-managed remoteDSSVersion,
 * together with two global skip parameters, decides whether platform activation and operational
 * metrics are available. Most per-agent answers depend on the agent being a DaltetraKnownAgent.
 * Other agents get empty capabilities, a disabled reason or an IllegalArgumentException.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A Daltetra instance reached through a connection. Operational metrics and platform activation are
 * gated on the scanned remote DSS version unless the matching skip parameter is set.
 */
@UIModel
public class DaltetraDamInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Daltetra";
    /**
     * Both minimums are compared against remoteDSSVersion through
     * DaltetraDSSVersionUtils.isVersionAtLeast; each gate has its own constant and its own skip
     * parameter.
     */
    @UIData
    public static final String MIN_REMOTE_DSS_VERSION_FOR_OPERATIONAL_METRICS = "14.7.4";
    @UIData
    public static final String MIN_REMOTE_DSS_VERSION_FOR_PLATFORM_ACTIVATION = "15.0.2";
    /**
     * Read with a default of false by shouldSkipOperationalMetricsDSSVersionCheck; it has no
     * effect on platform activation, which uses the parameter below.
     */
    public static final String SKIP_DSS_VERSION_CHECK_PARAM = "dku.mira.daltetra.operationalMetrics.skipDSSVersionCheck";
    public static final String SKIP_PLATFORM_ACTIVATION_DSS_VERSION_CHECK_PARAM =
            "dku.mira.daltetra.platformActivation.skipDSSVersionCheck";

    @PartOfPublicAPI
    @UIModel
    public enum AgentHubMyAgentPolicy {
        KEEP_ALL,
        REMOVE_DRAFT_ONLY,
        REMOVE_ALL
    }

    public boolean ignoreExternalAgent = false;

    public boolean selectProjectsToScan = false;
    /**
     * The lists start empty rather than null.
     */
    public List<String> projectKeysToScan = new ArrayList<>();

    public boolean selectProjectTagsToScan = false;
    public List<String> projectTagsToScan = new ArrayList<>();

    /**
     * Null or blank counts as an unknown version: platform activation is then unavailable, and
     * operational metrics report REMOTE_DSS_VERSION_UNKNOWN unless the matching skip parameter is
     * set.
     */
    @ScanManaged
    @UINullable
    public String remoteDSSVersion;

    /**
     * May be set to null or a non-positive value; getQueryStabilizationGracePeriodMinutes replaces
     * those with 5.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

    public AgentHubMyAgentPolicy agentHubMyAgentPolicy = AgentHubMyAgentPolicy.REMOVE_DRAFT_ONLY;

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
        return new DaltetraInfraScanner(user, this);
    }

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        // Both conditions must hold: a non-Daltetra agent gets NONE even when the remote version
        // is recent enough.
        return agent instanceof DaltetraKnownAgent && supportsPlatformActivation()
                ? PlatformActivationSupport.DISABLE_AND_ENABLE
                : PlatformActivationSupport.NONE;
    }

    /**
     * Because && binds tighter than ||, the skip parameter alone is enough; without it the version
     * must be non-blank and at least MIN_REMOTE_DSS_VERSION_FOR_PLATFORM_ACTIVATION.
     */
    boolean supportsPlatformActivation() {
        return DKUApp.getParams().getBoolParam(SKIP_PLATFORM_ACTIVATION_DSS_VERSION_CHECK_PARAM, false)
                || StringUtils.isNotBlank(remoteDSSVersion) && DaltetraDSSVersionUtils.isVersionAtLeast(
                        remoteDSSVersion,
                        MIN_REMOTE_DSS_VERSION_FOR_PLATFORM_ACTIVATION);
    }

    @Override
    public void setPlatformActivationState(
            AuthCtx user,
            List<KnownAgent> agents,
            PlatformActivationState platformActivationState,
            AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        // Each call builds a fresh scanner for the given user instead of reusing one from
        // startScan.
        new DaltetraInfraScanner(user, this).setPlatformActivationState(agents, platformActivationState, callback);
    }

    @Override
    public AbstractMiraInfra.UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Daltetra agents get both usage metric capabilities switched on; any other agent gets the
        // no-argument default.
        return agent instanceof DaltetraKnownAgent
                ? new AbstractMiraInfra.UsageMetricCapabilities(true, true)
                : new AbstractMiraInfra.UsageMetricCapabilities();
    }

    @Override
    public AbstractMiraInfra.PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        if (!(agent instanceof DaltetraKnownAgent)) {
            return new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities();
        }
        DaltetraKnownAgent daltetraAgent = (DaltetraKnownAgent)agent;
        // The remote type string takes precedence; the name of the local savedModelType enum is
        // used only when the remote type is blank. When both are missing, the empty capabilities
        // below are returned.
        String remoteSavedModelType = StringUtils.defaultIfBlank(
                daltetraAgent.remoteSavedModelType,
                daltetraAgent.savedModelType == null ? null : daltetraAgent.savedModelType.name());
        if (StringUtils.isBlank(remoteSavedModelType)) {
            return new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities();
        }
        // External agents get only the first capability.
        if (SavedModel.SavedModelType.EXTERNAL_AGENT.name().equals(remoteSavedModelType)) {
            return new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities(true, false, false, false, false);
        }
        // Reached when a remote type is known but the local enum is null; the agent gets the same
        // single capability as an external agent.
        if (daltetraAgent.savedModelType == null) {
            return new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities(true, false, false, false, false);
        }
        // Any other typed saved model gets the first four capabilities, with the last one left
        // off.
        return new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities(
                true,
                true,
                true,
                true,
                false);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) {
        if (!(agent instanceof DaltetraKnownAgent)) {
            // Any other agent type is rejected before the cast, so DaltetraLogFetcher only ever
            // receives a Daltetra agent.
            throw new IllegalArgumentException("Expected DaltetraKnownAgent for Daltetra infra: " + KnownAgent.describeAgent(agent));
        }
        return new DaltetraLogFetcher(user, this, (DaltetraKnownAgent) agent);
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        if (!(agent instanceof DaltetraKnownAgent)) {
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        }
        DaltetraKnownAgent daltetraAgent = (DaltetraKnownAgent)agent;
        // Null means log fetching is available; a Daltetra agent without fetchable log settings
        // reports NO_FETCHABLE_LOG_SOURCE.
        return daltetraAgent.hasFetchableLogSettings() ? null : KnownAgent.LogFetchDisabledReason.NO_FETCHABLE_LOG_SOURCE;
    }

    @Override
    public boolean supportsUnifiedTrace() {
        return false;
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        return agent instanceof DaltetraKnownAgent;
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        return agent instanceof DaltetraKnownAgent;
    }

    @Override
    public KnownAgent.@Nullable PlatformOperationalMetricsFetchDisabledReason getOperationalMetricsFetchDisabledReason(KnownAgent agent) {
        // Non-Daltetra agents get no disabled reason here. The checks that follow are ordered: skip
        // parameter, then unknown version, then too-old version.
        if (!(agent instanceof DaltetraKnownAgent)) {
            return null;
        }
        if (shouldSkipOperationalMetricsDSSVersionCheck()) {
            return null;
        }
        if (StringUtils.isBlank(remoteDSSVersion)) {
            return KnownAgent.PlatformOperationalMetricsFetchDisabledReason.REMOTE_DSS_VERSION_UNKNOWN;
        }
        if (!DaltetraDSSVersionUtils.isVersionAtLeast(
                remoteDSSVersion,
                MIN_REMOTE_DSS_VERSION_FOR_OPERATIONAL_METRICS)) {
            return KnownAgent.PlatformOperationalMetricsFetchDisabledReason.REMOTE_DSS_VERSION_TOO_OLD;
        }
        // Reached only when the version is known and at least
        // MIN_REMOTE_DSS_VERSION_FOR_OPERATIONAL_METRICS, so fetching is allowed.
        return null;
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) {
        if (!(agent instanceof DaltetraKnownAgent)) {
            throw new IllegalArgumentException("Expected DaltetraKnownAgent for Daltetra infra: "
                    + KnownAgent.describeAgent(agent));
        }
        return new DaltetraOperationalMetricsFetcher(user, this, (DaltetraKnownAgent) agent);
    }

    /**
     * Static, so it reads the global parameter without any instance; a true value lifts the
     * operational metrics version gate for every Daltetra infra at once.
     */
    public static boolean shouldSkipOperationalMetricsDSSVersionCheck() {
        return DKUApp.getParams().getBoolParam(SKIP_DSS_VERSION_CHECK_PARAM, false);
    }

    public int getQueryStabilizationGracePeriodMinutes() {
        // Example: null, 0 or -3 give 5, while 10 is kept as 10.
        return queryStabilizationGracePeriodMinutes != null && queryStabilizationGracePeriodMinutes > 0
                ? queryStabilizationGracePeriodMinutes
                : 5;
    }

}
