// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the provider named by a 0.3 agent card.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public record AgentProvider_v0_3(String organization, String url) {
}
