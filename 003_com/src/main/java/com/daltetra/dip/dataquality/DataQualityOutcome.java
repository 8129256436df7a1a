/*
 * Counts check outcomes by kind, either given directly or tallied from a stream, and reduces them
 * to one overall outcome and its count. getOutcome and getOutcomeCount apply the same precedence,
 * ERROR over WARNING over OK over EMPTY, so the count returned always belongs to the outcome
 * returned.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

@UIModel
public class DataQualityOutcome {
    /**
     * All counts are zero, so getOutcome gives null and getOutcomeCount gives 0.
     */
    public static final DataQualityOutcome NONE = new DataQualityOutcome(0, 0, 0, 0);

    public final int errorCount;
    public final int warningCount;
    public final int okCount;
    public final int emptyCount;

    public DataQualityOutcome(int errorCount, int warningCount, int okCount, int emptyCount) {
        this.errorCount = errorCount;
        this.warningCount = warningCount;
        this.okCount = okCount;
        this.emptyCount = emptyCount;
    }

    public DataQualityOutcome(Stream<AbstractCheckContext.CheckOutcome> from) {
        // Null entries are dropped before grouping, and each long count is narrowed with intValue.
        // Example: ERROR, null, WARNING, WARNING gives error 1 and warning 2, so getOutcome is
        // ERROR and getOutcomeCount is 1.
        Map<AbstractCheckContext.CheckOutcome, Long> map = from.filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        this.errorCount = map.getOrDefault(AbstractCheckContext.CheckOutcome.ERROR, 0L).intValue();
        this.warningCount = map.getOrDefault(AbstractCheckContext.CheckOutcome.WARNING, 0L).intValue();
        this.okCount = map.getOrDefault(AbstractCheckContext.CheckOutcome.OK, 0L).intValue();
        this.emptyCount = map.getOrDefault(AbstractCheckContext.CheckOutcome.EMPTY, 0L).intValue();
    }

    public AbstractCheckContext.@Nullable CheckOutcome getOutcome() {
        if (errorCount > 0) {
            return AbstractCheckContext.CheckOutcome.ERROR;
        } else if (warningCount > 0) {
            return AbstractCheckContext.CheckOutcome.WARNING;
        } else if (okCount > 0) {
            return AbstractCheckContext.CheckOutcome.OK;
        } else if (emptyCount > 0) {
            return AbstractCheckContext.CheckOutcome.EMPTY;
        }
        // Null only when every count is zero.
        return null;
    }

    public int getOutcomeCount() {
        if (errorCount > 0) {
            return errorCount;
        } else if (warningCount > 0) {
            return warningCount;
        } else if (okCount > 0) {
            return okCount;
        }
        // Reached when the error, warning and ok counts are all zero, so it yields the empty
        // count, or 0 if that is zero too.
        return emptyCount;
    }

    public int totalCount() {
        return emptyCount + okCount + warningCount + errorCount;
    }
}
