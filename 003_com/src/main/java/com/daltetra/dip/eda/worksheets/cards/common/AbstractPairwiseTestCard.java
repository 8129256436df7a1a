/*
 * Extends the n-sample test card with a pairwise mode in which an optional reference group is
 * compared against the other values of the y column. When a reference group is set, the compiled
 * card builds a union grouping whose first member always selects the reference value and whose
 * later members hold the tested groups. Otherwise it defers to the parent behavior.
 * numberOfGroupsWasCapped reads that same union layout, so the two overrides must change together.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractPairwiseTestCard extends AbstractNSampTestCard {

    public PValueAdjustmentMethod adjustmentMethod;

    /**
     * When null, the card groups as its parent does; otherwise it names one value of the y column,
     * which becomes the first group.
     */
    public @Nullable String referenceGroup;

    public abstract class AbstractCompiledPairwiseTestCard extends AbstractCompiledNSampTestCard {
        protected AbstractCompiledPairwiseTestCard() {
            super();
        }

        @Override
        protected Grouping getGrouping() {
            if (referenceGroup == null) {
                return super.getGrouping();
            } else {
                Grouping referenceGroupGrouping = new SubsetGrouping(AnumFilter.single(yColumn.name, referenceGroup));
                if (yValues == null) {
                    // With no explicit value list, the tested groups come from a single value
                    // grouping capped at maxGroups, with the reference value handed over as a
                    // one-element list.
                    Grouping testedGroupsGrouping = new AnumGrouping(yColumn.name, maxGroups, Collections.singletonList(referenceGroup), false);
                    return new UnionGrouping(referenceGroupGrouping, testedGroupsGrouping);
                } else {
                    List<Grouping> subsets = new ArrayList<>();
                    subsets.add(referenceGroupGrouping);
                    for (String yValue : yValues) {
                        // The reference value is skipped here so it is not counted twice; it stays
                        // first even when the user listed it later.
                        if (!yValue.equals(referenceGroup)) {
                            subsets.add(new SubsetGrouping(AnumFilter.single(yColumn.name, yValue)));
                        }
                    }
                    return new UnionGrouping(subsets);
                }
            }
        }

        @Override
        protected boolean numberOfGroupsWasCapped(GroupedComputation.GroupedComputationResult groupStats) {
            if (referenceGroup == null) {
                return super.numberOfGroupsWasCapped(groupStats);
            } else if (yValues == null) {
                // Index 1 is the value grouping that getGrouping builds for this case; if it did
                // not keep every value, the cap was hit.
                return !groupStats.groups.asUnion().groupings.get(1).asAnum().hasAllValues;
            } else {
                // An explicit value list becomes fixed subsets, which are never capped.
                return false;
            }
        }
    }
}
