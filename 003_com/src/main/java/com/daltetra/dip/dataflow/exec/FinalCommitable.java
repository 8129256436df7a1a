/*
 * Contract for a final commit step whose implementations may throw any exception.
 */
package com.daltetra.dip.dataflow.exec;

public interface FinalCommitable {

    void finalCommit() throws Exception;

}
