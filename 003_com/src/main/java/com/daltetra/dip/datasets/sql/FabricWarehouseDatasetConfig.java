/*
 * SQL dataset settings that set the default write insert batch size to 900 and report inserts
 * through prepared statements as unsupported.
 */
package com.daltetra.dip.datasets.sql;

public class FabricWarehouseDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {

    @Override
    public int getDefaultWriteInsertBatchSize() {
        return 900;
    }

    @Override
    public boolean supportsInsertWithPreparedStatement() {
        return false;
    }

}
