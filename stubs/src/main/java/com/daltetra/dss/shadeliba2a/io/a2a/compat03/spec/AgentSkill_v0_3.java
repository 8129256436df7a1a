// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a skill of a 0.3 agent card.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;
import java.util.Map;

public record AgentSkill_v0_3(String id, String name, String description, List<String> tags, List<String> examples, List<String> inputModes,
        List<String> outputModes, List<Map<String, List<String>>> security) {
}
