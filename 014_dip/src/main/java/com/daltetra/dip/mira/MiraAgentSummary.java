/*
 * Plain data holder describing one agent: identity, owner, lifecycle state, scan and observation
 * times, feature flags with the reasons they are off, pricing hints and dynamic fields. It has no
 * logic; fields marked @UINullable may be null.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class MiraAgentSummary {
    /**
     * Starts at NO_STATUS with a non-null details object, so a fresh summary has a status before
     * monitoring fills one in.
     */
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    public MiraAgentGlobalStatus globalStatusDetails = new MiraAgentGlobalStatus();
    /**
     * Fields without a default, such as type, id and state, are null until set.
     */
    public MiraInfraType type;
    public String infrastructureName;
    public String infrastructureDisplayName;
    public String id;
    public String displayName;
    @UINullable
    public UserOrGroupRef agentOwner;
    public boolean currentUserIsOwner;
    public KnownAgent.State state;
    public KnownAgent.Source source;
    /**
     * Activation state and support start as UNKNOWN and NONE rather than null.
     */
    public PlatformActivationState platformActivationState = PlatformActivationState.UNKNOWN;
    public PlatformActivationSupport platformActivationSupport = PlatformActivationSupport.NONE;
    public boolean foundInLastScan;
    /**
     * A primitive, so it reads 0 when unset, while lastObservedTimestamp below is a nullable Long.
     */
    public long lastScanTimestamp;
    @UINullable
    public Long lastObservedTimestamp;
    @UINullable
    public KnownAgent.LogFetchDisabledReason logFetchDisabledReason;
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
    /**
     * Starts empty rather than null.
     */
    public List<String> tags = new ArrayList<>();
    @UINullable
    public String subscriptionId;
    @UINullable
    public String subscriptionDisplayName;
    @UINullable
    public String resourceGroupName;
    @UINullable
    public String projectName;
    @UINullable
    public String pricingProviderId;
    @UINullable
    public String recommendedPricingProviderId;
    @UINullable
    public String recommendedPricingProviderSource;
    /**
     * Provider ids and model ids each pair with their own nullable timestamp; the lists start
     * empty.
     */
    public List<String> lastObservedProviderIds = new ArrayList<>();
    @UINullable
    public Long lastObservedProviderTimestamp;
    public List<String> lastObservedModelIds = new ArrayList<>();
    @UINullable
    public Long lastObservedModelTimestamp;
    /**
     * A plain int set by whoever fills the summary; nothing here derives it from the JSON objects.
     */
    public int filledDynamicFieldCount;
    /**
     * Both dynamic-field objects start as empty JSON objects, not null.
     */
    public JsonObject headerDynamicFields = new JsonObject();
    public JsonObject dynamicFields = new JsonObject();
}
