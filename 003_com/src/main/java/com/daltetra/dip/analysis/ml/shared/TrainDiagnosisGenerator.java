/*
 * Packages a training diagnosis for an analysis model as a zip written to the given stream.
 * generateDiagnosis gathers the session folder and the model's preprocessing folders, model
 * folders and split files. When the model is a partitioned base model, it also gathers those of
 * its partitions. Entries are stored with paths relative to the task's data folder. Folders are
 * filtered by the suffix predicate built in the constructor and by the shared config-file pattern.
 * Two text listings, of the session and split folders, are produced by running a system command.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TrainDiagnosisGenerator {

    /**
     * A file is left out when its name ends with any of these suffixes. ".csv" does not match
     * "train.csv.gz", which is why the compressed variants are listed separately.
     */
    public static final ImmutableSet<String> EXCLUDED_PATH_SUFFIXES = ImmutableSet.of("dss_pipeline_model.gz", ".csv", ".csv.gz",
            ".pkl", ".pkl.gz", ".h5", ".keras",
            "forecasts.json", "forecasts.json.gz",
            "secret.yaml", ".pem",
            "remote-run-env-def.json",
            "model.dss");

    private final AuthCtx authCtx;
    private final Predicate<String> pathPredicate;

    public TrainDiagnosisGenerator(AuthCtx authCtx) {
        this.authCtx = authCtx;
        pathPredicate = filename -> {
            return EXCLUDED_PATH_SUFFIXES.stream().noneMatch(filename::endsWith);
        };
    }

    public void generateDiagnosis(FullModelId fmi, boolean includeTrainingData, OutputStream outputStream) throws IOException, InterruptedException {
        // Guava's checkArgument throws IllegalArgumentException for any other model type.
        Preconditions.checkArgument(fmi.getType() == FullModelId.Type.ANALYSIS, "Model diagnoses are only supported for ANALYSIS models.");

        // Sets drop duplicate folders and files gathered from the base model and its partitions.
        Set<File> preprocessingFolders = new HashSet<>();
        Set<File> modelFolders = new HashSet<>();
        Set<File> splitFiles = new HashSet<>();

        // Recover normal model folders
        preprocessingFolders.add(fmi.getPreprocessingFolder());
        modelFolders.add(fmi.getModelFolder());
        splitFiles.addAll(extractRequestedSplitFiles(fmi, includeTrainingData));

        if (fmi.isPartitionedBaseModel()) {
            // Recover partitions folders
            Set<FullModelId> partitionFmis = StratifiedModelUtils.fetchPartitionFmis(fmi);
            for (FullModelId partitionFmi : partitionFmis) {
                File preprocessingFolder = partitionFmi.getPreprocessingFolder();
                // A partition without a preprocessing folder is skipped entirely. A missing model
                // folder is simply left out, while the partition's split files are still
                // collected.
                if (preprocessingFolder.exists()) {
                    preprocessingFolders.add(preprocessingFolder);
                    File modelFolder = partitionFmi.getModelFolder();
                    if (modelFolder.exists())
                        modelFolders.add(modelFolder);
                    splitFiles.addAll(extractRequestedSplitFiles(partitionFmi, includeTrainingData));
                }
            }
        }

        // Zip entry names are taken relative to this folder.
        Path basePath = fmi.getTaskLoc().getDataFolder().toPath();

        // The builder is closed when the block ends, including when adding an entry throws.
        try (ZipUnzipDir.ZipBuilderWithBasePath zipBuilder = ZipUnzipDir.zipBuilder(new BufferedOutputStream(outputStream), basePath)) {
            ZipUnzipDir.FileInputStreamProvider fisp = new ZipUnzipDir.DefaultFileInputStreamProvider();
            Pattern configFilesExclude = DiagConfigRedactionUtils.configFilesExclude;
            zipBuilder.addDirectoryFromBasePath(fmi.getSessionFolder(), false, pathPredicate, configFilesExclude, fisp);
            zipBuilder.addDirectoriesFromBasePath(preprocessingFolders, false, pathPredicate, configFilesExclude, fisp);
            zipBuilder.addDirectoriesFromBasePath(modelFolders, false, pathPredicate, configFilesExclude, fisp);
            // Split files are added without being given the suffix predicate or the config
            // pattern.
            zipBuilder.addFilesFromBasePath(splitFiles);
            zipBuilder.addFile("session_listing.txt", recursiveDirListing(fmi.getSessionFolder()));
            zipBuilder.addFile("splits_listing.txt", recursiveDirListing(fmi.getSplitFolder()));
        }
    }

    /**
     * Returns an empty set when the model has no split description file on disk. Otherwise it
     * returns the description file, plus one split file per non-empty split path when
     * includeTrainingData is set.
     */
    private static Set<File> extractRequestedSplitFiles(FullModelId fmi, boolean includeTrainingData) throws IOException {
        File splitDescFile = fmi.getSplitDescFile();
        if (splitDescFile != null && splitDescFile.exists()) {
            Set<File> splitFiles = new HashSet<>();
            splitFiles.add(splitDescFile);
            if (includeTrainingData) {
                Set<File> splitDataFiles = fmi.getSplitDesc().getNonEmptySplitPaths().stream().map(fmi::getSplitFile).collect(Collectors.toSet());
                splitFiles.addAll(splitDataFiles);
            }
            return splitFiles;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Runs a recursive listing inside rootDir: "dir /s /q" on Windows and "find . -ls" elsewhere.
     * The whole output is buffered in memory and returned as a stream.
     */
    private static InputStream recursiveDirListing(File rootDir) throws IOException, InterruptedException {
        final ProcessBuilder processBuilder;
        if (DKUtils.isOsWindows()) {
            processBuilder = new ProcessBuilder("cmd.exe", "/c", "dir", "/s", "/q");
        } else {
            processBuilder = new ProcessBuilder("find", ".", "-ls");
        }
        processBuilder.directory(rootDir);
        byte[] output = DKUtils.execAndGetOutput(processBuilder);
        return new ByteArrayInputStream(output);
    }
}
