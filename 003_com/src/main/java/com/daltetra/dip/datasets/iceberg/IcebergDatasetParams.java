/*
 * Holds the persisted settings of an Iceberg dataset: connection, namespace, table, location and
 * flags. getResolved returns a copy in which project variables are expanded only in namespace,
 * table and location, and unresolved variables are left in place rather than causing an error.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.variables.VariablesUtils;

public class IcebergDatasetParams implements DatasetHandler.DatasetParams {
    public String connection;
    public String namespace;
    public String table;
    public String location;
    public boolean notReadyIfEmpty;
    public boolean noDropOnSchemaMismatch = false;
    public String explicitPartitionsList;

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public boolean isNotReadyIfEmpty() {
        return notReadyIfEmpty;
    }

    /**
     * The connection field is not in the expanded list, so it is returned as stored.
     */
    public IcebergDatasetParams getResolved(String projectKey) {
        return (IcebergDatasetParams) VariablesUtils.expandObjectFieldsAllowUnresolved(projectKey, this,
                new String[]{"namespace", "table", "location"});
    }
}
