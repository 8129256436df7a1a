/*
 * Pairs a computation with a reconstruct step that maps its result to another result. identity
 * returns results unchanged, and compose chains two steps while keeping this object's computation.
 */
package com.daltetra.dip.eda.compute.computations.transformers;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;

public abstract class TransformedComputation {

    public final Computation computation;

    public static TransformedComputation identity(Computation computation) {
        return new TransformedComputation(computation) {
            @Override
            public ComputationResult reconstruct(ComputationResult result) {
                return result;
            }
        };
    }

    public TransformedComputation(Computation computation) {
        this.computation = computation;
    }

    abstract public ComputationResult reconstruct(ComputationResult result);

    /**
     * Order matters: a.compose(b).reconstruct(r) equals b.reconstruct(a.reconstruct(r)). The
     * computation of other is dropped, and only this one's is kept.
     */
    public TransformedComputation compose(final TransformedComputation other) {
        return new TransformedComputation(computation) {
            @Override
            public ComputationResult reconstruct(ComputationResult result) {
                return other.reconstruct(TransformedComputation.this.reconstruct(result));
            }
        };
    }
}
