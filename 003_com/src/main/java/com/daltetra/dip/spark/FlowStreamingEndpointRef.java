package com.daltetra.dip.spark;

/**
 * Wrapper around a streaming endpoint for use with {@link FlowRunnableHelper}
 */
public class FlowStreamingEndpointRef {
    /** The reference to use with {@link FlowRunnableHelper#df} */
    public String ref;

    /**
     * Unlike FlowDatasetRef, this carries only the ref and full name, with no table or partition
     * fields.
     */
    public String fullName;
}
