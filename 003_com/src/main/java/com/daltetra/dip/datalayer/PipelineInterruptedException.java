/*
 * Unchecked exception with a fixed serialVersionUID and no custom constructors.
 */
package com.daltetra.dip.datalayer;

public class PipelineInterruptedException extends RuntimeException {
    public static final long serialVersionUID = -1L;
}
