/*
 * Loads a trained clustering model's stored JSON files into a ClusteringModelDetails and condenses
 * such details into a list snippet. fillDetails is the single loader behind makeDetails and
 * makeSnippet(FullModelId). It always reads train info, parameters, the shaker script and split
 * data, but reads performance files only when training is DONE. Facts, heatmap, profiling and
 * intrinsic performance are optional: a failure is logged and the field stays unset.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.PreprocessingReport;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelPerf;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.analysis.model.clustering.ClustersFacts;
import com.daltetra.dip.analysis.model.clustering.HeatMap;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClusteringResultsReader {
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private ClusteringResultsReader(){}

    public static ClusteringModelSnippetData makeSnippet(FullModelId id) throws IOException{
        ClusteringModelDetails ret = new ClusteringModelDetails();
        fillDetails(ret, id);
        return makeSnippet(ret);
    }

    /**
     * Metrics are copied only for DONE models, since fillDetails loads perf only in that state.
     */
    public static ClusteringModelSnippetData makeSnippet(ClusteringModelDetails summary){

        ClusteringModelSnippetData sd = new ClusteringModelSnippetData();
        sd.fullModelId = summary.fullModelId;
        sd.algorithm = summary.modeling.algorithm;
        sd.backendType = summary.backendType;
        sd.sessionId = summary.sessionId;
        sd.sessionDate = summary.sessionDate;
        // A missing session date (0) is replaced by the current time.
        sd.sessionDate = sd.sessionDate == 0 ? System.currentTimeMillis() : sd.sessionDate ;
        sd.evaluationMetric = summary.modeling.getEvaluationMetricName();
        if (summary.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE){
            sd.silhouette = summary.perf.metrics.silhouette;
            sd.ssRatio = summary.perf.metrics.ssRatio;
            sd.inertia = summary.perf.metrics.inertia;
            sd.nbClusters = summary.perf.metrics.nbClusters;
        }
        sd.trainInfo = summary.trainInfo;
        sd.userMeta = summary.userMeta;
        sd.facts = summary.facts;

        sd.mlDiagnostics = summary.mlDiagnostics;

        // With PCA, " (PCA) " goes before the last word of the name: "KMeans k=3" gives "KMeans
        // (PCA) k=3", and the single word "KMeans" gives " (PCA) KMeans". sd.userMeta is the same
        // object as summary.userMeta, so the summary's name changes too, and a second call on the
        // same summary inserts the tag again.
        sd.usesPCA = summary.preprocessing.reduce.enabled;
        if (sd.usesPCA) {
            List<String> parts = Arrays.asList(sd.userMeta.name.split(" "));
            sd.userMeta.name = StringUtils.join(parts.subList(0, parts.size() - 1).toArray(), " ") + " (PCA) " + parts.get(parts.size() - 1);
        }

        return sd;
    }

    public static ClusteringModelDetails makeDetails(FullModelId id) throws IOException{
        ClusteringModelDetails ret = new ClusteringModelDetails();
        fillDetails(ret, id);
        return ret;

    }

    /**
     * Train info is read first because its state decides below which files are loaded; modeling
     * params are read before backendType is taken from them. The three export compatibilities are
     * computed only after preprocessing, modeling and core params are set.
     */
    private static void fillDetails(ClusteringModelDetails ret, FullModelId id) throws IOException {
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);
        ret.preprocessing = id.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClusteringPreprocessingParams.class);
        ret.modeling = id.parseModelFile("rmodeling_params.json", PreTrainClusteringModelingParams.class);
        ret.backendType = ret.modeling.algorithm.backendType;
        // The cast assumes the resolved core params are clustering ones; any other type throws
        // ClassCastException.
        ret.coreParams = (ResolvedClusteringCoreParams) id.getResolvedCoreParams();
        ret.javaExportCompatibility = ret.getJavaExportCompatibility();
        ret.pythonCompatibility = ret.getPythonExportCompatibility();
        ret.sqlCompatibility = ret.getSQLExportCompatibility();
        // The preprocessing report, results and actual params are required here: an IOException
        // from them leaves the method. The four optional files after them are guarded one by one.
        if (ret.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE){
            ret.preprocessingReport = id.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
            ret.perf = id.parseModelFile("results.json", ClusteringModelPerf.class);

            ret.actualParams = id.parseModelFile("actual_params.json", ActualModelParameters.class);

            try {
                ret.facts = id.parseModelFile("facts.json", ClustersFacts.class);
            } catch (Exception e) {
                logger.warn("Failed to load clustering facts", e);
            }

            try {
                // The heatmap is normalized right after parsing, so only the normalized form is
                // stored.
                ret.heatmap = id.parseModelFile("heatmap.json", HeatMap.class).normalized();
            } catch (Exception e) {
                logger.warn("Failed to load clustering heatmap", e);
            }

            try {
                ret.clustersProfiling = id.parseModelFile("profiling.json", JsonArray.class);
            } catch (Exception e) {
                logger.warn("Failed to load clustering profiling", e);
            }

            try {
                ret.iperf = id.parseModelFile("iperf.json", ClusteringModelIntrinsicPerf.class);
            } catch (Exception e) {
                // An unreadable iperf file is logged at info level only when the file is absent; a
                // present but unparsable file is logged as a warning.
                if (!id.hasReadableModelFile("iperf.json")) {
                    logger.info("Clustering intrinsic performance file doesn't exist, this is expected if the model was trained before DSS 13.1.0", e);
                } else {
                    logger.warn("Failed to load clustering intrinsic performance", e);
                }
            }
        }
        // The training script and split data are read whatever the training state.
        ret.trainedWithScript = id.parseSessionFile("script.json", SerializedShakerScript.class);
        ResultsReaderBase.readSplitData(id, ret);

    }

    private static Logger logger = Logger.getLogger("dku.models.resultsreader");

}
