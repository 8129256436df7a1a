/*
 * Puts a CachedRunner with an empty Guava cache in front of a kernel stub that answers any
 * computation with a count of 3. It runs one Count through the runner and checks two things: the
 * count comes back, and the state the caller pushed is still on top of the progress stack
 * afterwards. FutureProgress is initialised before the test and deinitialised in finally, so this
 * test's progress setup is torn down even when an assertion fails.
 */
package com.daltetra.dip.eda.compute.caching;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.NoStreamingComputationResultSession;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.google.common.cache.CacheBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The EDA result cache in front of a kernel: a computation leaves the caller's progress as it found it. */
class CachedRunnerTest {
    @Test
    void aComputationLeavesTheCallersProgressStateOnTop() throws Exception {
        FutureProgress.init();
        try {
            FutureProgressState caller = FutureProgress.pushState("Computing card");
            ComputationRunner kernel = new ComputationRunner() {
                @Override
                public ComputationResultSession computeAndOpenSession(Computation computation) {
                    // The stub wraps its count in a multi result. The runner's answer is then read
                    // as a plain CountResult, so the runner has to take the count out of the multi
                    // result.
                    return new NoStreamingComputationResultSession(new MultiComputation.MultiComputationResult(new Count.CountResult(3)));
                }

                @Override
                public boolean isAlive() {
                    return true;
                }

                @Override
                public void close() {
                }
            };
            CachedRunner runner = new CachedRunner(CacheBuilder.newBuilder().build(), kernel);
            assertEquals(3, runner.compute(new Count()).as(Count.CountResult.class).count);
            // assertSame checks identity. A state pushed by the runner and left on the stack, or a
            // pop of the caller's own state, would both fail it.
            assertSame(caller, FutureProgress.peekState());
        } finally {
            FutureProgress.deinit();
        }
    }
}
