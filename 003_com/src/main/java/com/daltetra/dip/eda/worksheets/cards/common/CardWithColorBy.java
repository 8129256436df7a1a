package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.worksheets.models.SplitBySpec;

/**
 * Implemented by cards whose values can be colored by a split of the rows. Null means no coloring.
 */
public interface CardWithColorBy {
	public void setColorBy(SplitBySpec splitBySpec);
}
