/*
 * Configuration and behavior of a Snowflake infrastructure: which databases and schemas to scan,
 * and how long traces must settle before they are fetched. Usage, token, metadata and activation
 * capabilities are offered only for SnowflakeKnownAgent instances. Scanning and activation changes
 * each create a fresh SnowflakeInfraScanner. Log handling is given to a
 * SnowflakeExecutionsLogFetcher.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SnowflakeMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Snowflake";

    /**
     * A null or empty list means every database and schema is in scope.
     */
    public List<DatabaseScope> databasesToScan = new ArrayList<>();
    @UINullable public Long traceStabilityDelayMinutes;

    public static class DatabaseScope {
        public String databaseName;
        public List<String> schemaNames = new ArrayList<>();
    }

    /**
     * A schema is included when no scopes are set, or when a scope matches the database and has a
     * null, empty or matching schema list. For example, a scope of DB1 with an empty schema list
     * includes DB1 with any schema, but excludes DB2.
     */
    public boolean includesSchema(String databaseName, String schemaName) {
        return databasesToScan == null
                || databasesToScan.isEmpty()
                || databasesToScan.stream()
                .anyMatch(scope -> Objects.equals(scope.databaseName, databaseName)
                        && (scope.schemaNames == null
                        || scope.schemaNames.isEmpty()
                        || scope.schemaNames.contains(schemaName)));
    }

    @Override
    public boolean canScan() {
        return true;
    }

    @Override
    public boolean canManualAdd() {
        // Agents on this infra come only from scanning, never from manual addition.
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new SnowflakeInfraScanner(user, this);
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Snowflake agents get both usage flags set to true, and other agents get the default
        // capabilities.
        return agent instanceof SnowflakeKnownAgent
                ? new UsageMetricCapabilities(true, true)
                : new UsageMetricCapabilities();
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        return agent instanceof SnowflakeKnownAgent;
    }

    @Override
    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        // The last flag is true only when the agent has a platform-declared configuration with a
        // non-null deployment.
        return agent instanceof SnowflakeKnownAgent
                ? new PlatformDeclaredMetadataCapabilities(
                true,
                true,
                true,
                false,
                agent.platformDeclaredConfiguration != null && agent.platformDeclaredConfiguration.deployment != null
        )
                : new PlatformDeclaredMetadataCapabilities();
    }

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        // Snowflake agents support only the DELETE activation action, and other agents support
        // none.
        return agent instanceof SnowflakeKnownAgent
                ? PlatformActivationSupport.DELETE
                : PlatformActivationSupport.NONE;
    }

    @Override
    public void setPlatformActivationState(
            AuthCtx user,
            List<KnownAgent> agents,
            PlatformActivationState platformActivationState,
            PlatformActivationCallback callback
    ) throws Exception {
        new SnowflakeInfraScanner(user, this).setPlatformActivationState(agents, platformActivationState, callback);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) {
        // Rejects agents of any other type before the cast below can fail.
        if (!(agent instanceof SnowflakeKnownAgent)) {
            throw new IllegalArgumentException(String.format("Expected SnowflakeKnownAgent for Snowflake infra. Agent %s is not a Snowflake agent", KnownAgent.describeAgent(agent)));
        }
        return new SnowflakeExecutionsLogFetcher(user, this, (SnowflakeKnownAgent) agent);
    }

    @Override
    public long getTraceStabilityDelayMinutes() {
        // A null, zero or negative setting falls back to 30 minutes.
        if (traceStabilityDelayMinutes != null && traceStabilityDelayMinutes > 0) {
            return traceStabilityDelayMinutes;
        }
        return 30L;
    }
}
