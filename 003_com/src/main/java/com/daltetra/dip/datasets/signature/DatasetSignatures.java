/*
 * Computes hash strings that track whether a dataset or streaming endpoint has changed. Basic
 * signatures hash the serialized settings, optionally followed by a partition list, through the
 * SAFE hash format. Legacy variants hash pretty-printed JSON directly with MD5. Content signatures
 * look at the data instead: file-based datasets hash each file's path, size and modification time,
 * HTTP datasets use per-partition readiness hashes, and Labels datasets use their last update
 * time. Handlers are opened in try-with-resources so they are closed before returning, and cases
 * outside these branches yield null.
 */
package com.daltetra.dip.datasets.signature;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.dataflow.HashFunction;
import com.daltetra.dip.dataflow.TaggableObjectHashComputer;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HTTPDatasetHandler;
import com.daltetra.dip.datasets.labeling.LabelsDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DatasetSignatures {

    /**
     * Compute basic signature for dataset from its settings and the given partitions
     */
    public static String computeBasicSignature(Dataset dataset, List<String> partitions) {
        Objects.requireNonNull(dataset, "Cannot compute signature for null Dataset");

        String settings = TaggableObjectHashComputer.getJsonForHash(dataset.serialize(), HashFormat.SAFE);

        // A null partition list hashes the settings alone, while an empty list appends "---" with
        // nothing after it, so the two give different signatures. With ["a","b"] the hashed text
        // is the settings JSON followed by "---a-b".
        return HashFormat.SAFE.hash(settings + (partitions != null ? "---" + StringUtils.join(partitions, "-") : ""), HashFunction.MD5_HEX);
    }

    public static String computeBasicSignature(StreamingEndpoint streamingEndpoint) {
        Objects.requireNonNull(streamingEndpoint, "Cannot compute signature for null StreamingEndpoint");

        // There is no partition suffix here; the whole endpoint object is hashed in SAFE format.
        return TaggableObjectHashComputer.getHash(streamingEndpoint, HashFormat.SAFE, HashFunction.MD5_HEX);
    }

    public static String computeLegacyBasicSignature(Dataset dataset, List<String> partitions) {
        Objects.requireNonNull(dataset, "Cannot compute signature for null Dataset");

        SerializedDataset sd = dataset.serialize();
        // Raw mode is switched off and smartName is cleared on the serialized form so that neither
        // reaches the hashed text. The partition suffix then follows the same rule as
        // computeBasicSignature.
        sd.setAllFieldsToNonRawMode();
        sd.smartName = null;

        String result = JSON.pretty(sd);
        String pretty = SerializedDataset.toJSONAndFixupForDataQuality(result);

        return DigestUtils.md5Hex(pretty + (partitions != null ? "---" + StringUtils.join(partitions, "-") : ""));
    }

    public static String computeLegacyBasicSignature(StreamingEndpoint streamingEndpoint) {
        Objects.requireNonNull(streamingEndpoint, "Cannot compute signature for null StreamingEndpoint");

        // Plain MD5 of the pretty JSON of a deep copy of the endpoint, with no partition part.
        StreamingEndpoint se = (StreamingEndpoint) JSON.deepCopy(streamingEndpoint);
        String pretty = JSON.pretty(se);
        return DigestUtils.md5Hex(pretty);
    }

    public static String computeContentSignature(AuthCtx authCtx, Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (DatasetInspector.isFS(dataset)) {
            logger.info("Computing content signature on FS dataset");
            try (AbstractFSDatasetHandler fid =
                    (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                StringBuilder identifier = new StringBuilder();
                // The whole filesystem of the dataset is enumerated, ignoring partitioning.
                // Entries are appended without separators in enumeration order: a file a.csv of
                // size 120 modified at 5 adds "a.csv=120@5". Any added, removed, resized or
                // re-timestamped file changes the hash.
                for (FSPath p : fid.enumerateFilesystem()) {
                    identifier.append(p.path())
                            .append('=')
                            .append(p.getSize())
                            .append('@')
                            .append(p.getLastModified());
                }
                return DigestUtils.md5Hex(identifier.toString());
            }
        } else if ("HTTP".equals(dataset.getType())) {
            // An unpartitioned HTTP dataset returns the readiness hash of its single NP partition
            // unchanged, without rehashing.
            if (!dataset.getPartitioningSchema().isPartitioned()) {
                logger.info("Computing content signature on unpartitioned HTTP dataset");
                try (HTTPDatasetHandler hdh =
                             (HTTPDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    return hdh.getReadiness(Partition.newNP(), null).hash;
                }
            }

            BuiltinFSDatasets.HTTPDatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.HTTPDatasetConfig.class);
            // Partitioned HTTP datasets prefer the full configured partition list and fall back to
            // the preview partition. When neither is set, control falls through to the final null.
            if (!config.partitions.isEmpty()) {
                logger.info("Computing content signature on HTTP dataset with all partitions " + config.partitions);
                return computeContentSignature(authCtx, dataset, config.partitions);
            } else if (StringUtils.isNotBlank(config.previewPartition)) {
                logger.info("Computing content signature on HTTP dataset with preview partition " + config.previewPartition);
                return computeContentSignature(authCtx, dataset, Lists.newArrayList(config.previewPartition));
            }

        } else if ("Labels".equals(dataset.getType())) {

            logger.info("Computing content signature on Labels dataset");
            try (LabelsDatasetHandler dh = (LabelsDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                // The handler's last update value, as a string, is the signature; it is not
                // hashed.
                return String.valueOf(dh.getLastUpdate());
            }
        }

        return null;
    }

    public static String computeContentSignature(AuthCtx authCtx, StreamingEndpoint streamingEndpoint) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return null;
    }

    /**
     * @param partitions for FS datasets, null means no partition selection
     */
    public static String computeContentSignature(AuthCtx authCtx, Dataset dataset, List<String> partitions) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (DatasetInspector.isFS(dataset)) {
            try (AbstractFSDatasetHandler fid =
                    (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {

                InputFilter filter = new InputFilter();
                // Each identifier is parsed against the dataset's partitioning schema and added to
                // the filter. With null, the filter is left with no selected partitions.
                if (partitions != null) {
                    for (String p : partitions) {
                        filter.withSelectedPartition(PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), p));
                    }
                }

                StringBuilder identifier = new StringBuilder();
                // Only the files resolved for the filter are listed, and they are concatenated
                // with the same path=size@modified format as the two-argument overload.
                FilePartitioner.ResolvedFilesFilterResult files = fid.getRequiredFiles(filter);
                for (FSPath p : files.getAllPaths()) {
                    identifier.append(p.path())
                            .append('=')
                            .append(p.getSize())
                            .append('@')
                            .append(p.getLastModified());
                }
                return DigestUtils.md5Hex(identifier.toString());
            }
        } else if ("HTTP".equals(dataset.getType())) {
            try (HTTPDatasetHandler hdh =
                         (HTTPDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                // A single partition returns its readiness hash unchanged. Several partitions are
                // joined one hash per line and hashed again, so ["p1","p2"] hashes "h1\nh2\n" and
                // the order of the list matters.
                if (partitions.size() == 1) {
                    return hdh.getReadiness(PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partitions.get(0)), null).hash;
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (String partition : partitions) {
                        sb.append(hdh.getReadiness(PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition), null).hash)
                          .append('\n');
                    }
                    return DigestUtils.md5Hex(sb.toString());
                }
            }
        }

        return null;
    }

    /**
     * Logger category "dku.sampling"; only the two-argument dataset overload writes to it.
     */
    private static Logger logger = Logger.getLogger("dku.sampling");
}
