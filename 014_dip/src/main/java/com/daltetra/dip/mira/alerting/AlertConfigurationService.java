/*
 * Keeps a caller-supplied, in-memory list of alert configurations and lists the metrics a scope
 * can alert on. Every mutator works directly on the list it is given, finds entries by id through
 * `get`, and runs `validateSource` before it changes anything, so a rejected configuration leaves
 * the list untouched. `create` and `replace` assign a fresh random id and an empty mitigation
 * list. `update` keeps the existing id and mitigations and refuses to change the subject.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AlertConfigurationService {
    /**
     * Metric definition plus its display unit in this scope.
     */
    @UIModel
    public static record ConfigurableMetric(
        AlertMetricCatalog.MetricMetadata metric,
        String unit) {
    }

    @UIModel
    @PartOfPublicAPI
    public static record ConfigurationUpdate(
        AlertConfiguration configuration,
        AlertConfiguration initialConfiguration) {
    }

    /**
     * Cost metrics take their unit from the settings' model cost currency; every other metric
     * keeps the unit from its catalog metadata. Results keep the catalog's order.
     */
    public List<ConfigurableMetric> listMetrics(MiraSettings miraSettings, AbstractMiraInfra infra, KnownAgent agent) {
        var result = new ArrayList<ConfigurableMetric>();
        for (var metric : AlertMetricCatalog.listMetricsForScope(miraSettings, infra, agent)) {
            var unit = AlertMetricCatalog.isCostMetric(metric.id()) ? miraSettings.modelCostCurrency : metric.unit();
            result.add(new ConfigurableMetric(metric, unit));
        }
        return result;
    }

    /**
     * Alert configuration with its origin context.
     */
    @UIModel
    @PartOfPublicAPI
    public static record AlertConfigurationWithOrigin(
        AlertConfiguration configuration,
        AlertConfigurationOriginType origin,
        /**
         * Subject identity, independent of the currently evaluated
         * infrastructure or agent.
         */
        String subjectId,
        /**
         * Opaque scope within the subject.
         */
        @UINullable @Nullable String scopeId) {
        /**
         * Takes the subject id from the configuration itself and leaves the scope unset.
         */
        public AlertConfigurationWithOrigin(AlertConfiguration configuration, AlertConfigurationOriginType origin) {
            this(configuration, origin, configuration.subjectId, null);
        }

        public AlertConfigurationWithOrigin(
            AlertConfiguration configuration,
            AlertConfigurationOriginType origin,
            @Nullable String scopeId) {
            this(configuration, origin, configuration.subjectId, scopeId);
        }

        /**
         * Combines this configuration's id, origin, subject and scope with the infrastructure and
         * agent being evaluated.
         */
        ResolvedAlertLoc locForAgent(String infraName, String agentGuid) {
            return new ResolvedAlertLoc(configuration.id, origin, subjectId, scopeId, infraName, agentGuid);
        }
    }

    /**
     * Does a linear scan and returns the first entry whose id equals the given one, with
     * `Objects.equals`, so a null id matches an entry whose id is null. When no entry matches, it
     * throws `NotFoundException` instead of returning null.
     */
    public static AlertConfiguration get(List<AlertConfiguration> acs, String id) throws NotFoundException {
        for (AlertConfiguration ac : acs) {
            if (Objects.equals(ac.id, id))
                return ac;
        }
        throw new NotFoundException("Unknown Agent Management alert configuration: " + id);
    }

    /**
     * Overwrites any id the caller set with a random UUID and resets mitigations to an empty list.
     * Then it appends the configuration to the end of the list.
     */
    public void create(List<AlertConfiguration> acs, AlertConfiguration ac) {
        validateSource(ac);
        ac.id = UUID.randomUUID().toString();
        ac.associatedMitigations = new ArrayList<>();
        acs.add(ac);
    }

    public void update(List<AlertConfiguration> acs, String id, AlertConfiguration updated)
            throws NotFoundException {
        // The lookup runs before the null check, so an unknown id fails with `NotFoundException`
        // even when `updated` is null.
        AlertConfiguration cur = get(acs, id);
        Preconditions.checkArgument(updated != null, "An alert configuration is required");
        validateSource(updated);
        // The subject decides whether this is a metric alert or an agent review alert, so changing
        // it in place is rejected. Use `replace` for that.
        Preconditions.checkArgument(
            Objects.equals(cur.subjectId, updated.subjectId),
            "An alert configuration's metric or agent review cannot be changed");
        // The replacement inherits the stored id and the same mitigation list object, and it takes
        // over the current entry's position in the list.
        updated.id = id;
        updated.associatedMitigations = cur.associatedMitigations;
        acs.set(acs.indexOf(cur), updated);
    }

    /**
     * Unlike `update`, this allows a different subject. The old entry is removed, and the new one
     * is appended with a new id and no mitigations. Validation runs before the removal, so a
     * rejected replacement keeps the old entry.
     */
    public void replace(List<AlertConfiguration> acs, String id, AlertConfiguration replacement)
            throws NotFoundException {
        AlertConfiguration cur = get(acs, id);
        validateSource(replacement);
        acs.remove(cur);
        create(acs, replacement);
    }

    /**
     * Removes only the first entry found with this id. An unknown id throws before the list is
     * touched.
     */
    public void delete(List<AlertConfiguration> acs, String id) throws NotFoundException {
        AlertConfiguration cur = get(acs, id);
        acs.remove(cur);
    }

    /**
     * Subjects that resolve to an agent review reference need agent review settings, and all other
     * subjects need time-bucketed metric settings. A mismatch throws `IllegalArgumentException`.
     */
    private static void validateSource(AlertConfiguration configuration) {
        Preconditions.checkArgument(configuration != null, "An alert configuration is required");
        if (AlertConfiguration.agentReviewReference(configuration.subjectId) != null) {
            Preconditions.checkArgument(
                configuration.evaluationSettings instanceof AlertConfiguration.AgentReviewEvaluationSettings,
                "Agent review alerts require agent review evaluation settings");
        } else {
            Preconditions.checkArgument(
                configuration.evaluationSettings instanceof AlertConfiguration.TimeBucketedMetricEvaluationSettings,
                "Metric alerts require time-bucketed evaluation settings");
        }
    }
}
