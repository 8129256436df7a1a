/*
 * Gives a Hive table-mode SQL dataset its Hive connection name and its table reference, taken from
 * the dataset config. The database is the configured schema when it is not blank, otherwise the
 * database parsed from the connection name when that name parses as a virtual connection. The
 * resolved reference uses the resolved config, can require a database, and is lowercased. The
 * unresolved reference uses the raw config as it is.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.HiveableDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class UnpartitionedHiveTableDatasetHandler extends UnpartitionedSQLTableDatasetHandler implements HiveableDatasetHandler {

    public UnpartitionedHiveTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
    }

    @Override
    public String getDSSConnectionForHive() {
        return resolvedAbstractConfig.connection;
    }

    @Override
    public SQLUtils.SQLTable getResolvedHiveTableRef(boolean databaseIsMandatory) {
        String database = null;
        if (StringUtils.isNotBlank(resolvedAbstractConfig.schema)) {
            database = resolvedAbstractConfig.schema;
        } else {
            ConnectionsDAO.VirtualConnectionId virtualConnection = ConnectionsDAO.parseVirtualConnection(resolvedAbstractConfig.connection);
            database = virtualConnection != null ? virtualConnection.db : null;
        }

        if (databaseIsMandatory && StringUtils.isBlank(database)) {
            throw ErrorContext.iae("Could not determine Hive database for dataset " + dataset.getFullName() + ", please check config");
        }
        String table = resolvedAbstractConfig.table;
        // Both names are lowercased with the English locale so the result does not depend on the
        // default locale. Null values stay null.
        String schema = database == null ? null : database.toLowerCase(Locale.ENGLISH);
        String table1 = table == null ? null : table.toLowerCase(Locale.ENGLISH);
        return new SQLUtils.SQLTable(null, schema, table1, true);
    }

    @Override
    public SQLUtils.SQLTable getUnresolvedHiveTableRef() {
        String database = null;
        if (StringUtils.isNotBlank(rawAbstractConfig.schema)) {
            database = rawAbstractConfig.schema;
        }  else {
            ConnectionsDAO.VirtualConnectionId virtualConnection = ConnectionsDAO.parseVirtualConnection(rawAbstractConfig.connection);
            database = virtualConnection != null ? virtualConnection.db : null;
        }
        String table = rawAbstractConfig.table;
        return new SQLUtils.SQLTable(null, database, table, true);
    }
}
