/*
 * Describes how rows are picked from a streamable dataset, using the fields inherited from
 * DatasetSelection plus a memtable flag. Static factories return preset selections.
 * fromSamplingParam converts another sampling description through a JSON round trip, and
 * asToMemTable converts the same way. The with... methods change and return the same object, so
 * they can be chained after a factory.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/*
 *  Selection / sampling method description used for streamable datasets
 */
@UIModel
public class StreamableDatasetSelection extends DatasetSelection {
    public @Nullable boolean useMemTable;

    /**
     * Writes sp as JSON and reads it back, so only fields that share JSON names carry over, and
     * the result holds fresh objects. When sp is a DatasetSelection, the variable contexts are
     * then reassigned from its filter tree, so the result refers to the same context objects.
     */
    public static StreamableDatasetSelection fromSamplingParam(SamplingParam sp) {
        StreamableDatasetSelection result = JSON.parse(JSON.json(sp), StreamableDatasetSelection.class);
        if (sp instanceof DatasetSelection) {
            copyVariablesContext(result.filter, ((DatasetSelection) sp).filter);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void copyVariablesContext(FilterDesc result, FilterDesc other) {
        if (result != null && other != null) {
            result.expressionVariablesContext = other.expressionVariablesContext;

            // Recurse into the sub-conditions of matching UI conditions
            if (result.uiData != null && result.uiData.conditions != null && other.uiData != null && other.uiData.conditions != null) {
                for (int i = 0; i < result.uiData.conditions.size() && i < other.uiData.conditions.size(); i++) {
                    FilterDesc.FilterUiCondition condition = result.uiData.conditions.get(i);
                    FilterDesc.FilterUiCondition otherCondition = other.uiData.conditions.get(i);

                    if (condition != null && otherCondition != null) {
                        copyVariablesContext(condition.subCondition, otherCondition.subCondition);
                    }
                }
            }
        }
    }

    public DatasetSelectionToMemTable asToMemTable() {
        // Checked only when assertions are enabled; the conversion runs either way.
        assert (useMemTable);
        return JSON.parse(JSON.json(this), DatasetSelectionToMemTable.class);
    }

    public static StreamableDatasetSelection full(){
        StreamableDatasetSelection ds = new StreamableDatasetSelection();
        return ds;
    }

    /**
     * Same as full() but capped at 10000 records with a fixed seed; the sampling method keeps its
     * default.
     */
    public static StreamableDatasetSelection evaluationDefaults() {
        StreamableDatasetSelection ds = full();
        ds.maxRecords = 10000;
        ds.seed = 1337L;
        return ds;
    }

    public static StreamableDatasetSelection head100K(){
        StreamableDatasetSelection ds = new StreamableDatasetSelection();
        ds.partitionSelectionMethod = PartitionSelectionMethod.ALL;
        ds.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        ds.maxRecords = 100000;
        ds.seed = 1337L;
        return ds;
    }

    /**
     * Unlike head100K, no seed is set.
     */
    public static StreamableDatasetSelection head10K(){
        StreamableDatasetSelection ds = new StreamableDatasetSelection();
        ds.partitionSelectionMethod = PartitionSelectionMethod.ALL;
        ds.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        ds.maxRecords = 10000;
        return ds;
    }

    /**
     * Stores the given list itself, so later changes to the caller's list, or calls to
     * withAddedSelectedPartitions, act on that same list.
     */
    public StreamableDatasetSelection withSelectedPartitionIds(List<String> ids) {
        this.partitionSelectionMethod = PartitionSelectionMethod.SELECTED;
        this.selectedPartitions = ids;
        return this;
    }

    public StreamableDatasetSelection withSelectedPartitions(List<Partition> partitions) {
        this.partitionSelectionMethod = PartitionSelectionMethod.SELECTED;
        this.selectedPartitions = new ArrayList<>();
        for (Partition p: partitions) {
            selectedPartitions.add(p.id());
        }
        return this;
    }

    /**
     * Appends to the current list instead of replacing it, creating the list only when none exists
     * yet; duplicate ids are kept.
     */
    public StreamableDatasetSelection withAddedSelectedPartitions(List<Partition> partitions) {
        this.partitionSelectionMethod = PartitionSelectionMethod.SELECTED;
        if (selectedPartitions == null) {
            selectedPartitions = new ArrayList<>();
        }
        for (Partition p: partitions) {
            selectedPartitions.add(p.id());
        }
        return this;
    }

    /**
     * Partition selection keeps its default, unlike the head presets.
     */
    public static StreamableDatasetSelection columnOrdered100k(String column, boolean ascending){
        StreamableDatasetSelection ds = new StreamableDatasetSelection();
        ds.samplingMethod =  SamplingParam.SamplingMethod.COLUMN_ORDERED;
        ds.column = column;
        ds.ascending = ascending;
        ds.maxRecords = 100000;
        ds.seed = 1337L;
        return ds;
    }
}
