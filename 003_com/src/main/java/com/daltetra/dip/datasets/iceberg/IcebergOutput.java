/*
 * An Output that writes to an Iceberg dataset. When asked for a writer, it loads the table,
 * creating it first if needed for the write mode and target partition. It then passes the table,
 * column name translations, the snapshot mode for overwrites, the handler's action runner and the
 * connection's case sensitivity to a new IcebergOutputWriter.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.iceberg.Table;

import java.io.IOException;
import java.util.Map;

public class IcebergOutput implements Output {
    private final IcebergDatasetHandler datasetHandler;
    private final Dataset dataset;
    private final int targetSplit;
    private final int resplitFactor;
    private final Partition targetPartition;
    private final WarningsContext warningsContext;

    public IcebergOutput(IcebergDatasetHandler datasetHandler, Dataset dataset, int targetSplit, int resplitFactor, Partition targetPartition, WarningsContext warningsContext) {
        this.datasetHandler = datasetHandler;
        this.dataset = dataset;
        this.targetSplit = targetSplit;
        // A non-positive resplit factor is stored as 1; for example, 0 becomes 1.
        this.resplitFactor = resplitFactor <= 0 ? 1 : resplitFactor;
        this.targetPartition = targetPartition;
        this.warningsContext = warningsContext;
    }

    @Override
    public OutputWriter getWriter(WriteMode writeMode) throws IOException, DKUSecurityException, InterruptedException, CodedException {
        // The table is loaded or created each time a writer is requested, using the requested
        // write mode and the target partition.
        Table table = datasetHandler.loadTableCreateIfNeeded(writeMode, targetPartition);
        Map<String, String> columnNameTranslations = IcebergUtils.getColumnNameTranslations(datasetHandler, dataset);
        return new IcebergOutputWriter(table, columnNameTranslations, targetSplit, targetPartition, datasetHandler.overwriteUsesNewSnapshot(writeMode), datasetHandler.getIcebergActionRunner(), datasetHandler.getConnection().isCaseInsensitive());
    }
}
