/*
 * Builds paged lists of alert configurations from four origins: the global alerting settings,
 * infrastructures, agents and agent scopes. It also lists, for one configuration, each agent
 * location where it applies, with that location's latest saved evaluation. Each `list` overload
 * collects `Row` objects inside a read transaction and hands them to `page`. `page` filters, sorts
 * and splits the rows into local and inherited lists by the viewed origin, then cuts pages of 25.
 * Only the rows on the returned pages then get write permission, readable mitigations and
 * evaluation counts, which `populateLatestEvaluations` fills by walking readable agents and
 * matching resolved configurations back to rows by `ResolvedAlertLoc`.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentReviewService;
import com.daltetra.dip.mira.MiraAgentScopeMatcher;
import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.MiraScopedAgentResolver;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is the injected collaborators and the static logger, so calls
 * share nothing between requests.
 */
@Service
public class MiraEstateAlertConfigurationsService {
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraAgentReviewService agentReviewService;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private AlertConfigurationService configurationService;
    @Autowired private AlertConfigurationResolutionService configurationResolutionService;
    @Autowired private MiraAgentScopesService scopesService;
    @Autowired private MiraScopedAgentResolver scopedAgentResolver;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;
    @Autowired private AlertingStateRepository repository;

    /**
     * One listed configuration plus where it is defined. infrastructureName is set for INFRA and
     * AGENT rows, agentId only for AGENT rows, and scopeId only for SCOPE rows, assigned after
     * append has built them.
     */
    @UIModel
    public static class Row {
        public AlertConfiguration configuration;
        public AlertConfigurationOriginType origin;
        @UINullable public String infrastructureName;
        @UINullable public String agentId;
        @UINullable public String scopeId;
        public String originLabel;
        public String metricLabel;
        public String metricUnit;
        /**
         * Computed only for rows that end up on a returned page; every other row keeps false.
         */
        public boolean canWrite;
        /**
         * Epoch milliseconds of the newest saved evaluation among the agent locations this row
         * applies to; stays null when none of them has an evaluation.
         */
        @UINullable public Long lastEvaluatedAt;
        /**
         * One count per applicable agent location, keyed by observed status; a location with no
         * saved evaluation is counted under UNKNOWN.
         */
        public Map<LatestAlertEvaluation.ObservationStatus, Integer> latestEvaluationCounts = new EnumMap<>(LatestAlertEvaluation.ObservationStatus.class);
        /**
         * Counted only for saved evaluations that carry an unknown reason, so these totals can be
         * lower than the UNKNOWN entry above.
         */
        public Map<LatestAlertEvaluation.UnknownReason, Integer> unknownEvaluationCounts = new EnumMap<>(LatestAlertEvaluation.UnknownReason.class);
    }

    /**
     * Both page numbers are zero-based and are clamped in page. sortBy accepts "origin", "metric"
     * or "enabled", and any other value sorts by name. Null origin or configurationId means no
     * filter on that field, and viewOrigin decides which rows count as local.
     */
    @UIModel
    public static class PageRequest {
        public int page;
        public int inheritedPage;
        public String query = "";
        public String sortBy = "name";
        public boolean ascending = true;
        public boolean excludeScope;
        @UINullable public AlertConfigurationOriginType origin;
        @UINullable public String configurationId;
        public AlertConfigurationOriginType viewOrigin = AlertConfigurationOriginType.GLOBAL;
        @UINullable public String viewScopeId;
    }

    /**
     * total and inheritedTotal count the rows left after filtering and before paging. page and
     * inheritedPage echo the clamped page numbers.
     */
    @UIModel
    public static class Page {
        public List<Row> rows = new ArrayList<>();
        public List<Row> inheritedRows = new ArrayList<>();
        public int total;
        public int inheritedTotal;
        public int page;
        public int inheritedPage;
    }

    /**
     * agent and infrastructure hold display names, falling back to the id when the display name is
     * blank.
     */
    @UIModel
    public static class EvaluationRow {
        public MiraAlertsService.ApplicableAlertConfiguration result;
        public String agent;
        public String infrastructure;
    }

    /**
     * total counts every matching applicable location, not only those on this page. page is the
     * requested page floored at zero and is not clamped against total.
     */
    @UIModel
    public static class EvaluationPage {
        public List<EvaluationRow> rows = new ArrayList<>();
        public int total;
        public int page;
    }

    /**
     * Estate-wide list. Global rows come first. Each infrastructure then adds its own rows when it
     * is readable, followed by the rows of its readable agents, and every scope with
     * configurations comes last. page re-sorts everything afterwards. No scope, infrastructure or
     * agent is passed on, so evaluation counts cover all readable agents.
     */
    public Page list(AuthCtx authCtx, PageRequest request) throws Exception {
        List<Row> rows = new ArrayList<>();
        try (var t = transactionService.beginRead()) {
            MiraSettings settings = settingsService.getSettingsUnsafe_AutoTXN();
            MiraGlobalAlertingSettings globalAlertingSettings = settingsService.getGlobalAlertingSettings_AutoTXN();
            if (!globalAlertingSettings.alertConfigurations.isEmpty()) {
                // Metrics listed with no infrastructure and no agent are used to label global and
                // scope configurations.
                var globalMetrics = indexMetrics(configurationService.listMetrics(settings, null, null));
                append(rows, globalAlertingSettings.alertConfigurations, AlertConfigurationOriginType.GLOBAL, null, null, "Universal", globalMetrics);
            }
            for (AbstractMiraInfra infrastructure : infrasDAO.list()) {
                if (permissionsService.getInfraPermissions(authCtx, infrastructure).read
                        && !infrastructure.alertConfigurations.isEmpty()) {
                    var infrastructureMetrics = indexMetrics(configurationService.listMetrics(settings, infrastructure, null));
                    append(rows, infrastructure.alertConfigurations, AlertConfigurationOriginType.INFRA, infrastructure.name, null,
                            StringUtils.defaultIfBlank(infrastructure.displayName, infrastructure.name), infrastructureMetrics);
                }
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infrastructure.name)) {
                    // The emptiness test runs first, so agents without configurations never reach
                    // the permission lookup.
                    if (!agent.alertConfigurations.isEmpty() && permissionsService.getAgentPermissions(authCtx, infrastructure, agent).read) {
                        // The agent is loaded again with getMandatory, and its configurations and
                        // metrics are read from that object.
                        agent = agentsDAO.getMandatory(infrastructure.name, agent.id);
                        var agentMetrics = indexMetrics(configurationService.listMetrics(settings, infrastructure, agent));
                        append(rows, agent.alertConfigurations, AlertConfigurationOriginType.AGENT, infrastructure.name, agent.id,
                                StringUtils.defaultIfBlank(agent.displayName, agent.id), agentMetrics);
                    }
                }
            }
            for (MiraAgentScope scope : scopesService.list()) {
                if (scope.alertConfigurations != null && !scope.alertConfigurations.isEmpty()) {
                    // append does not know the scope id, so the rows it adds from this index on
                    // are tagged afterwards. The subList view edits those same Row objects.
                    int start = rows.size();
                    append(rows, scope.alertConfigurations, AlertConfigurationOriginType.SCOPE, null, null, scope.name,
                            indexMetrics(configurationService.listMetrics(settings, null, null)));
                    rows.subList(start, rows.size()).forEach(row -> row.scopeId = scope.id);
                }
            }
        }
        return page(authCtx, rows, request, null, null, null);
    }

    /**
     * Scope view. It lists the scope's readable agents, optionally narrowed to one infrastructure
     * and agent, then adds global rows, the scope's own rows, and the rows of each infrastructure
     * and agent among those agents. The scope, infra and agent arguments are passed on so
     * evaluation counts use the same narrowing.
     */
    public Page list(AuthCtx authCtx, String scopeId, String infraName, String agentId, PageRequest request) throws Exception {
        var resolvedAgents = scopedAgentResolver.resolveReadable(authCtx, scopeId).stream()
                .filter(resolved -> infraName == null || infraName.equals(resolved.infrastructure().name))
                .filter(resolved -> agentId == null || agentId.equals(resolved.agent().id))
                .toList();
        List<Row> rows = new ArrayList<>();
        try (var t = transactionService.beginRead()) {
            MiraAgentScope scope = scopesService.get(scopeId);
            MiraSettings settings = settingsService.getSettingsUnsafe_AutoTXN();
            MiraGlobalAlertingSettings globalAlertingSettings = settingsService.getGlobalAlertingSettings_AutoTXN();
            // Global rows appear only when at least one agent survives the narrowing; otherwise
            // this view shows no global configurations.
            if (!resolvedAgents.isEmpty() && !globalAlertingSettings.alertConfigurations.isEmpty()) {
                append(rows, globalAlertingSettings.alertConfigurations, AlertConfigurationOriginType.GLOBAL, null, null, "Universal", indexMetrics(configurationService.listMetrics(settings, null, null)));
            }
            // With an infrastructure filter, the scope's own rows are shown only if the filter
            // still leaves some agents in the scope.
            if (infraName == null || !resolvedAgents.isEmpty()) {
                if (scope.alertConfigurations != null && !scope.alertConfigurations.isEmpty()) {
                    int start = rows.size();
                    append(rows, scope.alertConfigurations, AlertConfigurationOriginType.SCOPE, null, null, scope.name,
                            indexMetrics(configurationService.listMetrics(settings, null, null)));
                    rows.subList(start, rows.size()).forEach(row -> row.scopeId = scope.id);
                }
            }
            Set<String> seenInfrastructures = new HashSet<>();
            for (var resolved : resolvedAgents) {
                AbstractMiraInfra infrastructure = resolved.infrastructure();
                KnownAgent agent = resolved.agent();
                // Set.add returns false on repeats, so each infrastructure adds its rows once even
                // when several resolved agents share it. It is marked as seen even when it has no
                // configurations.
                if (seenInfrastructures.add(infrastructure.name) && !infrastructure.alertConfigurations.isEmpty()) {
                    // The loop variable is replaced by the freshly loaded infrastructure, which
                    // the agent branch below then also uses.
                    infrastructure = infrasDAO.getMandatory(infrastructure.name);
                    append(rows, infrastructure.alertConfigurations, AlertConfigurationOriginType.INFRA, infrastructure.name, null,
                            StringUtils.defaultIfBlank(infrastructure.displayName, infrastructure.name),
                            indexMetrics(configurationService.listMetrics(settings, infrastructure, null)));
                }
                if (!agent.alertConfigurations.isEmpty()) {
                    agent = agentsDAO.getMandatory(infrastructure.name, agent.id);
                    append(rows, agent.alertConfigurations, AlertConfigurationOriginType.AGENT, infrastructure.name, agent.id,
                            StringUtils.defaultIfBlank(agent.displayName, agent.id),
                            indexMetrics(configurationService.listMetrics(settings, infrastructure, agent)));
                }
            }
        }
        return page(authCtx, rows, request, scopeId, infraName, agentId);
    }

    /**
     * Infrastructure view, optionally for one agent. It adds global rows, the infrastructure's
     * rows and the agent rows, and each scope that matches at least one readable agent is listed
     * once.
     */
    public Page list(AuthCtx authCtx, String infraName, String agentId, PageRequest request) throws Exception {
        List<Row> rows = new ArrayList<>();
        try (var t = transactionService.beginRead()) {
            MiraSettings settings = settingsService.getSettingsUnsafe_AutoTXN();
            MiraGlobalAlertingSettings globalAlertingSettings = settingsService.getGlobalAlertingSettings_AutoTXN();
            AbstractMiraInfra infrastructure = infrasDAO.getMandatory(infraName);
            if (!globalAlertingSettings.alertConfigurations.isEmpty()) {
                append(rows, globalAlertingSettings.alertConfigurations, AlertConfigurationOriginType.GLOBAL, null, null, "Universal", indexMetrics(configurationService.listMetrics(settings, null, null)));
            }
            if (!infrastructure.alertConfigurations.isEmpty()) {
                append(rows, infrastructure.alertConfigurations, AlertConfigurationOriginType.INFRA, infraName, null,
                        StringUtils.defaultIfBlank(infrastructure.displayName, infraName), indexMetrics(configurationService.listMetrics(settings, infrastructure, null)));
            }
            // With an agentId only that agent is considered, and getMandatoryUnsafe is used to
            // load it.
            List<KnownAgent> agents = agentId == null ? agentsDAO.listForInfraUnsafe(infraName)
                    : List.of(agentsDAO.getMandatoryUnsafe(infraName, agentId));
            Set<String> seenScopes = new HashSet<>();
            // Snapshot of each scope's id, name, matcher and configurations, used for matching the
            // agents below.
            var scopeAlertConfigurations = configurationResolutionService.snapshotScopeAlertConfigurations_T();
            for (KnownAgent agent : agents) {
                // An unreadable agent contributes neither its own rows nor the scopes it matches.
                if (!permissionsService.getAgentPermissions(authCtx, infrastructure, agent).read) continue;
                for (var scope : scopeAlertConfigurations) {
                    // Checking seenScopes first skips running matchers for scopes already listed.
                    if (!seenScopes.contains(scope.scopeId()) && scope.matcher().test(new MiraAgentScopeMatcher.AgentContext(infrastructure, agent))) {
                        seenScopes.add(scope.scopeId());
                        int start = rows.size();
                        append(rows, scope.configurations(), AlertConfigurationOriginType.SCOPE, null, null, scope.scopeName(),
                                indexMetrics(configurationService.listMetrics(settings, null, null)));
                        rows.subList(start, rows.size()).forEach(row -> row.scopeId = scope.scopeId());
                    }
                }
                // Scope matching happens before this skip, so an agent without configurations of
                // its own still brings in the scopes it matches.
                if (agent.alertConfigurations.isEmpty()) continue;
                agent = agentsDAO.getMandatory(infraName, agent.id);
                append(rows, agent.alertConfigurations, AlertConfigurationOriginType.AGENT, infraName, agent.id, StringUtils.defaultIfBlank(agent.displayName, agent.id), indexMetrics(configurationService.listMetrics(settings, infrastructure, agent)));
            }
        }
        return page(authCtx, rows, request, null, infraName, agentId);
    }

    /**
     * Shared tail of all list overloads: name review metrics, filter, sort, split into local and
     * inherited, page, then enrich only the rows on the returned pages. scopeId, infraName and
     * agentId only narrow which agents are walked for evaluation counts.
     */
    private Page page(AuthCtx authCtx, List<Row> rows, PageRequest request, String scopeId, String infraName, String agentId) throws Exception {
        // Runs before filtering so the text search matches review names rather than raw review
        // ids.
        populateReviewNames(authCtx, rows);
        // A blank or null query becomes the empty string, which every haystack contains, so no
        // text filtering happens.
        String query = StringUtils.defaultString(request.query).trim().toLowerCase(Locale.ROOT);
        // A row is removed when its origin or configuration id differs from a requested one. SCOPE
        // rows are removed when excludeScope is set or the view origin is INFRA. A row also goes
        // when the query is missing from its lowercased name, description, metric label, subject
        // id, origin label and infrastructure name joined by spaces.
        rows.removeIf(row -> (request.origin != null && row.origin != request.origin)
                || (request.configurationId != null && !request.configurationId.equals(row.configuration.id))
                || ((request.excludeScope || request.viewOrigin == AlertConfigurationOriginType.INFRA) && row.origin == AlertConfigurationOriginType.SCOPE)
                || !(row.configuration.name + " " + StringUtils.defaultString(row.configuration.description)
                        + " " + row.metricLabel + " " + row.configuration.subjectId + " "
                        + row.originLabel + " " + StringUtils.defaultString(row.infrastructureName))
                        .toLowerCase(Locale.ROOT).contains(query));
        // The sort key is chosen from sortBy and compared case-insensitively. For "enabled" the
        // key is "false" or "true", so ascending order puts disabled configurations first.
        var comparator = Comparator.<Row, String>comparing(row -> StringUtils.defaultString(switch (request.sortBy) {
                    case "origin" -> row.originLabel;
                    case "metric" -> row.metricLabel;
                    case "enabled" -> Boolean.toString(row.configuration.enabled);
                    default -> row.configuration.name;
                }), String.CASE_INSENSITIVE_ORDER);
        if (!request.ascending) comparator = comparator.reversed();
        // The tie-breaker keeps a stable order regardless of the sort direction
        rows.sort(comparator.thenComparing(row -> row.origin + "/" + row.scopeId + "/" + row.infrastructureName + "/" + row.agentId + "/" + row.configuration.id));
        Page result = new Page();
        var local = new ArrayList<Row>();
        var inherited = new ArrayList<Row>();
        for (Row row : rows) {
            // Local versus inherited by view. A GLOBAL view treats everything as local. A SCOPE
            // view keeps only rows of viewScopeId local. An INFRA view keeps infrastructure and
            // agent rows local, so global rows become inherited. An AGENT view keeps only agent
            // rows local.
            boolean local_ = switch (request.viewOrigin) {
                case GLOBAL -> true;
                case SCOPE -> row.origin == AlertConfigurationOriginType.SCOPE && Objects.equals(row.scopeId, request.viewScopeId);
                case INFRA -> row.origin == AlertConfigurationOriginType.INFRA || row.origin == AlertConfigurationOriginType.AGENT;
                case AGENT -> row.origin == AlertConfigurationOriginType.AGENT;
            };
            (local_ ? local : inherited).add(row);
        }
        result.total = local.size();
        result.inheritedTotal = inherited.size();
        // Clamps to the last existing page. With 60 rows, (60 - 1) / 25 = 2, so a request for page
        // 5 returns page 2. With 0 rows, integer division gives 0, so the page is 0 and the
        // sublist below is empty.
        result.page = Math.min(Math.max(0, request.page), Math.max(0, (result.total - 1) / 25));
        result.inheritedPage = Math.min(Math.max(0, request.inheritedPage), Math.max(0, (result.inheritedTotal - 1) / 25));
        // Page 2 of 60 rows takes subList(50, 60). Each page holds 25 rows, a size repeated in the
        // lines above and below.
        result.rows.addAll(local.subList(result.page * 25, Math.min(result.total, (result.page + 1) * 25)));
        result.inheritedRows.addAll(inherited.subList(result.inheritedPage * 25, Math.min(result.inheritedTotal, (result.inheritedPage + 1) * 25)));
        // Enrichment runs only on the rows being returned, from both lists, which keeps
        // permission, mitigation and evaluation lookups to at most 50 rows.
        var selected = new ArrayList<>(result.rows);
        selected.addAll(result.inheritedRows);
        try (var t = transactionService.beginRead()) {
            for (Row row : selected) {
                // Admins may write every row. Otherwise global rows are never writable, and scope
                // rows need a DSSAuthCtx allowed to manage agent management scopes. Infrastructure
                // and agent rows use the write permission of the reloaded objects.
                row.canWrite = authCtx.isAdmin() || switch (row.origin) {
                    case GLOBAL -> false;
                    case SCOPE -> authCtx instanceof DSSAuthCtx dss && dss.getPermissions().mayManageAgentManagementScopes();
                    case INFRA -> permissionsService.getInfraPermissions(authCtx, infrasDAO.getMandatoryUnsafe(row.infrastructureName)).write;
                    case AGENT -> permissionsService.getAgentPermissions(authCtx, infrasDAO.getMandatoryUnsafe(row.infrastructureName),
                            agentsDAO.getMandatoryUnsafe(row.infrastructureName, row.agentId)).write;
                };
            }
        }
        // The same map is handed to every mitigation lookup for the selected rows.
        Map<String, KnownAgent> readableAgents = new HashMap<>();
        for (Row row : selected) {
            // The result is assigned on the configuration object the row holds.
            row.configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(
                    authCtx, row.configuration, readableAgents);
        }
        populateLatestEvaluations(authCtx, selected, scopeId, infraName, agentId);
        return result;
    }

    /**
     * Configurations whose subject refers to an agent review get that review's name as metric
     * label. The names come from one batched call, and the review id is used when no name comes
     * back.
     */
    private void populateReviewNames(AuthCtx authCtx, List<Row> rows) throws Exception {
        Map<MiraAgentReviewService.ReviewId, String> names = agentReviewService.getReviewNames_NT(authCtx,
                rows.stream().map(row -> AlertConfiguration.agentReviewReference(row.configuration.subjectId))
                        .filter(Objects::nonNull).toList());
        for (Row row : rows) {
            KnownAgent.AgentReviewReference review = AlertConfiguration.agentReviewReference(row.configuration.subjectId);
            if (review != null) {
                row.metricLabel = names.getOrDefault(new MiraAgentReviewService.ReviewId(review.projectKey, review.agentReviewId), review.agentReviewId);
            }
        }
    }

    /**
     * For one configuration, identified by origin and id plus the defining scope for SCOPE origin,
     * lists each location where it applies on readable agents. Agents can be narrowed by a viewed
     * scope, infrastructure, agent and a text search on agent and infrastructure names. Each row
     * carries the location's latest saved evaluation.
     */
    public EvaluationPage listEvaluations(AuthCtx authCtx, AlertConfigurationOriginType origin, String configurationId,
            @Nullable String configurationScopeId, @Nullable String scopeId, @Nullable String infraName,
            @Nullable String agentId, int page, String query) throws Exception {
        EvaluationPage result = new EvaluationPage();
        result.page = Math.max(0, page);
        String search = StringUtils.defaultString(query).trim().toLowerCase(Locale.ROOT);
        // configurationScopeId must be present exactly when origin is SCOPE; either mismatch
        // returns an empty page.
        if (origin == AlertConfigurationOriginType.SCOPE && configurationScopeId == null) return result;
        if (origin != AlertConfigurationOriginType.SCOPE && configurationScopeId != null) return result;
        MiraSettings settings;
        List<AlertConfiguration> sharedConfigurations;
        Predicate<MiraAgentScopeMatcher.AgentContext> matchesSelectedScopes;
        try (var t = transactionService.beginRead()) {
            settings = settingsService.getSettingsUnsafe_AutoTXN();
            MiraGlobalAlertingSettings globalAlertingSettings = settingsService.getGlobalAlertingSettingsUnsafe_AutoTXN();
            // Without a viewed scope every agent passes this filter.
            var scopeFilter = scopeId == null ? (Predicate<MiraAgentScopeMatcher.AgentContext>) context -> true
                    : scopesService.compileMatcher(scopeId);
            if (origin == AlertConfigurationOriginType.SCOPE) {
                MiraAgentScope scope = scopesService.getUnsafe(configurationScopeId);
                sharedConfigurations = scope.alertConfigurations;
                // When a scope's configuration is viewed from another scope, agents must match
                // both scopes; when the two are equal the one matcher suffices. An invalid
                // defining scope yields an empty page.
                if (!Objects.equals(scopeId, configurationScopeId)) {
                    try {
                        scopeFilter = scopeFilter.and(scopesService.compileMatcher(configurationScopeId));
                    } catch (IllegalArgumentException invalidScope) {
                        return result;
                    }
                }
            } else {
                // INFRA and AGENT configurations are not shared, so the list is empty here and
                // each agent's own list is searched later.
                sharedConfigurations = origin == AlertConfigurationOriginType.GLOBAL
                        ? globalAlertingSettings.alertConfigurations : List.of();
            }
            matchesSelectedScopes = scopeFilter;
        }
        AlertConfiguration matchingSharedConfiguration = null;
        // The loop does not stop at the first match, so with duplicate ids the last configuration
        // is kept.
        for (AlertConfiguration configuration : sharedConfigurations) {
            if (configurationId.equals(configuration.id)) {
                matchingSharedConfiguration = configuration;
            }
        }
        // Shared origins return early when the id is not found, before any agent is walked.
        if ((origin == AlertConfigurationOriginType.GLOBAL || origin == AlertConfigurationOriginType.SCOPE)
                && matchingSharedConfiguration == null) return result;
        // Insertion order keeps rows in the order the agents are walked.
        Map<ResolvedAlertLoc, EvaluationRow> rowsByLoc = new LinkedHashMap<>();
        // Holds, per configuration id, the JSON.deepCopy result that carries the readable
        // mitigations. Only one id is used in this method, so it holds at most one entry and
        // mitigations load once.
        Map<String, AlertConfiguration> readableConfigurations = new HashMap<>();
        Map<String, KnownAgent> readableAgents = new HashMap<>();
        agentsService.forEachReadableAgent(authCtx, infraName, agentId, (infrastructure, agent, permissions) -> {
            if (!matchesSelectedScopes.test(new MiraAgentScopeMatcher.AgentContext(infrastructure, agent))) {
                return;
            }
            // Shared origins reuse the list found above, while INFRA and AGENT origins search the
            // walked infrastructure's or agent's own configurations.
            List<AlertConfiguration> ownedConfigurations = switch (origin) {
                case GLOBAL, SCOPE -> sharedConfigurations;
                case INFRA -> infrastructure.alertConfigurations;
                case AGENT -> agent.alertConfigurations;
            };
            AlertConfiguration configuration = null;
            for (AlertConfiguration current : ownedConfigurations) {
                if (configurationId.equals(current.id)) {
                    configuration = current;
                }
            }
            if (configuration == null) return;
            // The resolution may return several applicable entries for one agent, each becoming
            // its own row. An empty result means this agent contributes nothing and is not
            // counted.
            var applicableConfigurations = configurationResolutionService.findApplicableConfigurationsForRule(
                    settings, infrastructure, agent, configuration, origin, configurationScopeId);
            if (applicableConfigurations.isEmpty()) return;
            String agentName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
            String infrastructureName = StringUtils.defaultIfBlank(infrastructure.displayName, infrastructure.name);
            // The search is tested only after applicability and only against display names and
            // ids. The empty search string matches every agent.
            if (!(agentName + " " + agent.id + " " + infrastructureName + " " + infrastructure.name)
                    .toLowerCase(Locale.ROOT).contains(search)) {
                return;
            }
            for (var applicable : applicableConfigurations) {
                // total grows for every applicable entry, but only indexes inside the requested
                // page are built. Page 1 keeps indexes 25 to 49. The long arithmetic keeps large
                // page numbers from overflowing int.
                int index = result.total++;
                if (index < result.page * 25L || index >= (result.page + 1L) * 25L) continue;
                if (!readableConfigurations.containsKey(configurationId)) {
                    AlertConfiguration readableConfiguration = JSON.deepCopy(configuration);
                    readableConfiguration.associatedMitigations =
                            riskAlertAssociationService.loadReadableAssociatedMitigations(
                                    authCtx, readableConfiguration, readableAgents);
                    readableConfigurations.put(configurationId, readableConfiguration);
                }
                ResolvedAlertLoc loc = applicable.locForAgent(infrastructure.name, agent.id);
                EvaluationRow row = new EvaluationRow();
                row.agent = agentName;
                row.infrastructure = infrastructureName;
                // The evaluation is null here and is filled in after the batched repository lookup
                // below.
                row.result = new MiraAlertsService.ApplicableAlertConfiguration(
                        readableConfigurations.get(configurationId), loc, null);
                rowsByLoc.put(loc, row);
            }
        });
        // When nothing falls on the requested page, the repository is not queried.
        if (rowsByLoc.isEmpty()) return result;
        // One batched query for every location on the page. Collectors.toMap throws if two
        // evaluations share a location.
        List<LatestAlertEvaluation> savedEvaluations = repository.listLatestEvaluations(rowsByLoc.keySet());
        Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc = savedEvaluations.stream()
                .collect(Collectors.toMap(LatestAlertEvaluation::loc, Function.identity()));
        for (var entry : rowsByLoc.entrySet()) {
            ResolvedAlertLoc loc = entry.getKey();
            // toLatestEvaluation receives null for locations that have no saved evaluation.
            MiraAlertsService.LatestEvaluation latestEvaluation = MiraAlertsService.toLatestEvaluation(evaluationsByLoc.get(loc));
            rowsByLoc.get(loc).result = new MiraAlertsService.ApplicableAlertConfiguration(
                    entry.getValue().result.configuration(), loc, latestEvaluation);
        }
        result.rows.addAll(rowsByLoc.values());
        return result;
    }

    /**
     * Rows are keyed by a location that names only their defining origin. Each readable agent in
     * the narrowed set is resolved to the configurations that apply to it, and each match is
     * mapped back to its row. The agent-specific evaluation is then added to that row's counts and
     * newest timestamp.
     */
    private void populateLatestEvaluations(AuthCtx authCtx, List<Row> rows, @Nullable String scopeId,
            @Nullable String infraName, @Nullable String agentId) throws Exception {
        if (rows.isEmpty()) return;
        Map<ResolvedAlertLoc, Row> rowsByOrigin = new HashMap<>();
        for (Row row : rows) {
            // A row whose key cannot be built is logged and left without evaluation counts.
            try {
                rowsByOrigin.put(new ResolvedAlertLoc(row.configuration.id, row.origin, row.configuration.subjectId,
                        row.scopeId, row.infrastructureName, row.agentId), row);
            } catch (Exception e) {
                logger.warnV(e, "Failed to index row %s", JSON.log(row));
            }
        }
        MiraSettings settings;
        MiraGlobalAlertingSettings globalAlertingSettings;
        List<AlertConfigurationResolutionService.ScopeAlertConfigurations> scopeAlertConfigurations;
        Predicate<MiraAgentScopeMatcher.AgentContext> matcher;
        try (var t = transactionService.beginRead()) {
            settings = settingsService.getSettingsUnsafe_AutoTXN();
            globalAlertingSettings = settingsService.getGlobalAlertingSettingsUnsafe_AutoTXN();
            // These snapshots are taken inside the transaction and used later, while agents are
            // walked outside it.
            scopeAlertConfigurations = configurationResolutionService.snapshotScopeAlertConfigurationsUnsafe_T();
            matcher = scopeId == null ? context -> true : scopesService.compileMatcher(scopeId);
        }
        // Only evaluations of configurations on the selected rows are kept, which keeps the map
        // small.
        Set<String> configurationIds = rows.stream().map(row -> row.configuration.id).collect(Collectors.toSet());
        // The repository query is narrowed by infrastructure and agent only. Scope narrowing
        // happens through the matcher during the agent walk.
        Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluations = listLatestEvaluations(infraName, agentId).stream()
                .filter(evaluation -> configurationIds.contains(evaluation.loc().configurationId))
                .collect(Collectors.toMap(LatestAlertEvaluation::loc, Function.identity()));
        agentsService.forEachReadableAgent(authCtx, infraName, agentId, (infrastructure, agent, permissions) -> {
            if (!matcher.test(new MiraAgentScopeMatcher.AgentContext(infrastructure, agent))) return;
            for (var applicable : configurationResolutionService.findApplicableConfigurations(settings,
                    globalAlertingSettings, infrastructure, agent, scopeAlertConfigurations)) {
                // The key is rebuilt the way rows are keyed: infrastructure name only for INFRA
                // and AGENT, agent id only for AGENT. A global configuration applying to agent a1
                // on infrastructure prod therefore finds the row keyed with null infrastructure
                // and agent.
                Row row = rowsByOrigin.get(new ResolvedAlertLoc(applicable.configuration().id, applicable.origin(),
                        applicable.configuration().subjectId, applicable.scopeId(),
                        applicable.origin() == AlertConfigurationOriginType.INFRA
                                        || applicable.origin() == AlertConfigurationOriginType.AGENT
                                ? infrastructure.name
                                : null,
                        applicable.origin() == AlertConfigurationOriginType.AGENT ? agent.id : null));
                // Configurations applying to this agent that are not on the selected rows are
                // skipped.
                if (row == null) continue;
                // Saved evaluations are keyed per agent location, unlike the origin-level row key
                // used above.
                LatestAlertEvaluation evaluation = evaluations.get(applicable.locForAgent(infrastructure.name, agent.id));
                row.latestEvaluationCounts.merge(evaluation == null
                        ? LatestAlertEvaluation.ObservationStatus.UNKNOWN
                        : evaluation.observedStatus(), 1, Integer::sum);
                if (evaluation != null) {
                    if (evaluation.unknownReason() != null) {
                        row.unknownEvaluationCounts.merge(evaluation.unknownReason(), 1, Integer::sum);
                    }
                    long evaluatedAt = evaluation.evaluatedAt().toEpochMilli();
                    // Only a strictly newer evaluation replaces the stored timestamp, so
                    // lastEvaluatedAt ends as the maximum.
                    if (row.lastEvaluatedAt != null && evaluatedAt <= row.lastEvaluatedAt) continue;
                    row.lastEvaluatedAt = evaluatedAt;
                }
            }
        });
    }

    /**
     * Picks the narrowest repository query: one agent, one infrastructure, or all agents. An
     * agentId without infraName falls through to the estate-wide query.
     */
    private List<LatestAlertEvaluation> listLatestEvaluations(@Nullable String infraName, @Nullable String agentId) throws Exception {
        return infraName != null && agentId != null
                ? repository.listLatestEvaluationsForAgent(new AgentRef(infraName, agentId))
                : infraName != null ? repository.listAgentLatestEvaluations(infraName) : repository.listAgentLatestEvaluations();
    }

    /**
     * Metrics are keyed by metric id; when two share an id, the first one listed is kept.
     */
    private static Map<String, AlertConfigurationService.ConfigurableMetric> indexMetrics(List<AlertConfigurationService.ConfigurableMetric> metrics) {
        return metrics.stream().collect(Collectors.toMap(metric -> metric.metric().id(), Function.identity(), (first, ignored) -> first));
    }

    /**
     * Builds one Row per configuration and appends them in list order. The metric label is the
     * review id for review subjects, else the metric's label, else the raw subject id. The unit is
     * empty when the metric is unknown, and scopeId and the evaluation fields keep their defaults.
     */
    private static void append(List<Row> rows, List<AlertConfiguration> configurations, AlertConfigurationOriginType origin, String infrastructureName, String agentId, String originLabel, Map<String, AlertConfigurationService.ConfigurableMetric> metrics) {
        for (AlertConfiguration configuration : configurations) {
            AlertConfigurationService.ConfigurableMetric metric = metrics.get(configuration.subjectId);
            Row row = new Row();
            row.configuration = configuration;
            row.origin = origin;
            row.infrastructureName = infrastructureName;
            row.agentId = agentId;
            row.originLabel = originLabel;
            KnownAgent.AgentReviewReference review = AlertConfiguration.agentReviewReference(configuration.subjectId);
            row.metricLabel = review != null ? review.agentReviewId : metric == null ? configuration.subjectId : metric.metric().label();
            row.metricUnit = metric == null ? "" : metric.unit();
            rows.add(row);
        }
    }

    /**
     * Used only to log rows whose evaluation key could not be built.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.mira.alerting");
}
