/*
 * Configuration for a Databricks connection. It supports scanning but not manual adding, and it
 * starts executions log fetches for Databricks agents. The per-DBU price comes from the instance
 * field, then from an app parameter, then from a built-in constant; each step accepts only finite
 * positive values. Log fetching is refused for Agent Bricks agents and for agents missing the
 * needed MLflow identifiers.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksMiraInfra extends MiraInfraWithConnection {

    public static final String TYPE = "Databricks";
    public static final String DEFAULT_CURRENCY_PER_DBU_PROPERTY = "dku.mira.databricks.defaultCurrencyPerDbu";
    @UIData
    public static final double DEFAULT_CURRENCY_PER_DBU = 0.55;

    /**
     * Null, non-finite, zero or negative values defer to getDefaultCurrencyPerDbu.
     */
    @UINullable
    public @Nullable Double currencyPerDbu;

    public double getCurrencyPerDbu() {
        if (currencyPerDbu != null && Double.isFinite(currencyPerDbu) && currencyPerDbu > 0)
            return currencyPerDbu;
        return getDefaultCurrencyPerDbu();
    }

    public static double getDefaultCurrencyPerDbu() {
        try {
            // An unset parameter yields 0.55. A set value of -1 or infinity is rejected on the
            // next line and also gives 0.55.
            double defaultValue = DKUApp.getParams().getDoubleParam(
                    DEFAULT_CURRENCY_PER_DBU_PROPERTY,
                    DEFAULT_CURRENCY_PER_DBU);
            return Double.isFinite(defaultValue) && defaultValue > 0 ? defaultValue : DEFAULT_CURRENCY_PER_DBU;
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
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) throws Exception {
        // Guards the cast below by throwing IllegalArgumentException when the agent is not
        // accepted.
        if (!canStartLogFetchForAgent(agent))
            throw new IllegalArgumentException("Databricks log fetch is only supported for compatible agents with an MLflow experiment");
        return new DatabricksExecutionsLogFetcher(user, this, (DatabricksKnownAgent) agent);
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // A non-Databricks agent or one with no agent type is unsupported.
        if (!(agent instanceof DatabricksKnownAgent databricksAgent) || databricksAgent.databricksAgentType == null)
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        if (databricksAgent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS)
            return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
        // The && binds tighter than the ||. A blank experimentId blocks every agent type, and a
        // blank mlflowModelId blocks only APP agents.
        if (StringUtils.isBlank(databricksAgent.experimentId)
                || databricksAgent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.APP
                        && StringUtils.isBlank(databricksAgent.mlflowModelId)) {
            return KnownAgent.LogFetchDisabledReason.MISSING_REQUIRED_PLATFORM_METADATA;
        }
        // Null means log fetching is allowed for this agent.
        return null;
    }
}
