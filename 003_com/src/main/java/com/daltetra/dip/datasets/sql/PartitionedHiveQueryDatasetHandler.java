/*
 * Hive query dataset handler that derives the Hive database name from its DSS connection, and only
 * a metastore-based connection supplies one. A DKUSecurityException while getting the connection
 * becomes a RuntimeException. A blank name fails only when the caller says a database is
 * mandatory; otherwise null or the name is returned, lowercased with Locale.ENGLISH.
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

public class PartitionedHiveQueryDatasetHandler extends PartitionedSQLQueryDatasetHandler implements HiveQueryDatasetHandler {
	public PartitionedHiveQueryDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
    }

	@Override
	public String getResolvedHiveSchema(boolean databaseIsMandatory) {
		String database = null;
		try {
			AbstractSQLConnection connection = getDSSConnection();
			if (connection instanceof MetastoreDBBasedConnection) {
				MetastoreDBBasedConnection hiveConnection = (MetastoreDBBasedConnection) connection;
				database = hiveConnection.getDatabaseName();
			}
		} catch (DKUSecurityException e) {
			throw new RuntimeException("Failed to get connection data", e);
		}

		if (databaseIsMandatory && StringUtils.isBlank(database)) {
			throw ErrorContext
					.iae("Could not determine Hive database for dataset " + dataset.getFullName() + ", please check config");
		}

		// Locale.ENGLISH keeps lowercasing independent of the JVM default locale, where some
		// locales map 'I' to a dotless i.
		return database == null ? null : database.toLowerCase(Locale.ENGLISH);
	}
}
