/*
 * Defines the Snowflake infrastructure, which supports scanning but not manual agent addition.
 * Scanning is handed to SnowflakeInfraScanner and log fetching to SnowflakeExecutionsLogFetcher,
 * and both receive this infra. Usage and metadata capabilities are granted only to
 * SnowflakeKnownAgent instances. Every other agent gets default-constructed capabilities. The
 * trace stability delay can be configured, and a default is used when no usable value is set.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UINullable;

public class SnowflakeMiraInfra extends MiraInfraWithConnection {

    public static final String TYPE = "Snowflake";

    @UINullable
    public Long traceStabilityDelayMinutes;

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
        return new SnowflakeInfraScanner(user, this);
    }

    @Override
    public AbstractMiraInfra.UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Only SnowflakeKnownAgent gets the two-flag capability set. Any other agent type gets
        // whatever the no-argument constructor sets.
        return agent instanceof SnowflakeKnownAgent ? new AbstractMiraInfra.UsageMetricCapabilities(true, true) : new AbstractMiraInfra.UsageMetricCapabilities();
    }

    @Override
    public AbstractMiraInfra.PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        return agent instanceof SnowflakeKnownAgent ? new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities(true, true, true, false, true) : new AbstractMiraInfra.PlatformDeclaredMetadataCapabilities();
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) {
        // Rejects any agent that is not a Snowflake agent, so the cast below cannot fail.
        if (!(agent instanceof SnowflakeKnownAgent)) {
            throw new IllegalArgumentException(String.format("Expected SnowflakeKnownAgent for Snowflake infra. Agent %s is not a Snowflake agent", agent.displayName));
        }
        return new SnowflakeExecutionsLogFetcher(user, this, (SnowflakeKnownAgent) agent);
    }

    @Override
    public long getTraceStabilityDelayMinutes() {
        // Examples: a configured 45 returns 45, while a configured 0, -5 or null returns the
        // default of 30.
        if (traceStabilityDelayMinutes != null && traceStabilityDelayMinutes > 0) {
            return traceStabilityDelayMinutes;
        }
        // Default delay when none is configured
        return 30L;
    }
}
