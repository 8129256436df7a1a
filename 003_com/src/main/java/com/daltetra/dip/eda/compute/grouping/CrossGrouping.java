/*
 * Describes a grouping that crosses several groupings, and its result, whose groups are every
 * combination of one group from each dimension. The result's size is the product of the dimension
 * sizes. flattenIndex and unflattenIndex map between a per-dimension index tuple and one row-major
 * flat index. listFilters builds one AndFilter per combination in that same row-major order, so
 * the n-th filter belongs to flat index n.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.AndFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class CrossGrouping extends Grouping {
    public final static String TYPE = "cross";

    public List<Grouping> groupings;

    public CrossGrouping(Grouping... groupings) {
        this.groupings = Lists.newArrayList(groupings);
    }

    public CrossGrouping(List<Grouping> groupings) {
        // Keeps the caller's list itself, unlike the varargs constructor, which copies into a new
        // list.
        this.groupings = groupings;
    }

    private CrossGrouping() {
    }

    public static class CrossGroupingResult extends GroupingResult {

        public List<GroupingResult> groups;

        public CrossGroupingResult(GroupingResult... groups) {
            this.groups = Lists.newArrayList(groups);
        }
        
        public CrossGroupingResult(List<GroupingResult> groups) {
            this.groups = Lists.newArrayList(groups);
        }

        private CrossGroupingResult() {
        }

        /**
         * Computes the row-major flat index from a list of indexes in each dimension
         */
        public int flattenIndex(int... indexes) {
            assert (indexes.length == groups.size());
            int[] sizes = new int[indexes.length];
            for (int dim = 0; dim < indexes.length; dim++) {
                sizes[dim] = groups.get(dim).size();
            }
            // Horner-style accumulation: with sizes {2, 3} and indexes {1, 2}, output goes 0*2+1 =
            // 1, then 3*1+2 = 5.
            int output = 0;
            for (int dim = 0; dim < indexes.length; dim++) {
                output = sizes[dim] * output + indexes[dim];
            }
            return output;
        }

        /**
         * Converts a row-major flat index to the indexes in each dimension
         */
        public int[] unflattenIndex(int flatIndex) {
            int[] indexes = new int[groups.size()];
            // Walks from the last dimension, which varies fastest; for flat index 5 with sizes {2,
            // 3}, index 1 is 5 % 3 = 2, leaving 1, and index 0 is 1 % 2 = 1.
            for (int dim = indexes.length - 1; dim >= 0; dim--) {
                int size = groups.get(dim).size();
                indexes[dim] = flatIndex % size;
                flatIndex /= size;
            }
            return indexes;
        }

        @Override
        public List<Filter> listFilters() {
            assert (groups.size() > 0);
            List<List<Filter>> groupsFilters = new ArrayList<>();
            for (GroupingResult gr : groups) {
                groupsFilters.add(gr.listFilters());
            }
            List<Filter> out = new ArrayList<>();
            Filter currentFilters[] = new Filter[groups.size()];
            listFiltersRec(0, currentFilters, groupsFilters, out);
            return out;
        }

        private void listFiltersRec(int level, Filter currentFilters[], List<List<Filter>> groupsFilters, List<Filter> out) {
            if (level == groups.size()) {
                // The same array is overwritten on every branch, so each AndFilter gets its own
                // copy.
                out.add(new AndFilter(null, currentFilters.clone()));
                return;
            }
            // An empty filter list at any level yields no combinations at all.
            for (Filter filter : groupsFilters.get(level)) {
                currentFilters[level] = filter;
                listFiltersRec(level + 1, currentFilters, groupsFilters, out);
            }
        }

        @Override
        public int size() {
            // Starts at 1, so a result with no dimensions reports size 1.
            int size = 1;
            for (GroupingResult gr : groups) {
                size *= gr.size();
            }
            return size;
        }
    }
}
