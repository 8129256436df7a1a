/*
 * Builds a dataset-level or partition-level quality status from a stored data point and adds the
 * time rules were last computed. A null point yields an empty status with a fixed scope and a last
 * compute time of -1.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;

import org.jspecify.annotations.Nullable;

/** Can either represent global dataset quality or quality of a partition, depending on the scope value
 */
public class DatasetQuality extends DataQualityDailyStatus {
    /**
     * Copied from the point's lastRunRuleComputeTime, or -1 when the object is built from a scope
     * alone.
     */
    public final long lastRuleComputeTime;

    protected DatasetQuality(Scope scope) {
        super(scope);
        lastRuleComputeTime = -1L;
    }

    private DatasetQuality(ReadOnlyJobsInternalDB.DataQualityProjectPoint pt) {
        super(pt);
        lastRuleComputeTime = pt.lastRunRuleComputeTime;
    }

    /**
     * A null partition point gives an empty status with scope RULE. A non-null point goes to the
     * private constructor, so it must be usable as a DataQualityProjectPoint.
     */
    public static DatasetQuality fromDataPoint(ReadOnlyJobsInternalDB.@Nullable DataQualityPartitionPoint pt) {
        return pt == null ? new DatasetQuality(Scope.RULE) : new DatasetQuality(pt);
    }

    /**
     * Follows the same pattern, except that a null object point gives scope PARTITION.
     */
    public static DatasetQuality fromDataPoint(ReadOnlyJobsInternalDB.@Nullable DataQualityObjectPoint pt) {
        return pt == null ? new DatasetQuality(Scope.PARTITION) : new DatasetQuality(pt);
    }

}
