/*
 * Builds a clustering task's default settings from an in-memory table. guessAllSettings resets
 * sampling by backend, takes a new modeling set from the subclass's guessAlgorithms, rebuilds
 * per-feature preprocessing from every table column, and then calls guessOutliersAndReduction.
 * That last call must follow the preprocessing rebuild, because it writes into the new
 * preprocessing object. reguessAlgorithms repeats only the algorithm and outlier/reduction steps
 * on the existing preprocessing. Subclasses supply guessAlgorithms and may override
 * guessOutliersAndReduction.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import com.daltetra.dip.analysis.ml.prediction.guess.IncrementalFeatureGuessHandler;
import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.ml.shared.Guesser;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;

import org.jspecify.annotations.Nullable;

public abstract class ClusteringGuesser extends Guesser<ClusteringMLTask> {
    public ClusteringGuesser(ClusteringMLTask task, MemTable table) {
        super(task, table);
    }

    @Override
    public void guessAllSettings(boolean throwException) {
        // Sampling is always replaced; backends other than the three listed keep whatever
        // selection a new ClusterSampling starts with.
        task.sampling = new ClusteringMLTask.ClusterSampling();
        switch (task.backendType) {
        case PY_MEMORY:
            task.sampling.selection = StreamableDatasetSelection.head100K();
            break;
        case H2O:
        case MLLIB:
            task.sampling.selection = StreamableDatasetSelection.full();
            break;
        default:
            break;
        }

        logger.info("Guessing algorithms");
        // Passing false asks for a new parameter set rather than edits to the current one.
        task.modeling = guessAlgorithms(false);

        task.preprocessing = new ClusteringPreprocessingParams();
        task.preprocessing.per_feature = new HashMap<String, FeaturePreprocessingParams>();

        for (MemColumn column : table.columns.values()) {

            logger.info("Guessing feature " + column.getName());

            FeaturePreprocessingParams fp = guessSingleFeature(column);
            // Any state the per-feature guess produced is replaced; the recorded meaning is the
            // simple class name of the column's selected type.
            fp.state = new FeaturePreprocessingParams.FeatureState();
            fp.state.recordedMeaning = column.selectedType.type.getClass().getSimpleName();
            task.preprocessing.per_feature.put(column.getName(), fp);

        }

        guessOutliersAndReduction();
    }

    public void reguessAlgorithms() {
        // The current algorithms are disabled first, and in the subclasses shown
        // guessAlgorithms(true) edits this same object. As a result, earlier choices stay off
        // unless the guesser turns them on again.
        task.modeling.disableAll();

        task.modeling = guessAlgorithms(true);

        guessOutliersAndReduction();
    }

    public void guessOutliersAndReduction() {
        // Spark-based backends get no outlier handling, while other backends keep the method
        // already in preprocessing.
        if (task.backendType.isSparkBased()) {
            task.preprocessing.outliers.method = ClusteringPreprocessingParams.OutliersHandlingMethod.NONE;
        }

        task.preprocessing.reduce.disable = true;
        task.preprocessing.reduce.enable = false;

        // The minimum outlier count is 1% of the row count, truncated: 250 rows gives 2, and fewer
        // than 100 rows gives 0.
        task.preprocessing.outliers.min_n = (int) (table.nrows() * 0.01);
    }

    @Override
    public void updateGuess(@Nullable GuessStatus previousGuessStatus) {
        IncrementalFeatureGuessHandler incremental = new IncrementalFeatureGuessHandler();
        // Skipped when preprocessing is null; otherwise the existing per-feature map and this
        // guesser go to the incremental handler.
        if (task.preprocessing != null) {
            incremental.update(table, task.preprocessing.per_feature, this);
        }
    }

    @Override
    public FeaturePreprocessingParams guessSingleFeature(MemColumn column) {
        return FeatureGuessUtils.guessSingleFeature(table, column, task);
    }

    /**
     * In the subclasses shown, true means edit task.modeling in place and false means start from a
     * new ClusteringModelingParams.
     */
    abstract public ClusteringModelingParams guessAlgorithms(boolean keepExistingAlgorithms);

    private final static DKULogger logger = DKULogger.getLogger("dku.analysis");
}
