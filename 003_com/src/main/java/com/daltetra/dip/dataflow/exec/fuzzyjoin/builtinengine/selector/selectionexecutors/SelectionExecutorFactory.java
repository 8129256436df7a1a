package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

import java.util.List;

/**
 * Instanciate the correct SelectionExecutor with respect to the given CandidateSelectionAlgorithm.
 * Refer to the SelectionExecutor constructor for the appropriate arguments.
 */
public class SelectionExecutorFactory {

    private SelectionExecutorFactory() { }

    /**
     * Instanciate the correct SelectionExecutor with respect to the given CandidateSelectionAlgorithm.
     * Refer to the SelectionExecutor constructor for the appropriate arguments.
     *
     * @param type      CandidateSelectionAlgorithm selecting the strategy to use with the search structure
     * @param matchDesc MatcherDescriptor that will be used later for matching
     * @return          An instanciated and configured SelectionExecutor
     */
    public static SelectionExecutor getSelectionExecutor(
            CandidateSelectionAlgorithm type, List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDesc) {
        // A null type throws NullPointerException from the enum switch.
        switch (type) {
            case KD:
                return new KDSelectionExecutor(matchDesc);
            case EXACT_HASH:
                return new HashingSelectionExecutor(matchDesc);
            // DUMMY, PATRICIA and LSH all land here and get the all-to-all executor.
            default:
                return new DummySelectionExecutor(matchDesc);
        }
    }

}
