/*
 * Finds the agents a caller may read and filters them by free text and six facets: infrastructure
 * type and name, discovery status, risk sign-off, tags and state. search loads every readable
 * agent and turns each one into facet values plus a lower-case search string. It sorts them and
 * returns the matching agents along with per-facet counts, where each facet's own selection is
 * ignored. select takes a shortcut when the filter names exactly one agent id and nothing besides
 * infrastructure name or type: it probes that id in each infrastructure in short read
 * transactions. Otherwise select returns search's agents.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraAgentsService.AgentStatus;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicMiraAgentSearchService {

    /**
     * This value is given to agents that have no tags, so a tags filter containing it selects
     * untagged agents.
     */
    private static final String NO_TAGS = "__NO_TAGS__";
    /**
     * Sets the order of facets in the returned counts. Every name here must also be a key of each
     * agent's facet map, because search calls get on those maps without a null check.
     */
    private static final List<String> FACETS = List.of(
        "infrastructureType",
        "infrastructureName",
        "discoveryStatus",
        "riskSignOff",
        "tags",
        "state"
    );

    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    public List<AgentStatus> select(AuthCtx authCtx, AgentFilter filter) throws Exception {
        // True only for exactly one agent id with no text, discovery status, risk sign-off, tag or
        // state filter. Infrastructure name and type may still be set, because the loop below
        // applies them itself.
        boolean hasOnlyAgentIdFilter =
            filter.agentId != null
                && filter.agentId.size() == 1
                && !StringUtils.isNotBlank(filter.textFilter)
                && (filter.discoveryStatus == null || filter.discoveryStatus.isEmpty())
                && (filter.riskSignOff == null || filter.riskSignOff.isEmpty())
                && (filter.tags == null || filter.tags.isEmpty())
                && (filter.state == null || filter.state.isEmpty());
        if (!hasOnlyAgentIdFilter) {
            return search(authCtx, filter).agents();
        }

        String agentId = filter.agentId.get(0);
        if (StringUtils.isBlank(agentId)) {
            return List.of();
        }
        List<String> infraNames;
        if (filter.infrastructureName != null && !filter.infrastructureName.isEmpty()) {
            // Duplicate names are dropped while keeping the request order, so each infrastructure
            // is probed once.
            infraNames = new ArrayList<>(new LinkedHashSet<>(filter.infrastructureName));
        } else {
            try (Transaction t = transactionService.beginRead()) {
                infraNames = infrasDAO.listUnsafe().stream()
                    .filter(infra -> infra != null && StringUtils.isNotBlank(infra.name))
                    .map(infra -> infra.name)
                    .toList();
            }
        }

        List<AgentStatus> selectedAgents = new ArrayList<>();
        for (String infraName : infraNames) {
            // Each infrastructure gets its own read transaction. Missing infrastructures, type
            // mismatches, absent agents and agents the caller cannot read are skipped, so one id
            // can yield one status per infrastructure that holds it.
            try (Transaction t = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                if (infra == null) {
                    continue;
                }
                if (filter.infrastructureType != null && !filter.infrastructureType.isEmpty()) {
                    String infraType = permissionsService.getInfraType(infra).name();
                    if (!filter.infrastructureType.contains(infraType)) {
                        continue;
                    }
                }
                KnownAgent agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
                if (agent == null) {
                    continue;
                }
                KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                if (permissions.read) {
                    selectedAgents.add(agentsService.toPublicStatus(infra, agent, permissions));
                }
            }
        }
        return selectedAgents;
    }

    public SearchResult search(AuthCtx authCtx, AgentFilter filter) throws Exception {
        List<AgentStatus> readableAgents = new ArrayList<>();
        // Collects the public status of every agent that forEachReadableAgent hands over; all
        // filtering happens afterwards, in memory.
        agentsService.forEachReadableAgent(authCtx, (infra, agent, permissions) -> readableAgents.add(agentsService.toPublicStatus(infra, agent, permissions)));
        List<SearchableAgent> agents = new ArrayList<>();
        for (AgentStatus status : readableAgents) {
            Map<String, Set<String>> facets = new LinkedHashMap<>();
            // A missing type, infrastructure id or discovery status becomes the empty string, and
            // a blank state becomes UNKNOWN. Together with NO_TAGS and the two sign-off values,
            // this gives every agent at least one value in every facet.
            facets.put("infrastructureType", Set.of(StringUtils.defaultString(status.type)));
            facets.put("infrastructureName", Set.of(StringUtils.defaultString(status.infraId)));
            facets.put("discoveryStatus", Set.of(StringUtils.defaultString(status.discoveryStatus)));
            facets.put("riskSignOff", Set.of(status.riskSignedOff ? "SIGNED_OFF" : "NOT_SIGNED_OFF"));
            Set<String> tags = new LinkedHashSet<>(status.tags);
            facets.put("tags", tags.isEmpty() ? Set.of(NO_TAGS) : tags);
            facets.put("state", Set.of(StringUtils.defaultIfBlank(status.state, "UNKNOWN")));

            String name = StringUtils.defaultIfBlank(status.displayName, status.id);
            // The description is parsed as HTML and reduced to its text with whitespace runs
            // collapsed, so <p>Main   DB</p> becomes Main DB. It is appended to the display name,
            // or to the id when the name is blank, and the whole is lower-cased for substring
            // search.
            String description = Jsoup.parse(StringUtils.defaultString(status.description)).text().replaceAll("\\s+", " ").trim();
            String searchText = (StringUtils.defaultString(name) + " " + description).toLowerCase(Locale.ROOT);
            agents.add(new SearchableAgent(status, searchText, facets));
        }
        // Sorts by displayed name ignoring case, then by infrastructure id, then by agent id, so
        // agents with equal names come out in the same order on every call.
        agents.sort(Comparator.comparing((SearchableAgent a) -> StringUtils.defaultIfBlank(a.status.displayName, a.status.id), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(a -> StringUtils.defaultString(a.status.infraId))
            .thenComparing(a -> StringUtils.defaultString(a.status.id)));

        // Selected values per facet, keyed by the FACETS names; a null or empty list means that
        // facet is not restricted.
        Map<String, List<String>> selected = new LinkedHashMap<>();
        selected.put("infrastructureType", filter.infrastructureType);
        selected.put("infrastructureName", filter.infrastructureName);
        selected.put("discoveryStatus", filter.discoveryStatus);
        selected.put("riskSignOff", filter.riskSignOff);
        selected.put("tags", filter.tags);
        selected.put("state", filter.state);

        Map<String, LinkedHashSet<String>> allFacetValues = new LinkedHashMap<>();
        for (String facet : FACETS) {
            allFacetValues.put(facet, new LinkedHashSet<>());
        }
        // Both sign-off values are always listed, even with a zero count, while other facets list
        // only values that some readable agent has.
        allFacetValues.get("riskSignOff").add("SIGNED_OFF");
        allFacetValues.get("riskSignOff").add("NOT_SIGNED_OFF");
        for (SearchableAgent agent : agents) {
            for (String facet : FACETS) {
                allFacetValues.get(facet).addAll(agent.facetValues.get(facet));
            }
        }

        String text = StringUtils.trimToEmpty(filter.textFilter).toLowerCase(Locale.ROOT);
        Map<String, Map<String, Long>> facets = new LinkedHashMap<>();
        // Each facet's counts apply the agent id filter, the text and every other facet's
        // selection, but not that facet's own selection. For example, with agent X tagged a, agent
        // Y tagged b and tags=[a], the tag counts are a=1 and b=1, while the result list holds
        // only X. An agent with several tags adds one to each of them.
        for (String facet : FACETS) {
            Map<String, Long> counts = new LinkedHashMap<>();
            for (String value : allFacetValues.get(facet)) {
                counts.put(value, 0L);
            }
            for (SearchableAgent agent : agents) {
                if (filter.agentId != null && !filter.agentId.isEmpty() && !filter.agentId.contains(agent.status.id)) continue;
                if (!matchesFacets(agent, selected, facet)) continue;
                if (!text.isEmpty() && !agent.searchText.contains(text)) continue;
                for (String value : agent.facetValues.get(facet)) {
                    // counts already holds every value of every agent, taken from allFacetValues,
                    // so get cannot return null here.
                    counts.put(value, counts.get(value) + 1);
                }
            }
            facets.put(facet, counts);
        }

        List<AgentStatus> matchingAgents = new ArrayList<>();
        // The result list applies all selections at once and keeps the sorted order.
        for (SearchableAgent agent : agents) {
            if (filter.agentId != null && !filter.agentId.isEmpty() && !filter.agentId.contains(agent.status.id)) continue;
            if (!matchesFacets(agent, selected, null)) continue;
            if (!text.isEmpty() && !agent.searchText.contains(text)) continue;
            matchingAgents.add(agent.status);
        }
        return new SearchResult(matchingAgents, facets);
    }

    /**
     * An agent passes when, for every facet with a non-empty selection other than ignoredFacet, it
     * shares at least one value with that selection. Values within a facet are combined with OR,
     * and facets with AND. Passing null as ignoredFacet checks every facet.
     */
    private static boolean matchesFacets(SearchableAgent agent, Map<String, List<String>> selected, String ignoredFacet) {
        for (Map.Entry<String, List<String>> entry : selected.entrySet()) {
            if (entry.getKey().equals(ignoredFacet)) {
                continue;
            }
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (Collections.disjoint(agent.facetValues.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request filter: each list field holds the accepted values for one facet or for agent ids,
     * null or empty leaves that dimension open, and textFilter is a case-insensitive substring.
     */
    @PartOfPublicAPI
    public static class AgentFilter {
        public String textFilter;
        public List<String> agentId;
        public List<String> infrastructureType;
        public List<String> infrastructureName;
        public List<String> discoveryStatus;
        public List<String> riskSignOff;
        public List<String> tags;
        public List<String> state;
    }

    /**
     * Holds the matching agents plus, for each facet in FACETS order, the number of agents per
     * value.
     */
    public record SearchResult(List<AgentStatus> agents, Map<String, Map<String, Long>> facets) {}

    /**
     * An agent's status prepared for filtering, with its lower-case search text and its value set
     * for each facet.
     */
    private record SearchableAgent(
        AgentStatus status,
        String searchText,
        Map<String, Set<String>> facetValues
    ) {}
}
