/*
 * Lets a card be given a Filter to use as its highlight.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.filtering.Filter;

public interface CardWithHighlight {
	public void setHighlightFilter(Filter filter);
}
