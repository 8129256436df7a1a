/*
 * Moves saved model version files to remote storage and brings them back. A batch offload groups
 * versions by project and opens one remote storage connection per project. For each version, under
 * a per-version named lock, it skips recently used models, uploads and verifies a timestamped tar
 * archive and its manifest, writes a local reference, and then lets the cleaner remove local
 * files. Restore reads that reference, downloads the archive to a temporary file and puts deleted
 * files back. Revert restores and then deletes the remote objects and the reference, while
 * forceClear deletes them without restoring. Settings are read again on every operation, and
 * background restores run on a fixed-size pool with a bounded queue.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.offload.storage.OffloadRemoteArchiveAccessor;
import com.daltetra.dip.offload.storage.OffloadRemoteManifestAccessor;
import com.daltetra.dip.offload.storage.OffloadRemoteStorage;
import com.daltetra.dip.offload.storage.OffloadRemoteStorageFactory;
import com.daltetra.dip.offload.storage.OffloadUsageHeartbeatAccessor;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Coordinates remote model storage offload, restoration, revert and cleanup use cases. */
@Service
public class OffloadService {
    private static final DKULogger logger = DKULogger.getLogger("dku.offload");
    /**
     * Fallback thread count for the background restore pool, used by createRestoreExecutor when
     * the matching parameter is not set.
     */
    private static final int DEFAULT_RESTORE_ASYNC_MAX_CONCURRENT_EXECUTIONS = 5;
    /**
     * Fallback capacity of the restore pool's waiting queue; once the threads are busy and the
     * queue is full, restoreAsync drops new requests.
     */
    private static final int DEFAULT_RESTORE_ASYNC_MAX_QUEUED_EXECUTIONS = 100;
    /**
     * Produces a compact UTC stamp with millisecond precision for archive names; the STRICT
     * resolver needs the 'uuuu' year field, because 'yyyy' would need an era to resolve strictly.
     */
    static final DateTimeFormatter ARCHIVE_TIMESTAMP = DateTimeFormatter
            .ofPattern("uuuuMMdd'T'HHmmss.SSS'Z'")
            .withZone(ZoneOffset.UTC)
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Drives archive timestamps, heartbeat writes and recent-usage comparisons, so tests can
     * inject a fixed clock.
     */
    private final Clock clock;
    private final GeneralSettingsDAO generalSettingsDAO;
    private final OffloadRemoteStorageFactory remoteStorageFactory;
    private final OffloadLocalFilesCollector localFilesCollector;
    private final OffloadLocalReferenceAccessor localReferenceAccessor;
    private final OffloadUsageHeartbeatAccessor usageHeartbeatAccessor;
    private final OffloadRemoteManifestAccessor remoteManifestAccessor;
    private final OffloadRemoteArchiveAccessor remoteArchiveAccessor;
    private final OffloadModelRestorer modelRestorer;
    private final OffloadLocalCleaner localCleaner;
    private final RecipeModelUsageService recipeModelUsageService;
    /**
     * Shared by every restoreAsync call and shut down with the service, after which further
     * submissions are rejected.
     */
    private final ExecutorService restoreExecutor;

    /** Injected constructor that uses the system clock and a bounded restoration executor. */
    @Autowired
    public OffloadService(
            GeneralSettingsDAO generalSettingsDAO,
            OffloadRemoteStorageFactory remoteStorageFactory,
            RecipeModelUsageService recipeModelUsageService,
            OffloadLocalReferenceAccessor localReferenceAccessor) {
        // Building the executor here reads the pool parameters, so non-positive values make
        // construction of the service fail with IllegalArgumentException.
        this(generalSettingsDAO, remoteStorageFactory, Clock.systemUTC(), createRestoreExecutor(),
                recipeModelUsageService, localReferenceAccessor);
    }

    /** Constructor with an explicit clock and a bounded restoration executor. */
    OffloadService(
            GeneralSettingsDAO generalSettingsDAO,
            OffloadRemoteStorageFactory remoteStorageFactory,
            Clock clock,
            RecipeModelUsageService recipeModelUsageService,
            OffloadLocalReferenceAccessor localReferenceAccessor) {
        this(generalSettingsDAO, remoteStorageFactory, clock, createRestoreExecutor(),
                recipeModelUsageService, localReferenceAccessor);
    }

    /** Constructor with explicit clock and restoration executor. */
    OffloadService(
            GeneralSettingsDAO generalSettingsDAO,
            OffloadRemoteStorageFactory remoteStorageFactory,
            Clock clock,
            ExecutorService restoreExecutor,
            RecipeModelUsageService recipeModelUsageService,
            OffloadLocalReferenceAccessor localReferenceAccessor) {
        // The restorer and cleaner receive the same reference accessor as the service, so every
        // read and write of the local reference goes through one instance.
        this.generalSettingsDAO = generalSettingsDAO;
        this.remoteStorageFactory = remoteStorageFactory;
        this.clock = clock;
        this.localFilesCollector = new OffloadLocalFilesCollector();
        this.localReferenceAccessor = localReferenceAccessor;
        this.usageHeartbeatAccessor = new OffloadUsageHeartbeatAccessor();
        this.remoteManifestAccessor = new OffloadRemoteManifestAccessor();
        this.remoteArchiveAccessor = new OffloadRemoteArchiveAccessor();
        this.modelRestorer = new OffloadModelRestorer(localReferenceAccessor);
        this.localCleaner = new OffloadLocalCleaner(localReferenceAccessor);
        this.recipeModelUsageService = recipeModelUsageService;
        this.restoreExecutor = restoreExecutor;
    }

    /** Stops the bounded background restoration threads on application shutdown. */
    @PreDestroy
    public void shutdownRestoreExecutor() {
        // shutdownNow interrupts running restores and drops queued ones; any later restoreAsync
        // call is then rejected by the executor and only logged.
        restoreExecutor.shutdownNow();
    }

    /** Uploads one model version, then cleans up local files when gates allow it. */
    public OffloadStatuses.OffloadResult offload(FullModelId fmi) throws OffloadException {
        // Validated up front so an unsupported identifier throws here directly instead of becoming
        // a failure entry in the batch result.
        validateFmiIsSupported(fmi);
        // A supplier that always returns true, together with a single-element list, gives exactly
        // one group that is never stopped, so exactly one result comes back.
        var batchResult = offload(List.of(fmi), () -> true);
        if (batchResult.status == OffloadStatuses.BatchOffloadStatus.SKIPPED_DISABLED) {
            return OffloadStatuses.OffloadResult.skippedDisabled(fmi);
        }
        // Every path through offloadProjectGroup adds one entry per version unless it is stopped,
        // so index 0 always exists here.
        var result = batchResult.results.get(0);
        if (!result.succeeded()) {
            // A failed entry is rethrown so single-version callers get an exception; skipped
            // outcomes such as recent usage are returned as normal results.
            throw result.failure().orElseThrow();
        }
        return result;
    }

    /**
     * Uploads a batch while preserving source order, project grouping, and one remote storage
     * connection per project.
     */
    public OffloadStatuses.BatchOffloadResult offload(List<FullModelId> fmis, BooleanSupplier shouldStartNext)
            throws OffloadException {
        // Returns before settings are read, so an empty batch succeeds even when settings cannot
        // be loaded.
        if (fmis.isEmpty()) {
            return OffloadStatuses.BatchOffloadResult.completed(List.of());
        }
        GeneralSettingsDAO.OffloadSettings settings;
        try {
            settings = getOffloadSettings();
        } catch (IOException e) {
            // A settings read failure aborts the whole batch with an exception instead of
            // producing per-version failures.
            throw OffloadException.failure(OffloadException.Code.IO_FAILURE, Optional.empty(), "Model remote storage settings I/O failure", e);
        }
        // Offload is gated only by the stored setting; unlike restore, revert and forceClear, it
        // does not check the feature flag.
        if (!isOffloadModeActivated(settings)) {
            logger.debug("Skipping offload because it is disabled");
            return OffloadStatuses.BatchOffloadResult.skippedDisabled();
        }
        List<OffloadStatuses.OffloadResult> results = new ArrayList<>();
        // Groups are visited in the order their projects first appear, and each group shares one
        // remote storage connection.
        for (var group : groupByProject(fmis).entrySet()) {
            var groupResults = offloadProjectGroup(settings, group.getKey(), group.getValue(), shouldStartNext);
            results.addAll(groupResults);
            // A group returns fewer results than it has versions only when shouldStartNext said
            // stop, so later projects are not started. Initialization failures still produce one
            // result per version and do not stop the batch.
            if (groupResults.size() < group.getValue().size()) {
                return OffloadStatuses.BatchOffloadResult.stopped(results);
            }
        }
        return OffloadStatuses.BatchOffloadResult.completed(results);
    }

    /** Downloads missing files only when Model offload is enabled. */
    public OffloadStatuses.RestorationResult restore(FullModelId fmi) throws OffloadException {
        try {
            // When the feature is off, nothing is written, including the usage heartbeat.
            if (!FeatureFlags.isEnabled("modelOffload")) {
                return OffloadStatuses.RestorationResult.skippedDisabled();
            }
            // Unlike offload, an unsupported identifier is reported as not offloaded rather than
            // as an error.
            if (!isFmiSupported(fmi)) {
                logger.debugV("Skipping restoration of unsupported model %s", fmi);
                return OffloadStatuses.RestorationResult.notOffloaded();
            }

            // The heartbeat is written before the lock is taken and before any reference check, so
            // even a version that was never offloaded is protected from offload for the protection
            // window.
            markRecentUsage(fmi);
            logger.infoV("Restoring model %s from remote storage", fmi);
            // The lock has the same name as the one used by offload, revert, forceClear and
            // getState, so these operations on one version run one at a time.
            try (AutoCloseableLock ignored = NamedLock.acquire(lockName(fmi))) {
                // A version folder that no longer exists has nothing to restore into.
                if (!hasVersionFolder(fmi)) {
                    logger.debugV("Skipping restoration of missing model version %s", fmi);
                    return OffloadStatuses.RestorationResult.notOffloaded();
                }
                OffloadLocalReference reference = localReferenceAccessor.read(fmi);
                if (reference == null) {
                    logger.infoV("Skipping restoration of model %s because it is not uploaded remotely", fmi);
                    return OffloadStatuses.RestorationResult.notOffloaded();
                }
                // A reference with no deleted files means the model was uploaded but its local
                // files were never removed.
                if (reference.deletedFiles.isEmpty()) {
                    logger.infoV("Skipping restoration of model %s because all model files are already local", fmi);
                    return OffloadStatuses.RestorationResult.alreadyLocal();
                }

                // Settings are read only once files are known to be missing. If remote storage is
                // off at that point, the files cannot be recovered, so this is treated as a
                // configuration error.
                GeneralSettingsDAO.OffloadSettings settings = getOffloadSettings();
                if (!isRemoteStorageModeActivated(settings)) {
                    throw OffloadException.invalidConfiguration(fmi,
                            new IllegalStateException("Model offload is disabled while model files are marked as deleted"));
                }
                // The connection is scoped to this one restore and closed before the lock is
                // released.
                try (OffloadRemoteStorage remoteStorage = remoteStorageFactory.initializeRemoteStorage(settings.connectionName, fmi.getSavedModelProjectKey())) {
                    return restoreMissingFiles(fmi, reference, remoteStorage);
                }
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the steps above is reported as a configuration
            // problem for this version.
            throw OffloadException.invalidConfiguration(fmi, e);
        } catch (IOException e) {
            throw OffloadException.ioFailure(fmi, e);
        }
    }

    /** Starts best-effort background restoration without blocking the request thread. */
    public void restoreAsync(FullModelId fmi) {
        try {
            // The task catches and logs its own failures, so an error in a background restore
            // never reaches the caller.
            restoreExecutor.execute(() -> {
                try {
                    restore(fmi);
                } catch (Exception e) {
                    logger.warnV(e, "Failed to asynchronously restore model %s", fmi);
                }
            });
        } catch (RejectedExecutionException e) {
            logger.warnV(e,
                    "Skipping asynchronous restoration of model %s because the restore executor is saturated",
                    fmi);
        }
    }

    /** Restores every local version folder of a saved model when the feature flag is enabled. */
    public void restore(SavedModel savedModel) throws OffloadException {
        if (!FeatureFlags.isEnabled("modelOffload")) {
            return;
        }
        // Each version is restored separately under its own lock. The first exception stops the
        // loop and leaves later versions untouched, and folders without a reference just come back
        // as not offloaded.
        for (File versionFolder : SMMgmtService.listVersionFolders(savedModel)) {
            restore(new FullModelId(savedModel.projectKey, savedModel.id, versionFolder.getName()));
        }
    }

    /** Restores missing files when needed, then clears remote artifacts and local references. */
    public OffloadStatuses.RevertResult revert(FullModelId fmi) throws OffloadException, IOException {
        if (!FeatureFlags.isEnabled("modelOffload")) {
            return OffloadStatuses.RevertResult.skipped(fmi);
        }
        // This settings read sits outside the try block, so an I/O failure here propagates as a
        // plain IOException instead of being wrapped.
        GeneralSettingsDAO.OffloadSettings settings = getOffloadSettings();
        // With remote storage disabled the objects cannot be reached, so revert is skipped even
        // when a reference exists.
        if (!settings.isRemoteStorageEnabled()) {
            return OffloadStatuses.RevertResult.skipped(fmi);
        }
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName(fmi))) {
            OffloadLocalReference reference = localReferenceAccessor.read(fmi);
            if (reference == null) {
                return OffloadStatuses.RevertResult.notRequired(fmi);
            }
            // One connection serves both the restore step and the clear step of the revert.
            try (OffloadRemoteStorage remoteStorage = remoteStorageFactory.initializeRemoteStorage(settings.connectionName, fmi.getSavedModelProjectKey())) {
                return revert(fmi, reference, remoteStorage);
            }
        } catch (IllegalArgumentException e) {
            throw OffloadException.invalidConfiguration(fmi, e);
        } catch (IOException e) {
            throw OffloadException.ioFailure(fmi, e);
        }
    }

    /** Deletes only remote artifacts and the offload reference; missing files stay missing. */
    public OffloadStatuses.ClearResult forceClear(FullModelId fmi) throws OffloadException {
        if (!FeatureFlags.isEnabled("modelOffload")) {
            return OffloadStatuses.ClearResult.skipped(fmi);
        }
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName(fmi))) {
            // Unlike revert, the reference is checked before settings are read, so a version
            // without a reference reports not required even when settings are unreadable.
            OffloadLocalReference reference = localReferenceAccessor.read(fmi);
            if (reference == null) {
                return OffloadStatuses.ClearResult.notRequired(fmi);
            }
            GeneralSettingsDAO.OffloadSettings settings = getOffloadSettings();
            if (!settings.isRemoteStorageEnabled()) {
                return OffloadStatuses.ClearResult.skipped(fmi);
            }
            try (OffloadRemoteStorage remoteStorage = remoteStorageFactory.initializeRemoteStorage(settings.connectionName, fmi.getSavedModelProjectKey())) {
                // clear still returns skipped when the version folder exists and files are
                // missing, so this path goes on only when the folder is gone or nothing is
                // missing; true selects the accessor's forceDelete.
                return clear(fmi, reference, remoteStorage, true);
            }
        } catch (IllegalArgumentException e) {
            throw OffloadException.invalidConfiguration(fmi, e);
        } catch (IOException e) {
            throw OffloadException.ioFailure(fmi, e);
        }
    }

    /** Returns the facts and derived flags needed to decide which offload action is allowed. */
    public OffloadStatuses.OffloadState getState(FullModelId fmi) throws IOException, OffloadException {
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName(fmi))) {
            // Null means the identifier is supported.
            String reason = getUnsupportedFmiReason(fmi).orElse(null);
            OffloadLocalReference reference = localReferenceAccessor.read(fmi);
            OptionalLong optionalRecentUsage = usageHeartbeatAccessor.read(fmi);
            Long recentUsage = null;
            Long recentUsageProtectionEndDate = null;
            if (optionalRecentUsage.isPresent()) {
                recentUsage = optionalRecentUsage.getAsLong();
                Duration protectionWindow = OffloadUsageProtection.recentUsageProtectionWindow();
                // A zero window turns protection off, so no end date is reported. Otherwise the
                // end date is kept only while it has not passed. For example, usage at 1000 ms
                // with a 60000 ms window gives 61000; at clock 50000 that end date is reported,
                // and at clock 70000 only the usage time remains.
                if (!protectionWindow.isZero()) {
                    long protectionEnd = recentUsage + protectionWindow.toMillis();
                    if (protectionEnd >= clock.millis()) {
                        recentUsageProtectionEndDate = protectionEnd;
                    }
                }
            }
            return new OffloadStatuses.OffloadState(
                    isUploaded(fmi),
                    isCleaned(fmi),
                    reason,
                    recentUsage,
                    recentUsageProtectionEndDate,
                    reference);
        }
    }

    /** Checks whether the current local reference, manifest and remote objects agree. */
    public boolean isUploaded(FullModelId fmi) throws OffloadException {
        // No lock, feature flag or remote-enabled check happens here. The connection is opened
        // even when the reference is null, and the helper then returns false without reading a
        // manifest.
        try {
            OffloadLocalReference reference = localReferenceAccessor.read(fmi);
            GeneralSettingsDAO.OffloadSettings settings = getOffloadSettings();
            try (OffloadRemoteStorage remoteStorage = remoteStorageFactory.initializeRemoteStorage(settings.connectionName, fmi.getSavedModelProjectKey())) {
                return isUploaded(fmi, remoteStorage, reference);
            }
        } catch (IOException e) {
            throw OffloadException.ioFailure(fmi, e);
        }
    }

    /** Returns true when local cleanup has completed for an uploaded model version. */
    public boolean isCleaned(FullModelId fmi) throws OffloadException {
        try {
            GeneralSettingsDAO.OffloadSettings settings = getOffloadSettings();
            // With remote storage disabled the manifest cannot be read, so the version is reported
            // as not cleaned.
            if (!isRemoteStorageModeActivated(settings)) {
                return false;
            }
            OffloadLocalReference reference = localReferenceAccessor.read(fmi);
            if (reference == null) {
                return false;
            }
            try (OffloadRemoteStorage remoteStorage = remoteStorageFactory.initializeRemoteStorage(settings.connectionName, fmi.getSavedModelProjectKey())) {
                OffloadRemoteManifest manifest = remoteManifestAccessor.read(fmi, remoteStorage, reference);
                // Cleanup counts as complete when the cleaner, given the current reference and a
                // freshly read manifest, finds nothing left to clean.
                return localCleaner.getNoCleanupRequiredResult(fmi, reference, manifest).isPresent();
            }
        } catch (IllegalArgumentException e) {
            throw OffloadException.invalidConfiguration(fmi, e);
        } catch (IOException e) {
            throw OffloadException.ioFailure(fmi, e);
        }
    }

    /** Returns true when remote storage supports this identifier kind. */
    public boolean isFmiSupported(FullModelId fmi) {
        return getUnsupportedFmiReason(fmi).isEmpty();
    }

    /** Uploads a model and reports non-fatal cleanup while propagating fatal upload failures. */
    private OffloadStatuses.OffloadResult offload(FullModelId fmi, OffloadRemoteStorage remoteStorage, GeneralSettingsDAO.OffloadSettings settings)
            throws OffloadException, IOException {
        // Checked again on the batch path, where a thrown OffloadException becomes a failure entry
        // in offloadProjectGroup.
        validateFmiIsSupported(fmi);
        // The lock covers both upload and cleanup, so a restore or revert of the same version
        // cannot run between them.
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName(fmi))) {
            // Checked before the upload so a model in active use is not even uploaded.
            // cleanUploadedLocalFiles checks again because restore writes the heartbeat outside
            // the lock, so usage can start during the upload.
            if (hasRecentUsage(fmi)) {
                logger.debugV("Skipping offload of model %s because it has recent usage", fmi);
                return OffloadStatuses.OffloadResult.skippedRecentUsage(fmi);
            }
            OffloadStatuses.UploadResult uploadResult = uploadModel(fmi, remoteStorage, settings);
            // Cleanup runs whatever the upload status and re-reads the reference itself;
            // fromUploadAndCleanup decides how the two outcomes combine.
            OffloadStatuses.CleanupResult cleanupResult = cleanUploadedLocalFiles(fmi, remoteStorage);
            return OffloadStatuses.OffloadResult.fromUploadAndCleanup(fmi, uploadResult, cleanupResult);
        }
    }

    /** Reuses one remote storage connection for a project and cooperatively stops before the next version. */
    private List<OffloadStatuses.OffloadResult> offloadProjectGroup(GeneralSettingsDAO.OffloadSettings settings,
            String projectKey,
            List<FullModelId> fmis,
            BooleanSupplier shouldStartNext) {
        logger.debugV("Start offloading versions from project %s", projectKey);
        List<OffloadStatuses.OffloadResult> results = new ArrayList<>();
        // Checked before a connection is opened; the loop below skips the check for index 0, since
        // it was just made.
        if (!shouldStartNext.getAsBoolean()) {
            return results;
        }
        OffloadRemoteStorage remoteStorage;
        try {
            remoteStorage = remoteStorageFactory.initializeRemoteStorage(settings.connectionName, projectKey);
        } catch (IllegalArgumentException e) {
            for (FullModelId fmi : fmis) {
                results.add(OffloadStatuses.OffloadResult.failure(fmi, OffloadException.invalidConfiguration(fmi, e)));
            }
            return results;
        } catch (IOException e) {
            for (FullModelId fmi : fmis) {
                results.add(OffloadStatuses.OffloadResult.failure(fmi, OffloadException.ioFailure(fmi, e)));
            }
            return results;
        }

        // try-with-resources on an existing variable closes the connection after the loop, whether
        // or not the loop was stopped.
        try (remoteStorage) {
            for (int index = 0; index < fmis.size(); index++) {
                // The cooperative stop is checked only between versions, so a version that has
                // started always finishes.
                if (index > 0 && !shouldStartNext.getAsBoolean()) {
                    break;
                }
                FullModelId fmi = fmis.get(index);
                try {
                    results.add(offload(fmi, remoteStorage, settings));
                } catch (IllegalArgumentException e) {
                    results.add(OffloadStatuses.OffloadResult.failure(fmi, OffloadException.invalidConfiguration(fmi, e)));
                } catch (OffloadException e) {
                    results.add(OffloadStatuses.OffloadResult.failure(fmi, e));
                } catch (IOException e) {
                    results.add(OffloadStatuses.OffloadResult.failure(fmi, OffloadException.ioFailure(fmi, e)));
                } catch (Exception e) {
                    results.add(OffloadStatuses.OffloadResult.failure(fmi, OffloadException.unexpectedFailure(fmi, e)));
                }
            }
        } catch (IOException e) {
            // A close failure is only logged; the results already gathered are still returned.
            logger.error(String.format("Failed to close remote model storage for project %s", projectKey), e);
        }
        return results;
    }

    /**
     * Keeps the first-appearance order of projects and the input order within each project. For
     * example, [A1, B1, A2] becomes A:[A1, A2] and B:[B1], so results come back as A1, A2, B1.
     */
    private Map<String, List<FullModelId>> groupByProject(List<FullModelId> fmis) {
        Map<String, List<FullModelId>> groups = new LinkedHashMap<>();
        for (FullModelId fmi : fmis) {
            groups.computeIfAbsent(fmi.getSavedModelProjectKey(), ignored -> new ArrayList<>()).add(fmi);
        }
        return groups;
    }

    /** Reads the current reference and cleans local files using a fresh remote manifest. */
    private OffloadStatuses.CleanupResult cleanUploadedLocalFiles(FullModelId fmi, OffloadRemoteStorage remoteStorage)
            throws IOException, OffloadException {
        // Read again after the upload so cleanup works against the reference that was just
        // written, or against none if the first upload failed.
        OffloadLocalReference reference = localReferenceAccessor.read(fmi);
        if (reference == null) {
            logger.debugV("Skipping offload of model %s because it is not uploaded", fmi);
            return OffloadStatuses.CleanupResult.skippedNotUploaded();
        }
        if (hasRecentUsage(fmi)) {
            logger.debugV("Skipping local cleanup of model %s because it has recent usage", fmi);
            return OffloadStatuses.CleanupResult.skippedRecentUsage();
        }
        // A model used by a running recipe keeps its local files even when it is uploaded and not
        // recently used.
        if (recipeModelUsageService.getRunningUsage().isInUse(fmi)) {
            logger.debugV("Skipping local cleanup of model %s because it is used in a running recipe", fmi);
            return OffloadStatuses.CleanupResult.skippedInUse();
        }
        // A fresh manifest is read from remote storage instead of reusing the in-memory one from
        // the upload.
        OffloadRemoteManifest manifest = remoteManifestAccessor.read(fmi, remoteStorage, reference);
        OffloadStatuses.CleanupResult cleanup = localCleaner.clean(fmi, reference, manifest, remoteStorage);
        logger.infoV("Completed local cleanup of model %s: status=%s cleanedFiles=%d cleanedBytes=%d warnings=%d",
                fmi,
                cleanup.status,
                cleanup.cleanedFileCount,
                cleanup.cleanedSizeBytes,
                cleanup.warnings.size());
        return cleanup;
    }

    /** Validates the new archive before replacing the local pointer, then cleans the old generation. */
    private OffloadStatuses.UploadResult uploadModel(FullModelId fmi, OffloadRemoteStorage remoteStorage, GeneralSettingsDAO.OffloadSettings settings)
            throws IOException, OffloadException {
        // Kept so its remote objects can be deleted once the new generation is in place.
        OffloadLocalReference previousLocalReference = localReferenceAccessor.read(fmi);
        // Once files have been deleted locally, an archive built from the remaining local files
        // would lack them, so no new upload is made.
        if (hasDeletedFiles(previousLocalReference)) {
            return OffloadStatuses.UploadResult.skippedCleaned();
        }

        // If the reference, manifest and remote objects already agree, nothing is uploaded and
        // there are no warnings.
        if (isUploaded(fmi, remoteStorage, previousLocalReference)) {
            return OffloadStatuses.UploadResult.alreadyUploaded(List.of());
        }

        OffloadLocalFilesCollector.OffloadLocalFiles modelFiles = localFilesCollector.collect(fmi);
        logger.debugV("Collected %d local files for remote upload of model %s", modelFiles.files.size(), fmi);
        OffloadRemoteLocation remoteLocation = generateRemoteLocation(fmi, remoteStorage, settings);
        // The manifest records the archive's file name. The same manifest object is then validated
        // and its archive size and hash are copied into the new reference.
        OffloadRemoteManifest remoteManifest = new OffloadRemoteManifest(fmi, remoteLocation.archiveFilename());
        try {
            logger.debugV("Uploading remote offload archive for model %s to %s", fmi, remoteLocation.archiveRemotePath());
            long archiveSize = remoteArchiveAccessor.write(fmi, remoteStorage, remoteLocation.archiveRemotePath(), modelFiles.files, remoteManifest);
            // The remote object must exist with the size the write reported before the manifest is
            // written.
            OffloadStateChecker.verifyRemoteObject(fmi, remoteStorage, remoteLocation.archiveRemotePath(), archiveSize);
            logger.debugV("Verified remote offload archive for model %s at %s", fmi, remoteLocation.archiveRemotePath());
            // Checks the archive details against the collected files before a manifest describing
            // them is published.
            validateManifestArchiveDetails(fmi, remoteManifest, modelFiles.files);

            // The manifest is written only after the archive has been verified, so a published
            // manifest never points to an archive that was not checked.
            long manifestSize = remoteManifestAccessor.write(remoteStorage, remoteLocation.manifestRemotePath(), remoteManifest);
            OffloadStateChecker.verifyRemoteObject(fmi, remoteStorage, remoteLocation.manifestRemotePath(), manifestSize);
            logger.debugV("Verified remote offload manifest for model %s at %s", fmi, remoteLocation.manifestRemotePath());

            // The local pointer moves to the new generation only after both remote objects have
            // been verified. Until this write, the previous reference stays in force.
            OffloadLocalReference newLocalReference = new OffloadLocalReference(
                    fmi,
                    remoteLocation.remoteNamespace,
                    remoteLocation.archivePath,
                    remoteLocation.manifestPath,
                    remoteManifest.archive.size,
                    remoteManifest.archive.sha256,
                    System.currentTimeMillis());
            localReferenceAccessor.write(newLocalReference);
        } catch (OffloadException | IOException e) {
            logger.warnV(e, "Failed remote upload of model %s to %s", fmi, remoteLocation.archiveRemotePath());
            cleanupNewGenerationBestEffort(remoteStorage, remoteLocation);
            return OffloadStatuses.UploadResult.failed();
        }

        // The old generation is deleted only after the new reference is written; deletion failures
        // become warnings in the result.
        List<String> warnings = cleanupPreviousGenerationBestEffort(remoteStorage, previousLocalReference, remoteLocation);
        logger.infoV("Completed remote upload of model %s (%d files, %d-byte archive)",
                fmi,
                modelFiles.files.size(),
                remoteManifest.archive.size);
        return OffloadStatuses.UploadResult.uploaded(remoteLocation.archiveRemotePath(), remoteLocation.manifestRemotePath(), warnings);
    }

    /** Chooses a timestamped remote path for each archive generation, adding a suffix on collision. */
    private OffloadRemoteLocation generateRemoteLocation(
            FullModelId fmi,
            OffloadRemoteStorage remoteStorage,
            GeneralSettingsDAO.OffloadSettings settings) throws IOException, OffloadException {
        String remoteNamespace = getRemoteNamespace(fmi, settings);
        String remoteVersionBasePath = remoteVersionBasePath(fmi);
        // All attempts share one timestamp. Attempt 0 gives "model-T.tar" and attempt 2 gives
        // "model-T-2.tar" with the matching ".manifest.json".
        String timestamp = ARCHIVE_TIMESTAMP.format(clock.instant());

        // Up to 100 attempts (suffixes none and 1 to 99) are made before giving up with an
        // IOException.
        for (int collision = 0; collision < 100; collision++) {
            String optionalAntiCollisionSuffix = collision == 0 ? "" : "-" + collision;
            String archivePath = remoteVersionBasePath + "/model-" + timestamp + optionalAntiCollisionSuffix + ".tar";
            String manifestPath = remoteVersionBasePath + "/model-" + timestamp + optionalAntiCollisionSuffix + ".manifest.json";
            OffloadRemoteLocation location = new OffloadRemoteLocation(remoteNamespace, archivePath, manifestPath);
            // Both names must be free, so a new generation never overwrites an existing archive or
            // manifest.
            if (!remoteStorage.exists(location.archiveRemotePath()) && !remoteStorage.exists(location.manifestRemotePath())) {
                return location;
            }
        }
        throw new IOException("Could not generate a unique remote archive path for model version " + fmi);
    }

    private String getRemoteNamespace(FullModelId fmi, GeneralSettingsDAO.OffloadSettings settings)
            throws OffloadException {
        // A configured namespace takes precedence over the installation id.
        if (StringUtils.isNotBlank(settings.remoteNamespace)) {
            return settings.remoteNamespace;
        }
        String installId = DKUApp.getInstallId();
        // A blank id or either of the two literal sentinel values is rejected, because the
        // namespace would not keep this installation's objects apart.
        if (StringUtils.isBlank(installId) || "notattributed".equals(installId) || "error".equals(installId)) {
            throw OffloadException.invalidConfiguration(fmi, "Cannot offload models because the DSS installation ID is missing or could not be read. "
                    + "Configure a valid general.installid in install.ini and restart DSS, or manually set offloadSettings.remoteNamespace "
                    + "in the general settings configuration to a namespace unique to this DSS installation.",
                    null);
        }
        return installId;
    }

    /**
     * For project P, model M and version V this gives "P/M/versions/V", under which each
     * generation's archive and manifest sit.
     */
    private String remoteVersionBasePath(FullModelId fmi) {
        return fmi.getSavedModelProjectKey()
                + "/" + fmi.getSavedModelID()
                + "/versions/" + fmi.getSavedModelVersionID();
    }

    private void validateManifestArchiveDetails(FullModelId fmi,
            OffloadRemoteManifest manifest,
            List<OffloadLocalFilesCollector.OffloadLocalFile> localFiles) throws OffloadException {
        // The size must be non-negative, the hash must be lowercase 64-digit hex, and the file
        // count must equal the number of collected files.
        if (manifest.archive.size < 0
                || !isSha256(manifest.archive.sha256)
                || manifest.archive.files.size() != localFiles.size()) {
            throw OffloadException.invalidRemoteManifest(fmi, "Generated archive manifest is invalid", null);
        }
        // Entries are compared by index, so the manifest must list files in the same order as the
        // collector returned them, with the same archive path, size and modification time.
        for (int index = 0; index < localFiles.size(); index++) {
            var localFile = localFiles.get(index);
            var file = manifest.archive.files.get(index);
            if (file == null || !localFile.archivePath.equals(file.path) || localFile.size != file.size
                    || localFile.lastModified != file.lastModified || !isSha256(file.sha256)) {
                throw OffloadException.invalidRemoteManifest(fmi, "Generated archive manifest contains an invalid file", null);
            }
        }
    }

    /**
     * The warning lists are thrown away, so a failure to remove a failed generation goes
     * unreported.
     */
    private void cleanupNewGenerationBestEffort(OffloadRemoteStorage remoteStorage, OffloadRemoteLocation location) {
        deleteBestEffort(remoteStorage, location.archiveRemotePath(), new ArrayList<>());
        deleteBestEffort(remoteStorage, location.manifestRemotePath(), new ArrayList<>());
    }

    private List<String> cleanupPreviousGenerationBestEffort(
            OffloadRemoteStorage remoteStorage,
            OffloadLocalReference previous,
            OffloadRemoteLocation current) {
        // On a first upload there is no previous generation to delete.
        if (previous == null) {
            return Collections.emptyList();
        }
        List<String> warnings = new ArrayList<>();
        // Each path is deleted only if it differs from both new paths, so the current generation
        // is never removed.
        if (isPreviousGenerationPath(previous.remoteArtefacts.getArchiveRemotePath(), current)) {
            deleteBestEffort(remoteStorage, previous.remoteArtefacts.getArchiveRemotePath(), warnings);
        }
        if (isPreviousGenerationPath(previous.remoteArtefacts.getManifestRemotePath(), current)) {
            deleteBestEffort(remoteStorage, previous.remoteArtefacts.getManifestRemotePath(), warnings);
        }
        return warnings;
    }

    private boolean isPreviousGenerationPath(String path, OffloadRemoteLocation current) {
        return !path.equals(current.archiveRemotePath()) && !path.equals(current.manifestRemotePath());
    }

    /**
     * A failed delete is recorded as a warning instead of being thrown, so cleanup of one object
     * never stops the other.
     */
    private void deleteBestEffort(OffloadRemoteStorage remoteStorage, String path, List<String> warnings) {
        try {
            remoteStorage.delete(path);
        } catch (IOException e) {
            warnings.add("Could not delete object '" + path + "' from models remote storage: " + e.getMessage());
        }
    }

    private OffloadStatuses.RestorationResult restoreMissingFiles(FullModelId fmi, OffloadLocalReference reference, OffloadRemoteStorage remoteStorage)
            throws IOException, OffloadException {
        logger.debugV("Reading remote manifest for model %s from %s", fmi, reference.remoteArtefacts.getManifestRemotePath());
        // The manifest is read before the download so the restorer has the file list it needs.
        OffloadRemoteManifest manifest = remoteManifestAccessor.read(fmi, remoteStorage, reference);
        logger.debugV("Validated remote manifest for model %s", fmi);
        AutoDelete temporaryArchive = DSSTempUtils.getTempFile("models-offload", "restore", "tar");
        // The temporary archive is deleted when this block exits, whether restoration succeeds or
        // throws.
        try (AutoDelete delete = temporaryArchive) {
            logger.debugV("Downloading remote archive for model %s from %s", fmi, reference.remoteArtefacts.getArchiveRemotePath());
            remoteArchiveAccessor.download(fmi, remoteStorage, reference, temporaryArchive.toPath());
            logger.debugV("Downloaded and verified remote archive for model %s", fmi);
            Path basePath = OffloadLocalFilesCollector.getModelBasePath(fmi);
            // The restorer returns false when it had nothing to put back; callers already hold the
            // version lock.
            boolean restored = modelRestorer.restore(fmi, basePath, temporaryArchive.toPath(), manifest);
            if (restored) {
                logger.infoV("Completed restoration of missing files for model %s", fmi);
                return OffloadStatuses.RestorationResult.restored();
            }
            logger.debugV("Skipped restoration of model %s because all files are already local", fmi);
            return OffloadStatuses.RestorationResult.alreadyLocal();
        }
    }

    /** Restores missing files, then clears; a restoration failure is reported without clearing. */
    private OffloadStatuses.RevertResult revert(FullModelId fmi, OffloadLocalReference reference, OffloadRemoteStorage remoteStorage)
            throws IOException, OffloadException {
        // With no version folder there is nothing to restore into, so revert stops and keeps the
        // remote objects.
        if (!hasVersionFolder(fmi)) {
            logger.debugV("Skipping restoration of missing model version %s", fmi);
            return OffloadStatuses.RevertResult.skipped(fmi);
        }
        OffloadStatuses.RestorationResult restorationResult;
        try {
            // Download runs only when files are missing. Any failure returns restorationFailed
            // without clearing, so the remote copy survives.
            restorationResult = reference.deletedFiles.isEmpty()
                    ? OffloadStatuses.RestorationResult.alreadyLocal()
                    : restoreMissingFiles(fmi, reference, remoteStorage);
        } catch (IOException | OffloadException e) {
            return OffloadStatuses.RevertResult.restorationFailed(e);
        }

        // Read again because restoration goes through the restorer, which shares the accessor. If
        // no reference remains, there is nothing left to clear.
        OffloadLocalReference restoredReference = localReferenceAccessor.read(fmi);
        if (restoredReference == null) {
            return OffloadStatuses.RevertResult.from(restorationResult, OffloadStatuses.ClearResult.notRequired(fmi));
        }
        // A normal delete, not the forced one, is used for the local reference.
        OffloadStatuses.ClearResult clearResult = clear(fmi, restoredReference, remoteStorage, false);
        return OffloadStatuses.RevertResult.from(restorationResult, clearResult);
    }

    /** Skips deletion before restoration finishes, then deletes remote objects before the reference. */
    private OffloadStatuses.ClearResult clear(FullModelId fmi, OffloadLocalReference reference, OffloadRemoteStorage remoteStorage, boolean forceDelete) {
        boolean versionExists = hasVersionFolder(fmi);
        boolean hasMissingFiles = !reference.deletedFiles.isEmpty();
        // Deleting the remote copy while an existing folder still lacks files would lose them, so
        // clear is skipped. A missing folder lets clear go on even with deleted files.
        if (versionExists && hasMissingFiles) {
            return OffloadStatuses.ClearResult.skipped(fmi);
        }

        OffloadStatuses.DeleteResult deleteRemote = deleteRemoteArtifacts(remoteStorage, reference);
        // If the remote deletion was incomplete, the reference is kept so a retry can still find
        // the remaining objects.
        if (deleteRemote.status == OffloadStatuses.OperationStatus.INCOMPLETE) {
            return OffloadStatuses.ClearResult.from(fmi, deleteRemote, OffloadStatuses.DeleteResult.skipped());
        }
        return OffloadStatuses.ClearResult.from(fmi, deleteRemote, deleteLocalReference(fmi, forceDelete));
    }

    /** Deletes the local pointer once remote artifacts have been deleted. */
    private OffloadStatuses.DeleteResult deleteLocalReference(FullModelId fmi, boolean forceDelete) {
        // A failure is returned as an incomplete result instead of being thrown, so the caller
        // still gets the remote outcome.
        try {
            if (forceDelete) {
                localReferenceAccessor.forceDelete(fmi);
            } else {
                localReferenceAccessor.delete(fmi);
            }
            return OffloadStatuses.DeleteResult.completed();
        } catch (IOException e) {
            return OffloadStatuses.DeleteResult.incomplete(e);
        }
    }

    /** Attempts both remote artifact deletions before reporting a combined incomplete status. */
    private OffloadStatuses.DeleteResult deleteRemoteArtifacts(OffloadRemoteStorage remoteStorage, OffloadLocalReference reference) {
        // Both deletions are always attempted. When both fail, the archive error is reported and
        // the manifest error is attached to it as suppressed.
        IOException failure = deleteRemoteArtifact(remoteStorage, reference.remoteArtefacts.getArchiveRemotePath(), "archive");
        IOException manifestFailure = deleteRemoteArtifact(remoteStorage, reference.remoteArtefacts.getManifestRemotePath(), "manifest");
        if (failure == null) {
            return manifestFailure == null
                    ? OffloadStatuses.DeleteResult.completed()
                    : OffloadStatuses.DeleteResult.incomplete(manifestFailure);
        }
        if (manifestFailure != null) {
            failure.addSuppressed(manifestFailure);
        }
        return OffloadStatuses.DeleteResult.incomplete(failure);
    }

    /**
     * Returns null on success so the caller can tell which deletions failed without catching
     * exceptions.
     */
    private IOException deleteRemoteArtifact(OffloadRemoteStorage remoteStorage, String path, String objectType) {
        try {
            remoteStorage.delete(path);
            return null;
        } catch (IOException e) {
            return new IOException("Could not delete remote " + objectType, e);
        }
    }

    /** Reads settings at operation time, falling back to defaults when none are configured. */
    private GeneralSettingsDAO.OffloadSettings getOffloadSettings() throws IOException {
        // Without stored settings, or without an offload section, a default OffloadSettings object
        // is returned, so callers never get null.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        if (generalSettings != null && generalSettings.offloadSettings != null) {
            return generalSettings.offloadSettings;
        }
        return new GeneralSettingsDAO.OffloadSettings();
    }

    boolean isOffloadModeActivated(GeneralSettingsDAO.OffloadSettings settings) {
        return settings.isOffloadEnabled();
    }

    /**
     * Needs both the feature flag and the stored revert setting.
     */
    public boolean isRevertModeActivated() throws IOException {
        return FeatureFlags.isEnabled("modelOffload") && getOffloadSettings().isRevertEnabled();
    }

    private boolean isRemoteStorageModeActivated(GeneralSettingsDAO.OffloadSettings settings) {
        return settings.isRemoteStorageEnabled();
    }

    private boolean hasDeletedFiles(OffloadLocalReference reference) {
        if (reference == null) {
            return false;
        }
        return !reference.deletedFiles.isEmpty();
    }

    private boolean hasVersionFolder(FullModelId fmi) {
        return MLPaths.savedModelVersionFolder(fmi.getSavedModelProjectKey(), fmi.getSavedModelID(), fmi.getSavedModelVersionID()).isDirectory();
    }

    /** Reads the remote manifest to check consistency with the local reference. */
    private boolean isUploaded(FullModelId fmi, OffloadRemoteStorage remoteStorage, OffloadLocalReference reference)
            throws IOException, OffloadException {
        // Without a reference there is no manifest to read, so the version counts as not uploaded.
        if (reference == null) {
            return false;
        }
        OffloadRemoteManifest manifest = remoteManifestAccessor.read(fmi, remoteStorage, reference);
        return OffloadStateChecker.isUploaded(fmi, reference, manifest);
    }

    private void validateFmiIsSupported(FullModelId fmi) throws OffloadException {
        Optional<String> reason = getUnsupportedFmiReason(fmi);
        if (reason.isPresent()) {
            throw OffloadException.invalidConfiguration(fmi, "Unsupported model version for remote storage: " + reason.get(), null);
        }
    }

    /** Returns why remote storage does not support this identifier, or empty when it does. */
    private Optional<String> getUnsupportedFmiReason(FullModelId fmi) {
        // The checks run in order and the first one that fails gives the reason.
        if (fmi == null) {
            return Optional.of("model version identifier is null");
        }
        if (fmi.getType() != FullModelId.Type.SAVED) {
            return Optional.of("expected a saved model version but got " + fmi.getType());
        }
        if (fmi.isModelPartition()) {
            return Optional.of("model partitions are not supported");
        }
        if (fmi.isPartitionedBaseModel()) {
            return Optional.of("partitioned base models are not supported");
        }
        if (fmi.isExternalMLflowModelVersion()) {
            return Optional.of("external MLflow model versions are not supported");
        }
        return Optional.empty();
    }

    /** Creates a bounded background pool with a bounded queue; sizes must be positive. */
    private static ExecutorService createRestoreExecutor() {
        // Both sizes are read once, when the service is built.
        int maxConcurrentExecutions = DKUApp.getParams().getIntParam(
                "dku.offload.restore.async.maxConcurrentExecutions",
                DEFAULT_RESTORE_ASYNC_MAX_CONCURRENT_EXECUTIONS);
        int maxQueuedExecutions = DKUApp.getParams().getIntParam(
                "dku.offload.restore.async.maxQueuedExecutions",
                DEFAULT_RESTORE_ASYNC_MAX_QUEUED_EXECUTIONS);
        if (maxConcurrentExecutions <= 0 || maxQueuedExecutions <= 0) {
            throw new IllegalArgumentException("Offload asynchronous restoration executor sizes must be positive");
        }
        // Equal core and maximum sizes make a fixed pool, so the keep-alive of zero has no effect.
        // The bounded queue with AbortPolicy makes extra submissions throw
        // RejectedExecutionException; with 5 threads and 100 queue slots, the 106th pending
        // restore is rejected.
        return new ThreadPoolExecutor(
                maxConcurrentExecutions,
                maxConcurrentExecutions,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maxQueuedExecutions),
                new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat("offload-restore-%d")
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /** Evaluates the effective protection window so a zero duration disables the feature. */
    boolean hasRecentUsage(FullModelId fmi) {
        Duration protectionWindow = OffloadUsageProtection.recentUsageProtectionWindow();
        if (protectionWindow.isZero()) {
            return false;
        }
        OptionalLong usedAt = usageHeartbeatAccessor.read(fmi);
        // The bound is inclusive. With a 60000 ms window and clock 100000, a heartbeat at 40000
        // still counts as recent, and one at 39999 does not.
        return usedAt.isPresent() && usedAt.getAsLong() >= clock.millis() - protectionWindow.toMillis();
    }

    /** Records the current time as the model's most recent usage. */
    private void markRecentUsage(FullModelId fmi) throws IOException {
        // Read by hasRecentUsage and getState to protect the model from offload for the protection
        // window.
        usageHeartbeatAccessor.write(fmi, clock.millis());
    }

    /**
     * For project P, model M and version V the name is "model-offload:P:M:V", one lock per
     * version.
     */
    private static String lockName(FullModelId fmi) {
        return "model-offload:"
                + fmi.getSavedModelProjectKey() + ":"
                + fmi.getSavedModelID() + ":"
                + fmi.getSavedModelVersionID();
    }

    /**
     * Only lowercase hex is accepted, so an uppercase hash fails validation.
     */
    private static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * The archive and manifest paths are relative to the namespace; the methods below add it as a
     * prefix.
     */
    private record OffloadRemoteLocation(String remoteNamespace, String archivePath, String manifestPath) {
        String archiveRemotePath() {
            return remoteNamespace + "/" + archivePath;
        }

        String manifestRemotePath() {
            return remoteNamespace + "/" + manifestPath;
        }

        String archiveFilename() {
            // Takes the last path segment. For example, "P/M/versions/V/model-T.tar" gives
            // "model-T.tar", and a path without '/' is returned whole.
            return archivePath.substring(archivePath.lastIndexOf('/') + 1);
        }
    }
}
