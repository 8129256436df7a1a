package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.queries.ExpressionUtils;

/**
 * Encapsulate all the data and methods relative to the decision of copying the input partition to a subset of the vertica partition 
 */
public class VerticaPartitionConfig {

    /**
     * All four fields are null or false when the output dataset has no partitioning.
     */
    public final String keyColumn;
    public final Partition outKey;
    public final String partitionValue;
    public final boolean partitioned;
    
    /**
     * Only the first partitioning dimension is used. When the dataset is partitioned,
     * outputPartition must be non-null, because its dimension values are read directly.
     */
    public VerticaPartitionConfig(Dataset outputDS, Partition outputPartition) {
        // Get the partition column
        if(outputDS.getPartitioningSchema() == null || !outputDS.getPartitioningSchema().isPartitioned()) {
            keyColumn = null;
            outKey = null;
            partitionValue = null;
            partitioned = false;
        } else {
            keyColumn = outputDS.getPartitioningSchema().getDimensionNames().get(0);
            outKey = computeVerticaPartitionKey(outputPartition);
            partitionValue = computePartitionValue(outputDS, outputPartition, keyColumn);
            partitioned = true;
        }
    }

    private Partition computeVerticaPartitionKey(Partition targetPartition) {
    	//Code smell, this method substantially does nothing and logs nothing.
        targetPartition.getScheme().getSingleDimension();
        return targetPartition;
    }
    
    /**
     * Compute the string value of the output partition for the given partitioning column,
     * or null if the partition has no value for it
     */
    private String computePartitionValue(Dataset outputDS, Partition outputPartition, String singlePartitionColumn) {
        // A partition without a value for the column yields a null partitionValue while
        // partitioned stays true.
        final DimensionValue dimensionValue = outputPartition.getDimensionValues().get(singlePartitionColumn);
        if (dimensionValue == null) {
            return null;
        }
        // A partitioning column absent from the schema is reported as an invalid dataset
        // configuration.
        final SchemaColumn partitionColumn = outputDS.getSchema().getColumn(singlePartitionColumn);
        if (partitionColumn == null) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset '" + outputDS.getName() + "' does not contain the partitioning column: " + singlePartitionColumn);
        }

        final Type partitionColumnType = partitionColumn.getType();
        return ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumnType);
    }

}
