/*
 * Adapts a streaming endpoint into the flow graph as a computable that cannot be partitioned and
 * does not implement the partitionable interface. Its identity is the project key and id joined by
 * a dot.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import java.io.IOException;

public class FlowStreamingEndpoint extends FlowComputable {

    private StreamingEndpoint se;

    public FlowStreamingEndpoint(StreamingEndpoint se) {
        super(FCType.STREAMING_ENDPOINT);
        this.se = se;
    }

    public StreamingEndpoint getStreamingEndpoint() {
        return se;
    }

    @Override
    public String getFullId() {
        return se.projectKey + "." + se.id;
    }

    @Override
    public SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException {
        // Gives null rather than a behaviour value, so callers must handle a null result.
        return null;
    }

    @Override
    public SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException {
        // Fixed STOP, the same value saved models and evaluation stores use.
        return SerializedDataset.CrossProjectBuildBehaviour.STOP;
    }

    @Override
    public boolean isPartitionable() {
        // Matches the class not implementing the partitionable interface, which leaves no
        // partitionable object to return.
        return false;
    }
}
