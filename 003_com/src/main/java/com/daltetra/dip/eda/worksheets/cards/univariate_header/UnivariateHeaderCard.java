/*
 * Defines a header card whose fixer builds, for each column, a set of univariate cards chosen by
 * the show* flags and by whether the column is continuous. getFixer makes one column fixer for
 * each x column. getColumnFixer adds a stat card for each enabled flag that fits the column.
 * Continuous columns can get a numerical histogram or box plot, a CDF plot and quantiles. Other
 * columns can get a categorical histogram and a frequency table. Every column can get summary
 * stats. Each stat is paired with a fixer that points the card at the column, copying it only when
 * the column differs.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.worksheets.cards.CDFPlotCard;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.ColumnCardFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.Fixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.HeaderCardFixer;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;

/**
 * A header card that shows a set of {@link UnivariateCard}s for each of its columns.
 */
public class UnivariateHeaderCard 
	extends AbstractHeaderCard
	implements RecipeCompatibleCard {
    public static final String TYPE = "univariate_header";
    
	/**
	 * Some flags apply only to one kind of column: showBoxPlot, showCumulativeDistributionFunction
	 * and showQuantile are ignored for non-continuous columns, and showFrequencyTable is ignored
	 * for continuous ones.
	 */
	public boolean showHistogram;
	public boolean showQuantile;
	public boolean showFrequencyTable;
	public boolean showSummary;
    public boolean showBoxPlot;
	public boolean showCumulativeDistributionFunction;

	@VisibleForTesting
	public UnivariateHeaderCard() {}
    
    @Override
    protected UnivariateHeaderCardResult buildContainerResult(List<CardResult> columnCardResults) {
    	return new UnivariateHeaderCardResult(columnCardResults);
    }

    public static class UnivariateHeaderCardResult extends AbstractHeaderCard.AbstractHeaderCardResult {
    	@SuppressWarnings("unused")
		private UnivariateHeaderCardResult() {
    	}
    	public UnivariateHeaderCardResult(List<CardResult> results) {
    		this.results = results;
    	}
    }
    
    /**
     * Rebinds a univariate card to a given column, leaving the input unchanged.
     */
    static class SetColumnFixer extends Fixer {
    	private final Variable column;
    	public SetColumnFixer(Variable column) {
    		this.column = column;
		}
		@Override
		public UnivariateCard fix(Card card) {
			// Any card that is not a UnivariateCard is rejected with IllegalArgumentException.
			if (card instanceof UnivariateCard input) {
				// No change.
				if (Objects.equals(input.column, column)) {
					return input;
				}
				// A deep copy is modified rather than the input, so the input card keeps its old
				// column.
				UnivariateCard copy = JSON.deepCopy(input);
				copy.column = column;
				return copy;
			} else {
				throw new IllegalArgumentException("Unexpected input card: " + card);
			}
		}
    }

    private Fixer getColumnFixer(Variable column) {
    	ColumnCardFixer columnCardFixer = new ColumnCardFixer(new ColumnCard(column));
    	
		if (column.isContinuous()) {
			// One NumericalHistogramCard serves both flags. The chained fixer first sets the
			// column and then applies both flags. For example, showHistogram false with
			// showBoxPlot true yields a box-plot-only card.
			if (showHistogram || showBoxPlot) {
				columnCardFixer.addStat(new NumericalHistogramCard(), new SetColumnFixer(column).then(new Fixer() {
					@Override
					public Card fix(Card card) {
						return ((NumericalHistogramCard)card).withShowBoxPlot(showBoxPlot).withShowHistogram(showHistogram);
					}
				}));
			}
			if (showCumulativeDistributionFunction) {
				columnCardFixer.addStat(new CDFPlotCard(), new SetColumnFixer(column));
			}
		} else {
			if (showHistogram) {
				columnCardFixer.addStat(new CategoricalHistogramCard(), new SetColumnFixer(column));
			}
		}
		if (showSummary) {
			columnCardFixer.addStat(new UnivariateSummaryStatsCard(), new SetColumnFixer(column));
		}
		// The stat cards are added in a fixed order: histogram, CDF, summary, then quantiles or
		// frequency table.
		if (column.isContinuous()) {
			if (showQuantile) {
				columnCardFixer.addStat(new QuantilesTableCard(), new SetColumnFixer(column));
			}
		} else {
			if (showFrequencyTable) {
				columnCardFixer.addStat(new UnivariateFrequencyTableCard(), new SetColumnFixer(column));
			}
		}
    	return columnCardFixer;
    }

	@Override
	public Fixer getFixer() {
		HeaderCardFixer fixer = new HeaderCardFixer();
		// Each column of xColumns gets its own fixer, built from the same header flags.
		for (Variable column : xColumns) {
	    	fixer.addColumn(column, getColumnFixer(column));
		}
		return fixer;
	}
	
}
