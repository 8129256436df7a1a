/*
 * Common base for compiled cards. The subclass supplies the computation plan, and buildResult
 * routes the engine's result: available results go to the subclass, while unavailable or partly
 * unavailable ones go to the shared static builders. A subclass must override
 * buildFromAvailableResult or one of the buildFromFullyAvailableResult overloads, because the
 * default path ends in NotImplementedException.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.FailedResult;
import com.daltetra.dip.eda.compute.computations.UnavailableResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.reflect.TypeToken;

public abstract class AbstractCompiledCard<CompParams extends Computation, CompResult extends AvailableResult> implements CompiledCard {

    @SuppressWarnings("unchecked")
    private Class<CompResult> getExpectedResultClass() {
        // resolves the CompResult type argument from the concrete subclass
        return (Class<CompResult>) new TypeToken<CompResult>(getClass()) {
        }.getRawType();
    }

    @Override
    public abstract CompParams getComputationPlan();

    @Override
    public CardResult buildResult(ComputationResult result, ComputationResultDataStreamer dataStreamer) {
        if (result.isAvailable()) {
            return buildFromAvailableResult(result.as(getExpectedResultClass()), dataStreamer);
        } else {
            return buildFromUnavailableResult(result.asUnavailable());
        }
    }

    // TODO : probably not necessary to have two methods
    protected CardResult buildFromAvailableResult(CompResult result, ComputationResultDataStreamer dataStreamer) {
        // A result can be available yet still hold unavailable parts inside. Those results go to
        // buildFromRecursivelyUnavailableResult instead of the subclass.
        if (result.isFullyAvailable()) {
            return buildFromFullyAvailableResult(result, dataStreamer);
        } else {
            return buildFromRecursivelyUnavailableResult(result);
        }
    }

    /**
     * The default ignores the streamer and delegates to the one-argument overload, so a subclass
     * that does not stream data only needs to override that overload.
     */
    protected CardResult buildFromFullyAvailableResult(CompResult result, ComputationResultDataStreamer dataStreamer) {
        return buildFromFullyAvailableResult(result);
    }

    protected CardResult buildFromFullyAvailableResult(CompResult result) {
        throw new NotImplementedException();
    }

    /**
     * Precondition: some part of the result is not fully available. A failure anywhere takes
     * precedence over parts that were not computed, and the first failed result's message and code
     * are reported.
     */
    public static CardResult.UnavailableCardResult buildFromRecursivelyUnavailableResult(ComputationResult result) {
        if (result.isFullyAvailable()) {
            throw new IllegalStateException("The computation result must not be fully available.");
        }
        if (result.isAtLeastPartiallyFailed()) {
            FailedResult failedResult = result.getFirstFailedResult();
            return new CardResult.UnavailableCardResult(
                    CardResult.UnavailabilityReason.FAILURE,
                    failedResult.message,
                    failedResult.code
            );
        } else {
            return new CardResult.UnavailableCardResult(
                    CardResult.UnavailabilityReason.NOT_COMPUTED,
                    "Partially not computed",
                    null
            );
        }
    }

    /**
     * Handles a result that is itself unavailable. A failure keeps its message and code; otherwise
     * the card is reported as NOT_COMPUTED with no message.
     */
    public static CardResult.UnavailableCardResult buildFromUnavailableResult(UnavailableResult result) {
        if (result.isFailed()) {
            FailedResult failedResult = result.asFailed();
            return new CardResult.UnavailableCardResult(
                    CardResult.UnavailabilityReason.FAILURE,
                    failedResult.message,
                    failedResult.code
            );
        } else {
            return new CardResult.UnavailableCardResult(
                    CardResult.UnavailabilityReason.NOT_COMPUTED,
                    null,
                    null
            );
        }
    }
}
