/*
 * Validates create, update, replace and delete operations on a caller-supplied list of alert
 * configurations and applies them by changing that list in place. Each write that targets an
 * existing entry first finds it by id through the static get lookup. validateSource then checks
 * that the evaluation settings type matches the kind of subject before the list is changed. The
 * service also lists the metrics that can be configured for a settings, infrastructure and agent
 * scope, with the unit to show for each.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.MiraUtils;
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

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Validates alert configuration operations and applies them to the given configuration list.
 */
@Service
public class AlertConfigurationService {

    /**
     * Pairs a catalog metric with the unit to display, which listMetrics may take from settings
     * instead of the metric.
     */
    @UIModel
    public record ConfigurableMetric(AlertMetricCatalog.MetricMetadata metric, String unit) {}

    @UIModel
    @PartOfPublicAPI
    public record ConfigurationUpdate(
        AlertConfiguration configuration,
        AlertConfiguration initialConfiguration
    ) {}

    /**
     * Returns the metrics in the order the catalog lists them for the scope; an empty catalog
     * result gives an empty list.
     */
    public List<ConfigurableMetric> listMetrics(
        MiraSettings settings,
        AbstractMiraInfra infrastructure,
        KnownAgent agent
    ) {
        List<ConfigurableMetric> metrics = new ArrayList<>();
        for (AlertMetricCatalog.MetricMetadata metric : AlertMetricCatalog.listMetricsForScope(settings, infrastructure, agent)) {
            // When the catalog reports the metric id as a cost metric, its own unit is replaced by
            // the configured model cost currency, so cost values show in that currency.
            String unit = AlertMetricCatalog.isCostMetric(metric.id()) ? settings.modelCostCurrency : metric.unit();
            metrics.add(new ConfigurableMetric(metric, unit));
        }
        return metrics;
    }

    /**
     * Binds a configuration to where it came from; subjectId is copied from the configuration by
     * both shorter constructors, and scopeId stays null unless given.
     */
    @UIModel
    @PartOfPublicAPI
    public record AlertConfigurationWithOrigin(
        AlertConfiguration configuration,
        AlertConfigurationOriginType origin,
        String subjectId,
        @UINullable
        @Nullable String scopeId
    ) {
        public AlertConfigurationWithOrigin(AlertConfiguration configuration, AlertConfigurationOriginType origin) {
            this(configuration, origin, configuration.subjectId, null);
        }

        public AlertConfigurationWithOrigin(AlertConfiguration configuration, AlertConfigurationOriginType origin, @Nullable String scopeId) {
            this(configuration, origin, configuration.subjectId, scopeId);
        }

        /**
         * Builds the resolved location for one agent from this configuration's id, origin, subject
         * and scope plus the given infrastructure name and agent id.
         */
        ResolvedAlertLoc locForAgent(String infrastructureName, String agentId) {
            return new ResolvedAlertLoc(configuration.id, origin, subjectId, scopeId, infrastructureName, agentId);
        }
    }

    /**
     * Linear scan that returns the first configuration whose id equals configurationId;
     * Objects.equals lets a null id match a configuration whose id is also null.
     */
    public static AlertConfiguration get(List<AlertConfiguration> configurations, String configurationId) throws NotFoundException {
        for (AlertConfiguration configuration : configurations) {
            if (Objects.equals(configuration.id, configurationId)) {
                return configuration;
            }
        }

        throw new NotFoundException("Unknown Agent Management alert configuration: " + configurationId);
    }

    public void create(List<AlertConfiguration> configurations, AlertConfiguration configuration) {
        validateSource(configuration);

        // Any id sent by the caller is overwritten with a freshly generated one, and mitigations
        // start empty, so a new configuration never inherits either.
        configuration.id = MiraUtils.newId();
        configuration.associatedMitigations = new ArrayList<>();
        configurations.add(configuration);
    }

    public void update(
        List<AlertConfiguration> configurations,
        String configurationId,
        AlertConfiguration configuration
    ) throws NotFoundException {
        // The lookup runs first, so an unknown id raises NotFoundException before the argument
        // checks.
        AlertConfiguration existing = get(configurations, configurationId);
        Preconditions.checkArgument(configuration != null, "An alert configuration is required");
        validateSource(configuration);
        // The subject identifies the metric or agent review, so the new configuration must keep
        // the existing subjectId; to change it, use replace, which drops the old entry.
        Preconditions.checkArgument(
            Objects.equals(existing.subjectId, configuration.subjectId),
            "An alert configuration's metric or agent review cannot be changed"
        );

        configuration.id = configurationId;
        // The id and associated mitigations are carried over from the existing entry, and the new
        // object takes its place at the same index, so list order is preserved.
        configuration.associatedMitigations = existing.associatedMitigations;
        configurations.set(configurations.indexOf(existing), configuration);
    }

    public void replace(
        List<AlertConfiguration> configurations,
        String configurationId,
        AlertConfiguration configuration
    ) throws NotFoundException {
        AlertConfiguration existing = get(configurations, configurationId);
        // Validation runs before removal so that an invalid configuration leaves the list
        // unchanged; create then assigns a new id, resets mitigations and appends at the end.
        validateSource(configuration);
        configurations.remove(existing);
        create(configurations, configuration);
    }

    public void delete(List<AlertConfiguration> configurations, String configurationId) throws NotFoundException {
        configurations.remove(get(configurations, configurationId));
    }

    /**
     * A null configuration or settings of the wrong type raises IllegalArgumentException; because
     * instanceof is false for null, missing evaluation settings fail as well.
     */
    private static void validateSource(AlertConfiguration configuration) {
        Preconditions.checkArgument(configuration != null, "An alert configuration is required");

        // A subject that resolves to an agent-review reference needs agent-review settings; every
        // other subject is treated as a metric and needs time-bucketed settings.
        if (AlertConfiguration.agentReviewReference(configuration.subjectId) != null) {
            Preconditions.checkArgument(
                configuration.evaluationSettings instanceof AlertConfiguration.AgentReviewEvaluationSettings,
                "Agent review alerts require agent review evaluation settings"
            );
        } else {
            Preconditions.checkArgument(
                configuration.evaluationSettings instanceof AlertConfiguration.TimeBucketedMetricEvaluationSettings,
                "Metric alerts require time-bucketed evaluation settings"
            );
        }
    }
}
