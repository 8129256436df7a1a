/*
 * Runs drift checks on a numeric metric by comparing its current value with an interquartile-range
 * band learned from its recent history. runRule reads the current value. collectRelevantHistory
 * gathers past values by run count or by a day window and reports whether the learning period is
 * met. computeDrift turns the quartiles of that history into a hard band and a soft band and
 * grades the value ERROR, WARNING or OK. verifyDriftParams checks the parameters on its own;
 * runRule does not call it.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.DatasetCheckContext;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.math.Quantiles;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

@UIModel
public final class DriftRulesHelper {

    private DriftRulesHelper() {
        // helper class, not instantiable
    }

    /**
     * Chooses whether learningPeriod and lookbackPeriod count valid past metric runs or days back
     * from now.
     */
    public enum DqDriftPeriodUnit {
        RUNS,
        DAYS
    }



    /**
     * Settings for a drift rule. The defaults give a 7-day lookback window, a 4-day learning
     * period, an enabled hard band at 1.5 IQR and a disabled soft band at 1.25 IQR.
     */
    @UIModel
    public static class DqDriftParams {
        public DqDriftPeriodUnit periodUnit = DqDriftPeriodUnit.DAYS;
        public int learningPeriod = 4;
        public int lookbackPeriod = 7;
        public double iqrFactor = 1.5;
        public double softIqrFactor = 1.25;
        public boolean iqrFactorEnabled = true;
        public boolean softIqrFactorEnabled = false;
    }

    /**
     * Holds the output of collectRelevantHistory: the values inside the lookback window, and
     * whether enough history exists to cover the learning period.
     */
    public static class RelevantHistoryCollection {
        public List<Double> data;
        public boolean hasEnoughDataForLearningPeriod;

        public RelevantHistoryCollection(List<Double> data, boolean hasEnoughDataForLearningPeriod) {
            this.data = data;
            this.hasEnoughDataForLearningPeriod = hasEnoughDataForLearningPeriod;
        }
    }

    public static RelevantHistoryCollection collectRelevantHistory(String metricId,
                                                                   DatasetCheckContext context,
                                                                   DqDriftParams params,
                                                                   ReadOnlyJobsInternalDB.MetricDataPoint currentValue) throws Exception {
        List<Double> data = Lists.newArrayList();
        if (params.periodUnit == DqDriftPeriodUnit.RUNS) {
            // An atomic counter is used because a lambda cannot reassign a local variable. It
            // counts only points whose value was read as a number.
            AtomicInteger validDataPointCnt = new AtomicInteger(0);
            context.browseRecentMetricData(metricId, dataPoint -> {
                // When metrics are recomputed, we still want to compare the value to the previous runs window
                if (currentValue.time == dataPoint.time) {
                    return true;
                }
                try {
                    ReadMetricValueHelper.checkMetricIsNumeric(dataPoint);
                    double value = Double.parseDouble(dataPoint.value);
                    int tmpValidDataPointCnt = validDataPointCnt.incrementAndGet();
                    // Only the first lookbackPeriod valid values are kept, but counting goes on
                    // for the learning check. With lookbackPeriod 7 and learningPeriod 10, the
                    // list holds 7 values while browsing continues until the count reaches 10.
                    if (params.lookbackPeriod >= tmpValidDataPointCnt) {
                        data.add(value);
                    }
                    // Asks for more points until both periods are covered. With the defaults 7 and
                    // 4, it stops after the seventh valid point.
                    return tmpValidDataPointCnt < params.lookbackPeriod || tmpValidDataPointCnt < params.learningPeriod;
                } catch (ReadMetricValueHelper.ReadMetricError e) {
                    return true;
                }
            });
            // The learning period is met only when at least learningPeriod valid past runs were
            // seen; the point with the current timestamp is never counted.
            return new RelevantHistoryCollection(data, validDataPointCnt.get() >= params.learningPeriod);
        } else {
            AtomicBoolean hasDataPointOlderThanLearningTimestamp = new AtomicBoolean(false);
            // Both cutoffs are in milliseconds. With lookbackPeriod 7 and learningPeriod 4, points
            // newer than seven days ago are kept, and any valid point at least four days old
            // proves the learning period is met.
            long lookbackTimestamp = Instant.now().minus(Duration.ofDays(params.lookbackPeriod)).toEpochMilli();
            long learningTimestamp = Instant.now().minus(Duration.ofDays(params.learningPeriod)).toEpochMilli();
            // Browsing must reach the cutoff that lies further in the past, so that both the
            // window and the learning check see every point they need.
            long oldestTimestamp = Math.min(lookbackTimestamp, learningTimestamp);
            context.browseRecentMetricData(metricId,dataPoint -> {
                // When metrics are recomputed, we still want to compare the value to the previous runs window
                if (currentValue.time == dataPoint.time) {
                    return true;
                }
                try {
                    ReadMetricValueHelper.checkMetricIsNumeric(dataPoint);
                    double value = Double.parseDouble(dataPoint.value);
                    if (dataPoint.time <= learningTimestamp) {
                        hasDataPointOlderThanLearningTimestamp.set(true);
                    }
                    if (dataPoint.time > lookbackTimestamp) {
                        data.add(value);
                    }
                    // Stops once a point at or before the oldest cutoff has been handled; that
                    // point has still been counted toward learning.
                    return dataPoint.time > oldestTimestamp;
                } catch (ReadMetricValueHelper.ReadMetricError e) {
                    return true;
                }
            });
            return new RelevantHistoryCollection(data, hasDataPointOlderThanLearningTimestamp.get());
        }
    }

    /**
     * Guava's percentile computation interpolates and rejects an empty list, so callers must pass
     * at least one value. Example: history 10, 12, 14, 16, 18 gives q1 12, q3 16 and IQR 4. The
     * hard band is then 6 to 22 and the soft band 7 to 21, so 21.5 yields WARNING when the soft
     * band is enabled and OK otherwise. The hard band is tested first, so a value outside both
     * bands gives ERROR.
     */
    public static AbstractCheckContext.CheckResult computeDrift(List<Double> relevantHistoryDataPoints, DqDriftParams params, double testedValue) {
        Map<Integer,Double> quartiles = Quantiles.percentiles().indexes(25, 75).compute(relevantHistoryDataPoints);
        double q1 = quartiles.get(25);
        double q3 = quartiles.get(75);

        double iqr = q3 - q1;

        double hardMin = q1 - params.iqrFactor * iqr;
        double hardMax = q3 + params.iqrFactor * iqr;
        double softMin = q1 - params.softIqrFactor * iqr;
        double softMax = q3 + params.softIqrFactor * iqr;

        if (params.iqrFactorEnabled && (testedValue < hardMin || testedValue > hardMax)) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, testedValue + " not in range: " + hardMin + " - " + hardMax);
        } else if (params.softIqrFactorEnabled && (testedValue < softMin || testedValue > softMax)) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.WARNING, testedValue + " not in range: " + softMin + " - " + softMax);
        } else if(params.iqrFactorEnabled && params.softIqrFactorEnabled) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, testedValue + " in range: " + Math.max(softMin, hardMin) + " - " + Math.min(softMax, hardMax));
        } else if (params.iqrFactorEnabled) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, testedValue + " in range: " + hardMin + " - " + hardMax);
        } else if (params.softIqrFactorEnabled) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, testedValue + " in range: " + softMin + " - " + softMax);
        }

        // Reached only when both bands are disabled, so any value passes.
        return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, "No range defined, current value is " + testedValue);
    }

    /**
     * context must be a DatasetCheckContext, because it is cast to one to browse history. A
     * missing, empty or non-numeric current value returns that error's outcome and message, and no
     * drift check runs.
     */
    public static AbstractCheckContext.CheckResult runRule(String metricId,
                                      AbstractCheckContext context,
                                      DqDriftParams driftParams) throws Exception {
        ReadOnlyJobsInternalDB.MetricDataPoint metricValue;
        double metricValueParsed;
        try {
            metricValue = context.getCurrentValue(metricId);
            metricValueParsed = ReadMetricValueHelper.readDoubleMetricsValue(context, metricId);
        } catch (ReadMetricValueHelper.ReadMetricError e) {
            return new AbstractCheckContext.CheckResult(e.outcome, e.message);
        }

        // The current point is passed in so that history collection skips the stored point with
        // the same timestamp.
        RelevantHistoryCollection history = collectRelevantHistory(metricId, (DatasetCheckContext) context, driftParams, metricValue);

        // Returns EMPTY until the learning requirement is met; this check comes before the
        // window-size check.
        if (!history.hasEnoughDataForLearningPeriod) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, "Empty (learning period not yet complete)");
        }

        // In DAYS mode the window can hold few points, and fewer than three gives WARNING instead
        // of quartiles. RUNS mode goes straight to computeDrift.
        if (history.data.size() < 3 && driftParams.periodUnit == DqDriftPeriodUnit.DAYS) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.WARNING, String.format("Lookback window only contains %d values", history.data.size()));
        }
        return computeDrift(history.data, driftParams, metricValueParsed);
    }

    @Nullable
    public static RuleValidationError verifyDriftParams(DqDriftParams driftParams) {
        if (driftParams.learningPeriod < 1) {
            return new RuleValidationError("Training period must be at least 1");
        }
        return null;
    }
}
