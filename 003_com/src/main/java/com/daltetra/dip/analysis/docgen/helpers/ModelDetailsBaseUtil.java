/*
 * Loads the details of a trained model and turns them into a JSON document that JsonPath
 * expressions can query. getModel picks the results reader by task type, and its result can be
 * passed to getDocumentContext, which serializes it and parses it back.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.utils.JSON;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ParseContext;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;

import java.io.IOException;

public class ModelDetailsBaseUtil {

    private ModelDetailsBaseUtil() {
    }

    public static ModelDetailsBase getModel(MLTask mlTask, FullModelId fmi) throws IOException {
        // Any task type other than PREDICTION, including a null one, goes to the clustering
        // reader, because equals is called on the constant.
        if (MLTask.MLTaskType.PREDICTION.equals(mlTask.taskType)) {
            return PredictionResultsReader.makeDetails(fmi);
        } else {
            return ClusteringResultsReader.makeDetails(fmi);
        }
    }

    public static DocumentContext getDocumentContext(ModelDetailsBase model) {
        // A fresh json-smart parse configuration is built on each call and not shared between
        // calls.
        ParseContext parseContext = JsonPath.using(
                Configuration.builder()
                        .mappingProvider(new JsonSmartMappingProvider())
                        .jsonProvider(new JsonSmartJsonProvider())
                        .build()
        );
        // The model is first written out as a JSON string and then parsed, so queries see its
        // serialized form, not the Java object.
        return parseContext.parse(JSON.json(model));
    }
}
