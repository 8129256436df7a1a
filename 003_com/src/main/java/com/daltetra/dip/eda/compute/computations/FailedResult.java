/*
 * Represents a computation that ended in an error. It carries an error code and a message, and it
 * answers the result-tree queries so that a failure reports itself as the first failed result and
 * never as a not-computed result.
 */
package com.daltetra.dip.eda.compute.computations;

import com.daltetra.dip.eda.EdaErrorCodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Result for a failed computation.
 */
public class FailedResult extends UnavailableResult {
    
    public static final String TYPE = "failed";
    
    public String message;
    public EdaErrorCodes code;
    
    public FailedResult(EdaErrorCodes code, String message) {
        this.message = message;
        this.code = code;
    }
    
    private FailedResult() {
        // for JSON serialization
    }

    @Override
    public boolean isFailed() {
        return true;
    }

    @Override
    public boolean isNotComputed() {
        return false;
    }

    @Override
    public FailedResult getFirstFailedResult() {
        return this;
    }

    @Override
    public NotComputedResult getFirstNotComputedResult() {
        return null;
    }


    @Override
    public Collection<String> collectErrors() {
        // The list has exactly one entry, the message, even when the message is null; the error
        // code is not included.
        return Collections.singletonList(this.message);
    }

    @Override
    protected ComputationCounts getComputationCountsImpl() {
            return new ComputationCounts(1, 0, 1);
    }
}
