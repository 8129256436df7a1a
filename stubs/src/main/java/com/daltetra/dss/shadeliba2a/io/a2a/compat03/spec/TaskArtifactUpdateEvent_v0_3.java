// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 streamed artifact update.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.Map;

public record TaskArtifactUpdateEvent_v0_3(String taskId, String contextId, Artifact_v0_3 artifact, Boolean append, Boolean lastChunk, Map<String, Object> metadata, String kind) {
}
