/*
 * Declares the Copilot Studio infra type and wires its parts: scanning creates a
 * MicrosoftCopilotStudioInfraScanner, and each known agent of the matching type gets a
 * MicrosoftCopilotStudioExecutionsLogFetcher. Agents can only come from scans, since manual adding
 * is refused. Capability answers depend on whether the agent is a
 * MicrosoftCopilotStudioKnownAgent. getCostPerCopilotCredit resolves a non-negative finite price
 * per credit from the infra override, the dip property or the built-in default.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

/**
 * Mira infra for Microsoft Copilot Studio: bots are scanned as agents and their
 * conversation transcripts are fetched into a DAM dataset.
 */
public class MicrosoftCopilotStudioMiraInfra extends MiraInfraWithConnection {

    /**
     * Type identifier for this infra.
     */
    public static final String TYPE = "MicrosoftCopilotStudio";

    /**
     * DSS dip property holding the default $/credit. Read via {@link DKUApp#getParams()}.
     * A per-infra {@link #costPerCopilotCredit} takes precedence over it. Negative, NaN and
     * infinite values are replaced by 0.
     */
    public static final String COST_PER_COPILOT_CREDIT_PROPERTY =
            "dku.mira.microsoftCopilotStudio.pricing.costPerCopilotCredit";

    /**
     * $/credit fallback used when the dip property is not set.
     */
    @UIData
    public static final double DEFAULT_COST_PER_COPILOT_CREDIT = 0.01;

    /**
     * Per-infra override for the $/credit. Leave unset (null) to fall back to
     * {@link #COST_PER_COPILOT_CREDIT_PROPERTY}.
     */
    @UINullable
    public @Nullable Double costPerCopilotCredit;

    /**
     * Examples: an override of 0.02 returns 0.02; an override of -1 or NaN returns 0 with a
     * warning; no override and no property returns 0.01; an unparseable property value returns 0.
     */
    public double getCostPerCopilotCredit() {
        if (costPerCopilotCredit != null) {
            final double v = costPerCopilotCredit;
            // Double.isFinite rejects both NaN and the infinities, so only finite values of zero
            // or more pass.
            if (Double.isFinite(v) && v >= 0.0) return v;
            logger.warnV("Invalid Microsoft Copilot Studio costPerCopilotCredit=%s on infra %s; using 0", costPerCopilotCredit, name);
            return 0.0;
        }
        try {
            final double v = DKUApp.getParams().getDoubleParam(
                    COST_PER_COPILOT_CREDIT_PROPERTY,
                    DEFAULT_COST_PER_COPILOT_CREDIT);
            if (Double.isFinite(v) && v >= 0.0) return v;
            logger.warnV("Invalid dip.properties value %s=%s; using 0", COST_PER_COPILOT_CREDIT_PROPERTY, v);
            return 0.0;
        } catch (NumberFormatException e) {
            logger.warnV(e, "Invalid dip.properties value for %s; using 0", COST_PER_COPILOT_CREDIT_PROPERTY);
            return 0.0;
        }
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
        return new MicrosoftCopilotStudioInfraScanner(user, this);
    }

    @Override
    public AbstractMiraInfra.PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        // Only the first capability flag can be true, and only for Copilot Studio agents; every
        // other flag is always false.
        return new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities(
                agent instanceof MicrosoftCopilotStudioKnownAgent,
                false,
                false,
                false,
                false);
    }

    @Override
    public AbstractMiraInfra.UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Copilot Studio agents get the second usage flag set; any other agent type gets the
        // default capabilities.
        if (agent instanceof MicrosoftCopilotStudioKnownAgent) {
            return new AbstractMiraInfra.UsageMetricCapabilities(false, true);
        }
        return new AbstractMiraInfra.UsageMetricCapabilities();
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) throws Exception {
        // Guards the cast below so an agent of another infra type fails with a clear message
        // instead of a ClassCastException.
        if (!(agent instanceof MicrosoftCopilotStudioKnownAgent)) {
            throw new IllegalArgumentException("Expected MicrosoftCopilotStudioKnownAgent for MicrosoftCopilotStudio infra");
        }
        return new MicrosoftCopilotStudioExecutionsLogFetcher(user, this, (MicrosoftCopilotStudioKnownAgent) agent);
    }
}
