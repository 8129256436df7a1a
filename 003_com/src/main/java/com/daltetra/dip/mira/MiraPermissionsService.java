/*
 * Decides what a caller may do with MIRA (DAM) infrastructures and their known agents, and shapes
 * the data sent back to match. Rights come from merging the permission items that match the
 * caller's login or groups, with admin implying write and write implying read. Agent rights start
 * from the infrastructure's default agent items plus the agent's own items, and add manageRisk,
 * which admin also implies. Instance admins and infrastructure admins get full rights with no item
 * lookup. The check methods turn a missing right into UnauthorizedException, the to* methods
 * convert between API DTOs and stored items, and the summary builders drop what the caller cannot
 * read before adding scan status, capability flags and dynamic-field data.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.KnownAgentPermissions.KnownAgentPermissionItem;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryDamInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.BedrockMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioMiraInfra;
import com.daltetra.dip.mira.infras.n8n.N8NMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions.PermissionItem;
import com.daltetra.dip.security.BasePermissions.Permissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.UsersService.GroupsSecurity;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state, so one instance can serve all callers; each result is computed from
 * the AuthCtx and objects passed in.
 */
@Service
public class MiraPermissionsService {
    /**
     * Used only when validating permission items, to list the groups the caller may see and to
     * look up named users.
     */
    @Autowired private UsersService usersService;
    /**
     * Source of the per-agent scan status shown in agent summaries; the status lookup is skipped
     * when this is null.
     */
    @Autowired private MiraAgentStatusDAO agentStatusDAO;
    /**
     * Supplies the dynamic agent field settings that decide which fields are copied into agent
     * summary headers.
     */
    @Autowired private MiraSettingsService miraSettingsService;

    /**
     * A global right that depends only on the caller, not on any existing infrastructure, so it
     * takes no infra argument.
     */
    public boolean canCreateInfra(DSSAuthCtx authCtx) {
        return authCtx.isAdmin() || authCtx.getPermissions().mayCreateMiraInfrastructures();
    }

    /**
     * Instance admins skip item matching and get fullPermissions(), whose result is a
     * KnownAgentPermissions with manageRisk set as well.
     */
    public Permissions getInfraPermissions(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) {
        if (authCtx.isAdmin()) {
            return fullPermissions();
        }
        return resolvePermissions(authCtx, infra.permissions);
    }

    /**
     * Infrastructure admins get full rights on every agent of that infrastructure. For anyone
     * else, infra read or write grants nothing on agents; only the matching agent items count.
     */
    public KnownAgentPermissions getAgentPermissions(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, @NonNull KnownAgent agent) {
        Permissions infraPermissions = getInfraPermissions(authCtx, infra);
        if (infraPermissions.admin) {
            return fullPermissions();
        }
        // Copies into a new list so that adding the agent's items leaves
        // infra.defaultAgentPermissions unchanged. Items from both lists are ORed, so an agent
        // item can add rights on top of a default but never remove them.
        List<KnownAgentPermissionItem> agentPermissionItems = new ArrayList<>(infra.defaultAgentPermissions);
        agentPermissionItems.addAll(agent.permissions);
        return resolveAgentPermissions(authCtx, agentPermissionItems);
    }

    public void checkInfraRead(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).read) {
            throw new UnauthorizedException("You may not read this DAM infrastructure", "dam-infra-read-denied");
        }
    }

    public void checkInfraWrite(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).write) {
            throw new UnauthorizedException("You may not operate this DAM infrastructure", "dam-infra-write-denied");
        }
    }

    public void checkInfraAdmin(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).admin) {
            throw new UnauthorizedException("You may not administer this DAM infrastructure", "dam-infra-admin-denied");
        }
    }

    /**
     * Resolves the rights first, then delegates to the overload below, which callers that already
     * hold resolved permissions can use to skip a second resolution.
     */
    public void checkAgentRead(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, @NonNull KnownAgent agent) throws UnauthorizedException {
        checkAgentRead(getAgentPermissions(authCtx, infra, agent));
    }

    public void checkAgentRead(@NonNull KnownAgentPermissions permissions) throws UnauthorizedException {
        if (!permissions.read) {
            throw new UnauthorizedException("You may not read this agent", "dam-agent-read-denied");
        }
    }

    public void checkAgentWrite(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, @NonNull KnownAgent agent) throws UnauthorizedException {
        if (!getAgentPermissions(authCtx, infra, agent).write) {
            throw new UnauthorizedException("You may not edit this DAM agent", "dam-agent-write-denied");
        }
    }

    public void checkAgentAdmin(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, @NonNull KnownAgent agent) throws UnauthorizedException {
        if (!getAgentPermissions(authCtx, infra, agent).admin) {
            throw new UnauthorizedException("You may not administer this DAM agent", "dam-agent-admin-denied");
        }
    }

    /**
     * manageRisk is a separate agent right; it is granted by an item flag or by admin, and it
     * implies read but not write.
     */
    public void checkAgentManageRisk(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, @NonNull KnownAgent agent) throws UnauthorizedException {
        if (!getAgentPermissions(authCtx, infra, agent).manageRisk) {
            throw new UnauthorizedException("You may not manage this agent's risk assessment", "dam-agent-manage-risk-denied");
        }
    }

    /**
     * Throws on the first bad item. Each item must name exactly one non-blank user or group, and
     * no target may repeat. A user is checked through UsersService; a group must be visible to the
     * caller. A null list passes with no checks.
     */
    public void validatePermissionItems(AuthCtx authCtx, List<? extends PermissionItem> permissionItems) throws Exception {
        GroupsSecurity visibleGroups = usersService.listGroupNamesWithSecurity(authCtx, false);
        Set<String> principals = new HashSet<>();
        // A null entry sets both flags to false, so it fails the exactly-one check below rather
        // than causing a NullPointerException.
        for (PermissionItem permission : permissionItems == null ? List.<PermissionItem>of() : permissionItems) {
            boolean hasUser = permission != null && StringUtils.isNotBlank(permission.user);
            boolean hasGroup = permission != null && StringUtils.isNotBlank(permission.group);
            if (hasUser == hasGroup) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            // The prefix keeps a user and a group with the same name apart, so "user:x" and
            // "group:x" may both appear.
            String principal = hasUser ? "user:" + permission.user : "group:" + permission.group;
            if (!principals.add(principal)) {
                throw new IllegalArgumentException("A permission target may only appear once: " + principal);
            }
            if (hasUser) {
                // The return value is ignored; the call is made for its check and any exception it
                // throws on a user the caller may not reference.
                usersService.getUserForAPI_RestrictionCheck_NoSensitive(authCtx, permission.user);
            } else if (!visibleGroups.groups.contains(permission.group) && (!visibleGroups.mayShowAllUsersGroup || !"$$ALL_USERS$$".equals(permission.group))) {
                if (!visibleGroups.mayShowAllUsersGroup) {
                    throw new UnauthorizedException("You may not use this group in a DAM permission", "dam-permission-principal-forbidden");
                }
                throw new IllegalArgumentException("Unknown group in DAM permission: " + permission.group);
            }
        }
    }

    /**
     * Only nulls are checked here, not blanks or duplicates. Rights are widened downward, so a DTO
     * with admin=true, write=false, read=false becomes admin, write and read all true. The DTO's
     * manageRisk is not carried over.
     */
    public List<PermissionItem> toInfraPermissionItems(List<PermissionItemDTO> permissions) {
        List<PermissionItem> items = new ArrayList<>();
        for (PermissionItemDTO permission : permissions == null ? List.<PermissionItemDTO>of() : permissions) {
            if (permission == null || (permission.user == null) == (permission.group == null)) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            PermissionItem item = new PermissionItem();
            item.user = permission.user;
            item.group = permission.group;
            item.admin = permission.admin;
            item.write = permission.write || item.admin;
            item.read = permission.read || item.write;
            items.add(item);
        }
        return items;
    }

    /**
     * Same conversion as for infra items, plus manageRisk. For example, a DTO with only
     * manageRisk=true yields read=true, write=false, admin=false, and one with admin=true yields
     * every flag true.
     */
    public List<KnownAgentPermissionItem> toAgentPermissionItems(List<PermissionItemDTO> permissions) {
        List<KnownAgentPermissionItem> items = new ArrayList<>();
        for (PermissionItemDTO permission : permissions == null ? List.<PermissionItemDTO>of() : permissions) {
            if (permission == null || (permission.user == null) == (permission.group == null)) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            KnownAgentPermissionItem item = new KnownAgentPermissionItem();
            item.user = permission.user;
            item.group = permission.group;
            item.admin = permission.admin;
            item.write = permission.write || item.admin;
            item.manageRisk = permission.manageRisk || item.admin;
            item.read = permission.read || item.write || item.manageRisk;
            items.add(item);
        }
        return items;
    }

    /**
     * Null in gives null out. manageRisk is copied only from KnownAgentPermissions, so plain infra
     * permissions report false. Infra results built by fullPermissions() for instance admins are
     * KnownAgentPermissions, so they report manageRisk=true.
     */
    public EffectivePermissions toPublicPermissions(Permissions permissions) {
        if (permissions == null) {
            return null;
        }
        EffectivePermissions effective = new EffectivePermissions();
        effective.read = permissions.read;
        effective.write = permissions.write;
        effective.admin = permissions.admin;
        effective.manageRisk = permissions instanceof KnownAgentPermissions && ((KnownAgentPermissions) permissions).manageRisk;
        return effective;
    }

    /**
     * manageRisk is reported only when the caller asks for it and the item is an agent item;
     * otherwise it is false even if set.
     */
    public PermissionItemDTO toPublicPermissionItem(PermissionItem item, boolean includeManageRisk) {
        PermissionItemDTO publicItem = new PermissionItemDTO();
        publicItem.user = item.user;
        publicItem.group = item.group;
        publicItem.read = item.read;
        publicItem.write = item.write;
        publicItem.admin = item.admin;
        publicItem.manageRisk = includeManageRisk && item instanceof KnownAgentPermissionItem && ((KnownAgentPermissionItem) item).manageRisk;
        return publicItem;
    }

    /**
     * Public API shape of the rights the current caller holds on one infrastructure or agent.
     */
    @PartOfPublicAPI
    public static class EffectivePermissions {
        public boolean read;
        public boolean write;
        public boolean admin;
        public boolean manageRisk;
    }

    /**
     * Public API shape of one stored permission item. Exactly one of user and group is expected to
     * be set, as the conversion methods enforce.
     */
    @PartOfPublicAPI
    public static class PermissionItemDTO {
        public String user;
        public String group;
        public boolean read;
        public boolean write;
        public boolean admin;
        public boolean manageRisk;
    }

    /**
     * Null input and null entries are skipped, and infrastructures the caller cannot read are left
     * out. Full permission lists are included only for callers with infra admin rights.
     */
    public List<MiraInfraSummary> toInfraSummaries(AuthCtx authCtx, List<AbstractMiraInfra> infras) {
        List<MiraInfraSummary> visibleInfras = new ArrayList<>();
        for (AbstractMiraInfra infra : infras == null ? List.<AbstractMiraInfra>of() : infras) {
            if (infra == null) {
                continue;
            }
            Permissions permissions = getInfraPermissions(authCtx, infra);
            if (!permissions.read) {
                continue;
            }
            visibleInfras.add(toInfraSummary(infra, permissions, permissions.admin));
        }
        return visibleInfras;
    }

    /**
     * Infra admins get the full object: the per-user fields are set on the object returned by
     * JSON.deepCopy, not on the passed infra. Everyone else gets a summary without permission
     * lists, even if they cannot read the infrastructure.
     */
    public Object toInfraResponse(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) {
        Permissions permissions = getInfraPermissions(authCtx, infra);
        if (permissions.admin) {
            AbstractMiraInfra copy = (AbstractMiraInfra) JSON.deepCopy(infra);
            copy.currentUserPermissions = permissions;
            copy.canaryQueriesSupported = infra.supportsCanaryQueries();
            return copy;
        }
        return toInfraSummary(infra, permissions, false);
    }

    /**
     * Infra type and header field names are computed once before the loop, so an unsupported infra
     * type throws even when the agent list is empty. Agents the caller cannot read are left out.
     */
    public List<MiraAgentSummary> toAgentSummaries(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, List<KnownAgent> agents) {
        List<MiraAgentSummary> visibleAgents = new ArrayList<>();
        MiraInfraType infraType = getInfraType(infra);
        Set<String> headerDynamicFieldNames = getHeaderDynamicFieldNames();
        for (KnownAgent agent : agents == null ? List.<KnownAgent>of() : agents) {
            if (agent == null) {
                continue;
            }
            KnownAgentPermissions permissions = getAgentPermissions(authCtx, infra, agent);
            if (!permissions.read) {
                continue;
            }
            KnownAgentStatus status = null;
            // With a blank infra name or agent id, or no DAO, status stays null and the summary
            // reports foundInLastScan=false and a timestamp of 0.
            if (agentStatusDAO != null && StringUtils.isNotBlank(infra.name) && StringUtils.isNotBlank(agent.id)) {
                try {
                    status = agentStatusDAO.getOrNull(infra.name, agent.id);
                } catch (IOException e) {
                    // Unlike missing settings, a failed status read stops the whole listing rather
                    // than returning a partial result.
                    throw new IllegalStateException("Failed to read MIRA agent status for " + infra.name + "/" + agent.id, e);
                }
            }
            visibleAgents.add(toAgentSummary(infra, agent, status, permissions, infraType, headerDynamicFieldNames));
        }
        return visibleAgents;
    }

    /**
     * Agents that are null or have a blank id are skipped, since they cannot be put into the id
     * set.
     */
    public Set<String> getReadableAgentIds(AuthCtx authCtx, @NonNull AbstractMiraInfra infra, List<KnownAgent> agents) {
        Set<String> readableAgentIds = new HashSet<>();
        for (KnownAgent agent : agents == null ? List.<KnownAgent>of() : agents) {
            if (agent != null && !StringUtils.isBlank(agent.id) && getAgentPermissions(authCtx, infra, agent).read) {
                readableAgentIds.add(agent.id);
            }
        }
        return readableAgentIds;
    }

    /**
     * The permission lists are copied into new lists, so adding to or removing from the summary
     * lists does not change the infrastructure's lists.
     */
    private MiraInfraSummary toInfraSummary(@NonNull AbstractMiraInfra infra, Permissions permissions, boolean includePermissionLists) {
        MiraInfraSummary summary = new MiraInfraSummary();
        summary.name = infra.name;
        summary.displayName = infra.getDisplayName();
        summary.type = getInfraType(infra);
        summary.canaryQueriesSupported = infra.supportsCanaryQueries();
        summary.periodicInfraScanEnabled = infra.periodicInfraScanEnabled;
        summary.periodicFetchEnabled = infra.periodicFetchEnabled;
        // Reported as enabled only when the infra also supports canary queries, so a stored true
        // on an unsupported infra shows as false.
        summary.scheduledCanaryQueriesEnabled = infra.scheduledCanaryQueriesEnabled && infra.supportsCanaryQueries();
        summary.currentUserPermissions = permissions;
        summary.defaultProjectKey = infra.defaultProjectKey;
        if (includePermissionLists) {
            summary.permissions = new ArrayList<>(infra.permissions);
            summary.defaultAgentPermissions = new ArrayList<>(infra.defaultAgentPermissions);
        }
        return summary;
    }

    /**
     * The caller passes the precomputed infra type and header field names so they are not rebuilt
     * for every agent.
     */
    private MiraAgentSummary toAgentSummary(@NonNull AbstractMiraInfra infra, @NonNull KnownAgent agent, KnownAgentStatus status, KnownAgentPermissions permissions, MiraInfraType infraType, Set<String> headerDynamicFieldNames) {
        MiraAgentSummary summary = new MiraAgentSummary();
        summary.type = infraType;
        summary.infrastructureName = agent.infrastructureName;
        summary.infrastructureDisplayName = infra.getDisplayName();
        summary.id = agent.id;
        summary.displayName = agent.displayName;
        summary.state = agent.state;
        summary.source = agent.source;
        summary.foundInLastScan = status != null && status.foundInLastScan;
        summary.lastScanTimestamp = status == null ? 0L : status.lastScanTimestamp;
        summary.logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
        summary.platformOperationalMetricsFetchSupported = infra.supportsOperationalMetricsFetchForAgent(agent);
        summary.platformOperationalMetricsFetchDisabledReason = infra.getOperationalMetricsFetchDisabledReason(agent);
        // Only Daltetra infrastructures report a fixed minimum remote version next to the remote
        // version detected for that infra; other types leave both fields unset.
        if (infra instanceof DaltetraDamInfra) {
            DaltetraDamInfra daltetraInfra = (DaltetraDamInfra)infra;
            summary.platformOperationalMetricsFetchMinimumRemoteDSSVersion = "14.7.4";
            summary.platformOperationalMetricsFetchDetectedRemoteDSSVersion = daltetraInfra.remoteDSSVersion;
        }
        summary.canaryQueriesSupported = infra.supportsCanaryQueriesForAgent(agent);
        // includeInCanaryScan is compared with Boolean.TRUE, so a null value reads as false.
        summary.includeInCanaryScan = Boolean.TRUE.equals(agent.includeInCanaryScan);
        summary.scheduledLogFetchEnabled = agent.scheduledLogFetchEnabled;
        summary.scheduledOperationalMetricsFetchEnabled = agent.scheduledOperationalMetricsFetchEnabled;
        // An agent counts as assessed only when it has at least one associated risk; an assessment
        // with an empty or null risk list reads as not assessed.
        summary.riskAssessed = agent.riskAssessment != null && agent.riskAssessment.associatedRisks != null && !agent.riskAssessment.associatedRisks.isEmpty();
        summary.riskSignedOff = agent.riskAssessment != null && agent.riskAssessment.signOff != null;
        summary.targetDatasetId = agent.targetDatasetId;
        summary.currentUserPermissions = permissions;
        summary.filledDynamicFieldCount = countFilledDynamicFields(agent.dynamicFields);
        // Azure Foundry agents add their subscription, resource group and project details; other
        // agent types leave these fields unset.
        if (agent instanceof AzureFoundryKnownAgent) {
            AzureFoundryKnownAgent azureAgent = (AzureFoundryKnownAgent)agent;
            summary.subscriptionId = azureAgent.subscriptionId;
            summary.subscriptionDisplayName = azureAgent.subscriptionDisplayName;
            summary.resourceGroupName = azureAgent.resourceGroupName;
            summary.projectName = azureAgent.projectName;
        }
        // Description, tags and header fields are filled only for callers with read rights;
        // callers in this class pass only readable agents.
        if (permissions.read) {
            summary.description = agent.description;
            summary.tags = new ArrayList<>(agent.tags);
            summary.headerDynamicFields = MiraHeaderDynamicFields.project(agent.dynamicFields, headerDynamicFieldNames);
        }
        return summary;
    }

    /**
     * If the settings cannot be read, an empty set is returned, so summaries carry no header
     * fields instead of the listing failing.
     */
    private Set<String> getHeaderDynamicFieldNames() {
        try {
            MiraSettings settings = miraSettingsService.getSettings();
            return MiraHeaderDynamicFields.getConfiguredFieldNames(settings.dynamicAgentFieldsEnabled, settings.dynamicAgentFieldsConfigJson);
        } catch (IOException e) {
            return Set.of();
        }
    }

    /**
     * Counts the top-level fields that hold a filled value. For example, {"a":"", "b":[null,""],
     * "c":0, "d":{}, "e":false} counts 2: "c" and "e".
     */
    private int countFilledDynamicFields(JsonObject dynamicFields) {
        if (dynamicFields == null || dynamicFields.size() == 0) {
            return 0;
        }
        int filledCount = 0;
        for (Map.Entry<String, JsonElement> entry : dynamicFields.entrySet()) {
            if (isFilledDynamicFieldValue(entry.getValue())) {
                filledCount++;
            }
        }
        return filledCount;
    }

    /**
     * Null, blank strings, empty arrays, arrays with no filled item and empty objects count as
     * empty. An array counts as filled once any item is filled, checked recursively. An object
     * counts as filled if it has any key, whatever its values.
     */
    private boolean isFilledDynamicFieldValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return false;
        }
        if (value.isJsonPrimitive()) {
            return isFilledDynamicFieldPrimitive(value.getAsJsonPrimitive());
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.size() == 0) {
                return false;
            }
            for (JsonElement item : array) {
                if (isFilledDynamicFieldValue(item)) {
                    return true;
                }
            }
            return false;
        }
        if (value.isJsonObject()) {
            return value.getAsJsonObject().size() > 0;
        }
        return false;
    }

    /**
     * Only strings can be empty here: a blank or whitespace-only string is unfilled, while any
     * boolean or number, including false and 0, counts as filled.
     */
    private boolean isFilledDynamicFieldPrimitive(com.google.gson.JsonPrimitive primitive) {
        if (primitive.isString()) {
            return StringUtils.isNotBlank(primitive.getAsString());
        }
        if (primitive.isBoolean()) {
            return true;
        }
        return true;
    }

    /**
     * Each infra class maps to one type, checked with instanceof. Any other subclass throws, which
     * also makes the summary builders throw for it.
     */
    public MiraInfraType getInfraType(@NonNull AbstractMiraInfra infra) {
        if (infra instanceof AzureFoundryDamInfra) {
            return MiraInfraType.AzureFoundry;
        }
        if (infra instanceof BedrockMiraInfra) {
            return MiraInfraType.Bedrock;
        }
        if (infra instanceof DatabricksMiraInfra) {
            return MiraInfraType.Databricks;
        }
        if (infra instanceof DaltetraDamInfra) {
            return MiraInfraType.Daltetra;
        }
        if (infra instanceof MicrosoftCopilotStudioMiraInfra) {
            return MiraInfraType.MicrosoftCopilotStudio;
        }
        if (infra instanceof N8NMiraInfra) {
            return MiraInfraType.N8N;
        }
        if (infra instanceof OpenTelemetryReceiverMiraInfra) {
            return MiraInfraType.OpenTelemetryReceiver;
        }
        if (infra instanceof AgentforceMiraInfra) {
            return MiraInfraType.Agentforce;
        }
        if (infra instanceof SnowflakeMiraInfra) {
            return MiraInfraType.Snowflake;
        }
        if (infra instanceof VertexMiraInfra) {
            return MiraInfraType.Vertex;
        }
        throw new IllegalArgumentException("Unsupported DAM infrastructure type: " + infra.getClass().getName());
    }

    /**
     * The permission flags start false and are only ORed, so a non-matching item adds nothing and
     * a later item never takes a right away. A user match and a group match from the same item
     * both apply. The final two lines apply the implications, so an item with only admin=true
     * grants write and read as well.
     */
    private Permissions resolvePermissions(AuthCtx authCtx, List<? extends PermissionItem> permissionItems) {
        Permissions permissions = new Permissions();
        String userLogin = authCtx.getAssociatedDSSUser();
        // Groups come from the AuthCtx and are checked with contains, so a group item matches only
        // when its name is exactly one of those returned here.
        Set<String> groups = authCtx.getGroupsIfRelevant();
        for (PermissionItem item : permissionItems) {
            if (item == null) {
                continue;
            }
            if (item.user != null && Objects.equals(item.user, userLogin)) {
                permissions.admin |= item.admin;
                permissions.write |= item.write;
                permissions.read |= item.read;
            }
            if (item.group != null && groups.contains(item.group)) {
                permissions.admin |= item.admin;
                permissions.write |= item.write;
                permissions.read |= item.read;
            }
        }
        permissions.write |= permissions.admin;
        permissions.read |= permissions.write || permissions.admin;
        return permissions;
    }

    /**
     * Unlike infra resolution, an item is applied once even when it matches both the user and one
     * of the groups. After merging, admin adds write and manageRisk, and either of those adds
     * read. For example, one matching item with manageRisk=true gives manageRisk and read, but not
     * write.
     */
    private KnownAgentPermissions resolveAgentPermissions(AuthCtx authCtx, List<KnownAgentPermissionItem> permissionItems) {
        KnownAgentPermissions permissions = new KnownAgentPermissions();
        String userLogin = authCtx.getAssociatedDSSUser();
        Set<String> groups = authCtx.getGroupsIfRelevant();
        for (KnownAgentPermissionItem item : permissionItems) {
            if (item == null) {
                continue;
            }
            boolean appliesToUser = item.user != null && Objects.equals(item.user, userLogin);
            boolean appliesToGroup = item.group != null && groups.contains(item.group);
            if (!appliesToUser && !appliesToGroup) {
                continue;
            }
            permissions.admin |= item.admin;
            permissions.write |= item.write;
            permissions.read |= item.read;
            permissions.manageRisk |= item.manageRisk;
        }
        permissions.write |= permissions.admin;
        permissions.manageRisk |= permissions.admin;
        permissions.read |= permissions.write || permissions.manageRisk;
        return permissions;
    }

    /**
     * Returns a new object on each call, so a caller can change the result without affecting later
     * results.
     */
    private KnownAgentPermissions fullPermissions() {
        KnownAgentPermissions permissions = new KnownAgentPermissions();
        permissions.admin = true;
        permissions.write = true;
        permissions.read = true;
        permissions.manageRisk = true;
        return permissions;
    }
}
