/*
 * Frees local disk space for a model by deleting a fixed set of large model files from its primary
 * version folder once the remote archive is confirmed to hold them. clean first settles state left
 * by an earlier interrupted run and rereads the local reference. It returns early when nothing
 * needs doing, then checks each local file against the manifest's size and SHA-256 before it
 * consults upload state and verifies the remote archive. Each file is removed in three steps:
 * record it as deleted in the local reference, rename it to its tombstone path, then delete the
 * tombstone. Problems are gathered as warnings and turn the result into a partial cleanup rather
 * than an exception.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.storage.OffloadLocalPaths;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.offload.storage.OffloadRemoteStorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class OffloadLocalCleaner {
    /**
     * Only these names, placed directly under the primary version folder's archive root, are
     * selected for deletion; files with these names in partition folders or deeper subfolders are
     * left alone.
     */
    private static final String[] DELETABLE_FILENAMES = {
        "clf.pkl",
        "clusterer.pkl",
        "causal_model.pkl",
        "dss_pipeline_model.gz"
    };
    /**
     * Chunk size for streaming file contents into the SHA-256 digest, so large model files are
     * hashed without being loaded whole.
     */
    private static final int BUFFER_SIZE = 8192;

    private final OffloadLocalReferenceAccessor localReferenceAccessor;

    OffloadLocalCleaner(OffloadLocalReferenceAccessor localReferenceAccessor) {
        this.localReferenceAccessor = localReferenceAccessor;
    }

    /**
     * Cleans local files already present in the manifest and matching their declared size/hash.
     * New local files are ignored.
     */
    OffloadStatuses.CleanupResult clean(
        FullModelId fmi,
        OffloadLocalReference reference,
        OffloadRemoteManifest manifest,
        OffloadRemoteStorage remoteStorage
    ) throws IOException, OffloadException {
        List<OffloadRemoteManifest.ArchiveFile> deletableFiles = getDeletableFiles(fmi, manifest);
        List<String> warnings = new ArrayList<>();
        // Settles leftovers from a run that stopped between steps, using the passed-in reference:
        // a mark whose original still exists is dropped, a missing original gets marked, and any
        // tombstone is deleted.
        reconcileInterruptedCleanup(fmi, reference, deletableFiles, warnings);
        // Reread because reconciliation may have changed the stored reference, which would leave
        // the passed-in object stale; a missing reference throws.
        OffloadLocalReference currentReference = readCurrentReference(fmi);

        Optional<OffloadStatuses.CleanupResult> optionalCleanupResult = getNoCleanupRequiredResult(fmi, currentReference, deletableFiles, warnings);
        if (optionalCleanupResult.isPresent()) {
            return optionalCleanupResult.get();
        }

        // An existing deletable file whose size or hash differs from the manifest, or an unmarked
        // file that is missing, blocks cleanup entirely; if reconciliation produced warnings, they
        // are reported as a partial result with zero counts instead.
        if (!allExistingFilesMatchManifest(fmi, currentReference, deletableFiles)) {
            if (!warnings.isEmpty()) {
                return OffloadStatuses.CleanupResult.partiallyCleaned(0, 0, warnings);
            }

            return OffloadStatuses.CleanupResult.skippedNotUploaded();
        }

        // Upload state and the remote archive are checked only after local files are known to
        // match, so neither runs when local content already differs.
        if (!OffloadStateChecker.isUploaded(fmi, reference, manifest)) {
            return OffloadStatuses.CleanupResult.skippedNotUploaded(warnings);
        }

        OffloadStateChecker.verifyRemoteArchive(fmi, remoteStorage, reference);

        long cleanedSizeBytes = 0;
        int cleanedFileCount = 0;

        // Per-file order matters: the mark is written before the rename, so a stop between them
        // leaves a mark with the original present, which the next reconciliation drops; a stop
        // after the rename leaves a tombstone, which reconciliation deletes.
        for (OffloadRemoteManifest.ArchiveFile file : deletableFiles) {
            Path localPath = resolveManifestPath(fmi, file.path);
            Path tombstonePath = tombstonePath(fmi, file.path);
            // Still marked here if reconciliation could not drop the mark, or if an earlier run
            // already removed the file; the file is skipped, with a warning only when the original
            // still exists.
            if (currentReference.isMarkedAsDeleted(file.path)) {
                if (fileExists(localPath)) {
                    warnings.add("Could not clean local file '" + file.path + "' because local reference still marks it as deleted while the original file exists");
                }
                continue;
            }

            // A tombstone here means reconciliation could not delete it, and renaming onto it
            // would collide, so the file is skipped.
            if (tombstoneExists(fmi, file.path)) {
                warnings.add("Could not clean local file '" + file.path + "' because tombstone path already exists: " + tombstonePath);
                continue;
            }

            try {
                localReferenceAccessor.markFileAsDeleted(fmi, OffloadLocalReference.DeletedLocalFile.fromArchiveFile(file));
                moveFileToTombstone(fmi, file.path, localPath);
            } catch (Exception e) {
                rollbackDeletedFileRecordBestEffort(fmi, file.path, warnings);
                rollbackRenameBestEffort(fmi, file.path, localPath, warnings);
                warnings.add("Could not clean local file '" + file.path + "': " + e.getMessage());
                continue;
            }
            // Once renamed, the file counts as cleaned even if deleting the tombstone fails; the
            // leftover tombstone makes allDeleted false below and is removed by the next run's
            // reconciliation.
            try {
                Files.deleteIfExists(tombstonePath);
            } catch (IOException e) {
                warnings.add("Could not delete renamed local file '" + tombstonePath + "': " + e.getMessage());
            }
            cleanedSizeBytes += file.size;
            cleanedFileCount++;
        }

        // Reread so allDeleted sees the marks written in the loop.
        currentReference = readCurrentReference(fmi);

        // Example: three deletable files, two cleaned and one skipped with a warning, give
        // partiallyCleaned with the two files' summed sizes and a count of 2.
        if (warnings.isEmpty() && allDeleted(fmi, currentReference, deletableFiles)) {
            return OffloadStatuses.CleanupResult.cleaned(cleanedSizeBytes, cleanedFileCount);
        }

        return OffloadStatuses.CleanupResult.partiallyCleaned(cleanedSizeBytes, cleanedFileCount, warnings);
    }

    /**
     * Entry for callers outside clean; with an empty warnings list it can return only
     * nothingToClean, alreadyCleaned or an empty Optional, never a partial result.
     */
    Optional<OffloadStatuses.CleanupResult> getNoCleanupRequiredResult(FullModelId fmi, OffloadLocalReference reference, OffloadRemoteManifest manifest) throws OffloadException {
        List<OffloadRemoteManifest.ArchiveFile> deletableFiles = getDeletableFiles(fmi, manifest);
        return getNoCleanupRequiredResult(fmi, reference, deletableFiles, List.of());
    }

    private Optional<OffloadStatuses.CleanupResult> getNoCleanupRequiredResult(FullModelId fmi, OffloadLocalReference reference, List<OffloadRemoteManifest.ArchiveFile> deletableFiles, List<String> warnings) throws OffloadException {
        // An empty selection yields nothingToClean; warnings from reconciliation downgrade either
        // early result to a partial one with zero counts.
        if (deletableFiles.isEmpty()) {
            if (warnings.isEmpty()) {
                return Optional.of(OffloadStatuses.CleanupResult.nothingToClean());
            }
            return Optional.of(OffloadStatuses.CleanupResult.partiallyCleaned(0, 0, warnings));
        }
        if (allDeleted(fmi, reference, deletableFiles)) {
            if (warnings.isEmpty()) {
                return Optional.of(OffloadStatuses.CleanupResult.alreadyCleaned());
            }
            return Optional.of(OffloadStatuses.CleanupResult.partiallyCleaned(0, 0, warnings));
        }
        return Optional.empty();
    }

    private void reconcileInterruptedCleanup(
        FullModelId fmi,
        OffloadLocalReference reference,
        List<OffloadRemoteManifest.ArchiveFile> deletableFiles,
        List<String> warnings
    ) throws OffloadException {
        for (OffloadRemoteManifest.ArchiveFile file : deletableFiles) {
            Path localPath = resolveManifestPath(fmi, file.path);
            boolean originalExists = fileExists(localPath);
            boolean tombstoneExists = tombstoneExists(fmi, file.path);
            if (reference.isMarkedAsDeleted(file.path)) {
                if (originalExists) {
                    removeDeletedFileBestEffort(fmi, file.path, warnings);
                }
            } else if (!originalExists) {
                markFileAsDeletedBestEffort(fmi, OffloadLocalReference.DeletedLocalFile.fromArchiveFile(file), warnings);
            }
            // Tombstones are deleted in every marking state, since any tombstone is a renamed copy
            // awaiting deletion.
            if (tombstoneExists) {
                deleteTombstoneBestEffort(fmi, file.path, warnings);
            }
        }
    }

    private OffloadLocalReference readCurrentReference(FullModelId fmi) throws IOException, OffloadException {
        OffloadLocalReference currentReference = localReferenceAccessor.read(fmi);
        if (currentReference == null) {
            throw OffloadException.invalidLocalReference(fmi, "Missing model offload local reference for " + fmi, null);
        }
        return currentReference;
    }

    private boolean allDeleted(
        FullModelId fmi,
        OffloadLocalReference reference,
        List<OffloadRemoteManifest.ArchiveFile> deletableFiles
    ) throws OffloadException {
        for (OffloadRemoteManifest.ArchiveFile file : deletableFiles) {
            Path localPath = resolveManifestPath(fmi, file.path);
            // A file counts as deleted only when it is marked, its original is absent and no
            // tombstone remains.
            if (!reference.isMarkedAsDeleted(file.path) || fileExists(localPath) || tombstoneExists(fmi, file.path)) {
                return false;
            }
        }

        return true;
    }

    private boolean allExistingFilesMatchManifest(
        FullModelId fmi,
        OffloadLocalReference reference,
        List<OffloadRemoteManifest.ArchiveFile> deletableFiles
    ) throws IOException, OffloadException {
        for (OffloadRemoteManifest.ArchiveFile file : deletableFiles) {
            Path localPath = resolveManifestPath(fmi, file.path);
            // Files already deleted are skipped; a marked file whose original has reappeared is
            // checked like any other.
            if (reference.isMarkedAsDeleted(file.path) && !fileExists(localPath)) {
                continue;
            }

            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(localPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException e) {
                return false;
            }

            // The short-circuiting || compares size before hashing, so the file is read only when
            // sizes agree; Hex.encodeHexString yields lowercase hex, so the manifest hash must be
            // lowercase to match.
            if (!attributes.isRegularFile()
                || attributes.isSymbolicLink()
                || attributes.size() != file.size
                || !file.sha256.equals(sha256(localPath))) {
                return false;
            }
        }

        return true;
    }

    private List<OffloadRemoteManifest.ArchiveFile> getDeletableFiles(FullModelId fmi, OffloadRemoteManifest manifest) throws OffloadException {
        List<OffloadRemoteManifest.ArchiveFile> deletableFiles = new ArrayList<>();
        String primaryArchiveRoot = getPrimaryArchiveRoot(fmi);

        // Paths are compared as exact strings, so only the precise archive paths built in
        // isDeletablePath qualify.
        for (OffloadRemoteManifest.ArchiveFile file : manifest.archive.files) {
            if (isDeletablePath(file.path, primaryArchiveRoot)) {
                deletableFiles.add(file);
            }
        }

        return deletableFiles;
    }

    private String getPrimaryArchiveRoot(FullModelId fmi) throws OffloadException {
        Path basePath = OffloadLocalFilesCollector.getModelBasePath(fmi);
        Path primaryRoot = OffloadLocalFilesCollector.getModelPrimaryRoot(fmi);

        // Otherwise relativize would produce a path climbing out with '..', which could not match
        // any archive path.
        if (!primaryRoot.startsWith(basePath)) {
            throw OffloadException.unsafeLocalFile(fmi, "Primary model version folder is outside base folder", null);
        }

        // Backslashes become slashes so Windows paths match the slash-separated manifest paths; a
        // primary root equal to the base gives an empty string.
        return basePath.relativize(primaryRoot).toString().replace('\\', '/');
    }

    private boolean isDeletablePath(String path, String primaryArchiveRoot) {
        if (!OffloadRemoteManifest.isSafeArchiveEntryPath(path)) {
            return false;
        }

        for (String filename : DELETABLE_FILENAMES) {
            if (OffloadRemoteManifest.isSafeArchiveEntryPath(filename)) {
                // Example: root 'v2' and 'clf.pkl' give 'v2/clf.pkl'; an empty root gives just
                // 'clf.pkl'.
                String archivePath = primaryArchiveRoot.isEmpty() ? filename : primaryArchiveRoot + "/" + filename;
                if (path.equals(archivePath)) {
                    return true;
                }
            }
        }

        return false;
    }

    private Path resolveManifestPath(FullModelId fmi, String manifestPath) throws OffloadException {
        Path basePath = OffloadLocalFilesCollector.getModelBasePath(fmi);
        // Normalizing before the prefix check collapses '..' segments, so an entry such as
        // '../other/clf.pkl' resolves outside basePath and throws.
        Path localPath = basePath.resolve(manifestPath).toAbsolutePath().normalize();

        if (!localPath.startsWith(basePath)) {
            throw OffloadException.unsafeLocalFile(fmi, "Cleanup file is outside base folder: " + manifestPath, null);
        }

        return localPath;
    }

    private boolean fileExists(Path path) {
        // NOFOLLOW_LINKS makes a symbolic link count as present even when its target is missing.
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    private boolean tombstoneExists(FullModelId fmi, String archivePath) {
        return fileExists(tombstonePath(fmi, archivePath));
    }

    private Path tombstonePath(FullModelId fmi, String archivePath) {
        return OffloadLocalPaths.getTombstonePath(fmi, archivePath);
    }

    private String sha256(Path path) throws IOException {
        MessageDigest digest = DigestUtils.getSha256Digest();
        byte[] buffer = new byte[BUFFER_SIZE];

        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        return Hex.encodeHexString(digest.digest());
    }

    private void moveFileToTombstone(FullModelId fmi, String archivePath, Path localPath) throws IOException {
        Path tombstonePath = tombstonePath(fmi, archivePath);
        // The tombstone's parent folder may not exist yet.
        Files.createDirectories(tombstonePath.getParent());
        moveAtomically(localPath, tombstonePath);
    }

    private void restoreFileFromTombstone(FullModelId fmi, String archivePath, Path localPath) throws IOException {
        moveAtomically(tombstonePath(fmi, archivePath), localPath);
    }

    private void deleteTombstoneBestEffort(FullModelId fmi, String archivePath, List<String> warnings) {
        Path tombstonePath = tombstonePath(fmi, archivePath);
        try {
            Files.deleteIfExists(tombstonePath);
        } catch (IOException e) {
            warnings.add("Could not delete renamed local file '" + tombstonePath + "': " + e.getMessage());
        }
    }

    private void markFileAsDeletedBestEffort(FullModelId fmi, OffloadLocalReference.DeletedLocalFile file, List<String> warnings) {
        try {
            localReferenceAccessor.markFileAsDeleted(fmi, file);
        } catch (IOException e) {
            warnings.add("Could not reconcile local reference cleanup state for '" + file.path + "': " + e.getMessage());
        }
    }

    private void removeDeletedFileBestEffort(FullModelId fmi, String path, List<String> warnings) {
        try {
            localReferenceAccessor.removeDeletedFile(fmi, path);
        } catch (IOException e) {
            warnings.add("Could not reconcile local reference cleanup state for '" + path + "': " + e.getMessage());
        }
    }

    /**
     * Falls back to a plain move where the file store cannot rename atomically; without
     * REPLACE_EXISTING, that move fails if the destination exists.
     */
    private void moveAtomically(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, destination);
        }
    }

    private void rollbackDeletedFileRecordBestEffort(FullModelId fmi, String path, List<String> warnings) {
        try {
            localReferenceAccessor.removeDeletedFile(fmi, path);
        } catch (IOException e) {
            warnings.add("Could not rollback local reference cleanup state for '" + path + "': " + e.getMessage());
        }
    }

    private void rollbackRenameBestEffort(FullModelId fmi, String archivePath, Path localPath, List<String> warnings) {
        // Restores only when the original is gone and a tombstone exists, so a failure before the
        // rename leaves the original untouched.
        if (!fileExists(localPath) && tombstoneExists(fmi, archivePath)) {
            try {
                restoreFileFromTombstone(fmi, archivePath, localPath);
            } catch (IOException e) {
                warnings.add("Could not rollback local file rename from '" + tombstonePath(fmi, archivePath) + "' to '" + localPath + "': " + e.getMessage());
            }
        }
    }
}
