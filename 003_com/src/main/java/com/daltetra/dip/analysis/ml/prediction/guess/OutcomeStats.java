/*
 * Computes row counts for a causal prediction task, split by control versus treated and by each
 * raw treatment value, both overall and per outcome bin. The binary-classification variant uses
 * one bin per outcome class, taken in target-remapping order. The regression variant sorts the
 * finite outcomes into four equal-count quartile intervals, records their bounds and sums the
 * outcomes by treatment. Both variants share incrementCounts, which updates the total and the
 * per-bin counters together.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class OutcomeStats {

    /**
     * Overall row counts over every row that passed the treatment and outcome filters.
     */
    StatByTreatedState<Integer> totalRowCounts;
    /**
     * One counter per outcome bin, created up front by the constructor, so bin indices must be in
     * range 0 to nbOutcomeBins - 1.
     */
    List<StatByTreatedState<Integer>> rowCountsByOutcomeBins;

    /**
     * Holds one statistic for control rows, one for all non-control rows lumped together as
     * treated, and one per raw treatment value. Blank treatment values are keyed under the empty
     * string.
     */
    public static class StatByTreatedState<T> {
        public T control;
        public T treated;
        public Map<String, T> perTreatment; // contains all values of the treated column

        public StatByTreatedState(T control, T treated) {
            this.control = control;
            this.treated = treated;
            this.perTreatment = new HashMap<>();
        }
    }

    public OutcomeStats(int nbOutcomeBins) {
        this.totalRowCounts = new StatByTreatedState<Integer>(0, 0);
        this.rowCountsByOutcomeBins = new ArrayList<>();
        for (int binIdx = 0; binIdx < nbOutcomeBins; binIdx++) {
            this.rowCountsByOutcomeBins.add(new StatByTreatedState<Integer>(0, 0));
        }
    }

    /**
     * Each row updates four counters: total and per-bin for its treatment value, and total and
     * per-bin for control or treated. The sums over perTreatment therefore match control plus
     * treated.
     */
    protected void incrementCounts(String treatmentVal, boolean isControl, int outcomeBinIdx) {
        // Increment total treated/control counts
        this.totalRowCounts.perTreatment.put(treatmentVal, this.totalRowCounts.perTreatment.getOrDefault(treatmentVal, 0) + 1);
        this.rowCountsByOutcomeBins.get(outcomeBinIdx).perTreatment.put(treatmentVal,
                this.rowCountsByOutcomeBins.get(outcomeBinIdx).perTreatment.getOrDefault(treatmentVal, 0) + 1);
        if (isControl) {
            this.totalRowCounts.control++;
            this.rowCountsByOutcomeBins.get(outcomeBinIdx).control++;
        } else {
            this.totalRowCounts.treated++;
            this.rowCountsByOutcomeBins.get(outcomeBinIdx).treated++;
        }
    }

    //
    // Binary classification
    //
    public static class BinaryClassification extends OutcomeStats {

        /**
         * The position of a class in this list is its bin index.
         */
        List<String> outcomeClasses;

        public BinaryClassification() {
            super(2); // two bins per treated class (positive / negative)
            this.outcomeClasses = new ArrayList<>();
        }

        /**
         * Rows with a blank treatment are normalised to the empty string and dropped only when
         * dropMissingTreatmentValues is true and that empty value is not the control value. Every
         * other non-control value counts as treated.
         */
        public static BinaryClassification getOutcomeStatsPerClass(MemTable table, SingleTargetPredictionMLTask.CausalPredictionMLTask task,
                String controlValue, boolean dropMissingTreatmentValues) {
            MemColumn outcomeCol = table.column(task.targetVariable);
            MemColumn treatmentCol = table.column(task.treatmentVariable);
            BinaryClassification outcomeStats = new BinaryClassification();
            outcomeStats.outcomeClasses = task.preprocessing.target_remapping.stream().map(mapping -> mapping.sourceValue)
                    .collect(Collectors.toList());

            for (int i = 0; i < table.nrows(); i++) {
                MemRow row = table.rows.get(i);

                // Skip row depending on the treatment (including null and non-binary)
                String treatmentVal = StringUtils.defaultIfBlank(row.get(treatmentCol), "");
                boolean isControl = controlValue.equals(treatmentVal);
                if (!"".equals(treatmentVal) || isControl || !dropMissingTreatmentValues) {
                    // Skip row if empty outcome. We keep inf and nan outcomes
                    String outcomeVal = row.get(outcomeCol);
                    // Only blank outcomes are skipped here; the outcome string is then looked up
                    // by exact match in outcomeClasses to find its bin.
                    if (!StringUtils.isBlank(outcomeVal)) {
                        int outcomeBinIdx = outcomeStats.outcomeClasses.indexOf(outcomeVal);
                        outcomeStats.incrementCounts(treatmentVal, isControl, outcomeBinIdx);
                    }
                }
            }
            return outcomeStats;
        }
    }

    //
    // Regression
    //
    public static class Regression extends OutcomeStats {

        /**
         * Five bounds for four intervals: the smallest valid outcome, then the largest outcome of
         * each quartile.
         */
        double[] outcomeIntervalBounds;
        /**
         * Sums of outcome values by control, treated and raw treatment value, over the same rows
         * that are counted.
         */
        StatByTreatedState<Double> outcomeSums;

        public Regression() {
            super(4); // four interquartile intervals with equal nb of rows
            // outcomeIntervalBounds is used to bin the outcomes and describes the intervals
            // [0, 1[, [1, 2[, [2, 3[ and [3, 4]
            this.outcomeIntervalBounds = new double[5];
            this.outcomeSums = new StatByTreatedState<Double>(0d, 0d);
        }

        private void updateOutcomeSum(String treatmentVal, boolean isControl, double rowOutcome) {
            // Increment total treated/control sums
            this.outcomeSums.perTreatment.put(treatmentVal, this.outcomeSums.perTreatment.getOrDefault(treatmentVal, 0d) + rowOutcome);
            if (isControl) {
                this.outcomeSums.control += rowOutcome;
            } else {
                this.outcomeSums.treated += rowOutcome;
            }
        }

        /**
         * Only rows whose outcome reads as a finite number are sorted ascending and split into
         * four index ranges. The bounds come from all such rows, including rows later dropped for
         * a missing treatment.
         */
        public static Regression getOutcomeStatsByInterquartileInterval(MemTable table, SingleTargetPredictionMLTask.CausalPredictionMLTask task,
                String controlValue, boolean dropMissingTreatmentValues) {
            MemColumn outcomeCol = table.column(task.targetVariable);
            MemColumn treatmentCol = table.column(task.treatmentVariable);

            // Rows without a valid (non-blank or finite) outcome will not be used below
            List<MemRow> rowsSortedByOutcome = table.rows.stream()
                    .filter(row -> {
                        double outcomeVal = row.getAsDoubleOrNaN(outcomeCol);
                        return !Double.isNaN(outcomeVal) && !Double.isInfinite(outcomeVal);
                    })
                    .sorted(Comparator.comparingDouble(row -> row.getAsDoubleOrNaN(outcomeCol)))
                    .collect(Collectors.toList());

            // This array can be used to get the lower bound of any interquartile range
            double[] validSortedOutcomeValues = rowsSortedByOutcome.stream().mapToDouble(row -> row.getAsDoubleOrNaN(outcomeCol)).toArray();

            Regression outcomeStats = new Regression();
            // The range size can be fractional. Truncating each boundary index still covers every
            // row exactly once, because each upper index is the next lower index and the last
            // equals the row count. Every range is non-empty only when there are at least four
            // valid outcome rows.
            double nbRowsPerInterquartileRange = rowsSortedByOutcome.size() / 4D;
            outcomeStats.outcomeIntervalBounds[0] = validSortedOutcomeValues[0];
            for (int interquartileIntervalIdx = 0; interquartileIntervalIdx < 4; interquartileIntervalIdx++) {
                // For 10 rows the size is 2.5, giving ranges [0,2), [2,5), [5,7) and [7,10), with
                // bounds at sorted positions 0, 1, 4, 6 and 9.
                int lowerRowIdx = (int) (interquartileIntervalIdx * nbRowsPerInterquartileRange);
                int upperRowIdx = (int) ((interquartileIntervalIdx + 1) * nbRowsPerInterquartileRange);
                outcomeStats.outcomeIntervalBounds[interquartileIntervalIdx + 1] = validSortedOutcomeValues[upperRowIdx - 1];

                for (int rowIdx = lowerRowIdx; rowIdx < upperRowIdx; rowIdx++) {
                    MemRow row = rowsSortedByOutcome.get(rowIdx);
                    // Skip row depending on the treatment (including null and non-binary)
                    String treatmentVal = StringUtils.defaultIfBlank(row.get(treatmentCol), "");
                    boolean isControl = controlValue.equals(treatmentVal);
                    // The same treatment filter as in the binary case is used. A kept row adds to
                    // its quartile's counts and to the outcome sums.
                    if (!"".equals(treatmentVal) || isControl || !dropMissingTreatmentValues) {
                        outcomeStats.incrementCounts(treatmentVal, isControl, interquartileIntervalIdx);
                        double outcomeVal = row.getAsDoubleOrNaN(outcomeCol);
                        outcomeStats.updateOutcomeSum(treatmentVal, isControl, outcomeVal);
                    }
                }
            }

            return outcomeStats;
        }
    }

}
