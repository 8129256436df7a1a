/*
 * Gives call sites a static way to record operational metrics for an LLM call. Both entry points
 * first run isOperationalMetricsEnabled, which checks the reference, a non-blank saved model id
 * and the general settings flag, in that order. Backend threads hand the response to a Spring
 * service. Jobs build the event themselves with AgentOperationalMetricsEventFactory and publish it
 * through the privileged client they are given.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.AgentOperationalMetricsPrivilegedClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ThrottledLogger;

import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Tiny static façade used by call sites to persist metrics.<br>
 * The call may come from jobs, as well as backend threads.
 */
public class AgentOperationalMetricsHelper {
    private AgentOperationalMetricsHelper() {
    }

    public static void emitFromBackendIfNeeded(
        @NonNull String projectKey,
        @NonNull LLMStructuredRef llmRef,
        LLMClient.@NonNull SimpleCompletionResponseOrError response
    ) {
        if (isOperationalMetricsEnabled(llmRef)) {
            // The Spring bean lookup happens only after the enablement check passes.
            SpringUtils.getBean(AgentOperationalMetricsService.class).persistIfNeeded(projectKey, llmRef, response);
        }
    }

    public static void emitFromJobIfNeeded(
        @NonNull AgentOperationalMetricsPrivilegedClient metricsClient,
        @NonNull String projectKey,
        @NonNull LLMStructuredRef llmRef,
        LLMClient.@NonNull SimpleCompletionResponseOrError response
    ) {
        if (isOperationalMetricsEnabled(llmRef)) {
            Optional<AgentOperationalMetricsEvent> event =
                new AgentOperationalMetricsEventFactory().build(projectKey, llmRef, response);
            // Nothing is published when the factory returns empty.
            event.ifPresent(metricsClient::publish);
        }
    }

    /**
     * The cheap checks come first, so the settings lookup runs only for compatible references with
     * a saved model id.
     */
    private static boolean isOperationalMetricsEnabled(LLMStructuredRef llmRef) {
        if (!llmRef.isCompatibleWithInteractionLoggingAndMetrics()) {
            return false;
        }
        if (StringUtils.isBlank(llmRef.savedModelSmartId)) {
            return false;
        }
        try {
            // Any exception while reading settings, not only a missing field, disables metrics for
            // this call.
            return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()
                .generativeAISettings.agentOperationalMetricsEnabled;
        } catch (Exception e) {
            // Metrics are best-effort, so warn and treat them as disabled.
            throttledLogger.warnV(e, "Failed to resolve agent operational metrics settings for LLM %s",
                llmRef.encodeToId());
            return false;
        }
    }

    private static final DKULogger logger =
        DKULogger.getLogger("dku.llm.operationalMetrics.settings.service");

    private static final ThrottledLogger throttledLogger =
        ThrottledLogger.getLogger(logger, Duration.ofMinutes(2));
}
