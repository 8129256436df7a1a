/*
 * Searches DAM operations across infrastructures, narrowed by an agent filter and by operation
 * type, status, trigger, a time window and a limit. It first asks the agent search service which
 * agents match and groups their ids by infrastructure. Then it picks the infrastructures the
 * caller can read or that hold a selected agent. An operation from the registry is kept when it
 * belongs to a selected agent. An infrastructure-wide operation is kept when the infrastructure is
 * readable and no agent-specific filter is set. The result is sorted newest first and cut to the
 * limit.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.MiraAgentsService.AgentStatus;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraOperationsRegistry.OperationStatus;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService.AgentFilter;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicMiraOperationSearchService {

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private PublicMiraAgentSearchService agentSearchService;

    public List<OperationStatus> search(AuthCtx authCtx, OperationSearchRequest request) throws Exception {
        // A null agentFilter is treated as an empty one, for which select returns every readable
        // agent.
        AgentFilter agentFilter = request.agentFilter == null ? new AgentFilter() : request.agentFilter;
        // A limit of zero or less, or a from later than to, gives IllegalArgumentException before
        // any lookup. Equal bounds pass but match nothing, because the window excludes
        // toTimestamp.
        if (request.limit != null && request.limit <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }
        if (request.fromTimestamp != null && request.toTimestamp != null && request.fromTimestamp > request.toTimestamp) {
            throw new IllegalArgumentException("fromTimestamp must not be greater than toTimestamp");
        }

        Map<String, Set<String>> selectedAgentIdsByInfra = new LinkedHashMap<>();
        // Groups the selected agents' ids by infrastructure name; this map decides which
        // agent-level operations are kept later.
        for (AgentStatus agent : agentSearchService.select(authCtx, agentFilter)) {
            selectedAgentIdsByInfra.computeIfAbsent(agent.infraId, ignored -> new LinkedHashSet<>()).add(agent.id);
        }
        // Infrastructure name and type are left out because they restrict infrastructures rather
        // than agents. With any other agent filter set, an empty selection means no operations at
        // all.
        boolean hasAgentSpecificFilter = StringUtils.isNotBlank(agentFilter.textFilter)
            || (agentFilter.agentId != null && !agentFilter.agentId.isEmpty())
            || (agentFilter.discoveryStatus != null && !agentFilter.discoveryStatus.isEmpty())
            || (agentFilter.riskSignOff != null && !agentFilter.riskSignOff.isEmpty())
            || (agentFilter.tags != null && !agentFilter.tags.isEmpty())
            || (agentFilter.state != null && !agentFilter.state.isEmpty());
        if (hasAgentSpecificFilter && selectedAgentIdsByInfra.isEmpty()) {
            return List.of();
        }

        // With exactly one agent id, the registry is asked for that agent's operations only,
        // instead of every operation in each infrastructure.
        String singleAgentId = agentFilter.agentId != null && agentFilter.agentId.size() == 1 ? agentFilter.agentId.get(0) : null;
        List<InfraAccess> infras = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            List<AbstractMiraInfra> candidateInfras = new ArrayList<>();
            if (agentFilter.infrastructureName != null && !agentFilter.infrastructureName.isEmpty()) {
                for (String infraName : new LinkedHashSet<>(agentFilter.infrastructureName)) {
                    AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                    if (infra != null) {
                        candidateInfras.add(infra);
                    }
                }
            } else {
                candidateInfras.addAll(infrasDAO.listUnsafe());
            }

            for (AbstractMiraInfra infra : candidateInfras) {
                if (infra == null || StringUtils.isBlank(infra.name)) {
                    continue;
                }
                if (hasAgentSpecificFilter && !selectedAgentIdsByInfra.containsKey(infra.name)) {
                    continue;
                }
                String infraType = permissionsService.getInfraType(infra).name();
                if (agentFilter.infrastructureType != null && !agentFilter.infrastructureType.isEmpty() && !agentFilter.infrastructureType.contains(infraType)) {
                    continue;
                }
                BasePermissions.Permissions permissions = permissionsService.getInfraPermissions(authCtx, infra);
                // An infrastructure the caller cannot read is still searched when it holds a
                // selected agent. Its readable flag is then false, which hides its
                // infrastructure-wide operations.
                if (permissions.read || selectedAgentIdsByInfra.containsKey(infra.name)) {
                    infras.add(new InfraAccess(infra.name, permissions.read));
                }
            }
        }

        List<OperationStatus> matchingOperations = new ArrayList<>();
        for (InfraAccess infra : infras) {
            List<DamOperation> operations = singleAgentId == null
                ? operationsRegistry.listForInfra(infra.name(), request.currentOnly)
                : operationsRegistry.listForAgent(infra.name(), singleAgentId, request.currentOnly);
            for (DamOperation operation : operations) {
                OperationStatus status = operationsRegistry.toPublicStatus(operation);
                // An operation with no agent id is kept only from a readable infrastructure and
                // only when no agent-specific filter is set. An operation with an agent id needs
                // that agent in this infrastructure's selection.
                if (status.agentId == null) {
                    if (!infra.readable() || hasAgentSpecificFilter) {
                        continue;
                    }
                } else if (!selectedAgentIdsByInfra.getOrDefault(infra.name(), Set.of()).contains(status.agentId)) {
                    continue;
                }
                if (request.type != null && !request.type.isEmpty() && !request.type.contains(status.type)) {
                    continue;
                }
                if (request.status != null && !request.status.isEmpty() && !request.status.contains(status.status)) {
                    continue;
                }
                if (request.trigger != null && !request.trigger.isEmpty() && !request.trigger.contains(status.trigger)) {
                    continue;
                }
                // The reference time is the start time if positive, else the queued time if
                // positive, else the end time; for example, start 0, queued 1000 and end 5000 give
                // 1000. The window includes fromTimestamp and excludes toTimestamp.
                long timestamp = status.startTimestamp > 0 ? status.startTimestamp : (status.queuedTimestamp > 0 ? status.queuedTimestamp : status.endTimestamp);
                if (request.fromTimestamp != null && timestamp < request.fromTimestamp) {
                    continue;
                }
                if (request.toTimestamp != null && timestamp >= request.toTimestamp) {
                    continue;
                }
                matchingOperations.add(status);
            }
        }

        // Sorted newest first by the same reference time used for the window.
        matchingOperations.sort(Comparator
            .comparingLong((OperationStatus operation) -> operation.startTimestamp > 0 ? operation.startTimestamp : (operation.queuedTimestamp > 0 ? operation.queuedTimestamp : operation.endTimestamp))
            .reversed());
        if (request.limit != null && matchingOperations.size() > request.limit) {
            // Copies the first limit entries into a new list, so the result does not share the
            // sorted list.
            return new ArrayList<>(matchingOperations.subList(0, request.limit));
        }
        return matchingOperations;
    }

    /**
     * An infrastructure chosen for the search, and whether the caller may read it.
     */
    private record InfraAccess(String name, boolean readable) {}

    /**
     * Request body in which a null or empty list filter, and a null bound or limit, leave that
     * criterion out; currentOnly is passed to the registry unchanged.
     */
    @PartOfPublicAPI
    public static class OperationSearchRequest {
        public AgentFilter agentFilter = new AgentFilter();
        public List<String> type;
        public List<String> status;
        public List<String> trigger;
        public Long fromTimestamp;
        public Long toTimestamp;
        public Integer limit;
        public boolean currentOnly;
    }
}
