/*
 * Keeps a fixed catalogue of built-in monitoring metrics, checks thresholds set at global,
 * infrastructure and agent level, and works out which threshold applies to a metric id. Ids found
 * in the catalogue follow the built-in path. Ids starting with "business." are resolved against
 * the agent's Business KPIs, which are either inline on the agent or referenced by id from the
 * settings catalogue. For built-in metrics an active agent threshold beats an active
 * infrastructure threshold, which beats a global one. For Business KPIs an active agent override
 * beats the thresholds carried by the KPI definition, and synchronizeInlineBusinessKPIThresholds
 * copies inline KPI thresholds into the agent's threshold map under their business metric ids.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgent.MonitoringMetricThreshold;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.datamodel.MonitoringThresholdDirection;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraMonitoringThresholdService {
	/**
	 * Marks a metric id as a Business KPI; the rest of the id is the KPI's effective id, so
	 * "business.nps" names the KPI whose effective id is "nps".
	 */
	private final static String BUSINESS_PREFIX = "business.";
	private final static String OPERATIONAL = "operational";
	private final static String USAGE = "usage";

	/**
	 * Built-in metrics in display order. The percentage flag limits thresholds to 0–100. The
	 * direction says which side of a threshold is a breach: AT_OR_BELOW where low values are bad
	 * (uptime, active users, conversations), AT_OR_ABOVE for counts, error rates, latencies and
	 * tokens.
	 */
	private final static List<Metric> METRICS = List.of(
			metric("operational.uptime_pct", "Uptime", OPERATIONAL, true, MonitoringThresholdDirection.AT_OR_BELOW),
			metric("operational.interaction.queries", "Interaction queries", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.interaction.errors", "Interaction errors", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.interaction.error_rate_pct", "Interaction error rate", OPERATIONAL, true, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.interaction.avg_latency_ms", "Interaction average latency", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.interaction.p95_latency_ms", "Interaction P95 latency", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.platform.queries", "Platform queries", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.platform.errors", "Platform errors", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.platform.error_rate_pct", "Platform error rate", OPERATIONAL, true, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.platform.avg_latency_ms", "Platform average latency", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.platform.p95_latency_ms", "Platform P95 latency", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.input_tokens", "Input tokens", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.output_tokens", "Output tokens", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("operational.total_tokens", "Total tokens", OPERATIONAL, false, MonitoringThresholdDirection.AT_OR_ABOVE),
			metric("usage.daily.active_users", "Daily active users", USAGE, false, MonitoringThresholdDirection.AT_OR_BELOW),
			metric("usage.weekly.active_users", "Weekly active users", USAGE, false, MonitoringThresholdDirection.AT_OR_BELOW),
			metric("usage.monthly.active_users", "Monthly active users", USAGE, false, MonitoringThresholdDirection.AT_OR_BELOW),
			metric("usage.daily.conversations", "Daily conversations", USAGE, false, MonitoringThresholdDirection.AT_OR_BELOW),
			metric("usage.weekly.conversations", "Weekly conversations", USAGE, false, MonitoringThresholdDirection.AT_OR_BELOW),
			metric("usage.monthly.conversations", "Monthly conversations", USAGE, false, MonitoringThresholdDirection.AT_OR_BELOW));

	/**
	 * Returns the shared List.of instance, which is immutable, so callers cannot change the
	 * catalogue through it.
	 */
	public List<Metric> listMetrics() {
		return METRICS;
	}

	/**
	 * Only built-in ids are accepted, so business ids fail the first check. A global threshold may
	 * not set useInherited and must pass the value checks.
	 */
	public void validateGlobalThreshold(String id, MonitoringMetricThreshold threshold) {
		Metric metric = findBuiltInMetric(id);
		Preconditions.checkArgument(metric != null, "Metric is not eligible for global thresholds: %s", id);
		Preconditions.checkArgument(threshold != null, "A monitoring threshold is required");
		Preconditions.checkArgument(!threshold.useInherited, "A global monitoring threshold cannot inherit: %s", id);
		validateThreshold(threshold, metric.percentage);
	}

	/**
	 * Unlike the global variant, an inheriting threshold is accepted without checking its values;
	 * resolveThreshold treats such an entry as absent and moves on to the global level.
	 */
	public void validateInfrastructureThreshold(String id, MonitoringMetricThreshold threshold) {
		Metric metric = findBuiltInMetric(id);
		Preconditions.checkArgument(metric != null, "Metric is not eligible for infrastructure thresholds: %s", id);
		Preconditions.checkArgument(threshold != null, "A monitoring threshold is required");
		if (!threshold.useInherited) {
			validateThreshold(threshold, metric.percentage);
		}
	}

	/**
	 * A built-in metric can always be reset. A business id can be reset only when the agent's
	 * threshold map already holds an entry for it, such as one written by
	 * synchronizeInlineBusinessKPIThresholds.
	 */
	public void validateAgentThresholdReset(String id, KnownAgent agent) {
		boolean existingBusinessOverride = isBusinessMetric(id)
				&& agent != null
				&& agent.monitoringMetricThresholds != null
				&& agent.monitoringMetricThresholds.containsKey(id);
		Preconditions.checkArgument(findBuiltInMetric(id) != null || existingBusinessOverride,
				"Metric is not eligible for reset: %s", id);
	}

	/**
	 * Built-in ids follow the same rules as infrastructure thresholds. Any other id must name a
	 * KPI the agent configures whose definition resolves (inline, or referenced and present in
	 * settings). That override may not inherit, and its percentage range depends on the KPI's
	 * value type.
	 */
	public void validateAgentThreshold(String id, MonitoringMetricThreshold threshold, MiraSettings settings, KnownAgent agent) {
		Metric metric = findBuiltInMetric(id);
		if (metric != null) {
			Preconditions.checkArgument(threshold != null, "A monitoring threshold is required");
			if (!threshold.useInherited) {
				validateThreshold(threshold, metric.percentage);
			}
			return;
		}
		BusinessKPI businessKPI = resolveBusinessKPIDefinition(id, settings, agent);
		Preconditions.checkArgument(businessKPI != null, "Metric is not configured for this agent: %s", id);
		Preconditions.checkArgument(threshold != null && !threshold.useInherited,
				"A Business KPI threshold cannot inherit: %s", id);
		validateBusinessKPIThreshold(threshold, businessKPI);
	}

	/**
	 * Checks the KPI's own warning and critical values by converting them first. The converted
	 * threshold always gets a direction, so the direction check cannot fail on this path.
	 */
	public void validateBusinessKPIDefinition(BusinessKPI businessKPI) {
		Preconditions.checkArgument(businessKPI != null, "A Business KPI definition is required");
		validateBusinessKPIThreshold(toMonitoringThreshold(businessKPI), businessKPI);
	}

	private void validateBusinessKPIThreshold(MonitoringMetricThreshold threshold, BusinessKPI businessKPI) {
		Preconditions.checkArgument(!threshold.useInherited,
				"A Business KPI threshold cannot inherit");
		// The 0–100 range applies only when the KPI's value type is PERCENTAGE; other value types
		// are checked only for finite numbers.
		validateThreshold(threshold, businessKPI.valueType == BusinessKPI.ValueType.PERCENTAGE);
	}

	/**
	 * Copies each inline KPI's thresholds into the agent's map under "business." plus its
	 * effective id. The entry is written when either value is set and removed when both are null.
	 * Referenced KPIs are skipped, and so are inline KPIs with blank ids after validation. The map
	 * is created here if missing. An invalid definition throws IllegalArgumentException partway
	 * through, and entries already written for earlier KPIs stay in the map.
	 */
	public void synchronizeInlineBusinessKPIThresholds(KnownAgent agent) {
		if (agent.businessKPIs == null) {
			return;
		}
		if (agent.monitoringMetricThresholds == null) {
			agent.monitoringMetricThresholds = new LinkedHashMap<>();
		}
		for (BusinessKPI configuredKPI : agent.businessKPIs) {
			if (configuredKPI == null || configuredKPI.origin != BusinessKPI.Origin.INLINE) {
				continue;
			}
			BusinessKPI definition = configuredKPI;
			if (definition == null) {
				throw new IllegalArgumentException("An inline Business KPI definition is required");
			}
			// Validation runs before the blank-id check, so an inline KPI with a blank id and an
			// out-of-range percentage still throws.
			validateBusinessKPIDefinition(definition);
			if (StringUtils.isBlank(configuredKPI.getEffectiveId())) {
				continue;
			}
			String metricId = BUSINESS_PREFIX + configuredKPI.getEffectiveId();
			MonitoringMetricThreshold threshold = toMonitoringThreshold(definition);
			if (hasThresholdValue(threshold)) {
				agent.monitoringMetricThresholds.put(metricId, threshold);
			} else {
				agent.monitoringMetricThresholds.remove(metricId);
			}
		}
	}

	/**
	 * Either value may be null on its own, but NaN and infinities are rejected. The percentage
	 * range is inclusive: 0 and 100 pass, while 100.5 or -1 fail.
	 */
	private void validateThreshold(MonitoringMetricThreshold threshold, boolean percentage) {
		Preconditions.checkArgument(threshold != null, "A monitoring threshold is required");
		Preconditions.checkArgument(threshold.direction != null, "A monitoring threshold direction is required");
		Preconditions.checkArgument(threshold.softThreshold == null || Double.isFinite(threshold.softThreshold),
				"Warning threshold must be numeric");
		Preconditions.checkArgument(threshold.hardThreshold == null || Double.isFinite(threshold.hardThreshold),
				"Critical threshold must be numeric");
		if (percentage) {
			Preconditions.checkArgument(inRange(threshold.softThreshold) && inRange(threshold.hardThreshold),
					"Percentage thresholds must be between 0 and 100");
		}
	}

	private boolean inRange(Double value) {
		return value == null || value >= 0 && value <= 100;
	}

	/**
	 * A null threshold means none is set, so it never breaches. The boundary value counts as a
	 * breach: with AT_OR_ABOVE and threshold 5, a value of 5 breaches; with AT_OR_BELOW and
	 * threshold 99, a value of 99.5 does not.
	 */
	public boolean isThresholdBreached(double value, @Nullable Double threshold, @NonNull MonitoringThresholdDirection direction) {
		if (threshold == null) {
			return false;
		}
		return switch (direction) {
			case AT_OR_BELOW -> value <= threshold;
			case AT_OR_ABOVE -> value >= threshold;
		};
	}

	/**
	 * At agent and infrastructure level an entry with useInherited counts as absent, so lookup
	 * falls through. The global entry is returned whenever its key exists. When no level has an
	 * entry, the result is (null, null). Ids outside the catalogue take the Business KPI path, and
	 * an unknown id also ends as (null, null).
	 */
	public ResolvedThreshold resolveThreshold(String id, MiraSettings settings,
			AbstractMiraInfra infra, KnownAgent agent) {
		if (findBuiltInMetric(id) != null) {
			MonitoringMetricThreshold agentThreshold = getActiveThreshold(
					agent == null ? null : agent.monitoringMetricThresholds, id);
			if (agentThreshold != null) {
				return new ResolvedThreshold(agentThreshold, "agent");
			}
			MonitoringMetricThreshold infrastructureThreshold = getActiveThreshold(
					infra == null ? null : infra.monitoringMetricThresholds, id);
			if (infrastructureThreshold != null) {
				return new ResolvedThreshold(infrastructureThreshold, "infrastructure");
			}
			if (settings != null && settings.monitoringMetricThresholds != null
					&& settings.monitoringMetricThresholds.containsKey(id)) {
				return new ResolvedThreshold(settings.monitoringMetricThresholds.get(id), "global");
			}
			return new ResolvedThreshold(null, null);
		}

		ResolvedBusinessKPIThreshold businessKPIThreshold = resolveBusinessKPIThreshold(id, settings, agent);
		return businessKPIThreshold == null ? new ResolvedThreshold(null, null) : businessKPIThreshold.threshold();
	}

	/**
	 * Returns null for a missing map, a missing key or an inheriting entry, so callers can fall
	 * through to the next level.
	 */
	private MonitoringMetricThreshold getActiveThreshold(Map<String, MonitoringMetricThreshold> thresholds, String id) {
		if (thresholds == null) {
			return null;
		}
		MonitoringMetricThreshold threshold = thresholds.get(id);
		return threshold != null && !threshold.useInherited ? threshold : null;
	}

	/**
	 * Linear scan of the catalogue by exact id; a null id yields null instead of failing in
	 * equals.
	 */
	private Metric findBuiltInMetric(String id) {
		if (id == null) {
			return null;
		}
		return METRICS.stream().filter(candidate -> candidate.id.equals(id)).findFirst().orElse(null);
	}

	private boolean isBusinessMetric(String id) {
		return id != null && id.startsWith(BUSINESS_PREFIX);
	}

	/**
	 * higherIsBetter maps to AT_OR_BELOW, so dropping to a value breaches: with warning 50, a
	 * value of 40 breaches. Otherwise rising to a value breaches. useInherited is left at its
	 * default.
	 */
	private MonitoringMetricThreshold toMonitoringThreshold(BusinessKPI businessKPI) {
		MonitoringMetricThreshold threshold = new MonitoringMetricThreshold();
		threshold.softThreshold = businessKPI.warningThreshold;
		threshold.hardThreshold = businessKPI.criticalThreshold;
		threshold.direction = businessKPI.higherIsBetter
				? MonitoringThresholdDirection.AT_OR_BELOW
				: MonitoringThresholdDirection.AT_OR_ABOVE;
		return threshold;
	}

	/**
	 * A threshold counts as set if either the warning or the critical value is present.
	 */
	private boolean hasThresholdValue(MonitoringMetricThreshold threshold) {
		return threshold.softThreshold != null || threshold.hardThreshold != null;
	}

	/**
	 * Keyed by effective id without the prefix, in the agent's KPI order. KPIs whose definition
	 * does not resolve are left out. If two configured KPIs share an effective id, the later one
	 * replaces the earlier entry.
	 */
	public Map<String, ResolvedBusinessKPIThreshold> resolveBusinessKPIThresholds(
			MiraSettings settings, KnownAgent agent) {
		Map<String, ResolvedBusinessKPIThreshold> thresholds = new LinkedHashMap<>();
		if (agent == null || agent.businessKPIs == null) {
			return thresholds;
		}
		// The settings catalogue is indexed once for the whole loop rather than once per KPI.
		Map<String, BusinessKPI> referencedKPIs = businessKPIsById(settings);
		for (BusinessKPI configuredKPI : agent.businessKPIs) {
			if (configuredKPI == null || StringUtils.isBlank(configuredKPI.getEffectiveId())) {
				continue;
			}
			BusinessKPI businessKPI = resolveBusinessKPIDefinition(configuredKPI, referencedKPIs);
			if (businessKPI == null) {
				continue;
			}
			String metricId = BUSINESS_PREFIX + configuredKPI.getEffectiveId();
			thresholds.put(configuredKPI.getEffectiveId(), resolveBusinessKPIThreshold(metricId, businessKPI, agent));
		}
		return thresholds;
	}

	/**
	 * Returns null when the id is not a business id, names no configured KPI, or names one whose
	 * definition does not resolve.
	 */
	public @Nullable ResolvedBusinessKPIThreshold resolveBusinessKPIThreshold(
			String id, MiraSettings settings, KnownAgent agent) {
		BusinessKPI businessKPI = resolveBusinessKPIDefinition(id, settings, agent);
		if (businessKPI == null) {
			return null;
		}
		return resolveBusinessKPIThreshold(id, businessKPI, agent);
	}

	/**
	 * An active agent override wins over the definition's own values; the source string tells
	 * callers which of the two was used. The percentage flag comes from the KPI's value type, not
	 * from the threshold.
	 */
	private ResolvedBusinessKPIThreshold resolveBusinessKPIThreshold(
			String id, BusinessKPI businessKPI, KnownAgent agent) {
		MonitoringMetricThreshold agentThreshold = getActiveThreshold(agent.monitoringMetricThresholds, id);
		MonitoringMetricThreshold definitionThreshold = toMonitoringThreshold(businessKPI);
		ResolvedThreshold threshold;
		if (agentThreshold != null) {
			threshold = new ResolvedThreshold(agentThreshold, "agent");
		} else if (hasThresholdValue(definitionThreshold)) {
			threshold = new ResolvedThreshold(definitionThreshold, "business KPI");
		} else {
			threshold = new ResolvedThreshold(null, null);
		}
		return new ResolvedBusinessKPIThreshold(
				threshold,
				businessKPI.valueType == BusinessKPI.ValueType.PERCENTAGE);
	}

	/**
	 * Strips the prefix, so "business.nps" looks up "nps". A bare "business." leaves a blank id
	 * and returns null. The first configured KPI with a matching effective id wins.
	 */
	private @Nullable BusinessKPI resolveBusinessKPIDefinition(String id, MiraSettings settings, KnownAgent agent) {
		if (!isBusinessMetric(id) || agent == null || agent.businessKPIs == null) {
			return null;
		}
		String businessKPIId = id.substring(BUSINESS_PREFIX.length());
		if (StringUtils.isBlank(businessKPIId)) {
			return null;
		}
		Map<String, BusinessKPI> referencedKPIs = businessKPIsById(settings);
		for (BusinessKPI configuredKPI : agent.businessKPIs) {
			if (configuredKPI != null && StringUtils.equals(configuredKPI.getEffectiveId(), businessKPIId)) {
				return resolveBusinessKPIDefinition(configuredKPI, referencedKPIs);
			}
		}
		return null;
	}

	private @Nullable BusinessKPI resolveBusinessKPIDefinition(BusinessKPI configuredKPI,
			Map<String, BusinessKPI> referencedKPIs) {
		// Referenced (GLOBAL) KPIs are looked up by the global KPI id in the settings catalogue. If
		// no settings KPI has that id, the result is null.
		return configuredKPI.origin == BusinessKPI.Origin.INLINE
				? configuredKPI
				: referencedKPIs.get(configuredKPI.getEffectiveId());
	}

	/**
	 * Indexes the settings KPIs by their id field; entries with blank ids are skipped, and a later
	 * duplicate id replaces an earlier one.
	 */
	private Map<String, BusinessKPI> businessKPIsById(MiraSettings settings) {
		Map<String, BusinessKPI> referencedKPIs = new LinkedHashMap<>();
		if (settings == null) {
			return referencedKPIs;
		}
		for (BusinessKPI businessKPI : settings.businessKPIs) {
			if (businessKPI != null && StringUtils.isNotBlank(businessKPI.id)) {
				referencedKPIs.put(businessKPI.id, businessKPI);
			}
		}
		return referencedKPIs;
	}

	private static Metric metric(
			String id,
			String label,
			String group,
			boolean percentage,
			MonitoringThresholdDirection direction) {
		return new Metric(id, label, group, percentage, direction);
	}

	/**
	 * One catalogue entry. Validation here reads only id and percentage; label, group and
	 * direction are carried to callers of listMetrics.
	 */
	@UIModel
	public record Metric(String id, String label, String group, boolean percentage,
			MonitoringThresholdDirection direction) {
	}

	/**
	 * Both fields are null when no threshold applies. Otherwise source is "agent",
	 * "infrastructure", "global" or "business KPI".
	 */
	@UIModel
	public record ResolvedThreshold(@UINullable MonitoringMetricThreshold threshold, @UINullable String source) {
	}

	/**
	 * percentage is true when the KPI's value type is PERCENTAGE, so callers can read the values
	 * as percentages.
	 */
	public record ResolvedBusinessKPIThreshold(@NonNull ResolvedThreshold threshold, boolean percentage) {
	}
}
