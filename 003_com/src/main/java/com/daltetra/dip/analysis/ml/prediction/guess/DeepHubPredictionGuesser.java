/*
 * Guesses the settings for image deep learning tasks, either object detection or image
 * classification, where the prediction type is fixed. A full guess sets standard split params,
 * modeling and metrics for the type, and then fresh preprocessing. It picks the non-target column
 * whose values most often end in an image extension as the path column, then builds per-feature
 * settings and a target remapping from the target's values. Two fields carry state between calls:
 * whether a path column was found and the share of target rows that failed to parse. They are set
 * while guessing or restored from a previous status, and checkStatus reports them.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubMetricParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.shaker.facet.BoundingBoxFaceter;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class DeepHubPredictionGuesser extends SingleTargetPredictionGuesser<SingleTargetPredictionMLTask.DeepHubPredictionMLTask> {

    /**
     * Set by guessImagePath or retrievePreviousGuessStatusBooleans; while false, checkStatus adds
     * a warning asking for manual selection.
     */
    private boolean foundImagePathsColumn;
    /**
     * Whole percent of target rows the bounding-box faceter skipped; only computed for object
     * detection remapping.
     */
    private long rowsParsingFailuresPercent;
    /**
     * Both checks use this limit: a path column is accepted when at most this percent of rows
     * fail, and parse failures above it (strictly greater) are reported.
     */
    public static final int FAILED_PATH_THRESHOLD_PERCENT = 50;

    public DeepHubPredictionGuesser(SingleTargetPredictionMLTask.DeepHubPredictionMLTask task, MemTable table) {
        super(task, table);
    }

    @Override
    public boolean canChangePredictionType() {
        return false;
    }

    @Override
    public void changeTargetNoReguess(String previousTarget, @Nullable GuessStatus previousGuessStatus) {
        super.changeTargetNoReguess(previousTarget, previousGuessStatus);
        if (Objects.equals(task.pathColumn, task.targetVariable)) {
            task.pathColumn = null;
        }
        setTargetRemapping(true);
    }

    @Override
    protected void guessPredictionType(MemColumn targetColumn) {
    }

    @Override
    protected void checkTargetColumn(boolean throwException) {
        // Object detection needs the target's selected type to be exactly JSONArrayMeaning,
        // compared by class, so subclasses do not pass. A missing column or one with no selected
        // type skips this check.
        super.checkTargetColumn(throwException);
        MemColumn targetCol = table.column(task.targetVariable);
        if (targetCol != null && targetCol.selectedType != null) {
            boolean isTargetJSONArray = targetCol.selectedType.type.getClass() == JSONArrayMeaning.class;
            if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION.equals(task.predictionType) && !isTargetJSONArray) {
                throwOrAddMessage(String.format("Column '%s' must be of type JSONArray", task.targetVariable), throwException);
            }
        }
    }

    @Override
    public GuessStatus checkStatus() {
        // Warnings are appended before the base status is built from super.checkStatus; the two
        // fields are then copied onto the returned status.
        if (!foundImagePathsColumn) {
            messages.add("Could not find a column that looks like image paths. Please select it manually, or modify your data accordingly");
        }
        if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION.equals(task.predictionType) && rowsParsingFailuresPercent > FAILED_PATH_THRESHOLD_PERCENT) {
            String message = rowsParsingFailuresPercent + "% rows from target column ('" + table.column(task.targetVariable).getName() + "') could not be parsed as an object detection target, did you select the right column ?";
            messages.add(message);
        }
        GuessStatus guessStatus = super.checkStatus();
        guessStatus.foundImagePathsColumn = foundImagePathsColumn;
        guessStatus.rowsParsingFailuresPercent = rowsParsingFailuresPercent;
        return guessStatus;
    }

    @Override
    public void retrievePreviousGuessStatusBooleans(@Nullable GuessStatus previousGuessStatus) {
        // With no previous status, both fields keep their current values. A missing flag counts as
        // found, so no warning appears, and a missing percent counts as 0.
        if (previousGuessStatus != null) {
            foundImagePathsColumn = previousGuessStatus.foundImagePathsColumn == null || previousGuessStatus.foundImagePathsColumn;
            rowsParsingFailuresPercent = previousGuessStatus.rowsParsingFailuresPercent == null ? 0 : previousGuessStatus.rowsParsingFailuresPercent;
        }
    }

    @Override
    protected void guessAllSettingsWithFixedPredictionType(boolean throwException) {
        // Order matters: guessImagePath must set pathColumn before the per-feature loop so
        // guessSingleFeature can mark it as input. The remapping is computed only when the fresh
        // preprocessing has none yet.
        task.splitParams = SplitParams.buildStd();
        checkAllFixableSettings(throwException);
        assert task.predictionType != null;
        logger.info("Guessing deephub algorithms");
        task.modeling = DeepHubPreTrainModelingParams.build(task.predictionType);

        task.modeling.modelOptimizationSplitParams = new DeepHubPreTrainModelingParams.DeepHubModelOptimizationSplitParams();
        task.modeling.metrics = new DeepHubMetricParams();
        switch (task.predictionType) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                task.modeling.metrics.evaluationMetric = DeepHubMetricParams.EvaluationMetric.AVERAGE_PRECISION_IOU50;
                task.modeling.metrics.confidenceScoreThresholdOptimMetric = DeepHubMetricParams.ConfidenceScoreThresholdOptimizationMetric.F1;
                break;
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                task.modeling.metrics.evaluationMetric = DeepHubMetricParams.EvaluationMetric.ROC_AUC;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
        }

        task.preprocessing = new PredictionPreprocessingParams();
        guessImagePath();

        task.preprocessing.per_feature = new HashMap<String, FeaturePreprocessingParams>();

        for(String name : table.columns.keySet()) {
            guessFeature(name);
        }
        if (task.preprocessing.target_remapping.isEmpty()) {
            setTargetRemapping(throwException);
        }

    }

    /**
     * Scores each non-target column, sorts by pathCount descending (negated key), and takes the
     * first. Example: with 200 rows, the best column has 120 paths and 80 failures, so 40% ≤ 50
     * and the column is chosen. With 110 failures it would be 55% and rejected, leaving pathColumn
     * unchanged. On an empty table, 0.0/0 is NaN, so nothing is found. It throws when the target
     * is the only column.
     */
    private void guessImagePath() {
        List<PathStats> stats = new ArrayList<>();

        for(MemColumn column : table.columns.values()) {
            if (column.getName().equals(task.targetVariable)) {
                continue;
            }
            logger.info("Guessing feature image path on " + column.getName());
            PathStats stat = new PathStats(table, column, PathStats.KNOWN_IMAGES_EXTENSIONS);
            stats.add(stat);
        }

        if (stats.size() == 0) {
            throw new IllegalArgumentException("Couldn't guess image paths");
        }

        stats.sort(Comparator.comparingDouble(o -> -o.pathCount));
        PathStats maxStats = stats.get(0);
        foundImagePathsColumn = (100.0 * maxStats.failedCount / table.nrows()) <= FAILED_PATH_THRESHOLD_PERCENT;
        if (foundImagePathsColumn) {
            task.pathColumn = maxStats.column.getName();
        }
    }

    private void setTargetRemapping(boolean throwException) {
        switch (task.predictionType) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                task.preprocessing.target_remapping = guessObjectDetectionRemapping(table, task.targetVariable, throwException);
                break;
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                task.preprocessing.target_remapping = guessClassificationTargetRemapping(table, task.targetVariable, throwException);
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
        }
    }

    private List<PredictionPreprocessingParams.MappingValue> guessObjectDetectionRemapping(MemTable table, String targetVariable, boolean throwException) {
        BoundingBoxFaceter faceter = new BoundingBoxFaceter(targetVariable);
        FilterFacet targetCategories = faceter.observeAndCompute(table);
        // Rounded to a whole percent, for example 123 skipped of 1000 rows gives 12. An empty
        // table gives NaN, which Math.round turns into 0.
        rowsParsingFailuresPercent = Math.round(100.0 * faceter.getNumSkippedRows() / table.nrows());

        if (throwException && rowsParsingFailuresPercent > FAILED_PATH_THRESHOLD_PERCENT) {
            String message = rowsParsingFailuresPercent + "% rows from target column ('" + table.column(task.targetVariable).getName() + "') could not be parsed as an object detection target, did you select the right column ?";
            throw new IllegalArgumentException(message);
        }

        List<PredictionPreprocessingParams.MappingValue> targetRemapping = new ArrayList<>();
        // Each facet value gets its position in the facet list as its mapped index, with its row
        // count narrowed to int.
        for (int i = 0; i < targetCategories.values.size(); i++) {
            FilterFacet.Val targetCategory = targetCategories.values.get(i);
            targetRemapping.add(new PredictionPreprocessingParams.MappingValue(targetCategory.label, i, (int) targetCategory.count));
        }
        return targetRemapping;
    }

    /**
     * Tallies one column over every row: a null value or one without a known extension counts as
     * failed, so pathCount + failedCount equals the row count.
     */
    static class PathStats {
        public Column column;
        public int failedCount;
        public int pathCount;

        PathStats(MemTable table, MemColumn column, Set<String> supportedExtensions) {
            this.column = column;
            for(int i = 0; i < table.nrows(); i++) {
                MemRow row = table.rows.get(i);
                String value = row.get(column);
                if (value != null && isSupportedExtension(value, supportedExtensions)) {
                    pathCount ++;
                } else {
                    failedCount ++;
                }
            }
        }

        private final static Set<String> KNOWN_IMAGES_EXTENSIONS = new HashSet<>();
        static {
            KNOWN_IMAGES_EXTENSIONS.add("jpg");
            KNOWN_IMAGES_EXTENSIONS.add("jpeg");
            KNOWN_IMAGES_EXTENSIONS.add("png");
        }

        /**
         * Lowercases the value and checks its end against the bare extension letters; no dot is
         * required before them.
         */
        private boolean isSupportedExtension(String s, Set<String> supportedExtensions) {
            for(String ext : supportedExtensions) {
                if (s.toLowerCase().endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public FeaturePreprocessingParams guessSingleFeature(MemColumn column) {
        // Role priority by assignment order: profiling by default, target if it is the target
        // column, and input last if it is the path column, so input wins if both match. Columns
        // are compared by reference to the table's own lookups.
        FeaturePreprocessingParams fp = FeatureGuessUtils.guessSingleFeature(table, column, this.task);
        fp.role = FeaturePreprocessingParams.Role.PROFILING;
        MemColumn targetColumn = table.column(task.targetVariable);
        if (column == targetColumn) {
            fp.role = FeaturePreprocessingParams.Role.TARGET;
        }
        if (task.pathColumn != null && column == table.column(task.pathColumn)) {
            fp.role = FeaturePreprocessingParams.Role.INPUT;
        }
        return fp;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");
}
