package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.List;

/**
 * Internal structure holding the modalities of one population and its box plot.
 */
public class PopulationBoxPlot extends ImmutableValueObject {

    /** List of modalities for a population. */
    public List<String> values;
    /** Box plot of the population. */
    public BoxPlotFragment boxPlot;

    public PopulationBoxPlot(
        List<String> values,
        BoxPlotFragment boxPlot
    ) {
        this.values = values;
        this.boxPlot = boxPlot;
    }

    private PopulationBoxPlot() {}

    /** Return the first and only modality, check that this is indeed the case. */
    public String getSingleValue() throws IllegalArgumentException {
        // Throws when a population is made of zero or several modalities, for example a population
        // that groups two values.
        if (values.size() != 1) {
            throw new IllegalArgumentException(String.format(
                "Expected exactly 1 modality, got %d",
                values.size()
            ));
        }
        return values.get(0);
    }

}
