/*
 * Defines a grouping that lists the groups of several groupings one after another, and its result.
 * The result's size is the sum of the parts' sizes. listFilters concatenates the parts' filters in
 * list order. unflattenIndex maps a position in that concatenation back to the part and the offset
 * within it, so the n-th filter matches flat index n.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.Filter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class UnionGrouping extends Grouping {
    
    public static final String TYPE = "union";
    
    public List<Grouping> groupings;
    
    public UnionGrouping(Grouping... groupings) {
        this.groupings = Lists.newArrayList(groupings);
    }
    
    public UnionGrouping(List<Grouping> groupings) {
        this.groupings = groupings;
    }
    
    private UnionGrouping() {}

    public static class UnionGroupingResult extends GroupingResult {
        
        public List<GroupingResult> groupings;
        
        public UnionGroupingResult(GroupingResult... groupings) {
            this.groupings = Lists.newArrayList(groupings);
        }
        
        public UnionGroupingResult(List<GroupingResult> groupings) {
            // Stores the given list as is, whereas the varargs constructor copies.
            this.groupings = groupings;
        }
        
        private UnionGroupingResult() {}
        
        /**
         * Converts a flat index in the union into the original grouping and its index
         * @param flatIndex the flat index
         * @return and int array of size 2 : { [originalGroupingIndex], [index within the original grouping] } 
         */
        public int[] unflattenIndex(int flatIndex) {
            int nbGroupings = groupings.size();
            int groupingStartsAt = 0;
            // Scans parts in order while keeping the running start offset; with sizes {2, 3}, flat
            // index 3 misses [0, 2), then falls in [2, 5) and gives {1, 1}.
            for (int groupingIdx = 0; groupingIdx < nbGroupings; groupingIdx++) {
                int size = groupings.get(groupingIdx).size();
                int groupingEndsAt = groupingStartsAt + size;
                if (flatIndex >= groupingStartsAt && flatIndex < groupingEndsAt) {
                    return new int[]{groupingIdx, flatIndex - groupingStartsAt};
                } else {
                    groupingStartsAt += size;
                } 
            }
            // Reached for negative indexes or any index at or beyond the total size.
            throw new IndexOutOfBoundsException("Invalid index: " + flatIndex);
        }

        @Override
        public List<Filter> listFilters() {
            
            List<Filter> output = new ArrayList<>();
            for (GroupingResult gr : groupings) {
                output.addAll(gr.listFilters());
            }
            return output;
        }

        @Override
        public int size() {
            // Starts at 0, so a union of no groupings has size 0.
            int size = 0;
            for (GroupingResult gr : groupings) {
                size += gr.size();
            }
            return size;
        }
    }
}
