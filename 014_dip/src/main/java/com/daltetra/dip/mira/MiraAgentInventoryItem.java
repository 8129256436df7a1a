/*
 * Describes one row of the agent inventory as a flat UI model. A row combines the agent's identity
 * and state, its infrastructure, the caller's ownership and permissions, dynamic fields and a few
 * capability flags. It has no behaviour of its own.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.util.List;

@UIModel
public class MiraAgentInventoryItem {
    public String infrastructureName;
    public String infrastructureDisplayName;
    public MiraInfraType type;
    public String id;
    public String displayName;
    public KnownAgent.State state;
    public String searchText;
    public List<String> tags;
    @UINullable public UserOrGroupRef agentOwner;
    public boolean currentUserIsOwner;
    public KnownAgentPermissions currentUserPermissions;
    public boolean riskSignedOff;
    public JsonObject headerDynamicFields;
    public JsonObject dynamicFields;
    @UINullable public KnownAgent.LogFetchDisabledReason logFetchDisabledReason;
    public boolean platformOperationalMetricsFetchSupported;
    public boolean canaryQueriesSupported;
    public boolean includeInCanaryScan;
    @UINullable public String pricingProviderId;
}
