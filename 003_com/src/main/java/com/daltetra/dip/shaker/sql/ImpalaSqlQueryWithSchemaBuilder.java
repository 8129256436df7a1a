/*
 * Builder for Impala. Its dialect is an ImpalaSQLDialect, stored in the dialect field. For an
 * input associated with the metastore, the connection is a new ImpalaConnection whose db is the
 * schema part of the resolved Hive table reference; otherwise DatasetInspector supplies the
 * connection.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;
import java.sql.SQLException;

public class ImpalaSqlQueryWithSchemaBuilder extends AbstractSqlQueryWithSchemaBuilder {
    public ImpalaSqlQueryWithSchemaBuilder(JobActivity activity) {
        super(activity);
    }

    @Override
    public SQLDialect computeDialect() {
        // Assigning the field makes later getDialect calls reuse this instance.
        return dialect = new ImpalaSQLDialect();
    }

    @Override
    public AbstractSQLConnection getDSSConnection() throws IOException, SQLException, DKUSecurityException {
        if (DatasetInspector.isMetastoreAssociatedType(inputDataset)) {
            ImpalaConnection connection = new ImpalaConnection();
            connection.params = new ImpalaConnection.Params();
            // getSchemaNullIfBlank leaves db null when the resolved schema is blank.
            connection.params.db = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(inputDataset).getSchemaNullIfBlank();
            return connection;
        } else {
            return DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtxService.getAuthCtx(), inputDataset);
        }
    }
}
