/*
 * Describes how to split data by one column and turns that description into a Grouping. The
 * column's grouping, including binning and the others bucket, is built by a shared helper; when
 * groupWithAll is set, an all-rows subset is unioned in front of it.
 */
package com.daltetra.dip.eda.worksheets.models;

import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;

import org.jspecify.annotations.Nullable;

@UIModel
public class SplitBySpec extends ImmutableValueObject {
    public Variable groupingColumn;
    BinningMode binningMode = BinningMode.AUTO;
    public @Nullable Integer maxValues;
    public boolean groupWithOthers = true;
    double[] customBinningBoundaries = new double[0];
    public boolean groupWithAll = true;

    public Grouping asGrouping() {
        // With no column there is nothing to split by, so callers get null instead of a grouping.
        if (groupingColumn == null) return null;
        Grouping groupByColumn = GroupingHelpers.handleCustomizableVariableGrouping(groupingColumn, binningMode, maxValues, groupWithOthers, customBinningBoundaries, true);
        if (groupWithAll) return new UnionGrouping(SubsetGrouping.all(), groupByColumn);
        else return groupByColumn;
    }

    /**
     * Unlike the field defaults, this turns off both the all-rows group and the others bucket, so
     * asGrouping returns the bare column grouping.
     */
    @VisibleForTesting
    public SplitBySpec(Variable column) {
        this.groupingColumn = column;
        this.groupWithAll = false;
        this.groupWithOthers = false;
    }

    private SplitBySpec() {
        // Serialization constructor
    }
}
