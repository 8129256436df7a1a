/*
 * Template for one database migration. The final execute method records whether this is a new
 * install and a start time, then runs a fixed sequence: pre hook, migration files, post hook,
 * provided system objects, and the finally files. Subclasses customize only the hooks, which do
 * nothing by default. They can read the recorded values through the protected getters, which are
 * set only once execute has started.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class Migration {

	protected static final DKULogger logger = DKULogger.getLogger("gh.admin.migration");

	private boolean isNewInstall;
	private long migrationTimestamp;

	public final void execute(boolean isNewInstall, IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles,
			List<MigrationFile> finallyMigrationFiles, @Nullable File providedObjectsFolder) throws IOException {
		this.isNewInstall = isNewInstall;
		// One timestamp is taken per run, so every step of the same execute sees the same value.
		this.migrationTimestamp = Instant.now().toEpochMilli();

		preRunSQLFiles(dbMigrationDAO, migrationFiles);
		runSQLFiles(dbMigrationDAO, migrationFiles);
		postRunSQLFiles(dbMigrationDAO, migrationFiles);
		updateProvidedSystemObjects(dbMigrationDAO, providedObjectsFolder);
		// The finally files run last, after the provided system objects have been updated.
		runSQLFiles(dbMigrationDAO, finallyMigrationFiles);
	}

	/**
	 * @return whether or not a DBMS-specific optimization task should be performed after the migration.
	 */
	public boolean shouldPerformDbOptimizationAfterMigration() { return true; }

	protected final long getMigrationTimestamp() { return migrationTimestamp; }

	protected final boolean isNewInstall() { return isNewInstall; }

	protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles)
			throws IOException {}

	protected final void runSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles)
			throws IOException {
		// Files run in list order. An exception from runMigration stops the remaining files and
		// every later step, and the success log appears only after a file has run.
		for (MigrationFile fileToApply : migrationFiles) {
			dbMigrationDAO.runMigration(fileToApply);
			logger.infoV("Migration file executed successfully : %s", fileToApply.file);
		}
	}

	protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles)
			throws IOException {}

	/**
	 * The folder may be null, and overrides must handle that case.
	 */
	protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO,
			@Nullable File providedObjectsFolder) throws IOException {}
}
