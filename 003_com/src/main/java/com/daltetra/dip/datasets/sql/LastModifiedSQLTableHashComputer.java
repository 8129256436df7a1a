/*
 * Computes a SQL table's content hash from the last-modified time that the SQL dialect reports for
 * it. The constructor accepts only datasets whose meta can retrieve that time and that are neither
 * managed nor partitioned. computeHash asks the dialect for the table's timestamp and returns its
 * epoch milliseconds as a decimal string, or null when retrieval fails.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.LastModifiedTimeRetrievalException;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.Timestamp;

final class LastModifiedSQLTableHashComputer implements SQLTableHashComputer {
    private final AuthCtx authCtx;
    private final SQLDialect dialect;

    /**
     * The checks run in order and the first failing one throws IllegalArgumentException; meta and
     * dataset are read only here and are not kept as fields.
     */
    LastModifiedSQLTableHashComputer(AuthCtx authCtx, SQLDialect dialect, GenericSQLDatasetMeta meta, Dataset dataset) {
        this.authCtx = authCtx;
        this.dialect = dialect;
        if (!meta.canRetrieveLastModifiedTime()) {
            throw new IllegalArgumentException(String.format("Can't retrieve last modified time for %s dataset %s",
                    meta.getType(), dataset.getFullName()));
        }
        if (dataset.isManaged()) {
            throw new IllegalArgumentException(String.format("Can't retrieve last modified time for managed dataset %s",
                    dataset.getFullName()));
        }
        if (dataset.getModel().isPartitioned()) {
            throw new IllegalArgumentException(String.format("Can't retrieve last modified time for partitioned dataset %s",
                    dataset.getFullName()));
        }
    }

    /**
     * TABLE scope means one hash covers the whole table, so computeHash never reads its partition
     * argument.
     */
    @Override
    public SQLTableHashComputer.HashScope getHashScope() {
        return SQLTableHashComputer.HashScope.TABLE;
    }

    @Override
    public String computeHash(SQLConnectionProvider.SQLConnectionData connectionData, SQLConnectionProvider.SQLConnectionWrapper conn, AbstractSQLDatasetHandler.AbstractSQLConfig config, SQLUtils.SQLTable sqlTable, Partition partition) {
        logger.infoV("Using last modified for SQL dataset content hash; connection: %s; catalog: %s; schema: %s; table: %s",
                connectionData.getConnection().name, sqlTable.getCatalog(), sqlTable.getSchemaNullIfBlank(), config.table);

        Timestamp timestamp;
        try {
            timestamp = dialect.retrieveLastModifiedTime(authCtx, connectionData, conn, sqlTable);
        } catch (LastModifiedTimeRetrievalException e) {
            // A retrieval exception without a cause is logged as a warning with no stack trace,
            // while one with a cause is logged as an error along with that cause.
            if (e.getCause() == null) {
                logger.warnV("Failed to get last-modified timestamp: %s; connection name: %s; catalog: %s; schema: %s; table: %s",
                        e.getMessage(), connectionData.getConnection().name, sqlTable.getCatalog(),
                        sqlTable.getSchemaNullIfBlank(), sqlTable.getTable());
            } else {
                logger.errorV(e.getCause(), "Failed to get last-modified timestamp: %s; connection name: %s; catalog: %s; schema: %s; table: %s",
                        e.getMessage(), connectionData.getConnection().name, sqlTable.getCatalog(),
                        sqlTable.getSchemaNullIfBlank(), sqlTable.getTable());
            }
            // The failure is swallowed and null is returned in place of a hash, so callers must
            // treat null as meaning that no hash is available.
            return null;
        }
        logger.infoV("Last modified SQL dataset content hash returned timestamp=%s hash=%s; connection: %s; catalog: %s; schema: %s; table: %s",
                timestamp, Long.toString(timestamp.getTime()), connectionData.getConnection().name,
                sqlTable.getCatalog(), sqlTable.getSchemaNullIfBlank(), config.table);

        // Only the millisecond value is used, so a timestamp with getTime() equal to 1500 yields
        // "1500", and the hash changes only when the reported time changes.
        return Long.toString(timestamp.getTime());
    }

    /**
     * One static logger is shared by every instance of this class.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.datasets.sql.hash");
}
