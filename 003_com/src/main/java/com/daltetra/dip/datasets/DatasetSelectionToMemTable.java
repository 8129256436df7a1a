/*
 * Builds a DatasetSelection with extra limits (display record cap, stored byte cap, timeout),
 * starting from preset sampling factories or from a SamplingParam, then refined through chainable
 * setters that mutate and return the same instance. The three added limit fields start at -1.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.stream.Collectors;

public class DatasetSelectionToMemTable extends DatasetSelection {
    /**
     * Head-sequential sampling capped at 10,000 records; every other field keeps its default.
     */
    public static DatasetSelectionToMemTable newHead10K() {
        DatasetSelectionToMemTable ret = new DatasetSelectionToMemTable();
        ret.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        ret.maxRecords = 10_000;
        return ret;
    }
    public static DatasetSelectionToMemTable newFull() {
        DatasetSelectionToMemTable ret = new DatasetSelectionToMemTable();
        ret.samplingMethod = SamplingParam.SamplingMethod.FULL;
        return ret;
    }
    /**
     * Replaces any earlier selection with the ids of the given partitions, keeping their list
     * order, and switches the selection method to SELECTED.
     */
    public DatasetSelectionToMemTable withSelectedPartitions(List<Partition> partitions) {
        partitionSelectionMethod = PartitionSelectionMethod.SELECTED;
        selectedPartitions = partitions.stream().map(p -> p.id()).collect(Collectors.toList());
        return this;
    }

    public DatasetSelectionToMemTable withMaxStoredBytes(long maxStoredBytes) {
        this.maxStoredBytes = maxStoredBytes;
        return this;
    }

    public long maxRecordsForDisplay = -1L;
    public long maxStoredBytes = -1L;
    
    public long timeout = -1L;

    /**
     * Copies fields by serialising the SamplingParam to JSON and parsing that as this class, so
     * only properties whose names match on both types carry over.
     */
    public static DatasetSelectionToMemTable fromSamplingParam(SamplingParam sp) {
        return JSON.parse(JSON.json(sp), DatasetSelectionToMemTable.class);
    }
}
