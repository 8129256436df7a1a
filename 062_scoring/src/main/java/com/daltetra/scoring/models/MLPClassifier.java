/*
 * Classifier on the network's raw outputs: its decision scores go through softmax for
 * probabilities and argmax for the class.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

/**
 * Network with one output per class (softmax), or a single output for two classes (sigmoid of
 * the positive class).
 */
public class MLPClassifier extends GenericMLP implements ProbabilisticClassifier {
    private static final long serialVersionUID = 1L;

    public MLPClassifier(Activation activation, double[][] biases, double[][][] weights) {
        super(activation, biases, weights);
    }

    @Override
    public int getNumClasses() {
        // The last bias vector's length is the output count; a single output stands for two
        // classes.
        int outputs = getBiases()[getBiases().length - 1].length;
        return outputs == 1 ? 2 : outputs;
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        double[] out = getRawOutputs(v);
        // A single output x becomes scores [0, x]; softmax of these gives class 1 the sigmoid of
        // x, so x = 0 yields 0.5 for each class.
        return Try.success(out.length == 1 ? new double[]{0., out[0]} : out);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        return Try.success(MathUtils.softmax(decisionFunction(v).get()));
    }

    @Override
    public Try<Integer> predict(Vector v) {
        return Try.success(MathUtils.argmax(probabilities(v).get()));
    }
}
