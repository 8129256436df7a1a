/*
 * Reads database structure through JDBC DatabaseMetaData for one named connection and turns each
 * result row into small value objects: tables, columns, user-defined types and their attributes,
 * foreign keys and indexes. Each object is tagged with a DatabaseObjectKey built from the
 * connection name plus catalog, schema and name. Callers pass in the connection data and a
 * DatabaseMetaData they already hold; the retriever itself keeps only the connection name and the
 * system-table flag. Most public methods catch failures, log them and return what was gathered so
 * far, so an empty list can mean either nothing found or an error.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.DKULogger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLDatabaseMetadataRetriever {
	public static final String REMARKS = "REMARKS";
	public static final String DATA_TYPE = "DATA_TYPE";
	public static final String TABLE_TYPE = "TABLE_TYPE";
	public static final String TABLE_CAT = "TABLE_CAT";

	/**
	 * Holds one listed table; remarks is the only mutable field because the wrapper-based
	 * getTables overwrites it with Databricks comments after listing.
	 */
	public static class Table {
		public final DatabaseObjectKey tableKey;
		public final String type;
		public String remarks;

		public Table(DatabaseObjectKey tableKey, String type, String remarks) {
			this.tableKey = tableKey;
			this.type = type;
			this.remarks = remarks;
		}

		public DatabaseObjectKey getTableKey() {
			return tableKey;
		}

		public String getType() {
			return type;
		}

		public String getRemarks() {
			return remarks;
		}

		public void setRemarks(String remarks) {
			this.remarks = remarks;
		}

		@Override
		public String toString() {
			return "Table{" +
					"tableKey=" + tableKey +
					", type='" + type + '\'' +
					", remarks='" + remarks + '\'' +
					'}';
		}
	}

	/**
	 * getColumns in this class always passes null for pseudoColumnUsage.
	 */
	public static class Column {
		public final String name;
		public final String remarks;
		public final String typeName;
		public final String pseudoColumnUsage;

		public Column(String name, String remarks, String typeName, String pseudoColumnUsage) {
			this.name = name;
			this.remarks = remarks;
			this.typeName = typeName;
			this.pseudoColumnUsage = pseudoColumnUsage;
		}
	}

	public static class UserDefinedType {
		public final DatabaseObjectKey key;
		public final String className;
		public final String remarks;

		public UserDefinedType(DatabaseObjectKey key, String className, String remarks) {
			this.key = key;
			this.className = className;
			this.remarks = remarks;
		}
	}

	public static class UserDefinedTypeAttribute {
		public final DatabaseObjectKey typeKey;
		/**
		 * Built from the SCOPE_CATALOG, SCOPE_SCHEMA and SCOPE_TABLE columns of the attributes
		 * result, so its parts may be null when the driver reports no scope.
		 */
		public final DatabaseObjectKey typeTableKey;
		public final String name;
		public final String typeName;
		public final String remarks;

		public UserDefinedTypeAttribute(DatabaseObjectKey typeKey, DatabaseObjectKey typeTableKey, String name, String typeName, String remarks) {
			this.typeKey = typeKey;
			this.typeTableKey = typeTableKey;
			this.name = name;
			this.typeName = typeName;
			this.remarks = remarks;
		}
	}

	/**
	 * Holds one row of getExportedKeys, which gives one row per column pair, so a multi-column key
	 * yields several entries sharing the same fkName.
	 */
	public static class ForeignKey {
		public final DatabaseObjectKey pkTableKey;
		public final DatabaseObjectKey fkTableKey;
		public final String pkColumnName;
		public final String fkColumnName;
		public final String pkName;
		public final String fkName;

		public ForeignKey(DatabaseObjectKey pkTableKey, DatabaseObjectKey fkTableKey, String pkColumnName, String fkColumnName, String pkName, String fkName) {
			this.pkTableKey = pkTableKey;
			this.fkTableKey = fkTableKey;
			this.pkColumnName = pkColumnName;
			this.fkColumnName = fkColumnName;
			this.pkName = pkName;
			this.fkName = fkName;
		}
	}

	/**
	 * Holds one row of getIndexInfo, so an index over several columns appears as several entries
	 * with the same name and different columnName.
	 */
	public static class Index {
		public final DatabaseObjectKey tableKey;
		public final String name;
		public final String columnName;
		public final String condition;

		public Index(DatabaseObjectKey tableKey, String name, String columnName, String condition) {
			this.tableKey = tableKey;
			this.name = name;
			this.columnName = columnName;
			this.condition = condition;
		}
	}

	private final String connectionName;
	/**
	 * Passed to the dialect's getTableTypesForConnectionDump to decide which table types getTables
	 * asks the driver for.
	 */
	private final boolean includeSystemTables;

	public SQLDatabaseMetadataRetriever(String connectionName, boolean includeSystemTables) {
		this.connectionName = connectionName;
		this.includeSystemTables = includeSystemTables;
	}

	/**
	 * Tries one database-wide query first; only if that throws does it list tables and query each
	 * one, adding to result, which is therefore used only on the fallback path. The fallback stops
	 * at the first table that fails and returns the keys collected before it.
	 */
	public List<ForeignKey> getForeignKeys(SQLConnectionProvider.SQLConnectionData connData, DatabaseMetaData meta) {
		// Try to retrieve all the foreign keys at once
		List<ForeignKey> result = new ArrayList<>();
		try {
			return getForeignKeysByParameters(meta, null, null, null);
		} catch (Throwable e) {
			logger.warn("Could not fetch foreign keys at once, trying by enumeration", e);
			//some error occurred, try per table approach
			for(Table table: getTables(connData, meta)) {
				try{
					result.addAll(getForeignKeysByParameters(meta, table.getTableKey().getCatalog(), table.getTableKey().getSchema(), table.getTableKey().name));
				} catch (Throwable t) {
					logger.error("Could not fetch foreign keys", t); // Stop at the first per-table failure
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike the public methods, this lets SQLException propagate so getForeignKeys can tell a
	 * failed bulk query from an empty one and switch to per-table enumeration; null arguments put
	 * no filter on that level.
	 */
	private List<ForeignKey> getForeignKeysByParameters(DatabaseMetaData meta, String catalog, String schema, String table) throws SQLException {
		List<ForeignKey> result = new ArrayList<>();
		// try-with-resources closes the result set even when reading a row throws.
		try (ResultSet exportedKeysRs = meta.getExportedKeys(catalog, schema, table)) {
		while (exportedKeysRs.next()) {
			DatabaseObjectKey pkTableKey = new DatabaseObjectKey(connectionName,
					exportedKeysRs.getString("PKTABLE_CAT"),
					exportedKeysRs.getString("PKTABLE_SCHEM"),
					exportedKeysRs.getString("PKTABLE_NAME"));
			DatabaseObjectKey fkTableKey = new DatabaseObjectKey(connectionName,
					exportedKeysRs.getString("FKTABLE_CAT"),
					exportedKeysRs.getString("FKTABLE_SCHEM"),
					exportedKeysRs.getString("FKTABLE_NAME"));
			ForeignKey foreignKey = new ForeignKey(pkTableKey, fkTableKey,
					exportedKeysRs.getString("PKCOLUMN_NAME"),
					exportedKeysRs.getString("FKCOLUMN_NAME"),
					exportedKeysRs.getString("PK_NAME"),
					exportedKeysRs.getString("FK_NAME")
			);
			result.add(foreignKey);
		}
		}
		return result;
	}
	
	/**
	 * All-null arguments ask for every user-defined type in every catalog and schema; any
	 * Throwable during the read is logged and the types read so far are returned.
	 */
	public List<UserDefinedType> getUDTs(DatabaseMetaData meta) {
		List<UserDefinedType> result = new ArrayList<>();
		try {
			try (ResultSet udtRs = meta.getUDTs(null, null, null, null)) {
			while (udtRs.next()) {
				DatabaseObjectKey key = new DatabaseObjectKey(connectionName,
						udtRs.getString("TYPE_CAT"),
						udtRs.getString("TYPE_SCHEM"),
						udtRs.getString("TYPE_NAME"));
				result.add(new UserDefinedType(key, udtRs.getString("CLASS_NAME"), udtRs.getString("REMARKS")));
			}
			}
		} catch (Throwable e) {
			logger.warn("Could not fetch User Defined Types", e);
		}
		return result;
	}

	/**
	 * Only SQLException is caught here, so a runtime exception from the driver reaches the caller,
	 * whereas getUDTs and getColumns swallow any Throwable.
	 */
	public List<UserDefinedTypeAttribute> getAttributes(DatabaseMetaData meta) {
		List<UserDefinedTypeAttribute> result = new ArrayList<>();
		try {
			try (ResultSet attributesRs = meta.getAttributes(null, null, null, null)) {
			while (attributesRs.next()) {
				DatabaseObjectKey typeKey = new DatabaseObjectKey(connectionName,
						attributesRs.getString("TYPE_CAT"),
						attributesRs.getString("TYPE_SCHEM"),
						attributesRs.getString("TYPE_NAME"));
				DatabaseObjectKey typeTableKey = new DatabaseObjectKey(connectionName,
						attributesRs.getString("SCOPE_CATALOG"),
						attributesRs.getString("SCOPE_SCHEMA"),
						attributesRs.getString("SCOPE_TABLE"));
				UserDefinedTypeAttribute userDefinedTypeAttribute = new UserDefinedTypeAttribute(typeKey, typeTableKey,
						attributesRs.getString("ATTR_NAME"),
						attributesRs.getString("ATTR_TYPE_NAME"),
						attributesRs.getString("REMARKS")
				);
				result.add(userDefinedTypeAttribute);
			}
			}
		} catch (SQLException e) {
			logger.warn("Could not fetch attributes", e);
		}
		return result;
	}

	/**
	 * Pairs a column with the key of its owning table, since one getColumns call can return
	 * columns from many tables.
	 */
	static public class ColumnWithLoc {
		public DatabaseObjectKey tableKey;
		public Column column;
	}

	/**
	 * Lists columns matching one catalog, schema and table name; the catalog is passed as given,
	 * while schema and name go through the dialect's escaping first because JDBC reads those two
	 * arguments as LIKE-style patterns where underscore and percent are wildcards. The null column
	 * pattern asks for all columns.
	 */
	public List<ColumnWithLoc> getColumns(SQLConnectionProvider.SQLConnectionData connData, DatabaseMetaData meta, String catalog, String schema, String name) {
		List<ColumnWithLoc> result = new ArrayList<>();
		try {
			SQLDialect dialect = connData.getDialect();
			boolean listingIsCatalogAware = isCatalogAwareForConnectionDump(connData, dialect);
			String tableSearchPattern = dialect.escapeSchemaOrTableNameForJDBCMetadataQuerying(name);
			String schemaSearchPattern = dialect.escapeSchemaOrTableNameForJDBCMetadataQuerying(schema);

			logger.infoV("Querying meta columns with catalog=%s schemaPattern=%s tablePattern=%s", catalog, schemaSearchPattern, tableSearchPattern);
			try (ResultSet rs = meta.getColumns(catalog, schemaSearchPattern, tableSearchPattern, null)) {
			while (rs.next()) {
				ColumnWithLoc cwl = new ColumnWithLoc();
				// The catalog is kept only when the listing is catalog-aware, matching the rule in
				// getTables so column keys and table keys for the same table line up.
				cwl.tableKey = new DatabaseObjectKey(connectionName,
						listingIsCatalogAware ? rs.getString("TABLE_CAT") : null,
						rs.getString("TABLE_SCHEM"),
						rs.getString("TABLE_NAME"));
				cwl.column = new Column(
						rs.getString("COLUMN_NAME"),
						rs.getString("REMARKS"),
						rs.getString("TYPE_NAME"),
						null
				);
				result.add(cwl);
			}
			}
		} catch (Throwable e) {
			logger.warn("Could not fetch columns", e);
		}

		return result;
	}

	/**
	 * Wraps the metadata-based getTables with two connection-specific steps: it switches Oracle
	 * remarks reporting on for the duration of the listing only when the current setting is
	 * reported as false, restoring it in the finally block even if listing fails. For Databricks
	 * it then replaces each table's remarks with comments fetched separately.
	 */
	public List<Table> getTables(SQLConnectionProvider.SQLConnectionWrapper conn, DatabaseMetaData meta) {
		// Specific: Oracle "REMARKS" means comments on tables. Temporarily set REMARKS reporting for Oracle connections, if disabled.

		Boolean oracleRemarksReportingEnabled = SQLUtils.getRemarksReportingForOracle(conn);
		if (oracleRemarksReportingEnabled != null && !oracleRemarksReportingEnabled) {
			SQLUtils.setRemarksReportingForOracle(conn, true);
		}
		List<Table> tables;
		try {
			tables = getTables(conn.getConnectionData(), meta);
		} finally {
			// Reset to the original value.
			if (oracleRemarksReportingEnabled != null && !oracleRemarksReportingEnabled) {
				SQLUtils.setRemarksReportingForOracle(conn, false);
			}
		}

		// Specific: Databricks table comments are collected in a dedicated manner.

		Map<SQLUtils.SQLTable, String> commentsByTable = new HashMap<>();

		// Every connection type other than Databricks returns here with the remarks as the driver
		// reported them.
		if (conn.getConnectionData().getType() != ConnectionUtils.SQLConnectionType.DATABRICKS) {
			return tables;
		}

		try {
			commentsByTable = SQLUtils.getDatabricksCommentsOnTables(conn, null, null, null);
		} catch (SQLException e) {
			// On failure the map stays empty, so the loop below sets every table's remarks to
			// null.
			logger.warn("Could not fetch tables", e);
		}

		for (Table table : tables) {
			SQLUtils.SQLTable sqlTable = new SQLUtils.SQLTable(table.getTableKey().getCatalog(),
					table.getTableKey().getSchema(),
					table.getTableKey().name);
			// A table missing from the map gets null, overwriting any REMARKS value the driver
			// returned; the lookup uses the key's catalog, which is null when the listing is not
			// catalog-aware.
			table.setRemarks(commentsByTable.get(sqlTable));
		}

		return tables;
	}

	/**
	 * Lists tables of the dialect-chosen types in every schema, optionally narrowed to one catalog
	 * from getFilteringCatalogToListSchemas; on any Throwable it logs and returns the tables read
	 * before the failure.
	 */
	public List<Table> getTables(SQLConnectionProvider.SQLConnectionData connData, DatabaseMetaData meta) {
		List<Table> tables = new ArrayList<>();
		try {
			SQLDialect dialect = connData.getDialect();
			boolean listingIsCatalogAware = isCatalogAwareForConnectionDump(connData, dialect);
			List<String> browsedTypes = dialect.getTableTypesForConnectionDump(includeSystemTables);

			String filteringCatalog = SQLUtils.getFilteringCatalogToListSchemas(connData);
			SlowFailHang.run("DatabaseMetaData.getTables");
			try (ResultSet tablesRs = meta.getTables(filteringCatalog, null, null, browsedTypes.toArray(new String[0]))) {
			while (tablesRs.next()) {
				DatabaseObjectKey tableKey = new DatabaseObjectKey(connectionName,
						listingIsCatalogAware ? tablesRs.getString("TABLE_CAT") : null,
						tablesRs.getString("TABLE_SCHEM"),
						tablesRs.getString("TABLE_NAME"));
				tables.add(new Table(tableKey, tablesRs.getString("TABLE_TYPE"), tablesRs.getString("REMARKS")));
			}
			}
		} catch (Throwable e) {
			logger.warn("Could not fetch tables", e);
		}
		return tables;
	}

	/**
	 * Non-JDBC connection types rely on the dialect alone; a generic JDBC connection is also
	 * catalog-aware when its parameters set supportsBrowsingCatalogs, which requires its
	 * connection object to be a JdbcConnection for the cast to succeed.
	 */
	private boolean isCatalogAwareForConnectionDump(SQLConnectionProvider.SQLConnectionData connData, SQLDialect dialect) {
		if (connData.getType() != ConnectionUtils.SQLConnectionType.JDBC) {
			return dialect.isCatalogAware();
		}
		return dialect.isCatalogAware() || ((JdbcConnection) connData.getConnection()).params.supportsBrowsingCatalogs;
	}
	
	/**
	 * Same bulk-then-per-table strategy as getForeignKeys; result is reassigned only when the bulk
	 * call succeeds, so the fallback starts from an empty list, and a per-table failure returns
	 * what was gathered before it.
	 */
	public List<Index> getIndexes(SQLConnectionProvider.SQLConnectionData connData, DatabaseMetaData meta) {
		List<Index> result = new ArrayList<>();
		try {
			result = getIndexByParameters(meta, null, null, null);
			return result;
		} catch (Throwable e) {
			logger.warn("Could not fetch indices at once, trying by enumeration", e);
			//some error occurred, try per table approach
			for(Table table: getTables(connData, meta)) {
				try {
					result.addAll(getIndexByParameters(meta, table.getTableKey().getCatalog(), table.getTableKey().getSchema(), table.getTableKey().name));
				}catch(Throwable t) {
					logger.warn("Could not fetch indices for table " + table.getTableKey(), t);
					return result;
				}
			}
		}
		return result;
	}
	
	private List<Index> getIndexByParameters(DatabaseMetaData meta, String catalog, String schema,
			String table) throws SQLException {
		List<Index> result = new ArrayList<>();
		// unique=false asks for all indexes rather than only unique ones, and approximate=false
		// asks the driver for accurate rather than cached statistics.
		try (ResultSet indexInfoRs = meta.getIndexInfo(catalog, schema, table, false, false)) {
		while (indexInfoRs.next()) {
			DatabaseObjectKey tableKey = new DatabaseObjectKey(connectionName,
					indexInfoRs.getString("TABLE_CAT"),
					indexInfoRs.getString("TABLE_SCHEM"),
					indexInfoRs.getString("TABLE_NAME"));
			result.add(new Index(tableKey, 
					indexInfoRs.getString("INDEX_NAME"),
					indexInfoRs.getString("COLUMN_NAME"),
					indexInfoRs.getString("FILTER_CONDITION")));
		}
		}
		return result;
	}

	/**
	 * A single static logger under the dku.sql.metadata name is shared by all instances.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.sql.metadata");
}
