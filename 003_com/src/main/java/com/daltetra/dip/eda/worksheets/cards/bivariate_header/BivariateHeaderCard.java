/*
 * Builds a grid of bivariate charts that pairs the fixed yColumn with each entry of xColumns.
 * getFixer creates a HeaderCardFixer holding one ColumnCardFixer per x column. Each
 * ColumnCardFixer gets one stat card for every enabled show flag whose column types permit that
 * chart. Each stat card is paired with a SetColumnFixer that stamps the current x and y columns
 * onto the card, copying it first if they differ. buildContainerResult then wraps the per-column
 * results in a BivariateHeaderCardResult.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.ColumnCardFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.Fixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.HeaderCardFixer;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;

/**
 * A control card, a composition of charts where:
 *  - yColumn is fixed for every chart
 *  - one column of charts is built for each of the xColumns
 *
 * The show* flags select which charts are included in each column.
 *
 */
public class BivariateHeaderCard extends AbstractHeaderCard {
    public static final String TYPE = "bivariate_header";

    public Variable yColumn;
    public boolean showMosaicPlot;
    public boolean showHistogram;
    public boolean showScatterPlot;
    public boolean showFrequencyTable;
    public boolean showBoxPlot;
    public boolean showSummary;

    @VisibleForTesting
    public BivariateHeaderCard() {}

    @Override
    protected BivariateHeaderCardResult buildContainerResult(List<CardResult> columnCardResults) {
        return new BivariateHeaderCardResult(columnCardResults);
    }

    /**
     * Stats are added in a fixed order: scatter, box plot, histogram, mosaic, summary, frequency
     * table. A flag left false skips its stat.
     */
    private Fixer getColumnFixer(Variable xColumn) {
        ColumnCardFixer columnCardFixer = new ColumnCardFixer(new ColumnCard(xColumn));
        // A scatter plot needs both columns continuous, so a categorical x or y drops it even when
        // showScatterPlot is set.
        if (showScatterPlot && xColumn.isContinuous() && yColumn.isContinuous()) {
            columnCardFixer.addStat(new ScatterPlotCard(), new SetColumnFixer(xColumn, yColumn));
        }
        // At least one side must be continuous, because BivariateBoxPlotCard.getAxisVariable
        // throws on two categorical columns.
        if (showBoxPlot && (xColumn.isContinuous() || yColumn.isContinuous())) {
            columnCardFixer.addStat(new BivariateBoxPlotCard(), new SetColumnFixer(xColumn, yColumn));
        }
        // Histogram, mosaic, summary and frequency table are added whenever their flag is set,
        // whatever the column types.
        if (showHistogram) {
            columnCardFixer.addStat(new BivariateHistogramCard(), new SetColumnFixer(xColumn, yColumn));
        }
        if (showMosaicPlot) {
            columnCardFixer.addStat(new MosaicPlotCard(), new SetColumnFixer(xColumn, yColumn));
        }
        if (showSummary) {
            columnCardFixer.addStat(new BivariateSummaryStatsCard(), new SetColumnFixer(xColumn, yColumn));
        }
        if (showFrequencyTable) {
            columnCardFixer.addStat(new BivariateFrequencyTableCard(), new SetColumnFixer(xColumn, yColumn));
        }
        return columnCardFixer;
    }

    @Override
    public Fixer getFixer() {
        HeaderCardFixer fixer = new HeaderCardFixer();
        // xColumns is inherited. An empty list yields a header fixer with no columns.
        for (Variable xColumn: xColumns) {
            fixer.addColumn(xColumn, getColumnFixer(xColumn));
        }
        return fixer;
    }

    /**
     * Rewrites a bivariate card so that it uses this fixer's x and y columns.
     */
    static class SetColumnFixer extends Fixer {
        private final Variable xColumn;
        private final Variable yColumn;

        public SetColumnFixer(Variable xColumn, Variable yColumn) {
            this.xColumn = xColumn;
            this.yColumn = yColumn;
        }

        @Override
        public Card fix(Card card) {
            if (card instanceof BivariateCard) {
                BivariateCard bivariateCard = (BivariateCard) card;
                // Objects.equals makes the check null-safe. A card whose columns already match is
                // returned as the same instance, without copying.
                if (Objects.equals(bivariateCard.xColumn, xColumn) && Objects.equals(bivariateCard.yColumn, yColumn))
                    return card;
                // Works on a JSON deep copy, so the card passed in keeps its original columns and
                // only the returned card is changed.
                bivariateCard = (BivariateCard) JSON.deepCopy(bivariateCard);
                bivariateCard.xColumn = xColumn;
                bivariateCard.yColumn = yColumn;
                return bivariateCard;
            } else {
                // Only BivariateCard instances can have their columns set. Any other card type is
                // rejected.
                throw new IllegalArgumentException("Unexpected input card type: " + card);
            }
        }
    }

    public static class BivariateHeaderCardResult extends AbstractHeaderCard.AbstractHeaderCardResult {
        public BivariateHeaderCardResult(List<CardResult> results) {
            this.results = results;
        }

        @SuppressWarnings("unused")
        private BivariateHeaderCardResult() {}
    }

}
