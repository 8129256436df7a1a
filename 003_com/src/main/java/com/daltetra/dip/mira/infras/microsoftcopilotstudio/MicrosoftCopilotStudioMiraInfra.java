/*
 * Configures one connection-backed infrastructure. It allows scanning but not manual adds. Each
 * scan gets a new scanner, and each log fetch gets an executions log fetcher for a matching known
 * agent. It also gives usage metric capabilities per agent and works out the cost per Copilot
 * credit. That cost is the infra's own value when it is set, otherwise the configured property,
 * otherwise 0.01. Any value that is invalid or can't be read becomes 0 and logs a warning.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

public class MicrosoftCopilotStudioMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "MicrosoftCopilotStudio";
    public static final String COST_PER_COPILOT_CREDIT_PROPERTY = "dku.mira.microsoftCopilotStudio.pricing.costPerCopilotCredit";
    @UIData
    public static final double DEFAULT_COST_PER_COPILOT_CREDIT = 0.01d;

    /**
     * Null means no per-infra override, so the configured or built-in default applies.
     */
    @UINullable
    public @Nullable Double costPerCopilotCredit;

    public double getCostPerCopilotCredit() {
        if (costPerCopilotCredit != null) {
            // Only finite, non-negative values are accepted. NaN, infinity or -1.0 give 0 and do
            // not fall back to the property default.
            if (Double.isFinite(costPerCopilotCredit) && costPerCopilotCredit >= 0) {
                return costPerCopilotCredit;
            }
            logger.warnV("Invalid Microsoft Copilot Studio costPerCopilotCredit=%s on infra %s; using 0", costPerCopilotCredit, name);
            return 0;
        }

        try {
            // The property overrides DEFAULT_COST_PER_COPILOT_CREDIT. A NumberFormatException
            // raised while reading it is caught below and also ends in 0.
            double configuredDefault = DKUApp.getParams().getDoubleParam(COST_PER_COPILOT_CREDIT_PROPERTY, DEFAULT_COST_PER_COPILOT_CREDIT);
            if (Double.isFinite(configuredDefault) && configuredDefault >= 0) {
                return configuredDefault;
            }
            logger.warnV("Invalid dip.properties value %s=%s; using 0", COST_PER_COPILOT_CREDIT_PROPERTY, configuredDefault);
        } catch (NumberFormatException e) {
            logger.warnV(e, "Invalid dip.properties value for %s; using 0", COST_PER_COPILOT_CREDIT_PROPERTY);
        }
        return 0;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.copilotstudio");

    @Override
    public boolean canScan() {
        return true;
    }

    @Override
    public boolean canManualAdd() {
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        // A new scanner is created for each call and bound to the calling user.
        return new MicrosoftCopilotStudioInfraScanner(user, this);
    }

    @Override
    public AbstractMiraInfra.UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Only Copilot Studio agents get the (false, true) capabilities. Any other agent gets the
        // no-argument default.
        return (agent instanceof MicrosoftCopilotStudioKnownAgent)
                ? new AbstractMiraInfra.UsageMetricCapabilities(false, true)
                : new AbstractMiraInfra.UsageMetricCapabilities();
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) throws Exception {
        // Other agent types are rejected before the cast, so the cast below cannot fail.
        if (!(agent instanceof MicrosoftCopilotStudioKnownAgent)) {
            throw new IllegalArgumentException("Expected MicrosoftCopilotStudioKnownAgent for MicrosoftCopilotStudio infra");
        }
        return new MicrosoftCopilotStudioExecutionsLogFetcher(user, this, (MicrosoftCopilotStudioKnownAgent) agent);
    }
}
