package com.daltetra.dip.input.filter;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.partitioning.Partition;

import java.util.ArrayList;
import java.util.List;

/**
 * What to read from an input: an optional list of partitions (null means no restriction on
 * partitions, an empty list selects none) and an optional row filter.
 */
public class InputFilter {

    private List<Partition> partitionsClause;
    private FilterDesc filter;

    /** A filter that restricts nothing. */
    public static InputFilter all() {
        return new InputFilter();
    }

    public InputFilter withSelectedPartition(Partition partition) {
        if (partitionsClause == null) {
            partitionsClause = new ArrayList<>();
        }
        partitionsClause.add(partition);
        return this;
    }

    public InputFilter withSelectedPartitions(List<? extends Partition> partitions) {
        if (partitionsClause == null) {
            partitionsClause = new ArrayList<>();
        }
        partitionsClause.addAll(partitions);
        return this;
    }

    public InputFilter withFilter(FilterDesc filter) {
        this.filter = filter;
        return this;
    }

    public boolean hasPartitionsFiltering() {
        return partitionsClause != null;
    }

    public List<Partition> getPartitionsClause() {
        return partitionsClause;
    }

    public void setPartitionsClause(List<Partition> partitionsClause) {
        this.partitionsClause = partitionsClause;
    }

    public FilterDesc getFilter() {
        return filter;
    }
}
