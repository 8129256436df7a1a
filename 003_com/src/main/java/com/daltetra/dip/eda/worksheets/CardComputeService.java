/*
 * Runs a worksheet card's computation on a sample and turns the outcome into a CardResult.
 * computeResultsInFuture wraps computeResults_NT in a background future whose payload targets the
 * card within the sample's project. computeResults_NT chooses a runner from the cacheOnly flag and
 * holds it open only for the call. computeResultsWithRunner compiles the card, runs its
 * computation plan in a session and builds the result while that session is open.
 * humanFriendlyComputationPlan compiles the card too but only reshapes its plan, without running
 * it.
 */
package com.daltetra.dip.eda.worksheets;

import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.transformers.Factorizer;
import com.daltetra.dip.eda.compute.computations.transformers.Flattener;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NullChecker;
import com.google.common.base.Stopwatch;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CardComputeService {
    @Autowired
    FutureService futureService;
    @Autowired
    ComputeService computeService;

    /**
     * Returns a FutureResponse from futureService at once; the card is computed later on the
     * SimpleFutureThread, which is built with the caller's auth context.
     */
    public FutureResponse<CardResult> computeResultsInFuture(final AuthCtx authCtx, final Card card, final boolean cacheOnly, final Sample sample) throws Exception {
        return futureService.runFuture(new SimpleFutureThread<CardResult>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("eda_compute_worksheet", "Compute worksheet results");
                // The target is keyed by the sample's project key and the card id, with a readable
                // label built from both.
                fp.targets.add(new FuturePayload.FuturePayloadTarget(
                        sample.getProjectKey(),
                        card.id,
                        "Card " + card.id + " of project " + sample.getProjectKey(),
                        null
                ));
                return fp;
            }

            @Override
            protected CardResult compute() throws Exception {
                // Delegates to the synchronous path, so a future and a direct call compute the
                // same result.
                return computeResults_NT(authCtx, card, cacheOnly, sample);
            }
        }, 0, new TypeToken<FutureResponse<CardResult>>() {
        });
    }


    /**
     * Synchronous entry point; the runner is opened here and closed when computeResultsWithRunner
     * returns or throws.
     */
    public CardResult computeResults_NT(AuthCtx authCtx, Card card, boolean cacheOnly, Sample sample) throws Exception {
        logger.info("Compute card " + card.id + " on sample " + sample.id + " (cacheOnly=" + cacheOnly + ")");
        // With cacheOnly the runner comes from getCacheReader(sample), otherwise from
        // getCachedSampleRunner, which also takes the auth context.
        try (ComputationRunner runner = cacheOnly ? computeService.getCacheReader(sample) : computeService.getCachedSampleRunner(authCtx, sample)) {
            return computeResultsWithRunner(card, runner);
        }
    }

    private CardResult computeResultsWithRunner(Card card, ComputationRunner runner) throws Exception {
        logger.info("Started computing card " + card.id);
        Stopwatch stopwatch = Stopwatch.createStarted();

        // Fails at once if the calling thread has a transaction attached, before the card is
        // compiled or anything runs.
        TransactionContext.assertNoAttachedTransaction();

        NullChecker.checkObject(card);
        // Compiling yields both the plan to run and the object that later turns the computed
        // output into a CardResult.
        CompiledCard compiledCard = card.compile();
        Computation computation = compiledCard.getComputationPlan();

        CardResult cardResult;
        // buildResult is called inside this block because the data streamer it reads comes from
        // the session, which is closed when the block ends.
        try(ComputationResultSession session = runner.computeAndOpenSession(computation)) {
            ComputationResult result = session.getComputationResult();
            ComputationResultDataStreamer dataStreamer = session.getDataStreamer();
            cardResult = compiledCard.buildResult(result, dataStreamer);
        }
        // Checks the built result once the session has closed, before the timing is logged and the
        // result returned.
        NullChecker.checkObject(cardResult);
        logger.info("Computed card " + card.id + " in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
        return cardResult;
    }

    /**
     * Compiles the card but runs nothing; the plan is only rewritten for display.
     */
    public Computation humanFriendlyComputationPlan(Card card) {
        Computation rawComputationPlan = card.compile().getComputationPlan();
        // The plan goes through Flattener first, and Factorizer then works on the flattened
        // computation; each transform returns a wrapper whose computation field is passed on.
        return new Factorizer().transform(new Flattener().transform(rawComputationPlan).computation).computation;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eda.cardcompute");
}
