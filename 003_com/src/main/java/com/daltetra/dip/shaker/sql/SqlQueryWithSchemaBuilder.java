/*
 * Resolves, for a job activity, the SQL dialect and connection of the input dataset (SQL-capable
 * or Hive) under the current authentication context, and decides whether the query targets one
 * specific partition of the output dataset. computeDialect stores the dialect in a field that
 * computeTargetPartitionVariables reads, so the Presto check there depends on that field having
 * been set.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;
import java.sql.SQLException;

public class SqlQueryWithSchemaBuilder extends AbstractSqlQueryWithSchemaBuilder {

    public SqlQueryWithSchemaBuilder(JobActivity activity) {
        super(activity);
    }

    @Override
    public SQLDialect computeDialect() throws IOException, SQLException, DKUSecurityException {
        dialect = DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtxService.getAuthCtx(), inputDataset).getDialect();
        return dialect;
    }

    @Override
    public AbstractSQLConnection getDSSConnection() throws IOException, SQLException, DKUSecurityException {        
        return DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtxService.getAuthCtx(), inputDataset);
    }
    
    @Override
    protected void computeTargetPartitionVariables() throws IOException {
        // Presto dialects never get target partition variables.
        if (dialect instanceof PrestoSQLDialect) return;
        Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        // Partition variables are set only when the output dataset requires its partitioning
        // columns in the schema.
        if (!DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) return;
        Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
        // A null partition, one for which isNP() or isAll() is true, or a non-partitioned output
        // leaves targetPartition and targetPartitionScheme unchanged.
        if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
            targetPartition = part;
            targetPartitionScheme = outputDS.getPartitioningSchema();
        }
    }

}
