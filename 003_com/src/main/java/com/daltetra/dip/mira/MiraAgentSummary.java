/*
 * A mutable view of one agent for the UI. It combines its identity, scan state, log and metrics
 * fetch support, canary settings, risk flags, permissions and descriptive fields. Fields marked
 * UINullable may be absent.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class MiraAgentSummary {
    /**
     * Defaults to NO_STATUS, and the details object, tags and header fields start empty. A summary
     * built without status or metadata therefore still has non-null values here.
     */
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    public MiraAgentGlobalStatus globalStatusDetails = new MiraAgentGlobalStatus();
    public MiraInfraType type;
    public String infrastructureName;
    public String infrastructureDisplayName;
    public String id;
    public String displayName;
    public KnownAgent.State state;
    public KnownAgent.Source source;
    public boolean foundInLastScan;
    public long lastScanTimestamp;
    /**
     * The reason that log fetching is disabled. It is nullable, so it may be absent.
     */
    @UINullable
    public KnownAgent.LogFetchDisabledReason logFetchDisabledReason;
    /**
     * The support flag is paired with a nullable reason and two nullable version strings. Together
     * they describe why fetching metrics from the platform is unavailable.
     */
    public boolean platformOperationalMetricsFetchSupported;
    @UINullable
    public KnownAgent.PlatformOperationalMetricsFetchDisabledReason platformOperationalMetricsFetchDisabledReason;
    @UINullable
    public String platformOperationalMetricsFetchMinimumRemoteDSSVersion;
    @UINullable
    public String platformOperationalMetricsFetchDetectedRemoteDSSVersion;
    public boolean canaryQueriesSupported;
    public boolean includeInCanaryScan;
    public boolean scheduledLogFetchEnabled;
    public boolean scheduledOperationalMetricsFetchEnabled;
    public boolean riskAssessed;
    public boolean riskSignedOff;
    @UINullable
    public String targetDatasetId;
    public KnownAgentPermissions currentUserPermissions;

    @UINullable
    public String description;
    public List<String> tags = new ArrayList<>();
    @UINullable
    public String subscriptionId;
    @UINullable
    public String subscriptionDisplayName;
    @UINullable
    public String resourceGroupName;
    @UINullable
    public String projectName;
    /**
     * A plain count kept apart from headerDynamicFields, so it need not match the number of
     * entries in that object.
     */
    public int filledDynamicFieldCount;
    public JsonObject headerDynamicFields = new JsonObject();
}
