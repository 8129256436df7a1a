/*
 * Prepares the source paths for a sync out of blob-like storage. createInputFSPaths keeps the root
 * of a single-file dataset as it is. For other datasets it cleanses the root, and when the input
 * is partitioned or has file selection rules other than ALL, it lists the chosen files without
 * their leading slash and splits them into chunks of at most maxFiles. createSpecifiedFilesList
 * turns one such chunk into a quoted, comma-separated string, and callers read the package-private
 * fields of InputFSPaths.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CloudFileListingSupport {
    private CloudFileListingSupport() {}

    /**
     * Partitioning is checked first, so a partitioned input is enumerated whatever its rules. Null
     * rules count the same as ALL.
     */
    private static boolean needToEnumerateFiles(PartitioningScheme inputPartitionSchema, FilesSelectionRules selectionRules) {
        if (inputPartitionSchema.isPartitioned()) {
            logger.info("Input dataset is partitioned, adding all paths in partition");
            return true;
        }
        if (selectionRules == null || selectionRules.mode == FilesSelectionRules.Mode.ALL) {
            return false;
        }
        logger.info("Input dataset has file selection rules specified (i.e. not ALL), adding all included paths");
        return true;
    }

    /**
     * Each path is wrapped in single quotes, with any quote inside it doubled. For example ["a",
     * "b'c"] gives 'a', 'b''c', and an empty list gives an empty string.
     */
    public static String createSpecifiedFilesList(List<String> filePaths) {
        return filePaths.stream()
                .map(p -> "'" + p.replace("'", "''") + "'")
                .collect(Collectors.joining(", "));
    }

    /**
     * rootPath is set on every path through createInputFSPaths. The flag stays false and the chunk
     * list stays empty unless files were enumerated.
     */
    public static class InputFSPaths {
        String rootPath;
        boolean useChunkedFilePaths = false;
        List<List<String>> chunkedFilePaths = new ArrayList<>();
    }

    public static InputFSPaths createInputFSPaths(
            BlobLikeDatasetHandler<?> blobHandler,
            String rootPath,
            Dataset inputDS,
            List<Partition> inputPartitions,
            AuthCtx authCtx,
            int maxFiles) throws Exception {
        InputFSPaths inputFSPaths = new InputFSPaths();
        logger.info("Original blob root path is: " + rootPath);
        // A single-file dataset keeps its root path unchanged, and no files are enumerated for it.
        if (blobHandler.isSingleFile()) {
            logger.info("Input dataset is a single path file, using original root path: " + rootPath);
            inputFSPaths.rootPath = rootPath;
        } else {
            // so that blob storage paths are cleansed
            rootPath = PathUtils.slashes(rootPath, null, true,
                                               false, 
                                               null);
            logger.info("Cleansed blob root path is: " + rootPath);
            inputFSPaths.rootPath = rootPath;

            List<String> allFilePaths = new ArrayList<>();
            // When this is false, only the cleansed root is returned, so the whole root is meant
            // to be copied.
            if (needToEnumerateFiles(inputDS.getPartitioningSchema(), blobHandler.getEnumerationSettings().selectionRules)) {
                FilePartitioner.ResolvedFilesFilterResult filesFilterResult = FSSubgraphHelper.getInputFiles(authCtx, inputPartitions, inputDS);
                for (FSPath fsPath : filesFilterResult.getAllPaths()) {
                    String strippedFilePath = PathUtils.stripLeadingSlash(fsPath.path());
                    allFilePaths.add(strippedFilePath);
                }
                allFilePaths.stream()
                    .limit(10)
                    .forEach(path -> logger.info("Included " + path + " file to copy"));
                if (allFilePaths.size() > 10) {
                    logger.info("Only printing first 10 files to copy");
                }
                logger.info("Specified " + allFilePaths.size() + " file(s) to copy");

                // The chunks are consecutive sublists: 25 files with maxFiles 10 give chunks of
                // 10, 10 and 5. maxFiles must be positive, or Guava throws
                // IllegalArgumentException. An empty listing gives zero chunks, yet the flag is
                // still set.
                inputFSPaths.chunkedFilePaths = Lists.partition(allFilePaths, maxFiles);
                inputFSPaths.useChunkedFilePaths = true;
                logger.info("Split files list in " + inputFSPaths.chunkedFilePaths.size() + " chunks(s) to copy");
            }
        }

        return inputFSPaths;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.cloudsupport");
}
