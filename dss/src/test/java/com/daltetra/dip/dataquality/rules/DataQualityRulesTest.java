/*
 * Tests metric-based data quality rules by handing them metric values directly. The run helper
 * pairs each given value with the rule's metrics in getMetrics() order, stores them under
 * serialized metric ids, and wraps them in an anonymous AbstractCheckContext whose last values are
 * that map and whose history is empty. The tests cover record counts against hard and soft bounds,
 * and empty-cell counts per column under two threshold types.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.MetricDataPoint;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Data quality rules run on metric values as the rules computation hands them over */
class DataQualityRulesTest {

    /** Runs the rule on the given values of its metrics, in the order of getMetrics() */
    static <R extends DataQualityRule & MetricsBasedDataQualityRule> CheckResult run(R rule, String... values) throws Exception {
        // Keys are Metric.serializeMetric ids of the rule's own metrics.
        Map<String, MetricDataPoint> points = new HashMap<>();
        Iterator<Metric> metrics = rule.getMetrics().iterator();
        // Fewer values than metrics leaves the rest absent, which is how the no-value case is
        // built; more values than metrics makes metrics.next() throw NoSuchElementException.
        for (String v : values) {
            String id = Metric.serializeMetric(metrics.next());
            // Only the value string differs from one point to the next; every point is typed
            // BIGINT.
            points.put(id, new MetricDataPoint(null, "P1", "ds", 0, v, Type.BIGINT, "NP", null));
        }
        // ensureLastValues installs the prepared map instead of loading values, and an empty
        // history means no check sees earlier points.
        AbstractCheckContext context = new AbstractCheckContext(0, null, null, "P1") {
            @Override
            protected void ensureLastValues() {
                lastValues = points;
            }

            @Override
            public List<MetricDataPoint> getHistory(String metricId) {
                return List.of();
            }
        };
        // The other arguments are null, so the rules tested here must not need them.
        return rule.run(null, context, null);
    }

    @Test
    void recordCountAgainstHardAndSoftBounds() throws Exception {
        RecordCountInRangeRule rule = new RecordCountInRangeRule();
        rule.minimumEnabled = true;
        rule.minimum = 1;
        rule.maximumEnabled = true;
        rule.maximum = 10;
        rule.softMaximumEnabled = true;
        rule.softMaximum = 5;
        // 0 is below the hard minimum of 1.
        assertEquals(CheckOutcome.ERROR, run(rule, "0").outcome);
        // The message gives the value and then the broken bound, printed as a double.
        assertEquals("11 (> 10.0)", run(rule, "11").message);
        // 6 is above the soft maximum 5 but within the hard maximum 10; 5 itself passes, so
        // reaching the soft bound is not a warning.
        assertEquals(CheckOutcome.WARNING, run(rule, "6").outcome);
        assertEquals(CheckOutcome.OK, run(rule, "5").outcome);
        // no value computed yet
        assertEquals("Cannot check: no value", run(rule).message);
    }

    @Test
    void emptyCellsPerColumn() throws Exception {
        ColumnNotEmptyRule rule = new ColumnNotEmptyRule();
        rule.columns = List.of("age");
        rule.thresholdType = ColumnNotEmptyRule.ThresholdType.ENTIRE_COLUMN_NOT_EMPTY;
        // With one column the rule has two metrics, and the message shows that the second value,
        // 1, is read as the empty-cell count.
        CheckResult oneEmpty = run(rule, "4", "1");
        assertEquals(CheckOutcome.ERROR, oneEmpty.outcome);
        assertEquals("1 empty value", oneEmpty.message);

        rule.columns = List.of("age", "score");
        rule.thresholdType = ColumnNotEmptyRule.ThresholdType.MAX_PERCENTAGE_EMPTY;
        rule.maximumEnabled = true;
        rule.maximum = 20;
        // Going by the message, age's values 3 and 1 give 1 empty cell out of 4, 25%, above the
        // maximum of 20; score's 4 and 0 give 0%.
        assertEquals(CheckOutcome.ERROR, run(rule, "3", "1", "4", "0").outcome, "25% empty in age");
        // no rows: the percentage stops the run of every column
        assertEquals(CheckOutcome.EMPTY, run(rule, "0", "0", "0", "0").outcome);
    }
}
