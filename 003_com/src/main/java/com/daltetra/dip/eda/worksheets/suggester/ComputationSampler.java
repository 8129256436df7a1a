/*
 * Wraps each registered computation so that it runs on a sample of at most MAX_SIZE rows, and runs
 * them all in one pass. Each wrapper is a GroupedComputation with either a random subsampled
 * grouping or a top-N-by-time grouping. It is held inside a TransformedComputation whose
 * reconstruct unwraps the grouped result back to its first group. The with... methods fill the
 * list first. computeSession then runs every wrapped computation as one MultiComputation and
 * rebuilds a multi-result whose i-th entry is the unwrapped result of the i-th registration.
 * compute is the same call, with the session closed before returning.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.transformers.TransformedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.NoStreamingComputationResultSession;
import com.daltetra.dip.eda.compute.engine.WrappedComputationResultSession;
import com.daltetra.dip.eda.compute.grouping.SubsampledGrouping;
import com.daltetra.dip.eda.compute.grouping.TopNTimeGrouping;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ComputationSampler {

    /**
     * Passed as the size argument to both groupings.
     */
    private static final int MAX_SIZE = 1000;

    /**
     * Order of registration is the order of results in computeSession. The list only grows, so a
     * sampler reused after a compute call runs earlier registrations again.
     */
    private final List<TransformedComputation> sampledComputations = new ArrayList<>();

    // Wraps the provided computation in GroupedComputation with a SubsampledGrouping
    // The result reconstructed for this computation in compute
    // will be the first group result (the sample result).
    public void withRandomSampling(Computation computation) {
        GroupedComputation wrapped = new GroupedComputation(
                computation,
                new SubsampledGrouping(MAX_SIZE));

        TransformedComputation sampledComputation = new TransformedComputation(wrapped) {

            @Override
            public ComputationResult reconstruct(ComputationResult result) {
                // An unavailable grouped result has no groups to index, so its first failed result
                // is passed on instead. The caller then sees the failure in this computation's
                // slot.
                return result.isAvailable() ? result.asGrouped().results.get(0) : result.getFirstFailedResult();
            }
        };

        sampledComputations.add(sampledComputation);
    }

    // Wraps the provided computation in GroupedComputation with a TopNTimeGrouping
    // The result reconstructed for this computation in compute
    // will be the first group result (the top result).
    public void withTopNTimeSampling(Computation computation, String variableName) {
        GroupedComputation wrapped = new GroupedComputation(
                computation,
                new TopNTimeGrouping(variableName, MAX_SIZE));

        TransformedComputation sampledComputation = new TransformedComputation(wrapped) {

            @Override
            public ComputationResult reconstruct(ComputationResult result) {
                // Same unwrapping as in withRandomSampling: first group on success, first failed
                // result otherwise.
                return result.isAvailable() ? result.asGrouped().results.get(0) : result.getFirstFailedResult();
            }
        };

        sampledComputations.add(sampledComputation);
    }

    public ComputationResultSession computeSession(ComputationRunner fullSampleRunner) throws Exception {
        // With nothing registered, the runner is never called, and the session holds an empty
        // multi-result with no streaming.
        if (sampledComputations.isEmpty()) {
            MultiComputation.MultiComputationResult emptyMcr = new MultiComputation.MultiComputationResult();
            return new NoStreamingComputationResultSession(emptyMcr);
        }
        // Runs the computation held by each transformer, that is, the grouped wrapper, so the raw
        // results still need reconstruct.
        MultiComputation multiComputation = new MultiComputation(
                sampledComputations.stream()
                        .map(sc -> sc.computation)
                        .collect(Collectors.toList()));

        ComputationResultSession session = fullSampleRunner.computeAndOpenSession(multiComputation);

        MultiComputation.MultiComputationResult multiResult = session.getComputationResult().asMulti();
        List<ComputationResult> results = new ArrayList<>();
        for (int i = 0; i < sampledComputations.size(); i++) {
            // multiResult.get(i) is the raw grouped result for the i-th registration, and
            // reconstruct reduces it to that computation's own result.
            ComputationResult result = sampledComputations.get(i).reconstruct(multiResult.get(i));
            results.add(result);
        }

        MultiComputation.MultiComputationResult mcr = new MultiComputation.MultiComputationResult(results);
        // The returned session pairs the runner's session with the unwrapped results, so
        // getComputationResult on it yields the reconstructed list.
        return new WrappedComputationResultSession(session, mcr);
    }

    public MultiComputation.MultiComputationResult compute(ComputationRunner fullSampleRunner) throws Exception {
        // The session is closed before this returns, so callers who need its data streamer must
        // use computeSession instead.
        try (ComputationResultSession session = computeSession(fullSampleRunner)) {
            return session.getComputationResult().asMulti();
        }
    }

}
