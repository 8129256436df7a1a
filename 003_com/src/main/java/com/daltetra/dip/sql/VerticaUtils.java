/*
 * Static helpers for Vertica datasets. One drops a single partition through the database's
 * DROP_PARTITION function. The other checks that a dataset's type, schema and partitioning fit
 * Vertica and throws with the dataset name pushed as error context. The two share only the logger.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.utils.ErrorContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class VerticaUtils {

	public static void dropPartition(SQLConnectionProvider.SQLConnectionWrapper conn, String quotedTableFullName, String partitionKey)
	    throws SQLException {
		logger.info("Dropping partition " + partitionKey);
		// Both values are bound as parameters, and the partition key is cast to varchar in SQL.
		// The table name is passed as a string value, so it must already be quoted and fully
		// qualified.
		try (PreparedStatement st = conn.prepareStatement("SELECT DROP_PARTITION(?, ?::varchar)")) {
			st.setString(1, quotedTableFullName);
			st.setString(2, partitionKey);
			st.execute();
		}
	}

	public static void checkIfDatasetIsValidForVertica(Dataset dataset) {
		// Pushed before the checks and popped in finally, so the context is removed whether or not
		// a check throws.
		ErrorContext.push("dataset " + dataset.getName());
		try {
			// The type check is an exact, case-sensitive match against "Vertica".
			if (!dataset.getType().equals("Vertica"))
				throw ErrorContext.iae("dataset is not of type Vertica");
			if (dataset.getSchema() == null)
				throw ErrorContext.iae("Vertica dataset needs a schema");
			AbstractSQLDatasetHandler.AbstractSQLConfig config =
			    dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
			// The at-most-one-dimension rule is checked only for native partitioning.
			if("native".equals(config.partitioningType) && !dataset.getPartitioningSchema().isSingleDimension()) {
				throw ErrorContext.iae("Vertica dataset must have at most 1 dimension");
			}
			String partitionColumnName = null;
			if (dataset.getPartitioningSchema().isPartitioned()) {
				Dimension d = dataset.getPartitioningSchema().getSingleDimension();
				partitionColumnName = d.getName();
			}
			if (partitionColumnName != null) {
				boolean found = false;
				// The partition column must match a schema column name exactly, including case.
				for (SchemaColumn col : dataset.getSchema().getColumns()) {
					if (col.getName().equals(partitionColumnName)) {
						found = true;
						break;
					}
				}
				if (!found)
					throw ErrorContext.iaef("Partitioning column %s must appear in Vertica schema", partitionColumnName);
			}
		} finally {
			ErrorContext.pop();
		}
	}

	private static Logger logger = Logger.getLogger("dku.sql.vertica");

}
