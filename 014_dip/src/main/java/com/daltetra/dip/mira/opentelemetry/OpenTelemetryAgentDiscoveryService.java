package com.daltetra.dip.mira.opentelemetry;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusRefreshRequestedEvent;
import com.daltetra.dip.mira.MiraAgentStatusDAO;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraScheduledRunAsService;
import com.daltetra.dip.mira.MonitoringSetupParams;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Discovers agents on OpenTelemetry receiver infrastructures from the service.name
 * values carried by OTLP requests: a KnownAgent is persisted for each service not
 * already known on the infra, and the observed provider/model metadata is saved
 * as agent status. Newly discovered agents can get automatic monitoring set up
 * in the background.
 */
@Service
public class OpenTelemetryAgentDiscoveryService {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.opentelemetry.discovery");
    static final String MAX_AGENTS_PROPERTY = "dku.mira.opentelemetry.discovery.maxAgentsPerInfra";
    static final int DEFAULT_MAX_AGENTS_PER_INFRA = 1000;
    static final int MAX_SERVICE_NAMES_PER_REQUEST = 100;
    static final int MAX_SERVICE_NAME_LENGTH = 512;
    static final int MAX_OBSERVED_PRICING_VALUE_LENGTH = 512;
    // Services seen with the same metadata within this interval are not reconciled again.
    private static final long OBSERVATION_REFRESH_INTERVAL_MS = 60_000;

    private final MiraInfrasDAO infrasDAO;
    private final MiraAgentsDAO agentsDAO;
    private final MiraAgentStatusDAO agentStatusDAO;
    private final TransactionService transactionService;
    private final AgentHistoryAppendService agentHistoryAppendService;
    private final MiraLogsService miraLogsService;
    private final AutomaticAgentMonitoringService automaticAgentMonitoringService;
    private final MiraScheduledRunAsService scheduledRunAsService;
    private final OpenTelemetryToDSSTraceConversionService traceConversionService;
    private final ScheduledExecutorService automaticMonitoringExecutor =
            DKUExecutors.newNamedSingleDaemonThreadExecutor("otel-auto-monitoring");
    private final Map<ServiceKey, CachedObservation> observationCache = new ConcurrentHashMap<>();
    private final Map<WarningKey, Long> warningTimestamps = new ConcurrentHashMap<>();

    public OpenTelemetryAgentDiscoveryService(MiraInfrasDAO infrasDAO,
                                              MiraAgentsDAO agentsDAO,
                                              MiraAgentStatusDAO agentStatusDAO,
                                              TransactionService transactionService,
                                              AgentHistoryAppendService agentHistoryAppendService,
                                              MiraLogsService miraLogsService,
                                              AutomaticAgentMonitoringService automaticAgentMonitoringService,
                                              MiraScheduledRunAsService scheduledRunAsService,
                                              OpenTelemetryToDSSTraceConversionService traceConversionService) {
        this.infrasDAO = infrasDAO;
        this.agentsDAO = agentsDAO;
        this.agentStatusDAO = agentStatusDAO;
        this.transactionService = transactionService;
        this.agentHistoryAppendService = agentHistoryAppendService;
        this.miraLogsService = miraLogsService;
        this.automaticAgentMonitoringService = automaticAgentMonitoringService;
        this.scheduledRunAsService = scheduledRunAsService;
        this.traceConversionService = traceConversionService;
    }

    @PreDestroy
    void destroy() {
        automaticMonitoringExecutor.shutdownNow();
    }

    /** Drops cached observations mapped to the agent whose runtime status refresh was requested. */
    @EventListener
    public void invalidateCachedObservationForAgent(MiraAgentRuntimeStatusRefreshRequestedEvent event) {
        observationCache.entrySet().removeIf(entry ->
                entry.getKey().infraName().equals(event.getInfraName())
                        && entry.getValue().agentId().equals(event.getAgentId()));
    }

    /**
     * Observes service names carried by OTLP spans, without provider or model metadata.
     *
     * @return true when at least one {@link KnownAgent} was just created
     */
    public boolean observeServices(@NonNull String infraName,
                                                 @NonNull Collection<String> rawServiceNames) {
        return observeServiceObservations(infraName,
                rawServiceNames.stream()
                        .map(serviceName -> new OpenTelemetryServiceObservation(serviceName, Set.of(), Set.of()))
                        .toList());
    }

    /**
     * Observes service names and optional LLM routing metadata extracted from OTLP
     * resource/span attributes. Unknown services are discovered as new agents and
     * the metadata is saved as observation status.
     *
     * @return true when at least one {@link KnownAgent} was just created
     */
    public boolean observeServiceObservations(@NonNull String infraName,
                                              @NonNull Collection<OpenTelemetryServiceObservation> rawObservations) {
        Map<String, OpenTelemetryServiceObservation> observationsByServiceName = mergeObservations(rawObservations);
        Collection<String> rawServiceNames = observationsByServiceName.keySet();
        Set<String> serviceNames = sanitizeServiceNames(infraName, rawServiceNames);
        if (serviceNames.isEmpty()) {
            return false;
        }

        // Full agent reconciliation is limited to services that are new, whose cache entry
        // expired, or whose provider/model metadata changed.
        long now = System.currentTimeMillis();
        Set<String> staleServiceNames = getStaleServiceNames(infraName, serviceNames, observationsByServiceName, now);
        if (staleServiceNames.isEmpty()) {
            return false;
        }

        try {
            now = System.currentTimeMillis();
            staleServiceNames = getStaleServiceNames(infraName, staleServiceNames, observationsByServiceName, now);
            if (staleServiceNames.isEmpty()) {
                return false;
            }
            return reconcileObservations(infraName, staleServiceNames, observationsByServiceName, now);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logInfraWarning(infraName,
                    "Interrupted while discovering OTLP agents for infrastructure %s", infraName);
            return false;
        } catch (Exception e) {
            logInfraError(infraName, e,
                    "Failed to discover OTLP agents for infrastructure %s", infraName);
            return false;
        }
    }

    private boolean reconcileObservations(String infraName,
                                          Set<String> serviceNames,
                                          Map<String, OpenTelemetryServiceObservation> observationsByServiceName,
                                          long observationTimestamp) throws Exception {
        Map<String, String> resolvedAgentIds = new LinkedHashMap<>();
        // Capacity shedding happens after known services have been resolved, so they keep monitoring.
        List<String> capacityRejectedServiceNames = new ArrayList<>();
        List<String> automaticallyMonitoredAgentIds = new ArrayList<>();
        List<String> automaticallyMonitoredServiceNames = new ArrayList<>();
        int createdCount = 0;
        int maximumAgentCount = Math.max(1, DKUApp.getParams().getIntParam(
                MAX_AGENTS_PROPERTY, DEFAULT_MAX_AGENTS_PER_INFRA));

        try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            if (!(infra instanceof OpenTelemetryReceiverMiraInfra)) {
                // The infra was deleted (or type changed) under us — skip; nothing to commit.
                return false;
            }

            // Caches are refreshed from the DB under the same transaction that inserts discovered agents.
            List<KnownAgent> persistedAgents = agentsDAO.listForInfraUnsafe(infraName);
            Map<String, OpenTelemetryReceiverKnownAgent> serviceWideAgentsByName = new LinkedHashMap<>();
            Map<String, KnownAgent> agentsById = new LinkedHashMap<>();
            for (KnownAgent persistedAgent : persistedAgents) {
                agentsById.put(persistedAgent.id, persistedAgent);
                if (persistedAgent instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent
                        && StringUtils.isBlank(openTelemetryAgent.serviceInstanceId)) {
                    serviceWideAgentsByName.putIfAbsent(openTelemetryAgent.serviceName, openTelemetryAgent);
                }
            }

            AgentHistoryAppendService.Batch historyBatch = null;

            for (String serviceName : serviceNames) {
                OpenTelemetryReceiverKnownAgent existing = serviceWideAgentsByName.get(serviceName);
                if (existing != null) {
                    resolvedAgentIds.put(serviceName, existing.id);
                    continue;
                }
                // No new agents once the infra has reached its configured discovery limit.
                if (persistedAgents.size() + createdCount >= maximumAgentCount) {
                    capacityRejectedServiceNames.add(serviceName);
                    continue;
                }
                String agentId = buildAgentId(serviceName);
                KnownAgent idCollision = agentsById.get(agentId);
                if (idCollision != null) {
                    logRateLimitedInfraWarning(infraName, "agent-id-collision",
                            "Cannot discover an OTLP agent for service.name=%s because generated agent ID %s is already used",
                            serviceName, agentId);
                    continue;
                }

                OpenTelemetryReceiverKnownAgent discovered = new OpenTelemetryReceiverKnownAgent();
                discovered.infrastructureName = infraName;
                discovered.id = agentId;
                discovered.displayName = serviceName;
                discovered.dynamicFields = new JsonObject();
                discovered.serviceName = serviceName;
                discovered.serviceInstanceId = null;
                discovered.targetDatasetId = "";
                discovered.source = KnownAgent.Source.OBSERVED;
                discovered.state = KnownAgent.State.DISCOVERED;

                // Consecutive discoveries are recorded in one chronological batch post-commit.
                if (historyBatch == null) {
                    historyBatch = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.OTLP_OBSERVATION, null, null);
                    AgentHistoryAppendService.Batch batchToAppend = historyBatch;
                    transaction.onPostCommit(() -> agentHistoryAppendService.append(batchToAppend));
                }
                agentsDAO.save(discovered);
                historyBatch.add(null, discovered);
                agentsById.put(agentId, discovered);
                serviceWideAgentsByName.put(serviceName, discovered);
                resolvedAgentIds.put(serviceName, agentId);
                if (infra.autoEnableMonitoringForNewAgents) {
                    automaticallyMonitoredAgentIds.add(agentId);
                    automaticallyMonitoredServiceNames.add(serviceName);
                }
                createdCount++;
            }

            if (createdCount > 0) {
                transaction.commit("Discover " + createdCount + " Mira OTLP agent(s) on " + infraName);
            }
        }

        for (Map.Entry<String, String> resolved : resolvedAgentIds.entrySet()) {
            OpenTelemetryServiceObservation observation = observationsByServiceName.get(resolved.getKey());
            saveObservationStatus(infraName, resolved.getValue(), observation, observationTimestamp);
            ServiceKey serviceKey = new ServiceKey(infraName, resolved.getKey());
            observationCache.put(serviceKey, new CachedObservation(observationTimestamp, observationFingerprint(observation), resolved.getValue()));
        }

        if (!capacityRejectedServiceNames.isEmpty()) {
            logRateLimitedInfraWarning(infraName, "agent-capacity",
                    "Skipped %s OTLP service discovery candidate(s) because infrastructure %s reached its discovery limit of %s agents",
                    capacityRejectedServiceNames.size(), infraName, maximumAgentCount);
        }

        if (!automaticallyMonitoredAgentIds.isEmpty()) {
            // Traces for these services are held until the automatic monitoring setup has run.
            traceConversionService.holdTracesForServices(infraName, automaticallyMonitoredServiceNames);
            queueAutomaticMonitoring(infraName, automaticallyMonitoredAgentIds, automaticallyMonitoredServiceNames);
        }

        return createdCount > 0;
    }

    private void queueAutomaticMonitoring(String infraName,
                                          List<String> agentIds,
                                          List<String> serviceNames) {
        try {
            automaticMonitoringExecutor.execute(() -> {
                try (MiraLogsService.AttachedLogContext ignoredLogs =
                             miraLogsService.appendCurrentThreadLogs(infraName)) {
                    DSSAuthCtx executionUser;
                    try (Transaction ignored = transactionService.beginRead()) {
                        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
                        executionUser = scheduledRunAsService.resolveRunAsUser(infra, infra.runAsUserLogin,
                                "automatic monitoring setup");
                    }
                    automaticAgentMonitoringService.setupMonitoring(
                            executionUser,
                            new MonitoringSetupParams(
                                    infraName,
                                    agentIds,
                                    AgentHistoryTrigger.OTLP_OBSERVATION,
                                    DamOperationTriggerType.AUTOMATIC,
                                    null,
                                    null,
                                    Map.of()));
                } catch (Exception e) {
                    logInfraError(infraName, e,
                            "Failed to configure automatic monitoring for newly discovered OTLP agents on infrastructure %s",
                            infraName);
                } finally {
                    traceConversionService.releaseTracesForServices(infraName, serviceNames);
                }
            });
        } catch (RejectedExecutionException e) {
            traceConversionService.releaseTracesForServices(infraName, serviceNames);
            logInfraError(infraName, e,
                    "Could not queue automatic monitoring for newly discovered OTLP agents on infrastructure %s",
                    infraName);
        }
    }

    private static Map<String, OpenTelemetryServiceObservation> mergeObservations(
            Collection<OpenTelemetryServiceObservation> observations) {
        Map<String, Set<String>> providersByServiceName = new LinkedHashMap<>();
        Map<String, Set<String>> modelsByServiceName = new LinkedHashMap<>();
        for (OpenTelemetryServiceObservation observation : observations) {
            if (observation == null || observation.serviceName() == null) {
                continue;
            }
            providersByServiceName.computeIfAbsent(observation.serviceName(), ignored -> new LinkedHashSet<>())
                    .addAll(observation.providerIds());
            modelsByServiceName.computeIfAbsent(observation.serviceName(), ignored -> new LinkedHashSet<>())
                    .addAll(observation.modelIds());
        }

        Map<String, OpenTelemetryServiceObservation> merged = new LinkedHashMap<>();
        for (String serviceName : providersByServiceName.keySet()) {
            merged.put(serviceName, new OpenTelemetryServiceObservation(
                    serviceName,
                    providersByServiceName.get(serviceName),
                    modelsByServiceName.getOrDefault(serviceName, Set.of())));
        }
        return merged;
    }

    private void saveObservationStatus(String infraName, String agentId,
                                       OpenTelemetryServiceObservation observation,
                                       long observationTimestamp) {
        try {
            List<String> providerIds = sanitizeObservedValues(observation == null ? Set.of() : observation.providerIds());
            List<String> modelIds = sanitizeObservedValues(observation == null ? Set.of() : observation.modelIds());
            agentStatusDAO.saveObservation(infraName, agentId, observationTimestamp, providerIds, modelIds);
        } catch (Exception e) {
            logger.error("Failed to update OTLP observation status for " + infraName + "/" + agentId, e);
        }
    }

    private Set<String> getStaleServiceNames(String infraName,
                                             Collection<String> serviceNames,
                                             Map<String, OpenTelemetryServiceObservation> observationsByServiceName,
                                             long now) {
        Set<String> staleServiceNames = new LinkedHashSet<>();
        for (String serviceName : serviceNames) {
            CachedObservation cached = observationCache.get(new ServiceKey(infraName, serviceName));
            String fingerprint = observationFingerprint(observationsByServiceName.get(serviceName));
            if (cached == null
                    || !cached.observationFingerprint.equals(fingerprint)
                    || now - cached.checkedAtTimestamp >= OBSERVATION_REFRESH_INTERVAL_MS) {
                staleServiceNames.add(serviceName);
            }
        }
        return staleServiceNames;
    }

    private static String observationFingerprint(OpenTelemetryServiceObservation observation) {
        if (observation == null) {
            return "";
        }
        return String.join("\u0001", sanitizeObservedValues(observation.providerIds()))
                + "\u0000"
                + String.join("\u0001", sanitizeObservedValues(observation.modelIds()));
    }

    private static List<String> sanitizeObservedValues(Collection<String> values) {
        return values.stream()
                .map(StringUtils::trimToNull)
                // Drop blank and oversized values.
                .filter(value -> value != null && value.length() <= MAX_OBSERVED_PRICING_VALUE_LENGTH)
                .distinct()
                .sorted()
                .limit(20)
                .toList();
    }

    private Set<String> sanitizeServiceNames(String infraName, Collection<String> rawServiceNames) {
        Set<String> sanitized = new LinkedHashSet<>();
        int oversizedCount = 0;
        int capacityRejectedCount = 0;
        for (String serviceName : rawServiceNames) {
            if (StringUtils.isBlank(serviceName)) {
                continue;
            }
            if (serviceName.length() > MAX_SERVICE_NAME_LENGTH) {
                oversizedCount++;
                continue;
            }
            if (sanitized.size() >= MAX_SERVICE_NAMES_PER_REQUEST && !sanitized.contains(serviceName)) {
                capacityRejectedCount++;
                continue;
            }
            sanitized.add(serviceName);
        }
        if (oversizedCount > 0) {
            logRateLimitedInfraWarning(infraName, "service-name-length",
                    "Ignored %s OTLP service name(s) longer than the %s-character discovery limit",
                    oversizedCount, MAX_SERVICE_NAME_LENGTH);
        }
        if (capacityRejectedCount > 0) {
            logRateLimitedInfraWarning(infraName, "request-service-capacity",
                    "Ignored %s OTLP service name(s) because one request may discover at most %s services",
                    capacityRejectedCount, MAX_SERVICE_NAMES_PER_REQUEST);
        }
        return sanitized;
    }

    private void logInfraWarning(String infraName, String message, Object... args) {
        try (MiraLogsService.AttachedLogContext ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            logger.warnV(message, args);
        }
    }

    private void logRateLimitedInfraWarning(String infraName, String warningType,
                                            String message, Object... args) {
        long now = System.currentTimeMillis();
        WarningKey key = new WarningKey(infraName, warningType);
        Long previousTimestamp = warningTimestamps.putIfAbsent(key, now);
        if (previousTimestamp == null || now - previousTimestamp >= OBSERVATION_REFRESH_INTERVAL_MS) {
            warningTimestamps.put(key, now);
            logInfraWarning(infraName, message, args);
        }
    }

    private void logInfraError(String infraName, Exception e, String message, Object... args) {
        try (MiraLogsService.AttachedLogContext ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            logger.errorV(e, message, args);
        }
    }

    private record WarningKey(String infraName, String warningType) {
    }

    private record ServiceKey(String infraName, String serviceName) {
    }

    private record CachedObservation(long checkedAtTimestamp, String observationFingerprint, String agentId) {
    }

    static String buildAgentId(String serviceName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(serviceName.getBytes(StandardCharsets.UTF_8));
            return "otel-" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
