/*
 * Holds the fixed registry of built-in alert metrics and builds alert metrics for business KPIs,
 * answering which metrics exist, which ones an agent can use and where their observations come
 * from. Each built-in entry is made by define, which pairs user-facing metadata with an
 * observation registration, one gating capability and a source category. All entries are keyed by
 * metric id in an immutable map built once at class load. Capability checks against the
 * infrastructure object filter that registry per agent, and the results are cached per capability
 * set. Metric ids carrying the business prefix are resolved from KPI definitions on the agent or
 * in settings instead. Package-level methods further down decide whether a metric's inputs were
 * wiped by a reset, which dataset feeds it and whether it can produce observations at all.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.datamodel.MonitoringThresholdDirection;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class AlertMetricCatalog {

    /**
     * Every business KPI metric id is this prefix plus the KPI id, for example KPI id "nps" gives
     * "business.nps". Several methods test for the prefix before the registry lookup, because
     * those ids are never in the built-in map and the lookup would throw.
     */
    public static final String BUSINESS_KPI_METRIC_PREFIX = "business.";
    /**
     * Id of the summed total-cost built-in; it also matches the "consumption.cost." prefix that
     * isCostMetric tests.
     */
    public static final String COST_METRIC_ID = "consumption.cost.total";

    /**
     * Aggregations offered for business KPIs that are not MANUAL. Built-in metrics use an empty
     * list instead and carry a single fixed period aggregation.
     */
    private static final List<AlertDetectionPolicy.Aggregation> AVERAGE_ONLY =
            List.of(AlertDetectionPolicy.Aggregation.AVG);
    /**
     * Offered only for business KPIs of type MANUAL.
     */
    private static final List<AlertDetectionPolicy.Aggregation> AVERAGE_AND_P95 =
            List.of(AlertDetectionPolicy.Aggregation.AVG, AlertDetectionPolicy.Aggregation.P95);

    // ── Built-in metric registry ──
    private static final Map<String, BuiltInMetricDefinition> DEFINITIONS_BY_ID = Maps.uniqueIndex(List.of(
            // Reliability
            define("reliability.uptime_pct", "Uptime", Group.RELIABILITY, MetricUnit.PERCENTAGE,
                    MonitoringThresholdDirection.AT_OR_BELOW, RequiredCapability.UPTIME,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.RATIO),
            define("reliability.uptime_tests_count", "Uptime tests", Group.RELIABILITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_BELOW, RequiredCapability.UPTIME,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("reliability.uptime_successful_tests_count", "Successful uptime tests", Group.RELIABILITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_BELOW, RequiredCapability.UPTIME,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("reliability.uptime_failed_tests_count", "Failed uptime tests", Group.RELIABILITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.UPTIME,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("reliability.interaction_errors", "Interaction errors", Group.RELIABILITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.INTERACTION_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("reliability.interaction_error_rate_pct", "Interaction error rate", Group.RELIABILITY,
                    MetricUnit.PERCENTAGE, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.INTERACTION_METRICS, Source.OPERATIONAL,
                    AlertDetectionPolicy.Aggregation.RATIO),
            define("reliability.platform_side.interaction_errors", "Platform-side interaction errors",
                    Group.RELIABILITY, MetricUnit.COUNT, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.PLATFORM_METRICS, Source.OPERATIONAL,
                    AlertDetectionPolicy.Aggregation.SUM),
            define("reliability.platform_side.interaction_error_rate_pct", "Platform-side interaction error rate",
                    Group.RELIABILITY, MetricUnit.PERCENTAGE, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.PLATFORM_METRICS, Source.OPERATIONAL,
                    AlertDetectionPolicy.Aggregation.RATIO),
            define("reliability.platform_side.throttles", "Platform-side throttles", Group.RELIABILITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.PLATFORM_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            // Activity
            define("activity.distinct_users_count", "Distinct users", Group.ACTIVITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_BELOW, RequiredCapability.ACTIVE_USERS,
                    Source.USAGE, AlertDetectionPolicy.Aggregation.DISTINCT),
            define("activity.interactions", "Interactions", Group.ACTIVITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.INTERACTION_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("activity.conversations", "Conversations", Group.ACTIVITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_BELOW, RequiredCapability.CONVERSATIONS,
                    Source.USAGE, AlertDetectionPolicy.Aggregation.DISTINCT),
            define("activity.interactions_per_conversation.avg", "Interactions per conversation — Average",
                    Group.ACTIVITY, MetricUnit.COUNT, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.CONVERSATIONS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("activity.interactions_per_conversation.percentile.95",
                    "Interactions per conversation — P95", Group.ACTIVITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.CONVERSATIONS,
                    Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("activity.platform_side.interactions", "Platform-side interactions", Group.ACTIVITY, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.PLATFORM_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            // Performance
            define("performance.interaction_latency_ms.avg", "Interaction latency — Average", Group.PERFORMANCE, MetricUnit.MILLISECONDS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.INTERACTION_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.AVG),
            define("performance.interaction_latency_ms.percentile.95", "Interaction latency — P95", Group.PERFORMANCE, MetricUnit.MILLISECONDS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.INTERACTION_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.P95),
            define("performance.conversation_total_latency_ms.avg", "Conversation total latency — Average",
                    Group.PERFORMANCE, MetricUnit.MILLISECONDS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.CONVERSATIONS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("performance.conversation_total_latency_ms.percentile.95", "Conversation total latency — P95",
                    Group.PERFORMANCE, MetricUnit.MILLISECONDS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.CONVERSATIONS, Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("performance.platform_side.interaction_latency_ms_avg",
                    "Platform-side interaction latency — Average", Group.PERFORMANCE, MetricUnit.MILLISECONDS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.PLATFORM_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.AVG),
            define("performance.platform_side.interaction_latency_ms_p95",
                    "Platform-side interaction latency — P95", Group.PERFORMANCE, MetricUnit.MILLISECONDS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.PLATFORM_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.P95),
            // Consumption
            define("consumption.tokens.input", "Input tokens", Group.CONSUMPTION, MetricUnit.TOKENS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.TOKEN_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("consumption.tokens.output", "Output tokens", Group.CONSUMPTION, MetricUnit.TOKENS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.TOKEN_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("consumption.tokens.total", "Total tokens", Group.CONSUMPTION, MetricUnit.TOKENS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.TOKEN_METRICS,
                    Source.OPERATIONAL, AlertDetectionPolicy.Aggregation.SUM),
            define("consumption.tokens.input_cache_read", "Cache-read input tokens", Group.CONSUMPTION,
                    MetricUnit.TOKENS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOKEN_METRICS, Source.DERIVED, AlertDetectionPolicy.Aggregation.SUM),
            define("consumption.tokens.input_cache_write", "Cache-write input tokens", Group.CONSUMPTION,
                    MetricUnit.TOKENS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOKEN_METRICS, Source.DERIVED, AlertDetectionPolicy.Aggregation.SUM),
            define("consumption.tokens.input_per_interaction.avg", "Input tokens per interaction — Average",
                    Group.CONSUMPTION, MetricUnit.TOKENS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOKEN_METRICS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("consumption.tokens.input_per_interaction.percentile.95",
                    "Input tokens per interaction — P95", Group.CONSUMPTION, MetricUnit.TOKENS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.TOKEN_METRICS,
                    Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("consumption.tokens.output_per_interaction.avg", "Output tokens per interaction — Average",
                    Group.CONSUMPTION, MetricUnit.TOKENS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOKEN_METRICS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("consumption.tokens.output_per_interaction.percentile.95",
                    "Output tokens per interaction — P95", Group.CONSUMPTION, MetricUnit.TOKENS,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.TOKEN_METRICS,
                    Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("consumption.tokens.total_per_interaction.avg", "Total tokens per interaction — Average",
                    Group.CONSUMPTION, MetricUnit.TOKENS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOKEN_METRICS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("consumption.tokens.total_per_interaction.percentile.95", "Total tokens per interaction — P95",
                    Group.CONSUMPTION, MetricUnit.TOKENS, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOKEN_METRICS, Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define(COST_METRIC_ID, "Total estimated cost", Group.CONSUMPTION, MetricUnit.CURRENCY,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.COST,
                    Source.COST, AlertDetectionPolicy.Aggregation.SUM),
            define("consumption.cost.per_interaction.avg", "Estimated cost per interaction — Average",
                    Group.CONSUMPTION, MetricUnit.CURRENCY, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.COST, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("consumption.cost.per_interaction.percentile.95", "Estimated cost per interaction — P95",
                    Group.CONSUMPTION, MetricUnit.CURRENCY, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.COST, Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("consumption.cost.per_conversation.avg", "Estimated cost per conversation — Average",
                    Group.CONSUMPTION, MetricUnit.CURRENCY, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.CONVERSATION_COST, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("consumption.cost.per_conversation.percentile.95", "Estimated cost per conversation — P95",
                    Group.CONSUMPTION, MetricUnit.CURRENCY, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.CONVERSATION_COST, Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("behavior.tool_calls", "Recorded tool calls", Group.BEHAVIOR, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.TOOL_CALLS,
                    Source.DERIVED, AlertDetectionPolicy.Aggregation.SUM),
            define("behavior.tool_calls_per_interaction.avg", "Recorded tool calls per interaction — Average",
                    Group.BEHAVIOR, MetricUnit.COUNT, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOOL_CALLS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("behavior.tool_calls_per_interaction.percentile.95", "Recorded tool calls per interaction — P95",
                    Group.BEHAVIOR, MetricUnit.COUNT, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.TOOL_CALLS, Source.DERIVED, AlertDetectionPolicy.Aggregation.P95),
            define("behavior.tool_calls_per_conversation.avg", "Recorded tool calls per conversation — Average",
                    Group.BEHAVIOR, MetricUnit.COUNT, MonitoringThresholdDirection.AT_OR_ABOVE,
                    RequiredCapability.CONVERSATION_TOOL_CALLS, Source.DERIVED, AlertDetectionPolicy.Aggregation.AVG),
            define("behavior.tool_calls_per_conversation.percentile.95",
                    "Recorded tool calls per conversation — P95", Group.BEHAVIOR, MetricUnit.COUNT,
                    MonitoringThresholdDirection.AT_OR_ABOVE, RequiredCapability.CONVERSATION_TOOL_CALLS,
                    Source.DERIVED, AlertDetectionPolicy.Aggregation.P95)
    ), definition -> definition.metadata().id());

    /**
     * Flattened in the registry's declaration order. Guava's uniqueIndex keeps the input order and
     * fails class initialisation with an IllegalArgumentException if two definitions share an id.
     * The list is immutable and listBuiltInMetricMetadata hands it out as is.
     */
    private static final List<MetricMetadata> BUILT_IN_METRIC_METADATA =
            DEFINITIONS_BY_ID.values().stream().map(BuiltInMetricDefinition::metadata).toList();

    /**
     * Static-only holder; it is never instantiated.
     */
    private AlertMetricCatalog() {}

    /**
     * Builds one registry entry from a single unit constant, so the display unit and the evidence
     * unit cannot disagree. The observation source text is derived from the capability.
     */
    private static BuiltInMetricDefinition define(String id, String label, Group group, MetricUnit unit,
                                                  MonitoringThresholdDirection thresholdDirection,
                                                  RequiredCapability requiredCapability,
                                                  Source source,
                                                  AlertDetectionPolicy.Aggregation periodAggregation) {
        // Built-ins get an empty list of selectable aggregations; their only aggregation is the
        // fixed periodAggregation.
        var metadata = metric(id, label, group, unit.displayUnit, thresholdDirection, periodAggregation, List.of());
        // CURRENCY metrics get a null evidence unit here, because that unit constant carries none.
        var registration = new AlertMetricRegistration(id, unit.evidenceUnit, observationSourceFor(requiredCapability));
        return new BuiltInMetricDefinition(metadata, registration, requiredCapability, source);
    }

    /**
     * Exhaustive switch expression with no default. Adding a RequiredCapability constant stops
     * compilation here, and in the other capability switches in this class, until the new constant
     * is mapped.
     */
    private static String observationSourceFor(RequiredCapability requiredCapability) {
        return switch (requiredCapability) {
            case UPTIME -> "Agent Management uptime tests";
            case INTERACTION_METRICS, TOKEN_METRICS, ACTIVE_USERS, CONVERSATIONS, TOOL_CALLS,
                    CONVERSATION_TOOL_CALLS -> "Agent Management interaction logs";
            case PLATFORM_METRICS -> "Agent Management platform operational metrics";
            case COST, CONVERSATION_COST -> "Agent Management interaction logs, platform usage and pricing";
        };
    }

    /**
     * Business ids are classified by prefix alone, with no check that the KPI exists. Any other id
     * must be in the registry, or an IllegalArgumentException is thrown.
     */
    public static Source metricSource(String metricId) {
        return metricId.startsWith(BUSINESS_KPI_METRIC_PREFIX)
                ? Source.BUSINESS
                : builtInDefinition(metricId).source();
    }

    /**
     * Pure string test that does not consult the registry. It covers the total, per-interaction
     * and per-conversation cost metrics, and it would also accept an unregistered id with the same
     * prefix.
     */
    public static boolean isCostMetric(String metricId) {
        return metricId.startsWith("consumption.cost.");
    }

    /**
     * Matches the four uptime-test metrics by prefix, again without a registry lookup.
     */
    public static boolean isUptimeMetric(String metricId) {
        return metricId.startsWith("reliability.uptime_");
    }

    // ── Metric accessors ──

    public static @NonNull MetricMetadata builtInMetricMetadata(String metricId) {
        // Throws IllegalArgumentException for business KPI ids and for any unknown id, so callers
        // must route business ids elsewhere first, as metricGroup does.
        return builtInDefinition(metricId).metadata();
    }

    /**
     * Package-level access to the observation registration of a built-in; it fails the same way on
     * unknown ids.
     */
    static @NonNull AlertMetricRegistration builtInRegistration(String metricId) {
        return builtInDefinition(metricId).registration();
    }

    /**
     * Shared lookup behind most accessors. It fails loudly instead of returning null, which is why
     * its result can be marked non-null.
     */
    private static @NonNull BuiltInMetricDefinition builtInDefinition(String metricId) {
        var definition = DEFINITIONS_BY_ID.get(metricId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown built-in alert metric: %s".formatted(metricId));
        }
        return definition;
    }

    /**
     * The prefix check must come first, because business ids are absent from the registry and the
     * lookup would throw.
     */
    public static @NonNull Group metricGroup(String metricId) {
        if (metricId.startsWith(BUSINESS_KPI_METRIC_PREFIX)) return Group.BUSINESS;
        return builtInMetricMetadata(metricId).group();
    }

    /**
     * Returns the shared immutable list of every built-in, without filtering by agent
     * capabilities; listMetricsForScope uses it for the global scope.
     */
    public static @NonNull List<MetricMetadata> listBuiltInMetricMetadata() {
        return BUILT_IN_METRIC_METADATA;
    }

    /**
     * Cache from an exact capability set to its filtered metric list. Keys are immutable copies,
     * so equal sets from different agents share one entry. With ten capabilities there are at most
     * 1024 possible keys, so the map stays bounded.
     */
    private static final Map<Set<RequiredCapability>, List<MetricMetadata>> METRICS_BY_CAPABILITIES =
            new ConcurrentHashMap<>();

    /**
     * Evaluates every capability against the infrastructure for this agent. It then returns, in
     * registry order, the built-ins whose single required capability is in that set.
     */
    public static @NonNull List<MetricMetadata> listBuiltInMetricsForAgent(AbstractMiraInfra miraInfra, KnownAgent agent) {
        // Keep one immutable metric list per supported capability set.
        var features = miraInfra.getUsageMetricCapabilitiesForAgent(agent);
        // Usage capabilities are fetched once and shared by all capability checks in the loop.
        // This EnumSet is mutable and is only used to build the cache key.
        var capabilities = EnumSet.noneOf(RequiredCapability.class);
        for (var capability : RequiredCapability.values()) {
            if (isSupportedForAgent(capability, miraInfra, agent, features)) {
                capabilities.add(capability);
            }
        }
        // Set.copyOf gives an immutable key, so later changes to the working set cannot corrupt
        // the map. ConcurrentHashMap.computeIfAbsent applies the filter at most once per key under
        // concurrent calls. Stream.toList yields an unmodifiable list, so callers must not try to
        // change it.
        return METRICS_BY_CAPABILITIES.computeIfAbsent(Set.copyOf(capabilities),
                supported -> DEFINITIONS_BY_ID.values().stream()
                        .filter(definition -> supported.contains(definition.requiredCapability()))
                        .map(BuiltInMetricDefinition::metadata)
                        .toList());
    }

    /**
     * A null agent means the global scope: all built-ins plus the KPIs defined in settings. With
     * an agent, only capability-supported built-ins plus that agent's KPIs are listed. In both
     * cases built-ins come first.
     */
    public static @NonNull List<MetricMetadata> listMetricsForScope(MiraSettings settings,
                                                                    AbstractMiraInfra miraInfra,
                                                                    KnownAgent agent) {
        var metrics = agent == null
                ? listBuiltInMetricMetadata()
                : listBuiltInMetricsForAgent(miraInfra, agent);
        // For the global scope only the settings list counts. For an agent only the agent's own
        // list counts, even if settings define KPIs.
        var businessKPIAvailable = agent == null
                ? !settings.businessKPIs.isEmpty()
                : agent.businessKPIs != null && !agent.businessKPIs.isEmpty();
        // In this case the shared list is returned directly, so the result may be unmodifiable.
        // Only the KPI path below returns a fresh ArrayList.
        if (!businessKPIAvailable) return metrics;

        // Business KPI metrics follow the built-ins.
        var dynamic = new ArrayList<MetricMetadata>(metrics);

        // The global scope keys each metric by the KPI's own id. Null entries and blank ids are
        // skipped, but duplicate ids are not filtered here.
        if (agent == null) {
            for (var businessKPI : settings.businessKPIs) {
                if (businessKPI != null && !StringUtils.isBlank(businessKPI.id)) {
                    dynamic.add(businessKPIMetricDefinition(businessKPI.id, businessKPI));
                }
            }
        } else {
            // Agent alert-scope metrics use the agent-specific KPI id. Shared
            // references resolve their definition from settings, but their alert
            // metric remains scoped to this agent; global KPI rows themselves are
            // not additional agent alert metrics.
            Map<String, BusinessKPI> globalKPIsById = null;
            // Tracks effective ids already emitted, so a KPI listed twice on the agent produces
            // one metric and the first entry wins.
            var seen = new HashSet<String>();
            for (var rawBusinessKPI : agent.businessKPIs) {
                // The effective id, not the raw id, is both the dedup key and the suffix of the
                // metric id.
                if (rawBusinessKPI == null || StringUtils.isBlank(rawBusinessKPI.getEffectiveId())
                        || !seen.add(rawBusinessKPI.getEffectiveId())) continue;
                var businessKPI = rawBusinessKPI;
                if (businessKPI.origin == BusinessKPI.Origin.GLOBAL) {
                    // The id index over settings is built lazily, only when a GLOBAL reference is
                    // met, and at most once per call. putIfAbsent keeps the first settings entry
                    // for a repeated id.
                    if (globalKPIsById == null) {
                        globalKPIsById = new HashMap<>();
                        for (var global : settings.businessKPIs) {
                            if (global != null) globalKPIsById.putIfAbsent(global.id, global);
                        }
                    }
                    // A reference with no parameters, or one whose id is not in settings, resolves
                    // to null and is dropped below. Example: an agent KPI with effective id "a1"
                    // that references global "nps" is listed as "business.a1", but its label, type
                    // and direction come from the settings KPI "nps".
                    businessKPI = rawBusinessKPI.referenceParams == null ? null
                            : globalKPIsById.get(rawBusinessKPI.referenceParams.globalKPIId);
                }
                if (businessKPI == null) continue;
                dynamic.add(businessKPIMetricDefinition(rawBusinessKPI.getEffectiveId(), businessKPI));
            }
        }
        // This can equal the built-ins alone when every agent KPI was skipped.
        return dynamic;
    }

    /**
     * Reverses businessKPIMetricId for one agent. It strips the prefix, finds the first agent KPI
     * with that effective id and, for a GLOBAL reference, returns the settings KPI it points to.
     * It returns null for a null id or agent, a non-business id, an agent with no KPI list, no
     * match or an unresolved reference, so it never resolves at global scope.
     */
    public static @Nullable BusinessKPI resolveBusinessKPIDefinition(String metricId, MiraSettings settings, KnownAgent agent) {
        if (metricId == null || agent == null || !metricId.startsWith(BUSINESS_KPI_METRIC_PREFIX) || agent.businessKPIs == null) {
            return null;
        }
        // For example, "business.a1" yields "a1".
        var businessKPIId = metricId.substring(BUSINESS_KPI_METRIC_PREFIX.length());
        return agent.businessKPIs.stream()
                .filter(rawBusinessKPI -> rawBusinessKPI != null && StringUtils.equals(rawBusinessKPI.getEffectiveId(), businessKPIId))
                .findFirst()
                .map(rawBusinessKPI -> {
                    // A non-GLOBAL entry is its own definition.
                    if (rawBusinessKPI.origin != BusinessKPI.Origin.GLOBAL) return rawBusinessKPI;
                    var globalKPIId = rawBusinessKPI.referenceParams == null
                            ? null
                            : rawBusinessKPI.referenceParams.globalKPIId;
                    // Takes the first match in settings order, the same choice putIfAbsent makes
                    // in listMetricsForScope, so both methods resolve a reference to the same
                    // settings entry.
                    return settings.businessKPIs.stream()
                            .filter(global -> global != null && StringUtils.equals(global.id, globalKPIId))
                            .findFirst()
                            .orElse(null);
                })
                .orElse(null);
    }

    /**
     * Maps each capability to the infrastructure checks it needs. The usage capabilities object is
     * passed in, so callers that test many capabilities fetch it only once.
     */
    private static boolean isSupportedForAgent(RequiredCapability capability,
                                               AbstractMiraInfra miraInfra,
                                               KnownAgent agent,
                                               AbstractMiraInfra.UsageMetricCapabilities features) {
        return switch (capability) {
            // Uptime metrics depend on canary query support.
            case UPTIME -> miraInfra.supportsCanaryQueriesForAgent(agent);
            case INTERACTION_METRICS -> miraInfra.supportsInteractionMetricsForAgent(agent);
            case TOKEN_METRICS -> miraInfra.supportsTokenMetricsForAgent(agent);
            case ACTIVE_USERS -> features.activeUsers;
            case CONVERSATIONS -> features.conversations;
            // Tool-call metrics need both interaction metrics and unified trace support.
            case TOOL_CALLS -> miraInfra.supportsInteractionMetricsForAgent(agent)
                    && miraInfra.supportsUnifiedTrace();
            // Also requires conversations, so this is never available when plain TOOL_CALLS is
            // not.
            case CONVERSATION_TOOL_CALLS -> features.conversations
                    && miraInfra.supportsInteractionMetricsForAgent(agent)
                    && miraInfra.supportsUnifiedTrace();
            case PLATFORM_METRICS -> miraInfra.supportsOperationalMetricsFetchForAgent(agent);
            case COST -> miraInfra.supportsCostMetricsForAgent(agent);
            // Likewise implies COST: it adds the conversations requirement on top of the cost
            // check.
            case CONVERSATION_COST -> features.conversations
                    && miraInfra.supportsCostMetricsForAgent(agent);
        };
    }

    /**
     * Common MetricMetadata factory for built-ins and business KPIs. Every metric offers the
     * TimeBucket.ALL granularities, with DAY as the default.
     */
    private static MetricMetadata metric(String metricId, String displayName, Group group, String displayUnit,
                                         MonitoringThresholdDirection direction,
                                         AlertDetectionPolicy.@Nullable Aggregation periodAggregation,
                                         List<AlertDetectionPolicy.Aggregation> supportedAggregations) {
        // Platform-side P95 latency is the only metric limited to single-bucket periods.
        boolean supportsMultiBucketPeriods = !metricId.equals("performance.platform_side.interaction_latency_ms_p95");
        return new MetricMetadata(
                metricId,
                displayName,
                group,
                direction,
                displayUnit,
                TimeBucket.ALL,
                TimeBucket.DAY,
                periodAggregation,
                supportsMultiBucketPeriods,
                supportedAggregations);
    }

    // ── Business KPI dynamic metrics ──

    public static @NonNull MetricMetadata businessKPIMetricDefinition(String businessKPIId, BusinessKPI businessKPI) {
        // MANUAL KPIs can be alerted on average or P95; every other type only on average.
        var supportedAggregations = businessKPI.type == BusinessKPI.Type.MANUAL
                ? AVERAGE_AND_P95
                : AVERAGE_ONLY;
        // The label falls back to the KPI id when blank, and the unit is "%" only for percentage
        // values. higherIsBetter maps to AT_OR_BELOW and otherwise to AT_OR_ABOVE, the same
        // pairing built-ins use for uptime versus error counts. Unlike built-ins, business metrics
        // carry no fixed period aggregation.
        return metric(
                businessKPIMetricId(businessKPIId),
                StringUtils.defaultIfBlank(businessKPI.label, businessKPIId),
                Group.BUSINESS,
                businessKPI.valueType == BusinessKPI.ValueType.PERCENTAGE ? "%" : "",
                businessKPI.higherIsBetter
                        ? MonitoringThresholdDirection.AT_OR_BELOW
                        : MonitoringThresholdDirection.AT_OR_ABOVE,
                null,
                supportedAggregations);
    }

    /**
     * Inverse of the prefix strip in resolveBusinessKPIDefinition. wasMetricInputReset rebuilds
     * ids with it to match KPIs to metrics.
     */
    public static @NonNull String businessKPIMetricId(@NonNull String businessKPIId) {
        return BUSINESS_KPI_METRIC_PREFIX + businessKPIId;
    }

    /**
     * The evidence unit "percent" matches the one the PERCENTAGE unit gives built-ins;
     * non-percentage KPIs get null.
     */
    public static @NonNull AlertMetricRegistration businessKPIRegistration(
            @NonNull String metricId, boolean percentageValue) {
        return new AlertMetricRegistration(
                metricId,
                percentageValue ? "percent" : null,
                "Agent Management Business KPI dataset"
        );
    }

    // ── Model/type definitions ──

    @UIModel
    public enum Group {
        /**
         * BUSINESS is never given to a built-in; metricGroup returns it for prefixed ids without a
         * lookup.
         */
        RELIABILITY,
        ACTIVITY,
        PERFORMANCE,
        CONSUMPTION,
        BEHAVIOR,
        BUSINESS
    }

    /**
     * BUSINESS is likewise produced only by metricSource for prefixed ids. Every built-in is
     * OPERATIONAL, USAGE, COST or DERIVED.
     */
    public enum Source {
        OPERATIONAL,
        USAGE,
        COST,
        DERIVED,
        BUSINESS
    }

    /**
     * Private, so only define uses it: displayUnit goes into MetricMetadata.unit and evidenceUnit
     * into the registration.
     */
    private enum MetricUnit {
        COUNT("", "count"),
        PERCENTAGE("%", "percent"),
        MILLISECONDS("ms", "milliseconds"),
        TOKENS("tokens", "tokens"),
        /**
         * Currency has no display suffix and no evidence unit.
         */
        CURRENCY("", null);

        private final String displayUnit;
        private final @Nullable String evidenceUnit;

        MetricUnit(String displayUnit, @Nullable String evidenceUnit) {
            this.displayUnit = displayUnit;
            this.evidenceUnit = evidenceUnit;
        }
    }

    /**
     * Each built-in requires exactly one of these. The capability gates per-agent listing, picks
     * the observation source text and decides the reset and dataset rules below.
     */
    private enum RequiredCapability {
        UPTIME,
        INTERACTION_METRICS,
        PLATFORM_METRICS,
        TOKEN_METRICS,
        ACTIVE_USERS,
        CONVERSATIONS,
        COST,
        CONVERSATION_COST,
        TOOL_CALLS,
        CONVERSATION_TOOL_CALLS
    }

    /**
     * Registry entry. requiredCapability stays private to this class, and source is exposed only
     * through metricSource.
     */
    private record BuiltInMetricDefinition(MetricMetadata metadata,
                                           AlertMetricRegistration registration,
                                           RequiredCapability requiredCapability,
                                           Source source) {
    }

    // ── Post-reset verification ──
    //
    // A metric can count as reset even when its registered dataset id did not change,
    // e.g. when telemetry was purged and retained interaction indexes were not restored.

    static boolean wasMetricInputReset(@NonNull String metricId,
                                       @NonNull KnownAgent beforeAgent,
                                       boolean agentTelemetryPurged,
                                       boolean retainedInteractionIndexesRestored,
                                       @NonNull Set<String> removedDatasetIds) {
        // For a business metric, find the first KPI on the pre-reset agent whose rebuilt metric id
        // matches. It counts as reset only if that KPI's dataset id is among those removed.
        // Example: "business.a1" with KPI a1 on dataset d7 and removed set {d7} gives true. No
        // matching KPI, or one without a dataset, gives false.
        if (metricId.startsWith(BUSINESS_KPI_METRIC_PREFIX)) {
            if (beforeAgent.businessKPIs != null) {
                for (var businessKPI : beforeAgent.businessKPIs) {
                    if (businessKPI == null
                            || !metricId.equals(businessKPIMetricId(businessKPI.getEffectiveId()))) continue;
                    return businessKPI.datasetId != null
                            && removedDatasetIds.contains(businessKPI.datasetId);
                }
            }
            return false;
        }
        // Unknown built-in ids give false here instead of throwing, unlike builtInDefinition.
        var definition = DEFINITIONS_BY_ID.get(metricId);
        if (definition == null) return false;
        return switch (definition.requiredCapability()) {
            // Uptime and platform metrics do not read the agent dataset, so only a telemetry purge
            // resets them.
            case UPTIME, PLATFORM_METRICS -> agentTelemetryPurged;
            // Log-based metrics reset when their target dataset was removed, or when telemetry was
            // purged and the retained interaction indexes were not restored. Example: purged true,
            // restored true and dataset kept gives false here, while cost and uptime metrics give
            // true for the same inputs.
            case INTERACTION_METRICS, TOKEN_METRICS, ACTIVE_USERS, CONVERSATIONS,
                    TOOL_CALLS, CONVERSATION_TOOL_CALLS ->
                (beforeAgent.targetDatasetId != null
                        && removedDatasetIds.contains(beforeAgent.targetDatasetId))
                        || (agentTelemetryPurged && !retainedInteractionIndexesRestored);
            // Cost resets on any purge, whether or not indexes were restored, and also when the
            // target dataset was removed.
            case COST, CONVERSATION_COST -> agentTelemetryPurged
                    || (beforeAgent.targetDatasetId != null
                            && removedDatasetIds.contains(beforeAgent.targetDatasetId));
        };
    }

    /**
     * Looks the metric up in the registry, so it throws for business KPI registrations and unknown
     * ids; pass built-ins only.
     */
    static @Nullable String builtInMetricSourceDatasetId(@NonNull AlertMetricRegistration registration,
                                                         @NonNull KnownAgent agent) {
        return switch (builtInDefinition(registration.metricId()).requiredCapability()) {
            // These capabilities have no source dataset of their own.
            case UPTIME, PLATFORM_METRICS, COST, CONVERSATION_COST -> null;
            // Blank target ids become null, so canProduceObservations sees either a usable id or
            // null.
            case INTERACTION_METRICS, TOKEN_METRICS, ACTIVE_USERS, CONVERSATIONS,
                    TOOL_CALLS, CONVERSATION_TOOL_CALLS ->
                StringUtils.isNotBlank(agent.targetDatasetId) ? agent.targetDatasetId : null;
        };
    }

    /**
     * Final check before observations are collected for one registration. Business KPIs and
     * log-based built-ins need a non-blank source dataset, while other built-ins consult agent
     * flags and infrastructure support.
     */
    static boolean canProduceObservations(@NonNull AlertMetricRegistration registration,
                                          @Nullable String sourceDatasetId,
                                          @NonNull AbstractMiraInfra miraInfra,
                                          @NonNull KnownAgent agent) {
        // Checked before the registry lookup, which would throw for business ids.
        if (registration.metricId().startsWith(BUSINESS_KPI_METRIC_PREFIX)) {
            return StringUtils.isNotBlank(sourceDatasetId);
        }
        var requiredCapability = builtInDefinition(registration.metricId()).requiredCapability();
        return switch (requiredCapability) {
            // Boolean.TRUE.equals treats a null includeInCanaryScan as false.
            case UPTIME -> Boolean.TRUE.equals(agent.includeInCanaryScan)
                    && miraInfra.supportsCanaryQueriesForAgent(agent);
            // Depends only on the dataset passed in, such as the one builtInMetricSourceDatasetId
            // returns; capability support is not rechecked.
            case INTERACTION_METRICS, TOKEN_METRICS, TOOL_CALLS, CONVERSATION_TOOL_CALLS ->
                StringUtils.isNotBlank(sourceDatasetId);
            // Usage capabilities are fetched anew on each call, and the passed dataset is ignored.
            case ACTIVE_USERS, CONVERSATIONS ->
                isSupportedForAgent(requiredCapability, miraInfra, agent,
                        miraInfra.getUsageMetricCapabilitiesForAgent(agent));
            // Uses a different infrastructure check from the supports check that
            // isSupportedForAgent uses when metrics are listed.
            case PLATFORM_METRICS -> miraInfra.canStartOperationalMetricsFetchForAgent(agent);
            // Same rule as listing; cost metrics ignore the dataset.
            case COST, CONVERSATION_COST ->
                isSupportedForAgent(requiredCapability, miraInfra, agent,
                        miraInfra.getUsageMetricCapabilitiesForAgent(agent));
        };
    }

    /**
     * Built-ins have a fixed periodAggregation and an empty supportedAggregations list. Business
     * KPI metrics have a null periodAggregation and one or two supported aggregations.
     */
    @UIModel
    public record MetricMetadata(
            String id,
            String label,
            Group group,
            MonitoringThresholdDirection direction,
            String unit,
            List<TimeBucket> supportedGranularities,
            TimeBucket defaultGranularity,
            AlertDetectionPolicy.@Nullable Aggregation periodAggregation,
            boolean supportsMultiBucketPeriods,
            List<AlertDetectionPolicy.Aggregation> supportedAggregations
    ) {}
}
