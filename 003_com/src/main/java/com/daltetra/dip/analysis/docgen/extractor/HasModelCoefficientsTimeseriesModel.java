/*
 * Answers "Yes" when a time series forecasting model's algorithm is in MODELS_WITH_COEFFICIENTS,
 * PROPHET for example, and "No" otherwise. Other model types raise an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class HasModelCoefficientsTimeseriesModel extends GenericTimeseriesExtractor<String> implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (isSupportedAlgorithm(model, MODELS_WITH_COEFFICIENTS))
            return "Yes";
        else
            return "No";
    }

}
