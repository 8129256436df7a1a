/*
 * Lists the alert occurrences of every agent the caller can read, returning one page of rows with
 * facet counts, summary totals, selectable occurrence ids and a cursor for the next page. The
 * private list resolves the readable agents, optionally narrowed to a scope, and builds display
 * context for each. It then streams occurrence summaries from the repository through an
 * Accumulator, which filters and counts them and keeps the best page in a bounded priority queue.
 * Page rows are then enriched with review names, lifecycle events, latest evaluations and current
 * alert configurations, which are loaded at most once per agent per call. countNeedsAttention
 * resolves the same readable agent set and passes the count to the repository.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentReviewService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraScopedAgentResolver;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraEstateAlertsService {
    /**
     * One page holds 100 rows, but the Accumulator keeps 101 candidates so it can tell whether a
     * next page exists.
     */
    static final int PAGE_SIZE = 100;
    /**
     * Sentinel tag given to agents with no tags, so the "tags" facet can count and filter them;
     * facetLabel shows it as "No tags".
     */
    static final String NO_TAGS = "__NO_TAGS__";
    /**
     * The only facet keys validate accepts; this order also fixes the order of facets in the
     * response, since both maps are insertion-ordered.
     */
    static final List<String> FACETS = List.of("severity", "acknowledgement", "latestState", "infrastructureName", "tags");

    /**
     * Selects how Accumulator.accept fills Cursor.value, which is the primary sort key.
     */
    @UIModel
    public enum Sort { SUBJECT, STATE, OPENED, SEVERITY, AGENT, INFRASTRUCTURE }

    /**
     * Defaults list open occurrences by severity, descending because ascending starts false.
     * Values within one facet match if any one matches; all selected facets must match. A null
     * acknowledged applies no acknowledgement filter.
     */
    @UIModel
    public static class Request {
        public AlertOccurrenceState state = AlertOccurrenceState.OPEN;
        public Sort sortBy = Sort.SEVERITY;
        public boolean ascending;
        public String query = "";
        public Map<String, List<String>> facets = new LinkedHashMap<>();
        @UINullable public @Nullable Boolean acknowledged;
        public @Nullable Cursor cursor;
    }

    /**
     * Position in the sort order: value is the primary key (unused for OPENED), openedAt breaks
     * ties and id breaks any remaining tie. A request cursor keeps only entries strictly after it.
     */
    @UIModel
    public static class Cursor {
        public String value;
        public long openedAt;
        public String id;
    }

    /**
     * Configuration fields are filled only when the occurrence has opening evidence and its
     * configuration is unchanged; otherwise they keep their defaults.
     */
    @UIModel
    public static class Row {
        public MiraAlertOccurrencesService.Occurrence occurrence;
        public String agentName;
        public String infrastructureName;
        public MiraInfraType infrastructureType;
        public String metricLabel;
        public boolean canWrite;
        public boolean configurationUnchanged;
        @UINullable public MiraEstateAlertConfigurationsService.Row configuration;
        public boolean canEditConfiguration;
        @UINullable public AlertConfigurationService.ConfigurableMetric configurationMetric;
    }

    @UIModel
    public static class FacetOption {
        public String value;
        public String label;
        public long count;
    }

    /**
     * Counts open occurrences that pass the facets, ignoring the text query, the requested state
     * and the acknowledged filter; totalAgents counts agents passing the infrastructure and tag
     * facets.
     */
    @UIModel
    public static class Summary {
        public long openCount;
        public long needsAttentionCount;
        public long acknowledgedCount;
        public long affectedAgents;
        public long totalAgents;
        public long criticalCount;
        public @Nullable String mostAffectedInfrastructure;
        public @Nullable MiraInfraType mostAffectedInfrastructureType;
        public long mostAffectedInfrastructureCount;
    }

    /**
     * openCount, closedCount and the acknowledgement counts honour facets and the query but not
     * the requested state. selectableIds is set only for the first page of an open listing.
     */
    @UIModel
    public static class Response {
        public List<Row> rows = new ArrayList<>();
        public long openCount;
        public long closedCount;
        public long needsAttentionCount;
        public long acknowledgedCount;
        public Summary summary = new Summary();
        public Map<String, List<FacetOption>> facets = new LinkedHashMap<>();
        public @Nullable Map<String, List<String>> selectableIds;
        public @Nullable Cursor nextCursor;
    }

    /**
     * name falls back to the agent id when the display name is blank, and tags is never empty
     * because NO_TAGS is used. subjectLabels maps metric ids and review subject ids to labels, and
     * list adds to it while it runs.
     */
    record AgentContext(String name, String infrastructureName, MiraInfraType infrastructureType, Set<String> tags, boolean canWrite, Map<String, String> subjectLabels) {}

    /**
     * metricLabel is the label computed in accept; cursor is this occurrence's sort position.
     */
    record Candidate(AlertingStateRepository.EstateOccurrenceSummary summary, AgentRef agentRef, String metricLabel, Cursor cursor) {}

    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraAgentReviewService agentReviewService;
    @Autowired private MiraScopedAgentResolver scopedAgentResolver;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private AlertingStateRepository repository;
    @Autowired private MiraAlertOccurrencesService occurrencesService;
    @Autowired private AlertConfigurationService configurationService;
    @Autowired private AlertConfigurationResolutionService resolutionService;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private TransactionService transactionService;

    public long countNeedsAttention(AuthCtx authCtx, @Nullable String scopeId) throws Exception {
        return countNeedsAttention(authCtx, scopeId, null, null);
    }

    /**
     * An agent id is only meaningful together with its infrastructure. Without a scope, readable
     * agents are filtered by the agents service; with a scope, the scope's readable agents are
     * filtered here by infrastructure and agent.
     */
    public long countNeedsAttention(AuthCtx authCtx, @Nullable String scopeId, @Nullable String infraName, @Nullable String agentId) throws Exception {
        if (agentId != null && infraName == null) {
            throw new IllegalArgumentException("An infrastructure is required for an agent alert search");
        }
        Set<AgentRef> agents = new HashSet<>();
        if (scopeId == null) {
            agentsService.forEachReadableAgent(authCtx, infraName, agentId, (infra, agent, permissions) ->
                    agents.add(new AgentRef(infra.name, agent.id)));
        } else {
            scopedAgentResolver.resolveReadable(authCtx, scopeId).forEach(resolved -> {
                if (infraName == null || infraName.equals(resolved.infrastructure().name)) {
                    if (agentId == null || agentId.equals(resolved.agent().id)) {
                        agents.add(new AgentRef(resolved.infrastructure().name, resolved.agent().id));
                    }
                }
            });
        }
        return repository.countNeedsAttention(agents, infraName, agentId);
    }

    public Response list(AuthCtx authCtx, Request request) throws Exception {
        return list(authCtx, request, null, null, null);
    }

    public Response list(AuthCtx authCtx, Request request, @Nullable String infraName, @Nullable String agentId) throws Exception {
        return list(authCtx, request, infraName, agentId, null);
    }

    public Response list(AuthCtx authCtx, Request request, @Nullable String infraName, @Nullable String agentId, @Nullable String scopeId) throws Exception {
        return list(authCtx, request, infraName, agentId, scopeId, false);
    }

    /**
     * Forces an open, unacknowledged-only listing with no query or cursor, and collects every
     * match without paging. It mutates the caller's request and replaces its facets with an
     * immutable map.
     */
    public Response listOverview(AuthCtx authCtx, Request request, String infraName, String agentId) throws Exception {
        Objects.requireNonNull(infraName, "An infrastructure is required for overview alerts");
        Objects.requireNonNull(agentId, "An agent is required for overview alerts");
        request.state = AlertOccurrenceState.OPEN;
        request.query = "";
        request.cursor = null;
        request.acknowledged = false;
        request.facets = Map.of("acknowledgement", List.of("NEEDS_ACKNOWLEDGEMENT"));
        return list(authCtx, request, infraName, agentId, null, true);
    }

    /**
     * collectAll disables page trimming and the next cursor in the Accumulator.
     */
    private Response list(AuthCtx authCtx, Request request, @Nullable String infraName, @Nullable String agentId, @Nullable String scopeId, boolean collectAll) throws Exception {
        validate(request);
        if (agentId != null && infraName == null) {
            throw new IllegalArgumentException("An infrastructure is required for an agent alert search");
        }
        // Stays null when no scope is given, meaning every readable agent is allowed.
        Set<AgentRef> scopedAgents = null;
        if (scopeId != null) {
            scopedAgents = new HashSet<>();
            for (MiraScopedAgentResolver.ResolvedAgent resolved : scopedAgentResolver.resolveReadable(authCtx, scopeId)) {
                scopedAgents.add(new AgentRef(resolved.infrastructure().name, resolved.agent().id));
            }
        }
        // Copied into an effectively final variable so the lambda below can capture it.
        Set<AgentRef> allowedAgents = scopedAgents;
        Map<AgentRef, AgentContext> agents = new HashMap<>();
        MiraSettings settings;
        MiraGlobalAlertingSettings globalAlertingSettings;
        List<AlertConfigurationResolutionService.ScopeAlertConfigurations> scopeAlertConfigurations;
        // Settings and scope configurations are snapshotted once, in a single read transaction,
        // and reused for every agent and row.
        try (var ignored = transactionService.beginRead()) {
            settings = settingsService.getSettingsUnsafe_AutoTXN();
            globalAlertingSettings = settingsService.getGlobalAlertingSettingsUnsafe_AutoTXN();
            scopeAlertConfigurations = resolutionService.snapshotScopeAlertConfigurationsUnsafe_T();
        }
        // Per-call caches: configurations and metrics per agent, and infrastructures by name. They
        // are filled lazily while building rows.
        Map<AgentRef, Map<ResolvedAlertLoc, AlertConfigurationService.AlertConfigurationWithOrigin>> configurations = new HashMap<>();
        Map<AgentRef, Map<String, AlertConfigurationService.ConfigurableMetric>> configurationMetrics = new HashMap<>();
        Map<String, AbstractMiraInfra> configurationInfras = new HashMap<>();
        // Builds an AgentContext for each readable agent, skipping agents outside the scope; only
        // these agents are then queried and shown.
        agentsService.forEachReadableAgent(authCtx, infraName, agentId, (infra, agent, permissions) -> {
            AgentRef agentRef = new AgentRef(infra.name, agent.id);
            if (allowedAgents != null && !allowedAgents.contains(agentRef)) return;
            var labels = new HashMap<String, String>();
            // Seeds metric labels by metric id; review subject labels are added later.
            for (var metric : AlertMetricCatalog.listMetricsForScope(settings, infra, agent)) labels.put(metric.id(), metric.label());
            var tags = new HashSet<>(agent.tags);
            agents.put(agentRef, new AgentContext(agent.displayName == null || agent.displayName.isBlank() ? agent.id : agent.displayName,
                    infra.getDisplayName(), permissionsService.getInfraType(infra), tags.isEmpty() ? Set.of(NO_TAGS) : tags, permissions.write, labels));
        });
        // Searching or sorting by subject needs review names for all occurrences, not just the current page
        boolean resolveReviewNamesBeforePage = !request.query.isBlank() || request.sortBy == Sort.SUBJECT;
        // Maps each agent to its review subject ids. Every id must parse as a review reference, or
        // requireNonNull throws. An unknown review name falls back to the review id.
        if (resolveReviewNamesBeforePage) {
            var reviewSubjectIds = repository.listEstateReviewSubjectIds(agents.keySet(), infraName, agentId);
            var references = reviewSubjectIds.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toMap(Function.identity(),
                    subjectId -> Objects.requireNonNull(AlertConfiguration.agentReviewReference(subjectId), "Expected an agent review subject from occurrence storage")));
            var reviewNames = agentReviewService.getReviewNames_NT(authCtx, new ArrayList<>(references.values()));
            reviewSubjectIds.forEach((agentRef, subjectIds) -> subjectIds.forEach(subjectId -> {
                var reference = references.get(subjectId);
                agents.get(agentRef).subjectLabels().put(subjectId, reviewNames.getOrDefault(
                        new MiraAgentReviewService.ReviewId(reference.projectKey, reference.agentReviewId), reference.agentReviewId));
            }));
        }
        var accumulator = new Accumulator(request, agents, collectAll);
        // accept is called for each summary; the supplier returns the final page's occurrences,
        // and the returned page carries the events, evaluations and latest evidence used below.
        var page = repository.listEstateOccurrences(agents.keySet(), infraName, agentId, accumulator::accept,
                () -> accumulator.page().stream().map(candidate -> candidate.summary().occurrence()).toList());
        var candidates = accumulator.page();
        var reviewNames = Map.<MiraAgentReviewService.ReviewId, String>of();
        // Otherwise only the page's review names are fetched; non-review subjects give null
        // references and are dropped.
        if (!resolveReviewNamesBeforePage) {
            var reviewReferences = candidates.stream()
                    .map(candidate -> AlertConfiguration.agentReviewReference(candidate.summary().occurrence().occurrence().loc().subjectId))
                    .filter(Objects::nonNull);
            reviewNames = agentReviewService.getReviewNames_NT(authCtx, reviewReferences.toList());
        }
        var response = accumulator.response();
        // toMap without a merge function throws IllegalStateException if two evaluations share a
        // loc.
        var events = page.events().stream().collect(Collectors.groupingBy(AlertLifecycleEvent::occurrenceId));
        var evaluations = page.evaluations().stream().collect(Collectors.toMap(LatestAlertEvaluation::loc, evaluation -> evaluation));
        // Snapshots of enabled configurations, keyed by loc and shared across agents, against
        // which opening evidence is compared.
        Map<ResolvedAlertLoc, AlertConfigurationSnapshot> configurationSnapshots = new HashMap<>();
        for (var candidate : candidates) {
            var alert = candidate.summary().occurrence();
            var agent = agents.get(candidate.agentRef());
            var row = new Row();
            row.occurrence = occurrencesService.toOccurrence(alert, events.getOrDefault(alert.occurrence().id(), List.of()),
                    evaluations.get(alert.occurrence().loc()), page.latestEvidence().get(alert.occurrence().id()));
            row.agentName = agent.name();
            row.infrastructureName = agent.infrastructureName();
            row.infrastructureType = agent.infrastructureType();
            var subjectId = row.occurrence.loc.subjectId;
            row.metricLabel = candidate.metricLabel();
            // For review subjects the label becomes the review name. It is written back to
            // subjectLabels so that configurationRow shows the same name.
            if (AlertConfiguration.isAgentReviewSubject(subjectId)) {
                if (!resolveReviewNamesBeforePage) {
                    var reference = Objects.requireNonNull(AlertConfiguration.agentReviewReference(subjectId));
                    row.metricLabel = reviewNames.getOrDefault(new MiraAgentReviewService.ReviewId(reference.projectKey, reference.agentReviewId), reference.agentReviewId);
                    agent.subjectLabels().put(subjectId, row.metricLabel);
                }
                row.occurrence.reviewName = row.metricLabel;
            }
            row.canWrite = agent.canWrite();
            // Without opening evidence there is nothing to compare, so configurationUnchanged
            // stays false and no configuration is attached.
            var opening = row.occurrence.opening == null ? null : row.occurrence.opening.evidence;
            if (opening != null) {
                var target = candidate.agentRef();
                // The first row of each agent loads its infrastructure and agent. A missing
                // infrastructure is cached as null and skips the agent lookup, leaving empty maps
                // cached for that agent.
                if (!configurations.containsKey(target)) {
                    AbstractMiraInfra infrastructure;
                    KnownAgent currentAgent;
                    try (var ignored = transactionService.beginRead()) {
                        if (!configurationInfras.containsKey(target.infraName())) {
                            configurationInfras.put(target.infraName(), infrasDAO.getOrNullUnsafe(target.infraName()));
                        }
                        infrastructure = configurationInfras.get(target.infraName());
                        currentAgent = infrastructure == null ? null : agentsDAO.getOrNullUnsafe(target.infraName(), target.agentId());
                    }
                    Map<String, AlertConfigurationService.ConfigurableMetric> metrics = new HashMap<>();
                    Map<ResolvedAlertLoc, AlertConfigurationService.AlertConfigurationWithOrigin> currentConfigurations = new HashMap<>();
                    if (currentAgent != null) {
                        for (var metric : configurationService.listMetrics(settings, infrastructure, currentAgent)) {
                            // If two metrics share an id, the first one listed is kept.
                            metrics.putIfAbsent(metric.metric().id(), metric);
                        }
                        var applicable = resolutionService.findApplicableConfigurations(settings, globalAlertingSettings, infrastructure, currentAgent, scopeAlertConfigurations);
                        for (var configuration : applicable) {
                            // Keyed by the loc for this agent, so the row's occurrence loc finds
                            // its configuration directly.
                            currentConfigurations.put(configuration.locForAgent(target.infraName(), target.agentId()), configuration);
                        }
                        // Only enabled configurations get a snapshot, so a disabled one leaves no
                        // entry for its loc.
                        for (var configuration : resolutionService.resolveApplicableConfigurations(infrastructure, currentAgent, settings, applicable, true).enabledConfigurations()) {
                            configurationSnapshots.put(configuration.loc(), configuration.snapshot());
                        }
                    }
                    configurationMetrics.put(target, metrics);
                    configurations.put(target, currentConfigurations);
                }
                var current = configurations.get(target).get(row.occurrence.loc);
                // Reporters are shown only for open occurrences. Global reporters win over
                // configuration reporters with the same id because of putIfAbsent.
                if (current != null && row.occurrence.state == AlertOccurrenceState.OPEN) {
                    var reporters = new HashMap<>(globalAlertingSettings.alertReporters);
                    current.configuration().reporters.forEach(reporter -> reporters.putIfAbsent(reporter.id, reporter));
                    row.occurrence.reporters = reporters.values().stream().map(AlertConfiguration.ReporterHead::new).toList();
                }
                // Unchanged means a current configuration exists and its snapshot has the same
                // parameters as the opening evidence. For time-bucketed metrics, the monitoring
                // timezone must also still equal the settings timezone.
                row.configurationUnchanged = current != null && opening.configurationSnapshot.hasSameParameters(configurationSnapshots.get(row.occurrence.loc))
                        && (!(opening instanceof MiraAlertsService.TimeBucketedMetricEvidence metric) || settings.timezone.equals(metric.monitoringTimezone));
                row.occurrence.configurationUnchanged = row.configurationUnchanged;
                // A non-null current implies the agent and its infrastructure were loaded above,
                // so the cached infrastructure is present here.
                if (row.configurationUnchanged) {
                    var infrastructure = configurationInfras.get(target.infraName());
                    // The metric may no longer be listed; the unit then falls back to the one
                    // recorded in time-bucketed evidence, or null.
                    row.configurationMetric = configurationMetrics.get(target).get(current.subjectId());
                    var historicalUnit = opening instanceof MiraAlertsService.TimeBucketedMetricEvidence metric ? metric.unit : null;
                    row.configuration = configurationRow(current, target, agent, scopeAlertConfigurations, row.configurationMetric == null ? historicalUnit : row.configurationMetric.unit());
                    try (var ignored = transactionService.beginRead()) {
                        row.canEditConfiguration = canEditConfiguration(authCtx, current.origin(), agent.canWrite(), permissionsService.getInfraPermissions(authCtx, infrastructure).write);
                    }
                }
            }
            response.rows.add(row);
        }
        return response;
    }

    /**
     * Describes where a configuration comes from. infrastructureName is set only for INFRA and
     * AGENT origins, and agentId only for AGENT. A scope label falls back to the scope id when the
     * scope is not in the snapshot, and the metric label falls back to the subject id.
     */
    static MiraEstateAlertConfigurationsService.Row configurationRow(AlertConfigurationService.AlertConfigurationWithOrigin current, AgentRef target, AgentContext agent,
                                                                     List<AlertConfigurationResolutionService.ScopeAlertConfigurations> scopeAlertConfigurations,
                                                                     @Nullable String unit) {
        var row = new MiraEstateAlertConfigurationsService.Row();
        row.configuration = current.configuration();
        row.origin = current.origin();
        row.scopeId = current.scopeId();
        row.infrastructureName = switch (current.origin()) {
            case INFRA, AGENT -> target.infraName();
            case GLOBAL, SCOPE -> null;
        };
        row.agentId = current.origin() == AlertConfigurationOriginType.AGENT ? target.agentId() : null;
        row.originLabel = switch (current.origin()) {
            case INFRA -> agent.infrastructureName();
            case AGENT -> agent.name();
            case GLOBAL -> "Universal";
            case SCOPE -> scopeAlertConfigurations.stream()
                    .filter(scope -> scope.scopeId().equals(current.scopeId()))
                    .findFirst()
                    .map(AlertConfigurationResolutionService.ScopeAlertConfigurations::scopeName)
                    .orElse(current.scopeId());
        };
        row.metricLabel = agent.subjectLabels().getOrDefault(current.subjectId(), current.subjectId());
        row.metricUnit = unit;
        return row;
    }

    /**
     * Admins may edit any origin; otherwise GLOBAL is never editable, INFRA and AGENT follow the
     * matching write permission, and SCOPE needs a DSS context allowed to manage agent scopes.
     */
    static boolean canEditConfiguration(AuthCtx authCtx, AlertConfigurationOriginType origin, boolean canWriteAgent, boolean canWriteInfrastructure) {
        if (authCtx.isAdmin()) return true;
        return switch (origin) {
            case INFRA -> canWriteInfrastructure;
            case AGENT -> canWriteAgent;
            case GLOBAL -> false;
            case SCOPE -> authCtx instanceof DSSAuthCtx dssAuthCtx && dssAuthCtx.getPermissions().mayManageAgentManagementScopes();
        };
    }

    /**
     * Rejects null fields, unknown facet keys, null value lists and null values. A closed listing
     * sorted by STATE is switched to OPENED descending. A cursor needs a non-blank id and a
     * non-null value.
     */
    static void validate(Request request) {
        if (request == null || request.state == null || request.sortBy == null || request.query == null || request.facets == null
                || request.facets.entrySet().stream().anyMatch(entry -> !FACETS.contains(entry.getKey()) || entry.getValue() == null || entry.getValue().stream().anyMatch(Objects::isNull))) {
            throw new IllegalArgumentException("Invalid estate alert filters");
        }
        if (request.state == AlertOccurrenceState.CLOSED && request.sortBy == Sort.STATE) {
            request.sortBy = Sort.OPENED;
            request.ascending = false;
        }
        if (request.cursor != null && (request.cursor.id == null || request.cursor.id.isBlank() || request.cursor.value == null)) {
            throw new IllegalArgumentException("Invalid estate alert cursor");
        }
    }

    /**
     * Consumes occurrence summaries one at a time, updating counts and keeping only the candidates
     * that can reach the requested page. Call accept for each summary before reading page() or
     * response().
     */
    static class Accumulator {
        private final Request request;
        private final boolean collectAll;
        private final Map<AgentRef, AgentContext> agents;
        private final Response response = new Response();
        private final Comparator<Cursor> order;
        private final PriorityQueue<Candidate> candidates;
        private final Set<AgentRef> affected = new HashSet<>();
        private final Map<String, Long> infrastructureCounts = new HashMap<>();
        private final Map<String, Map<String, Long>> facetCounts = new LinkedHashMap<>();
        private final Map<String, Set<String>> selected = new HashMap<>();
        private final String query;

        Accumulator(Request request, Map<AgentRef, AgentContext> agents) {
            this(request, agents, false);
        }

        Accumulator(Request request, Map<AgentRef, AgentContext> agents, boolean collectAll) {
            this.collectAll = collectAll;
            this.request = request;
            this.agents = agents;
            // The query is stripped and lower-cased once, to match the lower-cased search text
            // built in accept.
            query = request.query.strip().toLowerCase(Locale.ROOT);
            // Selectable ids are collected only for the first page of an open listing.
            if (request.cursor == null && request.state == AlertOccurrenceState.OPEN) {
                response.selectableIds = Map.of("unacknowledged", new ArrayList<>(), "acknowledged", new ArrayList<>());
            }
            // OPENED compares openedAt, and other sorts compare value as a string. Severity and
            // state values are the single digits 0 to 3, so string order equals numeric order.
            // Ties then fall to openedAt, oldest first for SEVERITY and newest first otherwise,
            // whatever the ascending flag, and finally to id in reverse. Example: with severity
            // descending, "3" (CRITICAL) comes before "2", and of two criticals the older one
            // comes first.
            var primary = request.sortBy == Sort.OPENED ? Comparator.comparingLong((Cursor cursor) -> cursor.openedAt) : Comparator.comparing((Cursor cursor) -> cursor.value);
            if (!request.ascending) primary = primary.reversed();
            var openingOrder = Comparator.comparingLong((Cursor cursor) -> cursor.openedAt);
            if (request.sortBy != Sort.SEVERITY) openingOrder = openingOrder.reversed();
            order = primary.thenComparing(openingOrder).thenComparing(cursor -> cursor.id, Comparator.reverseOrder());
            // Reversed order so that the head of the queue is the last candidate, evicted when the page overflows
            candidates = new PriorityQueue<>(Comparator.<Candidate, Cursor>comparing(Candidate::cursor, order).reversed());
            // Selected values are seeded with zero so they still appear as options when nothing
            // matches them.
            for (var facet : FACETS) {
                selected.put(facet, new HashSet<>(request.facets.getOrDefault(facet, List.of())));
                facetCounts.put(facet, new HashMap<>());
                for (var value : selected.get(facet)) facetCounts.get(facet).put(value, 0L);
            }
            // Counts agents whose infrastructure and tags pass the facets; the other facets do not
            // apply to agents.
            for (var entry : agents.entrySet()) {
                if (matches("infrastructureName", Set.of(entry.getKey().infraName())) && matches("tags", entry.getValue().tags())) {
                    response.summary.totalAgents++;
                }
            }
        }

        void accept(AlertingStateRepository.EstateOccurrenceSummary summary) {
            var alert = summary.occurrence();
            var loc = alert.occurrence().loc();
            // Occurrences without an agent location, or for agents not in the readable set, are
            // ignored entirely.
            if (loc.agentId == null || loc.infraName == null) return;
            var agentRef = new AgentRef(loc.infraName, loc.agentId);
            var agent = agents.get(agentRef);
            if (agent == null) return;
            var occurrence = alert.occurrence();
            var evaluationSubjectId = loc.subjectId;
            // AI alerts use their analysis title, or "AI alert" when there is none; other alerts
            // use the subject label, falling back to the subject id.
            var label = loc.type == AlertType.AI
                    ? (occurrence.aiAnalysis() == null ? "AI alert" : occurrence.aiAnalysis().title)
                    : agent.subjectLabels().getOrDefault(evaluationSubjectId, evaluationSubjectId);
            // The query matches any lower-cased substring of these joined fields, for example an
            // agent id or configuration id.
            var searchText = String.join(" ", label, evaluationSubjectId, occurrence.id(), agent.name(), agent.infrastructureName(), agentRef.agentId(), agentRef.infraName(), loc.configurationId, loc.origin.name()).toLowerCase(Locale.ROOT);
            var values = Map.of(
                    "severity", Set.of(summary.openingStatus().name()),
                    "acknowledgement", Set.of(occurrence.acknowledgedAt() == null ? "NEEDS_ACKNOWLEDGEMENT" : "ACKNOWLEDGED"),
                    "latestState", Set.of(alert.observedStatus().name()),
                    "infrastructureName", Set.of(agentRef.infraName()),
                    "tags", agent.tags());
            // The facets this occurrence fails; an empty list means it passes every filter.
            var failures = FACETS.stream().filter(facet -> !matches(facet, values.get(facet))).toList();
            var open = occurrence.closedAt() == null;
            // Facet counts cover only occurrences in the requested state and ignore the query and
            // the acknowledged filter. putIfAbsent lists every seen value, even at zero. Example:
            // with CRITICAL and tag A selected, a WARNING occurrence tagged A fails only severity,
            // so it adds one to WARNING in the severity facet but nothing to the tags facet.
            if (open == (request.state == AlertOccurrenceState.OPEN)) {
                // A facet value is counted if the occurrence matches every other facet
                for (var facet : FACETS) {
                    for (var value : values.get(facet)) {
                        facetCounts.get(facet).putIfAbsent(value, 0L);
                        if (failures.isEmpty() || failures.size() == 1 && failures.contains(facet)) {
                            facetCounts.get(facet).merge(value, 1L, Long::sum);
                        }
                    }
                }
            }
            if (!failures.isEmpty()) return;
            // Summary counts are taken before the query check, so a search does not change them.
            if (open) {
                response.summary.openCount++;
                if (occurrence.acknowledgedAt() == null) response.summary.needsAttentionCount++;
                else response.summary.acknowledgedCount++;
                if (summary.openingStatus() == LatestAlertEvaluation.ObservationStatus.CRITICAL) response.summary.criticalCount++;
                affected.add(agentRef);
                infrastructureCounts.merge(agentRef.infraName(), 1L, Long::sum);
            }
            if (!query.isEmpty() && !searchText.contains(query)) return;
            if (open) {
                response.openCount++;
                if (occurrence.acknowledgedAt() == null) response.needsAttentionCount++;
                else response.acknowledgedCount++;
            } else {
                response.closedCount++;
            }
            // Only the requested state continues to selection and paging; the counts above cover
            // both states.
            if (open != (request.state == AlertOccurrenceState.OPEN)) return;
            // Selectable ids ignore the acknowledged filter but require write permission on the
            // agent.
            if (response.selectableIds != null && agent.canWrite()) {
                response.selectableIds.get(occurrence.acknowledgedAt() == null ? "unacknowledged" : "acknowledged")
                        .add(occurrence.id());
            }
            // A non-null acknowledged keeps only occurrences whose acknowledged state equals it.
            if (request.acknowledged != null && request.acknowledged != (occurrence.acknowledgedAt() != null)) return;
            var cursor = new Cursor();
            cursor.id = occurrence.id();
            cursor.openedAt = occurrence.openedAt().toEpochMilli();
            cursor.value = switch (request.sortBy) {
                case OPENED -> "";
                case SUBJECT -> label.toLowerCase(Locale.ROOT);
                case AGENT -> agent.name().toLowerCase(Locale.ROOT);
                case INFRASTRUCTURE -> agent.infrastructureName().toLowerCase(Locale.ROOT);
                case SEVERITY -> String.valueOf(switch (summary.openingStatus()) {
                    case CRITICAL -> 3;
                    case WARNING -> 2;
                    case HEALTHY -> 1;
                    case UNKNOWN -> 0;
                });
                case STATE -> String.valueOf(switch (alert.observedStatus()) {
                    case CRITICAL -> 3;
                    case WARNING -> 2;
                    case HEALTHY -> 1;
                    case UNKNOWN -> 0;
                });
            };
            // On later pages, only entries strictly after the request cursor in the sort order are
            // kept.
            if (request.cursor != null && order.compare(cursor, request.cursor) <= 0) return;
            // The queue's reversed comparator puts the last candidate in sort order at its head,
            // so remove() evicts the worst one; with collectAll the queue is unbounded.
            candidates.add(new Candidate(summary, agentRef, label, cursor));
            // Keep one extra candidate to know whether a next page exists
            if (!collectAll && candidates.size() > PAGE_SIZE + 1) candidates.remove();
        }

        /**
         * An empty selection matches everything; otherwise at least one of the values must be
         * selected.
         */
        private boolean matches(String facet, Set<String> values) {
            return selected.get(facet).isEmpty() || !Collections.disjoint(selected.get(facet), values);
        }

        /**
         * Sorts the retained candidates into request order and returns the first PAGE_SIZE, or all
         * of them when collecting everything.
         */
        List<Candidate> page() {
            return candidates.stream().sorted(Comparator.comparing(Candidate::cursor, order)).limit(collectAll ? Long.MAX_VALUE : PAGE_SIZE).toList();
        }

        /**
         * The most affected infrastructure has the highest open count, with ties going to the
         * smallest infrastructure name. Its display name and type come from the first agent
         * context found for that infrastructure.
         */
        Response response() {
            response.summary.affectedAgents = affected.size();
            infrastructureCounts.entrySet().stream().min(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey())).ifPresent(entry -> {
                var agent = agents.entrySet().stream().filter(item -> item.getKey().infraName().equals(entry.getKey())).findFirst().orElseThrow().getValue();
                response.summary.mostAffectedInfrastructure = agent.infrastructureName();
                response.summary.mostAffectedInfrastructureType = agent.infrastructureType();
                response.summary.mostAffectedInfrastructureCount = entry.getValue();
            });
            // Options are sorted by count, highest first, then by label.
            for (var facet : FACETS) {
                response.facets.put(facet, facetCounts.get(facet).entrySet().stream().map(entry -> {
                    var option = new FacetOption();
                    option.value = entry.getKey();
                    option.count = entry.getValue();
                    option.label = facetLabel(facet, entry.getKey());
                    return option;
                }).sorted(Comparator.<FacetOption>comparingLong(option -> option.count).reversed().thenComparing(option -> option.label)).toList());
            }
            // 101 retained candidates mean more exist, so the cursor of the 100th row is returned;
            // the next request keeps only entries after it.
            if (!collectAll && candidates.size() > PAGE_SIZE) {
                response.nextCursor = page().get(PAGE_SIZE - 1).cursor();
            }
            return response;
        }

        /**
         * Infrastructure values are shown by display name, falling back to the raw name. Status
         * and acknowledgement values get readable labels, and anything else is shown as it is.
         */
        private String facetLabel(String facet, String value) {
            if (facet.equals("infrastructureName")) {
                return agents.entrySet().stream().filter(agent -> agent.getKey().infraName().equals(value)).findFirst()
                        .map(agent -> agent.getValue().infrastructureName()).orElse(value);
            }
            if (facet.equals("tags")) return value.equals(NO_TAGS) ? "No tags" : value;
            return switch (value) {
                case "CRITICAL" -> "Critical";
                case "WARNING" -> "Warning";
                case "HEALTHY" -> "Healthy";
                case "UNKNOWN" -> "Unknown";
                case "ACKNOWLEDGED" -> "Acknowledged";
                case "NEEDS_ACKNOWLEDGEMENT" -> "Needs acknowledgement";
                default -> value;
            };
        }
    }
}
