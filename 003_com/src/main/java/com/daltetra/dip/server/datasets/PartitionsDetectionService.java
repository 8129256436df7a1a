/*
 * Reports how a dataset's files or partitions fall under its partitioning scheme. For file-based
 * datasets it groups files into partitions under the configured scheme and, on request, under a
 * detected one (from Delta metadata, else inferred from file paths), then lists the files that
 * neither scheme matched. Custom Python or Java datasets get only their partition ids, and Iceberg
 * datasets get a connection check plus the table's own partitioning. Detection writes the detected
 * scheme into the Dataset passed in, so callers see it changed. Every handler is opened with
 * try-with-resources.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetMeta;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetMeta;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractHDFSableDatasetHandler;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.fs.FileFormatDatasetTestHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetTestHandler;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FileBucket;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.FilePartitioningDetector;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class PartitionsDetectionService {
    /**
     * configuredSchemeContent stays null when no scheme is configured; the detected fields stay
     * unset unless detection ran and found a scheme.
     */
    public static class FilePartitioningTestResult{
        public List<String> unmatchedFilesPaths = new ArrayList<>();
        public Map<String, PartitionContent> configuredSchemeContent;
        public boolean didDetectScheme;
        public PartitioningScheme detectedScheme;
        public Map<String, PartitionContent> detectedSchemeContent;
    }

    /**
     * buckets counts FileBuckets, while nbFiles and totalSize cover every path across all buckets
     * of the partition.
     */
    public static class PartitionContent{
        public String id;
        public int buckets;
        public int nbFiles;
        public long totalSize;
        public List<String> filePaths = new ArrayList<>();
    }

    public FilePartitioningTestResult testFilePartitioning(AuthCtx authCtx, Dataset dataset, boolean doDetection) throws Exception {
        // Precondition: the dataset's meta must be filesystem-like, otherwise
        // DSSInternalErrorException.
        if (DatasetHandlerFactory.getMeta(dataset).isFS()) {
            FSLikeDatasetTestHandler.FSLikeDatasetTestResult test;
            // Detect formats, keeping the dataset's own format type
            try (FileFormatDatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, FileFormatDatasetTestHandler.class)) {

                // detectFormats may change the dataset's format type; saving and restoring it
                // keeps the later partition listing on the dataset's own format.
                String datasetFormatType = dataset.getFormatType();
                test = testHandler.detectFormats(authCtx);
                dataset.setFormatType(datasetFormatType);
            }

            // A connection failure is raised as IllegalArgumentException carrying the detailed
            // error message.
            if(!test.connectionOK) {
                throw new IllegalArgumentException("Can't connect: " + test.connectionError.detailedMessage);
            } else {
                if ("HTTP".equals(dataset.getType())) { // No partition listing for HTTP datasets
                    // HTTP datasets get an empty result: null contents, no unmatched files,
                    // detection flag false.
                    return new FilePartitioningTestResult();
                }

                try (AbstractFSDatasetHandler handler = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    FilePartitioningTestResult result = new FilePartitioningTestResult();

                    // Shared by the configured and the detected listings, so a file matched by
                    // either one is not reported as unmatched.
                    Set<String> matchedFilePaths =new HashSet<>();
                    if (dataset.getPartitioningSchema() != null) {

                        result.configuredSchemeContent = new HashMap<>();

                        // A listing failure is only logged, leaving configuredSchemeContent
                        // holding whatever partitions were gathered before it.
                        try {
                        for (FilePartition fp : FilePartitioner.listPartitions(authCtx, dataset)) {
                            PartitionContent out = new PartitionContent();
                            out.id = fp.id();
                            out.buckets = (int) fp.buckets.size();

                            // For example, a partition with two buckets holding files of 10 and 5
                            // bytes and one of 3 bytes gives buckets 2, nbFiles 3, totalSize 18.
                            for (FileBucket fb : fp.buckets) {
                                for (FSPath path : fb.paths) {
                                    out.nbFiles++;
                                    out.totalSize += path.getSize();
                                    out.filePaths.add(path.path());
                                    matchedFilePaths.add(path.path());
                                }
                            }
                            // Keyed by partition id, so a repeated id would replace the earlier
                            // entry.
                            result.configuredSchemeContent.put(out.id, out);
                        }
                        } catch (DataStoreIOException e) {
                            logger.warn("Could not list current partitions:" + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }

                    if (doDetection) {
                        // Set before any attempt, so it stays true even if no scheme is found or
                        // detection throws DataStoreIOException.
                        result.didDetectScheme = true;
                        try {
                            PartitioningScheme detectedScheme = null;
                            // For Delta datasets on HDFS-capable handlers, the scheme comes from
                            // Delta metadata first; any exception there falls back to path
                            // inspection.
                            if (handler instanceof AbstractHDFSableDatasetHandler
                                    && DeltaFormat.META.getType().equals(dataset.getFormatType())) {
                                try {
                                    detectedScheme = ((AbstractHDFSableDatasetHandler) handler).getDeltaPartitioning();
                                } catch (Exception e) {
                                    logger.warn(
                                            "Unable to get partitioning directly from Delta metadata, inspecting file paths",
                                            e);
                                }
                            }
                            if (detectedScheme == null) {
                                // Also used when Delta metadata gave null; a null result here
                                // means no scheme was found and no detected fields are set.
                                detectedScheme = FilePartitioningDetector.autodetect(authCtx, dataset);
                            }

                            if (detectedScheme != null) {
                                result.detectedScheme = detectedScheme;
                                result.detectedSchemeContent = new HashMap<>();
                                // The caller's dataset now carries the detected scheme, which is
                                // what makes listPartitions group by it.
                                dataset.setPartitioningScheme(detectedScheme);
                                for (FilePartition fp : FilePartitioner.listPartitions(authCtx, dataset)) {
                                    PartitionContent out = new PartitionContent();
                                    out.id = fp.id();
                                    out.buckets = (int) fp.buckets.size();

                                    for (FileBucket fb : fp.buckets) {
                                        for (FSPath path : fb.paths) {
                                            out.nbFiles++;
                                            out.totalSize += path.getSize();
                                            out.filePaths.add(path.path());
                                            matchedFilePaths.add(path.path());
                                        }
                                    }
                                    result.detectedSchemeContent.put(out.id, out);
                                }
                            }
                        } catch (DataStoreIOException e) {
                            // A DataStoreIOException during detection leaves detectedScheme and
                            // detectedSchemeContent as far as they got.
                            logger.warn("Trying to detect partitioning on an empty dataset?" , e);
                        }
                    }
                    try {
                        // Every file on the dataset's filesystem that no listed partition
                        // contained is unmatched; with no configured scheme and no detection,
                        // every file ends up here.
                        for (FSPath path : handler.enumerateFilesystem()) {
                            if (!matchedFilePaths.contains(path.path())) {
                                result.unmatchedFilesPaths.add(path.path());
                            }
                        }
                    } catch (DataStoreIOException e) {
                        // An enumeration failure leaves the unmatched list partly filled instead
                        // of failing the test.
                        logger.warn("Trying to detect partitioning on an empty dataset?" , e);
                    }
                    return result;
                }
            }

        } else {
            throw new DSSInternalErrorException("Can't test file partitioning on dataset " + dataset.getName() + ": not FS-like");
        }
    }

    /**
     * Only custom Python or Java datasets are accepted; any other meta raises
     * IllegalArgumentException.
     */
    public FilePartitioningTestResult testGeneralPartitioning(AuthCtx authCtx, Dataset dataset) throws Exception {
        DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(dataset);
        if (meta instanceof CustomPythonDatasetMeta || meta instanceof CustomJavaDatasetMeta) {
            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
                // Spring dependencies are wired into the handler before it lists partitions.
                SpringUtils.getInstance().autowire(datasetHandler);
                FilePartitioningTestResult result = new FilePartitioningTestResult();
                result.configuredSchemeContent = Maps.newHashMap();
                for (Partition partition : datasetHandler.listPartitions()) {
                    // Only ids are filled; each PartitionContent keeps zero counts and an empty
                    // path list.
                    result.configuredSchemeContent.put(partition.id(), new PartitionContent());
                }
                return result;
            }
        } else {
            throw new IllegalArgumentException("Can't test file partitioning on dataset " + dataset.getName() + " : wrong type");
        }
    }

    public static class IcebergPartitioningTestResult{
        public boolean didDetectScheme;
        public PartitioningScheme detectedScheme;
    }

    public IcebergPartitioningTestResult testIcebergPartitioning(AuthCtx authCtx, Dataset dataset, boolean doDetection) throws Exception {
        // Matched by equality with the single Iceberg meta instance; other datasets raise
        // DSSInternalErrorException.
        if (DatasetHandlerFactory.getMeta(dataset).equals(IcebergDatasetMeta.INSTANCE)) {
            IcebergDatasetTestHandler.TestResult test;
            // The test handler is closed before the connection result is checked.
            try (IcebergDatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, IcebergDatasetTestHandler.class)) {
                //poor man's validation
                test = testHandler.test(false, false, 0);
            }

            if(!test.connectionOk) {
                // As with file datasets, a failed connection becomes IllegalArgumentException with
                // the detailed message.
                throw new IllegalArgumentException("Can't connect: " + test.connectionError.detailedMessage);
            } else {
                try (IcebergDatasetHandler handler = (IcebergDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    IcebergPartitioningTestResult result = new IcebergPartitioningTestResult();

                    if (dataset.getPartitioningSchema() != null) {
                        //TODO handle result.configuredSchemeContent
                    }

                    if (doDetection) {
                        // The flag is set even if the handler reports no partitioning.
                        result.didDetectScheme = true;
                        result.detectedScheme = handler.getIcebergPartitioning();
                    }
                    return result;
                }
            }
        } else {
            throw new DSSInternalErrorException("Can't test iceberg partitioning on dataset " + dataset.getName() + ": not iceberg");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets");
}
