/*
 * Lets a user enter a computation as raw JSON text, runs it, and returns the result pretty-printed
 * as JSON, or the error raised while parsing it. Parsing happens once, when the compiled card is
 * created, and the outcome (a parsed computation or an error message) decides both the computation
 * plan and the card result.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;

import org.jspecify.annotations.Nullable;

public class PlaygroundCard extends Card {

    public static final String TYPE = "playground";

    public String rawComputation;

    /** Constructor for jackson */
    private PlaygroundCard() {
    }

    public PlaygroundCard(String rawComputation) {
        this.rawComputation = rawComputation;
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new CompiledPlaygroundCard();
    }

    public static class PlaygroundCardResult extends CardResult {
        public @Nullable String rawResult;
        public @Nullable String errorMessage;
    }

    /**
     * A non-static inner class, so it reads rawComputation from the enclosing card at construction
     * time.
     */
    private class CompiledPlaygroundCard extends AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult> {

        Computation parsedComputation;
        String errorMessage;

        CompiledPlaygroundCard() {
            // Any exception from parsing or from the null check is caught here and reported
            // through the result instead of failing compilation.
            try {
                parsedComputation = JSON.parse(rawComputation, Computation.class);
                NullChecker.checkObject(parsedComputation);
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
        }

        @Override
        public MultiComputation getComputationPlan() {
            // On a parse error an empty MultiComputation is planned, so nothing runs and the
            // result builder does not read any result.
            return errorMessage == null ? new MultiComputation(parsedComputation) : new MultiComputation();
        }

        @Override
        protected CardResult buildFromAvailableResult(MultiComputation.MultiComputationResult result, ComputationResultDataStreamer dataStreamer) {
            PlaygroundCardResult debugCardResult = new PlaygroundCardResult();
            if (errorMessage == null) {
                // The plan holds exactly one computation on this path, so index 0 is its result.
                debugCardResult.rawResult = JSON.pretty(result.get(0));
            } else {
                debugCardResult.errorMessage = errorMessage;
            }
            return debugCardResult;
        }

    }
}
