/*
 * Describes one Agentforce deployment reached through a Salesforce connection: its pricing, the
 * stability window for interaction logs, and which scan, activation, usage-metric and log
 * operations it offers. Scans, activation work and log fetching are each delegated to a new helper
 * built from the caller's AuthCtx and this infra. Prices resolve in three tiers: a per-infra
 * value, then an application parameter, then the shipped default. A negative or non-finite value
 * at any tier becomes 0. Agents of other KnownAgent types get no metric or activation support, and
 * the log handler rejects them.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class AgentforceMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Agentforce";
    /**
     * Serves both as the initial value of interactionStabilityWindowMinutes and as the fallback
     * when that field is null or not positive.
     */
    private static final long DEFAULT_INTERACTION_STABILITY_WINDOW_MINUTES = 15;
    /**
     * These keys are looked up in the application parameters when no per-infra price is set.
     */
    public static final String COST_PER_FLEX_CREDIT_PROPERTY = "dku.mira.agentforce.pricing.costPerFlexCredit";
    public static final String COST_PER_CONVERSATION_PROPERTY = "dku.mira.agentforce.pricing.costPerConversation";
    @UIData
    public static final double DEFAULT_COST_PER_FLEX_CREDIT = 0.005;
    @UIData
    public static final double DEFAULT_COST_PER_CONVERSATION = 2.0;

    public Long interactionStabilityWindowMinutes = DEFAULT_INTERACTION_STABILITY_WINDOW_MINUTES;
    /**
     * Null means no per-infra override, so resolvePrice falls through to the application parameter
     * and then to the shipped default.
     */
    @UINullable public @Nullable Double costPerFlexCredit;
    @UINullable public @Nullable Double costPerConversation;

    public double getCostPerFlexCredit() {
        return resolvePrice(costPerFlexCredit, COST_PER_FLEX_CREDIT_PROPERTY, DEFAULT_COST_PER_FLEX_CREDIT);
    }

    public double getCostPerConversation() {
        return resolvePrice(costPerConversation, COST_PER_CONVERSATION_PROPERTY, DEFAULT_COST_PER_CONVERSATION);
    }

    /**
     * An explicit value wins even when invalid, and in that case the result is 0 rather than the
     * property or default. For example, explicit -1 gives 0 with a warning. Explicit null with the
     * property unset gives the shipped default, such as 0.005 per flex credit. A property value of
     * NaN gives 0.
     */
    private static double resolvePrice(@Nullable Double explicitPrice, String propertyName, double shippedDefault) {
        if (explicitPrice != null) {
            if (Double.isFinite(explicitPrice) && explicitPrice >= 0) {
                return explicitPrice;
            }
            logger.warnV("Invalid Agentforce price %s=%s; using 0", propertyName, explicitPrice);
            return 0;
        }
        try {
            double configuredDefault = DKUApp.getParams().getDoubleParam(propertyName, shippedDefault);
            if (Double.isFinite(configuredDefault) && configuredDefault >= 0) {
                return configuredDefault;
            }
            logger.warnV("Invalid dip.properties value %s=%s; using 0", propertyName, configuredDefault);
        } catch (NumberFormatException e) {
            logger.warnV(e, "Invalid dip.properties value for %s; using 0", propertyName);
        }
        return 0;
    }
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.salesforce");

    @Override
    public boolean canScan() {
        return true;
    }

    /** Agentforce agents are discovered by scan only. */
    @Override
    public boolean canManualAdd() {
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) {
        return new AgentforceInfraScanner(user, this);
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Agentforce agents get both constructor flags set, while any other agent type gets the
        // no-argument defaults.
        return agent instanceof AgentforceKnownAgent
                ? new UsageMetricCapabilities(true, true)
                : new UsageMetricCapabilities();
    }

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        return agent instanceof AgentforceKnownAgent
                ? PlatformActivationSupport.DISABLE_AND_ENABLE
                : PlatformActivationSupport.NONE;
    }

    @Override
    public PlatformActivationVersion preparePlatformActivationVersion(
            AuthCtx user, KnownAgent agent, @Nullable String expectedVersionId) throws Exception {
        // A new manager is created per call. A non-Agentforce agent throws ClassCastException at
        // this cast, even though getPlatformActivationSupport would have reported NONE for it.
        return new AgentforcePlatformActivationManager(user, this)
                .prepareVersion((AgentforceKnownAgent) agent, expectedVersionId);
    }

    @Override
    public void setPlatformActivationState(
            AuthCtx user,
            List<KnownAgent> agents,
            PlatformActivationState platformActivationState,
            PlatformActivationCallback callback) throws Exception {
        // The whole list and the callback are passed to one new manager call, so per-agent
        // handling happens inside the manager.
        new AgentforcePlatformActivationManager(user, this)
                .setActivation(agents, platformActivationState, callback);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent known) {
        // Checked explicitly, unlike the casts in the activation methods, so a wrong agent type
        // fails with a descriptive IllegalArgumentException.
        if (!(known instanceof AgentforceKnownAgent)) {
            throw new IllegalArgumentException("Expected AgentforceKnownAgent for Agentforce infra");
        }
        return new AgentforceTelemetryLogFetcher(user, this, (AgentforceKnownAgent) known);
    }

    public long getInteractionStabilityWindowMinutes() {
        // Null, zero or negative stored values fall back to the 15-minute default, so callers
        // always receive a positive window.
        if (interactionStabilityWindowMinutes != null && interactionStabilityWindowMinutes > 0) {
            return interactionStabilityWindowMinutes;
        }
        return DEFAULT_INTERACTION_STABILITY_WINDOW_MINUTES;
    }
}
