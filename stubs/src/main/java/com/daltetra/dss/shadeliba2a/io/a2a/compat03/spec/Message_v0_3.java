// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 message (role "user" or "agent").
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;
import java.util.Map;

public record Message_v0_3(String role, List<Part_v0_3> parts, String messageId, String contextId, String taskId, List<String> referenceTaskIds,
        Map<String, Object> metadata, List<String> extensions, String kind) {
}
