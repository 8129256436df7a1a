/*
 * Turns the user's custom Python clustering entries into training work sets. validateParameters
 * and expandModeling walk the same custom_python list and skip the same entries (null or
 * disabled), so the checks run against exactly the entries that are later expanded. An entry
 * without k yields one work set. An entry with k yields one work set per listed k value, and all
 * of them share the entry's code and name.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomScikitModel extends ScikitAlgorithmMeta {

    @Override
    public String generateName(PreTrainClusteringModelingParams rpmp) {
        // Falls back to the fixed label when the name is null, empty or only whitespace.
        return StringUtils.isNotBlank(rpmp.custom_model_name) ? rpmp.custom_model_name : "Custom Python model";
    }

    @Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
        return "";
    }

    @Override
    public void validateParameters(ClusteringModelingParams cmp, ClusteringMLTask task, ClusteringParameterChecks checks) {
        if (cmp.custom_python != null) {
            for (ClusteringModelingParams.ClusteringCustomPythonParams cp : cmp.custom_python) {
                if (cp != null && cp.enabled) {
                    // Entries that take no k only need code, so their k array is never inspected.
                    if (!cp.custom_has_k) {
                        ErrorContext.checkNotEmpty(cp.code, "Custom model is not configured (you must write the code)");
                        continue;
                    }

                    // k is checked before the code, so an entry missing both reports the k error
                    // first.
                    if (cp.k == null || cp.k.length == 0) {
                        throw new IllegalArgumentException("Model requires k but no values found. You must input some values.");
                    }

                    ErrorContext.checkNotEmpty(cp.code, "Custom model is not configured (you must write the code)");
                }
            }
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams cmp, ClusteringMLTask task) {
        List<WorkSet.ModelingSet> ret = new ArrayList<WorkSet.ModelingSet>();

        if (cmp.custom_python != null) {
            for (ClusteringModelingParams.ClusteringCustomPythonParams cp : cmp.custom_python) {
                if (cp != null && cp.enabled) {
                    if (!cp.custom_has_k) {
                        // A single set is built and k is left unassigned, because the model does
                        // not take one.
                        PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.SCIKIT_MODEL);
                        rcmp.scikit_clf = cp.code;
                        rcmp.custom_model_name = cp.name;
                        rcmp.custom_has_k = false;
                        ret.add(new WorkSet.ModelingSet(rcmp));
                        continue;
                    }

                    // Duplicate values are not merged: k = {3, 5, 3} gives three work sets, two of
                    // them with k = 3.
                    for (int k : cp.k) {
                        PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.SCIKIT_MODEL);
                        rcmp.scikit_clf = cp.code;
                        rcmp.custom_model_name = cp.name;
                        rcmp.k = k;
                        rcmp.custom_has_k = true;
                        ret.add(new WorkSet.ModelingSet(rcmp));
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public boolean oneModelPerPreprocessingSet() {
        return true;
    }

}
