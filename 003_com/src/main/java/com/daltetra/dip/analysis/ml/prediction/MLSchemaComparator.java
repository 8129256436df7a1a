/*
 * Compares a dataset schema with per-feature preprocessing settings and returns messages instead
 * of throwing: fatal for a needed column that is missing, warnings for lesser mismatches.
 * checkForTrain checks every feature not rejected, while checkForScore skips the target and roles
 * the params mark as skippable for scoring and can also compare column types with a training
 * schema.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public class MLSchemaComparator {
	public static List<InfoMessage> checkForTrain(String context, PreprocessingParams params, Schema toCheck) {
		List<InfoMessage> ret = new ArrayList<>();
                // Causal prediction calls its target the outcome, which only changes the message
                // text.
                String targetRoleName = params instanceof CausalPredictionPreprocessingParams ? "outcome" : "target";
		for (Entry<String, FeaturePreprocessingParams> fp : params.per_feature.entrySet()) {
			// Rejected features are not needed, so their absence is never reported.
			if (fp.getValue().role == Role.REJECT) continue;
			SchemaColumn col = toCheck.getColumn(fp.getKey());
			if (col == null) {
			    if (fp.getValue().role==Role.TARGET) {
                    ret.add(InfoMessage.fatal(context + ": "+targetRoleName+" column " + fp.getKey() + " is missing"));
                } else {
                    ret.add(InfoMessage.fatal(context + ": column " + fp.getKey() + " is missing"));
                }
			}
		}
		return ret;
	}

    public static List<InfoMessage> checkForScore(ResolvedPreprocessingParams params, Schema toCheck) {
        // With no training schema no type check runs, and a target present in the dataset gives a
        // warning.
        return checkForScore(params, toCheck, null, false);
    }

	public static List<InfoMessage> checkForScore(ResolvedPreprocessingParams params, Schema toCheck, Schema trainingSchema, boolean mustContainTarget) {
		List<InfoMessage> ret = new ArrayList<>();
		List<Role> skippableRoles = params.skippableRolesForScoring();
		String targetRoleName = params instanceof ResolvedCausalPredictionPreprocessingParams ? "outcome" : "target";
		for (Entry<String, FeaturePreprocessingParams> fp : params.per_feature.entrySet()) {
		    // A target present in the scored data warns unless the caller expects it there; a
		    // missing target is never reported, even when mustContainTarget is true.
		    if (fp.getValue().role == Role.TARGET) {
		        SchemaColumn col = toCheck.getColumn(fp.getKey());
		        if (col != null && !mustContainTarget) {
                    ret.add(InfoMessage.warning("Dataset to score already contains "+targetRoleName+" " + col.getName()));
                }
		        continue;
            }
			if (skippableRoles.contains(fp.getValue().role)) continue;
			SchemaColumn col = toCheck.getColumn(fp.getKey());
			if (col == null) {
				ret.add(InfoMessage.fatal("Missing column: " + fp.getKey()));
			} else if (trainingSchema != null) {
			    SchemaColumn trainingCol = trainingSchema.getColumn(fp.getKey());
			    // Types are compared by their type strings, and only when the column exists in
			    // both schemas; a mismatch is a warning, not a fatal message.
			    if (trainingCol != null && !trainingCol.getTypeString().equals(col.getTypeString())) {
			        ret.add(InfoMessage.warning(
                        "Dataset to score contains different types from training dataset:" +
                        " column=" + fp.getKey() +
                        " training_input_type=" + trainingCol.getTypeString() +
                        " scoring_input_type=" + col.getTypeString() +
                        ". This may lead to empty column in scoring output dataset."
                    ));
                }
            }
		}
		return ret;
	}
}
