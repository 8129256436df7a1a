package com.daltetra.dip.experimenttracking;

/**
 * Counts of objects deleted by one experiment tracking garbage collection; each starts at 0.
 */
public class ExperimentTrackingGarbageCollectionReport {

    /**
     * Number of deleted experiments in the DSS gc
     */
    public int numberOfDeletedExperiments;

    /**
     * Number of deleted runs in the DSS gc
     */
    public int numberOfDeletedRuns;

    /**
     * Number of deleted logged models in the DSS gc
     */
    public int numberOfDeletedModels;
}
