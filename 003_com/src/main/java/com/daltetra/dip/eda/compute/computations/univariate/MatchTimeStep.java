/*
 * Describes a request to match one column's times onto a regular step, and a result that lists the
 * matched steps along with a count. Steps are polymorphic: PolyJSON mappings tie each subclass's
 * TYPE tag to its class. This lets an ISO duration step and a business-days step with a week mask
 * be told apart.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;

/** Tries to match a timeseries onto a time step (eg times are multiple of 1 day, multiple of 2 hours, etc) */
public class MatchTimeStep extends Computation.UnivariateComputation {

    public static final String TYPE = "match_time_step";

    public MatchTimeStep(String column) {
        this.column = column;
    }

    private MatchTimeStep() { }

    /**
     * Every instance starts at 3, including those built through the private constructor, because
     * field initializers run for each constructor.
     */
    public int maxSteps = 3;

    public static class MatchTimeStepResult extends AvailableResult {

        public MatchTimeStepResult(List<MatchTimeStepResult.Step> steps, int nSteps) {
            this.steps = steps;
            this.nSteps = nSteps;
        }

        public List<Step> steps;
        /**
         * nSteps is supplied separately from steps, and nothing here checks it against
         * steps.size().
         */
        public int nSteps;

        private MatchTimeStepResult() {}

        /**
         * Each Step subclass is registered here under its TYPE constant, and only these two are
         * mapped.
         */
        @PolyJSON({
                @Mapping(type = IsoDurationStep.TYPE, value = IsoDurationStep.class),
                @Mapping(type = BusinessDaysStep.TYPE, value = BusinessDaysStep.class),
        })
        public static abstract class Step extends ImmutableValueObject {}

        public static class IsoDurationStep extends Step {

            public static final String TYPE = "iso_duration_step";

            public IsoDurationStep(String duration) {
                this.duration = duration;
            }

            private IsoDurationStep() {}

            public String duration;

            public boolean isZeroLength() {
                // The comparison is exact on the string, so a zero duration written another way,
                // such as "PT0S", returns false. A null duration also returns false rather than
                // throwing.
                return "P0DT0H0M0S".equals(duration);
            }

        }

        public static class BusinessDaysStep extends Step {

            public static final String TYPE = "business_days_step";

            public BusinessDaysStep(String weekMask) {
                this.weekMask = weekMask;
            }

            private BusinessDaysStep() {}

            public String weekMask;
        }

    }
}
