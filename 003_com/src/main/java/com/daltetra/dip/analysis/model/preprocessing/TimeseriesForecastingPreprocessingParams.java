/*
 * Extends the tabular prediction settings with time series resampling options: how numerical gaps
 * are filled inside and beyond the observed range, how categorical gaps are filled, how repeated
 * timestamps are treated, and whether the start and end bounds are automatic or custom. Each
 * impute method carries three flags that say which of the three filling slots may use it. validate
 * runs the parent checks, then adds one error for each slot whose chosen method lacks the matching
 * flag. Errors are collected in ParameterChecks rather than thrown.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.ParameterChecks;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeseriesForecastingPreprocessingParams extends TabularPredictionPreprocessingParams {

    public static class TimeseriesSamplingParams {
        /**
         * The three constructor flags follow the column header above; for example PREVIOUS_NEXT is
         * (false, true, true), so it passes as the categorical or extrapolation method but is
         * rejected for numerical interpolation, while CONSTANT is allowed in all three slots.
         */
        public static enum TimeseriesImputeMethod {
            //                                                          INTERPOLATE     EXTRAPOLATE     CATEGORICAL
            NEAREST                    (true,          false,          false),
            PREVIOUS                   (true,          false,          true),
            NEXT                       (true,          false,          true),
            LINEAR                     (true,          true,           false),
            QUADRATIC                  (true,          true,           false),
            CUBIC                      (true,          true,           false),
            CONSTANT                   (true,          true,           true),
            STAIRCASE                  (true,          false,          false),
            PREVIOUS_NEXT              (false,          true,           true),
            NO_EXTRAPOLATION           (false,          true,           false),
            MOST_COMMON                (false,         false,          true),
            NULL                       (false,         false,          true);

            private final boolean numericalInterpolate;
            private final boolean numericalExtrapolate;
            private final boolean categorical;

            TimeseriesImputeMethod(boolean numericalInterpolate, boolean numericalExtrapolate, boolean categorical) {
                this.numericalInterpolate = numericalInterpolate;
                this.numericalExtrapolate = numericalExtrapolate;
                this.categorical = categorical;
            }

            /**
             * These accessors are package-private and are read by validate to decide whether a
             * chosen method fits its slot.
             */
            boolean isCompatibleWithCategorical() {
                return categorical;
            }

            boolean isCompatibleWithNumericalExtrapolation() {
                return numericalExtrapolate;
            }

            boolean isCompatibleWithNumericalInterpolation() {
                return numericalInterpolate;
            }
        }

        public static enum DuplicateTimestampsHandlingMethod {
            FAIL_IF_CONFLICTING, DROP_IF_CONFLICTING, MEAN_MODE
        }

        public static enum BoundaryDateMode {
            AUTO, CUSTOM
        }

        /**
         * Marked transient, so serializers that honour the modifier skip it and only the formatted
         * strings are stored.
         */
        private final transient SimpleDateFormat boundaryDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        /**
         * The defaults LINEAR, NO_EXTRAPOLATION and PREVIOUS_NEXT each carry the flag for their
         * own slot, so a freshly built instance passes all three checks in validate.
         */
        TimeseriesImputeMethod numericalInterpolateMethod = TimeseriesImputeMethod.LINEAR;
        TimeseriesImputeMethod numericalExtrapolateMethod = TimeseriesImputeMethod.NO_EXTRAPOLATION;
        Double numericalInterpolateConstantValue;
        Double numericalExtrapolateConstantValue;

        TimeseriesImputeMethod categoricalImputeMethod = TimeseriesImputeMethod.PREVIOUS_NEXT;
        String categoricalConstantValue;

        DuplicateTimestampsHandlingMethod duplicateTimestampsHandlingMethod = DuplicateTimestampsHandlingMethod.FAIL_IF_CONFLICTING;

        BoundaryDateMode startDateMode = BoundaryDateMode.AUTO;
        /**
         * The custom bounds are kept as strings in the pattern yyyy-MM-dd HH:mm:ss.SSS, on a
         * 24-hour clock with milliseconds, rendered in the JVM default time zone by
         * SimpleDateFormat.
         */
        String customStartDate;

        BoundaryDateMode endDateMode = BoundaryDateMode.AUTO;
        String customEndDate;

        public void setCustomStartDate(Date date) {
            // Setting a date leaves startDateMode unchanged, so the stored value is separate from
            // the choice between AUTO and CUSTOM.
            this.customStartDate = boundaryDateFormat.format(date);
        }

        public void setCustomEndDate(Date date) {
            this.customEndDate = boundaryDateFormat.format(date);
        }

    }

    /**
     * Created eagerly so that validate can dereference it and its defaults without a null check.
     */
    public TimeseriesSamplingParams timeseriesSampling = new TimeseriesSamplingParams();

    @Override
    public void validate(ParameterChecks checks) {
        // The parent checks run first, so their errors come before the imputation errors in the
        // same ParameterChecks.
        super.validate(checks);

        // Each slot is checked on its own, so a single bad choice adds one error, and choosing
        // MOST_COMMON for both numerical slots adds two errors, one per slot.
        if (!timeseriesSampling.numericalInterpolateMethod.isCompatibleWithNumericalInterpolation()) {
            checks.addError("Invalid imputation method", "'" + timeseriesSampling.numericalInterpolateMethod.name() + "' imputation method is not available for numerical features interpolation.");
        }
        if (!timeseriesSampling.numericalExtrapolateMethod.isCompatibleWithNumericalExtrapolation()) {
            checks.addError("Invalid imputation method", "'" + timeseriesSampling.numericalExtrapolateMethod.name() + "' imputation method is not available for numerical features extrapolation.");
        }
        if (!timeseriesSampling.categoricalImputeMethod.isCompatibleWithCategorical()) {
            checks.addError("Invalid imputation method", "'" + timeseriesSampling.categoricalImputeMethod.name() + "' imputation method is not available for categorical features.");
        }
    }
}
