/*
 * Configuration for a Daltetra connection. It allows scanning but not manual adding, and it routes
 * scans, log fetches and operational metrics fetches to Daltetra-specific workers. Agents that are
 * not DaltetraKnownAgent are rejected or reported as unsupported. Operational metrics are gated on
 * remoteDSSVersion, a scan-managed field, unless an app parameter turns the gate off. Metadata
 * capabilities depend on the agent's remote or local saved model type.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class DaltetraDamInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Daltetra";
    /**
     * Compared through DaltetraDSSVersionUtils, so "14.7.4" and later pass, while "14.7.3" or
     * "14.7" do not.
     */
    @UIData
    public static final String MIN_REMOTE_DSS_VERSION_FOR_OPERATIONAL_METRICS = "14.7.4";
    /**
     * A boolean app parameter that defaults to false. When it is true, operational metrics are
     * never blocked by the remote version.
     */
    public static final String SKIP_DSS_VERSION_CHECK_PARAM = "dku.mira.daltetra.operationalMetrics.skipDSSVersionCheck";

    public boolean ignoreExternalAgent = false;
    public boolean selectProjectsToScan = false;
    public List<String> projectKeysToScan = new ArrayList<>();
    public boolean selectProjectTagsToScan = false;
    public List<String> projectTagsToScan = new ArrayList<>();

    /**
     * When blank, this yields REMOTE_DSS_VERSION_UNKNOWN; otherwise it is compared against the
     * minimum.
     */
    @ScanManaged
    @UINullable
    public String remoteDSSVersion;

    /**
     * Read through getQueryStabilizationGracePeriodMinutes, which replaces null or non-positive
     * values with 5.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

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
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        if (agent instanceof DaltetraKnownAgent)
            return new UsageMetricCapabilities(true, true);
        return new UsageMetricCapabilities();
    }

    @Override
    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        if (agent instanceof DaltetraKnownAgent daltetraAgent) {
            // The remote type is preferred. When it is blank, the name of the local savedModelType
            // enum is used, and if both are missing the result is blank.
            String remoteSavedModelType = StringUtils.defaultIfBlank(
                    daltetraAgent.remoteSavedModelType,
                    daltetraAgent.savedModelType == null ? null : daltetraAgent.savedModelType.name());
            // Neither type is known, so no capabilities are granted.
            if (StringUtils.isBlank(remoteSavedModelType))
                return new PlatformDeclaredMetadataCapabilities();
            // External agents get only the first capability flag.
            if (SavedModel.SavedModelType.EXTERNAL_AGENT.name().equals(remoteSavedModelType))
                return new PlatformDeclaredMetadataCapabilities(true, false, false, false, false);
            // The remote type is known but there is no local type, so the same restricted set
            // applies.
            if (daltetraAgent.savedModelType == null)
                return new PlatformDeclaredMetadataCapabilities(true, false, false, false, false);
            // An agent with a local saved model type gets the first four flags.
            return new PlatformDeclaredMetadataCapabilities(true, true, true, true, false);
        }
        return new PlatformDeclaredMetadataCapabilities();
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) {
        // Throws instead of returning null, so callers must check the agent type first.
        if (!(agent instanceof DaltetraKnownAgent))
            throw new IllegalArgumentException("Expected DaltetraKnownAgent for Daltetra infra");
        return new DaltetraLogFetcher(user, this, (DaltetraKnownAgent) agent);
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // Daltetra agents without fetchable log settings report NO_FETCHABLE_LOG_SOURCE instead of
        // the unsupported-type reason.
        if (agent instanceof DaltetraKnownAgent daltetraAgent)
            return daltetraAgent.hasFetchableLogSettings() ? null : KnownAgent.LogFetchDisabledReason.NO_FETCHABLE_LOG_SOURCE;
        return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        return agent instanceof DaltetraKnownAgent;
    }

    @Override
    public KnownAgent.@Nullable PlatformOperationalMetricsFetchDisabledReason getOperationalMetricsFetchDisabledReason(KnownAgent agent) {
        // Non-Daltetra agents get no reason here; supportsOperationalMetricsFetchForAgent already
        // returns false for them.
        if (!(agent instanceof DaltetraKnownAgent))
            return null;
        // The skip parameter is checked before the version, so it also bypasses a blank version.
        if (shouldSkipOperationalMetricsDSSVersionCheck())
            return null;
        if (StringUtils.isBlank(remoteDSSVersion))
            return KnownAgent.PlatformOperationalMetricsFetchDisabledReason.REMOTE_DSS_VERSION_UNKNOWN;
        // For example, remoteDSSVersion "14.7.3" returns REMOTE_DSS_VERSION_TOO_OLD, and "14.8"
        // returns null.
        if (!DaltetraDSSVersionUtils.isVersionAtLeast(remoteDSSVersion, MIN_REMOTE_DSS_VERSION_FOR_OPERATIONAL_METRICS))
            return KnownAgent.PlatformOperationalMetricsFetchDisabledReason.REMOTE_DSS_VERSION_TOO_OLD;
        return null;
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) {
        if (!(agent instanceof DaltetraKnownAgent))
            throw new IllegalArgumentException("Expected DaltetraKnownAgent for Daltetra infra");
        return new DaltetraOperationalMetricsFetcher(user, this, (DaltetraKnownAgent) agent);
    }

    public static boolean shouldSkipOperationalMetricsDSSVersionCheck() {
        return DKUApp.getParams().getBoolParam(SKIP_DSS_VERSION_CHECK_PARAM, false);
    }

    public int getQueryStabilizationGracePeriodMinutes() {
        // A null, zero or negative setting falls back to the 5-minute default.
        if (queryStabilizationGracePeriodMinutes != null && queryStabilizationGracePeriodMinutes > 0)
            return queryStabilizationGracePeriodMinutes;
        return 5;
    }
}
