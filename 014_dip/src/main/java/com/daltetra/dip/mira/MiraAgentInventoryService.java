/*
 * Serves the agent inventory: summary counts, list rows, a capped agent search and details for a
 * batch of agent references. Each method keeps only agents the caller may read, or may write when
 * search asks for it. When a scope id is given, agents must also match that scope's criteria.
 * Storage reads run in read transactions, but scoped resolution in getSummary and listItems and
 * the status enrichment in getDetails run outside them.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentInventoryService {
    /**
     * getDetails accepts at most this many references per call; a larger or null list fails with
     * IllegalArgumentException.
     */
    private static final int MAX_DETAILS_BATCH_SIZE = 100;

    @Autowired private TransactionService transactionService;
    @Autowired private MiraScopedAgentResolver scopedAgentResolver;
    @Autowired private MiraAgentScopesService scopesService;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraInfraOverviewService overviewService;

    public MiraAgentInventorySummary getSummary(AuthCtx authCtx, String scopeId) throws Exception {
        MiraAgentInventorySummary summary = new MiraAgentInventorySummary();
        try (Transaction tx = transactionService.beginRead()) {
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null) continue;
                // The flag is OR-ed across infrastructures, so one readable infrastructure is
                // enough to set it; null entries are skipped.
                summary.hasVisibleInfrastructures |= permissionsService.getInfraPermissions(authCtx, infra).read;
                // Without a scope, the per-infrastructure overview fills the counts; with a scope,
                // the counts come only from the agents resolved below.
                if (StringUtils.isBlank(scopeId)) overviewService.populateInventorySummary(authCtx, infra, summary);
            }
        }
        if (StringUtils.isNotBlank(scopeId)) {
            for (MiraScopedAgentResolver.ResolvedAgent resolved : scopedAgentResolver.resolveReadable(authCtx, scopeId)) {
                summary.addAgent(permissionsService.getInfraType(resolved.infrastructure()), resolved.agent().state);
            }
        }
        return summary;
    }

    public List<MiraAgentInventoryItem> listItems(AuthCtx authCtx, String scopeId) throws Exception {
        // Agents are resolved before the transaction opens, and only the conversion to rows runs
        // inside it.
        List<MiraScopedAgentResolver.ResolvedAgent> agents = scopedAgentResolver.resolveReadable(authCtx, scopeId);
        try (Transaction tx = transactionService.beginRead()) {
            return permissionsService.toInventoryItems(authCtx, agents);
        }
    }

    @UIModel
    public static class AgentOption {
        public String id;
        public String displayName;
        public String infrastructureName;
        public String infrastructureDisplayName;
    }

    public List<AgentOption> search(
            AuthCtx authCtx, String scopeId, String infrastructureName, String query, boolean requireWrite
    ) throws Exception {
        List<AgentOption> options = new ArrayList<>();
        // The query is trimmed and lower-cased, so a null or blank query matches every agent.
        String normalizedQuery = StringUtils.defaultString(query).trim().toLowerCase(Locale.ROOT);
        try (Transaction tx = transactionService.beginRead()) {
            Predicate<MiraAgentScopeMatcher.AgentContext> scopeFilter = scopesService.compileMatcher(scopeId);
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infrastructureName != null && !infrastructureName.equals(infra.name)) continue;
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    // The match is a substring test on the agent id, the agent's display name, the
                    // infrastructure's name and its display name joined by spaces, so a query can
                    // span parts: "a1 prod" matches agent "a1" on infrastructure "prod".
                    String normalized = (
                            agent.id + " "
                            + StringUtils.defaultString(agent.displayName) + " "
                            + infra.name + " "
                            + StringUtils.defaultString(infra.displayName)
                    ).toLowerCase(Locale.ROOT);
                    if (!normalized.contains(normalizedQuery)) continue;
                    KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                    // requireWrite switches the check from read to write permission, and the scope
                    // filter runs after that check.
                    if (!(requireWrite ? permissions.write : permissions.read) ||
                            !scopeFilter.test(new MiraAgentScopeMatcher.AgentContext(infra, agent))) continue;
                    AgentOption option = new AgentOption();
                    option.id = agent.id;
                    option.displayName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
                    option.infrastructureName = infra.name;
                    option.infrastructureDisplayName = StringUtils.defaultIfBlank(infra.displayName, infra.name);
                    options.add(option);
                    // Search stops at 50 options, in listing order, and returns early from inside
                    // the transaction.
                    if (options.size() == 50) return options;
                }
            }
            return options;
        }
    }

    /**
     * Names one agent in a details request by its infrastructure name and agent id.
     */
    public static class AgentRefRequest {
        public String infraName;
        public String agentId;
    }

    public List<MiraAgentSummary> getDetails(
            AuthCtx authCtx, String scopeId, List<AgentRefRequest> agentRefs
    ) throws Exception {
        Preconditions.checkArgument(
                agentRefs != null && agentRefs.size() <= MAX_DETAILS_BATCH_SIZE,
                "At most %s agents can be loaded in one batch",
                MAX_DETAILS_BATCH_SIZE
        );
        List<MiraAgentsService.ResolvedAgentSummaryBatch> resolvedBatches;
        try (Transaction tx = transactionService.beginRead()) {
            Predicate<MiraAgentScopeMatcher.AgentContext> scopeFilter = scopesService.compileMatcher(scopeId);
            Map<String, AbstractMiraInfra> infrastructureByName = new HashMap<>();
            List<MiraScopedAgentResolver.ResolvedAgent> readableAgents = new ArrayList<>();
            Set<AgentRef> seenAgentRefs = new HashSet<>();
            for (AgentRefRequest agentRef : agentRefs) {
                // A null reference or a blank name fails the whole batch, even when the entries
                // before it were valid.
                Preconditions.checkArgument(
                        agentRef != null && StringUtils.isNotBlank(agentRef.infraName) && StringUtils.isNotBlank(agentRef.agentId),
                        "An infrastructure and agent ID are required"
                );
                // A reference already seen is not processed again, so a repeated reference yields
                // one summary.
                if (!seenAgentRefs.add(new AgentRef(agentRef.infraName, agentRef.agentId))) continue;
                // Lookups are cached per name, including misses: containsKey is used so that a
                // name which resolved to null is not looked up again.
                if (!infrastructureByName.containsKey(agentRef.infraName)) {
                    infrastructureByName.put(agentRef.infraName, infrasDAO.getOrNullUnsafe(agentRef.infraName));
                }
                AbstractMiraInfra infra = infrastructureByName.get(agentRef.infraName);
                KnownAgent agent = infra == null ? null : agentsDAO.getOrNullUnsafe(agentRef.infraName, agentRef.agentId);
                // Unknown infrastructures or agents, unreadable agents and agents outside the
                // scope are dropped without an error.
                if (agent == null) continue;
                KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                if (!permissions.read || !scopeFilter.test(new MiraAgentScopeMatcher.AgentContext(infra, agent))) continue;
                readableAgents.add(new MiraScopedAgentResolver.ResolvedAgent(infra, agent, permissions));
            }
            resolvedBatches = agentsService.buildResolvedSummaryBatches(authCtx, readableAgents);
        }
        List<MiraAgentSummary> summaries = new ArrayList<>();
        // Global statuses are filled in after the read transaction closes, batch by batch, and the
        // result follows the order of the batches.
        for (MiraAgentsService.ResolvedAgentSummaryBatch batch : resolvedBatches) {
            agentsService.enrichGlobalStatuses(batch.infrastructure(), batch.summaries());
            summaries.addAll(batch.summaries());
        }
        return summaries;
    }
}
