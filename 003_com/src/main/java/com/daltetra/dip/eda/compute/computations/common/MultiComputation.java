/*
 * Bundles several computations into one, and its nested result holds one child result per
 * computation. MultiComputationResult answers each aggregate query by walking its children in list
 * order. Warnings and data stream ids are concatenated, errors are merged into a set, and counts
 * and memory estimates are summed. The first failed or not-computed result comes from the first
 * child that has one. Both types can be indexed, sized and iterated like lists.
 */
package com.daltetra.dip.eda.compute.computations.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.FailedResult;
import com.daltetra.dip.eda.compute.computations.NotComputedResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A Multicomputation wraps several computations.
 */
public class MultiComputation extends Computation implements Iterable<Computation> {
    public static final String TYPE = "multi";

    public List<Computation> computations;

    /**
     * Copies the arguments into a new ArrayList, whereas the List constructor below keeps the
     * caller's list itself.
     */
    public MultiComputation(Computation... computations) {
        this.computations = Lists.newArrayList(computations);
    }

    public int size() {
        return computations.size();
    }

    public Computation get(int index) {
        return computations.get(index);
    }

    /**
     * No copy is made, so the caller's list and this computation share any changes.
     */
    public MultiComputation(List<Computation> computations) {
        this.computations = computations;
    }

    private MultiComputation() {
        // for JSON serialization
    }

    @Override
    public Iterator<Computation> iterator() {
        return this.computations.iterator();
    }

    @Override
    public boolean isMulti() {
        return true;
    }
    public static class MultiComputationResult extends AvailableResult implements Iterable<ComputationResult> {

        /**
         * The field is private, so callers reach the children only through get, size, subList and
         * iteration.
         */
        private List<ComputationResult> results;

        public MultiComputationResult(ComputationResult ... results) {
            this.results = Lists.newArrayList(results);
        }

        public MultiComputationResult(List<ComputationResult> results) {
            this.results = results;
        }
         
        private MultiComputationResult() {
            // for JSON serialization
        }

        @Override
        public List<String> collectWarnings() {
            List<String> output = new ArrayList<>();
            // Child warnings come first, in child order, followed by this result's own warnings
            // when they are not null; duplicates are kept.
            for (ComputationResult result : results) {
                output.addAll(result.collectWarnings());
            }
            if (warnings != null) {
                output.addAll(warnings);
            }
            return output;
        }

        @Override
        public Collection<String> collectErrors() {
            // A Set drops errors repeated across children and does not keep their order.
            return results.stream()
                    .map(ComputationResult::collectErrors)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }

        @Override
        public NotComputedResult getFirstNotComputedResult() {
            for (ComputationResult result: this.results) {
                NotComputedResult r = result.getFirstNotComputedResult();
                if (r != null) {
                    return r;
                }
            }
            return null;
        }

        @Override
        public FailedResult getFirstFailedResult() {
            // Returns the first failure found in list order, searching each child's subtree before
            // moving to the next child; returns null if there is none.
            for (ComputationResult result: this.results) {
                FailedResult r = result.getFirstFailedResult();
                if (r != null) {
                    return r;
                }
            }
            return null;
        }

        @Override
        public ComputationCounts getComputationCountsImpl() {
                ComputationCounts ret = new ComputationCounts(0, 0, 0 );
                // Iterates over this result, which walks the same list as results; an empty list
                // gives zero counts.
                for (ComputationResult cur: this) {
                    ComputationCounts curCount = cur.getComputationCounts();
                    ret = ret.add(curCount);
                }
                return ret;
        }

        @Override
        public int getEstimatedMemoryUsageBytes() {
            int ret = 0;
            for (ComputationResult cur: this.results) {
                ret += cur.getEstimatedMemoryUsageBytes();
            }
            return ret;
        }
      
        public MultiComputationResult subList(int fromIndex, int toIndex) {
            // List.subList returns a view backed by this result's list, so the new result shares
            // its children. The start index is inclusive and the end index exclusive; for example,
            // subList(1, 3) of five results holds the second and third.
            return new MultiComputationResult(results.subList(fromIndex, toIndex));
        }

        public int size() {
            return results.size();
        }

        public ComputationResult get(int index) {
            return results.get(index);
        }

        @Override
        public Iterator<ComputationResult> iterator() {
            return results.iterator();
        }

    @Override
    public List<ComputationResultDataStreamer.DataStreamId> getDataStreamIds() {
        List<ComputationResultDataStreamer.DataStreamId> streamIds = new ArrayList<>();
        for (ComputationResult result: results) {
            streamIds.addAll(result.getDataStreamIds());
        }
        return streamIds;
    }
 }

}
