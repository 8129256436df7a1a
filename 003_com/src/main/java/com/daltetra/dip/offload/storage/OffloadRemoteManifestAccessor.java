/*
 * Reads a model's remote manifest as strict JSON and checks it before a restore, and writes a
 * manifest as pretty-printed JSON. read parses with a mapper that rejects loose input, then runs
 * bean validation. It then checks the manifest against the model identifiers and the local
 * reference, and confines each listed file path to the model version's folders. Parse and
 * validation failures are reported as invalidRemoteManifest, while I/O errors from storage
 * propagate unchanged. write returns the number of bytes it stored.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.OffloadException;
import com.daltetra.dip.offload.OffloadLocalFilesCollector;
import com.daltetra.dip.offload.OffloadLocalReference;
import com.daltetra.dip.offload.OffloadRemoteManifest;
import com.daltetra.dip.offload.OffloadRemoteManifest.ArchiveFile;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class OffloadRemoteManifestAccessor {

    /**
     * Strict mapper: a repeated key, an unknown field, a missing or null creator property, content
     * after the root value, a float such as 12.5 for an integer field, or a quoted number such as
     * "12" for a numeric field all fail parsing.
     */
    private final ObjectMapper manifestReader = JsonMapper.builder()
        .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES)
        .enable(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES)
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
        .disable(DeserializationFeature.ACCEPT_FLOAT_AS_INT)
        .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
        .build();
    /**
     * Built once per accessor instance; the validator below is reused for every read.
     */
    private final ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
    private final Validator validator = validatorFactory.getValidator();

    public OffloadRemoteManifest read(
        FullModelId fmi,
        OffloadRemoteStorage remoteStorage,
        OffloadLocalReference reference
    ) throws IOException, OffloadException {
        try (final InputStream input = remoteStorage.open(reference.remoteArtefacts.getManifestRemotePath())) {
            // A body consisting of the literal null yields a null manifest, which
            // validateStructure rejects; empty input fails inside readValue as a
            // JsonProcessingException.
            final OffloadRemoteManifest manifest = manifestReader.readValue(input, OffloadRemoteManifest.class);
            // Runs before validateForRestore, which dereferences manifest.model and
            // manifest.archive without null checks.
            validateStructure(fmi, reference.remoteArtefacts.getManifestRemotePath(), manifest);
            validateForRestore(fmi, reference, manifest);
            return manifest;
        } catch (JsonProcessingException e) {
            throw OffloadException.invalidRemoteManifest(
                fmi,
                "Could not parse model remote storage manifest: " + reference.remoteArtefacts.getManifestRemotePath(),
                e
            );
        }
    }

    public long write(
        OffloadRemoteStorage remoteStorage,
        String manifestPath,
        OffloadRemoteManifest manifest
    ) throws IOException {
        // The whole manifest is serialized before the remote file is created, so a failure in
        // JSON.pretty leaves no remote file behind.
        final byte[] serializedManifest = JSON.pretty(manifest).getBytes(StandardCharsets.UTF_8);
        try (final OutputStream output = remoteStorage.create(manifestPath)) {
            output.write(serializedManifest);
        }
        // The count is in UTF-8 bytes, not characters; for example, a name containing "é" adds two
        // bytes for that letter.
        return serializedManifest.length;
    }

    private void validateStructure(
        FullModelId fmi,
        String manifestPath,
        OffloadRemoteManifest manifest
    ) throws OffloadException {
        if (manifest == null) {
            throw OffloadException.invalidRemoteManifest(fmi, "Remote model remote storage manifest is empty: " + manifestPath, null);
        }
        // Violation details are not included in the thrown message; only the manifest path is.
        final Set<ConstraintViolation<OffloadRemoteManifest>> violations = validator.validate(manifest);
        if (!violations.isEmpty()) {
            throw OffloadException.invalidRemoteManifest(
                fmi,
                "Remote model remote storage manifest is invalid: " + manifestPath,
                null
            );
        }
    }

    private void validateForRestore(
        FullModelId fmi,
        OffloadLocalReference reference,
        OffloadRemoteManifest manifest
    ) throws IOException, OffloadException {
        // Objects.equals lets a null on one side match only a null on the other side.
        if (!Objects.equals(fmi.getSavedModelProjectKey(), manifest.model.projectKey)
            || !Objects.equals(fmi.getSavedModelID(), manifest.model.smId)
            || !Objects.equals(fmi.getSavedModelVersionID(), manifest.model.smVersionId)) {
            throw OffloadException.invalidRemoteManifest(fmi, "Model remote storage manifest is invalid", null);
        }
        // The archive size and hash must equal the ones in the local reference, which download
        // checks again against the actual bytes.
        if (reference.remoteArtefacts.archiveSize != manifest.archive.size
            || !Objects.equals(reference.remoteArtefacts.archiveSha256, manifest.archive.sha256)) {
            throw OffloadException.invalidRemoteManifest(fmi, "Model remote storage manifest does not match the local reference", null);
        }

        final Path savedModelBase = OffloadLocalFilesCollector.getModelBasePath(fmi);
        final Set<Path> modelVersionRoots = getModelVersionRoots(fmi, savedModelBase);
        final Set<String> filePaths = new HashSet<>();
        // Each path is resolved against the saved-model base and normalized, folding ".." segments
        // before the containment test. For example, with base /b and root /b/v1, "v1/x" becomes
        // /b/v1/x and passes, while "v1" equals the root and fails.
        for (ArchiveFile file : manifest.archive.files) {
            // Reject unsafe or duplicate entry paths, and entries outside this model version's folders.
            if (!OffloadRemoteManifest.isSafeArchiveEntryPath(file.path)
                || !filePaths.add(file.path)
                || !isExpectedModelFile(savedModelBase.resolve(file.path).normalize(), modelVersionRoots)) {
                throw OffloadException.invalidRemoteManifest(
                    fmi,
                    "Model remote storage manifest contains an invalid file",
                    null
                );
            }
        }
    }

    /**
     * Collects the primary model folder, plus every partition folder when the model is a
     * partitioned base model. Each is made absolute and normalized, and must lie under
     * savedModelBase or the manifest is rejected.
     */
    private Set<Path> getModelVersionRoots(
        FullModelId fmi,
        Path savedModelBase
    ) throws IOException, OffloadException {
        final Set<Path> roots = new HashSet<>();
        final Path primaryModelRoot = fmi.getModelFolder().toPath().toAbsolutePath().normalize();
        validateRoot(fmi, savedModelBase, primaryModelRoot);
        roots.add(primaryModelRoot);

        if (fmi.isPartitionedBaseModel()) {
            for (File partitionModelFolder : fmi.getPartitionModelFolders().values()) {
                final Path partitionModelRoot = partitionModelFolder.toPath().toAbsolutePath().normalize();
                validateRoot(fmi, savedModelBase, partitionModelRoot);
                roots.add(partitionModelRoot);
            }
        }
        return roots;
    }

    private static void validateRoot(
        FullModelId fmi,
        Path savedModelBase,
        Path modelRoot
    ) throws OffloadException {
        // Path.startsWith compares whole name elements, so /b/models2 is not considered under
        // /b/models.
        if (!modelRoot.startsWith(savedModelBase)) {
            throw OffloadException.invalidRemoteManifest(fmi, "Model remote storage manifest has an invalid model root", null);
        }
    }

    /**
     * A path counts only when it is strictly inside some root; a path equal to a root names the
     * folder itself and is rejected.
     */
    private boolean isExpectedModelFile(Path archiveFilePath, Set<Path> modelVersionRoots) {
        for (Path modelVersionRoot : modelVersionRoots) {
            if (!archiveFilePath.equals(modelVersionRoot) && archiveFilePath.startsWith(modelVersionRoot)) {
                return true;
            }
        }
        return false;
    }
}
