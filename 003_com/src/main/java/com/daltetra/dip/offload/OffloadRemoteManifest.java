/*
 * Describes the manifest stored next to a model's remote archive: a schema version, details of the
 * model, and the archive's name, size, hash and per-file entries. When reading JSON, the Jackson
 * constructors require every property, and the validation annotations hold schemaVersion to
 * exactly 1 and hashes to 64 lowercase hex digits. getArchiveFilesMap indexes the entries by path
 * for lookups, and isSafeArchiveEntryPath is the path check the restorer applies to each tar entry
 * name.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OffloadRemoteManifest {
    @Min(1)
    @Max(1)
    public final int schemaVersion;

    @NotNull
    @Valid
    public final ModelDetails model;

    @NotNull
    @Valid
    public final ArchiveDetails archive;

    OffloadRemoteManifest(FullModelId version, String archiveFilename) {
        // New manifests start at schema 1 with an archive of size 0, no hash and an empty mutable
        // file list, all to be filled in afterwards.
        this(1, new ModelDetails(version), new ArchiveDetails(archiveFilename));
    }

    @JsonCreator
    OffloadRemoteManifest(
        @JsonProperty(value = "schemaVersion", required = true) int schemaVersion,
        @JsonProperty(value = "model", required = true) ModelDetails model,
        @JsonProperty(value = "archive", required = true) ArchiveDetails archive
    ) {
        this.schemaVersion = schemaVersion;
        this.model = model;
        this.archive = archive;
    }

    /**
     * Builds a fresh map on each call; a null archive or file list yields an empty map, and when
     * two entries share a path the later one wins.
     */
    public Map<String, ArchiveFile> getArchiveFilesMap() {
        Map<String, ArchiveFile> files = new HashMap<>();

        if (this.archive != null && this.archive.files != null) {
            for (ArchiveFile file : this.archive.files) {
                files.put(file.path, file);
            }
        }

        return files;
    }

    /**
     * Accepts only relative, slash-separated paths: "dir/model.bin" passes, while "/x", "a\\b",
     * "a/./b", "a/../b" and "a//b" fail.
     */
    public static boolean isSafeArchiveEntryPath(String path) {
        if (path == null || path.isBlank() || path.startsWith("/") || path.startsWith("\\") || path.indexOf('\\') >= 0) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so a path ending in a slash, such as "dir/",
        // has an empty last segment and is rejected.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    public static final class ArchiveDetails {
        @NotBlank
        public final String filename;
        /**
         * size and sha256 are not final, so they can be set after the archive has been written.
         */
        @PositiveOrZero
        public long size;
        @NotBlank
        @Pattern(regexp = "[0-9a-f]{64}")
        public String sha256;
        @NotNull
        @Valid
        public final List<@NotNull @Valid ArchiveFile> files;

        public ArchiveDetails(String filename) {
            this(filename, 0L, null, new ArrayList<>());
        }

        @JsonCreator
        ArchiveDetails(
            @JsonProperty(value = "filename", required = true) String filename,
            @JsonProperty(value = "size", required = true) long size,
            @JsonProperty(value = "sha256", required = true) String sha256,
            @JsonProperty(value = "files", required = true) List<ArchiveFile> files
        ) {
            this.filename = filename;
            this.size = size;
            this.sha256 = sha256;
            this.files = files;
        }
    }

    public static final class ArchiveFile {
        @NotBlank
        public String path;
        @PositiveOrZero
        public long size;
        /**
         * Unlike size, lastModified carries no validation constraint.
         */
        public long lastModified;
        @NotBlank
        @Pattern(regexp = "[0-9a-f]{64}")
        public String sha256;

        @JsonCreator
        public ArchiveFile(
            @JsonProperty(value = "path", required = true) String path,
            @JsonProperty(value = "size", required = true) long size,
            @JsonProperty(value = "lastModified", required = true) long lastModified,
            @JsonProperty(value = "sha256", required = true) String sha256
        ) {
            this.path = path;
            this.size = size;
            this.lastModified = lastModified;
            this.sha256 = sha256;
        }
    }
}
