/*
 * Base class for prediction guessers: it collects warnings, turns them into a GuessStatus, and
 * fixes the order of steps when settings are re-guessed. Subclasses provide
 * checkAllFixableSettings and the full guessing. checkAllFixableSettings either throws on a
 * problem or records a warning through throwOrAddMessage, and checkStatus later reports the
 * recorded warnings.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.ml.shared.Guesser;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureState;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class PredictionGuesser<T extends PredictionMLTask> extends Guesser<T> {

    protected PredictionGuesser(T task, MemTable table) {
        super(task, table);
    }

    public boolean canChangePredictionType() {
        return true;
    }

    /**
     * Uses the same first two steps as updateGuess but skips the per-feature update;
     * previousPredictionType is not read here.
     */
    public void changeTypeNoReguess(PredictionType previousPredictionType, @Nullable GuessStatus previousGuessStatus) {
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);
    }

    // messages only lists warnings
    protected List<String> messages = new ArrayList<>();

    /**
     * With no recorded warnings the state is OK. Otherwise it is CAN_CHANGE_SETTINGS, and all
     * warnings are joined with " | " into one message; for example "a" and "b" become "a | b.".
     */
    public GuessStatus checkStatus() {
        GuessStatus gs = new GuessStatus();
        if (messages.isEmpty()) {
            gs.state = GuessStatus.GuessState.OK;
        } else {
            gs.state = GuessStatus.GuessState.CAN_CHANGE_SETTINGS;
            gs.error = new APIError("Warnings when guessing", withTerminalPunctuation(String.join(" | ", messages)));
        }
        return gs;
    }

    /**
     * Null or empty input is returned as-is. Otherwise one period is added unless the text already
     * ends in '.', '!' or '?', so "Done!" stays unchanged and "Done" becomes "Done.".
     */
    static String withTerminalPunctuation(String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }
        char lastChar = message.charAt(message.length() - 1);
        if (lastChar == '.' || lastChar == '!' || lastChar == '?') {
            return message;
        } else {
            return message + ".";
        }
    }

    protected void throwOrAddMessage(String message, boolean throwException) {
        if (throwException) {
            throw new IllegalArgumentException(message);
        } else {
            messages.add(message); // only warnings
        }
    }

    protected abstract void checkAllFixableSettings(boolean throwException);
    /*
     * Allow implementors to get the previous status after a settings change to determine what needs to be re-guessed.
     */
    public void retrievePreviousGuessStatusBooleans(@Nullable GuessStatus previousGuessStatus) {}

    @Override
    public void updateGuess(@Nullable GuessStatus previousGuessStatus) {
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);

        // Update the per-feature guesses incrementally
        IncrementalFeatureGuessHandler incremental = new IncrementalFeatureGuessHandler();
        if (task.getPreprocessingParams() != null) {
            incremental.update(table, task.getPreprocessingParams().per_feature, this);
        }
    }

    public void guessAllSettings(PredictionType enforcedPredictionType, boolean throwException) {
        // The prediction type is set on the task before guessing, so every step of the fixed-type
        // guess sees the enforced type.
        task.setPredictionType(enforcedPredictionType);
        guessAllSettingsWithFixedPredictionType(throwException);
    }

    @Override
    public abstract void guessAllSettings(boolean throwException);
    
    
    protected abstract void guessAllSettingsWithFixedPredictionType(boolean throwException);

    /**
     * Requires task.getPreprocessingParams() to be non-null. The new params record the simple
     * class name of the column's selected type as its recorded meaning, then are stored under the
     * column name.
     */
    protected void guessFeature(String columnName) {
        logger.debug("Guessing feature " + columnName);
        MemColumn column = table.getColumn(columnName);
        FeaturePreprocessingParams fp = guessSingleFeature(column);
        fp.state = new FeatureState();
        fp.state.recordedMeaning = column.selectedType.type.getClass().getSimpleName();
        task.getPreprocessingParams().per_feature.put(columnName, fp);
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");

}
