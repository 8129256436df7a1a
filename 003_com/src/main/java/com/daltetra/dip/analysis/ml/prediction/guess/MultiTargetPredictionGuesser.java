/*
 * Validates the list of target columns of a multi-target prediction task against an in-memory
 * table, and routes per-column feature guessing. Target columns get their parameters from the
 * subclass's guessTargetVariable, and every other column goes through FeatureGuessUtils. Problems
 * go to throwOrAddMessage along with the caller's throwException flag, so the same checks serve
 * both strict validation and message collection. The prediction type is fixed for this family of
 * tasks. Changing the targets reguesses every column whose role may have flipped, and drops sample
 * weighting that now points at a target.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.WeightParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Subclasses supply the type-specific pieces: which columns are acceptable targets
 * (validateTargetColumn) and what preprocessing a target gets (guessTargetVariable).
 */
public abstract class MultiTargetPredictionGuesser<T extends MultiTargetPredictionMLTask> extends PredictionGuesser<T> {

    protected MultiTargetPredictionGuesser(T task, MemTable table) {
        super(task, table);
    }

    /**
     * Multi-target tasks keep their prediction type, so callers are told no change is possible;
     * changeTypeNoReguess below rejects any attempt.
     */
    @Override
    public boolean canChangePredictionType() {
        return false;
    }

    @Override
    protected void checkAllFixableSettings(boolean throwException) {
        checkTargetColumns(throwException);
    }

    @Override
    public void changeTypeNoReguess(PredictionMLTask.PredictionType previousPredictionType, @Nullable GuessStatus previousGuessStatus) {
        throw new IllegalArgumentException("Multi-target prediction type cannot be changed");
    }

    /**
     * Steps run in order: a strict target check that passes true as throwException, then restoring
     * the previous guess status, then a non-strict pass that only collects messages. The union of
     * current and previous targets is reguessed, so a column that stopped being a target returns
     * to ordinary feature guessing and a new target gets target parameters. For example, previous
     * [a, b] and current [b, c] reguess a, b and c; a null previousTargets reguesses only the
     * current ones.
     */
    public void changeTargetsNoReguess(List<String> previousTargets, @Nullable GuessStatus previousGuessStatus) {
        checkTargetColumns(true);
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);
        Set<String> impactedTargetSet = new HashSet<>(task.multiTargetVariables);
        if (previousTargets != null) {
            impactedTargetSet.addAll(previousTargets);
        }
        for (String target : impactedTargetSet) {
            guessFeature(target);
        }
        // A column cannot be both a target and the sample weight. When the weight variable is now
        // among the targets, weighting is switched off and the variable cleared so the task stays
        // consistent.
        if (task instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) {
            MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask regressionTask = (MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) task;
            if (regressionTask.weight.isSampleWeightEnabled() && StringUtils.isNotBlank(regressionTask.weight.sampleWeightVariable)
                    && regressionTask.multiTargetVariables.contains(regressionTask.weight.sampleWeightVariable)) {
                regressionTask.weight.weightMethod = WeightParams.WeightMethod.NO_WEIGHTING;
                regressionTask.weight.sampleWeightVariable = null;
            }
        }
    }

    /**
     * The first two checks return early because per-target checks make no sense without at least
     * two targets. Inside the loop each failure skips only that target, so in non-throwing mode
     * every bad target is reported in one pass. The LinkedHashSet both detects duplicates and
     * keeps insertion order.
     */
    protected void checkTargetColumns(boolean throwException) {
        if (task.multiTargetVariables == null || task.multiTargetVariables.isEmpty()) {
            throwOrAddMessage("No target variables", throwException);
            return;
        }

        if (task.multiTargetVariables.size() < 2) {
            throwOrAddMessage("At least 2 target variables must be provided for a multi-target prediction", throwException);
            return;
        }

        logger.info("Guessing on MemTable with columns " + StringUtils.join(table.columns.values(), ",") + " targets are " + StringUtils.join(
                task.multiTargetVariables, ","));
        Set<String> targetVariableSet = new LinkedHashSet<>();
        for (String targetVariable : task.multiTargetVariables) {
            if (StringUtils.isBlank(targetVariable)) {
                throwOrAddMessage("Empty target variable name", throwException);
                continue;
            }

            if (!targetVariableSet.add(targetVariable)) {
                throwOrAddMessage(String.format("Duplicate target variable '%s'", targetVariable), throwException);
                continue;
            }

            MemColumn column = table.columns.get(targetVariable);
            if (column == null) {
                throwOrAddMessage(String.format("Dataset does not contain the target variable column '%s'", targetVariable), throwException);
                continue;
            }

            if (column.selectedType == null) {
                throwOrAddMessage(String.format("Invalid target variable column: '%s'", targetVariable), throwException);
                continue;
            }

            // Type-specific validation reports its own message, so a false result just moves on to
            // the next target.
            if (!validateTargetColumn(column, targetVariable, throwException)) {
                continue;
            }

            // The cardinality is the size of the value-frequency map that AnalyseUtils returns for
            // the column.
            int cardinality = AnalyseUtils.getValueFreqs(table, column).size();

            // A constant target is added straight to messages whatever the throwException flag is,
            // so it never aborts validation.
            if (cardinality < 2) {
                messages.add(String.format("All values of target '%s' are equal.", targetVariable));
            }
        }
    }

    @Override
    public FeaturePreprocessingParams guessSingleFeature(MemColumn column) {
        // Targets are checked by name first so they never receive regular feature preprocessing.
        if (isTargetColumn(column.getName())) {
            return guessTargetVariable(column);
        }
        return FeatureGuessUtils.guessSingleFeature(table, column, task);
    }

    /**
     * A null target list means no column is a target rather than an error.
     */
    protected boolean isTargetColumn(String columnName) {
        return task.multiTargetVariables != null && task.multiTargetVariables.contains(columnName);
    }

    protected abstract boolean validateTargetColumn(MemColumn column, String targetVariable, boolean throwException);

    protected abstract FeaturePreprocessingParams guessTargetVariable(MemColumn column);

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");
}
