/*
 * Produces a reduced variant of a card. It deep-copies the card through JSON and lowers its size
 * settings: fewer x columns for header cards, a coarser grid for 2D distribution fits, capped
 * point counts and a fixed symbol size for scatter plots, a capped point count for parallel
 * coordinates, and no summary for ACF plots. Any other card type is returned as the same instance,
 * not a copy.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.ACFPlotCard;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.Fit2DDistributionCard;
import com.daltetra.dip.eda.worksheets.cards.ParallelCoordinatesPlotCard;
import com.daltetra.dip.eda.worksheets.cards.ScatterPlot3DCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.ScatterPlotCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractHeaderCard;
import com.daltetra.dip.utils.JSON;

import java.util.stream.Collectors;

/**
 * Returns a lighter copy of a card, leaving the original card untouched
 */
public class CardMiniaturizer {

    public Card minify(Card card) {
        // The checks run in this order and the first match wins, so a card of two listed types
        // gets the earlier branch.
        if (card instanceof AbstractHeaderCard) {
            return minifyHeaderCard((AbstractHeaderCard) card);
        } else if (card instanceof Fit2DDistributionCard) {
            return minifyKDE2D((Fit2DDistributionCard) card);
        } else if (card instanceof ScatterPlot3DCard) {
            return minifyScatter3D((ScatterPlot3DCard) card);
        } else if (card instanceof ScatterPlotCard) {
            return minifyScatter2D((ScatterPlotCard) card);
        } else if (card instanceof ParallelCoordinatesPlotCard) {
            return minifyPCP((ParallelCoordinatesPlotCard) card);
        } else if (card instanceof ACFPlotCard) {
            return minifyACF((ACFPlotCard) card);
        } else {
            // This is the caller's own instance, so changing the result also changes the input
            // card.
            return card;
        }
    }

    private Card minifyACF(ACFPlotCard card) {
        // Every minify helper edits only the JSON deep copy, never the card it was given.
        ACFPlotCard copy = JSON.deepCopy(card);
        copy.showSummary = false;
        return copy;
    }

    private Card minifyHeaderCard(AbstractHeaderCard card) {
        AbstractHeaderCard copy = JSON.deepCopy(card);
        // With 8 x columns and no split, the first 5 are kept; with a split, only the first 2. A
        // list already shorter than the limit is kept whole.
        if (copy.splitBy == null) {
            // keep the first columns of the card - when there are no splitBy, there is then 1 card per xColumn
            copy.xColumns = copy.xColumns.stream().limit(5).collect(Collectors.toList());
        } else {
            // if there is a splitBy, could end up with as many groups as splitBy number of categories
            copy.xColumns = copy.xColumns.stream().limit(2).collect(Collectors.toList());
        }
        return copy;
    }

    private Card minifyKDE2D(Fit2DDistributionCard card) {
        Fit2DDistributionCard copy = JSON.deepCopy(card);
        // Math.min only lowers values: an x resolution of 80 stays 80 and one of 300 becomes 100.
        copy.xResolution = Math.min(copy.xResolution, 100);
        copy.yResolution = Math.min(copy.yResolution, 50);
        return copy;
    }

    private Card minifyScatter3D(ScatterPlot3DCard card) {
        ScatterPlot3DCard copy = JSON.deepCopy(card);
        // 3D plots keep up to 400 points and 2D plots up to 200. The symbol size is set to 8
        // whatever it was before.
        copy.maxNumberOfPoints = Math.min(400, copy.maxNumberOfPoints);
        copy.symbolSize = 8;
        return copy;
    }

    private Card minifyScatter2D(ScatterPlotCard card) {
        ScatterPlotCard copy = JSON.deepCopy(card);
        copy.maxNumberOfPoints = Math.min(200, copy.maxNumberOfPoints);
        copy.symbolSize = 8;
        return copy;
    }

    private Card minifyPCP(ParallelCoordinatesPlotCard card) {
        ParallelCoordinatesPlotCard copy = JSON.deepCopy(card);
        // Only the point count is capped here; no symbol size is set.
        copy.maxNumberOfPoints = Math.min(200, copy.maxNumberOfPoints);
        return copy;
    }
}
