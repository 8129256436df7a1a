/*
 * Builds the groupings that cards and fragments feed to grouped computations. One helper picks
 * binning or value grouping depending on whether a variable is continuous. The other builds a
 * single subset holding the rows where none of the given columns is missing.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.filtering.AndFilter;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.BinnedGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.Arrays;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

public class GroupingHelpers {
    /**
     * Handle continuous and discrete variables
     *
     * @return A {@link BinnedGrouping} for continuous variables, an {@link AnumGrouping} otherwise.
     */
    public static Grouping handleCustomizableVariableGrouping(Variable variable,
                                                              BinningMode binningMode,
                                                              @Nullable Integer maxValues,
                                                              boolean groupWithOthers,
                                                              double[] customBounds,
                                                              boolean keepNA) {
        // Continuous variables get bins, and only on this path do the binning mode, custom bounds
        // and keepNA flag take effect; maxValues is passed along as the bin limit.
        if (variable.isContinuous()) {
            return new BinnedGrouping(variable.name,
                    binningMode,
                    keepNA,
                    maxValues, customBounds);
        } else {
            // Discrete variables are grouped by value, with maxValues capping the groups and
            // groupWithOthers passed through; binningMode, customBounds and keepNA are ignored
            // here.
            return new AnumGrouping(variable.name, maxValues, groupWithOthers);
        }
    }

    /**
     * Returns a grouping that gathers rows that have no missing values in any of the
     * given columns.
     */
    public static SubsetGrouping groupOverNotMissingNumericalColumns(Collection<Variable> columns) {
        // Each column yields NOT(missing in that column); for example, columns a and b give
        // NOT(missing a) and NOT(missing b).
        NotFilter[] columnsNotMissingFilters = columns.stream()
                                                      .map(it -> it.name).map(MissingValueFilter::new)
                                                      .map(NotFilter::new)
                                                      .toArray(NotFilter[]::new);
        // The filters are combined with AND, so a row is kept only if it has a value in every
        // listed column.
        return new SubsetGrouping(new AndFilter(null, columnsNotMissingFilters));
    }

    /**
     * Varargs convenience that wraps the columns in a list and delegates to the collection
     * version.
     */
    public static SubsetGrouping groupOverNotMissingNumericalColumns(Variable... columns) {
        return groupOverNotMissingNumericalColumns(Arrays.asList(columns));
    }

}
