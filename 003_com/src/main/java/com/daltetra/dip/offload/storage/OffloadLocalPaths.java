/*
 * Builds the local file system paths used by offloading, all beneath an "offload" directory in the
 * application's base folder. Per-version paths follow offload/saved_models/<project>/<saved
 * model>/versions/<version>. Each version root holds a restoration temporary directory, a usage
 * heartbeat file with its ".tmp" sibling, and tombstone files. The two task report files sit
 * directly in the offload root. The class holds no state and cannot be instantiated.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;

import java.nio.file.Path;

public final class OffloadLocalPaths {
    private static final String OFFLOAD_DIRECTORY = "offload";
    private static final String SAVED_MODELS_DIRECTORY = "saved_models";
    private static final String VERSIONS_DIRECTORY = "versions";
    private static final String TOMBSTONE_SUFFIX = ".wait-for-deletion";
    private static final String RESTORATION_TEMPORARY_DIRECTORY = "restoration-tmp";
    private static final String USAGE_HEARTBEAT_FILENAME = "usage-heartbeat";
    private static final String OFFLOAD_REPORT_FILENAME = "offload-report.json";
    private static final String REVERT_REPORT_FILENAME = "revert-report.json";

    private OffloadLocalPaths() {
    }

    public static Path getOffloadStorageRoot() {
        // The base folder is made absolute and normalized, so every path derived from this root is
        // absolute.
        return DKUApp.getBaseFolderF().toPath().toAbsolutePath().normalize().resolve(OFFLOAD_DIRECTORY);
    }

    /**
     * For example, project P, saved model M and version 3 give
     * <base>/offload/saved_models/P/M/versions/3.
     */
    public static Path getVersionStorageRoot(FullModelId fmi) {
        return getOffloadStorageRoot()
                .resolve(SAVED_MODELS_DIRECTORY)
                .resolve(fmi.getSavedModelProjectKey())
                .resolve(fmi.getSavedModelID())
                .resolve(VERSIONS_DIRECTORY)
                .resolve(fmi.getSavedModelVersionID());
    }

    public static Path getRestorationTemporaryDirectory(FullModelId fmi) {
        return getVersionStorageRoot(fmi).resolve(RESTORATION_TEMPORARY_DIRECTORY);
    }

    public static Path getUsageHeartbeatPath(FullModelId fmi) {
        return getVersionStorageRoot(fmi).resolve(USAGE_HEARTBEAT_FILENAME);
    }

    public static Path getTempUsageHeartbeatPath(FullModelId fmi) {
        return getVersionStorageRoot(fmi).resolve(USAGE_HEARTBEAT_FILENAME + ".tmp");
    }

    public static Path getOffloadReportPath() {
        return getOffloadStorageRoot().resolve(OFFLOAD_REPORT_FILENAME);
    }

    public static Path getRevertReportPath() {
        return getOffloadStorageRoot().resolve(REVERT_REPORT_FILENAME);
    }

    /**
     * Appends the suffix to the given archive path, so "model.zip" maps to
     * "model.zip.wait-for-deletion" inside the version's storage root.
     */
    public static Path getTombstonePath(FullModelId fmi, String archivePath) {
        return getVersionStorageRoot(fmi).resolve(archivePath + TOMBSTONE_SUFFIX);
    }
}
