/*
 * Decides whether a sync from an Azure dataset into a Trino dataset can use the cloud fast path,
 * and gives the shared cloud-to-Trino logic the ABFS-form root path of each partition.
 * setCompatible marks the recipe status selectable and then downgrades it with an error message
 * when the input is not Azure-equivalent or the output is not Trino. Otherwise it hands over to
 * TrinoSupport.setCompatible. getPartitionRootPath joins the dataset root, stripped of trailing
 * slashes, with the partition's folder path.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class AzureToTrino extends CloudToTrino<AzureBlobDatasetHandler> {

    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?,?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        // Selectable is set first so that only a failed check, reported through
        // TrinoCloudFastpathImpossibleException, turns it off with the exception's message.
        status.isSelectable = true;
        try {
            if (!(new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "Azure"))) {
                throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Input dataset is not in Azure");
            }
            if (outputMeta == BuiltinSQLDatasets.TRINO_META) {
                AzureConnection azureConnection = (AzureConnection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(authCtx, inputDS, "Azure");
                TrinoSupport.setCompatible(authCtx, inputDS, outputDS, status, true);
            } else {
                throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Output dataset is not in Trino");
            }
        } catch (TrinoSupport.TrinoCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    protected String getPartitionRootPath(AzureBlobDatasetHandler datasetHandler, Partition partition) throws DKUSecurityException, CodedException, IOException {
        // The root is always taken in ABFS form, whatever HDFS interface the dataset is configured
        // with.
        String rootPath = datasetHandler.getFullyQualifiedRootPath(AzureBlobDatasetHandler.HDFSInterface.ABFS);
        // Trailing slashes are stripped so the join below gives exactly one separator, e.g. root
        // "data//" and folder "p=1" give "data/p=1".
        while (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String partitionPath;
        // Unpartitioned datasets, or a null partition, resolve to the root followed by a single
        // "/".
        if (partition == null || partition.isNP()) {
            partitionPath = "/";
        } else {
            partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, datasetHandler.getDataset().getPartitioningSchema());
            // A leading slash is added when the partition folder lacks one, since the root no
            // longer ends with a slash.
            if (!partitionPath.startsWith("/")) {
                partitionPath = "/" + partitionPath;
            }
        }

        return rootPath + partitionPath;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.azuretotrino");
}
