/*
 * Wraps another ComputationRunner so that each computation is rewritten by a Transformer before it
 * runs. The result of the rewritten computation is then mapped back to match the computation the
 * caller asked for. Liveness checks and closing go straight to the wrapped runner.
 */
package com.daltetra.dip.eda.compute.computations.transformers;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.WrappedComputationResultSession;

/** A computation runner which modifies the computation */
public class TransformingRunner implements ComputationRunner {

    private final Transformer transformer;

    private final ComputationRunner runner;

    public TransformingRunner(Transformer transformer, ComputationRunner runner) {
        this.transformer = transformer;
        this.runner = runner;
    }

    @Override
    public ComputationResultSession computeAndOpenSession(final Computation computation) throws Exception {
           // Order matters here: the transformation yields both the computation to run and the
           // means to reconstruct its result. The wrapped runner runs only the rewritten
           // computation. Its raw result is then passed through reconstruct, and the returned
           // session pairs the underlying session with the reconstructed result.
           TransformedComputation transformedComputation = transformer.transform(computation);
           ComputationResultSession session = runner.computeAndOpenSession(transformedComputation.computation);
           ComputationResult reconstructedResult = transformedComputation.reconstruct(session.getComputationResult());
           return new WrappedComputationResultSession(session, reconstructedResult);
    }

    @Override
    public boolean isAlive() {
        return runner.isAlive();
    }

    @Override
    public void close() throws Exception {
        // Only the wrapped runner is closed; the transformer holds nothing that this class closes.
        runner.close();
    }


}
