// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a transport and URL that a 0.3 agent card offers.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public record AgentInterface_v0_3(String transport, String url) {
}
