/*
 * Describes a request to guess the time step of one column, optionally split by a list of series
 * identifiers. Its result gives the step as a time unit and a count of that unit.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.resampling.ResamplerSettings;

import java.util.Collections;
import java.util.List;

/** Guess time step */
public class GuessTimeStep extends Computation.UnivariateComputation {

    public static final String TYPE = "guess_time_step";

    public GuessTimeStep(String column, List<String> seriesIdentifiers) {
        this.column = column;
        this.seriesIdentifiers = seriesIdentifiers;
    }

    /**
     * Passes Collections.emptyList, so seriesIdentifiers is never null through this constructor,
     * but the list is immutable and cannot be appended to.
     */
    public GuessTimeStep(String column) {
        this(column, Collections.emptyList());
    }

    private GuessTimeStep() { }

    public List<String> seriesIdentifiers;

    public static class GuessTimeStepResult extends AvailableResult {
        /**
         * nTimeUnits counts how many timeUnit make up the guessed step; nothing here checks that
         * it is positive or that timeUnit is non-null.
         */
        public GuessTimeStepResult(ResamplerSettings.TimeUnit timeUnit, int nTimeUnits) {
            this.timeUnit = timeUnit;
            this.nTimeUnits = nTimeUnits;
        }

        public ResamplerSettings.TimeUnit timeUnit;
        public int nTimeUnits;

        private GuessTimeStepResult() {}
    }
}
