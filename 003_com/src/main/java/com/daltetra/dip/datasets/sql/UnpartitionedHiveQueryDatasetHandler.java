/*
 * Gives a Hive query-mode SQL dataset its Hive database name, which it reads from the dataset's
 * connection when that connection is backed by a metastore database. For any other kind of
 * connection no database is found. The caller can ask for that case to be an error.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.HiveQueryDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class UnpartitionedHiveQueryDatasetHandler extends UnpartitionedSQLQueryDatasetHandler implements HiveQueryDatasetHandler {

    public UnpartitionedHiveQueryDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
    }

    @Override
    public String getResolvedHiveSchema(boolean databaseIsMandatory) {
        String database = null;
        try {
            AbstractSQLConnection connection = getDSSConnection();
            // Only a metastore-based connection supplies a database name. Any other connection
            // leaves it null.
            if (connection instanceof MetastoreDBBasedConnection) {

                database = ((MetastoreDBBasedConnection) connection).getDatabaseName();
            }
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to get connection data", e);
        }

        // A blank name counts as missing only when the caller requires a database. Otherwise a
        // null or blank value is returned.
        if (databaseIsMandatory && StringUtils.isBlank(database)) {
            throw ErrorContext.iae("Could not determine Hive database for dataset " + dataset.getFullName() + ", please check config");
        }
        // Lowercasing with the English locale gives the same result whatever the default locale
        // is, which matters for letters such as "I".
        return database == null ? null : database.toLowerCase(Locale.ENGLISH);
    }
}
