/*
 * Returns a model's sample row count as text, choosing which count to use by model kind. It throws
 * IOException when no usable count is found.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class SampleRowCountExtractor implements ModelExtractor<String> {
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException
    {
        // For clustering, the split description's full row count is used unless it is zero, then
        // the training info's full count. A clustering model without a split description falls
        // through to the exception.
        if(model instanceof ClusteringModelDetails && model.splitDesc != null) {
            if(model.splitDesc.fullRows != 0)                 return Long.toString(model.splitDesc.fullRows);
            if(model.trainInfo != null && model.trainInfo.fullRows != null) return model.trainInfo.fullRows.toString();
        }
        else if(model instanceof ClassicalPredictionModelDetails && model.trainInfo != null) {
            // With k-fold the full row count is used, otherwise the training row count. A null
            // count in either case leads to the exception.
            if(model.trainInfo.kfold) {
                if(model.trainInfo.fullRows != null)   return model.trainInfo.fullRows.toString();
            }
            else {
                if(model.trainInfo.trainRows != null)  return model.trainInfo.trainRows.toString();
            }
        } else if(model instanceof TimeseriesForecastingModelDetails) {
            if(model.trainInfo != null && model.trainInfo.fullRows != null)   return model.trainInfo.fullRows.toString();
        }

        throw new IOException("Cannot retrieve the sample row count.");
    }
}
