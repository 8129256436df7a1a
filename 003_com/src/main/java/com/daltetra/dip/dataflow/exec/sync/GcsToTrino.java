/*
 * Decides whether a GCS-to-Trino fast path is usable for a sync and supplies the per-partition GCS
 * location that the CloudToTrino base class reads from. setCompatible marks the status selectable,
 * then records a non-selectable error if the input is not GCS-equivalent, the output is not the
 * Trino meta, or the shared TrinoSupport checks reject the pair. getPartitionRootPath joins the
 * dataset's informational root path with the partition folder.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.GCSDatasetHandler;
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

public class GcsToTrino extends CloudToTrino<GCSDatasetHandler> {

    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status)
            throws IOException, DKUSecurityException {

        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);

        status.isSelectable = true;
        try {

            if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "GCS")) {
                throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Input dataset is not in GCS");
            }

            if (outputMeta != BuiltinSQLDatasets.TRINO_META) {
                throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Output dataset is not in Trino");
            }


            GCSConnection gcsConnection = (GCSConnection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(authCtx, inputDS, "GCS");
            // Further rules live in TrinoSupport; a TrinoCloudFastpathImpossibleException escaping
            // it is recorded in the status the same way as the local checks.
            TrinoSupport.setCompatible(authCtx, inputDS, outputDS, status, true);
        } catch (TrinoSupport.TrinoCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }

    }

    @Override
    protected String getPartitionRootPath(GCSDatasetHandler datasetHandler, Partition partition) throws DKUSecurityException, CodedException, IOException {
        String rootPath = datasetHandler.getInformationalRootPath();
        // Trailing slashes are stripped so the join below yields exactly one separator; for
        // example, root bucket/data// becomes bucket/data, and partition folder p1 then gives
        // bucket/data/p1.
        while (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String partitionPath;
        // A null or not-partitioned partition maps to the root plus a single slash; otherwise the
        // partition folder gets a leading slash if it lacks one.
        if (partition != null && !partition.isNP()) {
            partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, datasetHandler.getDataset().getPartitioningSchema());
            if (!partitionPath.startsWith("/")) {
                partitionPath = "/" + partitionPath;
            }
        } else {
            partitionPath = "/";
        }
        return rootPath + partitionPath;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.gcstotrino");
}
