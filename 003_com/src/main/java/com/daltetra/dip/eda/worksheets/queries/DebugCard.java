/*
 * Runs one card through fixup, compilation and computation while exposing the intermediate pieces.
 * The compiled plan is flattened, then factorized, and the factorized computation runs in a
 * session. Results are mapped back through both transformations, last one first, before the card
 * result is built. The query returns the factorized computation and its raw result, the fixed
 * card, the card result, and memory estimates for the flattened and factorized results.
 */
package com.daltetra.dip.eda.worksheets.queries;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.transformers.Factorizer;
import com.daltetra.dip.eda.compute.computations.transformers.Flattener;
import com.daltetra.dip.eda.compute.computations.transformers.TransformedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;

public class DebugCard extends InteractiveQuery {
    public static final String TYPE = "debug_card";

    public static class DebugCardResult extends InteractiveQueryResult {
        Computation computation;
        ComputationResult computationResult;
        Card card;
        CardResult cardResult;
        public long estimatedCacheUsageFlattened;
        public long estimatedCacheUsageFactorized;
    }

    public Card card;

    @Override
    public InteractiveQueryResult run(Schema schema, ComputationRunner runner) throws Exception {
        // The fixed card, not the incoming one, is compiled and later returned, so the output
        // matches what was computed.
        Card fixedCard = card.fixup();
        CompiledCard compiledCard = fixedCard.compile();
        Computation computation = compiledCard.getComputationPlan();

        // Flatten
        TransformedComputation flattenedTransformation = new Flattener().transform(computation);
        // Factorize
        TransformedComputation humanFriendlyTransformation = new Factorizer().transform(flattenedTransformation.computation);

        // Run
        Computation humanFriendlyComputation = humanFriendlyTransformation.computation;
        ComputationResult humanFriendlyComputationResults;
        ComputationResult flattenedComputationResult;
        CardResult cardResult;
        // The card result is built inside the try block so it can use the session's data streamer
        // before the session is closed.
        try (ComputationResultSession session = runner.computeAndOpenSession(humanFriendlyComputation)) {
            humanFriendlyComputationResults = session.getComputationResult();
            // Factorization is undone first, then flattening, which gives a result shaped like the
            // compiled plan that buildResult expects.
            flattenedComputationResult = humanFriendlyTransformation.reconstruct(humanFriendlyComputationResults);
            ComputationResult computationResult = flattenedTransformation.reconstruct(flattenedComputationResult);
            ComputationResultDataStreamer dataStreamer = session.getDataStreamer();
            cardResult = compiledCard.buildResult(computationResult, dataStreamer);
        }

        DebugCardResult queryResult = new DebugCardResult();
        queryResult.computation = humanFriendlyComputation;
        queryResult.computationResult = humanFriendlyComputationResults;
        queryResult.card = fixedCard;
        queryResult.cardResult = cardResult;
        // The two estimates together show the memory effect of factorizing the flattened
        // computation.
        queryResult.estimatedCacheUsageFlattened = flattenedComputationResult.getEstimatedMemoryUsageBytes();
        queryResult.estimatedCacheUsageFactorized = humanFriendlyComputationResults.getEstimatedMemoryUsageBytes();

        return queryResult;
    }
}
