/*
 * Collects a list of statistics, each of which plans its own computation and turns the outcome
 * into a UI-ready ComputedStat. getComputationPlan bundles the plans of all registered stats into
 * one MultiComputation in registration order. getComputedStats walks the returned result by the
 * same index, so result i belongs to stat i. Each ComputedStat records whether it carries a value,
 * filters, a failure message or nothing yet, and the stat's labels travel with it.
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

import org.jspecify.annotations.Nullable;

public class SummaryStats {

    /**
     * Base for a single statistic; CompParams is the computation it plans, and CompResult is the
     * available result type it converts.
     */
    public static abstract class ComputableStat<CompParams extends Computation, CompResult extends AvailableResult> {
        public final String flagName;
        public final String shortLabel;
        public final String fullLabel;

        public abstract CompParams getComputationPlan();

        /**
         * Builds the {@link ComputedStat} from a {@link AvailableResult}. Subclasses only have to worry about
         * default case, if the references were fully computed
         */
        public abstract ComputedStat buildFromFullyAvailableResult(CompResult result);

        /**
         * The short label doubles as the full label when no separate one is given.
         */
        public ComputableStat(String flagName, String shortLabel) {
            this(flagName, shortLabel, shortLabel);
        }

        public ComputableStat(String flagName, String shortLabel, String fullLabel) {
            this.flagName = flagName;
            this.shortLabel = shortLabel;
            this.fullLabel = fullLabel;
        }

        public ComputedStat resultWithFilters(Filter... values) {
            ComputedStat stat = newComputedStat(ComputedStatType.FILTERS);
            stat.filterValues = values;
            return stat;
        }

        /**
         * Every factory below starts here, so labels, flag name, stat type and the confidence
         * interval flag are copied the same way; callers then fill only the fields their
         * ComputedStatType uses.
         */
        private ComputedStat newComputedStat(ComputedStatType type) {
            ComputedStat stat = new ComputedStat();
            stat.fullLabel = fullLabel;
            stat.shortLabel = shortLabel;
            stat.flagName = flagName;
            stat.statType = getStatType();
            stat.type = type;
            stat.supportsConfidenceInterval = supportsConfidenceInterval();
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
         * The p-value is boxed, so null can be passed when there is no test value.
         */
        public ComputedStat floatResultWithPValue(double value, Double pvalue) {
            ComputedStat stat = newComputedStat(ComputedStatType.FLOAT);
            stat.floatValue = value;
            stat.pvalue = pvalue;
            return stat;
        }

        /**
         * Both bounds are boxed and may be passed as null.
         */
        public ComputedStat floatResultWithInterval(double value, Double lower, Double upper) {
            ComputedStat stat = newComputedStat(ComputedStatType.FLOAT);
            stat.floatValue = value;
            stat.lower = lower;
            stat.upper = upper;
            return stat;
        }

        /**
         * Subclasses override this to advertise a confidence interval; the value is copied into
         * every ComputedStat they produce.
         */
        public boolean supportsConfidenceInterval() {
            return false;
        }

        /**
         * Defaults to the upper-cased short label, so "Mean" gives "MEAN".
         */
        public String getStatType() {
            return shortLabel.toUpperCase();
        }
    }

    public enum ComputedStatType {
        FILTERS, FLOAT, INT, FAILURE, NOT_COMPUTED
    }

    @UIModel
    public static class ComputedStat extends ImmutableValueObject {

        public String shortLabel;
        public String fullLabel;
        public ComputedStatType type;
        public String flagName;
        public String statType;
        public @Nullable Double floatValue;
        public @Nullable Long intValue;
        public Filter @Nullable [] filterValues;
        public @Nullable String failureMessage;
        public @Nullable String warning;
        public boolean supportsConfidenceInterval;
        public @Nullable Double upper;
        public @Nullable Double lower;
        public @Nullable Double pvalue;

    }

    /**
     * Registration order matters: it fixes the index of each stat's computation in the
     * MultiComputation.
     */
    List<ComputableStat<?, ?>> computableStats = new ArrayList<>();

    public void addStat(ComputableStat<?, ?> stat) {
        computableStats.add(stat);
    }

    public MultiComputation getComputationPlan() {
        List<Computation> computations = new ArrayList<>();
        for (ComputableStat<?, ?> stat : computableStats) {
            computations.add(stat.getComputationPlan());
        }
        return new MultiComputation(computations);
    }

    public List<ComputedStat> getComputedStats(MultiComputation.MultiComputationResult result) {
        List<ComputedStat> computedStats = new ArrayList<>();
        for (int i = 0; i < computableStats.size(); i++) {
            ComputationResult computationResult = result.get(i);
            // The raw type lets the available result be passed without a cast; if it is not the
            // CompResult the stat expects, the call fails at run time with a ClassCastException.
            ComputableStat computableStat = computableStats.get(i);
            ComputedStat computedStat;
            // Checks run in this order: a fully available result is converted, any failure reports
            // the first failure's message, and anything else, such as a partly available result
            // with no failure, becomes a not-computed placeholder.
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

    /**
     * Gives one placeholder per stat, in registration order, for use before any result exists.
     */
    public List<ComputedStat> getNotComputedStats() {
        List<ComputedStat> computedStats = new ArrayList<>();
        for (ComputableStat<?, ?> computableStat : computableStats) {
            ComputedStat computedStat = computableStat.notComputedResult();
            computedStats.add(computedStat);
        }
        return computedStats;
    }

}
