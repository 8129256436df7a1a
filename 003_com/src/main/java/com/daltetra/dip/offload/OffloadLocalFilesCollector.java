/*
 * Gathers the regular files of a model for archiving, from the primary version folder and, for a
 * partitioned base model, each partition folder. The base folder and each root must be readable
 * real directories, and each root must lie inside the base folder. Each file is walked without
 * following links and rejected if it is a link, a special file, unreadable, outside the base, or
 * maps to an unsafe or repeated archive path. Archive paths are slash-separated and relative to
 * the base folder, and the result is sorted by them.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class OffloadLocalFilesCollector {
    /**
     * Absolute and normalized so that the startsWith prefix checks here and in the cleaner compare
     * paths in the same form.
     */
    public static Path getModelBasePath(FullModelId fmi) {
        return MLPaths.getContextDir(fmi).toPath().toAbsolutePath().normalize();
    }

    public static Path getModelPrimaryRoot(FullModelId fmi) {
        return fmi.getModelFolder().toPath().toAbsolutePath().normalize();
    }

    OffloadLocalFiles collect(FullModelId fmi) throws IOException, OffloadException {
        Path baseModelRoot = getModelBasePath(fmi);
        Path primaryRoot = getModelPrimaryRoot(fmi);
        // Only the base folder is checked here; each root is validated inside the loop before it
        // is walked.
        ensureDirectory(fmi, baseModelRoot, "saved-model base folder");

        List<ModelLocalRoot> roots = new ArrayList<>();
        roots.add(new ModelLocalRoot(primaryRoot, true));

        if (fmi.isPartitionedBaseModel()) {
            for (File partitionRoot : fmi.getPartitionModelFolders().values()) {
                roots.add(new ModelLocalRoot(partitionRoot.toPath().toAbsolutePath().normalize(), false));
            }
        }

        List<OffloadLocalFile> localFiles = new ArrayList<>();
        // Shared across roots, so a file reached from two overlapping roots is caught as a
        // duplicate.
        Set<String> archivePaths = new HashSet<>();

        for (ModelLocalRoot modelLocalFiles : roots) {
            ensureDirectory(fmi, modelLocalFiles.path, "model version folder");
            ensureFilesInBaseModelRoot(fmi, modelLocalFiles, baseModelRoot);
            collectModelLocalFiles(fmi, baseModelRoot, modelLocalFiles, localFiles, archivePaths);
        }

        // Sorting by archive path gives a fixed order independent of walk order.
        localFiles.sort(Comparator.comparing(localFile -> localFile.archivePath));

        return new OffloadLocalFiles(localFiles);
    }

    private void collectModelLocalFiles(FullModelId fmi, Path modelBasePath, ModelLocalRoot modelLocalRoot, List<OffloadLocalFile> localFiles, Set<String> archivePaths) throws OffloadException, IOException {
        // Files.walk does not follow links by default and yields the root itself first, which the
        // directory branch skips; I/O errors during iteration arrive as UncheckedIOException,
        // caught below.
        try (Stream<Path> paths = Files.walk(modelLocalRoot.path)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                BasicFileAttributes attributes = readNoFollowAttributes(fmi, path);

                // Attributes read with NOFOLLOW_LINKS describe the link itself, so this test sees
                // links rather than their targets.
                if (attributes.isSymbolicLink()) {
                    throw OffloadException.unsafeLocalFile(fmi, "Model files cannot contain symbolic links", null);
                }

                if (attributes.isDirectory()) {
                    continue;
                }

                if (!attributes.isRegularFile()) {
                    throw OffloadException.unsafeLocalFile(fmi, "Model files must contain only regular files", null);
                }

                if (!Files.isReadable(path)) {
                    throw OffloadException.unsafeLocalFile(fmi, "Model file is not readable: " + path, null);
                }

                Path normalized = path.toAbsolutePath().normalize();
                if (!normalized.startsWith(modelBasePath)) {
                    throw OffloadException.unsafeLocalFile(fmi, "Model file is outside its base folder: " + path, null);
                }

                String archivePath = modelBasePath.relativize(normalized).toString().replace('\\', '/');

                // Set.add returns false for a repeat, which is reported in the same way as an
                // unsafe path.
                if (!OffloadRemoteManifest.isSafeArchiveEntryPath(archivePath) || !archivePaths.add(archivePath)) {
                    throw OffloadException.unsafeLocalFile(fmi, "Model file has an unsafe or duplicate archive path: " + path, null);
                }

                // Size and modification time come from the same attribute read that passed the
                // checks above.
                localFiles.add(new OffloadLocalFile(normalized, archivePath, attributes.size(), attributes.lastModifiedTime().toMillis()));
            }
        } catch (UncheckedIOException e) {
            throw OffloadException.unsafeLocalFile(fmi, "Could not walk model files", e.getCause());
        }
    }

    private void ensureDirectory(FullModelId fmi, Path path, String description) throws OffloadException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isSymbolicLink() || !attributes.isDirectory() || !Files.isReadable(path)) {
                throw OffloadException.unsafeLocalFile(fmi, "Invalid " + description + ": " + path, null);
            }
        } catch (NoSuchFileException e) {
            throw OffloadException.unsafeLocalFile(fmi, "Missing " + description + ": " + path, e);
        } catch (IOException e) {
            throw OffloadException.unsafeLocalFile(fmi, "Could not inspect " + description + ": " + path, e);
        }
    }

    private void ensureFilesInBaseModelRoot(FullModelId fmi, ModelLocalRoot modelLocalFiles, Path savedModelBase) throws OffloadException{
        // Roots outside the base are rejected before walking, since their files could not get
        // relative archive paths.
        if (!modelLocalFiles.path.startsWith(savedModelBase)) {
            throw OffloadException.unsafeLocalFile(fmi, "Model file is outside its base folder", null);
        }
    }

    public BasicFileAttributes readNoFollowAttributes(FullModelId fmi, Path path) throws OffloadException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            throw OffloadException.unsafeLocalFile(fmi, "Could not inspect model file: " + path, e);
        }
    }

    private static class ModelLocalRoot {
        final Path path;
        final boolean primary;

        ModelLocalRoot(Path path, boolean primary) {
            this.path = path;
            this.primary = primary;
        }
    }

    public static final class OffloadLocalFiles {
        public final List<OffloadLocalFile> files;

        OffloadLocalFiles(List<OffloadLocalFile> files) {
            // List.copyOf gives an unmodifiable list that later changes to the caller's list do
            // not affect.
            this.files = List.copyOf(files);
        }

    }

    public static final class OffloadLocalFile {
        public final Path path;
        public final String archivePath;
        public final long size;
        public final long lastModified;

        OffloadLocalFile(Path path, String archivePath, long size, long lastModified) {
            this.path = path;
            this.archivePath = archivePath;
            this.size = size;
            this.lastModified = lastModified;
        }
    }
}
