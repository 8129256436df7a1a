// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: an artifact of a 0.3 task.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;
import java.util.Map;

public record Artifact_v0_3(String artifactId, String name, String description, List<Part_v0_3> parts, Map<String, Object> metadata, List<String> extensions) {
}
