/*
 * Works out which alert configurations apply to one agent on one infrastructure and turns them
 * into validated forms that can be evaluated. Rules are gathered in a fixed order: global
 * settings, then the infrastructure, then each agent scope whose compiled criteria match the
 * agent, then the agent itself. A rule is kept only when its subject is among the metric ids the
 * catalog lists for that agent. Business rules defined above the agent level are expanded to the
 * agent's own KPIs. resolveApplicableConfigurations then sorts each kept entry into enabled,
 * disabled or invalid, and builds either an agent-review or a time-bucketed metric snapshot.
 * Single-rule lookups by ResolvedAlertLoc run the same filtering on one rule and keep the
 * candidate whose loc matches.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraAgentScopeMatcher;
import com.daltetra.dip.mira.MiraAgentScopesDAO;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Suppliers;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are its injected collaborators, the logger and the breach-limit
 * supplier; each call builds its own lists and sets.
 */
@Service
public class AlertConfigurationResolutionService {
    /**
     * Field-injected, unlike the constructor collaborators, and read only by the _T entry points;
     * the other public lookups take global settings as a parameter.
     */
    @Autowired private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;

    private final MiraAgentScopesDAO scopesDAO;
    private final MiraAgentScopeMatcher scopeMatcher;
    private final MiraCostMetricsQueryService costMetricsQueryService;
    /**
     * Calls the static limit accessor again each time a metric configuration is validated instead
     * of storing a number.
     */
    private final IntSupplier maxConsecutiveBreaches =
        AlertConfiguration.TimeBucketedMetricEvaluationSettings::maxConsecutiveBreaches;

    @Autowired
    public AlertConfigurationResolutionService(
        @NonNull MiraAgentScopesDAO scopesDAO,
        @NonNull MiraAgentScopeMatcher scopeMatcher,
        @NonNull MiraCostMetricsQueryService costMetricsQueryService
    ) {
        this.scopesDAO = scopesDAO;
        this.scopeMatcher = scopeMatcher;
        this.costMetricsQueryService = costMetricsQueryService;
    }

    /**
     * Pairs a scope's alert configurations with its criteria compiled once into a predicate, so
     * one snapshot can be tested against many agent contexts without compiling again.
     */
    public record ScopeAlertConfigurations(
        String scopeId,
        String scopeName,
        List<AlertConfiguration> configurations,
        Predicate<MiraAgentScopeMatcher.AgentContext> matcher
    ) {}

    /**
     * Compiles scope criteria with the one-argument compile because no MiraSettings is passed.
     */
    public List<ScopeAlertConfigurations> snapshotScopeAlertConfigurations_T() throws Exception {
        return snapshotScopeAlertConfigurations(readScopeAlertConfigurations_T(), null);
    }

    public List<ScopeAlertConfigurations> snapshotScopeAlertConfigurationsUnsafe_T() throws Exception {
        return snapshotScopeAlertConfigurations(readScopeAlertConfigurationsUnsafe_T(), null);
    }

    public List<MiraAgentScope> readScopeAlertConfigurations_T() throws Exception {
        return scopesDAO.list();
    }

    public List<MiraAgentScope> readScopeAlertConfigurationsUnsafe_T() throws Exception {
        return scopesDAO.listUnsafe();
    }

    /**
     * Keeps scopes in input order. A scope whose criteria fail to compile with
     * IllegalArgumentException is logged and left out, so one bad scope does not block the rest.
     * Any other exception from compile propagates to the caller.
     */
    public List<ScopeAlertConfigurations> snapshotScopeAlertConfigurations(
        List<MiraAgentScope> scopes,
        @Nullable MiraSettings settings
    ) throws Exception {
        List<ScopeAlertConfigurations> scopeAlertConfigurations = new ArrayList<>();
        for (MiraAgentScope scope : scopes) {
            // Scopes with no alert rules are dropped before their criteria are compiled, so an
            // invalid criterion on such a scope is never reported.
            if (scope.alertConfigurations == null || scope.alertConfigurations.isEmpty()) {
                continue;
            }
            try {
                scopeAlertConfigurations.add(new ScopeAlertConfigurations(
                    scope.id,
                    scope.name,
                    scope.alertConfigurations,
                    settings == null
                        ? scopeMatcher.compile(scope.criteria)
                        : scopeMatcher.compile(scope.criteria, settings)
                ));
            } catch (IllegalArgumentException invalidScope) {
                // The warning carries the exception, and the loop goes on with the next scope.
                logger.warnV(
                    invalidScope,
                    "Skipping alert configurations for invalid MIRA scope %s (%s)",
                    scope.name, scope.id
                );
            }
        }
        return scopeAlertConfigurations;
    }

    /**
     * Reads global settings and a fresh scope snapshot on each call, and wraps any checked or
     * runtime failure in IllegalStateException. The snapshot compiles criteria without the
     * settings argument; settings are used here only to list supported metrics.
     */
    public List<AlertConfigurationService.AlertConfigurationWithOrigin> findApplicableConfigurations_T(
        MiraSettings settings,
        AbstractMiraInfra infra,
        KnownAgent agent
    ) {
        try {
            return findApplicableConfigurations(
                settings,
                globalAlertingSettingsDAO.get(),
                infra,
                agent,
                snapshotScopeAlertConfigurations_T()
            );
        } catch (Exception e) {
            throw new IllegalStateException("Could not resolve MIRA scope alert configurations", e);
        }
    }

    /**
     * Same as findApplicableConfigurations_T, but both the global settings and the scope list come
     * from the DAOs' unsafe reads.
     */
    public List<AlertConfigurationService.AlertConfigurationWithOrigin> findApplicableConfigurationsUnsafe_T(MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent) {
        try {
            return findApplicableConfigurations(
                settings,
                globalAlertingSettingsDAO.getUnsafe(),
                infra,
                agent,
                snapshotScopeAlertConfigurationsUnsafe_T()
            );
        } catch (Exception e) {
            throw new IllegalStateException("Could not resolve MIRA scope alert configurations", e);
        }
    }

    /**
     * Results follow the precedence order global, infra, matching scopes in snapshot order, then
     * agent. Business KPIs are passed for every level except the agent. A global rule on
     * "business.revenue" therefore becomes one entry per agent KPI that references global KPI
     * "revenue", while an agent rule with a business subject is matched on its id directly.
     */
    public List<AlertConfigurationService.AlertConfigurationWithOrigin> findApplicableConfigurations(
        MiraSettings settings,
        MiraGlobalAlertingSettings globalAlertingSettings,
        AbstractMiraInfra infra,
        KnownAgent agent,
        List<ScopeAlertConfigurations> scopeAlertConfigurations
    ) {
        // Builds the same set that supportedMetricIds returns.
        Set<String> supportedMetrics = new HashSet<>();
        for (AlertMetricCatalog.MetricMetadata metric : AlertMetricCatalog.listMetricsForScope(settings, infra, agent)) {
            supportedMetrics.add(metric.id());
        }

        List<AlertConfigurationService.AlertConfigurationWithOrigin> configurations = new ArrayList<>();
        addApplicable(configurations, globalAlertingSettings.alertConfigurations, AlertConfigurationOriginType.GLOBAL, supportedMetrics, agent.businessKPIs, null);
        addApplicable(configurations, infra.alertConfigurations, AlertConfigurationOriginType.INFRA, supportedMetrics, agent.businessKPIs, null);
        // One context object is shared by every scope predicate test for this agent.
        MiraAgentScopeMatcher.AgentContext context = new MiraAgentScopeMatcher.AgentContext(infra, agent);
        for (ScopeAlertConfigurations scopeConfigurations : scopeAlertConfigurations) {
            if (scopeConfigurations.matcher().test(context)) {
                addApplicable(
                    configurations,
                    scopeConfigurations.configurations(),
                    AlertConfigurationOriginType.SCOPE,
                    supportedMetrics,
                    agent.businessKPIs,
                    scopeConfigurations.scopeId()
                );
            }
        }
        // Passes null KPIs so agent rules skip the business expansion. The AGENT origin is also
        // the only one for which agent-review subjects are accepted without appearing in the
        // supported metrics.
        addApplicable(configurations, agent.alertConfigurations, AlertConfigurationOriginType.AGENT, supportedMetrics, null, null);
        return configurations;
    }

    /**
     * Runs one rule through the same filter as the full lookup. The result is empty when the
     * subject is unsupported. It can hold several entries when a business rule matches more than
     * one agent KPI referencing the same global KPI. Agent-origin rules get null KPIs, matching
     * the full path.
     */
    public List<AlertConfigurationService.AlertConfigurationWithOrigin> findApplicableConfigurationsForRule(
        MiraSettings settings,
        AbstractMiraInfra infra,
        KnownAgent agent,
        AlertConfiguration configuration,
        AlertConfigurationOriginType origin,
        @Nullable String scopeId
    ) {
        List<AlertConfigurationService.AlertConfigurationWithOrigin> applicable = new ArrayList<>();
        addApplicable(
            applicable,
            List.of(configuration),
            origin,
            supportedMetricIds(settings, infra, agent),
            origin == AlertConfigurationOriginType.AGENT ? null : agent.businessKPIs,
            scopeId
        );
        return applicable;
    }

    /**
     * Scope definitions are read only for SCOPE locs, because the other origins never consult the
     * scope list.
     */
    AlertConfigurationService.@Nullable AlertConfigurationWithOrigin findApplicableConfigurationUnsafe_T(
        MiraSettings settings,
        AbstractMiraInfra infra,
        KnownAgent agent,
        ResolvedAlertLoc loc
    ) throws Exception {
        return findApplicableConfiguration(
            settings,
            globalAlertingSettingsDAO.getUnsafe(),
            infra,
            agent,
            loc,
            loc.origin == AlertConfigurationOriginType.SCOPE
                ? readScopeAlertConfigurationsUnsafe_T()
                : List.of()
        );
    }

    /**
     * Returns null instead of throwing when the loc no longer resolves. That happens if the scope
     * or rule is gone, the scope does not match or is invalid, the origin's list is null, or
     * filtering drops the rule.
     */
    AlertConfigurationService.@Nullable AlertConfigurationWithOrigin findApplicableConfiguration(
        MiraSettings settings,
        MiraGlobalAlertingSettings globalAlertingSettings,
        AbstractMiraInfra infra,
        KnownAgent agent,
        ResolvedAlertLoc loc,
        List<MiraAgentScope> scopes
    ) {
        List<AlertConfiguration> configurations;
        switch (loc.origin) {
            case GLOBAL -> configurations = globalAlertingSettings.alertConfigurations;
            case INFRA -> configurations = infra.alertConfigurations;
            case AGENT -> configurations = agent.alertConfigurations;
            case SCOPE -> {
                // The first scope with the loc's id wins; a null scopeId can only match a scope
                // whose id is also null.
                MiraAgentScope scope = scopes.stream()
                    .filter(candidate -> Objects.equals(candidate.id, loc.scopeId))
                    .findFirst()
                    .orElse(null);
                if (scope == null || scope.alertConfigurations == null) {
                    return null;
                }
                configurations = scope.alertConfigurations;
                // Checks that the rule exists before compiling criteria, so a stale loc returns
                // early without paying for compilation.
                if (configurations.stream().noneMatch(candidate -> Objects.equals(candidate.id, loc.configurationId))) {
                    return null;
                }
                try {
                    // Compiled with settings, unlike the snapshot path used by
                    // findApplicableConfigurations_T.
                    if (!scopeMatcher.compile(scope.criteria, settings).test(
                        new MiraAgentScopeMatcher.AgentContext(infra, agent)
                    )) {
                        return null;
                    }
                } catch (IllegalArgumentException invalidScope) {
                    // Same warning as the snapshot path, but here the invalid scope yields null
                    // for this single lookup.
                    logger.warnV(
                        invalidScope,
                        "Skipping alert configurations for invalid MIRA scope %s (%s)",
                        scope.name, scope.id
                    );
                    return null;
                }
            }
            // Reached only for an origin other than the four handled above.
            default -> throw new IllegalArgumentException("Unsupported alert configuration origin: " + loc.origin);
        }
        // Global, infra and agent rule lists may be null.
        if (configurations == null) {
            return null;
        }
        AlertConfiguration configuration = configurations.stream()
            .filter(candidate -> Objects.equals(candidate.id, loc.configurationId))
            .findFirst()
            .orElse(null);
        if (configuration == null) {
            return null;
        }
        // Re-filters the found rule and keeps only the candidate whose loc for this agent equals
        // the requested one. This chooses among several expanded business entries, and confirms
        // the rule is still applicable. The scope id is passed only for SCOPE, as in the full
        // lookup.
        return findApplicableConfigurationsForRule(
                settings,
                infra,
                agent,
                configuration,
                loc.origin,
                loc.origin == AlertConfigurationOriginType.SCOPE ? loc.scopeId : null
            ).stream()
            .filter(candidate -> candidate.locForAgent(infra.name, agent.id).equals(loc))
            .findFirst()
            .orElse(null);
    }

    /**
     * Resolves one rule with disabled rules excluded. Null means not applicable, disabled, missing
     * an id or invalid, because none of those reach enabledConfigurations.
     */
    @Nullable
    ResolvedConfiguration resolveConfiguration(
        AbstractMiraInfra infrastructure,
        KnownAgent agent,
        MiraSettings settings,
        MiraGlobalAlertingSettings globalAlertingSettings,
        ResolvedAlertLoc loc,
        List<MiraAgentScope> scopes
    ) {
        AlertConfigurationService.AlertConfigurationWithOrigin configuration = findApplicableConfiguration(
            settings,
            globalAlertingSettings,
            infrastructure,
            agent,
            loc,
            scopes
        );
        if (configuration == null) {
            return null;
        }
        return resolveApplicableConfigurations(infrastructure, agent, settings, List.of(configuration), false)
            .enabledConfigurations().stream()
            .findFirst()
            .orElse(null);
    }

    /**
     * Collects the ids of every metric the catalog lists for this settings, infra and agent
     * combination.
     */
    private static Set<String> supportedMetricIds(
        MiraSettings settings,
        AbstractMiraInfra infra,
        KnownAgent agent
    ) {
        Set<String> metricIds = new HashSet<>();
        for (AlertMetricCatalog.MetricMetadata metric : AlertMetricCatalog.listMetricsForScope(settings, infra, agent)) {
            metricIds.add(metric.id());
        }
        return metricIds;
    }

    /**
     * Strips the "business." prefix and returns the dataset id of the first agent KPI whose
     * effective id matches; "business.churn" looks for effective id "churn". Returns null for a
     * null id or agent, a non-business id, an agent without KPIs, or no match; the matched KPI's
     * datasetId itself may also be null.
     */
    public String resolveBusinessKPIDatasetId(String id, KnownAgent agent) {
        if (id == null || agent == null || !id.startsWith("business.") || agent.businessKPIs == null) {
            return null;
        }

        String businessKPIId = id.substring("business.".length());
        for (BusinessKPI configuredKPI : agent.businessKPIs) {
            if (configuredKPI != null && StringUtils.equals(configuredKPI.getEffectiveId(), businessKPIId)) {
                return configuredKPI.datasetId;
            }
        }
        return null;
    }

    /**
     * Appends to result in the order of configurations. A null businessKPIs turns off expansion,
     * so business subjects fall through to the direct supported-metric check.
     */
    private static void addApplicable(
        List<AlertConfigurationService.AlertConfigurationWithOrigin> result,
        List<AlertConfiguration> configurations,
        AlertConfigurationOriginType origin,
        Set<String> supportedMetrics,
        List<BusinessKPI> businessKPIs,
        @Nullable String scopeId
    ) {
        // A missing list at any level contributes nothing and is not an error.
        if (configurations == null) {
            return;
        }
        for (AlertConfiguration configuration : configurations) {
            // Expansion adds one entry per agent KPI with GLOBAL origin that references the rule's
            // global KPI id and whose local metric id is supported. Each entry carries the
            // rewritten subject id.
            if (businessKPIs != null && StringUtils.startsWith(configuration.subjectId, "business.")) {
                String globalKPIId = configuration.subjectId.substring("business.".length());
                for (BusinessKPI kpi : businessKPIs) {
                    if (
                        kpi != null
                            && kpi.origin == BusinessKPI.Origin.GLOBAL
                            && kpi.referenceParams != null
                            && StringUtils.equals(kpi.referenceParams.globalKPIId, globalKPIId)
                    ) {
                        String localSubjectId = AlertMetricCatalog.businessKPIMetricId(kpi.getEffectiveId());
                        if (supportedMetrics.contains(localSubjectId)) {
                            result.add(
                                new AlertConfigurationService.AlertConfigurationWithOrigin(
                                    configuration,
                                    origin,
                                    localSubjectId,
                                    scopeId
                                )
                            );
                        }
                    }
                }
                // A business rule never falls through to the direct check, even when no KPI
                // matched and nothing was added.
                continue;
            }
            // Agent-review subjects are accepted without being in supportedMetrics, but only when
            // the rule comes from the agent itself.
            if (supportedMetrics.contains(configuration.subjectId)
                || (
                    origin == AlertConfigurationOriginType.AGENT
                        && AlertConfiguration.isAgentReviewSubject(configuration.subjectId)
                )
            ) {
                result.add(new AlertConfigurationService.AlertConfigurationWithOrigin(configuration, origin, scopeId));
            }
        }
    }

    /**
     * Convenience path that finds every applicable rule and resolves it with disabled rules
     * excluded.
     */
    ResolvedConfigurations resolveConfigurations(
        @NonNull AbstractMiraInfra infrastructure,
        @NonNull KnownAgent agent,
        @NonNull MiraSettings settings,
        MiraGlobalAlertingSettings globalAlertingSettings,
        List<ScopeAlertConfigurations> scopeAlertConfigurations
    ) {
        return resolveApplicableConfigurations(
            infrastructure,
            agent,
            settings,
            findApplicableConfigurations(
                settings,
                globalAlertingSettings,
                infrastructure,
                agent,
                scopeAlertConfigurations
            ),
            false
        );
    }

    /**
     * Every entry with a non-blank id lands in definedConfigurationLocs. Disabled entries, when
     * excluded, also go to disabledConfigurationLocs, and entries that fail resolution also go to
     * invalidConfigurationLocs; blank-id entries appear nowhere. Duplicate locs collapse to one,
     * and the returned collections are unmodifiable copies.
     */
    ResolvedConfigurations resolveApplicableConfigurations(
        AbstractMiraInfra infrastructure,
        KnownAgent agent,
        MiraSettings settings,
        List<AlertConfigurationService.AlertConfigurationWithOrigin> configurations,
        boolean includeDisabled
    ) {
        // Memoized so the pricing fingerprint is computed at most once per call, and only if a
        // cost metric is actually resolved.
        Supplier<String> fingerprint = Suppliers.memoize(() ->
            costMetricsQueryService.costPricingFingerprint(infrastructure, settings.modelPricingModels));
        List<ResolvedConfiguration> enabledConfigurations = new ArrayList<>();
        Set<ResolvedAlertLoc> definedConfigurationLocs = new LinkedHashSet<>();
        Set<ResolvedAlertLoc> disabledConfigurationLocs = new LinkedHashSet<>();
        Set<ResolvedAlertLoc> invalidConfigurationLocs = new LinkedHashSet<>();
        for (AlertConfigurationService.AlertConfigurationWithOrigin configurationWithOrigin : configurations) {
            AlertConfiguration configuration = configurationWithOrigin.configuration();
            if (StringUtils.isBlank(configuration.id)) {
                logger.warnV(
                    "Skipping Agent Management alert configuration without an ID for %s/%s",
                    infrastructure.name, agent.id
                );
                continue;
            }

            ResolvedAlertLoc loc = configurationWithOrigin.locForAgent(infrastructure.name, agent.id);
            definedConfigurationLocs.add(loc);
            // With includeDisabled true, disabled rules are resolved like enabled ones and appear
            // in enabledConfigurations.
            if (!configuration.enabled && !includeDisabled) {
                disabledConfigurationLocs.add(loc);
                continue;
            }

            try {
                KnownAgent.AgentReviewReference agentReviewRef =
                    AlertConfiguration.agentReviewReference(configuration.subjectId);
                // A subject that parses as an agent-review reference takes the review path; every
                // other subject is treated as a time-bucketed metric.
                if (agentReviewRef != null) {
                    enabledConfigurations.add(resolveAgentReviewConfiguration(
                        configuration,
                        agentReviewRef,
                        loc
                    ));
                } else {
                    enabledConfigurations.add(resolveTimeBucketedMetricConfiguration(
                        configurationWithOrigin,
                        loc,
                        agent,
                        settings,
                        fingerprint
                    ));
                }
            } catch (IllegalArgumentException e) {
                invalidConfigurationLocs.add(loc);
                logger.warnV(
                    "Skipping invalid Agent Management alert configuration %s for %s/%s: %s",
                    configuration.id, infrastructure.name, agent.id, e.getMessage()
                );
            } catch (RuntimeException e) {
                // Any other runtime failure also marks the loc invalid but is logged as an error
                // with its stack trace. One bad rule never aborts the rest.
                invalidConfigurationLocs.add(loc);
                logger.errorV(
                    e,
                    "Failed to resolve Agent Management alert configuration %s for %s/%s",
                    configuration.id, infrastructure.name, agent.id
                );
            }
        }
        return new ResolvedConfigurations(
            List.copyOf(enabledConfigurations),
            Set.copyOf(definedConfigurationLocs),
            Set.copyOf(disabledConfigurationLocs),
            Set.copyOf(invalidConfigurationLocs)
        );
    }

    /**
     * Validates the review settings and wraps them in a snapshot; every failure surfaces as an
     * exception that the caller records as an invalid loc.
     */
    private ResolvedAgentReviewConfiguration resolveAgentReviewConfiguration(
        AlertConfiguration configuration,
        KnownAgent.@NonNull AgentReviewReference review,
        ResolvedAlertLoc loc
    ) {
        // Review alerts from global, infra or scope origins are rejected here with
        // IllegalArgumentException.
        Preconditions.checkArgument(
            loc.origin == AlertConfigurationOriginType.AGENT,
            "Agent review alerts require an agent target"
        );
        if (!(configuration.evaluationSettings
            instanceof AlertConfiguration.AgentReviewEvaluationSettings agentReviewSettings)) {
            throw new IllegalArgumentException("Agent review alerts require agent review evaluation settings");
        }
        agentReviewSettings.validate();
        AlertConfigurationSnapshot.AgentReviewAlertConfigurationSnapshot snapshot =
            new AlertConfigurationSnapshot.AgentReviewAlertConfigurationSnapshot(
                configuration.subjectId,
                configuration.name,
                agentReviewSettings,
                configuration.requireAcknowledgement
            );
        return new ResolvedAgentReviewConfiguration(
            loc,
            snapshot,
            review,
            configuration
        );
    }

    /**
     * Validates a metric rule in a fixed order before building its snapshot: evaluation settings
     * type, breach counts, metric lookup, granularity, policy limits, close duration, and
     * aggregation. The first failed check throws, and the caller counts the loc as invalid.
     */
    private ResolvedTimeBucketedMetricConfiguration resolveTimeBucketedMetricConfiguration(
        AlertConfigurationService.AlertConfigurationWithOrigin configurationWithOrigin,
        ResolvedAlertLoc loc,
        KnownAgent agent,
        MiraSettings settings,
        Supplier<String> pricingFingerprint
    ) {
        AlertConfiguration configuration = configurationWithOrigin.configuration();
        if (!(configuration.evaluationSettings
            instanceof AlertConfiguration.TimeBucketedMetricEvaluationSettings evaluationSettings)) {
            throw new IllegalArgumentException("Metric alerts require time-bucketed evaluation settings");
        }
        evaluationSettings.validate();
        // Warning and critical counts share one cap: with a limit of N, a count of N+1 is
        // rejected.
        int breachLimit = maxConsecutiveBreaches.getAsInt();
        Preconditions.checkArgument(
            evaluationSettings.warningConsecutiveBreaches() <= breachLimit,
            "Required warning breach count must be at most %s", breachLimit
        );
        Preconditions.checkArgument(
            evaluationSettings.criticalConsecutiveBreaches() <= breachLimit,
            "Required critical breach count must be at most %s", breachLimit
        );
        // Taken from the wrapper, not from the configuration, so an expanded business rule
        // resolves against the agent-local KPI subject.
        String evaluationSubjectId = configurationWithOrigin.subjectId();
        AlertMetricRegistration registration;
        AlertMetricCatalog.MetricMetadata metric;
        String sourceDatasetId;
        if (AlertMetricCatalog.metricGroup(evaluationSubjectId) != AlertMetricCatalog.Group.BUSINESS) {
            registration = AlertMetricCatalog.builtInRegistration(evaluationSubjectId);
            metric = AlertMetricCatalog.builtInMetricMetadata(evaluationSubjectId);
            sourceDatasetId = AlertMetricCatalog.builtInMetricSourceDatasetId(registration, agent);
        } else {
            BusinessKPI definition = AlertMetricCatalog.resolveBusinessKPIDefinition(
                evaluationSubjectId,
                settings,
                agent
            );
            // Turns a missing definition into IllegalArgumentException so the rule is marked
            // invalid rather than failing later.
            Preconditions.checkArgument(definition != null, "Business KPI definition is missing");
            String businessKPIId = evaluationSubjectId.substring("business.".length());
            metric = AlertMetricCatalog.businessKPIMetricDefinition(businessKPIId, definition);
            registration = AlertMetricCatalog.businessKPIRegistration(
                evaluationSubjectId,
                definition.valueType == BusinessKPI.ValueType.PERCENTAGE
            );
            sourceDatasetId = resolveBusinessKPIDatasetId(evaluationSubjectId, agent);
        }
        TimeBucket granularity = evaluationSettings.granularity;
        // Rejects a null granularity as well as one the metric does not list.
        Preconditions.checkArgument(
            granularity != null && metric.supportedGranularities().contains(granularity),
            "Unsupported time-bucket granularity for metric %s", metric.id()
        );
        evaluationSettings.detectionPolicy.validateEvaluationLimits(granularity);
        // Only the sustained back-to-normal mode has a healthy-bucket count, and it is capped by
        // the policy's per-granularity maximum.
        if (
            evaluationSettings.autoCloseMode
                == AlertConfiguration.AutoCloseMode.SUSTAINED_BACK_TO_NORMAL
        ) {
            Preconditions.checkArgument(
                evaluationSettings.sustainedBackToNormalCloseDurationInBuckets
                    <= AlertDetectionPolicy.maxPeriodBuckets(granularity),
                "Required healthy bucket count exceeds the limit for %s", granularity
            );
        }
        AlertDetectionPolicy policy = evaluationSettings.detectionPolicy;
        // Aggregation checks apply only to multi-bucket policies; other policy types skip them.
        if (policy instanceof AlertDetectionPolicy.BaselineDeviation
            || policy instanceof AlertDetectionPolicy.RollingThreshold) {
            AlertDetectionPolicy.Aggregation aggregation = policy.aggregation();
            // Business KPIs must name an aggregation the KPI supports; null is rejected.
            if (metric.group() == AlertMetricCatalog.Group.BUSINESS) {
                Preconditions.checkArgument(
                    aggregation != null && metric.supportedAggregations().contains(aggregation),
                    "Choose an aggregation supported by business KPI %s", metric.id()
                );
            } else if (!metric.supportsMultiBucketPeriods()) {
                Preconditions.checkArgument(
                    policy instanceof AlertDetectionPolicy.BaselineDeviation comparison
                        ? comparison.recentBucketCount == 1 && comparison.baselineBucketCount == 1
                        : ((AlertDetectionPolicy.RollingThreshold) policy).bucketCount == 1,
                    "Platform P95 is available for one bucket only; stored percentiles cannot be combined"
                );
            }
        }
        // For cost metrics the snapshot uses the settings currency as unit, no source dataset, and
        // the pricing fingerprint, which triggers the memoized computation. Other metrics use the
        // registration unit and the resolved dataset. The week start day is recorded only for WEEK
        // granularity.
        boolean costMetric = AlertMetricCatalog.isCostMetric(metric.id());
        AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot snapshot =
            new AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot(
                configurationWithOrigin.subjectId(),
                configuration.name,
                evaluationSettings,
                costMetric ? settings.modelCostCurrency : registration.unit(),
                costMetric ? null : sourceDatasetId,
                configuration.requireAcknowledgement,
                granularity == TimeBucket.WEEK ? settings.metricsWeekStartDay : null,
                costMetric ? pricingFingerprint.get() : null
            );
        return new ResolvedTimeBucketedMetricConfiguration(
            registration,
            loc,
            snapshot,
            granularity,
            configuration
        );
    }

    /**
     * True for every state other than DISCOVERED and MANAGED, including a null state.
     */
    static boolean isInactiveMonitoringState(KnownAgent agent) {
        return agent.state != KnownAgent.State.DISCOVERED && agent.state != KnownAgent.State.MANAGED;
    }

    /**
     * Outcome of one resolution pass: ready-to-evaluate rules plus the locs that were defined,
     * left disabled, or rejected as invalid.
     */
    record ResolvedConfigurations(
        @NonNull List<ResolvedConfiguration> enabledConfigurations,
        @NonNull Set<ResolvedAlertLoc> definedConfigurationLocs,
        @NonNull Set<ResolvedAlertLoc> disabledConfigurationLocs,
        @NonNull Set<ResolvedAlertLoc> invalidConfigurationLocs
    ) {
    }

    /**
     * Common view of a resolved rule; canEvaluate tells whether the agent can currently supply
     * data for it.
     */
    interface ResolvedConfiguration {
        @NonNull ResolvedAlertLoc loc();

        @NonNull AlertConfigurationSnapshot snapshot();

        @NonNull AlertConfiguration configuration();

        boolean canEvaluate(
            @NonNull AbstractMiraInfra infrastructure,
            @NonNull KnownAgent agent
        );
    }

    /**
     * A resolved metric rule with the catalog registration and granularity needed to query and
     * bucket observations.
     */
    record ResolvedTimeBucketedMetricConfiguration(
        @NonNull AlertMetricRegistration registration,
        @NonNull ResolvedAlertLoc loc,
        AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot snapshot,
        @NonNull TimeBucket granularity,
        @NonNull AlertConfiguration configuration
    ) implements ResolvedConfiguration {

        /**
         * Fills configuration with a newly built default AlertConfiguration.
         */
        ResolvedTimeBucketedMetricConfiguration(
            AlertMetricRegistration registration,
            ResolvedAlertLoc loc,
            AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot snapshot,
            TimeBucket granularity
        ) {
            this(registration, loc, snapshot, granularity, new AlertConfiguration());
        }

        @Override
        public boolean canEvaluate(
            @NonNull AbstractMiraInfra infrastructure,
            @NonNull KnownAgent agent
        ) {
            // Delegates to the catalog with the snapshot's dataset id, which is null for cost
            // metrics.
            return AlertMetricCatalog.canProduceObservations(
                registration,
                snapshot.sourceDatasetId,
                infrastructure,
                agent
            );
        }
    }

    /**
     * A resolved agent-review rule holding the parsed review reference it watches.
     */
    record ResolvedAgentReviewConfiguration(
        @NonNull ResolvedAlertLoc loc,
        AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot snapshot,
        KnownAgent.@NonNull AgentReviewReference review,
        @NonNull AlertConfiguration configuration
    ) implements ResolvedConfiguration {

        /**
         * Fills configuration with a newly built default AlertConfiguration.
         */
        ResolvedAgentReviewConfiguration(
            ResolvedAlertLoc loc,
            AlertConfigurationSnapshot.AgentReviewAlertConfigurationSnapshot snapshot,
            KnownAgent.AgentReviewReference review
        ) {
            this(loc, snapshot, review, new AlertConfiguration());
        }

        @Override
        public boolean canEvaluate(
            @NonNull AbstractMiraInfra infrastructure,
            @NonNull KnownAgent agent
        ) {
            // Always true; no data-source condition is checked for review alerts.
            return true;
        }
    }

    /**
     * Shared by every method here for skipped-scope and invalid-configuration messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.evaluation");
}
