/*
 * Holds the outcome of a resolution run: the number of records that got a consensus and the
 * elapsed milliseconds.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ResolutionResult {
    int nbResolvedRecords;
    long timeInMs;

    public ResolutionResult(int nbResolvedRecords, long timeInMs) {
        this.nbResolvedRecords = nbResolvedRecords;
        this.timeInMs = timeInMs;
    }
}
