/*
 * Checks that a model is a clustering model whose modeling algorithm is one of the two
 * isolation-forest variants. Any other model is rejected with an IOException carrying the reason,
 * and returning normally means the model passed.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

public class AnomaliesValidator implements ModelValidator {
    /**
     * Allowed algorithms: validate accepts a model only when its modeling algorithm is in this
     * set.
     */
    public static final Set<PreTrainClusteringModelingParams.Algorithm> compatibleAlgorithms = Sets.newHashSet(
        PreTrainClusteringModelingParams.Algorithm.PY_ISOLATION_FOREST,
        PreTrainClusteringModelingParams.Algorithm.MLLIB_ISOLATION_FOREST);

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        // The instanceof test runs first, so the cast in the null check only happens on a
        // clustering model.
        if(!(model instanceof ClusteringModelDetails) || ((ClusteringModelDetails) model).modeling == null){
            throw new IOException("The model is invalid.");
        }else {
            ClusteringModelDetails clusteringModelDetails = (ClusteringModelDetails) model;
            if (!compatibleAlgorithms.contains(clusteringModelDetails.modeling.algorithm)) {
                throw new IOException("it is not supported with the algorithm " + clusteringModelDetails.modeling.algorithm.name() + ".");
            }
        }
    }
}
