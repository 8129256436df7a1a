/*
 * Requests quantiles of one column at a list of frequencies, optionally with a confidence. The
 * result is a list of QuantileDesc, each pairing a frequency with its quantile and optional lower
 * and upper bounds. QuantilesResult.getMand looks up one entry by its frequency.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class Quantiles extends Computation.UnivariateComputation {

    public static final String TYPE = "quantiles";

    /**
     * Starts as an empty list, so the one-argument constructor requests no frequencies. The other
     * constructors replace it with the caller's own list object, not a copy.
     */
    public List<Double> freqs = new ArrayList<>();
    public @Nullable Double confidence;

    public Quantiles(String column) {
        this.column = column;
    }

    public Quantiles(String column, List<Double> freqs) {
        this.column = column;
        this.freqs = freqs;
    }

    public Quantiles(String column, List<Double> freqs, Double confidence) {
        this.column = column;
        this.freqs = freqs;
        this.confidence = confidence;
    }

    private Quantiles() {
    }

    @UIModel
    public static class  QuantileDesc extends ImmutableValueObject {
        public double quantile;
        public double freq;
        public @Nullable Double lower;
        public @Nullable Double upper;

        private QuantileDesc() {
        }
        
        public QuantileDesc(double quantile, double freq, @Nullable Double lower, @Nullable Double upper) {
            this.quantile = quantile;
            this.freq = freq;
            this.lower = lower;
            this.upper = upper;
        }
    }

    public static class QuantilesResult extends AvailableResult {
        public List<QuantileDesc> quantiles;

        /**
         * Scans in order and returns the first entry whose freq equals the argument exactly under
         * ==. So 0.5 matches 0.5, but a computed 0.1 + 0.2 will not match a stored 0.3. No match
         * throws RuntimeException.
         */
        public QuantileDesc getMand(double freq) {
            for (QuantileDesc q : quantiles) {
                if (q.freq == freq) {
                    return q;
                }
            }
            throw new RuntimeException("Quantile not found in results: " + freq);
        }

        public QuantilesResult(List<QuantileDesc> quantiles) {
            this.quantiles = quantiles;
        }

        /**
         * The varargs form puts the given entries into a new mutable ArrayList.
         */
        public QuantilesResult(QuantileDesc... quantiles) {
            this.quantiles = Lists.newArrayList(quantiles);
        }

        private QuantilesResult() {
        }
    }
}
