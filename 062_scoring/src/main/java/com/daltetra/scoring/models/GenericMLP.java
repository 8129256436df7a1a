/*
 * Runs the forward pass of a fully connected network that stores one bias vector and one weight
 * matrix per layer, with a single activation for all activated layers. getRawOutputs feeds a
 * possibly sparse input through the first layer and activates it, then computes each later layer
 * densely from the previous output. The last of several layers is left without activation, and
 * subclasses use these raw outputs as predictions.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

public class GenericMLP implements Serializable {

    private static final long serialVersionUID = 1l;
    private final Activation activation;
    /**
     * biases[l] has one entry per unit of layer l, and its length sets that layer's width.
     */
    private final double[][] biases;
    /**
     * weights[l][j][k] links input k to unit j of layer l, so in weights[0] the last index is the
     * input feature position.
     */
    private final double[][][] weights;

    public GenericMLP(Activation activation, double[][] biases, double[][][] weights) {
        this.activation = activation;
        this.biases = biases;
        this.weights = weights;
    }

    protected interface ActivationFunction extends Serializable {
        double apply(double d);
    }

    /**
     * Overwrites the array in place.
     */
    private void applyActivation(double[] output) {
        for (int i = 0; i < output.length; i++) {
            output[i] = activation.function.apply(output[i]);
        }
    }

    protected double[] getRawOutputs(Vector v) {
        // Forward through the network
        double[] outputs = new double[biases[0].length];
        for (int i = 0; i < biases[0].length; i++) {
            outputs[i] = biases[0][i];
        }
        // Only the vector's active indices are visited, and each must be a valid column of every
        // weights[0][j] row.
        for (int i : v.activeIndices()) {
            for (int j = 0; j < biases[0].length; j++) {
                outputs[j] += weights[0][j][i] * v.get(i);
            }
        }
        applyActivation(outputs);

        // With a single layer this loop does not run, so the first layer's activated output is
        // returned.
        for (int i = 1; i < biases.length; i++) {
            double[] newOutput = new double[biases[i].length];
            for (int j = 0; j < biases[i].length; j++) {
                newOutput[j] = biases[i][j];
                for (int k = 0; k < weights[i][j].length; k++) {
                    newOutput[j] += weights[i][j][k] * outputs[k];
                }
            }
            // Only the final layer skips activation. Example: with three layers, layers 0 and 1
            // are activated and layer 2 is returned linear.
            if (i != biases.length - 1) {
                applyActivation(newOutput);
            }
            outputs = newOutput;
        }

        return outputs;
    }

    public enum Activation {
        LOGISTIC(new ActivationFunction() {
            private static final long serialVersionUID = 1;

            @Override
            public double apply(double d) {
                return 1.0 / (1.0 + Math.exp(-d));
            }
        }),
        TANH(new ActivationFunction() {
            private static final long serialVersionUID = 1;

            @Override
            public double apply(double d) {
                return Math.tanh(d);
            }
        }),
        RELU(new ActivationFunction() {
            private static final long serialVersionUID = 1;

            @Override
            public double apply(double d) {
                // Zero and negative inputs both map to 0.
                return d > 0 ? d : 0;
            }
        }),
        IDENTITY(new ActivationFunction() {
            private static final long serialVersionUID = 1;

            @Override
            public double apply(double d) {
                return d;
            }
        });

        /**
         * Implementations are Serializable, so a serialized network carries its activation with
         * it.
         */
        final ActivationFunction function;
        Activation(ActivationFunction function) {
            this.function = function;
        }
    }

    public Activation getActivation() {
        return activation;
    }

    public double[][] getBiases() {
        return biases;
    }

    public double[][][] getWeights() {
        return weights;
    }
}
