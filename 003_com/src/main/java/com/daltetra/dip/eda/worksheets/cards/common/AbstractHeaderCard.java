package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.ArrayList;
import java.util.List;

/*
 *  Card that is always in a tabbed card, never alone.
 *  Has sub-cards (cards keys are card types "boxplot") 
 */
public abstract class AbstractHeaderCard extends AbstractCardContainer {
	public List<Variable> xColumns = new ArrayList<>();

	protected AbstractHeaderCard() {}

	public static abstract class AbstractHeaderCardResult extends AbstractCardContainerResult {}

	@Override
	protected abstract AbstractHeaderCardResult buildContainerResult(List<CardResult> results);

	/**
	 * Narrows the child to ColumnCard. This is only valid when every child is a ColumnCard.
	 */
	@Override
	public ColumnCard get(int index) {
		return super.get(index).as(ColumnCard.class);
	}

}
