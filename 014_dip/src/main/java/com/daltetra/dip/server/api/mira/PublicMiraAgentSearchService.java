/*
 * Serves the public agent listing with search, facet counts and selection. `search` scans every
 * agent the caller can read that also passes the scope filter, and turns each one into a public
 * status. It builds a lowercase search text and a set of string values per facet for each agent:
 * the fixed facets plus one per dynamic field. It then filters the agents by agent id, free text
 * and the selected facet values, and counts the values of each facet. `select` has a fast path for
 * a single agent id that looks the agent up in each infra directly; any other filter falls back to
 * `search`.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.mira.MiraAgentScopeMatcher.AgentContext;
import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraAgentsService.AgentStatus;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reusable search/facet/select backend for the public MIRA agent listing API.
 */
@Service
public class PublicMiraAgentSearchService {

    /**
     * Tags facet value given to agents with an empty tag list, so that those agents can still be
     * selected and counted through the tags facet.
     */
    private static final String NO_TAGS = "__NO_TAGS__";

    /**
     * Fixed facets, in result order. Dynamic-field facets are appended after these under the name
     * "dynamicFields." followed by the field name.
     */
    private static final List<String> FACETS = List.of("platformType", "platformName", "discoveryStatus",
            "riskSignOff", "tags", "state", "favorites", "ownership");

    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraAgentScopesService scopesService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private InterestsInternalDB interestsInternalDB;
    @Autowired private UsersService usersService;

    /**
     * A null or empty list places no restriction on that field. Values within one list are
     * alternatives, and separate fields must all match.
     */
    @UIModel @PartOfPublicAPI
    public static class AgentFilter {
        @UINullable public @Nullable String textFilter;
        @UINullable public @Nullable List<String> agentId;
        @UINullable public @Nullable List<String> scopeId;
        @UINullable public @Nullable List<String> platformType;
        @UINullable public @Nullable List<String> platformName;
        @UINullable public @Nullable List<String> discoveryStatus;
        @UINullable public @Nullable List<String> riskSignOff;
        @UINullable public @Nullable List<String> tags;
        @UINullable public @Nullable List<String> state;
        @JsonSchemaDoc("null or omitted means no favorites filter; true selects only favorites; false selects only non-favorites. Never use false as a default for an unfiltered selection.") @UINullable public @Nullable Boolean favorites;
        @UINullable public @Nullable List<String> ownership;
        /**
         * Keys are plain field names; `search` adds the "dynamicFields." prefix to match its facet
         * names.
         */
        @UINullable public @Nullable Map<String, List<String>> dynamicFields;
    }

    /**
     * The fast path is taken only when exactly one agentId is given and nothing but scopeId,
     * platformType and platformName is set. Results then follow infra order, whereas `search`
     * results are sorted by display name.
     */
    public List<AgentStatus> select(AuthCtx authCtx, AgentFilter filter) throws Exception {
        if (filter.agentId == null || filter.agentId.size() != 1 || (filter.ownership != null && !filter.ownership.isEmpty())
                || (filter.dynamicFields != null && !filter.dynamicFields.isEmpty()) || filter.favorites != null
                || StringUtils.isNotBlank(filter.textFilter) || (filter.discoveryStatus != null && !filter.discoveryStatus.isEmpty())
                || (filter.riskSignOff != null && !filter.riskSignOff.isEmpty()) || (filter.tags != null && !filter.tags.isEmpty())
                || (filter.state != null && !filter.state.isEmpty())) {
            return search(authCtx, filter).agents();
        }

        Predicate<AgentContext> scopeMatcher = scopesService.compileMatcherForScopes(filter.scopeId);
        String agentId = filter.agentId.get(0);
        // A blank single id returns an empty list without reading any infra.
        if (StringUtils.isBlank(agentId)) return List.of();
        List<String> infraNames;
        // With no platformName filter, every infra with a non-blank name is tried. Otherwise
        // duplicates are dropped but the given order is kept, so ["a","b","a"] becomes ["a","b"].
        if (filter.platformName == null || filter.platformName.isEmpty()) {
            try (var ignored = transactionService.beginRead()) {
                infraNames = infrasDAO.listUnsafe().stream()
                        .filter(infra -> infra != null && StringUtils.isNotBlank(infra.name))
                        .map(infra -> infra.name).toList();
            }
        } else {
            infraNames = new ArrayList<>(new LinkedHashSet<>(filter.platformName));
        }

        List<AgentStatus> selectedAgents = new ArrayList<>();
        for (String infraName : infraNames) {
            // Each infra gets its own read transaction and is fetched again by name, so a name
            // that no longer resolves is skipped.
            try (var ignored = transactionService.beginRead()) {
                var infra = infrasDAO.getOrNullUnsafe(infraName);
                if (infra == null) continue;
                // platformType values are compared with the enum constant name of the infra type.
                if (filter.platformType != null && !filter.platformType.isEmpty()
                        && !filter.platformType.contains(permissionsService.getInfraType(infra).name())) continue;
                var agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
                // The agent must exist in this infra and pass the scope matcher. It is then added
                // only if the caller may read it, so unreadable agents are left out silently
                // rather than raising an error.
                if (agent == null || !scopeMatcher.test(new AgentContext(infra, agent))) continue;
                var permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                if (permissions.read) selectedAgents.add(agentsService.toPublicStatus(infra, agent, permissions));
            }
        }
        return selectedAgents;
    }

    /**
     * Returns the matching agents in sorted order, plus a map from each facet name to the count
     * for every known value of that facet.
     */
    public SearchResult search(AuthCtx authCtx, AgentFilter filter) throws Exception {
        Predicate<AgentContext> scopeMatcher = scopesService.compileMatcherForScopes(filter.scopeId);

        List<AgentStatus> readableAgents = new ArrayList<>();
        Map<AgentStatus, Set<String>> ownershipValues = new LinkedHashMap<>();
        boolean maySeeOwnerIdentity;
        // Computed once per call: owner identities are exposed to admins and to callers whose
        // group listing allows the all-users group.
        try (var ignored = transactionService.beginRead()) {
            var visibility = usersService.listGroupNamesWithSecurity(authCtx, false);
            maySeeOwnerIdentity = authCtx.isAdmin()
                || (visibility != null && visibility.mayShowAllUsersGroup);
        }
        // Ownership values: "NO_OWNER" when there is no owner. Otherwise "user:" plus the user, or
        // "group:" plus the group when no user is set, but only if identities are visible.
        // "MY_AGENTS" is added when the caller is the owning user or belongs to the owning group.
        // An owned agent the caller may not identify and does not own gets an empty set, so it
        // matches no ownership filter.
        agentsService.forEachReadableAgent(authCtx, (infra, agent, permissions) -> {
            if (scopeMatcher.test(new AgentContext(infra, agent))) {
                AgentStatus status = agentsService.toPublicStatus(infra, agent, permissions);
                readableAgents.add(status);
                Set<String> owners = new LinkedHashSet<>();
                if (agent.agentOwner == null) {
                    owners.add("NO_OWNER");
                } else {
                    if (maySeeOwnerIdentity) {
                        owners.add(agent.agentOwner.user != null
                            ? "user:" + agent.agentOwner.user
                            : "group:" + agent.agentOwner.group);
                    }
                    if ((agent.agentOwner.user != null && agent.agentOwner.user.equals(authCtx.getAssociatedDSSUser()))
                        || (agent.agentOwner.group != null && authCtx.getGroupsIfRelevant().contains(agent.agentOwner.group))) {
                        owners.add("MY_AGENTS");
                    }
                }
                // Looked up below with the same status objects that are held in readableAgents, so
                // every readable agent has an ownership entry.
                ownershipValues.put(status, owners);
            }
        });

        // Favorites are matched by comparing each interest's object id with the JSON form of the
        // two-element list [infraId, id], built the same way below.
        Set<String> favorites = interestsInternalDB.getUserInterestsForNonTaggableType(authCtx.getIdentifier(), InterestsInternalDB.NonTaggableType.MIRA_AGENT)
                .stream().map(interest -> interest.objectId).collect(Collectors.toSet());

        // Facet order: the fixed facets, then dynamic fields seen on any readable agent, then
        // dynamic fields named only in the filter. A requested field that no agent has still
        // appears, with no values.
        Set<String> facets = new LinkedHashSet<>(FACETS);
        for (AgentStatus status : readableAgents)
            if (status.dynamicFields != null) status.dynamicFields.keySet().forEach(field -> facets.add("dynamicFields." + field));
        if (filter.dynamicFields != null) filter.dynamicFields.keySet().forEach(field -> facets.add("dynamicFields." + field));

        List<SearchableAgent> agents = new ArrayList<>();
        for (AgentStatus status : readableAgents) {
            boolean favorite = favorites.contains(JSON.json(List.of(status.infraId, status.id)));
            Map<String, Set<String>> facetValues = new LinkedHashMap<>();
            // defaultString turns a null into "" because Set.of throws on null elements.
            facetValues.put("platformType", Set.of(org.apache.commons.lang.StringUtils.defaultString(status.type)));
            facetValues.put("platformName", Set.of(org.apache.commons.lang.StringUtils.defaultString(status.infraId)));
            facetValues.put("discoveryStatus", Set.of(org.apache.commons.lang.StringUtils.defaultString(status.discoveryStatus)));
            facetValues.put("riskSignOff", Set.of(status.riskSignedOff ? "SIGNED_OFF" : "NOT_SIGNED_OFF"));
            // status.tags must not be null, since the LinkedHashSet copy constructor throws on
            // null.
            Set<String> tags = new LinkedHashSet<>(status.tags);
            facetValues.put("tags", tags.isEmpty() ? Set.of(NO_TAGS) : tags);
            // A blank or null state is reported as "UNKNOWN".
            facetValues.put("state", Set.of(org.apache.commons.lang.StringUtils.defaultIfBlank(status.state, "UNKNOWN")));
            facetValues.put("favorites", Set.of(Boolean.toString(favorite)));
            facetValues.put("ownership", ownershipValues.get(status));
            // Every agent gets an entry for every dynamic facet, empty when it lacks the field.
            // Later lookups of agent.facetValues.get(facet) therefore never return null.
            for (String facet : facets) {
                if (!facet.startsWith("dynamicFields.")) continue;
                String field = facet.substring("dynamicFields.".length());
                facetValues.put(facet, dynamicFieldValues(status.dynamicFields == null ? null : status.dynamicFields.get(field)));
            }
            // The search text is the display name (falling back to the id), a space, and the
            // description with HTML stripped by Jsoup and whitespace collapsed, lowercased with
            // Locale.ROOT. For example, name "Bot" with description "<p>Hello\n world</p>" gives
            // "bot hello world".
            String displayName = org.apache.commons.lang.StringUtils.defaultIfBlank(status.displayName, status.id);
            String description = Jsoup.parse(org.apache.commons.lang.StringUtils.defaultString(status.description)).text()
                    .replaceAll("\\s+", " ").trim();
            agents.add(new SearchableAgent(status, (org.apache.commons.lang.StringUtils.defaultString(displayName) + " " + description).toLowerCase(Locale.ROOT), facetValues));
        }
        // Tie-break on infra and id to keep the ordering deterministic.
        agents.sort(Comparator
                .comparing((SearchableAgent agent) -> org.apache.commons.lang.StringUtils.defaultIfBlank(agent.status.displayName, agent.status.id), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(agent -> org.apache.commons.lang.StringUtils.defaultString(agent.status.infraId))
                .thenComparing(agent -> org.apache.commons.lang.StringUtils.defaultString(agent.status.id)));

        // Maps each facet to its selected values, where null means no selection. favorites is
        // turned into "true" or "false" to match the Boolean.toString values stored per agent.
        Map<String, List<String>> selectedFacets = new LinkedHashMap<>();
        selectedFacets.put("platformType", filter.platformType);
        selectedFacets.put("platformName", filter.platformName);
        selectedFacets.put("discoveryStatus", filter.discoveryStatus);
        selectedFacets.put("riskSignOff", filter.riskSignOff);
        selectedFacets.put("tags", filter.tags);
        selectedFacets.put("state", filter.state);
        selectedFacets.put("ownership", filter.ownership);
        selectedFacets.put("favorites", filter.favorites == null ? null : List.of(filter.favorites.toString()));
        if (filter.dynamicFields != null) filter.dynamicFields.forEach((key, value) -> selectedFacets.put("dynamicFields." + key, value));

        // Seeding the fixed vocabularies makes riskSignOff, favorites and ownership list these
        // values with count 0 even when no agent has them. All other values come from the agents,
        // in sorted agent order.
        Map<String, LinkedHashSet<String>> allFacetValues = new LinkedHashMap<>();
        for (String facet : facets) allFacetValues.put(facet, new LinkedHashSet<>());
        allFacetValues.get("riskSignOff").add("SIGNED_OFF");
        allFacetValues.get("riskSignOff").add("NOT_SIGNED_OFF");
        allFacetValues.get("favorites").add("true");
        allFacetValues.get("favorites").add("false");
        allFacetValues.get("ownership").addAll(List.of("MY_AGENTS", "NO_OWNER"));
        for (SearchableAgent agent : agents) for (String facet : facets) allFacetValues.get(facet).addAll(agent.facetValues.get(facet));

        // Case-insensitive substring match on the search text; a blank filter disables it.
        String textFilter = StringUtils.trimToEmpty(filter.textFilter).toLowerCase(Locale.ROOT);
        Map<String, Map<String, Long>> facetCounts = new LinkedHashMap<>();
        // Each facet is counted over agents that pass the agentId filter, the text filter and
        // every selected facet except this one. For example, with platformType [X] selected, the
        // platformType counts still include type-Y agents, while all other facets count only
        // type-X agents.
        for (String facet : facets) {
            Map<String, Long> counts = new LinkedHashMap<>();
            // Zero-initialised from allFacetValues, which already holds every value of every
            // agent, so counts.get(value) below is never null.
            for (String value : allFacetValues.get(facet)) counts.put(value, 0L);
            for (SearchableAgent agent : agents) {
                if ((filter.agentId == null || filter.agentId.isEmpty() || filter.agentId.contains(agent.status.id))
                        && matchesFacets(agent, selectedFacets, facet)
                        && (textFilter.isEmpty() || agent.searchText.contains(textFilter))) {
                    for (String value : agent.facetValues.get(facet)) counts.put(value, counts.get(value) + 1);
                }
            }
            facetCounts.put(facet, counts);
        }

        // The final list applies all selected facets, since the excluded facet is null, and keeps
        // the sort order.
        List<AgentStatus> matchingAgents = new ArrayList<>();
        for (SearchableAgent agent : agents) {
            if ((filter.agentId == null || filter.agentId.isEmpty() || filter.agentId.contains(agent.status.id))
                    && matchesFacets(agent, selectedFacets, null)
                    && (textFilter.isEmpty() || agent.searchText.contains(textFilter))) {
                matchingAgents.add(agent.status);
            }
        }
        return new SearchResult(matchingAgents, facetCounts);
    }

    /**
     * A primitive gives its string. An object gives "user:" plus the user, or else "group:" plus
     * the group, taking the first non-blank one; for example {"user":"","group":"ops"} gives
     * {"group:ops"}. An array gives each primitive item's string and skips other items. Java null
     * and JSON null give an empty set.
     */
    static Set<String> dynamicFieldValues(JsonElement value) {
        Set<String> values = new LinkedHashSet<>();
        if (value != null && value.isJsonPrimitive()) values.add(value.getAsString());
        else if (value != null && value.isJsonObject()) {
            for (String principalType : List.of("user", "group")) {
                JsonElement principal = value.getAsJsonObject().get(principalType);
                if (principal != null && principal.isJsonPrimitive() && !org.apache.commons.lang.StringUtils.isBlank(principal.getAsString())) {
                    values.add(principalType + ":" + principal.getAsString());
                    break; // only the first non-blank principal is kept
                }
            }
        } else if (value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) if (item.isJsonPrimitive()) values.add(item.getAsString());
        }
        return values;
    }

    /**
     * Returns false as soon as a selected facet (other than excludedFacet) shares no value with
     * the agent; null or empty selections are ignored. Every selected facet key must exist in
     * agent.facetValues.
     */
    private static boolean matchesFacets(SearchableAgent agent, Map<String, List<String>> selectedFacets, String excludedFacet) {
        for (var facet : selectedFacets.entrySet()) {
            if (!facet.getKey().equals(excludedFacet) && facet.getValue() != null && !facet.getValue().isEmpty()
                    && Collections.disjoint(agent.facetValues.get(facet.getKey()), facet.getValue())) return false;
        }
        return true;
    }

    /**
     * facets maps a facet name to each of its values and the number of matching agents with that
     * value.
     */
    public record SearchResult(List<AgentStatus> agents, Map<String, Map<String, Long>> facets) {}
    private record SearchableAgent(AgentStatus status, String searchText, Map<String, Set<String>> facetValues) {}
}
