package com.daltetra.dip.plugin;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * Plugin-provided dataset. close narrows AutoCloseable's signature to IOException, so
 * try-with-resources callers only need to handle IOException. init hands over the dataset name,
 * admin settings and user settings. getWriter identifies each writer by an id from 0 to
 * numberWriters-1, so several writers may exist for one partition. generateRows takes a sampleSize
 * and returns the number of records it read.
 */
public interface CustomDataset extends AutoCloseable {

    /**
     * Close any remaining resources and flush writes
     * @throws IOException
     */
    public void close() throws IOException;

    /**
     * Initialize the input/output
     * 
     * @param datasetName name of the dataset specified in the plugin's python
     * @param datasetConfig user-admin settings 
     * @param datasetAutonomousConfig user-specific settings (filled in 'dataset creation' screen or during the visual recipe creation)
     * @throws Exception
     */
    public void init(String datasetName, JsonObject datasetConfig, JsonObject datasetAutonomousConfig) throws Exception;

    /**
     * @return the schema of the dataset
     * @throws Exception
     */
    public Schema getReadSchema() throws Exception;

    /**
     * @return the partitioning scheme
     * @throws Exception
     */
    public PartitioningScheme getPartitioningScheme() throws Exception;

    /**
     * @return the list of partitions
     * @throws Exception
     */
    public List<String> listPartitions(PartitioningScheme scheme) throws Exception;

    /**
     * @return if this partition exists
     * @throws Exception
     */
    public boolean getPartitionExists(PartitioningScheme scheme, Partition partition) throws Exception;

    /**
     * @return the total number of records in the dataset
     * @throws Exception
     */
    public long getRecordsCount() throws Exception;

    /**
     * @return the number of records in the partition
     * @throws Exception
     */
    public long getPartitionRecordsCount(PartitioningScheme scheme, Partition partition) throws Exception;

    /**
     * Request to initialize the output for a given partition and identify this writer with an id between 0 and numberWriters-1
     * @throws IOException
     */
    public OutputWriter getWriter(Schema outputSchema, PartitioningScheme scheme, Partition partition, int writerId) throws IOException;

    /**
     * Read all dataset rows and push them to the processor
     *
     * @return the total number of records read
     * @throws Exception
     */
    public long generateRows(ProcessorOutput processor, ColumnFactory columnFactory, RowFactory rowFactory, long sampleSize, PartitioningScheme scheme, Partition partition)
            throws Exception;

    /**
     * Hash of the content of a partition, asked only of datasets that declare they can provide one.
     * Null means no hash is available.
     */
    public default String getContentHash(PartitioningScheme scheme, Partition partition) throws Exception {
        return null;
    }
}
