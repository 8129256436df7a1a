/*
 * Metric values for display: a per-partition value, one dataset's summed total with the time range
 * it was computed over, and an aggregate that merges several sums and computes its share of their
 * positive totals.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.utils.DKUMathsUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;

public class Model {
    @UIModel(index = false)
    public static class LongMetricPartitionValue {
        public String partition;
        public long value;

        public LongMetricPartitionValue(String partition, long value) {
            this.partition = partition;
            this.value = value;
        }
    }

    @UIModel(index = false)
    public static class SummedDatasetMetricValue {
        public long totalValue = 0;
        public long lastComputed = 0;
        /**
         * Starting at Long.MAX_VALUE, with lastComputed at 0, lets the first updateTimeRange set
         * both bounds to its point. If no point arrives, firstComputed stays at Long.MAX_VALUE.
         */
        public long firstComputed = Long.MAX_VALUE;
        public boolean hasData;
        public boolean incomplete;

        /**
         * For example, points 100 then 50 leave firstComputed at 50 and lastComputed at 100.
         */
        public void updateTimeRange(long point) {
            lastComputed = Math.max(point, lastComputed);
            firstComputed = Math.min(point, firstComputed);
        }
    }

    @UIModel(index = false)
    public static class DetailedSummedDatasetMetricValue extends SummedDatasetMetricValue {
        public List<LongMetricPartitionValue> partitions = Lists.newArrayList();
    }

    @UIModel(index = false)
    public static class AggregatedDatasetsMetricValue extends SummedDatasetMetricValue {

        public int nbWithData;
        public int nbIncomplete;
        public double ratioOfTotal;

        /**
         * Sums only the positive totals in list, then divides this value's totalValue by that sum.
         * For example, totals 30, -5 and 70 give 100, and a totalValue of 30 gives a ratio of 0.3.
         */
        public void computeRatio(List<SummedDatasetMetricValue> list) {
            long total = 0;
            for (SummedDatasetMetricValue sdmv : list)
                if (sdmv.totalValue > 0)
                    total += sdmv.totalValue;
            this.ratioOfTotal = DKUMathsUtils.safeDivide(totalValue, total);
        }

        /**
         * Totals and time bounds merge only when other has data, but both flags and both counters
         * update for every merged value. For example, an incomplete value without data raises
         * nbIncomplete and leaves totalValue unchanged.
         */
        public void merge(SummedDatasetMetricValue other) {
            if (other.hasData) {
                totalValue += other.totalValue;
                lastComputed = Math.max(lastComputed, other.lastComputed);
                firstComputed = Math.min(firstComputed, other.firstComputed);
            }
            incomplete |= other.incomplete;
            hasData |= other.hasData;
            nbWithData += other.hasData ? 1 : 0;
            nbIncomplete += other.incomplete ? 1 : 0;
        }
    }
}
