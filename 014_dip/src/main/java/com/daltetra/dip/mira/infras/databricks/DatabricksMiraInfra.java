/*
 * Describes a Databricks infrastructure reached through a connection that can be scanned but not
 * added by hand. Log fetching goes to DatabricksExecutionsLogFetcher, and token metrics follow the
 * interaction-metrics support. The cost per DBU comes from the instance field, else from a
 * configured default, else from 0.55, with a non-finite or non-positive value skipped at each
 * step.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Databricks";
    /**
     * Global parameter that overrides DEFAULT_CURRENCY_PER_DBU when it holds a finite positive
     * value.
     */
    public static final String DEFAULT_CURRENCY_PER_DBU_PROPERTY = "dku.mira.databricks.defaultCurrencyPerDbu";
    @UIData
    public static final double DEFAULT_CURRENCY_PER_DBU = 0.55;

    @UINullable
    public @Nullable Double currencyPerDbu;

    public double getCurrencyPerDbu() {
        // Example: null, NaN, infinity, 0 or -1 fall back to the default, while 0.7 is returned as
        // is.
        return currencyPerDbu == null || !Double.isFinite(currencyPerDbu) || currencyPerDbu <= 0d
                ? getDefaultCurrencyPerDbu()
                : currencyPerDbu;
    }

    public static double getDefaultCurrencyPerDbu() {
        try {
            // A configured value that is non-finite or not positive is ignored, and a
            // NumberFormatException from the read also falls back to the built-in 0.55.
            double configuredDefault = DKUApp.getParams().getDoubleParam(
                    DEFAULT_CURRENCY_PER_DBU_PROPERTY,
                    DEFAULT_CURRENCY_PER_DBU);
            return Double.isFinite(configuredDefault) && configuredDefault > 0d
                    ? configuredDefault
                    : DEFAULT_CURRENCY_PER_DBU;
        } catch (NumberFormatException e) {
            return DEFAULT_CURRENCY_PER_DBU;
        }
    }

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
        return new DatabricksInfraScanner(user, this);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) throws Exception {
        // Agents that fail the check get an IllegalArgumentException instead of a fetcher.
        if (!supportsLogFetchForAgent(agent)) {
            throw new IllegalArgumentException("Databricks log fetch is only supported for compatible agent types");
        }
        return new DatabricksExecutionsLogFetcher(user, this, (DatabricksKnownAgent) agent);
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        if (!(agent instanceof DatabricksKnownAgent)) {
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        }
        DatabricksKnownAgent databricksAgent = (DatabricksKnownAgent)agent;
        // An unset agent type and AGENT_BRICKS are both reported as unsupported, the same as a
        // non-Databricks agent.
        if (databricksAgent.databricksAgentType == null) {
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        }
        if (databricksAgent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS) {
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        }
        // Because && binds tighter than ||, a blank experimentId always blocks fetching, and APP
        // agents also need an mlflowModelId. Example: an APP agent with an experimentId but no
        // mlflowModelId gets MISSING_REQUIRED_PLATFORM_METADATA.
        return StringUtils.isBlank(databricksAgent.experimentId)
                || databricksAgent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.APP
                && StringUtils.isBlank(databricksAgent.mlflowModelId)
                ? KnownAgent.LogFetchDisabledReason.MISSING_REQUIRED_PLATFORM_METADATA
                : null;
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        // Token metrics are offered for exactly the agents that support interaction metrics.
        return supportsInteractionMetricsForAgent(agent);
    }
}
