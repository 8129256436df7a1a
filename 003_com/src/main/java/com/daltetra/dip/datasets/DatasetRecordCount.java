/*
 * Holds a dataset's record count as immutable public fields, with a flag marking whether the
 * number is exact or an estimate; the factories set that flag.
 */
package com.daltetra.dip.datasets;

public class DatasetRecordCount {
    public final long count;
    public final boolean isApproximate;

    public static DatasetRecordCount exact(long count) {
        return new DatasetRecordCount(count, false);
    }

    public static DatasetRecordCount approximate(long count) {
        return new DatasetRecordCount(count, true);
    }

    public DatasetRecordCount(long count, boolean isApproximate) {
        this.count = count;
        this.isApproximate = isApproximate;
    }

    public String toString() {
        // No space is added, so an approximate count of 1200 prints as "1200(estimated)", while an
        // exact one prints as just "1200".
        return count + (isApproximate ? "(estimated)" : "");
    }
}
