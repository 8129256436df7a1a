/*
 * Counts the rows whose given column holds a value, by building a computation plan and then
 * reading the plain count back from that plan's finished result; buildResult expects a result
 * produced from getComputationPlan.
 */
package com.daltetra.dip.eda.worksheets.cards.fragments;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class CountCompleteFragment extends ImmutableValueObject {
    public static Computation getComputationPlan(String column) {
        // Rows with a missing value in the column are excluded by negating the missing-value
        // filter, and the remaining subset is counted.
        return new GroupedComputation(
                new Count(),
                new SubsetGrouping(new NotFilter(new MissingValueFilter(column)))
        );
    }

    public static Long buildResult(ComputationResult result) {
        // A partial result yields null rather than a count.
        if (!result.isFullyAvailable()) {
            return null;
        }
        // Takes the count from the first group of the grouped result.
        return result.asGrouped().results.get(0).as(Count.CountResult.class).count;
    }
}
