/*
 * Decides whether a Trino-to-S3 sync may use the Trino fast path, and gives the S3 folder that the
 * shared export in TrinoToCloud writes into. setCompatible only adjusts the engine status before
 * execution. getPartitionRootPath is called during run, when TrinoToCloud creates the external
 * table over the output location.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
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

public class TrinoToS3 extends TrinoToCloud<S3DatasetHandler> {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.trinotos3");

    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        // The status starts as selectable. Each failed check below throws the fastpath exception,
        // and the catch turns it into a non-selectable ERROR status with that exception's message.
        // IOException and security exceptions propagate with the flag still true.
        status.isSelectable = true;

        try {
            // The output check runs first, so when both checks fail the status reports only the
            // output message.
            if (!new FastPathDatasetTypeStraightener().isEquivalentTo(outputDS, "S3")) {
                throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Output dataset is not in S3");
            }
            if (inputMeta != BuiltinSQLDatasets.TRINO_META) {
                throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Input dataset is not in Trino");
            }

            // The cast throws ClassCastException if the resolved connection is not an
            // EC2Connection, and the catch below does not handle it.
            EC2Connection ec2Connection = (EC2Connection) new FastPathDatasetTypeStraightener()
                    .getMandatoryConnectionUnsafeUnexpanded(authCtx, outputDS, "S3");

            TrinoSupport.setCompatible(authCtx, outputDS, inputDS, status, false);
        } catch (TrinoSupport.TrinoCloudFastpathImpossibleException e) {
            // if the necessary dependencies for Trino to S3 have not been met by the user, mark the output dataset as non-selectable.
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    protected String getPartitionRootPath(S3DatasetHandler datasetHandler, Partition partition) throws DKUSecurityException, CodedException, IOException {
        String rootPath = datasetHandler.getInformationalRootPath();
        rootPath = rootPath.replace("s3://", "s3a://");
        // Stripping trailing slashes leaves exactly one separator before the partition folder. A
        // root "root//" with partition folder "p1" gives "root/p1", and a null or NP partition
        // gives "root/".
        while (rootPath.endsWith("/")){
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String partitionPath;
        if (partition != null && !partition.isNP()) {
            partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, datasetHandler.getDataset().getPartitioningSchema());
            if(!partitionPath.startsWith("/")){
                partitionPath = "/" + partitionPath;
            }
        } else {
            partitionPath = "/";
        }

        return rootPath + partitionPath;
    }

}
