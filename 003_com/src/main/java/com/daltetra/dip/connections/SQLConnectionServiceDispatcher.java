/*
 * Chooses, per request, between the unpooled and the pooled connection service. Pooling is used
 * only when the process type is one of the allowed ones, the debug id does not mark an external
 * runtime database, the sqlConnectionPool feature flag is on, and the connection's pool settings
 * are present and enabled. Every other case gets the unpooled service. Both services are Spring
 * beans, fetched on first use and then cached in static fields.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Dispatches to either a {@link SQLBaseConnectionService} or a {@link SQLPooledConnectionService}
 */
public class SQLConnectionServiceDispatcher {

    /**
     * Processes outside these three types never pool, whatever the settings.
     */
    public static final List<MainLoggingConfigurator.ProcessType> ALLOWED_PROCESS_TYPES = ImmutableList.of(MainLoggingConfigurator.ProcessType.BACKEND, MainLoggingConfigurator.ProcessType.JEK, MainLoggingConfigurator.ProcessType.FEK);
    private static SQLBaseConnectionService baseConnectionService;
    private static SQLPooledConnectionService pooledConnectionService;

    private final static DKULogger logger = DKULogger.getLogger("dku.sql.connection.service.factory");

    public static SQLConnectionService getSQLConnectionService(AbstractSQLConnection.ConnectionPoolSettings connectionPoolSettings, String debugId) {
        return getSQLConnectionService(connectionPoolSettings, debugId, false);
    }

    /**
     * silent only suppresses the debug logging; it never changes which service is returned.
     */
    public static SQLConnectionService getSQLConnectionService(AbstractSQLConnection.ConnectionPoolSettings connectionPoolSettings, String debugId, boolean silent) {
        if (!ALLOWED_PROCESS_TYPES.contains(DKUApp.getProcessType())) {
            if (!silent) {
                logger.debugV("Not using SQL connection pool, %s not in allowed process types", new Object[]{DKUApp.getProcessType()});
            }
            return getBaseConnectionServiceInstance();
        }
        // For example, a debug id of "dssdb-ext-history" gets the unpooled service even when
        // pooling is enabled.
        if (debugId != null && debugId.startsWith("dssdb-ext-")) {
            if (!silent) {
                logger.debug("External runtime DB connection, not using main SQL connection pool");
            }
            return getBaseConnectionServiceInstance();
        }

        if (FeatureFlags.isEnabled("sqlConnectionPool") && connectionPoolSettings != null && connectionPoolSettings.enabled) {
            if (!silent) {
                logger.debug("Using SQL connection pool");
            }
            return getPooledConnectionServiceInstance();
        } else {
            if (!silent) {
                logger.debug("SQL connection pool disabled (globally or for the connection)");
            }
            return getBaseConnectionServiceInstance();
        }
    }

    /**
     * Synchronized so that concurrent first calls do not race on the static field.
     */
    private static synchronized SQLBaseConnectionService getBaseConnectionServiceInstance() {
        if (baseConnectionService == null) {
            baseConnectionService = SpringUtils.getBean(SQLBaseConnectionService.class);
        }
        return baseConnectionService;
    }

    private static synchronized SQLPooledConnectionService getPooledConnectionServiceInstance() {
        if (pooledConnectionService == null) {
            pooledConnectionService = SpringUtils.getBean(SQLPooledConnectionService.class);
        }
        return pooledConnectionService;
    }
}
