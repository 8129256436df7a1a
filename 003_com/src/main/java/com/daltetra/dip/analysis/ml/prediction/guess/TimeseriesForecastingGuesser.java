/*
 * Guesses default settings for a time series forecasting task from a sample table of rows. The
 * full guess sets the split, a default prediction length of 10, time step parameters, evaluation
 * sizes, algorithm parameters, per-column roles, default shift and rolling-window features, and
 * finally resampling dates and a single train/test fold taken from the time column's range. The
 * change methods redo only the parts touched by a user edit. Each of them first restores the
 * time-step success flag from a previous status so that checkStatus keeps reporting it. Season
 * lengths, context lengths, window lengths and fold boundaries are all derived from the task's
 * time unit, step count and prediction length.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.FoldInterval;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.prediction.TimestepParams.TimeUnitQuantity;
import com.daltetra.dip.analysis.model.prediction.TimestepParams.Timeunit;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.AutoShiftsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.FeatureShiftsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.FeatureShiftsParams.ShiftMode;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.RollingWindowsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.WindowOperationParam;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.TimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Keeps whether time step guessing succeeded as instance state, so one guesser instance should
 * serve a guess and its later checkStatus call.
 */
public abstract class TimeseriesForecastingGuesser extends TabularPredictionGuesser<TimeseriesForecastingMLTask> {
    /**
     * Lower bound for most context_length grids, so a prediction length of 4 still gets a context
     * of 10.
     */
    private static final int MIN_CONTEXT_LENGTH = 10;
    /**
     * Caps how many leading rows setResamplingDates scans when looking for the minimum and maximum
     * time.
     */
    private static final int MAX_RECORDS = 10000;

    /**
     * Shared parser used by parseDate to turn time-column strings into epoch milliseconds.
     */
    private static AnyTemporal anyTemporalMeaning = new AnyTemporal();

    /**
     * Candidate rolling window lengths per time unit, expressed in that unit and listed in
     * ascending order. getRoundedRollingWindowsLength depends on that order, because it returns
     * the first value strictly above the predicted span.
     */
    private static final Map<Timeunit, List<Integer>> DEFAULT_ROLLING_WINDOWS_BOUNDARIES = new HashMap<>();

    static {
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.MILLISECOND, List.of(100, 200, 300, 400, 500, 600, 700, 800, 900, 1000));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.SECOND, List.of(60, 5*60, 15*60, 30*60, 60*60));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.MINUTE, List.of(10, 30, 60, 3*60, 6*60, 12*60, 24*60));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.HOUR, List.of(12, 24, 2*24, 3*24, 4*24, 5*24, 10*24, 20*24, 30*24));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.DAY, List.of(7, 2*7, 5*7, 95, 185, 365, 2*365, 3*365));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.BUSINESS_DAY, List.of(5, 10, 25, 70, 140, 260, 2*260, 3*260));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.WEEK, List.of(5, 13, 26, 52, 2*52, 3*52, 4*52, 52*5));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.MONTH, List.of(3, 6, 12, 2*12, 3*12, 4*12, 5*12, 12*10));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.QUARTER, List.of(4, 8, 3*4, 4*4, 5*4, 10*4, 20*4));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.HALF_YEAR, List.of(4, 2*3, 4*2, 5*2, 10*2, 20*2));
        DEFAULT_ROLLING_WINDOWS_BOUNDARIES.put(Timeunit.YEAR, List.of(4, 4*2, 5*2, 6*2, 8*2, 10*2, 20*2));
    }

    /**
     * Starts false. It is set by guessAllSettingsWithFixedPredictionType and
     * changeTimestepParamsLimitedReguess, restored by retrievePreviousGuessStatusBooleans, and
     * read by checkStatus.
     */
    private boolean timeStepParamsSuccessfullyGuessed;

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");

    protected TimeseriesForecastingGuesser(TimeseriesForecastingMLTask task, MemTable table) {
        super(task, table);
    }

    /**
     * The prediction type of a forecasting task is fixed, which is why guessPredictionType does
     * nothing.
     */
    @Override
    public boolean canChangePredictionType() {
        return false;
    }

    @Override
    protected Optional<Role> getSpecialFeatureRole(MemColumn column) {
        // Roles are tested in the order target, time, identifiers, so a column named in more than
        // one of them gets the first role that matches.
        MemColumn targetColumn = table.getColumn(task.targetVariable);
        if (column.equals(targetColumn)) {
            return Optional.of(Role.TARGET);
        }
        MemColumn timeVarColumn = table.getColumn(task.timeVariable);
        if (column.equals(timeVarColumn)) {
            return Optional.of(Role.TIME);
        }
        for (String timeseriesIdentifier: task.timeseriesIdentifiers) {
            MemColumn timeSeriesIdentifierColumn = table.getColumn(timeseriesIdentifier);
            if (column.equals(timeSeriesIdentifierColumn)) {
                return Optional.of(Role.TIMESERIES_IDENTIFIER);
            }
        }
        return Optional.empty();
    }

    @Override
    public FeaturePreprocessingParams guessSingleFeature(MemColumn column) {
        Optional<Role> specialRole = getSpecialFeatureRole(column);
        if (specialRole.isPresent()) {
            // Special columns skip the generic guess and are built from their role and whether the
            // column is numerical.
            return guessSpecialFeature(FeatureGuessUtils.isNumerical(column), specialRole.get());
        }
        // All other columns receive the generic guess with the role forced to REJECT, so by
        // default only the target, time and identifier columns are used.
        FeaturePreprocessingParams preprocessingParams = FeatureGuessUtils.guessSingleFeature(table, column, task);
        preprocessingParams.role = Role.REJECT;
        return preprocessingParams;
    }

    @Override
    protected void guessPredictionType(MemColumn targetColumn) {
        // can't
    }

    @Override
    protected void guessAllSettingsWithFixedPredictionType(boolean throwException) {
        // Fixed defaults are set before the time step guess, because that guess and later steps
        // read the task's settings.
        task.splitParams = SplitParams.buildForTimeseries(task.timeVariable);
        task.predictionLength = 10; // some arbitrary default
        task.skipTooShortTimeseriesForTraining = false;
        // A failed time step guess is not rethrown: the flag records the failure and checkStatus
        // later adds a message about it.
        try {
            logger.info("Guessing time step parameters");
            TimestepParamsComputer.updateTimestepParams(task, table);
            timeStepParamsSuccessfullyGuessed = true;
        } catch (Exception e) {
            timeStepParamsSuccessfullyGuessed = false;
        }

        // With no gap and a test size equal to one prediction length there is a single validation
        // horizon. For example, the default length of 10 gives a test size of 10.
        task.evaluationParams.gapSize = 0L;
        task.evaluationParams.testSize = task.predictionLength; // just one validation
        // Settings are checked after the time step guess and before algorithm guessing, so the
        // messages reflect the guessed timestep.
        checkAllFixableSettings(throwException);

        logger.info("Guessing algorithm parameters");
        // Algorithm guessing replaces the modeling params, so the overrides below have to come
        // after it.
        task.modeling = guessAlgorithms(table, task, false);
        task.modeling.grid_search = false;
        task.modeling.gridSearchParams.nJobs = 1; // single job
        setNIterRandom();
        task.modeling.xgboost.enable_early_stopping = false;
        task.modeling.lightgbm_regression.early_stopping = false;
        task.modeling.metrics.evaluationMetric = MetricParams.EvaluationMetric.MASE;

        // Preprocessing starts empty and each column is guessed into it. This must come before
        // setDefaultTimeseriesShiftAndWindows, which reads per-feature roles and types, and before
        // setResamplingDates, which writes into the sampling settings.
        task.preprocessing = new TimeseriesForecastingPreprocessingParams();
        for (String name : table.columns.keySet()) {
            guessFeature(name);
        }
        setDefaultTimeseriesShiftAndWindows(task.preprocessing);
        setResamplingDates(task, table);
    }

    @Override
    protected void checkTargetColumn(boolean throwException) {
        super.checkTargetColumn(throwException);
        // The numeric check runs only when the target column exists and has a selected type.
        MemColumn targetColumn = table.columns.get(task.targetVariable);
        if (targetColumn != null && targetColumn.selectedType != null) {
            boolean isAllNumeric = FeatureGuessUtils.isNumerical(targetColumn);
            if (!isAllNumeric) {
                // With throwException false this becomes a message, and guessing continues.
                throwOrAddMessage("Target column contains non-numerical values, incompatible with time forecasting models", throwException);
            }
        }
    }

    private void checkTimeseriesIdentifiersColumns(boolean throwException) {
        for (String timeseriesIdentifier: task.timeseriesIdentifiers) {
            if (!table.columns.containsKey(timeseriesIdentifier)) {
                throwOrAddMessage("Dataset does not contain the time series identifier column '" + timeseriesIdentifier + "'", throwException);
            }
        }
    }

    private void checkTimeVariableColumn(boolean throwException) {
        // The two checks are independent, so a blank time variable can also produce the
        // missing-column message when messages are collected instead of thrown.
        if (StringUtils.isBlank(task.timeVariable)) {
            throwOrAddMessage("No time variable", throwException);
        }
        if (!table.columns.containsKey(task.timeVariable)) {
            throwOrAddMessage("Dataset does not contain the time variable column '" + task.timeVariable + "'", throwException);
        }
    }

    /**
     * These collisions are always added as messages, whatever the throwException setting.
     */
    private void checkNoSpecialRoleCollision() {
        if (task.timeseriesIdentifiers.contains(task.targetVariable)) {
            messages.add("Target cannot be a time series identifier '" + task.targetVariable + "'");
        }
        if (task.timeseriesIdentifiers.contains(task.timeVariable)) {
            messages.add("Time variable cannot be a time series identifier '" + task.timeVariable + "'");
        }
        if (task.targetVariable.equals(task.timeVariable)) {
            messages.add("Target cannot be the time variable '" + task.timeVariable + "'");
        }
    }

    @Override
    protected void checkAllFixableSettings(boolean throwException) {
        super.checkAllFixableSettings(throwException);
        checkTimeVariableColumn(throwException);
        checkTimeseriesIdentifiersColumns(throwException);
        checkNoSpecialRoleCollision();
    }

    /**
     * Re-guesses only the columns whose identifier role changed. Current identifiers are guessed
     * again with their special role, and identifiers that were dropped are guessed again so they
     * fall back to the role of an ordinary column.
     */
    public void changeTimeseriesIdentifiersNoReguess(List<String> previousTimeseriesIdentifiers, @Nullable GuessStatus previousGuessStatus) {
        // The strict check throws for a missing identifier column before any flag is restored or
        // any feature is re-guessed.
        checkTimeseriesIdentifiersColumns(true);
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);

        for (String timeseriesIdentifier: task.timeseriesIdentifiers) {
            guessFeature(timeseriesIdentifier);
        }
        for (String previousTimeseriesIdentifier: previousTimeseriesIdentifiers) {
            if (!task.timeseriesIdentifiers.contains(previousTimeseriesIdentifier)) {
                guessFeature(previousTimeseriesIdentifier);
            }
        }
    }

    /**
     * Re-guesses the new time column with its TIME role and, if there was one, the previous time
     * column so it loses that role.
     */
    public void changeTimeVariableNoReguess(String previousTimeVariable, @Nullable GuessStatus previousGuessStatus) {
        checkTimeVariableColumn(true);
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);

        guessFeature(task.timeVariable);
        if (!StringUtils.isBlank(previousTimeVariable)) {
            guessFeature(previousTimeVariable);
        }
    }

    /**
     * Prediction length changes rescale the test size and clamp the gap. Time step changes are
     * applied only when redetect is true. With redetect, values derived from length or timestep
     * are recomputed, and shifts and windows are rebuilt, which drops any edited ones.
     */
    public void changeTimestepParamsLimitedReguess(boolean timestepParamsUpdated, boolean predictionLengthUpdated, boolean redetect, @Nullable GuessStatus previousGuessStatus, @Nullable Long previousPredictionLength, @Nullable Long validationHorizons) {
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);

        if (predictionLengthUpdated) {
            setNewTestSize(previousPredictionLength, validationHorizons);

            // The gap must be at most predictionLength - 1. For example, with a new length of 5 a
            // gap of 6 is reset to 0, while a gap of 4 is kept.
            if (task.evaluationParams.gapSize > task.predictionLength - 1) {
                task.evaluationParams.gapSize = 0L;
            }

            if (redetect) {
                // Context lengths and the past-only shift ranges depend on the prediction length,
                // so both are recomputed.
                updateAlgorithmsContextLength(task.modeling, task.predictionLength);
                setDefaultTimeseriesShiftAndWindows(task.preprocessing);
            }
        }

        if (timestepParamsUpdated && redetect) {
            // Season lengths and window lengths depend on the time unit and step count, so they
            // are refreshed before alignments are guessed again.
            updateAlgorithmsSeasonLength(task.modeling);
            setDefaultTimeseriesShiftAndWindows(task.preprocessing);
            try {
                logger.info("Guessing time alignments parameters");
                // If alignment guessing throws, the resampling dates and fold are left unchanged
                // and the flag becomes false.
                TimestepParamsComputer.updateTimeAlignments(task, table);
                setResamplingDates(task, table);
                timeStepParamsSuccessfullyGuessed = true;
            } catch (Exception e) {
                timeStepParamsSuccessfullyGuessed = false;
            }
        }
    }

    @Override
    public GuessStatus checkStatus() {
        // The failure message is added before delegating, and the flag is then copied onto the
        // returned status.
        if (!timeStepParamsSuccessfullyGuessed) {
            messages.add("Failed to guess time step parameters, falling back to default value, you may have to change the time series identifier columns and/or time variable");
        }
        GuessStatus guessStatus = super.checkStatus();
        guessStatus.timeStepParamsSuccessfullyGuessed = timeStepParamsSuccessfullyGuessed;
        return guessStatus;
    }

    @Override
    public void retrievePreviousGuessStatusBooleans(@Nullable GuessStatus previousGuessStatus) {
        if (previousGuessStatus != null) {
            // A previous status with no value for this field counts as success. With no previous
            // status at all, the current value of the flag is kept.
            timeStepParamsSuccessfullyGuessed = previousGuessStatus.timeStepParamsSuccessfullyGuessed == null || previousGuessStatus.timeStepParamsSuccessfullyGuessed;
        }
    }

    protected void initializeAlgorithms(PredictionModelingParams params) {
        updateAlgorithmsSeasonLength(params);
        updateAlgorithmsContextLength(params, task.predictionLength);
    }

    private void updateAlgorithmsSeasonLength(PredictionModelingParams params) {
        // The seasonal naive season has a minimum of 1 and no upper bound. For example, a DAY unit
        // with a step of 1 gives 7.
        params.seasonal_naive_timeseries.season_length.setToSingleValueGrid(computeSeasonLength(1, null));

        // STL needs a period of at least 2. Trend and low-pass use s + s % 2 + 1, which is always
        // odd: a period of 7 gives 9 and a period of 12 gives 13.
        long seasonLengthSTL = computeSeasonLength(2, null);
        params.seasonal_loess_timeseries.period.setToSingleValueGrid(seasonLengthSTL);
        params.seasonal_loess_timeseries.trend.setToSingleValueGrid(seasonLengthSTL + seasonLengthSTL % 2 + 1); // should be odd
        params.seasonal_loess_timeseries.low_pass.setToSingleValueGrid(seasonLengthSTL + seasonLengthSTL % 2 + 1); // should be odd

        params.ets_timeseries.seasonal_periods = (int) computeSeasonLength(2, null);

        // AutoARIMA's m is capped at 12. A larger guess falls back to 1, so SECOND with a step of
        // 1 gives 60, which is over the cap, and m becomes 1.
        long autoarima_m = computeSeasonLength(1, 12L);
        params.autoarima_timeseries.m.setToSingleValueGrid(autoarima_m);
        // The maximum order adds the seasonal starting orders only when there is a season (m > 1).
        // It is then raised to at least 5.
        int autoarima_max_order = 1 + params.autoarima_timeseries.start_p + params.autoarima_timeseries.start_q;
        if (autoarima_m > 1) {
            autoarima_max_order += params.autoarima_timeseries.start_P + params.autoarima_timeseries.start_Q;
        }
        params.autoarima_timeseries.max_order = Math.max(5, autoarima_max_order); // autoarima_max_order must be >= 5
    }

    protected static void updateAlgorithmsContextLength(PredictionModelingParams params, long predictionLength) {
        // Most models get a context of max(10, predictionLength). MQCNN gets four times the
        // prediction length, and NPTS gets a fixed 1100.
        params.gluonts_simple_feed_forward_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));
        params.gluonts_deepar_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));
        params.gluonts_transformer_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));

        params.gluonts_torch_simple_feed_forward_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));
        params.gluonts_torch_deepar_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));

        params.gluonts_npts_timeseries.context_length.setToSingleValueGrid(1100L);

        params.gluonts_mqcnn_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, 4 * predictionLength));

        params.nhits_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));
        params.tft_timeseries.context_length.setToSingleValueGrid(Math.max(MIN_CONTEXT_LENGTH, predictionLength));
    }

    private void setDefaultTimeseriesShiftAndWindows(TimeseriesForecastingPreprocessingParams preprocessing) {
        // Maps each shiftable feature name to its per-feature params. Collectors.toMap throws on
        // duplicate names and on null values, so every name listed must exist in per_feature.
        Map<String, FeaturePreprocessingParams> selectedShiftableFeatures = preprocessing.feature_generation.getShiftableFeatures(preprocessing).stream().collect(Collectors.toMap(
                feature_name -> feature_name,
                feature_name -> preprocessing.per_feature.get(feature_name)));
        // The auto-shift ranges are rebuilt from the prediction length P. Past-only features may
        // shift within [-35 - P, -P], so P = 10 gives [-45, -10], while features known in advance
        // may shift within [-35, 0].
        preprocessing.feature_generation.auto_shifts_params = new AutoShiftsParams();
        preprocessing.feature_generation.auto_shifts_params.max_selected_horizon_shifts = 3;
        preprocessing.feature_generation.auto_shifts_params.min_horizon_shift_past_only = -35 - (int) task.predictionLength;
        preprocessing.feature_generation.auto_shifts_params.max_horizon_shift_past_only = - (int) task.predictionLength;
        preprocessing.feature_generation.auto_shifts_params.min_horizon_shift_known_in_advance = -35;
        preprocessing.feature_generation.auto_shifts_params.max_horizon_shift_known_in_advance = 0;

        preprocessing.feature_generation.shifts = selectedShiftableFeatures.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> {
            FeatureShiftsParams shifts = new FeatureShiftsParams();
            // A feature with the INPUT role gets horizon shifts -2, -1, 0 and no forecast shifts.
            // Every other shiftable feature gets forecast shifts -2, -1, 0 and horizon shifts
            // moved back by P, so P = 10 gives -12, -11, -10.
            if (entry.getValue().role.name().equals("INPUT")) {
                shifts.from_forecast = Collections.emptyList();
                shifts.from_horizon = new ArrayList<>(List.of(-2, -1, 0));
            } else {
                shifts.from_forecast = new ArrayList<>(Arrays.asList(-2, -1, 0));
                shifts.from_horizon = new ArrayList<>(List.of(-2 - (int) task.predictionLength, -1 - (int) task.predictionLength, - (int) task.predictionLength));
            }
            // Horizon shifts are AUTO only for features that support auto shifting, and FIXED
            // otherwise.
            shifts.from_horizon_mode = FeatureGenerationParams.isAutoShiftSupportedByFeature(entry.getValue()) ? ShiftMode.AUTO : ShiftMode.FIXED;
            return shifts;
        }));

        Map<String, FeaturePreprocessingParams> selectedWindowableFeatures = preprocessing.feature_generation.getWindowableFeatures(preprocessing).stream().collect(Collectors.toMap(
                feature_name -> feature_name,
                feature_name -> preprocessing.per_feature.get(feature_name)));
        // Builds a single rolling window with no shift, computed from the forecast, whose length
        // comes from the rounded predicted span.
        RollingWindowsParams rollingWindowsParams = new RollingWindowsParams();
        rollingWindowsParams.shift = 0;
        rollingWindowsParams.length = getDefaultRollingWindowsLength(task);
        rollingWindowsParams.is_from_forecast = true;
        // Only windowable features of NUMERIC type get window operations; other types are left out
        // of the map.
        Map<String, List<WindowOperationParam>> operationMap = selectedWindowableFeatures.entrySet().stream().filter(feature -> feature.getValue().type.name().equals("NUMERIC")).collect(Collectors.toMap(
                entry -> entry.getKey(),
                entry -> FeatureGenerationParams.createWindowOperationParams(true)
        ));
        rollingWindowsParams.operations_map = operationMap;
        // Replaces any windows list already in place with this one window.
        preprocessing.feature_generation.windows = new ArrayList<>();
        preprocessing.feature_generation.windows.add(rollingWindowsParams);
    }

    protected static int getDefaultRollingWindowsLength(TimeseriesForecastingMLTask task) {
        // The span is counted in raw time units. For example, a prediction length of 10 with a
        // step of 1 DAY gives 10, which rounds up to 14.
        long totalNumberOfPredictedTimeunits = task.predictionLength * task.timestepParams.numberOfTimeunits;
        return getRoundedRollingWindowsLength(task.timestepParams.timeunit, totalNumberOfPredictedTimeunits);
    }

    protected static int getRoundedRollingWindowsLength(Timeunit timeunit, long totalNumberOfPredictedTimeunits) {
        // A unit with no boundary list uses the raw span, cast to int, with a minimum of 2.
        List<Integer> boundaries = DEFAULT_ROLLING_WINDOWS_BOUNDARIES.get(timeunit);
        if (boundaries == null || boundaries.isEmpty()) {
            return Math.max((int) totalNumberOfPredictedTimeunits, 2); // no boundaries for this time unit, window length is at least 2
        }
        // Rounds up to the first boundary strictly above the span, so a span equal to a boundary
        // moves to the next one (DAY 7 becomes 14). A span at or above every boundary gets the
        // last one (DAY 2000 becomes 1095).
        int lastBoundary = boundaries.get(boundaries.size() - 1);
        for (int boundary: boundaries) {
            if (totalNumberOfPredictedTimeunits < boundary) {
                return boundary;
            }
        }
        return lastBoundary; // totalNumberOfPredictedTimeunits is greater than any boundary
    }

    private long computeSeasonLength(long minSeasonLength, @Nullable Long maxSeasonLength) {
        long seasonLengthValue;

        // Guess the season length (in timesteps) from the time unit and the number of time units between timesteps
        switch (task.timestepParams.timeunit) {
            // ensure the seasonLengthValue is at least minSeasonLength
            case BUSINESS_DAY:
                // business days usually have a distinct weekly seasonality
                seasonLengthValue = Math.max(minSeasonLength, 5 / task.timestepParams.numberOfTimeunits);
                break;
            case WEEK:
            case QUARTER:
                seasonLengthValue = Math.max(minSeasonLength, 4 / task.timestepParams.numberOfTimeunits);
                break;
            case MONTH:
                // months are likely to have a distinct yearly seasonality
                seasonLengthValue = Math.max(minSeasonLength, 12 / task.timestepParams.numberOfTimeunits);
                break;
            case HALF_YEAR:
                seasonLengthValue = Math.max(minSeasonLength, 2 / task.timestepParams.numberOfTimeunits);
                break;
            case DAY:
                // days usually have a distinct weekly seasonality
                seasonLengthValue = Math.max(minSeasonLength, 7 / task.timestepParams.numberOfTimeunits);
                break;
            case SECOND:
            case MINUTE:
                // seconds/minutes use a season of 60 units
                seasonLengthValue = Math.max(minSeasonLength, 60 / task.timestepParams.numberOfTimeunits);
                break;
            case HOUR:
                // hours usually have a daily seasonality
                seasonLengthValue = Math.max(minSeasonLength, 24 / task.timestepParams.numberOfTimeunits);
                break;
            // Units not handled above, such as MILLISECOND and YEAR, get only the minimum season
            // length.
            default:
                seasonLengthValue = minSeasonLength;
        }

        // if season length is greater than maxSeasonalLength (if provided) set it to minSeasonalLength
        if (null != maxSeasonLength && seasonLengthValue > maxSeasonLength) {
            seasonLengthValue = minSeasonLength;
        }

        return seasonLengthValue;
    }

    /**
     * Explicit validation horizons take priority. Otherwise the number of horizons is kept using
     * integer division: a test size of 25 with a previous length of 10 gives 2 horizons, so a new
     * length of 7 gives 14. With neither value given, the test size is unchanged.
     */
    public void setNewTestSize(@Nullable Long previousPredictionLength, @Nullable Long validationHorizons) {
        if (validationHorizons != null) {
            task.evaluationParams.testSize = validationHorizons * task.predictionLength;
        } else if (previousPredictionLength != null) {
            long previousValidationHorizons = task.evaluationParams.testSize / previousPredictionLength;
            task.evaluationParams.testSize = previousValidationHorizons * task.predictionLength;
        }
    }

    /**
     * The parser signals an unparseable value with Long.MAX_VALUE, which is mapped to null here so
     * callers skip that row.
     */
    private static Date parseDate(String v) {
        long ts = anyTemporalMeaning.longValue(v);
        if (ts == Long.MAX_VALUE) {
            return null;
        } else {
            return new Date(ts);
        }
    }

    /**
     * Moves the date by the difference between the target alignment value and the current one,
     * then corrects by one period so the result lands on or after the original date, or on or
     * before it when getDateBefore is true. For example, with current 3, target 1 and a period of
     * 7 days, moving forward gives -2 + 7 = +5 days.
     */
    private static LocalDateTime alignDate(LocalDateTime currentDate, int target, boolean getDateBefore, TimeUnitQuantity timeUnitQuantity) {
        int current = timeUnitQuantity.getCurrentDateUnitAlignment(currentDate);
        if (current == target)
            return currentDate;
        int delta = target - current;
        currentDate = currentDate.plus(delta, timeUnitQuantity.unit);
        // Move to the aligned date before or after the original date, depending on getDateBefore
        if (delta < 0 && !getDateBefore)
            currentDate = currentDate.plus(timeUnitQuantity.quantity, timeUnitQuantity.unit);
        if (delta > 0 && getDateBefore)
            currentDate = currentDate.minus(timeUnitQuantity.quantity, timeUnitQuantity.unit);
        return currentDate;
    }

    /**
     * Steps back one day at a time and counts only weekdays, so Monday minus 1 business day gives
     * the previous Friday; the starting date itself is never counted.
     */
    private static LocalDateTime minusBusinessDays(LocalDateTime date, long businessDays) {
        LocalDateTime resultDate = date;
        long daysToSubtract = businessDays;

        while (daysToSubtract > 0) {
            resultDate = resultDate.minusDays(1);
            // Skip Saturdays and Sundays
            if (resultDate.getDayOfWeek() != DayOfWeek.SATURDAY && resultDate.getDayOfWeek() != DayOfWeek.SUNDAY) {
                daysToSubtract--;
            }
        }

        return resultDate;
    }

    /**
     * Truncates every field finer than the time unit. Weeks, quarters and half years are only
     * truncated to a day or month start here, and alignDate then moves them onto their unit
     * alignment.
     */
    private static LocalDateTime setZeros(LocalDateTime date, Timeunit timeUnit) {
        LocalDateTime time;
        switch (timeUnit) {
            case SECOND:
                time = date.withNano(0);
                break;
            case MINUTE:
                time = date.withNano(0).withSecond(0);
                break;
            case HOUR:
                time = date.withNano(0).withSecond(0).withMinute(0);
                break;
            case DAY:
            case BUSINESS_DAY:
            case WEEK:
                // Weeks cannot be aligned with setZeros (but are by unitAlignment), need a large enough number of days to do the operation (i.e. 7)
                time = date.withNano(0).withSecond(0).withMinute(0).withHour(0);
                break;
            case QUARTER:
            case MONTH:
            case HALF_YEAR:
                // Quarters and half years cannot be aligned with setZeros (but are by unitAlignment), need a large enough number of months to do the operation (i.e. 12)
                time = date.withNano(0).withSecond(0).withMinute(0).withHour(0).withDayOfMonth(1);
                break;
            case YEAR:
                time = date.withNano(0).withSecond(0).withMinute(0).withHour(0).withDayOfMonth(1).withMonth(1);
                break;
            default:
                time = date;
        }
        return time;
    }

    /**
     * Truncates both dates, aligns the start forward and the end backward onto the unit's
     * alignment, then moves the end forward by one time unit quantity, which does not depend on
     * the step count.
     */
    private static Pair<LocalDateTime, LocalDateTime> alignStartAndEndDate(LocalDateTime startDate, LocalDateTime endDate, TimestepParams timestepParams) {
        startDate = setZeros(startDate, timestepParams.timeunit);
        endDate = setZeros(endDate, timestepParams.timeunit);
        switch (timestepParams.timeunit) {
            case BUSINESS_DAY:
                // Business days use alignment value 1 on a 7-day cycle.
                startDate = alignDate(startDate, 1, false, new TimeUnitQuantity(ChronoUnit.DAYS, 7));
                endDate = alignDate(endDate, 1, true, new TimeUnitQuantity(ChronoUnit.DAYS, 7));
                break;
            case WEEK:
                // Weeks are aligned on the configured end-of-week day, on a 7-day cycle.
                int targetDay = timestepParams.getEndOfWeekDay();
                startDate = alignDate(startDate, targetDay, false, new TimeUnitQuantity(ChronoUnit.DAYS, 7));
                endDate = alignDate(endDate, targetDay, true, new TimeUnitQuantity(ChronoUnit.DAYS, 7));
                break;
            case QUARTER:
                int targetEndMonth = timestepParams.unitAlignment;
                // Moves the quarter end month forward in steps of 3 up to the quarter at or before
                // the end date's month. For example, alignment 1 with an end in month 8 gives target
                // 7.
                while (targetEndMonth + 3 <= endDate.getMonthValue()) {
                    targetEndMonth += 3;
                }
                // The start moves forward to the alignment month within a 12-month cycle, while
                // the end moves back to the latest quarter month at or before it.
                startDate = alignDate(startDate, timestepParams.unitAlignment, false, new TimeUnitQuantity(ChronoUnit.MONTHS, 12));
                endDate = alignDate(endDate, targetEndMonth, true, new TimeUnitQuantity(ChronoUnit.MONTHS, 12));
                break;
            case HALF_YEAR:
                // Same approach as quarters but in steps of 6. For example, alignment 2 with an
                // end in month 9 gives target 8.
                targetEndMonth = timestepParams.unitAlignment;
                while (targetEndMonth + 6 <= endDate.getMonthValue()) {
                    targetEndMonth += 6;
                }
                startDate = alignDate(startDate, timestepParams.unitAlignment, false, new TimeUnitQuantity(ChronoUnit.MONTHS, 12));
                endDate = alignDate(endDate, targetEndMonth, true, new TimeUnitQuantity(ChronoUnit.MONTHS, 12));
                break;
        }
        return new Pair<LocalDateTime, LocalDateTime>(startDate, endDate.plus(timestepParams.timeunit.toTimeUnitQuantity().quantity, timestepParams.timeunit.toTimeUnitQuantity().unit));
    }

    /**
     * Scans at most the first 10000 rows and skips unparseable times. The first parsed row sets
     * both bounds, so the two dates are either both null or both set.
     */
    private static void setResamplingDates(TimeseriesForecastingMLTask task, MemTable table) {
        Date minDate = null, maxDate = null;
        int nRows = Math.min(MAX_RECORDS, table.nrows());
        for (int i = 0; i < nRows; i++) {
            MemRow row = table.rows.get(i);
            Date rowDate = parseDate(row.get(table.column(task.timeVariable)));
            if (rowDate != null) {
                if (minDate == null || rowDate.before(minDate)) {
                    minDate = rowDate;
                }
                if (maxDate == null || rowDate.after(maxDate)) {
                    maxDate = rowDate;
                }
            }
        }

        // When no time in the scanned rows parses, both bounds are set to null and the fold is
        // left unchanged.
        task.preprocessing.timeseriesSampling.setCustomStartDate(minDate);
        task.preprocessing.timeseriesSampling.setCustomEndDate(maxDate);
        if (minDate != null && maxDate != null) {
            task.customTrainTestIntervals = guessCustomTrainTestIntervals(minDate, maxDate, task);
        }

    }

    /**
     * Builds a single default train/test fold, the test part covering the last prediction length before the aligned end date
     */
    public static List<FoldInterval> guessCustomTrainTestIntervals(Date startDate, Date endDate, TimeseriesForecastingMLTask task) {
        // Both dates are read in UTC, so the formatted fold bounds do not depend on the server
        // time zone.
        LocalDateTime startTrainDateTime = LocalDateTime.ofInstant(startDate.toInstant(), ZoneOffset.UTC);
        LocalDateTime endTestDateTime = LocalDateTime.ofInstant(endDate.toInstant(), ZoneOffset.UTC);

        TimeUnitQuantity timeUnitQuantity = task.timestepParams.timeunit.toTimeUnitQuantity();
        // The test length in calendar units is the step count times the prediction length times
        // the unit quantity. For example, a step of 2 HOUR with a prediction length of 10 gives 20
        // hours, if the quantity is 1.
        long timeUnitDelta = task.timestepParams.numberOfTimeunits * task.predictionLength * (long) timeUnitQuantity.quantity;
        Pair<LocalDateTime, LocalDateTime> startAndEndDate = alignStartAndEndDate(startTrainDateTime, endTestDateTime, task.timestepParams);
        startTrainDateTime = startAndEndDate.first;
        endTestDateTime = startAndEndDate.second;
        LocalDateTime startTestDateTime;
        // For business days the delta is counted in weekdays only, so weekends inside the test
        // window are skipped.
        if (task.timestepParams.timeunit == TimestepParams.Timeunit.BUSINESS_DAY) {
            // Edge case of the business day where we count only working days.
            startTestDateTime = minusBusinessDays(endTestDateTime, timeUnitDelta);
        } else {
            startTestDateTime = endTestDateTime.minus(timeUnitDelta, timeUnitQuantity.unit);
        }

        FoldInterval defaultCustomFoldInterval = new FoldInterval();
        DateTimeFormatter dtf = TimeseriesForecastingMLTask.getDateTimeFormatter();

        // Train runs from the aligned start to the test start, and test runs from there to the
        // aligned end, so the two ranges share one boundary string.
        defaultCustomFoldInterval.train = List.of(startTrainDateTime.format(dtf), startTestDateTime.format(dtf));
        defaultCustomFoldInterval.test = List.of(startTestDateTime.format(dtf), endTestDateTime.format(dtf));

        // Returns a single default fold.
        return List.of(defaultCustomFoldInterval);
    }
}
