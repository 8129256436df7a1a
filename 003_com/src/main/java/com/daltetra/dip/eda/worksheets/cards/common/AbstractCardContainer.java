/*
 * Holds an ordered list of child cards and compiles them into one card. Each child is compiled
 * once, and their plans are bundled into a single MultiComputation. The combined result is then
 * split back into one result per child, and subclasses wrap that list through
 * buildContainerResult. Plans and results are matched by position, so child order matters
 * throughout.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.ComputationCounts;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation.MultiComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 *  Card that is possibly tabbed in a header
 *     Card that has sub-cards (for example anova cards)
 */
public abstract class AbstractCardContainer extends Card {
	public Card get(int index) {
		return cards.get(index);
	}

	/**
	 * Child cards in display order; the i-th child is paired with the i-th sub-result when results
	 * are built.
	 */
	public List<Card> cards = new ArrayList<>();

	public AbstractCardContainer() {}

	/**
	 * Takes the object returned by JSON.deepCopy for this container and assigns the given list
	 * itself to its cards field, so later changes to that list show in the copy.
	 */
	public AbstractCardContainer withCards(List<Card> cards) {
		AbstractCardContainer copy = JSON.deepCopy(this);
		copy.cards = cards;
		return copy;
	}

	public static abstract class AbstractCardContainerResult extends CardResult {
		public List<CardResult> results;
	}

	/**
	 * Called last in buildResult with one result per child, in child order, to form the
	 * container's own result.
	 */
	protected abstract AbstractCardContainerResult buildContainerResult(List<CardResult> results);

	@Override
	protected CompiledCard compileNoSplitNoFilter() {
		final List<CompiledCard> compiledChildCards = new ArrayList<>();
		for (Card card: cards) {
			compiledChildCards.add(card.compile());
		}

		return new AbstractCompiledCard<MultiComputation, MultiComputationResult>() {
			@Override
			public MultiComputation getComputationPlan() {
				List<Computation> computations = new ArrayList<>();
				for (CompiledCard compiledChild : compiledChildCards) {
					computations.add(compiledChild.getComputationPlan());
				}

				return new MultiComputation(computations);
			}

			@Override
			public AbstractCardContainerResult buildResult(ComputationResult result, ComputationResultDataStreamer dataStreamer) {
				// slight kludge: simulate a multi result if we errored globally
				List<ComputationResult> perCardComputationResults = new ArrayList<>();
				// On the normal path the result is a multi result with one entry per child plan.
				// Otherwise the single unavailable result is repeated once per child, so three
				// children each build from that same result.
				if (result.isAvailable()) {
					// standard path
					Iterables.addAll(perCardComputationResults, result.asMulti());
				} else {
					// simulate repeating the unavailable result
					// we lose the spreading through list-cards this way
					Iterables.addAll(perCardComputationResults, Collections.nCopies(compiledChildCards.size(), result));
				}

				List<CardResult> cardResults = new ArrayList<>();
				for (int i = 0; i < cards.size(); i++) {
					CompiledCard compiledCard = compiledChildCards.get(i);
					CardResult compiledCardResult = compiledCard.buildResult(perCardComputationResults.get(i), dataStreamer);

					// Each child result takes its counts from its own computation result,
					// overwriting any counts the child's buildResult set.
					ComputationCounts counts = perCardComputationResults.get(i).getComputationCounts();
					compiledCardResult.computationCount = counts.computationsCount;
					compiledCardResult.notComputedCount = counts.notComputedCount;
					compiledCardResult.failedComputationsCount = counts.failedComputationsCount;

					cardResults.add(compiledCardResult);
				}
				return buildContainerResult(cardResults);
			}
		};
	}

}
