/*
 * Holds a task and the table whose columns are guessed, and leaves every guess to subclasses.
 * fixupAfterDuplication rebuilds the task's per-feature map so that it matches the table's current
 * columns.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Manages various settings guesses system
 *
 */
public abstract class Guesser<T extends MLTask> {

    protected final T task;
    protected final MemTable table;

    protected Guesser(T task, MemTable table) {
        this.task = task;
        this.table = table;
    }

    public abstract void guessAllSettings(boolean autoToo);

    public abstract void updateGuess(@Nullable GuessStatus status);

    public abstract FeaturePreprocessingParams guessSingleFeature(MemColumn column);

    /** Reuses existing feature handlings if applicable, or guesses a default one.
     */
    public void fixupAfterDuplication() {
        // A fresh map replaces the old one, so entries for columns no longer in the table are
        // dropped. Stored entries are reused as the same objects. Only unknown columns are
        // guessed, and each gets a new FeatureState recording the simple class name of its
        // meaning.
        Map<String, FeaturePreprocessingParams> perFeature = new HashMap<>();
        Map<String, FeaturePreprocessingParams> perFeatureOld = task.getPreprocessingParams().per_feature;

        for (MemColumn column: table.columns.values()) {
            String columnName = column.getName();
            FeaturePreprocessingParams fp;
            if (perFeatureOld.containsKey(columnName)) {
                fp = perFeatureOld.get(columnName);
            } else {
                fp = guessSingleFeature(column);
                fp.state = new FeaturePreprocessingParams.FeatureState();
                fp.state.recordedMeaning = column.selectedType.type.getClass().getSimpleName();
            }
            perFeature.put(columnName, fp);
        }

        task.getPreprocessingParams().per_feature = perFeature;
    }

}
