/*
 * Compiles and runs a batch of cards, then stores each card's result back on the item that
 * supplied it. Each item's card is normalized with fixup, written back, compiled, and its
 * computation plan is registered with a ComputationSampler. Time series cards are sampled by top N
 * on their time column and the others randomly. All plans then run together in one session on the
 * full-sample runner. The i-th entry of the combined result is turned into a CardResult by the
 * i-th compiled card, so items, compiled cards and sampler registrations must share one order.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.TimeSeriesCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CardComputer {
    private final ComputationRunner fullSampleRunner;

    public CardComputer(ComputationRunner fullSampleRunner) {
        this.fullSampleRunner = fullSampleRunner;
    }

    /**
     * The getter and setters let callers keep cards and results on their own item type. Results
     * are matched to items by index, so the list must not change between the compile loop and the
     * result loop. With an empty list, the sampler returns an empty session and no result setter
     * is called.
     */
    public <T> void computeCards(List<T> items, Function<T, Card> cardGetter, BiConsumer<T, Card> cardSetter, BiConsumer<T, CardResult> cardResultSetter) throws Exception {
        List<CompiledCard> compiledCards = new ArrayList<>();

        // Compile cards and register their sampling (top N by time for timeseries, random otherwise)
        ComputationSampler sampler = new ComputationSampler();
        for (T item : items) {
            Card card = cardGetter.apply(item);
            // The fixed-up card is written back before compiling, so each item holds the very card
            // whose plan is computed.
            card = card.fixup();
            cardSetter.accept(item, card);

            CompiledCard compiledCard = card.compile();
            compiledCards.add(compiledCard);

            if (card instanceof TimeSeriesCard tsCard) {
                sampler.withTopNTimeSampling(compiledCard.getComputationPlan(), tsCard.timeColumn.name);
            } else {
                sampler.withRandomSampling(compiledCard.getComputationPlan());
            }
        }

        // Run!
        try (ComputationResultSession session = sampler.computeSession(fullSampleRunner)) {
            ComputationResultDataStreamer dataStreamer = session.getDataStreamer();
            MultiComputation.MultiComputationResult mcr = session.getComputationResult().asMulti();
            for (int i = 0 ; i < items.size(); i++) {
                T item = items.get(i);

                CompiledCard compiledCard = compiledCards.get(i);
                // Index i lines up because the compile loop registered exactly one computation per
                // item, in item order. computeSession returns results in registration order.
                ComputationResult computationResult = mcr.get(i);
                CardResult cardResult = compiledCard.buildResult(computationResult, dataStreamer);
                cardResultSetter.accept(item, cardResult);
            }
        }
    }
}
