// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 task.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;
import java.util.Map;

public record Task_v0_3(String id, String contextId, TaskStatus_v0_3 status, List<Artifact_v0_3> artifacts, List<Message_v0_3> history,
        Map<String, Object> metadata, String kind) {
}
