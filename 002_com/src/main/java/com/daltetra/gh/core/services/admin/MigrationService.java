/*
 * Checks and advances the database schema version using a fixed table of Java migrations keyed by
 * numeric version. The compatibility checks map both the application's conf version and the stored
 * schema version down to the highest migration key not above it, and require the two results to be
 * equal. migrateToVersion runs, in ascending order, every migration key above the stored version
 * up to the target, giving each one its ordered SQL files, its "finally" SQL files and its system
 * objects folder from resources. After that it stores the target version, runs new-install setup
 * and recomputes the cache, with an optional ANALYZE scheduled after commit.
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
import com.daltetra.gh.core.services.admin.migrations.MigrationV15200;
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
     * Resources for a migration live under govern/migrations/V<version>/, with plain SQL in sql,
     * later SQL in sql/finally and provided objects in system.
     */
    public static final String MIGRATIONS_BASE_DIR = "govern/migrations";
    public static final String PROVIDED_SYSTEM_OBJECTS_DIR = "system";
    public static final String SQL_DIR = "sql";
    public static final String SQL_FINALLY_DIR = SQL_DIR + "/finally";

    /**
     * Each key must match a resource folder named "V" plus the key, for example V14430. A
     * duplicate key would make toMap throw while the class is initialised. The map's iteration
     * order is not guaranteed, so the code below sorts keys whenever order matters.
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
                            Pair.of(15100L, new MigrationV15100()),
                            Pair.of(15200L, new MigrationV15200())
                    ).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

    @Autowired private IDBMigrationDAO dbMigrationDAO;
    @Autowired private IGovernCacheRecomputationService governCacheRecomputationService;
    @Autowired private INewInstallSetupService newInstallSetupService;


    @Override
    public void checkCurrentSchemaVersion() throws IOException {
        // The running version's conf_version string must be a plain number, otherwise
        // Long.parseLong throws NumberFormatException.
        long versionToCheck = Long.parseLong(DKUApp.getDSSVersion().conf_version);
        checkCurrentSchemaVersion(versionToCheck);
    }

    @Override
    public void checkCurrentSchemaVersion(long versionToCheck) throws IOException {
        // Example: checking 14500 gives 14430, and a stored schema of 14450 also gives 14430, so
        // the check passes; a stored schema of 14600 gives 14600 and the check fails.
        long lastCompatibleVersionToCheck = getLastCompatibleVersion(versionToCheck);

        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion();
        // A null stored version means the schema was never set up, which is reported separately
        // from a version mismatch.
        if (currentSchemaVersion == null) {
            throw new IOException("The database has not been initialized for Daltetra Govern");
        }

        long lastCompatibleCurrentSchemaVersion = getLastCompatibleVersion(currentSchemaVersion);

        if (lastCompatibleVersionToCheck != lastCompatibleCurrentSchemaVersion) {
            throw new IOException("The actual schema version (" + currentSchemaVersion
                    + ") in the DB is not supported by the current version of Daltetra Govern backend (" + versionToCheck + ")");
        }
    }

    /**
     * Returns the largest migration key not above confVersion. Any value below the smallest key,
     * 10000, such as 9000, has no candidate and throws ValidationException.
     */
    private long getLastCompatibleVersion(long confVersion) {
        return JAVA_MIGRATIONS.keySet().stream()
                .filter(migVersion -> migVersion <= confVersion)
                .max(Long::compare)
                .orElseThrow(() -> new ValidationException("Can't find a valid Govern Version for confVersion=" + confVersion));
    }

    /**
     * The opposite of the check above: this passes only when no schema version has been stored
     * yet.
     */
    @Override
    public void checkNoneVersion() throws IOException {
        @Nullable Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion();
        if (currentSchemaVersion != null) {
            throw new IOException("The schema version is not none (version found = " + currentSchemaVersion + ")");
        }
    }

    @Override
    @GHWriteTransaction
    public Long migrateToVersion(boolean isNewInstall, Long targetVersion, PlatformTransactionManager transactionManager, @Nullable String newInstallSetup) throws IOException {
        logger.info("Current database version is: " + dbMigrationDAO.getDatabaseVersion());

        // A missing stored version counts as 0, so on a fresh database every migration up to the
        // target is applied.
        Long currentVersion = Optional.ofNullable(dbMigrationDAO.getSchemaVersion()).orElse(0L);
        logger.info("Current database schema version is " + currentVersion);

        // Downgrades are refused, and an equal version returns early without running setup or
        // recomputing the cache.
        if (currentVersion > targetVersion) {
            throw new ValidationException(String.format("Current database version (%s) is newer than the kit version (%s)", currentVersion, targetVersion));
        } else if (currentVersion.equals(targetVersion)) {
            logger.info("Current database schema is already up to date");
            return currentVersion;
        }

        // Collect and execute in order migrations to apply
        List<Long> allVersionsToApply = JAVA_MIGRATIONS.keySet().stream()
                .filter(version -> version > currentVersion && version <= targetVersion)
                .distinct()
                .sorted(Long::compareTo)
                .toList();

        logger.info(String.format("Migration to apply are, in order : %s", allVersionsToApply));
        boolean shouldPerformDbOptimizationAtEnd = false;
        // Example: stored 14400 and target 15020 apply 14430, 14600, 14700, 15000 and 15020, in
        // that order. The target need not be a key: a target of 15050 applies the same list and
        // then stores 15050.
        for (Long versionToApply : allVersionsToApply) {
            Migration javaMigration = JAVA_MIGRATIONS.get(versionToApply);
            // A version with no sql or sql/finally folder gets an empty list, so migrations that
            // are Java-only need no resource folders.
            List<MigrationFile> sqlMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_DIR));
            List<MigrationFile> sqlFinallyMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_FINALLY_DIR));
            // The system objects folder is passed as is, without checking that it exists.
            File providedObjectsFolder = DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, PROVIDED_SYSTEM_OBJECTS_DIR);

            logger.info(String.format("Running migration %s with sql files %s", versionToApply, sqlMigrationFiles));
            javaMigration.execute(isNewInstall, dbMigrationDAO, sqlMigrationFiles, sqlFinallyMigrationFiles, providedObjectsFolder);
            // One migration asking for optimisation is enough to schedule a single ANALYZE after
            // all of them.
            shouldPerformDbOptimizationAtEnd |= javaMigration.shouldPerformDbOptimizationAfterMigration();
        }

        if (shouldPerformDbOptimizationAtEnd) {
            // Optimize Database Stats at the end of all migrations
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
        // Version update, setup and cache recomputation run only after every migration has
        // executed without throwing; setup receives newInstallSetup even when it is null or
        // isNewInstall is false.
        dbMigrationDAO.setSchemaVersion(targetVersion);
        newInstallSetupService.setup(newInstallSetup);

        logger.info("Recomputing cache");
        governCacheRecomputationService.recomputeAll_OnlyCLI();
        logger.info("Successfully updated database schema version to " + targetVersion);
        return targetVersion;
    }

    /**
     * Returns an empty list for a missing or unreadable folder. Only regular files are listed, so
     * the finally subfolder inside sql is never mixed into the main sql list.
     */
    private List<MigrationFile> findSQLMigrationsIn(File sqlFolder) {
        if (!sqlFolder.exists()) {
            return Collections.emptyList();
        }
        File[] sqlFiles = sqlFolder.listFiles(File::isFile);
        if (sqlFiles == null) {
            return Collections.emptyList();
        }

        return Arrays.stream(sqlFiles)
                .map(file -> {
                    // Files whose names parseOrNull rejects are logged and dropped rather than
                    // failing the migration.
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
