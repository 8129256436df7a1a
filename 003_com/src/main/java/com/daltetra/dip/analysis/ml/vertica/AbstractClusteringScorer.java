/*
 * Writes the output files of a clustering model. score first writes an empty preprocessing report
 * into the preprocessing folder, then asks the subclass for a heatmap, model performance, facts
 * and profiling, and pretty-prints each as JSON into the model folder. The heatmap is computed
 * once and passed both to its own file and to computeFacts, so the facts are built from the same
 * heatmap that was written. Files are written in call order, so a failure in one step leaves the
 * later files unwritten.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.model.PreprocessingReport;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelPerf;
import com.daltetra.dip.analysis.model.clustering.ClustersFacts;
import com.daltetra.dip.analysis.model.clustering.HeatMap;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractClusteringScorer {
    public void score(WorkSet.ModelingSet ms, List<String> features, List<String> numericalFeatures) throws Exception {
        logger.info("write preprocessing data");
        writePreprocessingFile(ms, "preprocessing_report.json", new PreprocessingReport());
        // Computed before the other results because computeFacts takes it as input.
        HeatMap heatmap = computeHeatmap(ms, features, numericalFeatures);

        writeModelFile(ms, "heatmap.json", heatmap);
        writeModelFile(ms, "results.json", computeModelPerf(ms, features));
        writeModelFile(ms, "facts.json", computeFacts(ms, features, heatmap));
        writeModelFile(ms, "profiling.json", computeProfiling(ms, features));
    }
    
    protected abstract HeatMap computeHeatmap(WorkSet.ModelingSet ms, List<String> features, List<String> numericalFeatures) throws Exception;

    protected abstract ClustersFacts computeFacts(WorkSet.ModelingSet ms, List<String> features, HeatMap heatMap) throws Exception;
    
    protected abstract JsonArray computeProfiling(WorkSet.ModelingSet ms, List<String> features) throws Exception;

    protected abstract ClusteringModelPerf computeModelPerf(WorkSet.ModelingSet ms, List<String> features) throws Exception;

    /**
     * Any exception from the write is logged with its cause and rethrown as an unchecked exception
     * with a generic message, which stops score before the remaining files are written.
     */
    private void writeModelFile(WorkSet.ModelingSet ms, String fileName, Object val) throws IOException {
        File file = ms.fullId.getModelFile(fileName);
        try {
            JSON.prettyToFile(val, file);
        } catch (Exception e) {
            logger.error("Failed to serialize data to model file", e);
            throw new RuntimeException("The model returned invalid data. Check the logs.");
        }
    }



    /**
     * Unlike writeModelFile, failures here propagate unchanged and are not logged.
     */
    private void writePreprocessingFile(WorkSet.ModelingSet ms, String fileName, Object val) throws IOException {
        File file = ms.fullId.getPreprocessingFile(fileName);
        JSON.prettyToFile(val, file);
    }

    private static Logger logger = Logger.getLogger("dku.clustering.vertica");

}
