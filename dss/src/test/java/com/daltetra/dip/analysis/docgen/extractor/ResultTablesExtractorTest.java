/*
 * Each test builds a minimal model-details object by hand and checks the table rows or answer
 * strings that one document extractor derives from it. Every extractor is called with null as its
 * first argument, so the code paths tested here read only the model details. The cases cover four
 * things: the outlier threshold shown as a percentage, training timings in seconds rounded to
 * tenths, whether a forecasting algorithm can score new series, and the shape of the coefficient
 * table when a standard error is missing.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tables and answers that a model document shows from a trained model's details. */
public class ResultTablesExtractorTest {

    @Test
    public void outliersTableShowsTheConfiguredThresholdPercentage() throws Exception {
        ClusteringModelDetails model = new ClusteringModelDetails();
        model.preprocessing = new ResolvedClusteringPreprocessingParams();
        model.preprocessing.outliers = new ClusteringPreprocessingParams.OutliersParams();
        model.preprocessing.outliers.min_n = 3;
        // The threshold is stored as a ratio, and the extractor is expected to show it as a whole
        // percentage.
        model.preprocessing.outliers.min_cum_ratio = 0.3f;

        List<List<String>> table = new OutliersDetectionTableExtractor().extract(null, model);

        // The third row carries the ratio 0.3 rendered as "30", with no decimals and no percent
        // sign.
        assertEquals(List.of("Mini-clusters cum. % threshold", "30"), table.get(2));
    }

    @Test
    public void timingsTableCarriesRoundedTenthsIntoTheSeconds() throws Exception {
        ClusteringModelDetails model = new ClusteringModelDetails();
        model.trainInfo = new ModelTrainInfo();
        // The timings are in milliseconds: 2950 ms rounds to 3.0 s, carrying into the seconds
        // instead of printing 2.10 or 2.9, while 2345 ms rounds down to 2.3 s.
        model.trainInfo.preprocessingTime = 2950;
        model.trainInfo.trainingTime = 2345;

        List<List<String>> table = new ResultsTimingsTableExtractor().extract(null, model);

        // The table has exactly two rows, with preprocessing before training.
        assertEquals(List.of(List.of("Preprocessed in", "3.0s"), List.of("Trained in", "2.3s")), table);
    }

    @Test
    public void everyForecastingAlgorithmSaysWhetherItCanScoreNewSeries() throws Exception {
        TimeseriesForecastingModelDetails model = new TimeseriesForecastingModelDetails();
        model.modeling = new PreTrainPredictionModelingParams();
        model.modeling.algorithm = PreTrainPredictionModelingParams.Algorithm.ETS;
        // The answer depends only on modeling.algorithm: ETS gives "No".
        assertEquals("No", new TimeseriesAlgorithmCanScoreNewSeriesExtractor().extract(null, model));
        model.modeling.algorithm = PreTrainPredictionModelingParams.Algorithm.TFT;
        // Changing only the algorithm to TFT flips the answer to "Yes".
        assertEquals("Yes", new TimeseriesAlgorithmCanScoreNewSeriesExtractor().extract(null, model));
    }

    /**
     * Builds one coefficient whose value for the "target" key is fixed at 0.5; stderrs may be null
     * to model a coefficient with no standard error.
     */
    static TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients coefficient(String name, Map<String, Double> stderrs) {
        TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients c = new TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients();
        c.displayName = name;
        c.values = Map.of("target", 0.5);
        c.stderrs = stderrs;
        return c;
    }

    @Test
    public void coefficientsTableKeepsEveryRowUnderTheHeader() throws Exception {
        TimeseriesForecastingModelDetails model = new TimeseriesForecastingModelDetails();
        PostTrainPredictionModelingParams resolved = new PostTrainPredictionModelingParams();
        resolved.algorithm = PreTrainPredictionModelingParams.Algorithm.ARIMA;
        model.actualParams = new ActualModelParameters();
        model.actualParams.resolved = resolved;
        model.coreParams = new ResolvedTimeseriesForecastingCoreParams();
        model.iperf = new TimeseriesForecastingModelIntrinsicPerf();
        // The second coefficient has no standard errors at all, which is the case the row shape
        // must survive.
        model.iperf.modelCoefficients = List.of(coefficient("const", Map.of("target", 0.1)), coefficient("ar.L1", null));

        List<List<String>> table = new TimeseriesCoefficientsSingleExtractor().extract(null, model);

        // Row 0 is the header, so the coefficient rows start at index 1.
        assertEquals(List.of("Name", "Value", "Standard error"), table.get(0));
        // Row 2 is ar.L1, and it still has all three cells even though its standard errors are
        // null.
        assertEquals(3, table.get(2).size());
        // The missing standard error is shown as an empty string, not dropped.
        assertEquals("", table.get(2).get(2));
    }
}
