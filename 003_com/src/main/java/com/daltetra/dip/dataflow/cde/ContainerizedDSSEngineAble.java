/*
 * Lets an object be told that it is running inside a container.
 */
package com.daltetra.dip.dataflow.cde;

public interface ContainerizedDSSEngineAble {

    void setIsRunningInContainer();

}
