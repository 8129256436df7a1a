/*
 * Turns a raw observation into a two-class prediction. Preprocessing produces a vector, and the
 * model gives either probabilities or a decision value. The calibrator turns that output into
 * calibrated probabilities, and the positive-class probability is compared with the threshold to
 * pick a class name. The result then goes through postPredict for any override layer. The
 * probability-percentile column reuses getProbaPercentile on the same instance, which is why it is
 * an inner class.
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
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the binary prediction pipeline.
 */
public class BinaryProbabilisticPipelineImpl extends AbstractProbabilisticClassificationPipeline implements BinaryProbabilisticPipeline {
    private static final long serialVersionUID = 0L;
    private final double threshold;
    private final AbstractCalibrator calibrator;
    private final String partition;
    private final double[] probaPercentiles;

    private static final double COMPAT_THRESHOLD_EPS = 5e-7;

    public BinaryProbabilisticPipelineImpl(PreprocessingPipeline preprocessing,
            ProbabilisticClassifier model,
            String[] classes, double threshold, double[] probaPercentiles,
            AbstractCalibrator calibrator,
            String partition, OverridesLayerBase<ClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);
        this.calibrator = calibrator;
        // The calibrator must be non-null, since its field is written before any check. The flag
        // is set on the passed-in calibrator object itself.
        this.calibrator.expects32BitFloat = model instanceof GradientBoostingClassifier && ((GradientBoostingClassifier) model).expects32BitFloat;
        this.partition = partition;
        if (classes.length != 2) {
            throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, found " +
                    classes.length + " class names instead of 2.");
        }
        if (model.getNumClasses() != 2) {
            throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, model required " +
                    model.getNumClasses() + " classes instead of 2.");
        }
        // Clipping applies only when all of these hold: the threshold lies within
        // COMPAT_THRESHOLD_EPS of 0 or 1, the calibrator is isotonic, and the model is a
        // gradient-boosting classifier whose first tree's first node is the XGBOOST variant. For
        // example, 0.0 becomes 5e-7 and 1.0 becomes 0.9999995.
        boolean clipThreshold = false;
        if ((threshold < COMPAT_THRESHOLD_EPS || threshold > 1.0 - COMPAT_THRESHOLD_EPS)
                && calibrator instanceof IsotonicCalibrator && model instanceof GradientBoostingClassifier) {
            try {
                clipThreshold = ((GradientBoostingClassifier) model).getTrees()[0][0].variant == DecisionTreeModel.TreeVariant.XGBOOST;
            } catch(Exception e) {
                logger.log(Level.WARNING, "Could not check first node of GBT model", e);
            }
        }
        if (clipThreshold) {
            this.threshold = threshold < COMPAT_THRESHOLD_EPS ? COMPAT_THRESHOLD_EPS : 1 - COMPAT_THRESHOLD_EPS;
        } else {
            this.threshold = threshold;
        }
        this.probaPercentiles = probaPercentiles;
        columnComputers.add(new ProbaPercentileComputer());
    }

    @Override
    public double getThreshold() {
        return threshold;
    }

    /**
     * The comparison is strict. With threshold 0.5, a probability of exactly 0.5 yields
     * classes[0].
     */
    private String predictFromProba(double d) {
        return (d > threshold) ? classes[1] : classes[0];
    }

    protected Try<double[]> probabilityNotCalibrated(RawObservation r) {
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
            return Try.failure("Had "+p.length+" classes instead of 2");
        }
        return Try.success(p);
    }

    /**
     * Only the second entry of the two-element decision output is kept, as the positive-class
     * score.
     */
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
            return Try.failure("Had "+d.length+" classes instead of 2");
        }
        return Try.success(d[1]);
    }

    @Override
    public Try<ClassificationResult> getPredictionResults(RawObservation r) {
        checkInitialized();
        // The copy is taken before preprocessing runs on r, so the override layer gets the
        // observation as it was received. It is null when there is no override layer.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);
        if (calibrator.isFromProba()) {
            Try<double[]> probas = probabilityNotCalibrated(r);
            if (probas.isError()) {
                return Try.failure(probas.getMessage());
            }
            double p[] = probas.get();
            double calibratedProbas[] = calibrator.getCalibratedProbabilities(p);
            return postPredict(originObservation, new ClassificationResult(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
        } else {
            Try<Double> dec = decisionFunctionNotCalibrated(r);
            if (dec.isError()) {
                return Try.failure(dec.getMessage());
            }
            double d = dec.get();
            // The decision value is wrapped as {0.0, d} so that both calibrator modes receive a
            // two-element array.
            double calibratedProbas[] = calibrator.getCalibratedProbabilities(new double[]{0.0, d});
            return postPredict(originObservation, new ClassificationResult(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
        }
    }

    @Override
    public Try<Short> getProbaPercentile(ClassificationResult result) {
        if (probaPercentiles == null || probaPercentiles.length == 0) {
            return Try.failure("No proba percentiles for this model");
        }
        double p = result.getProbabilities()[1];
        // Arrays.binarySearch requires probaPercentiles to be sorted ascending. Both branches
        // yield one plus the number of percentiles less than or equal to p, so the result ranges
        // from 1 to length+1.
        int i = Arrays.binarySearch(probaPercentiles, p);
        if (i >= 0) {
            // An exact match may land on any of several equal entries, so the loop walks past all
            // of them before adding one. With {0.1,0.2,0.3} and p=0.2, the search finds index 1,
            // the loop stops at 2, and the result is 3.
            while (i < probaPercentiles.length && probaPercentiles[i] <= p)
                i++;
            i+=1;
        } else {
            // A miss returns -(insertion point)-1, so negating gives insertion point + 1. With
            // {0.1,0.2,0.3} and p=0.25, the search returns -3 and the result is 3.
            i = -i;
        }
        return Try.success((short) i);
    }


    private static final Logger logger = Logger.getLogger("dku.scoring");

    public class ProbaPercentileComputer extends AbstractPipeline.AbstractColumnComputer<Short, String, ClassificationResult> {

        public static final String COLUMN_NAME = "proba_percentile";

        public ProbaPercentileComputer() {
            super(COLUMN_NAME, Short.class);
        }

        @Override
        public Optional<Short> getOutputValue(ClassificationResult result) {
            if (result.isDeclined()) {
                return Optional.empty();
            }
            Try<Short> probaPercentile = getProbaPercentile(result);
            if (probaPercentile.isSuccess()) {
                return Optional.of(probaPercentile.get());
            } else {
                return Optional.empty();
            }
        }
    }
}
