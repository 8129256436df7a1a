/*
 * Records, for one model, where its archive and manifest sit in remote storage, when it was
 * uploaded or last restored, and which of its local files were deleted after upload. The three
 * package-private constructors chain into the last one, and fromStorage builds through that one
 * too. The first constructor and fromStorage take archivePath before manifestPath, while the
 * second constructor takes manifestPath first. RemoteArtefacts builds remote paths by prefixing
 * its stored relative paths with the namespace, and DeletedLocalFile copies an archive manifest
 * entry into a deletion record.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class OffloadLocalReference {
    @NotNull
    @Valid
    public final FullModelId fmi;

    @NotNull
    @Valid
    public final RemoteArtefacts remoteArtefacts;

    @PositiveOrZero
    public final long uploadDate;
    /**
     * Stays null until a restore is recorded; unlike the other fields it is not final.
     */
    @PositiveOrZero
    public Long restoreDate;

    @NotNull
    @Valid
    public final List<@NotNull @Valid DeletedLocalFile> deletedFiles;

    OffloadLocalReference(
            FullModelId fmi,
            String remoteNamespace,
            String archivePath,
            String manifestPath,
            long archiveSize,
            String archiveSha256,
            long uploadDate
    ) {
        // Delegates with no restore date and no deleted files; the archive and manifest paths swap
        // places here to match the next constructor's parameter order, so each value still reaches
        // the matching RemoteArtefacts field.
        this(
                fmi,
                remoteNamespace,
                manifestPath,
                archivePath,
                archiveSize,
                archiveSha256,
                uploadDate,
                null,
                Collections.emptyList()
        );
    }

    OffloadLocalReference(
            FullModelId fmi,
            String remoteNamespace,
            String manifestPath,
            String archivePath,
            long archiveSize,
            String archiveSha256,
            Long uploadDate,
            Long restoreDate,
            List<DeletedLocalFile> deletedFiles
    ) {
        // Packs the five remote values into RemoteArtefacts, whose constructor takes archiveSize
        // between manifestPath and archivePath.
        this(
                fmi,
                new RemoteArtefacts(remoteNamespace, manifestPath, archiveSize, archivePath, archiveSha256),
                uploadDate,
                restoreDate,
                deletedFiles
        );
    }

    OffloadLocalReference(
            FullModelId fmi,
            RemoteArtefacts remoteArtefacts,
            Long uploadDate,
            Long restoreDate,
            List<DeletedLocalFile> deletedFiles
    ) {
        this.fmi = Objects.requireNonNull(fmi, "An fmi is required");
        this.remoteArtefacts = remoteArtefacts;
        // uploadDate is a boxed Long assigned to a primitive long, so passing null here throws
        // NullPointerException on unboxing.
        this.uploadDate = uploadDate;
        this.restoreDate = restoreDate;
        // A null list becomes an empty one; otherwise List.copyOf makes an unmodifiable copy,
        // which also throws on null elements, so later changes to the caller's list are not seen
        // here.
        this.deletedFiles = deletedFiles == null ? Collections.emptyList() : List.copyOf(deletedFiles);
    }

    /**
     * Linear scan comparing the exact path string; nothing is normalized, so "a/b" and "a//b"
     * count as different paths.
     */
    public boolean isMarkedAsDeleted(String path) {
        return deletedFiles.stream().anyMatch(f -> f.path.equals(path));
    }

    /**
     * Rebuilds a stored reference with its restore date and deletion marks; as in the first
     * constructor, archivePath comes before manifestPath.
     */
    public static OffloadLocalReference fromStorage(
            FullModelId fmi,
            String remoteNamespace,
            String archivePath,
            String manifestPath,
            long archiveSize,
            String archiveSha256,
            long uploadDate,
            Long restoreDate,
            List<DeletedLocalFile> deletedFiles
    ) {
        return new OffloadLocalReference(
                fmi,
                new RemoteArtefacts(remoteNamespace, manifestPath, archiveSize, archivePath, archiveSha256),
                uploadDate,
                restoreDate,
                deletedFiles
        );
    }

    public static final class DeletedLocalFile {
        @NotBlank
        public final String path;
        @PositiveOrZero
        public final long size;
        @PositiveOrZero
        public final long lastModified;
        @NotBlank
        @Pattern(regexp = "[0-9a-f]{64}")
        public final String sha256;
        @PositiveOrZero
        public final long deletedAt;

        public DeletedLocalFile(String path, long size, long lastModified, String sha256, long deletedAt) {
            this.path = path;
            this.size = size;
            this.lastModified = lastModified;
            this.sha256 = sha256;
            this.deletedAt = deletedAt;
        }

        /**
         * Keeps the manifest entry's path, size, modification time and hash, and stamps deletedAt
         * with the current epoch milliseconds.
         */
        public static DeletedLocalFile fromArchiveFile(OffloadRemoteManifest.ArchiveFile file) {
            return new DeletedLocalFile(
                    file.path,
                    file.size,
                    file.lastModified,
                    file.sha256,
                    System.currentTimeMillis()
            );
        }
    }

    public static class RemoteArtefacts {
        @NotBlank
        public final String namespace;
        @NotBlank
        public final String manifestPath;
        @NotBlank
        public final String archivePath;
        @PositiveOrZero
        public final long archiveSize;
        @NotBlank
        @Pattern(regexp = "[0-9a-f]{64}")
        public final String archiveSha256;

        public RemoteArtefacts(String namespace, String manifestPath, long archiveSize, String archivePath, String archiveSha256) {
            this.namespace = namespace;
            this.manifestPath = manifestPath;
            this.archivePath = archivePath;
            this.archiveSize = archiveSize;
            this.archiveSha256 = archiveSha256;
        }

        public String getArchiveRemotePath() {
            return this.getRemotePath(archivePath);
        }

        public String getManifestRemotePath() {
            return this.getRemotePath(manifestPath);
        }

        /**
         * Joins the namespace and the relative path with one slash, e.g. namespace "ns" and path
         * "m.tar" give "ns/m.tar"; no slashes are trimmed, so a namespace ending in a slash yields
         * a double slash.
         */
        private String getRemotePath(String path)
        {
            return namespace + "/" + path;
        }
    }
}
