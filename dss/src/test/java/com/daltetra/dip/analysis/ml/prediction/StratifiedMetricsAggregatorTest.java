/*
 * Checks that ConfusionMatrix.computeSum adds partition matrices cell by cell and that getMetrics
 * derives the binary metrics from the summed counts. It also checks that degenerate and empty
 * matrices give fixed finite values instead of NaN. Finally, computeOverallMetrics must merge
 * regression partitions into one model whose Pearson correlation stays 1 when each partition is
 * predicted exactly.
 */
package com.daltetra.dip.analysis.ml.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.analysis.ml.prediction.StratifiedMetricsAggregator.ConfusionMatrix;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The metrics of a partitioned binary classifier are those of the sum of its partitions' confusion matrices. */
public class StratifiedMetricsAggregatorTest {
    /**
     * The arguments are taken in the order tp, tn, fp, fn.
     */
    static ConfusionMatrix matrix(float tp, float tn, float fp, float fn) {
        ConfusionMatrix m = new ConfusionMatrix();
        m.tp = tp;
        m.tn = tn;
        m.fp = fp;
        m.fn = fn;
        return m;
    }

    @Test
    public void sumsThePartitionsThenComputesTheMetrics() {
        // Summing (2,1,1,0) and (1,3,0,2) gives tp=3, tn=4, fp=1 and fn=2, a total of 10.
        ConfusionMatrix.Metrics m = ConfusionMatrix.computeSum(List.of(matrix(2, 1, 1, 0), matrix(1, 3, 0, 2))).getMetrics();
        // precision = tp/(tp+fp) = 3/4.
        assertEquals(0.75, m.precision, 1e-6);
        // recall = tp/(tp+fn) = 3/5.
        assertEquals(0.6, m.recall, 1e-6);
        // accuracy = (tp+tn)/total = 7/10.
        assertEquals(0.7, m.accuracy, 1e-6);
        // F1 is the harmonic mean 2PR/(P+R), where P+R = 0.75+0.6 = 1.35.
        assertEquals(2 * 0.75 * 0.6 / 1.35, m.f1, 1e-6);
        // MCC = (tp·tn − fp·fn)/sqrt((tp+fp)(tp+fn)(tn+fp)(tn+fn)) = (12−2)/sqrt(4·5·5·6) =
        // 10/sqrt(600).
        assertEquals(10 / Math.sqrt(600), m.mcc, 1e-6);
        // Hamming loss = (fp+fn)/total = 3/10, which is 1 − accuracy.
        assertEquals(0.3, m.hammingLoss, 1e-6);
    }

    @Test
    public void degenerateMatricesKeepFiniteMetrics() {
        // nothing predicted positive: precision counts as perfect, the MCC as no correlation
        ConfusionMatrix.Metrics none = matrix(0, 5, 0, 3).getMetrics();
        // tp+fp is 0 here, so the ratio would be 0/0, yet precision is reported as 1.
        assertEquals(1.0, none.precision);
        assertEquals(0.0, none.recall);
        assertEquals(0.0, none.f1);
        // One factor of the MCC denominator is zero, and the result is 0 rather than NaN.
        assertEquals(0.0, none.mcc);
        // An empty list sums to an all-zero matrix.
        ConfusionMatrix.Metrics empty = ConfusionMatrix.computeSum(List.of()).getMetrics();
        // With no counts at all, accuracy is 0 and Hamming loss is 1.
        assertEquals(0.0, empty.accuracy);
        assertEquals(1.0, empty.hammingLoss);
    }
    /**
     * The prediction mean and spread are set equal to the target's, so with pearson 1 the
     * partition is predicted exactly; testWeight 1 gives each partition equal weight.
     */
    static ModelDetailsBase regressionPartition(double mean, double std, double pearson) {
        ClassicalPredictionModelDetails details = new ClassicalPredictionModelDetails();
        details.modeling = new PreTrainPredictionModelingParams();
        details.modeling.metrics = new MetricParams();
        RegressionModelPerf perf = new RegressionModelPerf();
        perf.metrics = new RegressionModelPerf.RegressionMetrics();
        perf.metrics.pearson = pearson;
        perf.metrics.mape = 0.;
        perf.globalMetrics = new PredictionModelPerf.GlobalMetrics();
        perf.globalMetrics.testWeight = 1;
        perf.globalMetrics.targetAvg = new double[] {mean};
        perf.globalMetrics.targetStd = new double[] {std};
        perf.globalMetrics.predictionAvg = new double[] {mean};
        perf.globalMetrics.predictionStd = new double[] {std};
        details.perf = perf;
        return details;
    }

    @Test
    public void regressionPartitionsPredictedExactlyKeepAPerfectCorrelation() {
        // two partitions (targets around 1 and around 3), each predicted exactly: so is the whole
        ClassicalPredictionModelDetails global = (ClassicalPredictionModelDetails) StratifiedMetricsAggregator.computeOverallMetrics(
                PredictionMLTask.PredictionType.REGRESSION, List.of(regressionPartition(1, 1, 1), regressionPartition(3, 1, 1)));
        // Pooling a partition around 1 with one around 3 must still give a correlation of 1 within
        // 1e-9.
        assertEquals(1.0, ((RegressionModelPerf) global.perf).metrics.pearson, 1e-9);
    }
}
