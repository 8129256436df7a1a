/*
 * Prepares and finishes "fast path" dataset access for code-based recipes.
 * completeSqlAutoFastPathWrite completes a prepared auto-fast-path write into a SQL-table dataset
 * and passes a virtual dataset to the output it builds. prepareFastPathLocationInfo first readies
 * the write target when the usage is a write: it prepares the SQL table, or clears the FS
 * partition on overwrite. For any usage it then returns the location info computed by
 * CodeBasedRecipeDatasetInfoHelper. Each call opens its own dataset handler and closes it with
 * try-with-resources.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathOutput;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DatasetFastPathService {
    /**
     * partition is a partition identifier used only when the dataset is partitioned; writeMode
     * must be the exact name of an Output.WriteMode constant, or valueOf throws
     * IllegalArgumentException. A dataset that is not SQL-table based only produces a warning, not
     * an error.
     */
    public void completeSqlAutoFastPathWrite(AuthCtx authCtx, Dataset dataset,
                                      Dataset virtualDataset,
                                      String partition,
                                      String writeMode) throws Exception {
        logger.info("Complete SQL auto-fast-path write " + dataset.getFullName());
        try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
            if (datasetHandler instanceof AbstractSQLTableDatasetHandler) {
                AbstractSQLTableDatasetHandler stdh = (AbstractSQLTableDatasetHandler) datasetHandler;

                PartitioningScheme partitioningSchema = dataset.getPartitioningSchema();
                // For an unpartitioned dataset the partition argument is ignored and the write
                // targets the non-partitioned partition.
                Partition targetPartition = partitioningSchema.isPartitioned() ? PartitionFactory.fromIdentifier(partitioningSchema, partition) : Partition.newNP();

                SQLViaCloudAutoFastPathOutput fp =
                        new SQLViaCloudAutoFastPathOutput(authCtx, stdh, dataset, targetPartition,
                                new WarningsContext(), virtualDataset);
                fp.completePreparedAutoFastPathWrite(Output.WriteMode.valueOf(writeMode));
            } else {
                logger.warnV("Dataset %s not a SQL-table based dataset", dataset.getFullName());
            }
        }
    }

    /**
     * For writes, partitionIds may hold at most one id, and exactly one if the dataset is
     * partitioned; for an unpartitioned write a single id is accepted but ignored. Non-write
     * usages skip all checks and preparation.
     */
    public CodeBasedRecipeDatasetInfoHelper.DatasetFastPathLocationInfo prepareFastPathLocationInfo(
            AuthCtx authCtx,
            Dataset dataset,
            CodeBasedRecipeDatasetInfoHelper.FastPathUsage fastPathUsage, List<String> partitionIds,
            Output.WriteMode writeMode) throws Exception {
        // For writes, prepare the output (SQL table or FS partition) before computing the location
        if (fastPathUsage == CodeBasedRecipeDatasetInfoHelper.FastPathUsage.WRITE) {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            // Example: ["p1"] on a partitioned dataset builds the write partition from "p1"; [] on
            // a partitioned dataset throws "Too few"; ["a","b"] throws "Too many" whether or not
            // the dataset is partitioned.
            if (partitionIds.size() > 1) {
                throw new IllegalArgumentException("Too many partitions for a write");
            }
            if (scheme.isPartitioned() && partitionIds.isEmpty()) {
                throw new IllegalArgumentException("Too few partitions for a write");
            }

            Partition writePartition;
            if (scheme.isPartitioned()) {
                writePartition = PartitionFactory.fromIdentifier(scheme, partitionIds.get(0));
            } else {
                writePartition = Partition.newNP();
            }

            try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
                if (handler instanceof AbstractSQLTableDatasetHandler) {
                    logger.info("Prepare output SQL table");
                    AbstractSQLTableDatasetHandler sqlDatasetHandler = (AbstractSQLTableDatasetHandler) handler;
                    InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                    sqlDatasetHandler.prepareSqlTableForWrite(authCtx, writePartition, writeMode, messages);
                } else if (handler instanceof AbstractFSDatasetHandler) {
                    logger.info("Prepare output FS dataset");
                    // FS datasets get no table preparation; only OVERWRITE clears the target
                    // partition, so other write modes keep the data already there.
                    if (writeMode == Output.WriteMode.OVERWRITE) {
                        handler.clearPartitions(List.of(writePartition));
                    }
                } else {
                    // Other handler types only log a warning, and the location info is still
                    // computed below.
                    logger.warnV("Dataset %s not a SQL-table based dataset", dataset.getFullName());
                }
            }
        }

        // compute location info
        return new CodeBasedRecipeDatasetInfoHelper().getDatasetFastPathLocationInfo_NT(authCtx, dataset, fastPathUsage, partitionIds);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets");
}
