// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the 0.3 agent card.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;
import java.util.Map;

public record AgentCard_v0_3(String name, String description, String url, AgentProvider_v0_3 provider, String version, String documentationUrl,
        AgentCapabilities_v0_3 capabilities, List<String> defaultInputModes, List<String> defaultOutputModes, List<AgentSkill_v0_3> skills,
        boolean supportsAuthenticatedExtendedCard, Map<String, Object> securitySchemes, List<Map<String, List<String>>> security, String iconUrl,
        List<AgentInterface_v0_3> additionalInterfaces, String preferredTransport, String protocolVersion, List<Object> signatures) {
}
