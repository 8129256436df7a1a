/*
 * Output for writing to a TreasureData dataset in table mode. The constructor checks the schema
 * and the mode. It then turns the target partition into one string cell per partitioning
 * dimension. getWriter passes these cells, the partition and a connection share to
 * TreasureDataSQLTableOutputWriter. A share set through shareSQLConnection before getWriter is
 * reused; otherwise each getWriter call creates a new share from the handler's connection data.
 */
package com.daltetra.dip.datasets.sql.treasuredata;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.CanShareSQLConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TreasureDataSQLTableOutput implements Output, CanShareSQLConnection {

    public TreasureDataSQLTableOutput(AbstractSQLTableDatasetHandler handler, Partition targetPartition, WarningsContext warningsContext) {
        Dataset dataset = handler.getDataset();
        assert DatasetInspector.isTreasureData(dataset.getType());

        // The schema is needed below to find the partition column types.
        if (dataset.getSchema() == null) {
            throw ErrorContext.iaef("Cannot write to a TreasureDataSQLTable dataset with no schema: %s", dataset.getName());
        }

        String datasetMode = handler.getResolvedAbstractConfig().mode;
        // Query-mode datasets cannot be written. A null mode also fails here, because the
        // comparison is against "table".
        if (!"table".equals(datasetMode)) {
            throw ErrorContext.iaef("Cannot write to a TreasureData dataset in '%s' mode: %s", datasetMode, dataset.getName());
        }

        this.handler = handler;
        this.targetPartition = targetPartition;
        this.warningsContext = warningsContext;

        // With a null target partition no dimension cells are built, and rows carry only their own
        // columns.
        if (targetPartition != null) {
            assert targetPartition.getScheme() == null || targetPartition.getScheme().equals(dataset.getPartitioningSchema());

            // Every dimension of the schema gets a cell, in the schema's order. A dimension that
            // the partition does not set gets a cell with a null value.
            for (String dimensionName : dataset.getPartitioningSchema().getDimensionNames()) {
                DimensionValue dimensionValue = targetPartition.getDimensionValues().get(dimensionName);
                if (dimensionValue == null) {
                    this.dimensionValues.add(RowData.Cell.primitive(dimensionName, null, Type.STRING));
                } else {
                    SchemaColumn partitionColumn = dataset.getSchema().getColumn(dimensionName);
                    // A dimension with a value but no matching schema column is a configuration
                    // error, raised with the invalid-config code.
                    if (partitionColumn == null) {
                        String error = String.format("Dataset '%s' does not contain the partitioning column: %s", dataset.getName(), dimensionName);
                        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, error);
                    }
                    Type partitionColumnType = partitionColumn.getType();
                    // The value is formatted according to the column's type, but the cell is
                    // always tagged STRING. For example, a date dimension keeps its formatted text
                    // rather than a date type.
                    String value = ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumnType);
                    this.dimensionValues.add(RowData.Cell.primitive(dimensionName, value, Type.STRING));
                }
            }
        }
    }

    @Override
    public void shareSQLConnection(SQLConnectionShare connShare) {
        this.connShare = connShare;
    }

    @Override
    public OutputWriter getWriter(WriteMode mode) throws IOException, DKUSecurityException {
        // Without a shared connection, each call creates a fresh share, so two writers from this
        // output do not share one.
        SQLConnectionShare connShareToUse = connShare == null ? new SQLConnectionShare(handler.getConnectionData()) : connShare;
        return new TreasureDataSQLTableOutputWriter(handler, warningsContext, mode, connShareToUse, targetPartition, dimensionValues);
    }

    private final AbstractSQLTableDatasetHandler handler;
    private final Partition targetPartition;
    private final WarningsContext warningsContext;
    /**
     * Filled once by the constructor and handed to every writer, so writers must not depend on
     * getting a separate list.
     */
    private final List<RowData.Cell> dimensionValues = new ArrayList<>();
    private SQLConnectionShare connShare;

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql.treasuredata");
}
