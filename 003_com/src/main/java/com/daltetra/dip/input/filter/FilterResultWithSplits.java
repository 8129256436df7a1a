package com.daltetra.dip.input.filter;

import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.partitioning.Partition;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of applying an InputFilter to an input: the partitions that match, the splits to
 * read, and whether the rows read must still go through the row filter.
 */
public class FilterResultWithSplits {

    private final List<Partition> matchingPartitions = new ArrayList<>();
    private final List<InputSplit> splits = new ArrayList<>();
    private boolean needsRefilter;

    public FilterResultWithSplits withMatchingPartition(Partition partition) {
        matchingPartitions.add(partition);
        return this;
    }

    public FilterResultWithSplits withSplit(InputSplit split) {
        splits.add(split);
        return this;
    }

    public List<Partition> getMatchingPartitions() {
        return matchingPartitions;
    }

    public List<InputSplit> getSplits() {
        return splits;
    }

    public boolean isNeedsRefilter() {
        return needsRefilter;
    }

    public void setNeedsRefilter(boolean needsRefilter) {
        this.needsRefilter = needsRefilter;
    }
}
