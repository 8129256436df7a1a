/*
 * Decides what a caller may do with Agent Management platforms ("infras") and the agents found on
 * them, and builds the permission-filtered views of both that are sent to clients. Effective
 * rights come from OR-ing every permission item that names the caller's user or one of their
 * groups, then widening them with fixed implications: admin gives write, write gives read and
 * trace sending, and manageRisk gives read. Platform admins get full rights on every platform, and
 * platform admins or agent owners get full rights on that platform's agents. Agent rights also
 * take in the platform's default agent items. The summary and inventory builders compute these
 * rights and drop entries the caller cannot read. Inventory builders also turn each agent's text
 * and metadata fields into one lowercase search string.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraParamDesc;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryDamInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryKnownAgent;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.BedrockMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioMiraInfra;
import com.daltetra.dip.mira.infras.n8n.N8NMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.security.BasePermissions.PermissionItem;

/**
 * Stateless Spring service: it reads users, settings, agent status and pricing data through the
 * injected services and keeps no state of its own between calls.
 */
@Service
public class MiraPermissionsService {
    /**
     * Pairs an agent with rights computed once, so a list can be filtered and summarised without
     * resolving the same permissions twice.
     */
    public record AgentWithPermissions(KnownAgent agent, KnownAgentPermissions permissions) {}

    /**
     * Client-facing form of one permission entry, used for both platform and agent entries;
     * exactly one of user or group is expected, manageRisk only matters for agent entries and
     * sendOtlpTraces only for platform entries.
     */
    @PartOfPublicAPI
    public static class PermissionItemDTO {
        public String user;
        public String group;
        public boolean read;
        public boolean write;
        public boolean admin;
        public boolean manageRisk;
        public boolean sendOtlpTraces;
    }

    /**
     * Client-facing view of resolved rights; a flag that the source permission type lacks stays
     * false.
     */
    @PartOfPublicAPI
    public static class EffectivePermissions {
        public boolean read;
        public boolean write;
        public boolean admin;
        public boolean manageRisk;
        public boolean sendOtlpTraces;
    }

    @Autowired private UsersService usersService;
    /**
     * May be null, in which case agent summaries are built without scan status.
     */
    @Autowired private MiraAgentStatusDAO agentStatusDAO;
    @Autowired private MiraSettingsService miraSettingsService;
    @Autowired private MiraScheduledRunAsService scheduledRunAsService;
    /**
     * May be null, in which case no pricing provider is recommended for OpenTelemetry agents.
     */
    @Autowired private MiraModelPricingService modelPricingService;

    /**
     * Creating a platform is not tied to any platform's permission list, only to the global admin
     * flag or a global permission.
     */
    public boolean canCreateInfra(DSSAuthCtx authCtx) {
        return authCtx.isAdmin() || authCtx.getPermissions().mayCreateAgentManagementPlatforms();
    }

    /**
     * Global admins skip the platform's permission list entirely; everyone else is matched against
     * infra.permissions.
     */
    public MiraInfraPermissions getInfraPermissions(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) {
        if (authCtx.isAdmin()) return fullInfraPermissions();
        return resolveInfraPermissions(authCtx, infra.permissions);
    }

    /**
     * Platform admins and owners short-circuit to full rights; otherwise the platform's default
     * agent entries and the agent's own entries are resolved together, so a default entry and an
     * agent entry can both grant parts of the result.
     */
    public KnownAgentPermissions getAgentPermissions(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                                     @NonNull KnownAgent agent) {
        MiraInfraPermissions infraPermissions = getInfraPermissions(authCtx, infra);
        if (infraPermissions.admin || isAgentOwner(authCtx, agent)) return fullAgentPermissions();
        // A new list is built so appending the agent's entries does not change the platform's
        // default list.
        List<KnownAgentPermissions.KnownAgentPermissionItem> agentPermissionItems =
                new ArrayList<>(infra.defaultAgentPermissions);
        agentPermissionItems.addAll(agent.permissions);
        return resolveAgentPermissions(authCtx, agentPermissionItems);
    }

    /**
     * Tells whether the caller can read agents through the defaults alone, without looking at any
     * single agent's own entries or owner.
     */
    public boolean canReadAgentsByDefault(AuthCtx authCtx, AbstractMiraInfra infra) {
        return getInfraPermissions(authCtx, infra).admin
                || resolveAgentPermissions(authCtx, infra.defaultAgentPermissions).read;
    }

    /**
     * Ownership matches either the caller's user login or one of the caller's groups; an owner
     * with neither user nor group set matches nobody.
     */
    private boolean isAgentOwner(AuthCtx authCtx, KnownAgent agent) {
        return agent.agentOwner != null && ((agent.agentOwner.user != null && agent.agentOwner.user.equals(authCtx.getAssociatedDSSUser()))
                    || (agent.agentOwner.group != null && authCtx.getGroupsIfRelevant().contains(agent.agentOwner.group)));
    }

    /**
     * Runs only when the owner actually changes: the caller must then administer the agent as it
     * currently stands, and only after that is the new owner reference checked, with the
     * platform's default owner passed along.
     */
    public void checkAgentOwnerChange(AuthCtx authCtx, AbstractMiraInfra infra,
                                      KnownAgent existing, KnownAgent submitted) throws Exception {
        if (!Objects.equals(existing.agentOwner, submitted.agentOwner)) {
            checkAgentAdmin(authCtx, infra, existing);
            usersService.validateUserOrGroupRef(authCtx, submitted.agentOwner, infra.defaultAgentOwner);
        }
    }

    /**
     * Each check below resolves rights afresh and throws with a message and a stable error code
     * instead of returning a value.
     */
    public void checkInfraRead(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).read) {
            throw new UnauthorizedException("You may not read this Agent Management platform", "agent-management-platform-read-denied");
        }
    }

    public void checkInfraWrite(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).write) {
            throw new UnauthorizedException("You may not operate this Agent Management platform", "agent-management-platform-write-denied");
        }
    }

    public void checkInfraAdmin(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).admin) {
            throw new UnauthorizedException("You may not administer this Agent Management platform", "agent-management-platform-admin-denied");
        }
    }

    /**
     * Write or admin rights also pass this check, since resolution widens sendOtlpTraces from
     * write.
     */
    public void checkInfraSendOtlpTraces(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws UnauthorizedException {
        if (!getInfraPermissions(authCtx, infra).sendOtlpTraces) {
            throw new UnauthorizedException("You may not send OTLP traces to this Agent Management platform", "agent-management-platform-send-otlp-traces-denied");
        }
    }

    public void checkAgentRead(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                               @NonNull KnownAgent agent) throws UnauthorizedException {
        checkAgentRead(getAgentPermissions(authCtx, infra, agent));
    }

    /**
     * Overload for callers that already hold resolved agent rights, such as an
     * AgentWithPermissions entry.
     */
    public void checkAgentRead(@NonNull KnownAgentPermissions permissions) throws UnauthorizedException {
        if (!permissions.read) {
            throw new UnauthorizedException("You may not read this Agent Management agent", "agent-management-agent-read-denied");
        }
    }

    public void checkAgentWrite(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                @NonNull KnownAgent agent) throws UnauthorizedException {
        if (!getAgentPermissions(authCtx, infra, agent).write) {
            throw new UnauthorizedException("You may not edit this Agent Management agent", "agent-management-agent-write-denied");
        }
    }

    public void checkAgentAdmin(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                @NonNull KnownAgent agent) throws UnauthorizedException {
        if (!getAgentPermissions(authCtx, infra, agent).admin) {
            throw new UnauthorizedException("You may not administer this Agent Management agent", "agent-management-agent-admin-denied");
        }
    }

    public void checkAgentManageRisk(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                     @NonNull KnownAgent agent) throws UnauthorizedException {
        if (!getAgentPermissions(authCtx, infra, agent).manageRisk) {
            throw new UnauthorizedException("You may not manage this agent's risk assessment", "agent-management-agent-manage-risk-denied");
        }
    }

    /**
     * Checks submitted entries before they are stored: a null list counts as empty, each entry
     * needs exactly one non-blank user or group, a principal may appear only once, and each user
     * or group must be one the caller is allowed to reference.
     */
    public void validatePermissionItems(AuthCtx authCtx, List<? extends BasePermissions.PermissionItem> permissionItems)
            throws Exception {
        UsersService.GroupsSecurity visibleGroups =
                usersService.listGroupNamesWithSecurity(authCtx, false);
        Set<String> principals = new HashSet<>();
        // A null entry fails the next check because both hasUser and hasGroup are false.
        for (BasePermissions.PermissionItem permission : permissionItems == null ? List.<BasePermissions.PermissionItem>of() : permissionItems) {
            boolean hasUser = permission != null && StringUtils.isNotBlank(permission.user);
            boolean hasGroup = permission != null && StringUtils.isNotBlank(permission.group);
            // True when both targets are blank or both are set, so "user=a, group=g" is rejected
            // as well as an entry with neither.
            if (hasUser == hasGroup) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            // Prefixing keeps a user and a group with the same name apart, so "user:ops" and
            // "group:ops" may both appear.
            String principal = hasUser ? "user:" + permission.user : "group:" + permission.group;
            if (!principals.add(principal)) {
                throw new IllegalArgumentException("A permission target may only appear once: " + principal);
            }
            if (hasUser) {
                // User entries are checked through the users service with the caller's context.
                usersService.getUserForAPI_RestrictionCheck_NoSensitive(authCtx, permission.user);
            } else if (visibleGroups.groups.contains(permission.group)
                    || (visibleGroups.mayShowAllUsersGroup && "$$ALL_USERS$$".equals(permission.group))) {
                // The group is visible to the caller, so it may be used
            } else if (visibleGroups.mayShowAllUsersGroup) {
                // A caller who may see the all-users group gets an unknown-group error, while one
                // who may not gets an authorization error instead.
                throw new IllegalArgumentException("Unknown group in Agent Management permission: " + permission.group);
            } else {
                throw new UnauthorizedException("You may not use this group in an Agent Management permission",
                        "agent-management-permission-principal-forbidden");
            }
        }
    }

    /**
     * Applies the implication rules to entries in place, so stored entries already carry the
     * rights they imply; entries need exactly one non-null target here, while blank strings are
     * not checked.
     */
    public void normalizePermissionItems(List<? extends BasePermissions.PermissionItem> permissions) {
        for (BasePermissions.PermissionItem permission : permissions == null ? List.<BasePermissions.PermissionItem>of() : permissions) {
            if (permission == null || ((permission.user == null) == (permission.group == null))) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            // Order matters: admin widens write and manageRisk first, so the later read and trace
            // steps see them; an agent entry with only admin ends with write, manageRisk and read
            // all true.
            permission.write |= permission.admin;
            if (permission instanceof KnownAgentPermissions.KnownAgentPermissionItem agentPermission) {
                agentPermission.manageRisk |= permission.admin;
                permission.read |= agentPermission.manageRisk;
            }
            permission.read |= permission.write;
            if (permission instanceof MiraInfraPermissions.MiraInfraPermissionItem infraPermission) {
                infraPermission.sendOtlpTraces |= permission.write;
            }
        }
    }

    /**
     * Builds fresh agent entries from client entries with the same widening as resolution; the
     * client's sendOtlpTraces flag is not carried over.
     */
    public List<KnownAgentPermissions.KnownAgentPermissionItem> toAgentPermissionItems(List<PermissionItemDTO> permissions) {
        List<KnownAgentPermissions.KnownAgentPermissionItem> items = new ArrayList<>();
        for (PermissionItemDTO permission : permissions == null ? List.<PermissionItemDTO>of() : permissions) {
            if (permission == null || ((permission.user == null) == (permission.group == null))) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            KnownAgentPermissions.KnownAgentPermissionItem item = new KnownAgentPermissions.KnownAgentPermissionItem();
            item.user = permission.user;
            item.group = permission.group;
            item.admin = permission.admin;
            item.write = permission.write || item.admin;
            item.manageRisk = permission.manageRisk || item.admin;
            // Example: a client entry with only manageRisk becomes manageRisk and read, with write
            // and admin false.
            item.read = permission.read || item.write || item.manageRisk;
            items.add(item);
        }
        return items;
    }

    /**
     * A null input gives a null result rather than an all-false object.
     */
    public EffectivePermissions toPublicPermissions(BasePermissions.Permissions permissions) {
        if (permissions == null) return null;
        EffectivePermissions effective = new EffectivePermissions();
        effective.read = permissions.read;
        effective.write = permissions.write;
        effective.admin = permissions.admin;
        effective.manageRisk = permissions instanceof KnownAgentPermissions agent && agent.manageRisk;
        effective.sendOtlpTraces = permissions instanceof MiraInfraPermissions infra && infra.sendOtlpTraces;
        return effective;
    }

    /**
     * Platform entries never report manageRisk, and agent entries report it only when
     * includeManageRisk is set.
     */
    public PermissionItemDTO toPublicPermissionItem(BasePermissions.PermissionItem item,
                                                    boolean includeManageRisk) {
        PermissionItemDTO publicItem = new PermissionItemDTO();
        publicItem.user = item.user;
        publicItem.group = item.group;
        publicItem.read = item.read;
        publicItem.write = item.write;
        publicItem.admin = item.admin;
        publicItem.manageRisk = includeManageRisk &&
                item instanceof KnownAgentPermissions.KnownAgentPermissionItem agent && agent.manageRisk;
        // Platform entries report trace sending when the flag, write or admin is set, so older
        // entries without the flag still show it; agent entries always report false.
        publicItem.sendOtlpTraces = item instanceof MiraInfraPermissions.MiraInfraPermissionItem infra
                && (infra.sendOtlpTraces || item.write || item.admin);
        return publicItem;
    }

    /**
     * Null platforms and platforms the caller cannot read are dropped; permission lists are
     * included only for platform admins.
     */
    public List<MiraInfraSummary> toInfraSummaries(AuthCtx authCtx,
                                                   List<AbstractMiraInfra> infras) {
        List<MiraInfraSummary> visibleInfras = new ArrayList<>();
        for (AbstractMiraInfra infra : infras == null ? List.<AbstractMiraInfra>of() : infras) {
            if (infra == null) continue;
            MiraInfraPermissions permissions = getInfraPermissions(authCtx, infra);
            if (!permissions.read) continue;
            visibleInfras.add(toInfraSummary(infra, permissions, permissions.admin));
        }
        return visibleInfras;
    }

    /**
     * Platform admins get the full platform object, with the caller's rights and capability flags
     * written onto it; other callers get a summary without permission lists but with the run-as
     * login.
     */
    public Object toInfraResponse(AuthCtx authCtx, @NonNull AbstractMiraInfra infra) throws Exception {
        MiraInfraPermissions permissions = getInfraPermissions(authCtx, infra);
        if (permissions.admin) {
            // These assignments change the passed platform object itself, so the caller should not
            // treat it as an unmodified stored copy.
            infra.currentUserPermissions = permissions;
            infra.canaryQueriesSupported = infra.supportsCanaryQueries();
            infra.agentReviewsSupported = infra.supportsAgentReviews();
            infra.runAsUserRequired = scheduledRunAsService.isRunAsUserRequired(infra);
            return infra;
        }
        MiraInfraSummary summary = toInfraSummary(infra, permissions, false);
        summary.runAsUserLogin = infra.runAsUserLogin;
        return summary;
    }

    /**
     * Null agents are skipped and rights are resolved per agent before the shared summary step
     * filters out unreadable ones.
     */
    public List<MiraAgentSummary> toAgentSummaries(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                                   List<KnownAgent> agents) {
        List<AgentWithPermissions> agentsWithPermissions = (agents == null ? List.<KnownAgent>of() : agents)
                .stream()
                .filter(Objects::nonNull)
                .map(agent -> new AgentWithPermissions(agent, getAgentPermissions(authCtx, infra, agent)))
                .toList();
        return toAgentSummariesWithPermissions(authCtx, infra,
                agentsWithPermissions);
    }

    /**
     * Settings-derived field names and the platform type are computed once per call rather than
     * once per agent.
     */
    public List<MiraAgentSummary> toAgentSummariesWithPermissions(
            AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
            List<AgentWithPermissions> agents) {
        List<MiraAgentSummary> visibleAgents = new ArrayList<>();
        MiraInfraType infraType = getInfraType(infra);
        Set<String> facetDynamicFieldNames = getFacetDynamicFieldNames();
        Set<String> inventoryDynamicFieldNames = getInventoryDynamicFieldNames();
        for (AgentWithPermissions agentWithPermissions
                : agents == null ? List.<AgentWithPermissions>of() : agents) {
            // Entries with a missing agent or missing rights are skipped, as are agents the caller
            // cannot read.
            if (agentWithPermissions == null || agentWithPermissions.agent() == null
                    || agentWithPermissions.permissions() == null) continue;
            KnownAgent agent = agentWithPermissions.agent();
            KnownAgentPermissions permissions = agentWithPermissions.permissions();
            if (!permissions.read) continue;
            KnownAgentStatus status = null;
            // Status is looked up only when the DAO exists and both the platform name and agent id
            // are non-blank; otherwise the summary uses its no-status defaults.
            if (agentStatusDAO != null && StringUtils.isNotBlank(infra.name)
                    && StringUtils.isNotBlank(agent.id)) {
                try {
                    status = agentStatusDAO.getOrNull(infra.name, agent.id);
                } catch (IOException e) {
                    // A read failure aborts the whole list rather than dropping one agent.
                    throw new IllegalStateException("Failed to read MIRA agent status for " + infra.name
                            + "/" + KnownAgent.describeAgent(agent), e);
                }
            }
            visibleAgents.add(toAgentSummary(
                    authCtx,
                    infra,
                    agent,
                    status,
                    permissions,
                    infraType,
                    facetDynamicFieldNames,
                    inventoryDynamicFieldNames));
        }
        return visibleAgents;
    }

    /**
     * Builds inventory rows for agents already resolved across platforms, using the rights carried
     * by each resolved entry instead of resolving them again; the agent list itself must not be
     * null.
     */
    public List<MiraAgentInventoryItem> toInventoryItems(AuthCtx authCtx,
            List<MiraScopedAgentResolver.ResolvedAgent> agents) {
        List<MiraParamDesc> metadataFields;
        try {
            // If settings cannot be read, no metadata fields are searched or projected, but the
            // rows are still built.
            metadataFields = miraSettingsService.getSettingsUnsafe_AutoTXN().agentDynamicFields;
        } catch (IOException e) {
            metadataFields = List.of();
        }
        Set<String> facetFieldNames = MiraHeaderDynamicFields.getConfiguredFieldNames(metadataFields);
        List<InventorySearchField> searchFields = prepareInventorySearchFields(metadataFields);
        Set<String> inventoryFieldNames =
                searchFields.stream().map(InventorySearchField::name).collect(Collectors.toSet());
        List<MiraAgentInventoryItem> items = new ArrayList<>(agents.size());
        for (MiraScopedAgentResolver.ResolvedAgent resolved : agents) {
            KnownAgent agent = resolved.agent();
            AbstractMiraInfra infra = resolved.infrastructure();
            MiraAgentInventoryItem item = new MiraAgentInventoryItem();
            item.infrastructureName = infra.name;
            item.infrastructureDisplayName = infra.getDisplayName();
            item.type = getInfraType(infra);
            item.id = agent.id;
            item.displayName = agent.displayName;
            item.state = agent.state;
            String description = StringUtils.defaultString(agent.description);
            // Text without '<' or '&' is kept as is. Anything else goes through Jsoup, so "<p>Hi
            // &amp; bye</p>" becomes "Hi & bye". Runs of whitespace then collapse to one space.
            String descriptionText = description.contains("<") || description.contains("&")
                    ? Jsoup.parse(description).text() : description;
            // Example: "Hello\n\t world " becomes "Hello world".
            descriptionText = descriptionText.replaceAll("\\s+", " ").trim();
            // Search text gathers name, id, plain description, platform names, owner, tags and
            // each metadata field, in that order, each followed by one space.
            StringBuilder searchText = new StringBuilder();
            appendInventorySearchText(searchText, agent.displayName);
            appendInventorySearchText(searchText, agent.id);
            appendInventorySearchText(searchText, descriptionText);
            appendInventorySearchText(searchText, item.infrastructureName);
            appendInventorySearchText(searchText, item.infrastructureDisplayName);
            if (agent.agentOwner != null) {
                // The owner's user is used when non-empty, otherwise the group.
                appendInventorySearchText(searchText, StringUtils.defaultIfEmpty(agent.agentOwner.user, agent.agentOwner.group));
            }
            for (String tag : agent.tags) {
                appendInventorySearchText(searchText, tag);
            }
            for (InventorySearchField field : searchFields) {
                appendInventorySearchText(searchText, inventoryMetadataSearchText(agent.dynamicFields, field));
            }
            // Example: display name "Sales Bot", id "sb1" and tag "CRM" give "sales bot sb1 crm";
            // lowercasing with the root locale keeps it independent of the server locale.
            item.searchText = searchText.toString().trim().toLowerCase(Locale.ROOT);
            item.tags = new ArrayList<>(agent.tags);
            item.agentOwner = agent.agentOwner;
            item.currentUserIsOwner = isAgentOwner(authCtx, agent);
            item.currentUserPermissions = resolved.permissions();
            item.riskSignedOff = agent.riskAssessment != null && agent.riskAssessment.signOff != null;
            item.headerDynamicFields = MiraHeaderDynamicFields.project(
                    agent.dynamicFields, facetFieldNames);
            item.dynamicFields = MiraHeaderDynamicFields.project(agent.dynamicFields, inventoryFieldNames);
            item.logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
            item.platformOperationalMetricsFetchSupported = infra.supportsOperationalMetricsFetchForAgent(agent);
            item.canaryQueriesSupported = infra.supportsCanaryQueriesForAgent(agent);
            item.includeInCanaryScan = Boolean.TRUE.equals(agent.includeInCanaryScan);
            if (agent instanceof OpenTelemetryReceiverKnownAgent receiver) {
                item.pricingProviderId = receiver.pricingProviderId;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Per-field data prepared once for the whole inventory call: type, default value as JSON and
     * the value-to-label map for select fields.
     */
    private record InventorySearchField(String name, ParamDesc.Type type,
                                        JsonElement defaultValue,
                                        Map<String, String> selectLabels) {}

    /**
     * Keeps the same fields as getInventoryDynamicFieldNames: non-null, typed, not a separator and
     * with a non-blank name.
     */
    private List<InventorySearchField> prepareInventorySearchFields(
            List<MiraParamDesc> fields) {
        List<InventorySearchField> prepared = new ArrayList<>();
        for (MiraParamDesc field : fields == null ? List.<MiraParamDesc>of() : fields) {
            if (field == null || field.type == null || field.type == ParamDesc.Type.SEPARATOR
                    || StringUtils.isBlank(field.name)) {
                continue;
            }
            Map<String, String> selectLabels = new HashMap<>();
            if (field.type == ParamDesc.Type.SELECT && field.selectChoices != null) {
                for (ParamDesc.SelectChoice choice : field.selectChoices) {
                    if (choice != null && choice.value != null) {
                        // When two choices share a value, the first label is kept.
                        selectLabels.putIfAbsent(choice.value, choice.label);
                    }
                }
            }
            prepared.add(new InventorySearchField(field.name, field.type,
                    JSON.toJsonElement(field.defaultValue), selectLabels));
        }
        return prepared;
    }

    /**
     * Null and empty values add nothing, so no doubled spaces appear for missing parts.
     */
    private void appendInventorySearchText(StringBuilder searchText, String value) {
        if (StringUtils.isNotEmpty(value)) {
            searchText.append(value).append(' ');
        }
    }

    /**
     * Turns one metadata value into search text by field type; a missing or JSON null value falls
     * back to the field default, and an empty string, a missing default or a value that cannot be
     * converted gives "".
     */
    private String inventoryMetadataSearchText(JsonObject values, InventorySearchField field) {
        JsonElement value = values == null ? null : values.get(field.name());
        if (value == null || value.isJsonNull()) {
            value = field.defaultValue();
        }
        if (value == null || value.isJsonNull() || (value.isJsonPrimitive()
                && value.getAsString().isEmpty())) {
            return "";
        }
        try {
            if (field.type() == ParamDesc.Type.INT
                    || field.type() == ParamDesc.Type.DOUBLE) {
                // Number text is parsed by prefix: "0x1F" gives 31, "0b101" gives 5, "0o17" gives
                // 15, otherwise decimal parsing is used, so "2.50" gives 2.5 and "abc" ends in the
                // catch below.
                String text = inventoryMetadataString(value).trim();
                double number;
                // A boolean stored in a number field counts as 1 or 0.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    number = value.getAsBoolean() ? 1D : 0D;
                } else if (text.isEmpty()) {
                    number = 0D;
                } else if (text.startsWith("0x") || text.startsWith("0X")) {
                    number = new BigInteger(text.substring(2), 16).doubleValue();
                } else if (text.startsWith("0b") || text.startsWith("0B")) {
                    number = new BigInteger(text.substring(2), 2).doubleValue();
                } else if (text.startsWith("0o") || text.startsWith("0O")) {
                    number = new BigInteger(text.substring(2), 8).doubleValue();
                } else {
                    number = new BigDecimal(text).doubleValue();
                }
                if (!Double.isFinite(number)) {
                    return "";
                }
                // Zero and magnitudes from 1e-6 up to but not including 1e21 are written in plain
                // form, others in lowercase exponent form: 2.50 gives "2.5", 1e21 gives "1e+21",
                // 1e-7 gives "1e-7".
                BigDecimal decimal = BigDecimal.valueOf(number).stripTrailingZeros();
                return number == 0D || (Math.abs(number) >= 1e-6 && Math.abs(number) < 1e21)
                        ? decimal.toPlainString()
                        : decimal.toString().toLowerCase(Locale.ROOT);
            }
            // Only a primitive whose text is exactly "true" counts as true; "TRUE", objects and
            // arrays give "false".
            if (field.type() == ParamDesc.Type.BOOLEAN) {
                return String.valueOf(value.isJsonPrimitive()
                        && "true".equals(value.getAsString()));
            }
            // The user wins when it is a non-empty string, otherwise a string group is used;
            // {"user":"","group":"ops"} gives "ops".
            if (field.type() == ParamDesc.Type.USER_OR_GROUP) {
                if (!value.isJsonObject()) {
                    return "";
                }
                JsonObject identity = value.getAsJsonObject();
                JsonElement user = identity.get("user");
                JsonElement group = identity.get("group");
                return user != null && !user.isJsonNull()
                        && user.isJsonPrimitive() && !user.getAsString().isEmpty()
                        ? user.getAsString()
                        : group != null && !group.isJsonNull() && group.isJsonPrimitive()
                        ? group.getAsString() : "";
            }
            // The code is followed by its label when one exists: code "eu" with label "Europe"
            // gives "eu Europe"; an unlabelled code is returned alone.
            if (field.type() == ParamDesc.Type.SELECT) {
                String code = inventoryMetadataString(value);
                String label = field.selectLabels().get(code);
                return StringUtils.isEmpty(label) ? code : code + " " + label;
            }
            // Other types use the primitive text or, for objects and arrays, their JSON text.
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // A value that cannot be coerced to the field type contributes no search text
            return "";
        }
    }

    /**
     * Arrays are joined with commas, recursing into nested arrays and turning JSON nulls into
     * empty strings, so [1,null,[2,3]] gives "1,,2,3"; any object becomes the fixed text "[object
     * Object]".
     */
    private String inventoryMetadataString(JsonElement value) {
        if (value.isJsonPrimitive()) return value.getAsString();
        if (value.isJsonArray()) {
            List<String> elements = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray()) {
                elements.add(element.isJsonNull() ? "" : inventoryMetadataString(element));
            }
            return String.join(",", elements);
        }
        return "[object Object]";
    }

    /**
     * Ids are collected in a set, so agents without an id are left out and duplicate ids appear
     * once.
     */
    public Set<String> getReadableAgentIds(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                           List<KnownAgent> agents) {
        Set<String> readableAgentIds = new HashSet<>();
        for (KnownAgent agent : agents == null ? List.<KnownAgent>of() : agents) {
            if (agent != null && !StringUtils.isBlank(agent.id)
                    && getAgentPermissions(authCtx, infra, agent).read) {
                readableAgentIds.add(agent.id);
            }
        }
        return readableAgentIds;
    }

    /**
     * Shared by the list and single-platform views; only the permission lists depend on
     * includePermissionLists.
     */
    private MiraInfraSummary toInfraSummary(@NonNull AbstractMiraInfra infra,
                                            MiraInfraPermissions permissions,
                                            boolean includePermissionLists) {
        MiraInfraSummary summary = new MiraInfraSummary();
        summary.name = infra.name;
        summary.displayName = infra.getDisplayName();
        summary.type = getInfraType(infra);
        summary.canaryQueriesSupported = infra.supportsCanaryQueries();
        summary.agentReviewsSupported = infra.supportsAgentReviews();
        summary.periodicInfraScanEnabled = infra.periodicInfraScanEnabled;
        summary.periodicFetchEnabled = infra.periodicFetchEnabled;
        // Scheduled canary queries show as enabled only when the platform also supports canary
        // queries.
        summary.scheduledCanaryQueriesEnabled =
                infra.scheduledCanaryQueriesEnabled && infra.supportsCanaryQueries();
        summary.currentUserPermissions = permissions;
        summary.defaultProjectKey = infra.defaultProjectKey;
        if (includePermissionLists) {
            summary.permissions = new ArrayList<>(infra.permissions);
            summary.defaultAgentPermissions = new ArrayList<>(infra.defaultAgentPermissions);
        }
        return summary;
    }

    /**
     * Builds one agent row from the agent, its optional status and precomputed rights; a null
     * status gives foundInLastScan false, lastScanTimestamp 0 and null observation times.
     */
    private MiraAgentSummary toAgentSummary(AuthCtx authCtx, @NonNull AbstractMiraInfra infra,
                                            @NonNull KnownAgent agent, KnownAgentStatus status,
                                            KnownAgentPermissions permissions,
                                            MiraInfraType infraType,
                                            Set<String> facetDynamicFieldNames,
                                            Set<String> inventoryDynamicFieldNames) {
        MiraAgentSummary summary = new MiraAgentSummary();
        summary.type = infraType;
        summary.infrastructureName = agent.infrastructureName;
        summary.infrastructureDisplayName = infra.getDisplayName();
        summary.id = agent.id;
        summary.displayName = agent.displayName;
        summary.agentOwner = agent.agentOwner;
        summary.currentUserIsOwner = isAgentOwner(authCtx, agent);
        summary.state = agent.state;
        summary.source = agent.source;
        summary.platformActivationState = agent.platformActivationState;
        summary.platformActivationSupport = infra.getPlatformActivationSupport(agent);
        summary.foundInLastScan = status != null && status.foundInLastScan;
        summary.lastScanTimestamp = status == null ? 0L : status.lastScanTimestamp;
        summary.lastObservedTimestamp = status == null ? null : status.lastObservedTimestamp;
        summary.logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
        summary.platformOperationalMetricsFetchSupported =
                infra.supportsOperationalMetricsFetchForAgent(agent);
        summary.platformOperationalMetricsFetchDisabledReason =
                infra.getOperationalMetricsFetchDisabledReason(agent);
        if (infra instanceof DaltetraDamInfra daltetraInfra) {
            // These two fields are filled only for DaltetraDamInfra.
            summary.platformOperationalMetricsFetchMinimumRemoteDSSVersion = "14.7.4";
            summary.platformOperationalMetricsFetchDetectedRemoteDSSVersion = daltetraInfra.remoteDSSVersion;
        }
        summary.canaryQueriesSupported = infra.supportsCanaryQueriesForAgent(agent);
        summary.includeInCanaryScan = Boolean.TRUE.equals(agent.includeInCanaryScan);
        summary.scheduledLogFetchEnabled = agent.scheduledLogFetchEnabled;
        summary.scheduledOperationalMetricsFetchEnabled = agent.scheduledOperationalMetricsFetchEnabled;
        // An assessment with an empty or missing risk list counts as not assessed.
        summary.riskAssessed = agent.riskAssessment != null && agent.riskAssessment.associatedRisks != null
                && !agent.riskAssessment.associatedRisks.isEmpty();
        summary.riskSignedOff = agent.riskAssessment != null && agent.riskAssessment.signOff != null;
        summary.targetDatasetId = agent.targetDatasetId;
        summary.currentUserPermissions = permissions;
        summary.filledDynamicFieldCount = countFilledDynamicFields(agent.dynamicFields);
        // Azure fields are copied only for Azure agents, and the subscription display name only
        // when the declared configuration is of the Azure type.
        if (agent instanceof AzureFoundryKnownAgent azureAgent) {
            summary.subscriptionId = azureAgent.subscriptionId;
            summary.subscriptionDisplayName = azureAgent.platformDeclaredConfiguration instanceof PlatformDeclaredAzureFoundryAgentConfiguration configuration
                    ? configuration.platformSubscriptionDisplayName : null;
            summary.resourceGroupName = azureAgent.resourceGroupName;
            summary.projectName = azureAgent.projectName;
        }
        if (agent instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
            summary.pricingProviderId = openTelemetryAgent.pricingProviderId;
            // Observed ids are copied into new lists, or empty lists when there is no status, so
            // the pricing lookup and the client never see null.
            summary.lastObservedProviderIds = status != null && status.lastObservedProviderIds != null
                    ? new ArrayList<>(status.lastObservedProviderIds)
                    : new ArrayList<>();
            summary.lastObservedProviderTimestamp = status == null ? null : status.lastObservedProviderTimestamp;
            summary.lastObservedModelIds = status != null && status.lastObservedModelIds != null
                    ? new ArrayList<>(status.lastObservedModelIds)
                    : new ArrayList<>();
            summary.lastObservedModelTimestamp = status == null ? null : status.lastObservedModelTimestamp;
            if (modelPricingService != null) {
                MiraModelPricingService.ProviderDetection detection = modelPricingService.detectProvider(
                        summary.lastObservedProviderIds,
                        summary.lastObservedModelIds,
                        infra.getModelPricingModels());
                // No recommendation is set when detection finds nothing.
                if (detection != null) {
                    summary.recommendedPricingProviderId = detection.providerId();
                    summary.recommendedPricingProviderSource = detection.source().name();
                }
            }
        }
        // Description, tags and dynamic field values are filled only for readable agents; the
        // row's other fields are set regardless.
        if (permissions.read) {
            summary.description = agent.description;
            summary.tags = new ArrayList<>(agent.tags);
            summary.headerDynamicFields = MiraHeaderDynamicFields.project(
                    agent.dynamicFields, facetDynamicFieldNames);
            summary.dynamicFields = MiraHeaderDynamicFields.project(
                    agent.dynamicFields, inventoryDynamicFieldNames);
        }
        return summary;
    }

    /**
     * Names of all real metadata fields, with the same filter as prepareInventorySearchFields;
     * missing field settings or a read failure give an empty set.
     */
    private Set<String> getInventoryDynamicFieldNames() {
        try {
            List<MiraParamDesc> fields = miraSettingsService.getSettingsUnsafe_AutoTXN().agentDynamicFields;
            if (fields == null) return Set.of();
            return fields.stream()
                    .filter(field -> field != null && field.type != null
                            && field.type != ParamDesc.Type.SEPARATOR
                            && StringUtils.isNotBlank(field.name))
                    .map(field -> field.name)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            return Set.of();
        }
    }

    /**
     * Header field names come from the settings through MiraHeaderDynamicFields; a read failure
     * gives an empty set.
     */
    private Set<String> getFacetDynamicFieldNames() {
        try {
            MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
            return MiraHeaderDynamicFields.getConfiguredFieldNames(settings.agentDynamicFields);
        } catch (IOException e) {
            return Set.of();
        }
    }

    /**
     * Counts top-level entries whose value is filled: {"a":"
     * ","b":false,"c":[],"d":[null,"x"],"e":{}} gives 2, from b and d.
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

    private boolean isFilledDynamicFieldValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return false;
        }
        if (value.isJsonPrimitive()) {
            return isFilledDynamicFieldPrimitive(value.getAsJsonPrimitive());
        }
        // An array is filled only if some element is filled, checked recursively, so ["", null] is
        // not filled.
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
     * Blank strings are the only unfilled primitives; booleans and numbers, including false and 0,
     * count as filled.
     */
    private boolean isFilledDynamicFieldPrimitive(JsonPrimitive primitive) {
        if (primitive.isString()) {
            return StringUtils.isNotBlank(primitive.getAsString());
        }
        if (primitive.isBoolean()) {
            return true;
        }
        return true;
    }

    /**
     * Maps each platform class to its type through a chain of instanceof checks; any other class
     * is rejected with an exception rather than given a default.
     */
    public MiraInfraType getInfraType(@NonNull AbstractMiraInfra infra) {
        if (infra instanceof AzureFoundryDamInfra) return MiraInfraType.AzureFoundry;
        if (infra instanceof BedrockMiraInfra) return MiraInfraType.Bedrock;
        if (infra instanceof DatabricksMiraInfra) return MiraInfraType.Databricks;
        if (infra instanceof DaltetraDamInfra) return MiraInfraType.Daltetra;
        if (infra instanceof MicrosoftCopilotStudioMiraInfra) return MiraInfraType.MicrosoftCopilotStudio;
        if (infra instanceof N8NMiraInfra) return MiraInfraType.N8N;
        if (infra instanceof OpenTelemetryReceiverMiraInfra) return MiraInfraType.OpenTelemetryReceiver;
        if (infra instanceof AgentforceMiraInfra) return MiraInfraType.Agentforce;
        if (infra instanceof SnowflakeMiraInfra) return MiraInfraType.Snowflake;
        if (infra instanceof VertexMiraInfra) return MiraInfraType.Vertex;
        throw new IllegalArgumentException("Unsupported Agent Management platform type: " + infra.getClass().getName());
    }

    /**
     * ORs rights from every entry naming the user or one of the user's groups, then applies the
     * implications; example: a group entry with only write gives write, read and sendOtlpTraces,
     * while admin stays false.
     */
    private MiraInfraPermissions resolveInfraPermissions(
            AuthCtx authCtx, List<MiraInfraPermissions.MiraInfraPermissionItem> permissionItems) {
        MiraInfraPermissions permissions = new MiraInfraPermissions();
        String userLogin = authCtx.getAssociatedDSSUser();
        Set<String> groups = authCtx.getGroupsIfRelevant();
        for (MiraInfraPermissions.MiraInfraPermissionItem item : permissionItems) {
            if (item == null) continue;
            // An entry with both user and group set that matches on both is merged twice, which
            // leaves the OR result unchanged.
            if (item.user != null && Objects.equals(item.user, userLogin)) {
                permissions.admin = permissions.admin || item.admin;
                permissions.write = permissions.write || item.write;
                permissions.read = permissions.read || item.read;
                permissions.sendOtlpTraces = permissions.sendOtlpTraces || item.sendOtlpTraces;
            }
            if (item.group != null && groups.contains(item.group)) {
                permissions.admin = permissions.admin || item.admin;
                permissions.write = permissions.write || item.write;
                permissions.read = permissions.read || item.read;
                permissions.sendOtlpTraces = permissions.sendOtlpTraces || item.sendOtlpTraces;
            }
        }
        permissions.write = permissions.write || permissions.admin;
        permissions.read = permissions.read || permissions.write || permissions.admin;
        // Trace sending follows from write, but trace sending alone does not give read.
        permissions.sendOtlpTraces = permissions.sendOtlpTraces || permissions.write || permissions.admin;
        return permissions;
    }

    /**
     * Same merge as for platforms, but with agent flags: an entry with only manageRisk gives
     * manageRisk and read, not write.
     */
    private KnownAgentPermissions resolveAgentPermissions(
            AuthCtx authCtx, List<KnownAgentPermissions.KnownAgentPermissionItem> permissionItems) {
        KnownAgentPermissions permissions = new KnownAgentPermissions();
        String userLogin = authCtx.getAssociatedDSSUser();
        Set<String> groups = authCtx.getGroupsIfRelevant();
        for (KnownAgentPermissions.KnownAgentPermissionItem item : permissionItems) {
            if (item == null) continue;
            boolean appliesToUser = item.user != null && Objects.equals(item.user, userLogin);
            boolean appliesToGroup = item.group != null && groups.contains(item.group);
            if (!appliesToUser && !appliesToGroup) continue;
            permissions.admin = permissions.admin || item.admin;
            permissions.write = permissions.write || item.write;
            permissions.read = permissions.read || item.read;
            permissions.manageRisk = permissions.manageRisk || item.manageRisk;
        }
        permissions.write = permissions.write || permissions.admin;
        permissions.manageRisk = permissions.manageRisk || permissions.admin;
        permissions.read = permissions.read || permissions.write || permissions.manageRisk;
        return permissions;
    }

    /**
     * Used for global platform admins, who bypass the permission lists.
     */
    private MiraInfraPermissions fullInfraPermissions() {
        MiraInfraPermissions permissions = new MiraInfraPermissions();
        permissions.admin = true;
        permissions.write = true;
        permissions.read = true;
        permissions.sendOtlpTraces = true;
        return permissions;
    }

    /**
     * Used for platform admins and agent owners, who bypass the agent entries.
     */
    private KnownAgentPermissions fullAgentPermissions() {
        KnownAgentPermissions permissions = new KnownAgentPermissions();
        permissions.admin = true;
        permissions.write = true;
        permissions.read = true;
        permissions.manageRisk = true;
        return permissions;
    }

    /**
     * Builds fresh platform entries from client entries; manageRisk is dropped and trace sending
     * is widened from write, so a client entry with only admin gives admin, write, read and
     * sendOtlpTraces.
     */
    public List<PermissionItem> toInfraPermissionItems(List<PermissionItemDTO> permissions) {
        List<PermissionItem> items = new ArrayList<>();
        for (PermissionItemDTO permission : permissions == null ? List.<PermissionItemDTO>of() : permissions) {
            if (permission == null || (permission.user == null) == (permission.group == null)) {
                throw new IllegalArgumentException("Each permission must target exactly one user or group");
            }
            MiraInfraPermissions.MiraInfraPermissionItem item = new MiraInfraPermissions.MiraInfraPermissionItem();
            item.user = permission.user;
            item.group = permission.group;
            item.admin = permission.admin;
            item.write = permission.write || item.admin;
            item.read = permission.read || item.write;
            item.sendOtlpTraces = permission.sendOtlpTraces || item.write;
            items.add(item);
        }
        return items;
    }
}
