/*
 * Supplies the Spring-managed SQLite store for Agent Management reporting. It gives the shared
 * abstract store its file name, connection name and descriptions, and exposes that store's
 * connection opening and write locking. Its schema hook reads the stored version and rejects
 * values below zero or above 2. A version-1 database gets a worker_id column on the report table,
 * then the reports table schema is ensured and version 2 is recorded if the stored version was
 * older.
 */
package com.daltetra.dip.mira.storage.reporting;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.storage.AbstractMiraSQLiteStore;
import com.daltetra.dip.mira.storage.MiraSchemaInfoTable;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * Dedicated local SQLite store for Agent Management reporting state.
 */
@Service
public class MiraReportingSQLiteStore extends AbstractMiraSQLiteStore {

	/**
	 * Target version for ensureSchema; a stored version above this makes ensureSchema throw before
	 * anything is changed.
	 */
	private static final int CURRENT_DB_SCHEMA_VERSION = 2;
	private final MiraSchemaInfoTable schemaInfoTable;

	public MiraReportingSQLiteStore(MiraSchemaInfoTable schemaInfoTable) {
		super(logger);
		this.schemaInfoTable = schemaInfoTable;
	}

	/**
	 * Delegates to the inherited opener, which makes the protected SQLite access available to
	 * callers outside the store hierarchy.
	 */
	public SQLConnectionProvider.SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
		return openSQLiteConnection();
	}

	public AutoCloseable lockWrites() throws InterruptedException {
		return lockSQLiteWrites();
	}

	@Override
	protected String getDBFileName() {
		return "mira-reporting.sqlite";
	}

	@Override
	protected String getConnectionName() {
		return "internal-sqlite-connection-for-mira-reporting";
	}

	@Override
	protected String getStoreDescription() {
		return "Agent Management reporting SQLite store";
	}

	@Override
	protected String getConnectionDescription() {
		return "Agent Management reporting SQLite connection";
	}

	@Override
	protected void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
		int version = schemaInfoTable.getCurrentVersion(connection);
		// Example: a stored version of 3 throws here, so a file written by a newer schema is never
		// altered.
		if (version <0 || version > CURRENT_DB_SCHEMA_VERSION) {
			throw new SQLException("Unsupported Agent Management reporting SQLite schema version %d, expected %d".formatted(version, CURRENT_DB_SCHEMA_VERSION));
		}
		schemaInfoTable.ensureSchema(connection);
		// Only a version-1 file needs the worker_id column; the column is added before
		// MiraReportsTable.ensureSchema runs.
		if (version == 1) {
			SQLUtils.safeExec(connection, "ALTER TABLE report ADD COLUMN worker_id TEXT");
		}

		MiraReportsTable.ensureSchema(connection);
		// Recording comes last, so an exception in any earlier step leaves the older version
		// stored.
		if (version < CURRENT_DB_SCHEMA_VERSION) {
			schemaInfoTable.recordAppliedVersion(connection, CURRENT_DB_SCHEMA_VERSION);
		}
	}

	/**
	 * Static, so it is initialized before any instance exists and can be passed to the superclass
	 * constructor.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.reporting.sqlite");
}
