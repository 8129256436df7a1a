/*
 * Restores a model's offloaded files from a downloaded tar archive into the model's base
 * directory, checking every entry against the remote manifest. restore walks the archive in order
 * and rejects any entry that is not a regular file, is unsafe, unlisted, duplicated or wrongly
 * sized, or escapes the base path. Each accepted entry either has its deleted mark cleared, when
 * the file is already present, or is handed with the stream to restoreMissingEntry. That method
 * creates parent directories one level at a time while refusing symbolic links, extracts the entry
 * to a temporary file while hashing and counting it, and moves it into place only if size and
 * SHA-256 match. The local reference is read again after each change so later entries see current
 * deletion marks.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.storage.OffloadLocalPaths;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public final class OffloadModelRestorer {
    //-- Static

    /**
     * Buffer size used for extracting content from a model file or an archived model file.
     */
    private static final int BUFFER_SIZE = 8192;

    private static final DKULogger logger = DKULogger.getLogger("dku.offload.restorer");

    //-- Attributes & constructors

    private final OffloadLocalReferenceAccessor localReferenceAccessor;

    OffloadModelRestorer(OffloadLocalReferenceAccessor localReferenceAccessor) {
        this.localReferenceAccessor = localReferenceAccessor;
    }

    //-- Restoration methods

    /**
     * Extracts the archive entries that are missing locally, verifying each one against the manifest.
     * Returns true if at least one file was restored.
     */
    public boolean restore(FullModelId fmi, Path modelBasePath, Path archivePath, OffloadRemoteManifest manifest) throws IOException, OffloadException {
        // Normalizing the absolute base path is what lets the startsWith containment check below
        // compare like forms; a relative base or one containing ".." would make valid destinations
        // look outside it.
        modelBasePath = modelBasePath.toAbsolutePath().normalize();

        Map<String, OffloadRemoteManifest.ArchiveFile> manifestFiles = manifest.getArchiveFilesMap();
        Set<String> archivePaths = new HashSet<>();
        boolean atLeastOneFileRestored = false;
        OffloadLocalReference reference = localReferenceAccessor.read(fmi);
        // Without a local reference there is nothing to reconcile, so the archive is never opened.
        if (reference == null) {
            return false;
        }

        try (
                var archiveByteStream = Files.newInputStream(archivePath);
                var stream = new TarArchiveInputStream(archiveByteStream);
        ) {
            TarArchiveEntry entry;
            // Entries come one at a time; data of an entry that is not read, as after continue, is
            // skipped by the next getNextEntry call.
            while ((entry = stream.getNextEntry()) != null) {
                var entryPath = entry.getName();
                var manifestFile = manifestFiles.get(entryPath);
                var destination = modelBasePath.resolve(entryPath).normalize();
                // Rejects directories, links and other non-file entries, paths with backslashes or
                // empty, "." or ".." segments, names absent from the manifest, and a repeated
                // name, since HashSet.add returns false for it. Any failure aborts the whole
                // restore, and files restored from earlier entries stay in place.
                if (
                        !entry.isFile()
                        || !OffloadRemoteManifest.isSafeArchiveEntryPath(entryPath)
                        || manifestFile == null
                        || !archivePaths.add(entryPath)
                ) {
                    throw this.invalidArchive(fmi, "Invalid entry in model remote storage archive: " + entryPath);
                }
                // The tar header size is checked before any data is written, so a mis-sized entry
                // is refused without being extracted.
                if (entry.getSize() != manifestFile.size) {
                    throw this.invalidArchive(fmi, "Model remote storage archive entry size does not match its manifest: " + entryPath);
                }
                if (!destination.startsWith(modelBasePath)) {
                    throw this.invalidArchive(fmi, "Model remote storage archive entry escapes the base model path: " + entryPath);
                }
                // The file is already present locally: only clear its deleted mark
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS) && reference.isMarkedAsDeleted(entryPath)) {
                    localReferenceAccessor.unmarkFileAsDeleted(fmi, entryPath, System.currentTimeMillis());
                    // Reading again keeps the in-memory deletion marks in step with the stored
                    // ones for the remaining entries.
                    reference = localReferenceAccessor.read(fmi);
                    continue;
                }
                var restored = this.restoreMissingEntry(reference, modelBasePath, destination, entryPath, manifestFile, stream);
                if (restored) {
                    reference = localReferenceAccessor.read(fmi);
                }
                atLeastOneFileRestored |= restored;
            }
        }

        // Each counted path is unique and listed in the manifest, so equal sizes mean every
        // manifest entry appeared exactly once; e.g. a 3-file manifest with a 2-entry archive
        // fails here.
        if (archivePaths.size() != manifestFiles.size()) {
            throw this.invalidArchive(fmi, "Model remote storage archive is missing manifest entries");
        }

        return atLeastOneFileRestored;
    }

    /**
     * Returns true only when this call created the destination file, and false when the reference
     * is null or the destination already exists; a size or hash mismatch throws instead.
     */
    private boolean restoreMissingEntry(
            OffloadLocalReference reference,
            Path modelBasePath,
            Path restoredFilePath,
            String archiveEntryPath,
            OffloadRemoteManifest.ArchiveFile expected,
            TarArchiveInputStream tar
    ) throws IOException, OffloadException {
        if (reference == null) {
            logger.debugV("Skipping restoration of model file %s because reference is missing.", restoredFilePath);
            return false;
        }
        var fmi = reference.fmi;
        // Creates any missing directories between the base and the destination's parent, rejecting
        // a symbolic link or non-directory at any level, before any data is written.
        this.ensureSafeParent(fmi, modelBasePath, restoredFilePath.getParent());

        var restorationTemporaryDirectory = OffloadLocalPaths.getRestorationTemporaryDirectory(fmi);
        Files.createDirectories(restorationTemporaryDirectory);
        // Data goes to a temporary file first, so a partial or mismatching entry never appears at
        // the destination path.
        var temporaryLocalPath = Files.createTempFile(restorationTemporaryDirectory, ".dss-model-offload-", ".tmp");
        try {
            var digest = DigestUtils.getSha256Digest();
            var entrySize = this.extractTarEntry(tar, temporaryLocalPath, digest);
            // Hex.encodeHexString yields lowercase hex, the same form the manifest's [0-9a-f]{64}
            // pattern requires, so equals compares like with like.
            var entrySha256 = Hex.encodeHexString(digest.digest());
            if (entrySize != expected.size || !expected.sha256.equals(entrySha256)) {
                throw this.invalidArchive(fmi, "Model remote storage archive entry does not match its manifest: " + archiveEntryPath);
            }

            try {
                try {
                    // Without REPLACE_EXISTING the move throws when the destination exists, so an
                    // existing file is never overwritten.
                    Files.move(temporaryLocalPath, restoredFilePath);
                } catch (FileAlreadyExistsException e) {
                    // Someone already created the file: it is not replaced.
                    return false;
                }
                return true;
            } finally {
                // Runs after a successful move and also after the destination is found already
                // present, so the deletion mark is cleared in both cases; a hash mismatch throws
                // before reaching it.
                if (reference.isMarkedAsDeleted(archiveEntryPath)) {
                    localReferenceAccessor.unmarkFileAsDeleted(fmi, archiveEntryPath, System.currentTimeMillis());
                }
            }
        } finally {
            // After a successful move the temporary path is gone and this does nothing; otherwise
            // it removes the leftover temporary file.
            Files.deleteIfExists(temporaryLocalPath);
        }
    }

    /**
     * Reads until the tar stream reports the end of the current entry and returns the number of
     * bytes written, updating the digest with those same bytes.
     */
    private long extractTarEntry(InputStream in, Path temporaryLocalPath, MessageDigest digest) throws IOException {
        var buffer = new byte[BUFFER_SIZE];
        // Writes pass through the digest, then the counter, then the file; closing the outer
        // stream closes all three.
        try (
                OutputStream localOutputStream = Files.newOutputStream(temporaryLocalPath);
                CountingOutputStream count = new CountingOutputStream(localOutputStream);
                DigestOutputStream out = new DigestOutputStream(count, digest)
        ) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return count.getByteCount();
        }
    }

    /**
     * Walks down from the base one path segment at a time, creating and checking each level in
     * turn; e.g. base /m and parent /m/a/b check /m, /m/a and /m/a/b.
     */
    private void ensureSafeParent(FullModelId fmi, Path modelBasePath, Path destinationParent) throws IOException, OffloadException {
        this.ensureDirectory(fmi, modelBasePath);
        Path current = modelBasePath;
        for (Path segment : modelBasePath.relativize(destinationParent)) {
            current = current.resolve(segment);
            this.ensureDirectory(fmi, current);
        }
    }

    private void ensureDirectory(FullModelId fmi, Path directory) throws IOException, OffloadException {
        // With NOFOLLOW_LINKS a dangling symbolic link counts as existing, so nothing is created
        // over it and the type check below rejects it.
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createDirectory(directory);
            } catch (FileAlreadyExistsException ignored) {
                // Created concurrently; its type is checked below.
            }
        }

        // The directory is created first, then its type is checked without following links.
        var basicAttributes = Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (basicAttributes.isSymbolicLink() || !basicAttributes.isDirectory()) {
            throw this.invalidArchive(fmi, "Saved-model offload destination contains an unsafe directory: " + directory);
        }
    }

    /**
     * Every archive problem surfaces as a remote verification failure with no cause attached.
     */
    private OffloadException invalidArchive(FullModelId version, String message) {
        return OffloadException.remoteVerificationFailed(version, message, null);
    }
}
