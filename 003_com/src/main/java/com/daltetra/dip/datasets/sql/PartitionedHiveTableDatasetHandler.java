/*
 * Partitioned SQL table handler that exposes its table as a Hive table reference. The database is
 * the config's schema when that is non-blank, otherwise the db parsed from the connection as a
 * virtual connection id, or null if it does not parse. The resolved reference uses the resolved
 * config, can require a database and lowercases both names. The unresolved reference reads the raw
 * config as it stands.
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

public class PartitionedHiveTableDatasetHandler extends PartitionedSQLTableDatasetHandler
		implements HiveableDatasetHandler {
	public PartitionedHiveTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
		super(authCtx, dataset, meta);
	}

    @Override
    public String getDSSConnectionForHive() {
        // The resolved connection name, not the raw one, is what Hive uses.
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
    	
    	// The check runs before lowercasing, so a blank or null database fails only when
    	// databaseIsMandatory is true.
    	if (databaseIsMandatory && StringUtils.isBlank(database)) {
			throw ErrorContext.iae("Could not determine Hive database for dataset " + dataset.getFullName()
					+ ", please check config");
    	}
    	
        String table = resolvedAbstractConfig.table;
    	
    	// Hive database and table names are lowercased
    	String lowerDatabase = database == null ? null : database.toLowerCase(Locale.ENGLISH);
        String lowerTable = table == null ? null : table.toLowerCase(Locale.ENGLISH);
    	
        // Example: schema "Sales" and table "Orders" give database "sales" and table "orders",
        // with a null catalog.
        return new SQLUtils.SQLTable(null, lowerDatabase, lowerTable, true);
    }
    
    @Override
    public SQLUtils.SQLTable getUnresolvedHiveTableRef() {
    	String database = null;
    	if (StringUtils.isNotBlank(rawAbstractConfig.schema)) {
    		database = rawAbstractConfig.schema;
    	} else {
	    	ConnectionsDAO.VirtualConnectionId virtualConnection = ConnectionsDAO.parseVirtualConnection(rawAbstractConfig.connection);
	    	database = virtualConnection != null ? virtualConnection.db : null;
    	}
        String table = rawAbstractConfig.table;
		return new SQLUtils.SQLTable(null, database, table, true);
    }
}
