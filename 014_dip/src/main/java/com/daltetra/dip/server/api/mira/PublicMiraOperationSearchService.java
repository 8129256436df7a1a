/*
 * Lists MIRA operations for the public API. Agents are first resolved through the agent search
 * `select`, giving the selected agent ids per infra. Next it picks which infras to scan using
 * platform filters, read permission and, when an agent-specific filter is set, whether the infra
 * hosts a selected agent. It then streams each infra's operations and filters them by agent, type,
 * status, trigger and time window. A bounded heap keeps only the newest `limit` matches, which are
 * returned newest first with a flag saying whether more exist.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.TransactionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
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

    /**
     * A null or empty list means no filter on that field. fromTimestamp is inclusive and
     * toTimestamp exclusive. limit defaults to 1000 and must be 1 to 10000. currentOnly is passed
     * to the registry stream.
     */
    public static @PartOfPublicAPI class OperationSearchRequest {
        public PublicMiraAgentSearchService.AgentFilter agentFilter = new PublicMiraAgentSearchService.AgentFilter();
        public List<String> type;
        public List<String> status;
        public List<String> trigger;
        public Long fromTimestamp;
        public Long toTimestamp;
        public Integer limit;
        public boolean currentOnly;
    }

    @PartOfPublicAPI
    public record OperationSearchResult(List<MiraOperationsRegistry.OperationStatus> operations, boolean hasMore) {}

    /**
     * readable records the caller's infra read permission. An infra without it is still scanned
     * when it hosts a selected agent, but then only operations tied to selected agents pass.
     */
    private record InfraAccess(String name, boolean readable) {}

    public OperationSearchResult search(AuthCtx authCtx, OperationSearchRequest request) throws Exception {
        // A null agent filter is treated as an empty one.
        var agentFilter = request.agentFilter == null ? new PublicMiraAgentSearchService.AgentFilter() : request.agentFilter;
        if (request.limit != null && (request.limit <= 0 || request.limit > 10_000))
            throw new IllegalArgumentException("limit must be between 1 and 10000");
        if (request.fromTimestamp != null && request.toTimestamp != null && request.fromTimestamp > request.toTimestamp)
            throw new IllegalArgumentException("fromTimestamp must not be greater than toTimestamp");

        Map<String, Set<String>> selectedAgentIdsByInfra = new LinkedHashMap<>();
        // With an empty filter, `select` falls back to a full search, so this map holds every
        // agent the caller can read.
        for (var agent : agentSearchService.select(authCtx, agentFilter))
            selectedAgentIdsByInfra.computeIfAbsent(agent.infraId, ignored -> new LinkedHashSet<>()).add(agent.id);

        // Agent-derived filters restrict operation collection to the infras of the selected agents.
        boolean agentSpecificFilter = StringUtils.isNotBlank(agentFilter.textFilter) || agentFilter.favorites != null
                || (agentFilter.agentId != null && !agentFilter.agentId.isEmpty())
                || (agentFilter.scopeId != null && !agentFilter.scopeId.isEmpty())
                || (agentFilter.discoveryStatus != null && !agentFilter.discoveryStatus.isEmpty())
                || (agentFilter.riskSignOff != null && !agentFilter.riskSignOff.isEmpty())
                || (agentFilter.tags != null && !agentFilter.tags.isEmpty())
                || (agentFilter.state != null && !agentFilter.state.isEmpty());
        // An agent-specific filter that matched no agent cannot match any operation, so the call
        // returns early with no results.
        if (agentSpecificFilter && selectedAgentIdsByInfra.isEmpty())
            return new OperationSearchResult(List.of(), false);

        // With exactly one agentId, the registry narrows its stream to that agent; otherwise it
        // gets null.
        String singleAgentIdForQuery = agentFilter.agentId != null && agentFilter.agentId.size() == 1 ? agentFilter.agentId.get(0) : null;

        List<InfraAccess> infras = new ArrayList<>();
        try (var ignored = transactionService.beginRead()) {
            List<AbstractMiraInfra> candidateInfras = new ArrayList<>();
            // Named infras are deduplicated in order, and names that do not resolve are skipped.
            if (agentFilter.platformName == null || agentFilter.platformName.isEmpty()) {
                candidateInfras.addAll(infrasDAO.listUnsafe());
            } else {
                for (String infraName : new LinkedHashSet<>(agentFilter.platformName)) {
                    var infra = infrasDAO.getOrNullUnsafe(infraName);
                    if (infra != null) candidateInfras.add(infra);
                }
            }
            for (var infra : candidateInfras) {
                if (infra == null || StringUtils.isBlank(infra.name)) continue;
                if (agentSpecificFilter && !selectedAgentIdsByInfra.containsKey(infra.name)) continue;
                String infraType = permissionsService.getInfraType(infra).name();
                if (agentFilter.platformType != null && !agentFilter.platformType.isEmpty()
                        && !agentFilter.platformType.contains(infraType)) continue;
                BasePermissions.Permissions permissions = permissionsService.getInfraPermissions(authCtx, infra);
                // The infra is kept if the caller can read it or if it hosts a selected agent.
                if (permissions.read || selectedAgentIdsByInfra.containsKey(infra.name)) {
                    infras.add(new InfraAccess(infra.name, permissions.read));
                }
            }
        }

        int limit = request.limit == null ? 1000 : request.limit;
        // An operation's time is the first positive value among start, queued and end timestamps;
        // for example, start 0, queued 50 and end 90 gives 50. Ties are broken by id, and the heap
        // head is the oldest operation.
        var order = Comparator.comparingLong((MiraOperationsRegistry.OperationStatus operation) ->
                        operation.startTimestamp > 0 ? operation.startTimestamp : operation.queuedTimestamp > 0 ? operation.queuedTimestamp : operation.endTimestamp)
                .thenComparing(operation -> operation.id);
        // Keeps only the newest limit + 1 matches; the extra one tells whether more results exist.
        PriorityQueue<MiraOperationsRegistry.OperationStatus> matchingOperations = new PriorityQueue<>(limit + 1, order);
        for (var infra : infras) {
            Set<String> selectedAgentIds = selectedAgentIdsByInfra.getOrDefault(infra.name(), Set.of());
            // try-with-resources closes each infra's operation stream before the next one is
            // opened.
            try (var operations = operationsRegistry.streamOperations(infra.name(), singleAgentIdForQuery, request.currentOnly)) {
                operations.forEach(operation -> {
                    // Operations without agents need a readable infra and no agent filter; others need a selected agent.
                    List<String> operationAgentIds = operation.indexedAgentIds();
                    // The first of the operation's agent ids that is selected becomes the reported
                    // agentId.
                    String matchingAgentId = operationAgentIds.stream()
                            .filter(selectedAgentIds::contains).findFirst().orElse(null);
                    if (operationAgentIds.isEmpty()) {
                        if (!infra.readable() || agentSpecificFilter) return;
                    } else if (matchingAgentId == null) return;
                    var publicOperation = MiraOperationsRegistry.toPublicStatus(operation);
                    // For operations without agents this sets agentId to null.
                    publicOperation.agentId = matchingAgentId;
                    if (request.type != null && !request.type.isEmpty() && !request.type.contains(publicOperation.type)) return;
                    if (request.status != null && !request.status.isEmpty() && !request.status.contains(publicOperation.status)) return;
                    if (request.trigger != null && !request.trigger.isEmpty() && !request.trigger.contains(publicOperation.trigger)) return;
                    // Uses the same time rule as the ordering, so filtering and sorting agree.
                    long timestamp = publicOperation.startTimestamp > 0 ? publicOperation.startTimestamp
                            : publicOperation.queuedTimestamp > 0 ? publicOperation.queuedTimestamp : publicOperation.endTimestamp;
                    if (request.fromTimestamp != null && timestamp < request.fromTimestamp) return;
                    if (request.toTimestamp != null && timestamp >= request.toTimestamp) return;
                    matchingOperations.add(publicOperation);
                    // Polling the oldest keeps the heap at limit + 1 entries at most. For example,
                    // with limit 2 and times 10, 20, 30, 40 arriving, 10 is dropped when 40
                    // arrives.
                    if (matchingOperations.size() > limit + 1) matchingOperations.poll();
                });
            }
        }

        // In the example above, three entries remain, so hasMore is true and 20 is dropped, giving
        // the result [40, 30].
        boolean hasMore = matchingOperations.size() > limit;
        if (hasMore) matchingOperations.poll();
        List<MiraOperationsRegistry.OperationStatus> result = new ArrayList<>(matchingOperations);
        result.sort(order.reversed());
        return new OperationSearchResult(result, hasMore);
    }
}
