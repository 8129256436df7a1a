/*
 * Static utility that adds a DEPRECATED_ALGORITHM warning, logged through the given logger, to a
 * job's warnings context; the private constructor blocks instantiation.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

public final class AlgorithmDeprecation {

    private AlgorithmDeprecation() {
    }

    public static void addJobWarningIfDeprecatedAlgo(
        PreTrainPredictionModelingParams.Algorithm algorithm,
        WarningsContext warningsContext,
        DKULogger logger
    ) {
        // Only TABICL_CLASSIFICATION adds the warning, and calling equals on the constant means a
        // null algorithm simply adds nothing.
        if (PreTrainPredictionModelingParams.Algorithm.TABICL_CLASSIFICATION.equals(algorithm)) {
            String message =
                "TabICL v1 is deprecated and will be removed in a future DSS release. Please migrate to TabICL v2.";
            warningsContext.addWarning(WarningsContext.WarningType.DEPRECATED_ALGORITHM, message, logger);
        }
    }
}
