/*
 * Multi-pair scatter response holding one ScatterAxisPair per axis pair. Each pair carries its x
 * and y axes, named value axes, its point counts in raw or packed form, and its own after-filter
 * record counts.
 */
package com.daltetra.dip.pivot.backend.model.scatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PTScatterMultiplePairsResponse extends PTCommonScatterResponse {
    public List<ScatterAxisPair> axesPairs = new ArrayList<>();

    public static class ScatterAxisPair {
        public ScatterAxis xAxis;
        public ScatterAxis yAxis;
        public Map<String, ScatterAxis> values;
        public int[] pointCounts;
        public PackedAxisData pointCountsPacked;
        public int afterFilterRecords;
        public long rawAfterFilterRecords;

        /**
         * Stores each argument exactly as passed, with no null checks; afterFilterRecords is an
         * int, while rawAfterFilterRecords is a long like the shared response field.
         */
        public ScatterAxisPair(ScatterAxis xAxis, ScatterAxis yAxis, Map<String, ScatterAxis> values, int[] pointCounts,
                               PackedAxisData pointCountsPacked, int afterFilterRecords, long rawAfterFilterRecords) {
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.values = values;
            this.pointCounts = pointCounts;
            this.pointCountsPacked = pointCountsPacked;
            this.afterFilterRecords =afterFilterRecords;
            this.rawAfterFilterRecords = rawAfterFilterRecords;
        }
    }
}
