/*
 * Per-axis binning settings for two-dimensional pivot cards: by default both axes use automatic
 * binning, a cap of five values, grouping with others on and no custom boundaries.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.models.BinningMode;

public abstract class Abstract2DPivotCard extends BivariateCard {
    BinningMode xBinningMode = BinningMode.AUTO;
    BinningMode yBinningMode = BinningMode.AUTO;
    int maxValuesX = 5;
    int maxValuesY = 5;
    boolean groupWithOthersX = true;
    boolean groupWithOthersY = true;
    double[] xCustomBinningBoundaries = new double[0];
    double[] yCustomBinningBoundaries = new double[0];
}
