package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.SQLUtils.SQLTable;

/**
 * Compute a string that identifies the current "version" of the contents of a SQL table.
 */
interface SQLTableHashComputer {
    /**
     * Tells whether a hash covers the whole table or a single partition.
     */
    enum HashScope {
        TABLE,
        PARTITION;
    }

    HashScope getHashScope();

    /**
     * An equal string on two calls means the contents are taken as unchanged.
     */
    String computeHash(SQLConnectionData connData, SQLConnectionWrapper connection, AbstractSQLConfig config, SQLTable table, Partition partition)
            throws Exception;
}
