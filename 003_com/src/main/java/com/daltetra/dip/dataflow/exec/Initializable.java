/*
 * Contract for an initialization step whose implementations may throw any exception.
 */
package com.daltetra.dip.dataflow.exec;

public interface Initializable {

    void init() throws Exception;

}
