/*
 * Discovers the result column types of the input table by building a type-sniffing query and
 * turning JDBC result set metadata into a ColumnMapper. When the dialect can report metadata on a
 * prepared statement, the query is altered by the dialect, only prepared, and its metadata read
 * through the dialect. Otherwise the query is executed as a normal statement and the metadata is
 * taken from its result set.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.queries.SQLTypeSniffer;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.concurrent.Callable;

public class ColumnMappingSQLExecutor implements Callable<ColumnMapper> {
	private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.column_mapping");

	private ExecutionContext ctx;

	public ColumnMappingSQLExecutor(ExecutionContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public ColumnMapper call() throws Exception {
		ColumnMapper colMapping;
		try (ConnectionPool.PooledConnection connection = ctx.sqlPool.get()) {
			
			SQLTypeSniffer sniffer = new SQLTypeSniffer(ctx.input);
			String sql = sniffer.buildQuery();
			
			SQLDialect dialect = ctx.input.dialect;
			
			if (dialect.supportsResultSetMetadataOnPreparedStatement(sql)) {
				logger.info("Running SQL query for determining column types (prepared statement):\n" + sql);
				try (ConnectionPool.ManagedPreparedStatement pstmt = connection.getPreparedStatement(dialect.alterQueryForResultSetMetadataOnPreparedStatement(sql))) {
					colMapping = sniffer.buildMapper(dialect.getResultSetMetadataOnPreparedStatement(pstmt.get()));
				}
			} else {
				logger.info("Running SQL query for determining column types (normal statement):\n" + sql);
				try (ConnectionPool.ManagedStatement stmt = connection.getStatement();
						FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
					SqlExecutionHelper.execute(connection, stmt, sql, false);
					try (ResultSet rs = stmt.get().getResultSet()) {
						ResultSetMetaData meta = rs.getMetaData();
						colMapping = sniffer.buildMapper(meta);
					}
				}
			}
			// The full mapping is logged once per detection; ColumnMappingHybridExecutor keeps it
			// in the cache and reuses it afterwards.
			logger.info("Column types:\n" + colMapping.dumpAsString());
		}
		return colMapping;

	}
}
