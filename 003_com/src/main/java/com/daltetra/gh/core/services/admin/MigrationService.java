/*
 * Keeps the database schema version in line with the application. It can check that the stored
 * version falls into the same migration step as a given version, check that no version is stored
 * yet, or run migrations up to a target version. Migrations are Java Migration objects keyed by
 * version in JAVA_MIGRATIONS. They run in ascending order, each with the SQL files, final SQL
 * files and system objects folder found for its version among the application resources. After the
 * migrations, the schema version is written, the setup step runs and caches are recomputed, and an
 * optional ANALYZE is queued to run after commit.
 */
package com.daltetra.gh.core.services.admin;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.Migration;
import com.daltetra.gh.core.services.admin.migrations.MigrationV10000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV10060;
import com.daltetra.gh.core.services.admin.migrations.MigrationV11000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV11200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12500;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12600;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13500;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14430;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14600;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14700;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15020;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15100;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class MigrationService implements IMigrationService {

    private static final DKULogger logger = DKULogger.getLogger("gh.admin.migration");

    /**
     * Per-version resources live under this directory, in a folder named V followed by the
     * version, for example V14430, which holds the three sub-folders below.
     */
    public static final String MIGRATIONS_BASE_DIR = "govern/migrations";
    public static final String PROVIDED_SYSTEM_OBJECTS_DIR = "system";
    public static final String SQL_DIR = "sql";
    /**
     * This folder is nested inside SQL_DIR; findSQLMigrationsIn keeps only files, so it never
     * appears in the plain SQL list.
     */
    public static final String SQL_FINALLY_DIR = "sql/finally";

    /**
     * Maps each schema version to its migration. Collectors.toMap gives no guaranteed iteration
     * order and throws IllegalStateException on a repeated key, so each version must appear once,
     * and code that needs an order sorts the keys itself. A migration runs only if it is listed
     * here, and its key also sets a compatibility boundary used by getLastCompatibleVersion.
     */
    private static final Map<Long, Migration> JAVA_MIGRATIONS =
            Stream.of(
                            Pair.of(10000L, new MigrationV10000()),
                            Pair.of(10060L, new MigrationV10060()),
                            Pair.of(11000L, new MigrationV11000()),
                            Pair.of(11200L, new MigrationV11200()),
                            Pair.of(12000L, new MigrationV12000()),
                            Pair.of(12100L, new MigrationV12100()),
                            Pair.of(12200L, new MigrationV12200()),
                            Pair.of(12400L, new MigrationV12400()),
                            Pair.of(12500L, new MigrationV12500()),
                            Pair.of(12600L, new MigrationV12600()),
                            Pair.of(13000L, new MigrationV13000()),
                            Pair.of(13100L, new MigrationV13100()),
                            Pair.of(13200L, new MigrationV13200()),
                            Pair.of(13300L, new MigrationV13300()),
                            Pair.of(13400L, new MigrationV13400()),
                            Pair.of(13500L, new MigrationV13500()),
                            Pair.of(14000L, new MigrationV14000()),
                            Pair.of(14100L, new MigrationV14100()),
                            Pair.of(14200L, new MigrationV14200()),
                            Pair.of(14300L, new MigrationV14300()),
                            Pair.of(14400L, new MigrationV14400()),
                            Pair.of(14430L, new MigrationV14430()),
                            Pair.of(14600L, new MigrationV14600()),
                            Pair.of(14700L, new MigrationV14700()),
                            Pair.of(15000L, new MigrationV15000()),
                            Pair.of(15020L, new MigrationV15020()),
                            Pair.of(15100L, new MigrationV15100())
                    )
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

    @Autowired
    private IDBMigrationDAO dbMigrationDAO;
    @Autowired
    private IGovernCacheRecomputationService governCacheRecomputationService;
    @Autowired
    private INewInstallSetupService newInstallSetupService;

    @Override
    public void checkCurrentSchemaVersion() throws IOException {
        // Long.parseLong throws NumberFormatException if the configured version is not a plain
        // integer.
        var versionToCheck = Long.parseLong(DKUApp.getDSSVersion().conf_version);
        checkCurrentSchemaVersion(versionToCheck);
    }

    @Override
    public void checkCurrentSchemaVersion(long versionToCheck) throws IOException {
        long lastCompatibleVersionToCheck = getLastCompatibleVersion(versionToCheck);
        @Nullable
        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion();
        if (currentSchemaVersion == null) {
            // A missing schema version means no migration has ever been recorded, and it is
            // treated as an uninitialized database rather than as version zero.
            throw new IOException("The database has not been initialized for Daltetra Govern");
        }
        long lastCompatibleCurrentSchemaVersion = getLastCompatibleVersion(currentSchemaVersion);

        // Versions are compared by the migration step they fall into. For example, with migrations
        // 14430 and 14600, a version to check of 14500 maps to 14430: a stored schema of 14430 or
        // 14450 also maps to 14430 and passes, while 14300 maps to 14300 and fails.
        if (lastCompatibleVersionToCheck != lastCompatibleCurrentSchemaVersion) {
            throw new IOException("The actual schema version (" + currentSchemaVersion + ") in the DB is not supported by " +
                "the current version of Daltetra Govern backend (" + versionToCheck + ")");
        }
    }

    /**
     * Returns the largest migration version not above confVersion. Below the smallest key, 10000,
     * the stream is empty, and a ValidationException is thrown instead of an IOException.
     */
    private long getLastCompatibleVersion(long confVersion) {
        return JAVA_MIGRATIONS.keySet().stream()
            .filter(migVersion -> migVersion <= confVersion)
            .max(Long::compare)
            .orElseThrow(() -> new ValidationException("Can't find a valid Govern Version for confVersion=" + confVersion));
    }

    /**
     * Passes only when the database has no stored schema version, the state before the first
     * migration.
     */
    @Override
    public void checkNoneVersion() throws IOException {
        @Nullable
        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion();
        if (currentSchemaVersion != null) {
            throw new IOException("The schema version is not none (version found = " + currentSchemaVersion + ")");
        }
    }

    @Override
    @GHWriteTransaction
    public Long migrateToVersion(boolean isNewInstall, Long targetVersion, PlatformTransactionManager transactionManager, @Nullable String newInstallSetup) throws IOException {
        var databaseVersion = dbMigrationDAO.getDatabaseVersion();
        logger.info("Current database version is: " + databaseVersion);
        // A null schema version is read as 0 here, unlike in checkCurrentSchemaVersion, so on an
        // empty database every migration up to the target is applied.
        var currentVersion = Optional.ofNullable(dbMigrationDAO.getSchemaVersion()).orElse(0L);
        logger.info("Current database schema version is " + currentVersion);
        if (currentVersion > targetVersion) {
            throw new ValidationException(String.format("Current database version (%s) is newer than the kit version (%s)", currentVersion, targetVersion));
        } else if (currentVersion.equals(targetVersion)) {
            logger.info("Current database schema is already up to date");
            return currentVersion;
        } else {
            // Picks the keys in the range (current, target] and sorts them in ascending order,
            // since the map has no order. For example, current 14300 and target 15020 give [14400,
            // 14430, 14600, 14700, 15000, 15020]; a migration equal to the current version is not
            // run again.
            List<Long> allVersionsToApply = JAVA_MIGRATIONS.keySet().stream()
                    .filter(version -> version > currentVersion && version <= targetVersion)
                    .distinct()
                    .sorted(Long::compareTo)
                    .toList();
            logger.info(String.format("Migration to apply are, in order : %s", allVersionsToApply));
            boolean shouldPerformDbOptimizationAtEnd = false;
            for (Long versionToApply : allVersionsToApply) {
                Migration javaMigration = JAVA_MIGRATIONS.get(versionToApply);
                // A missing folder yields an empty file list rather than an error, so a version
                // without SQL folders still runs its Migration, with empty lists.
                List<MigrationFile> sqlMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_DIR));
                List<MigrationFile> sqlFinallyMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_FINALLY_DIR));
                File providedObjectsFolder = DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, PROVIDED_SYSTEM_OBJECTS_DIR);
                logger.info(String.format("Running migration %s with sql files %s", versionToApply, sqlMigrationFiles));
                // Migrations run one after another inside this @GHWriteTransaction call; an
                // exception from any of them leaves the loop and skips the schema version write
                // below.
                javaMigration.execute(isNewInstall, dbMigrationDAO, sqlMigrationFiles, sqlFinallyMigrationFiles, providedObjectsFolder);
                // One migration asking for optimization is enough: the flag is OR-ed across all
                // applied migrations and acted on once.
                shouldPerformDbOptimizationAtEnd |= javaMigration.shouldPerformDbOptimizationAfterMigration();
            }
            if (shouldPerformDbOptimizationAtEnd) {
                // ANALYZE is handed to executeAfterCommitWithinNewTransaction rather than run
                // here, and any Throwable it raises is only logged, so a failing ANALYZE does not
                // make this call throw.
                TransactionUtils.executeAfterCommitWithinNewTransaction(transactionManager, () -> {
                    try {
                        logger.infoV("Running 'ANALYZE' command after updating database schema version to %s", targetVersion);
                        dbMigrationDAO.executeAnalyze();
                    } catch (Throwable e) {
                        logger.warnV(e, "Unable to run 'ANALYZE' after the migration to %s. You should consider running this command if you are experiencing slow queries", targetVersion);
                    }
                });
            }
            logger.info("Updating database schema version to " + targetVersion);
            // The stored version is targetVersion itself, not the last migration applied. With
            // target 15050 and last migration 15020, 15050 is written, which
            // getLastCompatibleVersion still maps to 15020.
            dbMigrationDAO.setSchemaVersion(targetVersion);

            // Runs on every call that gets past the up-to-date check, whatever isNewInstall is,
            // and newInstallSetup may be null.
            newInstallSetupService.setup(newInstallSetup);

            logger.info("Recomputing cache");
            // Cache recomputation comes after the setup step, so it runs after whatever that step
            // stores.
            governCacheRecomputationService.recomputeAll_OnlyCLI();
            logger.info("Successfully updated database schema version to " + targetVersion);
            return targetVersion;
        }
    }

    /**
     * Lists the migration files found directly in sqlFolder whose names can be parsed, ordered by
     * their parsed order value.
     */
    private List<MigrationFile> findSQLMigrationsIn(File sqlFolder) {
        if (!sqlFolder.exists()) return Collections.emptyList();
        final File[] sqlFiles = sqlFolder.listFiles(File::isFile);
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is treated like a missing folder.
        if (sqlFiles == null) {
            return Collections.emptyList();
        }
        // The result is sorted by order because listFiles returns files in no guaranteed order.
        return Arrays.stream(sqlFiles)
                .map(file -> {
                    // Names that MigrationFile.parseOrNull rejects come back as null; they are
                    // logged and then dropped by the filter, so a stray file does not stop the
                    // migration.
                    MigrationFile migrationFile = MigrationFile.parseOrNull(file);
                    if (migrationFile == null) {
                        logger.warn(String.format("File '%s' doesn't match expected migration naming pattern, file ignored", file.getName()));
                    }
                    return migrationFile;
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(migrationFile -> migrationFile.order))
                .toList();
    }
}
