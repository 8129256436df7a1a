/*
 * Describes a user-supplied custom MLlib clustering model. It names the model from its custom name
 * and does no parameter validation. It turns each enabled custom grid entry of the task into one
 * modeling set to train.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.spark;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MLLibCustomMeta extends MLLibAlgorithmMeta {

    @Override
    public String generateName(PreTrainClusteringModelingParams rpmp) {
        // A null or blank custom name falls back to the fixed default label.
        return StringUtils.isNotBlank(rpmp.custom_model_name) ? rpmp.custom_model_name : "Custom MLlib model";
    }

    @Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
        return "";
    }


    @Override
    public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        // A task with no custom MLlib entries yields an empty list instead of failing in the loop.
        if(task.modeling.custom_mllib == null) {
            return ret;
        }
        for (PredictionModelingParams.MLLibCustomGridParams params : task.modeling.custom_mllib) {
            // Disabled entries are skipped, and each enabled entry gives exactly one modeling set
            // with no further grid expansion. For example, three entries with two enabled give two
            // sets.
            if (params.enabled) {
                PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.MLLIB_CUSTOM);
                rcmp.mllib_custom = params;
                rcmp.custom_model_name = params.name;
                ret.add(new WorkSet.ModelingSet(rcmp));
            }
        }
        return ret;
    }

}
