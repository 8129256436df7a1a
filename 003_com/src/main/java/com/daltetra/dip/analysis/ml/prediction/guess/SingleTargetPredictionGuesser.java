/*
 * Checks and guesses settings for prediction tasks that have a single target column, based on the
 * in-memory table the guesser holds. guessAllSettings first guesses the prediction type from the
 * target column and only then guesses everything else with that type fixed. The target check
 * requires a named target that exists in the table, has a selected type and has at least two
 * values. Classification targets get an ordered value-to-index remapping that places
 * negative-looking labels before positive-looking ones.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class SingleTargetPredictionGuesser<T extends SingleTargetPredictionMLTask> extends PredictionGuesser<T> {

    protected SingleTargetPredictionGuesser(T task, MemTable table) {
        super(task, table);
    }

    public boolean isTargetPresent(String target) {
        // Presence is a key lookup in the table's column map, so the name must match a column name
        // exactly.
        return table.columns.containsKey(target);
    }

    @Override
    public void guessAllSettings(boolean throwException) {
        // The prediction type has to be settled before the other settings, because they are
        // guessed against it; the column is null here when the target is missing from the table.
        guessPredictionType(table.columns.get(task.targetVariable));
        guessAllSettingsWithFixedPredictionType(throwException);
    }

    protected abstract void guessPredictionType(MemColumn targetCol);

    @Override
    public void changeTypeNoReguess(PredictionMLTask.PredictionType previousPredictionType, @Nullable GuessStatus previousGuessStatus) {
        // The check is passed true, so the type change goes ahead only once the target column has
        // passed validation.
        checkTargetColumn(true);
        super.changeTypeNoReguess(previousPredictionType, previousGuessStatus);
    }

    public void changeTargetNoReguess(String previousTarget, @Nullable GuessStatus previousGuessStatus) {

        checkTargetColumn(true);

        // The previous guess flags are restored before the lenient re-check, so that check runs
        // against the earlier state.
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);

        // The new target and, when one was set, the previous target both swap roles, so their
        // feature settings are guessed again; a blank previous target means there is nothing to
        // re-guess.
        guessFeature(task.targetVariable);
        if (!StringUtils.isBlank(previousTarget)) {
            guessFeature(previousTarget);
        }
    }

    protected void checkTargetColumn(boolean throwException) {
        // Causal tasks call their target the "outcome", and every message below uses that word for
        // them.
        String targetRoleName = task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask ? "outcome" : "target";

        // When throwOrAddMessage does not throw, the later checks still run, so a single call can
        // collect several messages.
        if (StringUtils.isBlank(task.targetVariable)) throwOrAddMessage(String.format("No %s variable", targetRoleName), throwException);
        logger.info("Guessing on MemTable with columns " + StringUtils.join(table.columns.values(), ",") + " " + targetRoleName + " is " + task.targetVariable);
        if (!isTargetPresent(task.targetVariable)) throwOrAddMessage(String.format("Dataset does not contain the %s column '%s'", targetRoleName, task.targetVariable), throwException);

        MemColumn column = table.columns.get(task.targetVariable);
        // The null test also covers the case where the target is absent and the earlier check did
        // not throw.
        if (column == null || column.selectedType == null) throwOrAddMessage(String.format("Invalid %s variable column: '%s'", targetRoleName, task.targetVariable), throwException);
        else {
            // A target is treated as constant when getValueFreqs returns fewer than two entries,
            // for example a column that only ever holds "A".
            int cardinality = AnalyseUtils.getValueFreqs(table, column).size();
            if (cardinality < 2) {
                throwOrAddMessage(String.format("The %s appears constant based on an initial check. You may want to review your data.", targetRoleName), throwException);
            }
        }
    }

    @Override
    protected void checkAllFixableSettings(boolean throwException) {
        checkTargetColumn(throwException);
    }

    protected List<PredictionPreprocessingParams.MappingValue> guessClassificationTargetRemapping(MemTable table, String targetVariable, boolean throwException) {
        MemColumn targetCol = table.column(targetVariable);
        final List<AnalyseUtils.TermFreq> freqs = AnalyseUtils.getValueFreqs2(table, targetCol);
        // With throwException false, a constant target is not rejected and simply yields a mapping
        // with fewer than two entries.
        if (throwException && freqs.size() < 2) {
            String targetRoleName = task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask ? "outcome" : "target";
            throw new IllegalArgumentException(String.format("The %s appears constant based on an initial check. You may want to review your data.", targetRoleName));
        }
        // Try to binarize more or less intelligently: yes / no / ok / nok / true / false / 0 / 1
        Set<String> positives = Sets.newHashSet("yes", "1", "1.0", "true", "ok");
        Set<String> negatives = Sets.newHashSet("no", "0", "0.0", "false", "nok");

        // Each label scores +1 if it is a positive word, -1 if it is a negative word and 0
        // otherwise, after lowercasing; a null value is scored as the text "null". Sorting is
        // ascending by score, and ties go to the more frequent value first. For example, "yes"(30)
        // and "no"(70) sort as "no" then "yes", so "no" maps to 0 and "yes" maps to 1.
        freqs.sort((o1, o2) -> {
            String low1 = o1.val == null ? "null" : o1.val.toLowerCase();
            String low2 = o2.val == null ? "null" : o2.val.toLowerCase();
            int s1 = (positives.contains(low1) ? 1 : 0) - (negatives.contains(low1) ? 1 : 0);
            int s2 = (positives.contains(low2) ? 1 : 0) - (negatives.contains(low2) ? 1 : 0);
            return s1 > s2 ? 1
                    : s1 < s2 ? -1
                    : -Integer.compare(o1.freq, o2.freq);
        });

        List<PredictionPreprocessingParams.MappingValue> targetRemapping = new ArrayList<>();

        // Each value's position in the sorted list becomes its class index, and its frequency is
        // kept alongside it.
        for (int i = 0; i < freqs.size(); i++) {
            AnalyseUtils.TermFreq tf = freqs.get(i);
            targetRemapping.add(new PredictionPreprocessingParams.MappingValue(tf.val, i, tf.freq));
        }

        return targetRemapping;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");
}
