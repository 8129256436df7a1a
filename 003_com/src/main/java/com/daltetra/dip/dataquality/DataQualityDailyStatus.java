package com.daltetra.dip.dataquality;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

@UIModel
public class DataQualityDailyStatus {
    public enum Scope {
        OBJECT,
        PARTITION,
        RULE;
    }

    public final Scope scope;
    // Time of when the computation occurred
    public final long computeTime;
    // The outcome of the last check
    public final AbstractCheckContext.@Nullable CheckOutcome lastOutcome;
    // The worst outcome of the last & previous checks
    public final AbstractCheckContext.@Nullable CheckOutcome worstOutcome;
    // Number of checks that ended with the last outcome
    public final int numberLastOutcome;
    // Number of checks with the worst outcome (but they might have ended with another outcome in the last checks)
    public final int numberWorstOutcome;
    // Number of items of the last result
    public final int numberItems;

    /**
     * Placeholder used when there is no data point: computeTime -1, no outcomes and all counts 0.
     */
    protected DataQualityDailyStatus(Scope scope) {
        this.scope = scope;
        this.computeTime = -1;
        this.lastOutcome = null;
        this.worstOutcome = null;
        this.numberLastOutcome = 0;
        this.numberWorstOutcome = 0;
        this.numberItems = 0;
    }

    public DataQualityDailyStatus(ReadOnlyJobsInternalDB.DataQualityProjectPoint pt) {
        // These branches give the same scope that the null case of the matching fromDataPoint
        // overload gives.
        if (pt instanceof ReadOnlyJobsInternalDB.DataQualityPartitionPoint) {
            scope = Scope.RULE;
        } else if (pt instanceof ReadOnlyJobsInternalDB.DataQualityObjectPoint) {
            scope = Scope.PARTITION;
        } else {
            scope = Scope.OBJECT;
        }
        computeTime = pt.timestamp;
        lastOutcome = pt.last.getOutcome();
        numberLastOutcome = pt.last.getOutcomeCount();
        // The actual worst is the worst between the last outcome and the recorded worst outcome
        if (pt.worst.getOutcome() != null) {
            AbstractCheckContext.CheckOutcome actualWorst = new DataQualityOutcome(Stream.of(pt.last.getOutcome(), pt.worst.getOutcome())).getOutcome();
            worstOutcome = actualWorst;
            // The recorded count is kept only if the recorded worst is still the worst. Example:
            // last ERROR, recorded worst WARNING with 4, gives ERROR with 0; last OK, recorded
            // worst ERROR with 3, gives ERROR with 3.
            numberWorstOutcome = (actualWorst == pt.worst.getOutcome()) ? pt.worst.getOutcomeCount() : 0;
        } else {
            worstOutcome = null;
            numberWorstOutcome = 0;
        }
        // Sums all four counts of the last result, the same as pt.last.totalCount().
        numberItems = pt.last.errorCount +  pt.last.warningCount + pt.last.okCount + pt.last.emptyCount;
    }

    public static DataQualityDailyStatus fromDataPoint(ReadOnlyJobsInternalDB.@Nullable DataQualityPartitionPoint pt) {
        return pt == null ? new DataQualityDailyStatus(Scope.RULE) : new DataQualityDailyStatus(pt);
    }

    public static DataQualityDailyStatus fromDataPoint(ReadOnlyJobsInternalDB.@Nullable DataQualityObjectPoint pt) {
        return pt == null ? new DataQualityDailyStatus(Scope.PARTITION) : new DataQualityDailyStatus(pt);
    }

    public static DataQualityDailyStatus fromDataPoint(ReadOnlyJobsInternalDB.@Nullable DataQualityProjectPoint pt) {
        return pt == null ? new DataQualityDailyStatus(Scope.OBJECT) : new DataQualityDailyStatus(pt);
    }
}
