/*
 * Accepts only clustering models whose modeling algorithm is one of the two two-step variants, and
 * signals any other model by throwing an IOException carrying the reason.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

public class HierarchyValidator implements ModelValidator {
    /**
     * Membership here decides acceptance, so adding an algorithm to this set is enough to let
     * validate pass it.
     */
    public static final Set<PreTrainClusteringModelingParams.Algorithm> compatibleAlgorithms = Sets.newHashSet(
        PreTrainClusteringModelingParams.Algorithm.PY_TWO_STEP,
        PreTrainClusteringModelingParams.Algorithm.MLLIB_TWO_STEP);

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        if(!(model instanceof ClusteringModelDetails) || ((ClusteringModelDetails) model).modeling == null){
            throw new IOException("The model is invalid.");
        }else {
            ClusteringModelDetails clusteringModelDetails = (ClusteringModelDetails) model;
            // For example, a clustering model using an isolation-forest algorithm reaches this
            // check and is rejected with its algorithm name.
            if (!compatibleAlgorithms.contains(clusteringModelDetails.modeling.algorithm)) {
                throw new IOException("it is not supported with the algorithm " + clusteringModelDetails.modeling.algorithm.name() + ".");
            }
        }
    }
}
