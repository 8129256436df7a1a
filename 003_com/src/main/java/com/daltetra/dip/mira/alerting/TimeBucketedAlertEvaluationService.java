/*
 * Resolves, for one infrastructure and agent, the alert rules whose thresholds are active, with
 * one candidate per built-in daily metric and one per business KPI threshold, and evaluates
 * observations against them. resolveEnabledRules returns ResolvedRule records holding
 * registration, condition key and rule snapshot; evaluate then adapts an observation, runs the
 * threshold evaluator and passes the result to the application service with the current time. A
 * candidate whose setup throws IllegalArgumentException is logged and skipped so the remaining
 * rules still resolve.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraMonitoringThresholdService;
import com.daltetra.dip.mira.TimeBucketedMonitoringObservation;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.utils.DKULogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class TimeBucketedAlertEvaluationService {
    private final MiraMonitoringThresholdService thresholdService;
    private final TimeBucketedAlertEvaluationAdapter adapter;
    private final AlertThresholdEvaluator evaluator;
    private final AlertEvaluationApplicationService applicationService;

    public TimeBucketedAlertEvaluationService(@NonNull MiraMonitoringThresholdService thresholdService,
                                              @NonNull TimeBucketedAlertEvaluationAdapter adapter,
                                              @NonNull AlertThresholdEvaluator evaluator,
                                              @NonNull AlertEvaluationApplicationService applicationService) {
        this.thresholdService = thresholdService;
        this.adapter = adapter;
        this.evaluator = evaluator;
        this.applicationService = applicationService;
    }

    /**
     * Result order is the built-in catalog order followed by business KPIs in the returned map's
     * iteration order; disabled thresholds are left out, and the list is empty when nothing is
     * enabled.
     */
    List<ResolvedRule> resolveEnabledRules(@NonNull AbstractMiraInfra infrastructure,
                                           @NonNull KnownAgent agent,
                                           @NonNull MiraSettings settings) {
        List<ResolvedRule> rules = new ArrayList<>();
        for (TimeBucketedAlertMetricRegistration registration : TimeBucketedAlertMetricCatalog.BUILT_IN_DAILY_METRICS) {
            try {
                MiraMonitoringThresholdService.ResolvedThreshold threshold = thresholdService.resolveThreshold(
                    registration.metricId(), settings, infrastructure, agent);
                ResolvedRule rule = resolvedRule(registration, threshold, infrastructure, agent);
                if (rule != null) rules.add(rule);
            } catch (IllegalArgumentException e) {
                logInvalidRule(registration.metricId(), infrastructure, agent, e);
            }
        }
        for (Map.Entry<String, MiraMonitoringThresholdService.ResolvedBusinessKPIThreshold> entry : thresholdService.resolveBusinessKPIThresholds(settings, agent).entrySet()) {
            // Computed outside the try so the warning can still name the metric when building its
            // registration throws.
            String metricId = TimeBucketedAlertMetricCatalog.businessKPIMetricId(entry.getKey());
            try {
                MiraMonitoringThresholdService.ResolvedBusinessKPIThreshold threshold = entry.getValue();
                // The percentage flag decides whether the registration carries the "percent" unit
                // or none.
                TimeBucketedAlertMetricRegistration registration = TimeBucketedAlertMetricCatalog.businessKPI(
                    entry.getKey(), threshold.percentage());
                ResolvedRule rule = resolvedRule(registration, threshold.threshold(), infrastructure, agent);
                if (rule != null) rules.add(rule);
            } catch (IllegalArgumentException e) {
                logInvalidRule(metricId, infrastructure, agent, e);
            }
        }
        return rules;
    }

    private void logInvalidRule(String metricId,
                                AbstractMiraInfra infrastructure,
                                KnownAgent agent,
                                IllegalArgumentException error) {
        // The exception is passed to the logger as well as its message being placed into the text.
        logger.warnV(error, "Skipping invalid DAM alert rule %s for %s/%s: %s",
            metricId, infrastructure.name, agent.id, error.getMessage());
    }

    /**
     * Throws IllegalArgumentException when the observation's metric or granularity does not match
     * the rule; the application timestamp is taken at call time, not from the observation.
     */
    void evaluate(@NonNull ResolvedRule rule,
                  @NonNull TimeBucketedMonitoringObservation observation) throws Exception {
        AlertEvaluationInput input = adapter.adapt(rule.registration(), rule.conditionKey(), rule.ruleSnapshot(), observation);
        AlertEvaluationResult result = evaluator.evaluate(input);
        applicationService.apply(result, Instant.now());
    }

    /**
     * Returns null for a disabled threshold; the isEnabled check has to come first because the
     * snapshot step reads threshold fields without checking for null.
     */
    private @Nullable ResolvedRule resolvedRule(TimeBucketedAlertMetricRegistration registration,
                                                MiraMonitoringThresholdService.ResolvedThreshold threshold,
                                                AbstractMiraInfra infrastructure,
                                                KnownAgent agent) {
        if (!adapter.isEnabled(threshold)) return null;
        AlertConditionKey conditionKey = adapter.conditionKey(registration, infrastructure.name, agent.id);
        return new ResolvedRule(registration, conditionKey, adapter.ruleSnapshot(registration, threshold));
    }

    /**
     * Computed once at resolution, so every evaluate call for this rule reuses the same condition
     * key and revision id.
     */
    record ResolvedRule(@NonNull TimeBucketedAlertMetricRegistration registration,
                        @NonNull AlertConditionKey conditionKey,
                        AlertEvaluationEvidence.@NonNull RuleSnapshot ruleSnapshot) {}

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.evaluation");
}
