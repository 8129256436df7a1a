/*
 * Builds results for summary-style cards made of independent statistics. Each ComputableStat
 * supplies one computation, and getComputationPlan packs them into a MultiComputation in the order
 * they were added through addStat. getComputableStats later reads the matching result at the same
 * index and turns it into a ComputedStat. Stats must therefore not be added or reordered between
 * building the plan and reading its result.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Utility to build result for a basic "summary" card like "VariableSummary" or "MulticlasTargetVariableSummary"
 */
public class SummaryCardBuilder {

    /**
     * A single statistic: subclasses supply its computation and say how to read a fully available
     * result, while the helper methods build ComputedStat values that already carry the stat's
     * labels and flag name.
     */
    public static abstract class ComputableStat<CompParams extends Computation, CompResult extends AvailableResult> {
        public final String flagName;
        public final String shortLabel;
        public final String fullLabel;

        public abstract CompParams getComputationPlan();
        public abstract ComputedStat buildFromFullyAvailableResult(CompResult compRes);

        /**
         * When only a short label is given, the full label is the same string.
         */
        public ComputableStat(String flagName, String shortLabel) {
            this.flagName = flagName;
            this.shortLabel = shortLabel;
            this.fullLabel = shortLabel;
        }

        public ComputableStat(String flagName, String shortLabel, String fullLabel) {
            this.flagName = flagName;
            this.shortLabel = shortLabel;
            this.fullLabel = fullLabel;
        }

        public ComputedStat resultWithFilters(Filter[] values) {
            ComputedStat stat = newComputedStat(ComputedStatType.FILTERS);
            stat.filterValues = values;
            return stat;
        }

        /**
         * Every factory method goes through here, so labels, flag name and type are always set and
         * only the value fields differ.
         */
        private ComputedStat newComputedStat(ComputedStatType type) {
            ComputedStat stat = new ComputedStat();
            stat.fullLabel = fullLabel;
            stat.shortLabel = shortLabel;
            stat.flagName = flagName;
            stat.type = type;
            return stat;
        }

        public ComputedStat failedResult(String failureMessage) {
            ComputedStat stat = newComputedStat(ComputedStatType.FAILURE);
            stat.failureMessage = failureMessage;
            return stat;
        }

        public ComputedStat notComputedResult() {
            ComputedStat stat = newComputedStat(ComputedStatType.NOT_COMPUTED);
            return stat;
        }

        public ComputedStat intResult(long value) {
            ComputedStat stat = newComputedStat(ComputedStatType.INT);
            stat.intValue = value;
            return stat;
        }

        public ComputedStat floatResult(double value) {
            ComputedStat stat = newComputedStat(ComputedStatType.FLOAT);
            stat.floatValue = value;
            return stat;
        }

        /**
         * The p-value is boxed and may be null, and it shares the FLOAT type with plain float
         * results.
         */
        public ComputedStat floatResultWithPValue(double value, Double pvalue) {
            ComputedStat stat = newComputedStat(ComputedStatType.FLOAT);
            stat.floatValue = value;
            stat.pvalue = pvalue;
            return stat;
        }

        /**
         * The bounds are boxed and either may be null; the type stays FLOAT whether or not they
         * are present.
         */
        public ComputedStat floatResultWithInterval(double value, Double lower, Double upper) {
            ComputedStat stat = newComputedStat(ComputedStatType.FLOAT);
            stat.floatValue = value;
            stat.lower = lower;
            stat.upper = upper;
            return stat;
        }
    }

    /**
     * This enum contains types of results for computed stat
     */
    enum ComputedStatType {
        /**
         * Says which value field of ComputedStat is filled: FILTERS uses filterValues, FLOAT uses
         * floatValue, INT uses intValue, FAILURE uses failureMessage, and NOT_COMPUTED fills none.
         */
        FILTERS, FLOAT, INT, FAILURE, NOT_COMPUTED
    }

    /**
     * This class makes the generic description of a returned result for a computable stat
     * and the accompanying metadata
     */
    @UIModel
    public static class ComputedStat extends ImmutableValueObject {
        public String shortLabel;
        public String fullLabel;
        public ComputedStatType type;
        public String flagName;

        /**
         * The factory methods above set only the fields that match type, so the others stay null.
         */
        @Nullable public Double floatValue;
        @Nullable public Long       intValue;
        @Nullable public Filter[] filterValues;
        @Nullable public String failureMessage;
        @Nullable public String warning;
        @Nullable public Double upper;
        @Nullable public Double lower;
        @Nullable public Double pvalue;
    }

    /**
     * Order matters: index i here matches index i of the MultiComputation built by
     * getComputationPlan.
     */
    List<ComputableStat> computableStats = new ArrayList<>();

    public void addStat(ComputableStat stat) {
        computableStats.add(stat);
    }

    public MultiComputation getComputationPlan() {
        List<Computation> computations = new ArrayList<>();
        for (ComputableStat stat : computableStats) {
            computations.add(stat.getComputationPlan());
        }
        return new MultiComputation(computations);
    }

    public List<ComputedStat> getComputableStats(MultiComputation.MultiComputationResult result) {
        List<ComputedStat> computedStats = new ArrayList<>();
        // Example: with stats [count, mean] added in that order, result.get(1) is read as the
        // mean, so a result from a plan built with different stats would be misread.
        for (int i = 0; i < computableStats.size(); ++i) {
            ComputationResult computationResult = result.get(i);
            ComputableStat computableStat = computableStats.get(i);
            ComputedStat computedStat;
            if (computationResult.isFullyAvailable()) {
                computedStat = computableStat.buildFromFullyAvailableResult(computationResult.asAvailable());
            } else if (computationResult.isAtLeastPartiallyFailed()) {
                computedStat = computableStat.failedResult(computationResult.getFirstFailedResult().message);
            } else {
                computedStat = computableStat.notComputedResult();
            }
            computedStats.add(computedStat);
        }
        return computedStats;
    }



}
