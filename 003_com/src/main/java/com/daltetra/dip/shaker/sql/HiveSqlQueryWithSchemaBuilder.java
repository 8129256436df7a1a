/*
 * Builder for Hive. Its dialect is a HiveSQLDialect, stored in the dialect field. For an input
 * associated with the metastore, the connection is a new HiveConnection whose params set only the
 * resolved Hive database; otherwise the connection lookup is delegated to DatasetInspector.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;
import java.sql.SQLException;

public class HiveSqlQueryWithSchemaBuilder extends AbstractSqlQueryWithSchemaBuilder {
    public HiveSqlQueryWithSchemaBuilder(JobActivity activity) {
        super(activity);
    }

    @Override
    public SQLDialect computeDialect() {
        // Assigning the field makes later getDialect calls return this same instance instead of
        // computing again.
        return dialect = new HiveSQLDialect();
    }

    @Override
    public AbstractSQLConnection getDSSConnection() throws IOException, SQLException, DKUSecurityException {
        if (DatasetInspector.isMetastoreAssociatedType(inputDataset)) {
            // Built directly rather than looked up, with the database name as its only set
            // parameter.
            HiveConnection connection = new HiveConnection(null);
            connection.params = new HiveConnection.Params();
            connection.params.db = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(inputDataset);
            return connection;
        } else {
            return DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtxService.getAuthCtx(), inputDataset);
        }
    }
}
