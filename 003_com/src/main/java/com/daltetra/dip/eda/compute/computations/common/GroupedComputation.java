/*
 * Pairs an inner computation with a Grouping, and its nested result type holds one child result
 * per group. GroupedComputationResult aggregates over its children in list order: it gathers
 * warnings, errors, counts, memory estimates and data stream ids from every child, and it finds
 * the first failed or not-computed result by asking each child in turn. getGroupedResults matches
 * the i-th filter of the grouping result with the i-th child result, so the two lists must stay in
 * the same order.
 */
package com.daltetra.dip.eda.compute.computations.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.FailedResult;
import com.daltetra.dip.eda.compute.computations.NotComputedResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A computation obtained by applying a {@link Grouping} to an underlying computation.
 */
public class GroupedComputation extends Computation {

    public static final String TYPE = "grouped";

    public Grouping grouping;
    public Computation computation;

    public GroupedComputation(Computation computation, Grouping grouping) {
        this.computation = computation;
        this.grouping = grouping;
    }

    private GroupedComputation() {
        // for JSON serialization
    }

    @Override
    public boolean isGrouped() {
        return true;
    }


    public static class GroupedComputationResult extends AvailableResult implements Iterable<GroupResult> {

        public GroupingResult groups;
        public List<ComputationResult> results;

        /**
         * Keeps the given list itself rather than a copy, so later changes to that list show up in
         * this result.
         */
        public GroupedComputationResult(GroupingResult groups, List<ComputationResult> results) {
            this.groups = groups;
            this.results = results;
        }
        private GroupedComputationResult() {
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
            // The errors are gathered into a Set, so an error reported by several groups appears
            // once and the order of errors is not kept.
            return results.stream()
                    .map(ComputationResult::collectErrors)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }

        /**
         * Unlike the list constructor, this one copies the arguments into a new ArrayList.
         */
        public GroupedComputationResult(GroupingResult groups, ComputationResult... results) {
            this.groups = groups;
            this.results = Lists.newArrayList(results);
        }


        /**
         * The filter list sets the number of pairs. results must have at least as many entries as
         * there are filters, or get throws IndexOutOfBoundsException, and any extra results are
         * left out. For example, three filters and three results give three GroupResult pairs.
         */
        public List<GroupResult> getGroupedResults() {
            List<GroupResult> out = new ArrayList<>();
            List<Filter> filters = groups.listFilters();
            for (int i = 0 ; i < filters.size() ; i++) {
                out.add(new GroupResult(filters.get(i), results.get(i)));
            }
            return out;
        }

        @Override
        public Iterator<GroupResult> iterator() {
            // The pairs are rebuilt on each call, so every iteration works on a fresh list.
            return getGroupedResults().iterator();
        }

        @Override
        public NotComputedResult getFirstNotComputedResult() {
            // Searches depth-first: the first child, in list order, that has a not-computed result
            // anywhere below it decides the answer; returns null when no child has one or the list
            // is empty.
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
            for (ComputationResult result: this.results) {
                FailedResult r = result.getFirstFailedResult();
                if (r != null) {
                    return r;
                }
            }
            return null;
        }

        @Override
        public int getEstimatedMemoryUsageBytes() {
            // Only the children are counted, and the groups object adds nothing to the estimate;
            // with no results the sum is 0.
            int ret = 0;
            for (ComputationResult cur: this.results) {
                ret += cur.getEstimatedMemoryUsageBytes();
            }
            return ret;
        }

        @Override
        public ComputationCounts getComputationCountsImpl() {
                // Starts from zero counts and adds each child's getComputationCounts, so an empty
                // result list yields zero counts.
                ComputationCounts ret = new ComputationCounts(0, 0, 0 );
                for (ComputationResult cur: this.results) {
                    ComputationCounts curCount = cur.getComputationCounts();
                    ret = ret.add(curCount);
                }
                return ret;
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


    public static class GroupResult extends ImmutableValueObject {

        public Filter filter;
        public ComputationResult result;

        public GroupResult(Filter filter, ComputationResult result) {
            this.filter = filter;
            this.result = result;
        }

        private GroupResult() {
            // for JSON serialization
        }

    }

}
