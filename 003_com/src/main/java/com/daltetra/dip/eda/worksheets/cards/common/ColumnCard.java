/*
 * Groups sub-cards under one Variable column. Compiling and result building come from
 * AbstractCardContainer, and this class only adds the column to the combined result.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

/*
 * Card that holds sub-cards for a given column (e.g. etui, boxplot ...)
 */

public class ColumnCard extends AbstractCardContainer {
	public static final String TYPE = "column_card";

	public Variable column;

	public ColumnCard(Variable column) {
		this.column = column;
	}

	private ColumnCard() {}

	public static class ColumnCardResult extends AbstractCardContainerResult {
		public Variable column;

		public ColumnCardResult(Variable column, List<CardResult> results) {
			this.results = results;
			this.column = column;
		}

		private ColumnCardResult() {}
	}

	@Override
	protected AbstractCardContainerResult buildContainerResult(List<CardResult> results) {
		// The result pairs this card's column with the child results, which stay in child order.
		return new ColumnCardResult(column, results);
	}

}
