/*
 * Provides the base for services that each own one internal runtime database, reached through a
 * connections service that Spring injects. The constructor records a DSSDBRef for the database.
 * create() then reads the stored schema version from the DSS_SCHEMA_INFO table and refuses a newer
 * stored version unless a feature flag allows it. On first use it creates that table, then writes
 * the expected version and calls the subclass's initDB on the same connection, committing both
 * together. All table and index names go through resolveTable, which applies the prefix, catalog
 * and schema, so the index, table and timestamp-conversion helpers target the same names.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDSSDBService {
    public static final String ALLOW_RUNTIME_DB_SCHEMA_VERSION_DOWNGRADE_FEATURE_FLAG = "ALLOW_RUNTIME_DB_SCHEMA_VERSION_DOWNGRADE";

	/**
	 * 1000 * 60 * 5 = 300000, handed unchanged to the DSSDBRef built by the constructor.
	 */
	private final static int LOCK_TIMEOUT = 1000 * 60 * 5;

	/**
	 * Filled by the SpringUtils autowire call at the end of the constructor; every method that
	 * needs the dialect, table prefix, catalog, schema or a connection relies on it being set.
	 */
	@Autowired
	DSSDBConnectionsManagementService internalDBConnectionsService;

	/**
	 * Rows in this table are keyed by INTERNAL_ID, so each internal id holds exactly one
	 * SCHEMA_VERSION value.
	 */
	public static final String DSS_SCHEMA_INFO_TABLE = "DSS_SCHEMA_INFO";
	static final String SCHEMA_VERSION_COLUMN = "SCHEMA_VERSION";
	private static final SchemaColumn SCHEMA_VERSION_SCHEMA_COLUMN = new SchemaColumn(SCHEMA_VERSION_COLUMN, Type.INT);
	static final String INTERNAL_ID_COLUMN = "INTERNAL_ID";
	public static final SchemaColumn INTERNAL_ID_SCHEMA_COLUMN = new SchemaColumn(INTERNAL_ID_COLUMN, Type.STRING);

	/**
	 * Must be positive, as the constructor asserts, because create() reads a stored version of 0
	 * as a database that has no schema info table yet.
	 */
	private final int expectedSchemaVersion;
	protected final DSSDBRef ref;

	/**
	 * Every name the connections service classifies as a project timeline maps to the single id
	 * "timeline", so all such databases share one version row; any other name is its own id.
	 */
	public static String getInternalId(String originalName) {
        if (DSSDBConnectionsManagementService.isProjectTimeline(originalName)) {
            return "timeline";
        }
        
        return originalName;
    }

	/**
	 * Each column is rebuilt with the SchemaColumn copy constructor before being renamed, so the
	 * rename applies to the new objects and not to the caller's array entries.
	 */
	protected static SchemaColumn[] toLowerCase(SchemaColumn[] columns) {
		SchemaColumn[] result = new SchemaColumn[columns.length];
		for (int i = 0; i < columns.length; i++) {
			SchemaColumn originalColumn = new SchemaColumn(columns[i]);
			originalColumn.setName(originalColumn.getName().toLowerCase());
			result[i] = originalColumn;
		}
		return result;
	}

	/**
	 * Loads the H2 driver first and turns a failure into an Error. Autowiring runs last, so the
	 * connections service is available before any call to create().
	 */
	public AbstractDSSDBService(File file, String name, String nameForConfigKey, int expectedSchemaVersion, boolean autoServer) {
		assert expectedSchemaVersion > 0;

		try {
			Class.forName("org.h2.Driver");
		} catch (Exception e) {
			throw new Error(e);
		}

		this.ref = new DSSDBRef(name, autoServer, file, LOCK_TIMEOUT, nameForConfigKey);
		this.expectedSchemaVersion = expectedSchemaVersion;
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * create() calls this with the version read before any update, which is 0 for a new database,
	 * and with the connection it holds. It commits afterwards only when that version differed from
	 * the expected one.
	 */
	protected abstract void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException;

	/**
	 * Describes one database; acquireConnection and deleteConnectionPool pass it to the
	 * connections service to pick the matching pool.
	 */
	public static class DSSDBRef {
		public final String name;
		final boolean autoServer;
		public final File h2File;
		public final int lockTimeout;
		public final String nameForConfigKey;
		DSSDBRef(String name, boolean autoServer, File h2File, int lockTimeout, String nameForConfigKey) {
			this.name = name;
			this.autoServer = autoServer;
			this.h2File = h2File;
			this.lockTimeout = lockTimeout;
			this.nameForConfigKey = nameForConfigKey;
		}
	}
	
	public DSSDBRef getDBRef() {
		return ref;
	}
	
	public String getName() {
		return ref.name;
	}

	public File getH2File() {
		return ref.h2File;
	}

	public SQLDialect getDialect() {
		return internalDBConnectionsService.getDialect();
	}

	/**
	 * Resolves the base name to the prefixed table and wraps any SQLException in a
	 * CodedSQLException. The caller owns the statement, and it is not closed here.
	 */
	protected void createAnonymousIndex(String tableBaseName, String[] indexColumns, Statement st) throws CodedSQLException {
		try {
			CreateIndexQueryBuilder q = CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(tableBaseName)).addColumns(indexColumns);
			q.execute(st, getDialect());
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed creation of index on table " + tableBaseName + " in internal database", e);
		}
	}

	protected void createNamedIndex(String tableBaseName, String indexName, String[] indexColumns, Statement st) throws CodedSQLException {
		try {
			// The index name gets the same prefix and uppercasing as table names, which matches
			// the name getQuotedIndexName produces.
			CreateIndexQueryBuilder q = CreateIndexQueryBuilder.createNamedIndex(resolveTable(tableBaseName), prefixTableName(indexName), false).addColumns(indexColumns);
			q.execute(st, getDialect());
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed create index " + indexName + " in internal database", e);
		}
	}

	protected void createAnonymousIndex(String tableBaseName, SchemaColumn[] indexColumns, Statement st) throws CodedSQLException {
		try {
			CreateIndexQueryBuilder q = CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(tableBaseName)).addColumns(indexColumns);
			q.execute(st, getDialect());
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed creation of index on table " + tableBaseName + " in internal database", e);
		}
	}

	protected void createAnonymousUniqueIndex(String tableBaseName, String[] indexColumns, Statement st) throws CodedSQLException {
		try {
			CreateIndexQueryBuilder q = CreateIndexQueryBuilder.createAnonymousUniqueIndex(resolveTable(tableBaseName)).addColumns(indexColumns);
			q.execute(st, getDialect());
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed creation of unique index on table " + tableBaseName + " internal database", e);
		}
	}

	/**
	 * Key columns are handed to the builder separately from the column definitions; failures come
	 * back as CodedSQLException.
	 */
	protected void createTable(String tableName, SchemaColumn[] columns, String[] keyColumns, Statement st) throws CodedSQLException {
		try {
			CreateTableQueryBuilder q = CreateTableQueryBuilder.createTable(resolveTable(tableName));
			q.addColumns(columns);
			q.addKeyColumns(keyColumns);
			q.execute(st, getDialect());
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed create table in internal database", e);
		}
	}

	/**
	 * For example, a prefix "dss_" with base name "jobs" gives "DSS_JOBS".
	 */
	private String prefixTableName(String tableBaseName) {
		return (internalDBConnectionsService.getTablePrefix() + tableBaseName).toUpperCase();
	}

	public SQLUtils.SQLTable resolveTable(String tableBaseName) {
		return new SQLUtils.SQLTable(internalDBConnectionsService.getCatalog(), internalDBConnectionsService.getSchema(), prefixTableName(tableBaseName), true);
	}

	public String getQuotedFullResolvedTableName(String tableBaseName) {
		return getDialect().getQuotedTableFullName(resolveTable(tableBaseName));
	}

	protected String getQuotedIndexName(String indexBaseName) {
		return quote(prefixTableName(indexBaseName));
	}

	protected String quote(String identifier) {
		return getDialect().quoteIdentifier(identifier);
	}

	protected String quoteString(String value) {
		return getDialect().quoteString(value);
	}

	/**
	 * Uses the connection's cache, keyed by SQL text, so repeating the same SQL on one connection
	 * gives back the same statement with its parameters cleared.
	 */
	protected PreparedStatement getPreparedStatement(DSSDBConnection conn, String sql) throws CodedSQLException {
		return conn.getOrCreatePreparedStatement(sql);
	}

	/**
	 * The caller must close the returned connection, which hands it back to the pool.
	 */
	public DSSDBConnection acquireConnection(boolean isReadOnly) throws CodedSQLException {
		return internalDBConnectionsService.acquire(ref, isReadOnly);
	}

	public DSSDBConnection acquireConnection() throws CodedSQLException {
		return internalDBConnectionsService.acquire(ref, false);
	}

	protected void deleteConnectionPool() {
		internalDBConnectionsService.deleteConnectionPool(ref);
	}

	/**
	 * When activated, create() returns at once without touching the database.
	 */
	@VisibleForTesting
	public static final TestFlag skipCreateDb = new TestFlag();

	/**
	 * Synchronized so that concurrent calls on one instance do not run the version check and
	 * migration at the same time.
	 */
	public synchronized void create() throws CodedSQLException {
		if (skipCreateDb.isActivated()) {
			return;
		}
		final MainLoggingConfigurator.ProcessType processType = ApplicationConfigurator.getProcessType();
		// For these process types no connection is opened and initDB is never called.
		if (processType == MainLoggingConfigurator.ProcessType.JEK || processType == MainLoggingConfigurator.ProcessType.FEK || processType == MainLoggingConfigurator.ProcessType.CAK) {
			logger.infoV("In %s, skipping database initialization of %s", processType, getName());
			return;
		}
		logger.info("Initialize database " + getName());
		// With this flag the version check and initDB are both skipped, except for project
		// timeline databases, which are always checked.
		if (FeatureFlags.isEnabled("NO_CHECK_DB_VERSION")
			&&
			!DSSDBConnectionsManagementService.isProjectTimeline(ref.name)
		) {
			logger.debug("FeatureFlag: ignoring version check for " + ref.name);
			return;
		}
		try (DSSDBConnection ac = acquireConnection()) {
			// The version is looked up under getInternalId, so every timeline database reads the
			// shared "timeline" row.
			int schemaVersion = DSSDBConnectionsManagementService.getCurrentSchemaVersion(ac, resolveTable(DSS_SCHEMA_INFO_TABLE), getInternalId(ref.name), getDialect());
			if (schemaVersion != expectedSchemaVersion) {
                // Runs only when the versions differ, so in practice it throws only for a stored
                // version above the expected one; it does so before anything is written.
                ensureSchemaVersionCanBeUpdated(schemaVersion);
				logger.info("Current schema version for " + ref.name + " is: " + schemaVersion + ". Migrate to " + expectedSchemaVersion);
				// 0 means there is no info row yet; the table is created with ifNotExists, so an
				// existing table is left as it is.
				if (schemaVersion == 0) {
					try (Statement st = ac.createStatement()) {
						CreateTableQueryBuilder.createTable(resolveTable(DSS_SCHEMA_INFO_TABLE)).ifNotExists().addColumns(INTERNAL_ID_SCHEMA_COLUMN, SCHEMA_VERSION_SCHEMA_COLUMN).addKeyColumns(INTERNAL_ID_COLUMN).execute(st, getDialect());
						logger.info("Created database: " + ref.name);
					}
				}
				// The upsert is keyed on INTERNAL_ID, and its placeholders follow the addColumns
				// order: parameter 1 is the internal id and parameter 2 is the version.
				String updateVersionNumberQuery = UpsertQueryBuilder.into(resolveTable(DSS_SCHEMA_INFO_TABLE))
						.addKeyColumns(INTERNAL_ID_COLUMN)
						.addColumns(INTERNAL_ID_SCHEMA_COLUMN, SCHEMA_VERSION_SCHEMA_COLUMN)
						.toSQL(getDialect());
				logger.debugV("Merge query: %s", updateVersionNumberQuery);
				try (PreparedStatement ps = ac.prepareNonPersistedStatement(updateVersionNumberQuery)) {
					ps.setString(1, getInternalId(ref.name));
					ps.setInt(2, expectedSchemaVersion);
					ps.execute();
				}
			}
			// initDB runs on every create(), even when the versions already match.
			initDB(schemaVersion, ac);
			// The version row and initDB's changes are committed together here. If initDB throws,
			// this method does not commit.
			if (schemaVersion != expectedSchemaVersion) {
				ac.commit();
			}
		} catch (CodedSQLException e) {
			logger.errorV(e, "Failed to initialize internal database: %s", ref.name);
			throw e;
		} catch (Exception e) {
			logger.errorV(e, "Failed to initialize internal database: %s", ref.name);
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to initialize internal database", e);
		}
	}

    /**
     * For example, a stored version of 12 against an expected 10 throws, unless the downgrade flag
     * is enabled; with the flag, create() overwrites the row with 10.
     */
    private void ensureSchemaVersionCanBeUpdated(int schemaVersion) throws CodedSQLException {
        if (schemaVersion >= expectedSchemaVersion && !FeatureFlags.isEnabled(ALLOW_RUNTIME_DB_SCHEMA_VERSION_DOWNGRADE_FEATURE_FLAG)) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, String.format("Runtime database '%s' uses schema version %d, "
                + "which is newer than this DSS expects (%d). Refusing to downgrade the stored schema version. "
                + "To ignore this safety, set 'dku.feature.%s.enabled=true' in dip.properties or export 'DKU_%s=1'.",
                ref.name,
                schemaVersion,
                expectedSchemaVersion,
                ALLOW_RUNTIME_DB_SCHEMA_VERSION_DOWNGRADE_FEATURE_FLAG,
                ALLOW_RUNTIME_DB_SCHEMA_VERSION_DOWNGRADE_FEATURE_FLAG));
        }
    }

	/**
	 * Maps each table name to its columns. The indexes dropped on every table are collected first
	 * and then re-created only after all tables have been converted, because the conversion drops
	 * and re-adds columns.
	 */
	protected void switchTimestampsToLong(Statement st, Map<String, List<String>> columnsToSwitch) throws SQLException {
		Set<String> oldIndexesSql = Sets.newHashSet();
		for (Map.Entry<String, List<String>> columnsToSwitchInTable : columnsToSwitch.entrySet()) {
			String tableName = columnsToSwitchInTable.getKey();
			logger.info("Switch timestamp columns to bigint in " + tableName);

			Map<String, String> columnTypes = Maps.newHashMap();
			// Names and types are lowercased here, so the column names in columnsToSwitch must be
			// lowercase to match.
			try (ResultSet rs = st.executeQuery("select COLUMN_NAME, TYPE_NAME from information_schema.columns where TABLE_NAME = '" + tableName.toUpperCase() + "'")) {
				while (rs.next()) {
					String columnName = rs.getString(1).toLowerCase();
					String typeName = rs.getString(2).toLowerCase();
					columnTypes.put(columnName, typeName);
				}
			}

			// Drop all indexes before converting; they are re-created at the end
			oldIndexesSql.addAll(dropExistingIndexesOnTable(st, null, tableName.toUpperCase()));

			for (String columnName : columnsToSwitchInTable.getValue()) {
				logger.info("Switch column " + columnName);
				// A listed column that is absent from the table is skipped instead of failing.
				if (!columnTypes.containsKey(columnName)) {
					logger.info("Conversion not needed, column doesn't exist in this version");
					continue;
				}
				if ("timestamp".equals(columnTypes.get(columnName))) {
					switchTimestampColumnToBigint(st, tableName, columnName);
				} else {
					logger.info("Conversion not needed, type is " + columnTypes.get(columnName));
				}
			}
		}
		// Re-create indexes
		logger.info("Re-create indexes");
		// The SQL strings are held in a set, so an identical statement runs only once.
		for (String sql : oldIndexesSql) {
			st.execute(sql);
		}
	}

	/**
	 * Column 1 of each result is the index name; only the H2 query also returns the creation SQL,
	 * in column 2. Any other dialect gets null.
	 */
	private String getIndexesQuery(String schemaName, String tableName) {
		SQLDialect dialect = getDialect();
		if (dialect instanceof PostgreSQLDialect) {
			String schemaFilter = StringUtils.isNotBlank(schemaName) ? String.format("AND schemaname='%s'", schemaName) : "";
			return String.format("SELECT indexname from pg_indexes WHERE tablename='%s' %s", tableName, schemaFilter);
		}
		if (dialect instanceof MySQLDialect) {
			String schemaFilter = StringUtils.isNotBlank(schemaName) ? String.format("AND TABLE_SCHEMA='%s'", schemaName) : "";
			return String.format("SELECT INDEX_NAME FROM information_schema.statistics WHERE TABLE_NAME='%s' %s", tableName, schemaFilter);
		}
		if (dialect instanceof H2SQLDialect) {
			String schemaFilter = StringUtils.isNotBlank(schemaName) ? String.format("AND table_schema='%s'", schemaName) : "";
			return String.format("select index_name, sql from information_schema.indexes where table_name='%s' %s", tableName, schemaFilter);
		}
		return null;
	}

	/**
	 * Copies the value into a temporary old_ timestamp column, drops the original, and re-adds it
	 * as bigint right after old_ so it keeps its position. It then fills it with milliseconds
	 * since 1970-01-01, where 1970-01-01 00:00:01 becomes 1000, and drops old_.
	 */
	private void switchTimestampColumnToBigint(Statement st, String tableName, String columnName) throws SQLException {
		st.execute("ALTER TABLE " + tableName + " ADD COLUMN (old_" + columnName + " timestamp) AFTER " + columnName);
		st.execute("UPDATE " + tableName + " SET old_" + columnName + " = " + columnName);
		st.execute("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
		st.execute("ALTER TABLE " + tableName + " ADD COLUMN (" + columnName + " bigint) AFTER old_" + columnName);
		st.execute("UPDATE " + tableName + " SET " + columnName + " = datediff('ms', '1970-01-01', old_" + columnName + ")");
		st.execute("ALTER TABLE " + tableName + " DROP COLUMN old_" + columnName);
	}

	/**
	 * Returns the creation SQL of the dropped indexes, which only H2 supplies. When no index query
	 * exists for the dialect, nothing is dropped and the set is empty.
	 */
	protected Set<String> dropExistingIndexesOnTable(Statement st, String schemaName, String tableName) throws SQLException {
		Set<String> indexesSql = new HashSet<>();

		String indexesQuery = getIndexesQuery(schemaName, tableName);
		if (indexesQuery == null) {
			return indexesSql;
		}

		st.execute(indexesQuery);
		ResultSet rs = st.getResultSet();
		if (rs != null) {
			Set<String> indexesToDelete = new HashSet<>();
			while (rs.next()) {
				indexesToDelete.add(rs.getString(1));
				if (rs.getMetaData().getColumnCount() > 1) {
					// Only the H2 query also returns the SQL needed to re-create the index
					indexesSql.add(rs.getString(2));
				}
			}
			logger.info("Deleting " + indexesToDelete.size() + " indexes");
			// The drops run only after every name has been read, because executing on the same
			// Statement closes its open ResultSet.
			for (String index : indexesToDelete) {
				// The index name is qualified with the service's catalog and the given schema,
				// which switchTimestampsToLong passes as null.
				SQLUtils.SQLTable resolvedIndex = new SQLUtils.SQLTable(internalDBConnectionsService.getCatalog(), schemaName, index, false);
				logger.info("Dropping index " + resolvedIndex);

				logger.info("Executing DROP INDEX: " + getDialect().getQuotedTableFullName(resolvedIndex));
				st.execute("Drop index " + getDialect().getQuotedTableFullName(resolvedIndex));
			}
		}
		return indexesSql;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.db.internal");
}
