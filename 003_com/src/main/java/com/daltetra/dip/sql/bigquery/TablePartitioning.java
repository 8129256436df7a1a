/*
 * Describes how a table is partitioned, by date on a field or by an integer range, with optional
 * clustering fields. The static factories build instances, and the withClustering methods return
 * the same instance so calls can be chained.
 */
package com.daltetra.dip.sql.bigquery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TablePartitioning {
    public enum PartitionType {
        DATE, RANGE
    }

    public static class Range {
        public long start;
        public long end;
        public long interval;
    }

    public PartitionType partitionType;
    public String field;
    public Range range;
    public boolean requirePartitionFilter;
    public List<String> clusteringFields;

    /**
     * Leaves range null, so only RANGE partitioning carries bounds.
     */
    public static TablePartitioning byDate(String field) {
        TablePartitioning result = new TablePartitioning();
        result.partitionType = PartitionType.DATE;
        result.field = field;
        return result;
    }

    /**
     * Rejects an end not above start and an interval below 1 before building; for example (0, 100,
     * 10) passes, while (5, 5, 1) throws because end equals start.
     */
    public static TablePartitioning byRange(String field, long start, long end, long interval) {
        if (end <= start) {
            throw new IllegalArgumentException("Range end (" + end + ") must be larger than start (" + start + ")");
        }

        if (interval <= 0) {
            throw new IllegalArgumentException("Range interval must equal to or greater than 1: " + interval);
        }

        TablePartitioning result = new TablePartitioning();
        result.partitionType = PartitionType.RANGE;
        result.field = field;
        result.range = new Range();
        result.range.start = start;
        result.range.end = end;
        result.range.interval = interval;
        return result;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, so adding to
     * clusteringFields later fails, unlike the copy made by the List overload.
     */
    public TablePartitioning withClustering(String... fields) {
        this.clusteringFields = Arrays.asList(fields);
        return this;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this partitioning.
     */
    public TablePartitioning withClustering(List<String> fields) {
        this.clusteringFields = new ArrayList<>(fields);
        return this;
    }
}
