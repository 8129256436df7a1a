/*
 * Configures an OpenTelemetry receiver infrastructure whose agents are added by hand, never found
 * by scanning or fetched periodically. It holds the dataset-build schedule, optional flush
 * thresholds and the model pricing configurations. For each OpenTelemetryReceiverKnownAgent it
 * builds an OpenTelemetryInteractionLogHandler, seeded with the provider ids from those pricing
 * configurations. Interaction and token metrics are reported as supported only for that agent
 * type.
 */
package com.daltetra.dip.mira.infras.opentelemetry;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.jspecify.annotations.Nullable;

public class OpenTelemetryReceiverMiraInfra extends AbstractMiraInfra {

    public static final String TYPE = "OpenTelemetryReceiver";

    public boolean periodicDatasetBuildEnabled = true;

    public String periodicDatasetBuildCronExpression = defaultDatasetBuildCronExpression();

    @UINullable
    public @Nullable Long flushIntervalMs;
    @UINullable
    public @Nullable Long flushBytes;

    public static String defaultDatasetBuildCronExpression() {
        // Builds an hourly five-field cron expression at a random minute from 0 to 59; for
        // example, 17 gives "17 * * * *". The field initializer calls this, so each new instance
        // draws its own minute.
        return ThreadLocalRandom.current().nextInt(60) + " * * * *";
    }

    public List<MiraModelPricingConfig> modelPricingModels = new ArrayList<>();

    @Override
    public boolean canScan() {
        return false;
    }

    @Override
    public boolean canManualAdd() {
        return true;
    }

    @Override
    public boolean canRunPeriodicFetches() {
        return false;
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        return agent instanceof OpenTelemetryReceiverKnownAgent
                ? new UsageMetricCapabilities(false, true)
                : new UsageMetricCapabilities();
    }

    @Override
    public List<MiraModelPricingConfig> getModelPricingModels() {
        return modelPricingModels;
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // Returned for every agent, OpenTelemetry ones included, in line with
        // canRunPeriodicFetches being false.
        return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
    }

    @Override
    public boolean supportsInteractionMetricsForAgent(KnownAgent agent) {
        return agent instanceof OpenTelemetryReceiverKnownAgent;
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        return agent instanceof OpenTelemetryReceiverKnownAgent;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) {
        throw new UnsupportedOperationException("OpenTelemetryReceiver infrastructures do not support scanning");
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) {
        if (agent instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
            return new OpenTelemetryInteractionLogHandler(
                    openTelemetryAgent,
                    modelPricingModels.stream()
                            .filter(Objects::nonNull)
                            .map(model -> model.providerId)
                            .filter(Objects::nonNull)
                            .toList());
        }
        // Any other agent type fails here, and so does null, because null is never an instance of
        // any type.
        throw new IllegalArgumentException("Expected an OpenTelemetry receiver agent");
    }

}
