/*
 * Holds the parameters of a multivariate computation over several columns: a nested computation, a
 * projection dimension and an input prefix. PCAResult stores eigenvalues and eigenvectors next to
 * a nested ComputationResult. It forwards errors, failure and not-computed lookups and data stream
 * ids to that nested result. It combines its own warnings, counts and size estimate with the
 * nested ones, so projectionComputationResult must be set before any of these methods is called.
 * generateProjectionColumnNames produces the matching column names, pc1 to pcN.
 */
package com.daltetra.dip.eda.compute.computations.multivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.FailedResult;
import com.daltetra.dip.eda.compute.computations.NotComputedResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PCA extends Computation.MultivariateComputation {

    public static final String TYPE = "pca";
    
    /**
     * Nested computation carried with this request; the result type keeps a separate nested result
     * that most of its queries defer to.
     */
    public Computation projectionComputation;
    public int projectionDimension;
    public String inputDataPrefix;
    
    public PCA(List<String> columns, Computation projectionComputation, int projectionDimension, String inputDataPrefix) {
        this.columns = columns;
        this.projectionComputation = projectionComputation;
        this.projectionDimension = projectionDimension;
        this.inputDataPrefix = inputDataPrefix;
    }
    
    /**
     * A private constructor with no arguments, so outside code must use the public one; it leaves
     * every field unset.
     */
    private PCA() {
        
    }
    
    /**
     * Names are one-based, so a projectionDimension of 3 gives [pc1, pc2, pc3]; zero or a negative
     * value skips the loop and returns an empty list.
     */
    public static List<String> generateProjectionColumnNames(int projectionDimension) {
        List<String> projectionColumnNames = new ArrayList<>();
        for (int i = 0; i < projectionDimension; i++) {
            projectionColumnNames.add(String.format("pc%s", i + 1));
        }
        return projectionColumnNames;
    }
    
    public static class PCAResult extends AvailableResult {
        public double[] eigenvalues;
        public double[][] eigenvectors;
        public ComputationResult projectionComputationResult;

        /**
         * Nested warnings come first, then this result's own. The own list may be null and is
         * checked, but projectionComputationResult is used without a check and must not be null.
         */
        @Override
        public List<String> collectWarnings() {
            List<String> allWarnings = new ArrayList<String>();
            allWarnings.addAll(projectionComputationResult.collectWarnings());
            if (warnings != null) {
                allWarnings.addAll(warnings);
            }
            return allWarnings;
        }
        
        /**
         * Errors, the first failure and the first not-computed result all come only from the
         * nested result; this result adds none of its own.
         */
        @Override
        public Collection<String> collectErrors() {
            return projectionComputationResult.collectErrors();
        }
        
        @Override
        public FailedResult getFirstFailedResult() {
            return projectionComputationResult.getFirstFailedResult();
        }
        
        @Override
        public NotComputedResult getFirstNotComputedResult() {
            return projectionComputationResult.getFirstNotComputedResult();
        }
        
        /**
         * Starts from counts of (1, 0, 0) for this result and adds the nested result's counts to
         * them.
         */
        @Override
        public ComputationCounts getComputationCountsImpl() {
            ComputationCounts computationCounts = new ComputationCounts(1, 0, 0);
            return computationCounts.add(projectionComputationResult.getComputationCounts());
        }

        @Override
        public List<ComputationResultDataStreamer.DataStreamId> getDataStreamIds() {
            return projectionComputationResult.getDataStreamIds();
        }

        /**
         * Counts every double at 8 bytes over a 32-byte base and adds the nested estimate. For
         * example, 3 eigenvalues and a 3x3 eigenvector matrix give 12 doubles, 32 + 96 = 128
         * bytes, plus the nested size.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nDoubles = eigenvalues.length;
            for (double[] eigenvector : eigenvectors) {
                nDoubles += eigenvector.length;
            }
            return 32 + nDoubles * Double.BYTES + projectionComputationResult.getEstimatedMemoryUsageBytes();
        }
    }
}
