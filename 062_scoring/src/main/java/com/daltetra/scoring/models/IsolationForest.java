/*
 * Scores anomalies by how fast each tree isolates a vector. Each tree adds its leaf depth to the
 * expected extra path for the training samples left in that leaf, the totals are averaged over the
 * trees, and the mean is normalized by the expected path for maxSamples. predict returns 1 when
 * the offset-shifted score is negative and 0 otherwise.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.util.List;
import java.util.Map;

public class IsolationForest implements Clusterer, AnomalyScorer {

    private static final long serialVersionUID = 0;

    private static final double EULER_GAMMA = 0.5772156649015329;

    private final List<DecisionTreeModel<Double>> trees;
    /**
     * One map per tree, parallel to trees, from leaf node id to the count of training samples at
     * that leaf.
     */
    private final List<Map<Long, Long>> leafNodeSamples;
    private final double offset;
    private final double normalizer;

    public IsolationForest(List<DecisionTreeModel<Double>> trees, List<Map<Long, Long>> leafNodeSamples, long maxSamples, double offset) {
        this.trees = trees;
        this.leafNodeSamples = leafNodeSamples;
        this.offset = offset;
        this.normalizer = IsolationForest.averagePathLength(maxSamples);
    }

    /**
     * Expected path length approximation that uses Euler's constant. Example: n=3 gives 2*(ln 2 +
     * 0.5772) - 4/3 ≈ 1.207.
     */
    static double averagePathLength(long n) {
        if (n <= 1) return 0;
        if (n == 2) return 1;
        return 2 * (Math.log(n - 1) + EULER_GAMMA) - (double) 2 * (n - 1) / n;
    }

    @Override
    public double anomalyScore(Vector v) {
        double totalPath = 0.0;
        for (int i = 0; i < trees.size(); i++) {
            DecisionTreeModel.Node<Double> leaf = trees.get(i).getTerminalNode(v);
            // Computes floor(log2(id+1)), the depth under heap-style numbering. Example: id 5
            // gives 63 - numberOfLeadingZeros(6) = 63 - 61 = 2.
            int depth = 63 - Long.numberOfLeadingZeros(leaf.id + 1);
            // Unboxing throws if the leaf id is missing from that tree's map.
            long nNodeSamples = leafNodeSamples.get(i).get(leaf.id);
            totalPath += depth + averagePathLength(nNodeSamples);
        }
        double meanPath = totalPath / trees.size();
        // Shorter mean paths push this value toward 1.
        double rawScore = Math.pow(2.0, -meanPath / normalizer);
        // Negated so that more anomalous points score lower, and offset moves the decision
        // threshold to 0.
        return -rawScore - offset;
    }

    @Override
    public Try<Integer> predict(Vector v) {
        return Try.success(anomalyScore(v) < 0.0 ? 1 : 0);
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return trees.get(0).variant.expectsProcessedFeatureAsDouble;
    }
}
