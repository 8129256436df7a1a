/*
 * Brings a per-feature preprocessing map in line with the columns of a table, changing the map in
 * place. A column with no entry gets a fresh guess. A known column is guessed again only when the
 * simple class name of its selected type differs from the one recorded in the feature state, and
 * features the user edited keep their settings. Entries whose column no longer exists are then
 * removed.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.Guesser;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureState;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IncrementalFeatureGuessHandler {

    /**
     * The guesser must return params whose state is null, as the assert in the changed-meaning
     * branch checks.
     */
    public void update(MemTable table, Map<String, FeaturePreprocessingParams> per_feature, Guesser<?> guesser) {
        
        // first, update for current features
        // then, remove missing features
        
        Set<String> tableColumnNames = new HashSet<>();
        
        // Column names are collected while iterating, so the removal pass below can check which
        // entries still have a column.
        for (MemColumn column : table.columns.values()) {
            tableColumnNames.add(column.getName());
            
            // The meaning is the simple class name of the column's selected type, compared as a
            // plain string with the recorded one.
            String curMeaning = column.selectedType.type.getClass().getSimpleName();
            FeaturePreprocessingParams oldParams = per_feature.get(column.getName());
            if (oldParams == null) {
                FeaturePreprocessingParams newParams = guesser.guessSingleFeature(column);
                // A fresh state records the meaning, so the next call with the same type takes the
                // no-change branch.
                newParams.state = new FeatureState();
                newParams.state.recordedMeaning = curMeaning;
                per_feature.put(column.getName(), newParams);
            }
            else {
                // A null state gives a null previous meaning, which matches neither string below.
                // Such a feature reaches the last branch and, not being user-modified, is replaced
                // by a new guess.
                String previousMeaning = oldParams.state == null ? null : oldParams.state.recordedMeaning;
                logger.debugV("Feature %s existed with meaning %s (user-mod=%s)", column.getName(), previousMeaning, 
                        oldParams.state != null && oldParams.state.userModified);

                // For this marker value the state is known to be non-null. The user's params are
                // kept as they are, and only the meaning is overwritten so later calls compare
                // normally.
                if ("dss14_migration".equals(previousMeaning)) {
                    // We come from a DSS 14 version. Do not mess around with the user's params, just update
                    // the meaning
                    oldParams.state.recordedMeaning = curMeaning;
                    continue;
                } else if (curMeaning.equals(previousMeaning)) {
                    logger.trace("No change !");
                    // same meaning. use previous guess
                    continue;
                } else {
                    logger.debug("  Meaning changed from " + previousMeaning + " to " + curMeaning);
                    FeaturePreprocessingParams newParams = guesser.guessSingleFeature(column);
                    assert newParams.state == null;
                    
                    // A user-modified feature keeps its params. The new guess is stored in
                    // dssWantsToSet and the meaning updated, so the same change is not detected
                    // again.
                    if (oldParams.state != null && oldParams.state.userModified) {
                        oldParams.state.recordedMeaning = curMeaning;
                        oldParams.state.dssWantsToSet = newParams;
                    }
                    else {
                        // else, remove whatever user had set
                        newParams.state = new FeatureState();
                        newParams.state.recordedMeaning = curMeaning;
                        newParams.state.autoModifiedByDSS = true;
                        // previousSettings points to the same object as oldParams, so clearing its
                        // state also clears oldParams.state.
                        newParams.state.previousSettings = oldParams;
                        newParams.state.previousSettings.state = null;
                        per_feature.put(column.getName(), newParams);
                    }
                }
            }
        }
        
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its keySet throws ConcurrentModificationException.
        List<String> toDelete = new ArrayList<String>();
        for (String presentInMLTask : per_feature.keySet()) {
            if (!tableColumnNames.contains(presentInMLTask)) {
                toDelete.add(presentInMLTask);
            }
        }
        for (String td : toDelete) {
            logger.infoV("Removing feature %s, not present in data anymore", td);
            per_feature.remove(td);
        }
    }
    
    /**
     * Shared by every instance; used for debug, trace and info messages about each feature.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.analysis.prediction.guess");
}
