/*
 * Lists the kinds of search structure that selection can use, each with a fixed flag. The factory
 * builds executors for KD and EXACT_HASH and falls back to the dummy for every other value.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

/**
 * The type of search structure built and used during selection.
 */
public enum CandidateSelectionAlgorithm {

    DUMMY(true),
    EXACT_HASH(true),
    KD(true),
    PATRICIA(false),
    LSH(false);
    

    /**
     * Set once per constant: true for DUMMY, EXACT_HASH and KD, false for PATRICIA and LSH.
     */
    private boolean hasMultipleJoinValues;
    CandidateSelectionAlgorithm(boolean hasMultipleJoinValues) {
        this.hasMultipleJoinValues = hasMultipleJoinValues;
    }

    public boolean hasMultipleJoinValues() {
        return hasMultipleJoinValues;
    }


}
