/*
 * Turns one observation into a two-class prediction. Preprocessing gives a vector, the model gives
 * probabilities or decision values, and the calibrator maps class 1's score to calibrated
 * probabilities. The label comes from comparing the calibrated class-1 probability with the
 * threshold. The result then passes through postPredict for any overrides. getProbaPercentile
 * ranks a result's class-1 probability against sorted percentile boundaries.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryProbabilisticPipelineImpl extends AbstractClassificationPipeline<ProbabilisticClassifier, ClassificationResult>
                                             implements BinaryProbabilisticPipeline {

    private static final long serialVersionUID = 0L;
    private final double threshold;
    private final AbstractCalibrator calibrator;
    private final String partition;
    /**
     * Must be sorted ascending, because getProbaPercentile binary-searches it; null or empty makes
     * getProbaPercentile fail.
     */
    private final double[] probaPercentiles;
    // Bound used to clip extreme thresholds of isotonic-calibrated XGBoost models
    private static final double COMPAT_THRESHOLD_EPS = 0.0000005;

    public BinaryProbabilisticPipelineImpl(PreprocessingPipeline preprocessing, ProbabilisticClassifier model,
                                           String[] classes, double threshold, double[] probaPercentiles,
                                           AbstractCalibrator calibrator, String partition,
                                           OverridesLayerBase<ClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);
        this.calibrator = calibrator;
        this.partition = partition;
        // The super constructor has already checked that the label count equals the model's class
        // count, so these checks narrow that to exactly two.
        if (classes.length != 2) {
            throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, found " + classes.length + " class names instead of 2.");
        } else if (model.getNumClasses() != 2) {
            throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, model required " + classes.length + " classes instead of 2.");
        } else {
            boolean clipThreshold = false;
            // Clipping needs all three conditions: an extreme threshold, an IsotonicCalibrator,
            // and a GradientBoostingClassifier whose first tree's first node has the XGBOOST
            // variant. Any exception while reading that node is logged, and the threshold is left
            // unclipped.
            if (((threshold < COMPAT_THRESHOLD_EPS) || (threshold > 1 - COMPAT_THRESHOLD_EPS))
                    && (calibrator instanceof IsotonicCalibrator)
                    && (model instanceof GradientBoostingClassifier)) {
                // Isotonic-calibrated GBT with an extreme threshold: clip only if the trees are XGBoost ones
                try {
                    clipThreshold = (((GradientBoostingClassifier) model).getTrees()[0][0].variant == DecisionTreeModel.TreeVariant.XGBOOST);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not check first node of GBT model", e);
                }
            }
            if (clipThreshold) {
               // For example, a threshold of 0 becomes 0.0000005 and a threshold of 1 becomes
               // 0.9999995.
               this.threshold = threshold < COMPAT_THRESHOLD_EPS ? COMPAT_THRESHOLD_EPS : 1 - COMPAT_THRESHOLD_EPS;
            } else {
                this.threshold  = threshold;
            }
            this.probaPercentiles = probaPercentiles;
        }
    }

    @Override
    public double getThreshold() {
        return threshold;
    }

    private String predictFromProba(double d) {
        // The test is strict: with threshold 0.5, a probability of exactly 0.5 gives classes[0].
        return d > threshold ? classes[1] : classes[0];
    }

    protected Try<Double> probabilityNotCalibrated(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        Try<double[]> probas = ((ProbabilisticClassifier) getModel()).probabilities(v.get());
        if (probas.isError()) {
            return Try.failure(probas.getMessage());
        }
        double[] p = probas.get();
        if (p.length != 2) {
            return Try.failure("Had " + p.length + " classes instead of 2");
        }
        // Only the class-1 probability is kept; getPredictionResults rebuilds the pair from it.
        return Try.success(p[1]);
    }

    protected Try<Double> decisionFunctionNotCalibrated(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        Try<double[]> dec = ((ProbabilisticClassifier) getModel()).decisionFunction(v.get());
        if (dec.isError()) {
            return Try.failure(dec.getMessage());
        }
        double[] d = dec.get();
        if (d.length != 2) {
            return Try.failure("Had " + d.length + " classes instead of 2");
        }
        // Only the class-1 decision value is kept.
        return Try.success(d[1]);
    }

    @Override
    public Try<ClassificationResult> getPredictionResults(RawObservation r) {
        checkInitialized();
        // Copied before preprocessing runs on r, so the overrides layer gets the observation as it
        // was passed in.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);
        if (calibrator.isFromProba()) {
            Try<Double> proba = probabilityNotCalibrated(r);
            if (proba.isError()) {
                return Try.failure(proba.getMessage());
            }
            double p = proba.get();
            // The calibrator gets {1 - p, p}; for p = 0.8 that is {0.2, 0.8}.
            double[] calibratedProbas = calibrator.getCalibratedProbabilities(new double[] { 1 - p, p });
            return postPredict(originObservation, new ClassificationResult(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
        } else {
            Try<Double> dec = decisionFunctionNotCalibrated(r);
            if (dec.isError()) {
                return Try.failure(dec.getMessage());
            }
            double d = dec.get();
            // The decision path passes {0, d}, with 0 in the class-0 slot and the class-1 decision
            // value in slot 1.
            double[] calibratedProbas = calibrator.getCalibratedProbabilities(new double[] { 0, d });
            return postPredict(originObservation, new ClassificationResult(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
        }
    }

    @Override
    public Try<Short> getProbaPercentile(ClassificationResult result) {
        if (probaPercentiles == null || probaPercentiles.length==0) {
            return Try.failure("No proba percentiles for this model");
        }

        double p = result.getProbabilities()[1];

        // The result is meaningful only if probaPercentiles is sorted, and with duplicates
        // binarySearch may land on any equal entry.
        int i = Arrays.binarySearch(probaPercentiles, p);

        // Both branches give the number of boundaries less than or equal to p, plus one, so
        // results run from 1 to length + 1. Take {0.1, 0.2, 0.3}: p = 0.2 is found at 1, the loop
        // stops at 2, and the extra step gives 3. p = 0.25 is not found, binarySearch returns -3,
        // and negation gives 3. p = 0.05 gives 1 and p = 0.5 gives 4.
        if (i >=0) {
            // Exact match: skip past all values equal to p
            while (i < probaPercentiles.length && probaPercentiles[i] <= p) {
                i++;
            }
            i++;
        } else {
            // Not found: -i is the insertion point plus one
            i = -i;
        }
        return Try.success(new Integer(i).shortValue());
    }

    /**
     * Used by the constructor to report a failed check of the first tree node.
     */
    private static final Logger logger = Logger.getLogger("dku.scoring");
}
