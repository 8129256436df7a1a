/*
 * Configures user-written Python models: how they are named, validated and turned into training
 * jobs. The task parameters hold a list of custom code entries. validateParameters and
 * expandModeling walk that list and skip null and disabled entries. expandModeling then emits one
 * ModelingSet per remaining entry, whose pre-train copy has custom_python set to just that entry.
 * The regridify and refresh methods go the other way and append a trained entry back onto the
 * task's list. There is no hyperparameter grid, so the post-train description is empty and the
 * optimized parameters are never read.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CustomPythonParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomScikitMeta extends PyMemoryAlgorithmMeta {

    /**
     * A non-blank explicit name wins. Otherwise the first line of the code is used only if it
     * starts with a double quote, and every double quote is then stripped. For example, code whose
     * first line is "My model" gives Custom: My model, while code starting with an import gives
     * just Custom.
     */
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        if (StringUtils.isNotBlank(rpmp.custom_python.name)) {
            return rpmp.custom_python.name;
        }
        String label = "Custom";
        // A split limit of 2 keeps the rest of the code in one piece, so only the first line is
        // examined.
        String[] first_line = rpmp.custom_python.code.split("\n", 2);
        if (first_line.length > 0 && first_line[0].startsWith("\"")) {
            label += ": " + first_line[0];
            label = label.replace("\"", "");
        }
        return label;
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        return new PreSearchDescription(rpmp);
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        return new PostSearchDescription();
    }


    /**
     * Each enabled entry must have non-empty code. Null and disabled entries are ignored, matching
     * the filtering in expandModeling.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        for (CustomPythonParams cp : pmp.custom_python) {
            if (cp == null || !cp.enabled) continue;

            ErrorContext.checkNotEmpty(cp.code, "Custom model is not configured (you must write the code)");
        }
    }

    /**
     * Each entry gets its own pre-train params object built from pmp, so entries don't overwrite
     * each other's custom_python. gridLength and estimatedTrains are not set here.
     */
    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        List<ModelingSet> ret = new ArrayList<>();
        if (pmp.custom_python != null) {
            for (CustomPythonParams cp : pmp.custom_python) {
                if (cp == null || !cp.enabled) continue;
                PreTrainPredictionModelingParams rmcp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SCIKIT_MODEL, pmp);
                rmcp.custom_python = cp;
                ret.add(new ModelingSet(rmcp));
            }
        }
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return false;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The trained entry is appended, not substituted, so target keeps any entries it already
        // holds.
        target.custom_python.add(preTrain.custom_python);
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        target.custom_python.add(usedToTrain.custom_python);
    }

    @Override
    public boolean oneModelPerPreprocessingSet() {
        return true;
    }
}
